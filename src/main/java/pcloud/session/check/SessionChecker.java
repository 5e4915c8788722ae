/*
 * Polls a local upload session once a second for up to 30 seconds and stops as soon as its
 * totalBytesSent is non-zero. Every tenth second it also asks a server API, at a URL built from
 * the session's sourceId, for the session's real status. It copies STOPPED, INIT or SENDING into
 * the local session object and queues a save each time. If 30 seconds pass with no bytes sent, a
 * session whose status is still unset is marked STOPPED with a fixed stop reason code. Meant to
 * run on its own thread as a Runnable.
 */
package pcloud.session.check;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.SessionManager;
import pcloud.net.http.client.ApiClient;

/**
 * Session 정보 상태 확인
 */
public class SessionChecker implements Runnable {

    private static Logger log = LoggerFactory.getLogger(SessionChecker.class);

    private String groupId = null;
    private String sessionId = null;
    /**
     * Seconds polled so far; incremented once per pass after the sleep, so the loop makes at most
     * 30 passes.
     */
    private int waitSecond = 0;


    public SessionChecker(String id, String groupId) {
        sessionId = id;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        log.info("SessionChecker starts !!!");

        while (waitSecond < 30) {
            try {
                Thread.sleep(1 * 1000);

                ++waitSecond;

                // Reread on every pass so a change in totalBytesSent is seen; a missing key throws
                // JSONException, which the outer catch turns into an end of polling.
                JSONObject session = SessionManager.getSession(sessionId, false, groupId);
                long totalBytesSent = session.getLong("totalBytesSent");
                if (totalBytesSent != 0) {
                    log.info("Session starts !!!");
                    return;
                }

                // The remote check runs when waitSecond is 10, 20 and 30, so at most three times;
                // its failures are caught by the inner handler and polling goes on.
                if ((waitSecond % 10) == 0) {
                    ApiClient ac = null;
                    try {
                        String sid = session.getString("sourceId");

                        // session status 체크
                        String json_info_url = ApiClient.buildUrl(sid, groupId,
                                ":8080", "/api/pCloud/transfer/upload/sessions/" + sessionId + "?realSize=true");

                        ac = new ApiClient();
                        // One retry, and no retry of a request that was already sent, keeps each
                        // check short.
                        ac.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
                        HttpGet httpGet = new HttpGet(json_info_url);
                        httpGet.setHeader("Connection", "keep-alive");
                        httpGet.setHeader("Content-Type", "application/json");


                        HttpResponse response = ac.execute(httpGet);
                        HttpEntity rEntity = response.getEntity();
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        if (statusCode == HttpURLConnection.HTTP_OK && rEntity != null) {
                            String resultString = EntityUtils.toString(rEntity, "UTF-8");
                            JSONObject sessionInfo = new JSONObject(resultString);

                            String status = sessionInfo.getString("status");
                            log.info("1_waitSecond:" + waitSecond + " sessionId:" + sessionId + "status:" + status);

                            // STOPPED ends polling after storing the remote stop reason; INIT and
                            // SENDING only refresh the status and polling continues; any other
                            // status is logged but not stored.
                            if (status.equalsIgnoreCase("STOPPED")) {
                                String stopReason = sessionInfo.getString("stopReason");
                                session.put("status", status);
                                session.put("stopReason", stopReason);
                                SessionManager.queueSaveSessionWrite(sessionId, groupId);
                                return;
                            } else if (status.equalsIgnoreCase("INIT") || status.equalsIgnoreCase("SENDING")) {
                                session.put("status", status);
                                SessionManager.queueSaveSessionWrite(sessionId, groupId);
                            }

                            log.info(sessionInfo.toString());
                        } else {
                            log.error("Fail to get session info");
                        }

                        // Consuming the entity releases its content stream, also for a non-200
                        // response that carried a body.
                        if (rEntity != null)
                            EntityUtils.consume(rEntity);

                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    } finally {
                        // Each check builds its own ApiClient, so its connection manager is shut
                        // down here whether the request succeeded or threw.
                        if (ac != null)
                            ac.getConnectionManager().shutdown();
                    }

                }
            } catch (Exception e) {
                // Reaching here means the sleep or the local session read failed, so polling ends
                // without the 30-second fallback below.
                log.error(e.getMessage(), e);
                return;
            }
        }// while

        // Reached only after 30 passes in which totalBytesSent stayed zero.
        try {
            log.error("Fail to start save for 30 seconds !!!");
            JSONObject session = SessionManager.getSession(sessionId, false, groupId);
            String status = session.getString("status");
            log.info("2_waitSecond:" + waitSecond + " sessionId:" + sessionId + "status:" + status);
            // A status equal to the text NULL, or empty, counts as never set; a session that
            // already has one, such as INIT from the remote check, is left unchanged.
            if (status.equalsIgnoreCase("NULL") || status.isEmpty()) {
                session.put("status", "STOPPED");
                session.put("stopReason", "-70A31C");
                SessionManager.queueSaveSessionWrite(sessionId, groupId);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }

    }
}
