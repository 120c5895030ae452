package com.melritix.lanet.server.core.tech.netflow.mib;

import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MibTableModel extends DefaultTableModel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The 17 columns are a flow number followed by 16 MibFlowModel values, without the two address
     * masks. Rows must supply values in this order.
     */
    public MibTableModel() {
        super();

        this.addColumn("Flow Number");
        this.addColumn("SrcAddress");
        this.addColumn("DstAddress");
        this.addColumn("NhAddress");
        this.addColumn("SrcPort");
        this.addColumn("DstPort");
        this.addColumn("SrcAS");
        this.addColumn("DstAS");
        this.addColumn("InputIfIndex");
        this.addColumn("OutputIfIndex");
        this.addColumn("FirstSwitched");
        this.addColumn("LastSwitched");
        this.addColumn("TOS");
        this.addColumn("Protocol");
        this.addColumn("SamplerID");
        this.addColumn("Bytes");
        this.addColumn("Packets");
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class getColumnClass(int c) {
        // The column type comes from the first row only, so all rows should hold the same type per
        // column. An empty table or a null in row 0 falls back to Object.
        if (this.getRowCount() == 0 || this.getValueAt(0, c) == null) return Object.class;
        return this.getValueAt(0, c).getClass();
    }
}
