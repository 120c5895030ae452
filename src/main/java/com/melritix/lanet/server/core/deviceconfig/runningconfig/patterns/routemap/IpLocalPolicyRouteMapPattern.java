/*
 * Recognises a top-level "ip local policy route-map NAME" line in any context and asks the change
 * factory for an op that adds a route-map instance under the fixed name "local". It returns null
 * whether or not the line matched, so it never opens a context for the lines that follow.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpLocalPolicyRouteMapPattern implements IRunningConfigPattern {

    /**
     * The line must start with no indentation, the name is one token without whitespace, and
     * nothing may follow it.
     */
    private static final String REG_EX = "^ip\\s+local\\s+policy\\s+route\\-map\\s+(\\S+)$"; // 1 group
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (m.matches()) {
            // The captured name is copied and interned before it is handed to the factory.
            String routeMapName = new String(m.group(1)).intern();
            changer.performChange(ChangeOpFactory.getInstance().makeAddRouteMapInstanceOp("local", routeMapName));
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
