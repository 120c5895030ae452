/*
 * Applies each polled session list to the session table model. It first replaces the model's rows
 * with the event's beans, then fires a data change so the table redraws with them.
 */
package com.melritix.lanet.server.management.ui.session;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.controller.event.SessionPollEvent;

import org.bushe.swing.event.EventSubscriber;

public class SessionTableUpdateListener implements EventSubscriber<SessionPollEvent> {

    private final SessionTableModel tableModel;

    public SessionTableUpdateListener(SessionTableModel tableModel) {
        ValidationUtils.checkNull(tableModel);
        this.tableModel = tableModel;
    }

    @Override
    public void onEvent(SessionPollEvent event) {
        // A null list from the event is rejected by the null check in setSessionInfoBeans.
        tableModel.setSessionInfoBeans(event.getSessionBeans());
        tableModel.fireTableDataChanged();
    }

}
