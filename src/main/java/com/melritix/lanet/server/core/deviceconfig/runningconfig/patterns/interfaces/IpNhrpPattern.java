/*
 * Treats any indented "ip nhrp ..." line inside an interface block as a sign that NHRP is in use.
 * It sets the interface's NHRP-configured flag through a ReplaceInterfaceOp and ignores the rest
 * of the line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Class to parse any ip nhrp statement in the running config and mark the interface as nhrp configured
 */
public class IpNhrpPattern implements IRunningConfigPattern {

    /**
     * The (.+) tail needs at least one character after "nhrp" and its whitespace, so a bare "  ip
     * nhrp" does not match. A line like "  ip nhrp map group G service-policy output P" fits this
     * expression as well as the one in IpNhrpMapGroupPattern.
     */
    private static final String REG_EX = "^\\s+ip\\s+nhrp\\s+(.+)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = pattern.matcher(line);

        if (context instanceof InterfaceContext) {
            if (m.matches()) {
                String interfaceName = ((InterfaceContext) context).getInterfaceName();

                if (changer.getConfigModel().hasInterface(interfaceName)) {

                    Interface iface = changer.getConfigModel().getInterface(interfaceName);
                    // Skipping the replace when the flag is already set keeps later NHRP lines on
                    // the same interface from issuing more changes.
                    if (!iface.isNhrpConfigured()) {
                        iface = iface.setNhrpConfigured(true);
                        changer.performChange(new ReplaceInterfaceOp(iface));
                    }
                }
                return context;
            }
        }

        return null;

    }

    public Pattern getPattern() {
        return pattern;
    }
}
