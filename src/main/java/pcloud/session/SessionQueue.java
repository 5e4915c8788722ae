package pcloud.session;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SessionQueue.java
 * Description: A common queue for both upload and save JSON updates.
 * Thread safety provided.
 */

public class SessionQueue implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(SessionQueue.class);


    /**
     * Two parallel queues: the n-th path belongs with the n-th tag. Both must only be changed
     * together inside enqueue.
     */
    private LinkedBlockingQueue pathQueue = new LinkedBlockingQueue();
    private LinkedBlockingQueue tagQueue= new LinkedBlockingQueue();
    
    private TransferMode mode = TransferMode.D2D_UPLOAD;
    

    public SessionQueue(TransferMode mode) {
    	this.mode = mode;
    }
    
    /**
     * Adds an entry to the queues (avoiding duplicate items).
     *
     * @param value the path
     * @param TAG define the session json to be updated
     * @throws InterruptedException the interrupted exception
     */
    public synchronized final void enqueue(String value, String TAG) throws InterruptedException {
        // Removing an existing identical pair before appending keeps each pair in the queues once
        // and moves it to the tail.
        removePair(pathQueue, value, tagQueue, TAG);
        tagQueue.put(TAG);
        pathQueue.put(value);
    }

    // removes the first entry that stands at the same place in both queues as the given pair
    static void removePair(LinkedBlockingQueue first, Object firstValue, LinkedBlockingQueue second, Object secondValue) {
        Iterator firstIt = first.iterator();
        Iterator secondIt = second.iterator();
        while (firstIt.hasNext() && secondIt.hasNext()) {
            boolean sameFirst = firstValue.equals(firstIt.next());
            boolean sameSecond = secondValue.equals(secondIt.next());
            if (sameFirst && sameSecond) {
                firstIt.remove();
                secondIt.remove();
                break;
            }
        }
    }

    @Override
    public void run() {

        String path = null;
        String tag = null;
        // Check if path has any entry to be updated/sent
        while (true) {
            try {
                // take the latest from queues (will wait if queue is empty)
                path = (String) pathQueue.take();
                // enqueue puts the tag before the path, so once a path is taken its tag is already
                // there and this take does not wait.
                tag = (String) tagQueue.take();

                // Any other mode drains the queues without refreshing anything.
                if (this.mode == TransferMode.D2D_UPLOAD) {
                	SessionManager.refreshSession(path, true, tag);                	
                } else if(this.mode == TransferMode.D2D_SAVE) {
                	SessionManager.refreshSession(path, false, tag);
                }	
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } 
        }

    }
}
