/*
 * Handles an indented "switchport access vlan N" line inside an interface block by writing N as
 * the access VLAN of that interface's switchport settings. When the interface exists but has no
 * switchport settings yet, settings in UNKNOWN mode are created first, so an access VLAN can be
 * recorded before any mode line. The updated access settings are put back into the switchport
 * settings and submitted as one change. Non-interface contexts and non-matching lines return null;
 * matching lines return the context.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSwitchportConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportAccessConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchportAccessVlanPattern implements IRunningConfigPattern {

    /**
     * Group 1 captures the VLAN digits, e.g. "  switchport access vlan 20" gives "20". At least
     * one whitespace character must separate "vlan" from the number.
     */
    private static final String REG_EX = "^\\s+switchport\\s+access\\s+vlan\\s+(\\d+)$";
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
                    SwitchportAccessConfig accessConfig = config.getAccessConfig();
                    // A digit run too long for an int makes parseInt throw NumberFormatException.
                    accessConfig = accessConfig.setAccessVlan(Integer.parseInt(m.group(1)));
                    config = config.setAccessConfig(accessConfig);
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
