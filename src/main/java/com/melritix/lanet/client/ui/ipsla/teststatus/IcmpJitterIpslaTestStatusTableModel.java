/*
 * Feeds a Swing table of ICMP jitter IP SLA tests, one IpslaIcmpJitterTestDto per row, in a
 * current or averages layout chosen by statType. Each direction's latency, jitter and packet loss
 * are read from the DTO here, as single readings in the current view and as min/avg/max or
 * averaged values in the averages view. The first six columns, the error column and the outcome
 * counters come from the base class.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaIcmpJitterTestDto;

import java.util.List;

/**
 * This is the table model for the ICMP Jitter IP SLA tests table.
 */
public class IcmpJitterIpslaTestStatusTableModel extends IpslaTestStatusTableModel<IpslaIcmpJitterTestDto> {
    /**
     * The header arrays are static, so all instances share them. The 12 current columns place
     * latency at 6–7, jitter at 8–9, loss at 10 and error at 11.
     */
    private static final String[] CURRENT_COLUMNS = {"Status", "ID", "Group ID", "Tag", "Device", "Destination",
            "Src->Dst", "Dst->Src", "Src->Dst", "Dst->Src", "Loss(packets)", "Error"};
    /**
     * The 23 averages columns hold source-to-destination min/avg/max latency at 6–8,
     * destination-to-source at 9–11, average jitter at 12–13, average loss at 14 and counters at
     * 15–22.
     */
    private static final String[] AVG_COLUMNS = {"Status", "ID", "Group ID", "Tag", "Device", "Destination", "Min",
            "Avg", "Max", "Min", "Avg", "Max", "Src->Dst", "Dst->Src", "Loss(packets)", "Successes", "Busies", "Drops",
            "No Connections", "Disconnects", "Sequence Errors", "Time Outs", "Verify Errors"};

    public IcmpJitterIpslaTestStatusTableModel(ClientServices services, List<IpslaIcmpJitterTestDto> testDtos,
            IpslaStatType statType) {
        // The test type is fixed to ICMP_JITTER, so callers pass only the rows and the stat type.
        super(services, testDtos, statType, IpSla.Type.ICMP_JITTER);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return (statType == IpslaStatType.Current ? getCurrentValueAt(rowIndex, columnIndex)
                : getAverageValueAt(rowIndex, columnIndex));
    }

    private Object getCurrentValueAt(int rowIndex, int columnIndex) {
        IpslaIcmpJitterTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 6: // Source to Destination
                return test.getLatencySrcDest();
            case 7: // Destination to Source
                return test.getLatencyDestSrc();
            case 8: // Jitter Source to Destination
                return test.getJitterSrcDest();
            case 9: // Jitter Destination to Source
                return test.getJitterDestSrc();
            case 10: // Packet Loss
                return test.getPacketLoss();
        }
        // In the current view, column 11 ("Error") reaches the base class here.
        return super.getValueAt(rowIndex, columnIndex);
    }

    private Object getAverageValueAt(int rowIndex, int columnIndex) {
        IpslaIcmpJitterTestDto test = getTestAtRow(rowIndex);
        switch (columnIndex) {
            case 6: // Minimum Source to Destination
                return test.getLatencySrcDestMin();
            case 7: // Average Source to Destination
                return test.getLatencySrcDestAvg();
            case 8: // Maximum Source to Destination
                return test.getLatencySrcDestMax();
            case 9: // Minimum Destination to Source
                return test.getLatencyDestSrcMin();
            case 10: // Average Destination to Source
                return test.getLatencyDestSrcAvg();
            case 11: // Maximum Destination to Source
                return test.getLatencyDestSrcMax();
            case 12: // Source to Destination Jitter
                return test.getJitterSrcDestAvg();
            case 13: // Destination to Source Jitter
                return test.getJitterDestSrcAvg();
            case 14: // Packet Loss
                return test.getPacketLossAvg();
        }
        // Columns 15 to 22 of the averages view (Successes through Verify Errors) are left to the
        // base class.
        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount() {
        return statType == IpslaStatType.Current ? CURRENT_COLUMNS.length : AVG_COLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Labels such as "Src->Dst" appear for both latency and jitter, so indexes 6 and 8 in the
        // current view share a header and only their position tells them apart.
        return statType == IpslaStatType.Current ? CURRENT_COLUMNS[columnIndex] : AVG_COLUMNS[columnIndex];
    }
}
