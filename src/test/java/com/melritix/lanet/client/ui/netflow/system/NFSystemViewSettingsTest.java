/*
 * Checks that passing the set from getSelectedFlowTechnologyTypes straight back into
 * setSelectedFlowTechnologyTypes leaves the selection as it was.
 */
package com.melritix.lanet.client.ui.netflow.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NFSystemViewSettingsTest {

    @Test
    void settingTheSelectedTypesBackKeepsThem() {
        NFSystemViewSettings settings = NFSystemViewSettings.newInstance();
        Set<FlowTechnologyTypeDefinition> selected = new LinkedHashSet<>();
        selected.add(FlowTechnologyType.AVC.getDefinition());
        settings.setSelectedFlowTechnologyTypes(selected);

        // The argument may be the very set the settings hold, so a setter that empties its own set
        // before copying would lose the selection.
        settings.setSelectedFlowTechnologyTypes(settings.getSelectedFlowTechnologyTypes());

        // Compared with a singleton set, so both the content and the count of one are checked.
        assertEquals(Collections.singleton(FlowTechnologyType.AVC.getDefinition()), settings.getSelectedFlowTechnologyTypes());
    }
}
