/*
 * Opens a VLAN-range sub-block from indented "vlan-range <range>" lines. These lines are accepted
 * directly under an interface or inside an earlier vlan-range block. The interface name is read
 * from either context, and the range text is recorded in the model with an
 * AddInterfaceVlanRangeOp. A new InterfaceVlanRangeContext is returned, so following lines such as
 * service-policy apply to that range.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceVlanRangeOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceVlanRangeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceVlanRangePattern implements IRunningConfigPattern {
    /**
     * Everything after the keyword is taken as the range, trimmed and stored as text without
     * parsing. E.g. "  vlan-range 100-200" gives "100-200".
     */
    private static final String REG_EX = "^\\s+vlan-range\\s+(.*)$";
    private static final Pattern p = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher m = p.matcher(line);
        // Accepting InterfaceVlanRangeContext lets one vlan-range line follow another. The new
        // context replaces the old one rather than nesting, since it holds only the interface name
        // and the new range.
        if (context instanceof InterfaceContext || context instanceof InterfaceVlanRangeContext) {
            if (m.matches()) {
                String interfaceName;
                if (context instanceof InterfaceContext) {
                    interfaceName = ((InterfaceContext)context).getInterfaceName();
                } else {
                    interfaceName = ((InterfaceVlanRangeContext)context).getInterfaceName();
                }
                String vlanRange = m.group(1).trim();
                LOGGER.info("Parsed vlan-range " + vlanRange + " on interface " + interfaceName);
                // The context is built before performChange. If that call throws, the exception
                // propagates and the new context is never returned.
                localContext = new InterfaceVlanRangeContext(interfaceName, vlanRange);
                changer.performChange(new AddInterfaceVlanRangeOp(interfaceName, vlanRange));
            }
        }
        // Null when the context is wrong or the line does not match, so the caller can try other
        // patterns.
        return localContext;
    }

    public Pattern getPattern() {
        return p;
    }
}
