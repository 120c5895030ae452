/*
 * Parses a trunk VLAN setting spread over two lines through the running-config parser into a fresh
 * config model. It then checks the allowed-VLAN list stored for the interface. The change kit gets
 * a rule-based transformer and leaves its other five parts null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RunningConfig;

import org.junit.jupiter.api.Test;

class SwitchportTrunkAllowedPatternTest {

    /**
     * A continuation line adds its VLANs to those of the first allowed-VLAN line.
     */
    @Test
    void continuationLineAddsToAllowedVlans() throws Exception {
        final ConfigChanger changer = new SimpleConfigChanger(
                new ConfigChangeKit(new RuleBasedTransformer(), null, null, null, null, null), new ConfigModel());

        // The second line uses add, so its VLANs must extend the list from the first line rather
        // than replace it.
        RunningConfig.parse(changer, "interface GigabitEthernet0/1\n"
                + " switchport trunk allowed vlan 10,20\n"
                + " switchport trunk allowed vlan add 30-40\n", null);

        // The expected list is the first line's 10,20 followed by the added 30-40, joined by a
        // comma with the range kept as written.
        assertEquals("10,20,30-40",
                changer.getConfigModel().getSwitchportConfig("GigabitEthernet0/1").getTrunkConfig().getVlanList());
    }
}
