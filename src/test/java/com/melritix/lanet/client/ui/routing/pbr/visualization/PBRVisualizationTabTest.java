/*
 * Builds a policy-based-routing visualization tab over a device configuration with one interface,
 * then checks that the interface's name appears among the items of some combo box inside the tab.
 * The tab's component tree is walked recursively to gather every combo item, so the check does not
 * depend on where the combo sits in the layout.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class PBRVisualizationTabTest {

    @Test
    void inputInterfaceChoicesAreTheDeviceInterfaces() throws Exception {
        // Only the interface name is checked below; the other constructor arguments do not enter
        // the assertion.
        ConfigModel model = new ConfigModel()
                .addInterface(new Interface("Serial0/0", "", 1_544L, null, null, null, false, false, false, false, false, false, false, false));
        PBRVisualizationTab tab = new PBRVisualizationTab(null, new FullForwardingTable(true, true, null, new ArrayList<>()),
                new ConfigEditor(new ConfigChangeKit(), model), null);

        // Items from every combo box in the tab go into one list, so the check passes whichever
        // combo offers the name.
        List<Object> items = new ArrayList<>();
        collectComboItems(tab, items);
        assertTrue(items.contains("Serial0/0"));
    }

    /**
     * Depth-first walk that appends each JComboBox's items in index order. A combo box is not
     * descended into, because the else branch only runs for containers that are not combos, so its
     * own child components are never searched for further combos.
     */
    private static void collectComboItems(Container container, List<Object> items) {
        for (Component component : container.getComponents()) {
            if (component instanceof JComboBox) {
                JComboBox<?> combo = (JComboBox<?>) component;
                for (int i = 0; i < combo.getItemCount(); i++) {
                    items.add(combo.getItemAt(i));
                }
            } else if (component instanceof Container) {
                // Non-combo containers such as panels and scroll panes are searched recursively;
                // leaf components add nothing.
                collectComboItems((Container) component, items);
            }
        }
    }
}
