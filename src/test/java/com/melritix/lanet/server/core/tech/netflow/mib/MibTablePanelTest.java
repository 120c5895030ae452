package com.melritix.lanet.server.core.tech.netflow.mib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MibTablePanelTest {

    /** The row sorter asks for column classes while a refresh has left the table empty. */
    @Test
    void emptyModelGivesObjectColumnClass() {
        assertEquals(Object.class, new MibTableModel().getColumnClass(15));
    }

    @Test
    void byteCounterAboveIntRangeIsKept() {
        MibTablePanel panel = new MibTablePanel();
        panel.addFlowModel(new MibFlowModel("10.0.0.1", 24, "10.0.1.1", 24, "10.0.0.254", 1000, 80, 0, 0, 1, 2,
                0f, 60000f, 0, 6, 0, 3.0e9f, 2000000f), "1");

        assertEquals(3000000000L, ((Number) panel.getTableModel().getValueAt(0, 15)).longValue());
    }
}
