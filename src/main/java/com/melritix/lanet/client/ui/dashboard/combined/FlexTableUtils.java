/*
 * Provides helpers for flex tables: one applies template-driven width, renderer and identifier
 * settings to table columns, and the other resolves a device serial to live device info, falling
 * back to historical records.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.JideTable;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public final class FlexTableUtils {

    /**
     * Applies the preferred width, cell renderer and identifier of each template field
     * to the matching table column.
     */
    public static void setupColumns(FlexFlowTemplateConfiguration templateConfig, JideTable table, AbstractTableModel tableModel, Map<InfoElementId, String> nameMap, Map<String, Integer> columnWidths) {

        // Each field's column is found by the same display name FlexTableModel.getColumnName
        // gives, meaning the name-map override if present and the view name otherwise, so the two
        // rules have to agree.
        for (FlexFlowTemplateField field : templateConfig.getFlexFlowTemplateFields()) {

            int tableColIndex = -1;
            String columnName;
            InfoElementId infoElementId = field.getInfoElementId();
            if (infoElementId != null && nameMap != null && nameMap.containsKey(infoElementId)) {

                columnName = nameMap.get(infoElementId);

                // findColumn gives -1 for an unknown name, and convertColumnIndexToView passes a
                // negative index through and gives -1 for a column that is not in view.
                int modelColIndex = tableModel.findColumn(columnName);
                tableColIndex = table.convertColumnIndexToView(modelColIndex);

            } else {

                columnName = field.getViewName();
                int modelColIndex = tableModel.findColumn(columnName);
                tableColIndex = table.convertColumnIndexToView(modelColIndex);

            }
            // Fields whose column is not found or not shown are skipped.
            if (tableColIndex != -1 && tableColIndex < table.getColumnModel().getColumnCount()) {

                TableColumn column = table.getColumnModel().getColumn(tableColIndex);

                // A width remembered under the column name wins, and any other column gets 100.
                if (columnWidths != null && columnWidths.containsKey(columnName)) {
                    column.setPreferredWidth(columnWidths.get(columnName));
                } else {
                    column.setPreferredWidth(100);
                }
                column.setCellRenderer(field.getViewComponents().getCellRenderer());

                // The template field becomes the column identifier, so a view column can be mapped
                // back to its field.
                column.setIdentifier(field);
            }
        }
    }

    /**
     * Returns live DeviceInfo when the configuration manager knows the serial, otherwise
     * historical device info if some exists, otherwise null.
     */
    public static Object getDeviceInfo(ClientServices services, DeviceSerial deviceSerial) {
        CSPSdfConfigManager sdfConfigManager = services.getSdfConfigManager();
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            return deviceInfo;
        } else {
            HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
            if (historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
                return historicalDeviceInfoService
                        .getHistoricalDeviceInfo(deviceSerial);
            } else {
                return null;
            }
        }
    }

}
