/*
 * Sets the route distinguisher of the VRF whose block is being parsed, from an indented "rd" line.
 * It acts only in VRF state, where the context is a VrfContext such as those returned by
 * IpVrfPattern and VrfDefinitionPattern. The stored VRF is replaced by a new one with the same
 * name and the parsed value. It returns null in every case.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.VrfContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RdPattern implements IRunningConfigPattern {

    /**
     * Group 1 is the first token after "rd", so " rd 65000:10" gives "65000:10". Trailing text is
     * ignored.
     */
    private static final String REG_EX = "^\\s+rd\\s+(\\S+).*$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        // The state check must come before the cast below. Only a VRF-state context is a
        // VrfContext.
        if( context.getConfigState() != IRunningConfigContext.ConfigState.VRF) {
            return null;
        }

        VrfContext vrfContext = (VrfContext)context;
        Matcher matcher = PATTERN.matcher(line);
        // If the VRF named by the context is not in the model, the line is skipped.
        if( matcher.matches() && changer.getConfigModel().hasVrf(vrfContext.getVrf().getName())) {
            String routeDistinguisher = new String(matcher.group(1).intern());
            // The replacement is built from the context's name and the parsed distinguisher only.
            changer.performChange(ChangeOpFactory.getInstance().makeReplaceVrfOp(new Vrf(vrfContext.getVrf().getName(), routeDistinguisher)));
        }
        return null;
    }
}
