/*
 * Passes a colour mapping with neither a type nor a threshold through the performance mapping
 * panel and reads it back. The check confirms that the mapping still has no value, rather than
 * being given a default one when the panel fills its inputs.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMapping;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;

import java.awt.Color;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PerformanceMappingPanelTest {

    @Test
    void mappingWithoutTypeIsKeptWithoutType() {
        // A mapping saved without a type is read back with a null type and threshold.
        PerformanceColorMappings mappings = new PerformanceColorMappings(
                Collections.singletonList(new PerformanceColorMapping(null, null, Color.RED)), Color.GREEN);

        // The panel fills its inputs from the given mappings; the mapping read back below comes
        // from those inputs.
        PerformanceMappingPanel panel = new PerformanceMappingPanel(mappings);

        // The single mapping comes back first in the list, and hasValue false means no threshold
        // was filled in for it.
        assertFalse(panel.getInputsAsPerformanceColorMappings().getColorMappings().get(0).hasValue());
    }
}
