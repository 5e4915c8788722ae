/*
 * Recomputes transfer speed and time left for active transfers each time the timer fires. run
 * makes one pass for each kind of session: upload, save, DMS, download and external. For every
 * session whose status is SENDING, it keeps a SpeedMeter keyed by session id, writes transferRate
 * and remainingTime into the session JSON through updateTransferRate, then queues that session for
 * saving. After each pass it drops meters whose session no longer exists. The meter maps are
 * static and only run touches them, so rates carry over between firings.
 */
package pcloud.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionProgressTimer extends TimerTask {
    private static Logger log = LoggerFactory.getLogger(SessionProgressTimer.class);

    /**
     * Maps session id to SpeedMeter for upload sessions; the meter's name holds the user id, which
     * is used later to check that the session still exists.
     */
    private static HashMap uploadTasks = new HashMap();
    private static HashMap saveTasks = new HashMap();
    private static HashMap dmsTasks = new HashMap();
    private static HashMap downloadTasks = new HashMap();
    private static HashMap externalTasks = new HashMap();

    @Override
    public void run() {
        String userId;
        JSONObject uSession;
        String status;

        Object currentSpeedMeter;

        // getSessionMap returns user id to a list of session keys; true selects the sessions this
        // pass writes back through queueUploadSessionWrite.
        HashMap sessionsMap = SessionManager.getSessionMap(true);
        for (Iterator i = sessionsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            userId = (String) entry.getKey();

            ArrayList tmpSessions = (ArrayList) entry.getValue();
            Iterator tSessions = tmpSessions.iterator();

            while (tSessions.hasNext()) {
                String currentKey = (String) tSessions.next();
                try {
                    uSession = SessionManager.getSession(currentKey, true, userId);
                    // A key whose session has already gone is skipped; its meter is dropped in the
                    // cleanup below.
                    if (uSession == null) {
                        continue;
                    }

                    status = uSession.getString("status");

                    // Only SENDING sessions are measured; a meter for a session in another state
                    // stays in the map until the session itself disappears.
                    if (status.equals("SENDING")) {
                        currentSpeedMeter = uploadTasks.get(currentKey);

                        // A new meter is seeded with the session creation time in the slot that
                        // updateTransferRate reads as the previous sample time, so the first rate
                        // covers the whole span since the session began.
                        if (currentSpeedMeter == null) {
                            currentSpeedMeter = new SpeedMeter(userId);
                            ((SpeedMeter) currentSpeedMeter)
                                    .setBytesSent(uSession.getLong("sessionCreationTime"));
                            uploadTasks.put(currentKey, currentSpeedMeter);
                        }

                        updateTransferRate((SpeedMeter) currentSpeedMeter, uSession, "upload");
                        // Queued after the rate update, so the persisted session carries the new
                        // transferRate and remainingTime.
                        SessionManager.queueUploadSessionWrite(currentKey, userId);
                    }
                } catch (Exception e) {
                    // Errors stay per session, so one bad record, such as one missing its status
                    // or byte counts, does not stop the pass.
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Stale keys are gathered first and removed afterwards, because removing from a HashMap
        // while iterating its entry set would throw ConcurrentModificationException.
        ArrayList storedUploadSessions = new ArrayList();
        for (Iterator i = uploadTasks.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            currentSpeedMeter = entry.getValue();
            // A meter is kept only while SessionManager still has its session for the user stored
            // in the meter's name.
            if (!SessionManager.hasSession((String) entry.getKey(), true,
                    ((SpeedMeter) currentSpeedMeter).getName())) {
                storedUploadSessions.add(entry.getKey());
            }
        }

        for (Iterator i = storedUploadSessions.iterator(); i.hasNext();) {
            uploadTasks.remove(i.next());
        }

        sessionsMap.clear();

        // Save sessions go through the same steps, selected by the false flag and persisted
        // through queueSaveSessionWrite.
        sessionsMap = SessionManager.getSessionMap(false);
        for (Iterator i = sessionsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            userId = (String) entry.getKey();

            ArrayList tmpSessions = (ArrayList) entry.getValue();
            Iterator tSessions = tmpSessions.iterator();

            while (tSessions.hasNext()) {
                String currentKey = (String) tSessions.next();
                try {
                    uSession = SessionManager.getSession(currentKey, false, userId);
                    if (uSession == null) {
                        continue;
                    }

                    status = uSession.getString("status");

                    if (status.equals("SENDING")) {
                        currentSpeedMeter = saveTasks.get(currentKey);

                        if (currentSpeedMeter == null) {
                            currentSpeedMeter = new SpeedMeter(userId);
                            ((SpeedMeter) currentSpeedMeter)
                                    .setBytesSent(uSession.getLong("sessionCreationTime"));
                            saveTasks.put(currentKey, currentSpeedMeter);
                        }

                        updateTransferRate((SpeedMeter) currentSpeedMeter, uSession, "save");
                        SessionManager.queueSaveSessionWrite(currentKey, userId);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        ArrayList storedSaveSessions = new ArrayList();
        for (Iterator i = saveTasks.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            currentSpeedMeter = entry.getValue();
            if (!SessionManager.hasSession((String) entry.getKey(), false,
                    ((SpeedMeter) currentSpeedMeter).getName())) {
                storedSaveSessions.add(entry.getKey());
            }
        }

        for (Iterator i = storedSaveSessions.iterator(); i.hasNext();) {
            saveTasks.remove(i.next());
        }

        // For DMS sessions, existence is checked by fetching the session and testing for null, and
        // writes go through enqueueDmsSave.
        HashMap dmsSessions = DmsSessions.getDmsSessions();
        for (Iterator i = dmsSessions.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            userId = (String) entry.getKey();

            ArrayList tmpSessions = (ArrayList) entry.getValue();
            Iterator tSessions = tmpSessions.iterator();

            while (tSessions.hasNext()) {
                String currentKey = (String) tSessions.next();
                try {
                    uSession = DmsSessions.getDmsSession(currentKey, userId);
                    if (uSession == null) {
                        continue;
                    }

                    status = uSession.getString("status");
                    if (status.equals("SENDING")) {
                        currentSpeedMeter = dmsTasks.get(currentKey);

                        if (currentSpeedMeter == null) {
                            currentSpeedMeter = new SpeedMeter(userId);
                            ((SpeedMeter) currentSpeedMeter)
                                    .setBytesSent(uSession.getLong("sessionCreationTime"));
                            dmsTasks.put(currentKey, currentSpeedMeter);
                        }

                        updateTransferRate((SpeedMeter) currentSpeedMeter, uSession, "DMS");
                        DmsSessions.enqueueDmsSave(currentKey, userId);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        ArrayList storedDmsSessions = new ArrayList();
        for (Iterator i = dmsTasks.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            currentSpeedMeter = entry.getValue();
            if (null == DmsSessions.getDmsSession((String) entry.getKey(),
                    ((SpeedMeter) currentSpeedMeter).getName())) {
                storedDmsSessions.add(entry.getKey());
            }
        }

        for (Iterator i = storedDmsSessions.iterator(); i.hasNext();) {
            dmsTasks.remove(i.next());
        }

        dmsSessions.clear();

        // Download sessions come from NtsSessions and are written through enqueueDownloadSave.
        HashMap downloadSessions = NtsSessions.getDownloadSessions();
        for (Iterator i = downloadSessions.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            userId = (String) entry.getKey();

            ArrayList tmpSessions = (ArrayList) entry.getValue();
            Iterator tSessions = tmpSessions.iterator();

            while (tSessions.hasNext()) {
                String currentKey = (String) tSessions.next();
                try {
                    uSession = NtsSessions.getDownloadSession(currentKey, userId);
                    if (uSession == null) {
                        continue;
                    }

                    status = uSession.getString("status");
                    if (status.equals("SENDING")) {
                        currentSpeedMeter = downloadTasks.get(currentKey);

                        if (currentSpeedMeter == null) {
                            currentSpeedMeter = new SpeedMeter(userId);
                            ((SpeedMeter) currentSpeedMeter)
                                    .setBytesSent(uSession.getLong("sessionCreationTime"));
                            downloadTasks.put(currentKey, currentSpeedMeter);
                        }

                        updateTransferRate((SpeedMeter) currentSpeedMeter, uSession, "download");
                        NtsSessions.enqueueDownloadSave(currentKey, userId);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        ArrayList storedDownloadSessions = new ArrayList();
        for (Iterator i = downloadTasks.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            currentSpeedMeter = entry.getValue();
            if (!NtsSessions.containsDownloadSession((String) entry.getKey(),
                    ((SpeedMeter) currentSpeedMeter).getName())) {
                storedDownloadSessions.add(entry.getKey());
            }
        }

        for (Iterator i = storedDownloadSessions.iterator(); i.hasNext();) {
            downloadTasks.remove(i.next());
        }

        downloadSessions.clear();

        // External sessions follow the same pattern through ExternalSessions.
        HashMap externalSessions = ExternalSessions.getAllSessionKeys();
        for (Iterator i = externalSessions.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            userId = (String) entry.getKey();

            ArrayList tmpSessions = (ArrayList) entry.getValue();
            Iterator tSessions = tmpSessions.iterator();

            while (tSessions.hasNext()) {
                String currentKey = (String) tSessions.next();
                try {
                    uSession = ExternalSessions.getSession(currentKey, userId);
                    if (uSession == null) {
                        continue;
                    }

                    status = uSession.getString("status");
                    if (status.equals("SENDING")) {
                        currentSpeedMeter = externalTasks.get(currentKey);

                        if (currentSpeedMeter == null) {
                            currentSpeedMeter = new SpeedMeter(userId);
                            ((SpeedMeter) currentSpeedMeter)
                                    .setBytesSent(uSession.getLong("sessionCreationTime"));
                            externalTasks.put(currentKey, currentSpeedMeter);
                        }

                        updateTransferRate((SpeedMeter) currentSpeedMeter, uSession, "external");
                        ExternalSessions.enqueueSave(currentKey, userId);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        ArrayList storedExternalSessions = new ArrayList();
        for (Iterator i = externalTasks.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            currentSpeedMeter = entry.getValue();
            if (!ExternalSessions.containsSession((String) entry.getKey(),
                    ((SpeedMeter) currentSpeedMeter).getName())) {
                storedExternalSessions.add(entry.getKey());
            }
        }

        for (Iterator i = storedExternalSessions.iterator(); i.hasNext();) {
            externalTasks.remove(i.next());
        }
    }

    /**
     * Uses the meter's getBytesSent as the time of the previous sample and getTotalBytes as the
     * bytes sent at that sample. Example: previous time 10000 and now 12000, with totalBytesSent
     * 5000000 against a previous 3000000, give a sample of 2000000 / 2000 = 1000 bytes per
     * millisecond. If averageRate then returns 1000 and totalBytes is 13000000, remainingTime is
     * 8000000 / 1000 = 8000 milliseconds.
     */
    private static void updateTransferRate(SpeedMeter spm, JSONObject currentSession, String trafficType) {
        long currentTimeInMillis = System.currentTimeMillis();
        long timePassedInMillis = currentTimeInMillis - spm.getBytesSent();
        long totalB = -1L;
        long totalTransferedB = -1L;
        long diffOfTransferedB = -1L;
        double transferRate = -1.0D;

        // The timestamp is advanced before any early return, so a zero interval still moves the
        // reference time forward.
        spm.setBytesSent(currentTimeInMillis);

        totalB = currentSession.getLong("totalBytes");
        totalTransferedB = currentSession.getLong("totalBytesSent");

        // A zero or negative interval, as when the clock moves backwards, skips this update and
        // leaves the session fields as they were.
        if (timePassedInMillis <= 0L) {
            log.error("Interval is zero");
            return;
        }

        diffOfTransferedB = totalTransferedB - spm.getTotalBytes();
        spm.setTotalBytes(totalTransferedB);

        // If the sent counter went down, the sample counts as zero; the meter already holds the
        // new lower count, so the next sample measures from it.
        if (diffOfTransferedB < 0L) {
            log.info("totalB: " + totalTransferedB + " lastSentB: " + spm.getTotalBytes());
            log.error("sentBytes is under zero in " + trafficType + "!!");

            diffOfTransferedB = 0L;
        }

        // The sample unit is bytes per millisecond, the same unit used for transferRate and in the
        // remainingTime division.
        double sample = (double) diffOfTransferedB / (double) timePassedInMillis;
        spm.addSample(sample);

        long timeRemainingMillis = -1L;
        long remainingBytes = -1L;

        remainingBytes = totalB - totalTransferedB;
        // More sent than total is clamped, so the remaining time never goes negative.
        if (remainingBytes < 0L) {
            remainingBytes = 0L;
        }

        transferRate = spm.averageRate();

        // With no positive average, remainingTime is set to -1 instead of dividing by zero.
        if (transferRate <= 0.0D) {
            currentSession.put("transferRate", 0);
            currentSession.put("remainingTime", -1);
        } else {
            // Remaining time is computed from the unrounded rate, before rounding.
            timeRemainingMillis = (long) (remainingBytes / transferRate);
            // Rounds to two decimals; Locale.ROOT keeps a dot as the decimal mark, so parseDouble
            // can read the text back under any default locale.
            transferRate = Double.parseDouble(String.format(Locale.ROOT, "%.2f", transferRate));
            currentSession.put("transferRate", transferRate);
            currentSession.put("remainingTime", timeRemainingMillis);
        }
    }

}
