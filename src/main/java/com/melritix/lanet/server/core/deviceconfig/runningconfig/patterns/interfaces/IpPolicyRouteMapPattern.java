/*
 * Reads the indented line "ip policy route-map <name>" in an interface block. For an interface
 * present in the model, it adds a route-map instance for that interface, using an op built by
 * ChangeOpFactory.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to parse the route map name from the running config
 */
public class IpPolicyRouteMapPattern implements IRunningConfigPattern {
    private static final String REG_EX = "^\\s+ip\\s+policy\\s+route\\-map\\s+(\\S+)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,IRunningConfigContext context) throws InvalidChangeException
    {
        // This check uses getConfigState instead of instanceof, so the cast below relies on any
        // context in INTERFACE state being an InterfaceContext.
        if(context.getConfigState() != IRunningConfigContext.ConfigState.INTERFACE) {
            return null;  // this pattern only applies within an interface context
        }

        InterfaceContext ifContext = (InterfaceContext)context;

        Matcher m = pattern.matcher(line);

        if(m.matches() && changer.getConfigModel().hasInterface(ifContext.getInterfaceName())) {
            // Interning lets equal route-map names read from many interfaces share one String
            // instance.
            String routeMapName = new String( m.group(1)).intern();
            changer.performChange(ChangeOpFactory.getInstance().makeAddRouteMapInstanceOp(ifContext.getInterfaceName(), routeMapName));
        }

        // Returns null on every path, whether or not the line matched.
        return null;
    }

    public Pattern getPattern()
    {
        return pattern;
    }
}
