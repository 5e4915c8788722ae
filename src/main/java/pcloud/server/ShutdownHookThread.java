/*
 * Logs the termination and calls Program.instance.haltServer with status -1.
 */
package pcloud.server;

final class ShutdownHookThread extends Thread {

    public final void run() {
        Program.logger.error("Samsung Link has been terminated by the system shutdown");
        Program.instance.haltServer(-1);
    }

}
