/*
 * Opens a VRF block for an unindented "vrf definition <name>" line, following the same steps as
 * IpVrfPattern. It adds the VRF if it is absent and returns a VrfContext, so indented lines such
 * as rd apply to it. Lines that do not match yield null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddVrfOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.VrfContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VrfDefinitionPattern implements IRunningConfigPattern {
    /**
     * Group 1 is the first token after "definition", so "vrf definition BLUE" gives "BLUE".
     */
    private static final String REG_EX = "^vrf\\s+definition\\s+(\\S+).*$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            final String name = new String(matcher.group(1).trim().intern());
            // The route distinguisher starts as null until an rd line in this block replaces the
            // VRF.
            final Vrf vrf = new Vrf(name, null);

            // This check keeps a repeated definition from adding the same name twice.
            if( !changer.getConfigModel().hasVrf(vrf.getName()) ) {
                changer.performChange(new AddVrfOp(vrf));
            }
            // A context is returned even when the VRF already existed, so a second block for the
            // same name still routes its sub-lines.
            return new VrfContext(vrf);
        }
        return null;
    }
}
