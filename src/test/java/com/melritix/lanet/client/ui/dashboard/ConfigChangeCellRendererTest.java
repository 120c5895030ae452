/*
 * Checks that an orange foreground set for one cell does not carry over to the next cell. A device
 * whose running config changed after its startup config (2000 against 1000) paints orange. A
 * device with both times at zero must then get the table's normal foreground.
 */
package com.melritix.lanet.client.ui.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.awt.Color;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The renderer is one component reused for every cell of the Date Changed column.
 */
class ConfigChangeCellRendererTest {

    /**
     * Fills a fresh config status from a monitor model with the given running and startup change
     * times.
     */
    private static DeviceExpandableRow.ConfigStatus status(long runningChanged, long startupChanged) {
        RouterMonitorModel device = new RouterMonitorModel();
        device.setConfigLastChanged(runningChanged);
        device.setConfigStartupChanged(startupChanged);
        DeviceExpandableRow.ConfigStatus status = new DeviceExpandableRow.ConfigStatus();
        status.updateDevice(device);
        return status;
    }

    @Test
    void aCellAfterAnUnsavedChangeIsNotOrange() {
        JTable table = new JTable(2, 1);
        ConfigChangeCellRenderer renderer = new ConfigChangeCellRenderer();

        assertEquals(Color.ORANGE,
                renderer.getTableCellRendererComponent(table, status(2000L, 1000L), false, false, 0, 0).getForeground());
        // This uses the same renderer instance as the orange cell above, so a foreground left at
        // orange from row 0 fails here.
        assertEquals(table.getForeground(),
                renderer.getTableCellRendererComponent(table, status(0L, 0L), false, false, 1, 0).getForeground());
    }
}
