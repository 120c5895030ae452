/*
 * Shows server settings as a property grid of ServerPropertyBean rows supplied by
 * ServerPropertyController, and sends each edit back to that controller. The constructor first
 * registers the default editors and converters, then wires the table, model and pane together. The
 * container subscribes to the model's property changes, so every edit reaches propertyChange.
 * refreshTable replaces all rows with the controller's current beans, and shouldRefresh reports
 * whether the table is empty. Other listeners can subscribe to changes of "app.datadir" alone.
 */
package com.melritix.lanet.server.management.ui.property;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.controller.ServerPropertyController;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class ServerPropertyPaneContainer implements PropertyChangeListener {

    private final PropertyPane propertyPane;
    private PropertyTable propertyTable = new PropertyTable();
    private final PropertyTableModel<ServerPropertyBean> propertyTableModel;
    private final ServerPropertyController propertiesController;

    public ServerPropertyPaneContainer(Window parentWindow, ServerPropertyController propertiesController) {
        ValidationUtils.checkNull(propertiesController, "propertiesController cannot be null");
        // Registration happens before the table is built, so the port and hostname converter
        // contexts are known when cells render. It is global to ObjectConverterManager and repeats
        // on every construction.
        registerEditors();
        this.propertiesController = propertiesController;

        propertyTableModel = new PropertyTableModel<ServerPropertyBean>();
        propertyTable.setModel(propertyTableModel);
        propertyTable.setTableStyleProvider(new RowStripeTableStyleProvider());
        // One click starts editing a cell.
        propertyTable.setClickCountToStart(1);
        propertyTable.setAutoStartCellEditing(true);
        propertyTable.setShowNonEditable(1);

        propertyPane = new PropertyPane(propertyTable);
        // From here on, every model property change is forwarded to the controller through
        // propertyChange.
        propertyTableModel.addPropertyChangeListener(this);

        initTableDisplay();
    }

    private static void registerEditors() {
        CellEditorManager.initDefaultEditor();
        ObjectConverterManager.initDefaultConverter();
        ObjectConverterManager.registerConverter(String.class, new PortNumberObjectConverter(), PortNumberObjectConverter.CONTEXT);
        ObjectConverterManager.registerConverter(String.class, new HostnameObjectConverter(), HostnameObjectConverter.CONTEXT);
    }

    private void initTableDisplay() {
        propertyTable.expandAll();
        propertyPane.setShowToolBar(false);
        propertyPane.setShowDescription(true);
    }

    public PropertyPane getPropertyPane() {
        return propertyPane;
    }

    /**
     * Triggered when a property value has changed. Forwards the edited
     * property to the controller in order to update the properties.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The edited bean is found from the table's editing row, not from the event. This relies
        // on a cell edit being in progress when the model fires.
        int editingRow = propertyTable.getEditingRow();
        ServerPropertyBean editedBean = propertyTableModel.getRowAt(editingRow);

        propertiesController.updateProperty(editedBean);
    }

    public void addDatadirPropertyChangeListener(PropertyChangeListener listener) {
        // Only changes to the property named "app.datadir" reach this listener.
        propertyTableModel.addPropertyChangeListener("app.datadir", listener);
    }

    public void removeDatadirPropertyChangeListener(PropertyChangeListener listener) {
        propertyTableModel.removePropertyChangeListener("app.datadir", listener);
    }

    /**
     * Retrieves the latest properties from the controller and refreshes the
     * pane.
     */
    public void refreshTable() {
        // Clearing first keeps a refresh from duplicating rows that are already shown.
        clearTable();
        for (ServerPropertyBean latestPropertyBean : propertiesController.getPropertyBeans()) {
            propertyTableModel.addRow(latestPropertyBean);
        }
    }

    public void clearTable() {
        // Iterates over a copy, so removing rows does not change the list being looped over.
        for (ServerPropertyBean propertyBean : new ArrayList<ServerPropertyBean>(propertyTableModel.getRows())) {
            propertyTableModel.removeRow(propertyBean);
        }
    }

    /**
     * True only when no rows are present, for example before the first refresh or after
     * clearTable.
     */
    public boolean shouldRefresh() {
        if (propertyTableModel.getRowCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void stopEditing() {
        if (propertyTable != null && propertyTable.getCellEditor() != null) {
            // Commits the value still in the open editor to the model, so an unfinished edit is
            // not left behind.
            propertyTable.getCellEditor().stopCellEditing();
        }
    }

}
