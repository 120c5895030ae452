/*
 * Links the interface currently being parsed to a named VRF when an indented "vrf forwarding"
 * sub-command is seen. It acts only in INTERFACE state, where the context is an InterfaceContext
 * carrying the interface name. The link is added only when the model already holds both that
 * interface and that VRF; otherwise the line is skipped without error. It returns null in every
 * case.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpVrfForwardingPattern implements IRunningConfigPattern {
    /**
     * Needs leading whitespace and allows an optional "ip " prefix. Group 1 is the first token
     * after "forwarding" and the rest is ignored, so "  ip vrf forwarding CUST-A extra" gives
     * "CUST-A".
     */
    private static final String REG_EX = "^\\s+(?:ip\\s+)?vrf\\s+forwarding\\s+(\\S+)\\s*.*$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        // The state check must come before the cast below. A context in any other state is not an
        // InterfaceContext.
        if( context.getConfigState() != IRunningConfigContext.ConfigState.INTERFACE) {
            return null;
        }

        InterfaceContext ifContext = (InterfaceContext)context;
        Matcher matcher = PATTERN.matcher(line);
        if( matcher.matches() ) {
            // intern() returns the canonical instance, so repeated VRF names across interfaces
            // share one String.
            String addressVrfName = new String(matcher.group(1)).intern();

            // we only associate the interface with the vrf if both the interface and the vrf are defined
            if( changer.getConfigModel().hasInterface(ifContext.getInterfaceName()) && changer.getConfigModel().hasVrf(addressVrfName)) {
                changer.performChange(ChangeOpFactory.getInstance().makeAddVrfAssociationOp(ifContext.getInterfaceName(), addressVrfName));
            }
        }
        return null;
    }
}
