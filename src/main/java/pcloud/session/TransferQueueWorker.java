/*
 * Runs a consumer loop that closes DMS sessions one at a time, fed by two parallel blocking queues
 * of session ids and folder ids. run blocks on take until work arrives and passes each pair to
 * DmsSessions.closeDmsSession.
 */
package pcloud.session;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferQueueWorker implements Runnable {
    private static Logger log = LoggerFactory.getLogger(TransferQueueWorker.class);
    private LinkedBlockingQueue sessionIds = new LinkedBlockingQueue();
    private LinkedBlockingQueue folderIds = new LinkedBlockingQueue();

    public final synchronized void enqueue(String sessionId, String folderId) throws InterruptedException {
        // Synchronized so each pair is added together. An existing pair for these ids is first
        // handed to SessionQueue.removePair. The folder id is put before the session id, so when
        // run's take on sessionIds returns, the matching folder id is already queued.
        SessionQueue.removePair(sessionIds, sessionId, folderIds, folderId);
        folderIds.put(folderId);
        sessionIds.put(sessionId);
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (sessionIds != null) {
                    String sessionId = (String) sessionIds.take();
                    String folderId = (String) folderIds.take();
                    DmsSessions.closeDmsSession(sessionId, folderId);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

    }

}
