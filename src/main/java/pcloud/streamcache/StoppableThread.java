/*
 * Thread base whose run sets a running flag and then calls doWork. Subclasses poll isRunning,
 * which becomes false once requestStop interrupts the thread and clears the flag.
 */
package pcloud.streamcache;

public class StoppableThread extends Thread {
    private boolean running = false;

    protected void doWork() {

    }

    public void requestStop() {
        super.interrupt();
        running = false;
    }

    protected final boolean isRunning() {
        if ((super.isInterrupted() == true) || (running == false)) {
            return false;
        }

        return true;
    }

    protected StoppableThread() {

    }

    @Override
    public void run() {
        this.running = true;
        doWork();
    }
}
