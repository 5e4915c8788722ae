package pcloud.server;

import pcloud.core.context.ServerContext;

final class ExitCleanupTask implements Runnable {

    public final void run() {
        ServerContext.cleanupSessions();
        ServerContext.cleanupConnections();
        ServerContext.cleanupResources();
    }

}
