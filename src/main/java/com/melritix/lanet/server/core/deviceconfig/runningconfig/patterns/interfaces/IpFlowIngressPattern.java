/*
 * Enables ingress NetFlow on an interface when an indented "ip flow ingress" line appears in an
 * InterfaceContext. If the interface already exists in the model, its name is recorded through an
 * AddNetFlowIngressInterfaceOp. A match keeps the current context, and any other line gets null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowIngressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpFlowIngressPattern implements IRunningConfigPattern {

    /**
     * Nothing may follow "ingress", not even whitespace, because the regex is anchored at the end.
     */
    private static final String REG_EX = "^\\s+ip\\s+flow\\s+ingress$";
    private static final Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (context instanceof InterfaceContext) {
            InterfaceContext ic = (InterfaceContext)context;
            if (m.matches()) {
                // Without a known interface the op is skipped, but the line still returns the
                // context and counts as handled.
                if (changer.getConfigModel().hasInterface(ic.getInterfaceName())) {
                    changer.performChange(new AddNetFlowIngressInterfaceOp(ic.getInterfaceName()));
                }
                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
