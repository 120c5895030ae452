/*
 * Feeds a Swing table of HTTP IP SLA tests, one IpslaHttpTestDto per row, in a current layout (10
 * columns) or an averages layout (25 columns) chosen by statType. Only the phase-specific cells
 * are read from the DTO here: DNS, TCP connect and transaction figures, plus the minimum, average
 * and maximum latency in the averages view. The first six columns, the error column and the
 * outcome counters come from the base class.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaHttpTestDto;

import java.util.List;

/**
 * This is the table model for the HTTP IP SLA tests table.
 */
public class HttpIpslaTestStatusTableModel extends IpslaTestStatusTableModel<IpslaHttpTestDto> {

    // Columns for Current Data
    private final String COLUMNS1[] = {"Status", "ID", "Group ID", "Tag", "Device", "URL", "DNS", "TCP Connect",
            "Transaction", "Error",};
    // Columns for Average Data
    private final String COLUMNS2[] = {"Status", "ID", "Group ID", "Tag", "Device", "URL", "Min", "Avg", "Max", "DNS",
            "TCP Connect", "Transaction", "DNS", "TCP Connect", "Transaction", "DNS", "HTTP", "Successes", "Busies",
            "Drops", "No Connections", "Disconnects", "Sequence Errors", "Time Outs", "Verify Errors",};

    public HttpIpslaTestStatusTableModel(ClientServices services, List<IpslaHttpTestDto> testDtos,
            IpslaStatType statType) {
        // The test type is fixed to HTTP, so callers pass only the rows and the stat type.
        super(services, testDtos, statType, IpSla.Type.HTTP);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return (statType == IpslaStatType.Current ? getCurrentValueAt(rowIndex, columnIndex)
                : getAverageValueAt(rowIndex, columnIndex));
    }

    private Object getCurrentValueAt(int rowIndex, int columnIndex) {
        IpslaHttpTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 6: // DNS Latency
                return test.getDnsRtt();
            case 7: // TCP Connect Latency
                return test.getTcpConnectRtt();
            case 8: // Transaction Latency
                return test.getTransactionRtt();
        }
        // In the 10-column current view, column 9 ("Error") reaches the base class here.
        return super.getValueAt(rowIndex, columnIndex);
    }

    /**
     * Columns 6 to 16 of the averages view are read here, covering overall latency followed by
     * latency, timeout counts and error counts for each phase. Columns 17 to 24, the outcome
     * counters, go to the base class.
     */
    private Object getAverageValueAt(int rowIndex, int columnIndex) {
        IpslaHttpTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 6: // Minimum Latency
                return test.getMinLatency();
            case 7: // Average Latency
                return test.getAvgLatency();
            case 8: // Maximum Latency
                return test.getMaxLatency();
            case 9: // DNS Latency
                return test.getDnsLatency();
            case 10: // TCP Connect Latency
                return test.getTcpConnectLatency();
            case 11: // Transaction Latency
                return test.getTransactionLatency();
            case 12: // DNS Timeout Errors
                return test.getDnsTimeout();
            case 13: // TCP Connect Timeout Errors
                return test.getTcpConnectTimeout();
            case 14: // Transaction Timeout Errors
                return test.getTransactionTimeout();
            case 15: // DNS Errors
                return test.getDnsErrors();
            case 16: // HTTP Errors
                return test.getHttpErrors();
        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount() {
        return statType == IpslaStatType.Current ? COLUMNS1.length : COLUMNS2.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // COLUMNS2 repeats "DNS", "TCP Connect" and "Transaction", so a column is identified by
        // its index rather than its label. For example, index 9 is DNS latency, 12 is DNS timeouts
        // and 15 is DNS errors.
        return statType == IpslaStatType.Current ? COLUMNS1[columnIndex] : COLUMNS2[columnIndex];
    }
}
