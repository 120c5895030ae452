/*
 * Detects the indented line "ip route-cache flow" inside an interface block. When the model knows
 * that interface, it records flow route caching on it with an AddRouteCacheFlowInterfaceOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteCacheFlowInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Class to parse a specific statement in the running config that expresses routecache flow on an interface
 */
public class IpRouteCacheFlowPattern implements IRunningConfigPattern
{
    // ip route-cache flow
    private static final String REG_EX = "^\\s+ip\\s+route-cache\\s+flow$";
    /**
     * Compiled once and shared by all instances; getPattern hands out this same Pattern object.
     */
    private static final Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        Matcher m = pattern.matcher(line);

        // The match is only considered under an InterfaceContext. In any other context, or for a
        // line with extra words such as "ip route-cache flow sampled", the method returns null.
        if(context instanceof InterfaceContext) {
            final InterfaceContext ic = (InterfaceContext) context;
            if(m.matches()) {
                 if(changer.getConfigModel().hasInterface(ic.getInterfaceName())) {
                     changer.performChange(new AddRouteCacheFlowInterfaceOp(ic.getInterfaceName()));
                }
                // A matching line for an interface the model does not hold makes no change but
                // still returns the context.
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() { return pattern; }
}
