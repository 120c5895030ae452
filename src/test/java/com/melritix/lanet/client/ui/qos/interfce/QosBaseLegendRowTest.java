/*
 * Checks that a parent row's selection state is worked out from its children at every level. The
 * interface row holds a mixed policy row and a leaf left in its default state, and the test
 * expects the interface row to come out mixed as well.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class QosBaseLegendRowTest {

    private static QosBaseLegendRow<QosBaseLegend> row(String name) {
        return new QosBaseLegendRow<>(new QosBaseLegend(name, Collections.singletonList(name)));
    }

    @Test
    void parentWithMixedChildAndSelectedChildIsMixed() {
        QosBaseLegendRow<QosBaseLegend> mixed = row("policy");
        QosBaseLegendRow<QosBaseLegend> unselected = row("b");
        // State 0 is set on b only; a keeps its default, so the policy row's two children differ.
        unselected.setSelectionState(0);
        mixed.addChild(row("a"));
        mixed.addChild(unselected);

        QosBaseLegendRow<QosBaseLegend> parent = row("interface");
        parent.addChild(mixed);
        parent.addChild(row("c"));

        // 2 is the mixed state; one mixed child makes the parent mixed even though its other child
        // keeps the default state.
        assertEquals(2, parent.getSelectionState());
    }
}
