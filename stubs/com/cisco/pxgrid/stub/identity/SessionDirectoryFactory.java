// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// Registers SessionDirectory notification receivers with a grid connection.
package com.cisco.pxgrid.stub.identity;

import com.cisco.pxgrid.GridConnection;

import java.util.concurrent.Executor;

public final class SessionDirectoryFactory {

    private SessionDirectoryFactory() {
    }

    /** A null executor means notifications are handled on the connection's own thread. */
    public static void registerNotification(GridConnection connection, SessionDirectoryNotification notification,
                                            Executor executor) {
        connection.addNotificationHandler(executor == null ? notification
                : (SessionDirectoryNotification) session -> executor.execute(() -> notification.onChange(session)));
    }
}
