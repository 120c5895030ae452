/*
 * Handles an indented "switchport mode ..." line inside an interface block by setting that
 * interface's switchport mode. The first word after "mode" is looked up as a mode. The result
 * either starts new switchport settings or replaces the mode on the existing ones, and it is
 * submitted through the changer. Non-interface contexts and non-matching lines return null.
 * Matching lines return the context even when the mode lookup fails.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwitchportModePattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Group 1 is the first word after "mode" and group 2 is the rest of the line, which is not
     * used. For example, "  switchport mode dynamic desirable" yields "dynamic" as the mode name.
     */
    private static final String REG_EX = "^\\s+switchport\\s+mode\\s+(\\S+)\\s*(.*)$";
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
				if (model.hasInterface(interfaceName)) {
			        try {
                        // An IllegalArgumentException from the lookup, or from submitting the
                        // change, is logged with an empty message. The line is still treated as
                        // handled.
                        SwitchportConfig.Mode switchportMode = SwitchportConfig.Mode.getModeByName(m.group(1));

                        SwitchportConfig config = model.getSwitchportConfig(interfaceName);
                        if (config == null) {
                            changer.performChange(new ChangeSwitchportConfigOp(interfaceName,
                                    new SwitchportConfig(switchportMode)));
                        } else {
                            changer.performChange(new ChangeSwitchportConfigOp(interfaceName, config
                                    .setSwitchportMode(switchportMode)));
                        }
                    } catch (IllegalArgumentException iae) {
                        LOGGER.warn("", iae);
                    }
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
