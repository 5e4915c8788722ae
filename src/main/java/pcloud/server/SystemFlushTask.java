/*
 * Runnable that calls SystemHelper.flush once per run, with no handling of its own.
 */
package pcloud.server;

import link.util.system.SystemHelper;

final class SystemFlushTask implements Runnable {

    public final void run() {
        SystemHelper.flush();
    }

}
