/*
 * Checks that ClassLegendTable maps view rows to its own legends after sorting. This is checked
 * both when a click toggles a legend and when new legend values make the table keep the same
 * legend selected. Selection changes reach a listener that adds each name-to-selected map to a
 * list.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.interfce.Legend;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassLegendTableTest {

    /**
     * The legend's name list holds only its own name; current is the value the table sorts on.
     */
    private static Legend legend(String name, float current) {
        return new Legend(name, Collections.singletonList(name), current);
    }

    @Test
    void sortedTableTogglesAndKeepsHighlightedTheLegendShownInTheRow() {
        ClientServices services = (ClientServices) Proxy.newProxyInstance(ClientServices.class.getClassLoader(),
                new Class<?>[] {ClientServices.class}, (proxy, method, args) -> null);
        ClassLegendTable table = new ClassLegendTable(new ArrayList<>(List.of(legend("a", 1f), legend("b", 2f))), services);
        List<Map<String, Boolean>> selections = new ArrayList<>();
        table.addLegendSelectionListener(selections::add);
        table.sortColumn(1, true, false);

        // View row 0 shows "b" once sorted by current value, highest first.
        for (MouseListener listener : table.getMouseListeners()) {
            if (listener instanceof ClassLegendTable.LegendSelectionManager) {
                // The MouseEvent arguments are time 0, modifiers 0, point 2,2 and click count 1,
                // so it is one click near the top-left of view row 0; the listener is called
                // directly, not through the event queue.
                listener.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false));
            }
        }
        // Only b turns false while a stays true, which shows the clicked view row was mapped to b.
        assertEquals(Map.of("a", true, "b", false), selections.get(0));

        table.setRowSelectionInterval(0, 0);
        // a rises to 3 and now sorts above b, so the selected row has to follow b to its new view
        // row.
        table.updateLegends(new ArrayList<>(List.of(legend("a", 3f), legend("b", 2f))));
        assertEquals("b", ((Legend) table.getValueAt(table.getSelectedRow(), 0)).getName());
    }
}
