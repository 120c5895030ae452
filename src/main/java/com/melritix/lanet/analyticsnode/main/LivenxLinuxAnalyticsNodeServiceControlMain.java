/*
 * Adapts the Commons Daemon lifecycle to LivenxAnalyticsNodeMain: init keeps the daemon arguments,
 * start and stop pass them on, and destroy does nothing.
 */
package com.melritix.lanet.analyticsnode.main;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class LivenxLinuxAnalyticsNodeServiceControlMain implements Daemon {
    /**
     * Volatile because init writes it and start or stop may read it from another thread.
     */
    private volatile String[] arguments;

    @Override
    public void init(DaemonContext dc) throws DaemonInitException, Exception {
        arguments = dc.getArguments();
    }

    @Override
    public void start() throws Exception {
        LivenxAnalyticsNodeMain.start(arguments);
    }

    @Override
    public void stop() throws Exception {
        LivenxAnalyticsNodeMain.stop(arguments);
    }

    @Override
    public void destroy() {
    }
}
