/*
 * Feeds a Swing table of basic IP SLA tests, one IpslaBasicTestDto per row, in a current layout (8
 * columns) or an averages layout (17 columns) chosen by statType. Only the round-trip latency
 * cells are read here: column 6 in the current view and columns 6 to 8 in the averages view. Every
 * other cell, including the first six columns, the error column and the counters, comes from the
 * base class.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicTestDto;

import java.util.List;

/**
 * This class is the table model for the basic IP SLA tests table.
 */
public class BasicIpslaTestStatusTableModel extends IpslaTestStatusTableModel<IpslaBasicTestDto> {
    // Columns for Current Data
    private final String COLUMNS1[] = {"Status", "ID", "Group ID", "Tag", "Device", "Destination",
            "Round Trip Latency (ms)", "Error",};
    // Columns for Average Data
    private final String COLUMNS2[] = {"Status", "ID", "Group ID", "Tag", "Device", "Destination", "Min", "Avg", "Max",
            "Successes", "Busies", "Drops", "No Connections", "Disconnects", "Sequence Errors", "Time Outs",
            "Verify Errors"};

    /**
     * The test type is passed straight through to the base class, so one model can serve whichever
     * basic test type the caller names.
     */
    public BasicIpslaTestStatusTableModel(ClientServices services, List<IpslaBasicTestDto> testDtos,
                                          IpslaStatType statType, IpSla.Type testType) {
        super(services, testDtos, statType, testType);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Unlike the all-tests model, no column is handled before the split, so columns 0 to 5
        // also pass through a helper before reaching the base class.
        return (statType == IpslaStatType.Current ? getCurrentValueAt(rowIndex, columnIndex)
                : getAverageValueAt(rowIndex, columnIndex));
    }

    private Object getCurrentValueAt(int rowIndex, int columnIndex) {
        IpslaBasicTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 6:  // Round Trip Latency
                return test.getRtt();
        }
        // In the current view, column 7 ("Error") ends up here.
        return super.getValueAt(rowIndex, columnIndex);
    }

    private Object getAverageValueAt(int rowIndex, int columnIndex) {
        IpslaBasicTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 6:  // Minimum Round Trip Latency
                return test.getMinRtt();
            case 7:  // Average Round Trip Latency
                return test.getAvgRtt();
            case 8:  // Maximum Round Trip Latency
                return test.getMaxRtt();
        }
        // Columns 9 to 16 of the averages view (Successes through Verify Errors) are left to the
        // base class.
        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount() {
        return statType == IpslaStatType.Current ? COLUMNS1.length : COLUMNS2.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return statType == IpslaStatType.Current ? COLUMNS1[columnIndex] : COLUMNS2[columnIndex];
    }
}
