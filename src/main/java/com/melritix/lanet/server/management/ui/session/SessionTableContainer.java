/*
 * Builds the sessions table: a SessionTableModel wrapped in a SortableTableModel and shown in a
 * SortableTable with single-row selection. A SessionTableUpdateListener is subscribed to
 * SessionPollEvent on the services' EDT event bus, so each poll replaces the rows. clearTable
 * empties the model and is used by SessionTableConnectionListener.
 */
package com.melritix.lanet.server.management.ui.session;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.controller.event.SessionPollEvent;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventService;

public class SessionTableContainer {

    private final ManagementServices services;
    private final JideTable table = new SortableTable();
    private final SessionTableModel tableModel;
    private final SessionTableUpdateListener sessionsUpdateListener;

    public SessionTableContainer(ManagementServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;

        tableModel = new SessionTableModel();
        // When a sort is active, view row indices can differ from tableModel indices. Selected
        // view rows must be converted before being passed to getSessionInfoBean.
        final SortableTableModel sortableTableModel = new SortableTableModel(tableModel);
        table.setModel(sortableTableModel);

        initTableViewSettings();
        // The listener updates tableModel directly, and the sortable wrapper follows that model's
        // change events.
        sessionsUpdateListener = new SessionTableUpdateListener(tableModel);

        // Subscribed strongly so the listener is kept referenced by the event bus
        final EventService edtEventBus = this.services.getEdtEventBus();
        edtEventBus.subscribeStrongly(SessionPollEvent.class, sessionsUpdateListener);
    }

    private void initTableViewSettings() {
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public SessionTableModel getTableModel() {
        return tableModel;
    }

    public JTable getTable() {
        return table;
    }

    public void clearTable() {
        // Replaces the rows with a new empty list and then fires a data change so the views
        // redraw.
        tableModel.setSessionInfoBeans(new ArrayList<SessionInfoBean>());
        tableModel.fireTableDataChanged();
    }

}
