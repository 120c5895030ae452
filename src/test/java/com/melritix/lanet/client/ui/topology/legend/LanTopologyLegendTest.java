/*
 * Builds a legend with no VLAN selected, then selects a VLAN and clears it again on the event
 * dispatch thread. The check confirms that the legend's row panel ends with the same number of
 * children it started with. A panel appended on every change, instead of swapped in its slot,
 * would leave one extra row.
 */
package com.melritix.lanet.client.ui.topology.legend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.client.ui.topology.system.LanTopologyOptions;
import com.melritix.lanet.client.ui.topology.system.LanTopologyOptionsEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Slot 1 of the legend holds the VLAN panel; selecting and clearing a VLAN replaces it in place.
 * Runs headless.
 */
class LanTopologyLegendTest {

    @Test
    void selectingThenClearingVlanKeepsTheRowCount() throws Exception {
        LanTopologyOptions none = new LanTopologyOptions();
        LanTopologyOptions vlan = new LanTopologyOptions((short) 10, true, false);
        LanTopologyLegend legend = new LanTopologyLegend(true, none);
        // The legend's first child is the panel of rows; its child count is taken before any
        // option event.
        JPanel rows = (JPanel) legend.getComponent(0);
        int rowCount = rows.getComponentCount();

        // invokeAndWait runs both events on the event dispatch thread and blocks until they
        // finish, so the assertion sees the final state. Each event carries the old and new
        // options: first none to VLAN, then VLAN back to none.
        SwingUtilities.invokeAndWait(() -> {
            legend.optionsChanged(new LanTopologyOptionsEvent("test", none, vlan));
            legend.optionsChanged(new LanTopologyOptionsEvent("test", vlan, none));
        });

        assertEquals(rowCount, rows.getComponentCount());
    }
}
