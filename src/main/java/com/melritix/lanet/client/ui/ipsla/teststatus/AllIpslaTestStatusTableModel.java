/*
 * Supplies cell values and headers for a Swing table that lists IP SLA tests of every type, one
 * IpslaTestDto per row. Columns 0 to 6 are the same in both views. From column 7 on, the statType
 * field picks either the Current layout (9 columns) or the Averages layout (15 columns). The
 * status, ID and group ID cells, and any index not matched here, come from the base class's
 * getValueAt.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;

import java.util.List;

/**
 * This is the table model for the All IP SLA tests table.
 */
public class AllIpslaTestStatusTableModel extends IpslaTestStatusTableModel<IpslaTestDto> {
    // Columns for Current Data
    private final String COLUMNS1[] = {"Status", "ID", "Group ID", "Type", "Tag", "Device", "Destination/URL",
            "Attempts", "Error",};
    // Columns for Average Data
    private final String COLUMNS2[] = {"Status", "ID", "Group ID", "Type", "Tag", "Device", "Destination/URL",
            "Successes", "Busies", "Drops", "No Connections", "Disconnects", "Sequence Errors", "Time Outs",
            "Verify Errors"};

    /**
     * Passes null as the test type to the base constructor; the row list and stat type are handed
     * over unchanged.
     */
    public AllIpslaTestStatusTableModel(ClientServices services, List<IpslaTestDto> testDtos, IpslaStatType statType) {
        super(services, testDtos, statType, null);
    }

    /**
     * Columns that do not depend on the test type are handled first, so the stat-type helpers only
     * ever receive column 7 and higher.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        IpslaTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 0: // Status
            case 1: // ID
            case 2: // Group ID
                return super.getValueAt(rowIndex, columnIndex);
            case 3: // Type
                return test.getTestType();
            case 4: // Tag
                return test.getTag();
            case 5: // Device
                return super.getDeviceName(test);
            case 6: { // Destination or URL
                Ipv4Address addr = test.getDestinationOrUrlAsIpv4Address();
                // The cell holds the parsed Ipv4Address when the DTO yields one and the raw
                // destination or URL text otherwise, so this column can contain either type.
                return addr != null ? addr : test.getDestinationOrUrl();
            }
        }

        // If we're on to the remaining columns then we need to switch based on the
        // stat type to be displayed
        return (statType == IpslaStatType.Current ? getCurrentValueAt(rowIndex, columnIndex)
                : getAverageValueAt(rowIndex, columnIndex));
    }

    /**
     * In the 9-column current view, column 7 is attempts and column 8 is the error; any other
     * index goes to the base class.
     */
    private Object getCurrentValueAt(int rowIndex, int columnIndex) {
        IpslaTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 7:  // Attempts
                return test.getAttempts();
            case 8:  // Error
                return test.getError();
        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    /**
     * Columns 7 to 14 of the 15-column averages view map to the outcome counters, in the same
     * order as COLUMNS2.
     */
    private Object getAverageValueAt(int rowIndex, int columnIndex) {
        IpslaTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 7:
                return test.getSuccesses();
            case 8:
                return test.getBusies();
            case 9:
                return test.getDrops();
            case 10:
                return test.getNoConnections();
            case 11:
                return test.getDisconnects();
            case 12:
                return test.getSequenceErrors();
            case 13:
                return test.getTimeOuts();
            case 14:
                return test.getVerifyErrors();
        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount() {
        return statType == IpslaStatType.Current ? COLUMNS1.length : COLUMNS2.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // The header arrays must stay in step with the indices in getValueAt. An index past the
        // chosen array throws ArrayIndexOutOfBoundsException, for example 9 in the Current view.
        return statType == IpslaStatType.Current ? COLUMNS1[columnIndex] : COLUMNS2[columnIndex];
    }
}
