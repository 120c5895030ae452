/*
 * Opens a VRF block for an unindented "ip vrf <name>" line. It adds the VRF to the model if it is
 * not there yet. It returns a new VrfContext so that the following indented lines, such as rd, are
 * read against that VRF. Lines that do not match yield null.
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

public class IpVrfPattern implements IRunningConfigPattern {
    /**
     * No leading whitespace is allowed. Group 1 is the first token after "vrf", so "ip vrf RED"
     * gives "RED".
     */
    private static final String REG_EX = "^ip\\s+vrf\\s+(\\S+).*$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            final String name = new String(matcher.group(1).trim()).intern();
            // The VRF starts with a null route distinguisher. RdPattern later replaces it with one
            // that carries the value.
            final Vrf vrf = new Vrf(name, null);

            // The existence check avoids adding a duplicate when a name is seen again. The block
            // still gets a context either way.
            if( !changer.getConfigModel().hasVrf(vrf.getName()) ) {
                changer.performChange(new AddVrfOp(vrf));
            }
            // The context holds this new object, not the instance stored in the model. RdPattern
            // uses only its name.
            return new VrfContext(vrf);
        }
        return null;
    }
}
