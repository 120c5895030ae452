/*
 * Handles an indented "switchport trunk allowed vlan ..." line inside an interface block by
 * recording the allowed-VLAN text on that interface's trunk settings. Missing switchport settings
 * are first created in UNKNOWN mode. Text that starts with "add " extends the stored list; any
 * other text replaces it. The changed trunk settings are put back into the switchport settings and
 * submitted as one change, and the context is returned. Non-interface contexts and non-matching
 * lines return null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSwitchportConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportTrunkConfig;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchportTrunkAllowedPattern implements IRunningConfigPattern {

    /**
     * Group 1 is everything after "vlan" and may be empty, so "  switchport trunk allowed vlan"
     * stores an empty string. Words such as "none" or "all" are stored as written.
     */
    private static final String REG_EX = "^\\s+switchport\\s+trunk\\s+allowed\\s+vlan\\s*(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = pattern.matcher(line);
        if (context instanceof InterfaceContext) {
            InterfaceContext ic = (InterfaceContext) context;
            if (m.matches()) {
                ConfigModel model = changer.getConfigModel();
                String interfaceName = ic.getInterfaceName();
                // This is read before the existence check and is used only when the interface is
                // present.
                SwitchportConfig config = model.getSwitchportConfig(interfaceName);
                if (model.hasInterface(interfaceName)) {
                    if (config == null) {
                        config = new SwitchportConfig(SwitchportConfig.Mode.UNKNOWN);
                    }
                    SwitchportTrunkConfig trunkConfig = config.getTrunkConfig();
                    // The text is stored unparsed. A continuation line such as "switchport trunk
                    // allowed vlan add 30" appends its VLANs to the stored list, so "10,20" becomes
                    // "10,20,30".
                    String vlanList = m.group(1);
                    // When no list is stored yet, the "add " text is kept whole, prefix included.
                    if (vlanList.startsWith("add ") && trunkConfig.getVlanList() != null) {
                        vlanList = trunkConfig.getVlanList() + "," + vlanList.substring(4);
                    }
                    trunkConfig = trunkConfig.setVlanList(vlanList);
                    config = config.setTrunkConfig(trunkConfig);
                    SwitchportConfig changedSwitchportConfig = config;
                    changer.performChange(new ChangeSwitchportConfigOp(interfaceName, changedSwitchportConfig));
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return context;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
