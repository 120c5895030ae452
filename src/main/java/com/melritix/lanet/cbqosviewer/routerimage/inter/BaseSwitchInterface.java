/*
 * Represents a switch port interface. Its name comes from a config object indexed by the ifIndex,
 * and its VLAN membership is derived from its switchport settings. Membership depends on the port
 * mode, and trunk VLAN lists written with commas and ranges are expanded into single VLAN numbers.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportAccessConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportTrunkConfig;

import java.util.ArrayList;
import java.util.List;

public class BaseSwitchInterface<StatsType extends BaseSwitchInterfaceStats> extends BaseInterface<SwitchInterfaceConfigObject, StatsType> {
    private SwitchportConfig switchportConfig;

    public BaseSwitchInterface(Router router, ObjectIndex ifIndex, SwitchportConfig switchportConfig, StatsType interfaceStats) {
        // The config object is indexed by the same value as the ifIndex.
        super(router, ifIndex, new SwitchInterfaceConfigObject(router, new ConfigIndex(ifIndex.getValue())), interfaceStats);
        // The check runs after super, so the base constructor, including its SNMP task submission,
        // has already run when this throws.
        if (switchportConfig == null)
            throw new IllegalArgumentException("switchportConfig is null");
        this.switchportConfig = switchportConfig;
    }

    public SwitchportConfig getSwitchportConfig() {
        return switchportConfig;
    }

    @Override
    public String getName() {
        return configObject.getInfo().getName().toString();
    }

    /**
     * Expands a list such as "1,5-7,10" into [1, 5, 6, 7, 10], with each range inclusive. Any
     * piece that is not a plain integer throws NumberFormatException, including an empty string or
     * text with spaces such as "1, 2".
     */
    private List<Integer> parseVlanString(String vlanString) {
        List<Integer> result = new ArrayList<>();
        for (String s : vlanString.split(",")) {
            if (s.contains("-")) {
                String[] parts = s.split("-");
                int start = Integer.parseInt(parts[0]);
                int end = Integer.parseInt(parts[1]);
                for (int i = start; i <= end; i++) {
                    result.add(i);
                }
            } else {
                result.add(Integer.parseInt(s));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getVlanMembership() {
        // Duplicates are kept. For example, native VLAN 1 with a trunk list "1-3" gives [1, 1, 2,
        // 3], and a dynamic port adds its access and voice VLANs before those.
        List<Integer> result = new ArrayList<>();
        SwitchportConfig.Mode switchMode = switchportConfig.getSwitchportMode();
        SwitchportAccessConfig accessConfig = switchportConfig.getAccessConfig();
        SwitchportTrunkConfig trunkConfig = switchportConfig.getTrunkConfig();
        switch (switchMode) {
            case ACCESS:
                result.add(accessConfig.getAccessVlan());
                if (accessConfig.getVoiceVlan() != null) {
                    result.add(accessConfig.getVoiceVlan());
                }
                break;
            case DYNAMIC:
                result.add(accessConfig.getAccessVlan());
                if (accessConfig.getVoiceVlan() != null) {
                    result.add(accessConfig.getVoiceVlan());
                }
                // No break; apply TRUNK configuration as well
            case TRUNK:
                result.add(trunkConfig.getNativeVlan());
                if (trunkConfig.getVlanList() != null) {
                    result.addAll(parseVlanString(trunkConfig.getVlanList()));
                }
                break;
            case VOICE:
                // Voice mode reports only the voice VLAN and never reads the trunk settings.
                result.add(accessConfig.getVoiceVlan());
                break;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects of other types are rejected before the inherited comparison runs. hashCode stays
        // the inherited one, so objects that are equal here still hash alike.
        if (!(obj instanceof BaseSwitchInterface))
            return false;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
