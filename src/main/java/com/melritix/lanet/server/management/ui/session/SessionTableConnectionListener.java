/*
 * Listens for management connection events and empties the session table when the connection
 * fails, is lost, or the server shuts down. This way rows from the previous connection are not
 * left on screen. All other reasons leave the table unchanged.
 */
package com.melritix.lanet.server.management.ui.session;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionEvent;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionReason;

import org.bushe.swing.event.EventSubscriber;

public class SessionTableConnectionListener implements EventSubscriber<ManagementConnectionEvent> {

    private final SessionTableContainer sessionTableContainer;

    public SessionTableConnectionListener(SessionTableContainer sessionTableContainer) {
        ValidationUtils.checkNull(sessionTableContainer);
        this.sessionTableContainer = sessionTableContainer;
    }

    @Override
    public void onEvent(ManagementConnectionEvent event) {
        ManagementConnectionReason reason = event.getReason();
        switch (reason) {
        // The three reasons fall through to one shared clear.
        case UNABLE_TO_CONNECT:
        case CONNECTION_LOST:
        case SERVER_SHUTDOWN:
            sessionTableContainer.clearTable();
            break;
        // Other reasons are ignored; rows are filled again by SessionPollEvent updates.
        default:
            break;
        }
    }

}
