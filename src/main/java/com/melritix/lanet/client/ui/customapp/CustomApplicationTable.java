/*
 * Shows a list of custom applications in a styled grid, either directly on the given model or,
 * when a quick filter field is supplied, through the field's filtered view of that model, with
 * searching limited to the first six columns.
 */
package com.melritix.lanet.client.ui.customapp;

import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.QuickTableFilterField;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;

public class CustomApplicationTable extends CellStyleTable {
    private CustomApplicationTableModel customAppTableModel;
    private ClientServices services;

    public CustomApplicationTable(CustomApplicationTableModel customAppTableModel,
            QuickTableFilterField tableFilterField, ClientServices services) {
        ValidationUtils.checkNull(customAppTableModel);
        ValidationUtils.checkNull(services);
        this.customAppTableModel = customAppTableModel;
        this.services = services;

        // With a filter field, the table shows the field's display model rather than the raw
        // model, so view rows may not match model rows one to one.
        if (tableFilterField != null) {
            tableFilterField.setTable(this);
            tableFilterField.setTableModel(this.customAppTableModel);
            setModel(tableFilterField.getDisplayTableModel());

            // Indices 0 to 5 leave out column 6, which the model fills with the description.
            int[] applicableColumnIndices = { 0, 1, 2, 3, 4, 5};
            tableFilterField.setColumnIndices(applicableColumnIndices);
            tableFilterField.setSearchingColumnIndices(applicableColumnIndices);
        } else {
            this.setModel(this.customAppTableModel);
        }
    }
}
