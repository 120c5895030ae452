/*
 * Handles a bare indented "switchport" line inside an interface block by giving the interface
 * switchport settings in UNKNOWN mode. Non-interface contexts and non-matching lines return null;
 * matching lines return the context.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSwitchportConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchportPattern implements IRunningConfigPattern {

    /**
     * Only the bare keyword matches. Lines such as "switchport mode access" fail the end anchor
     * and are not handled here.
     */
    private static final String REG_EX = "^\\s+switchport$";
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
                // Settings are created only when none exist, so a bare "switchport" line never
                // resets a mode or VLANs recorded by earlier lines. If the interface is absent
                // from the model, nothing is changed.
                if (model.hasInterface(interfaceName)
                        && model.getSwitchportConfig(interfaceName) == null) {
                    // UNKNOWN stays the mode until a "switchport mode" line replaces it on these
                    // settings.
                    changer.performChange(new ChangeSwitchportConfigOp(interfaceName,
                            new SwitchportConfig(SwitchportConfig.Mode.UNKNOWN)));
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
