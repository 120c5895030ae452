/*
 * Handles an indented "tunnel source X" line inside an interface block by storing a relation from
 * the current interface to the named source on the interface context itself. Unlike the other
 * interface patterns here, it makes no change through the changer and does not check that either
 * interface exists in the model. Non-interface contexts and non-matching lines return null.
 * Matching lines return the same, now updated, context.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TunnelSourcePattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+tunnel\\s+source\\s+(.+)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        Matcher m = pattern.matcher(line);

        if (context instanceof InterfaceContext && m.matches()) {
            String interfaceName = ((InterfaceContext) context).getInterfaceName();
            // The greedy leading \s+ already absorbs the gap after "source", so trim mainly drops
            // trailing spaces: "  tunnel source Loopback0  " gives "Loopback0".
            String source = new String(m.group(1).trim());
            InterfaceRelation relation = new InterfaceRelation(interfaceName, source);
            ((InterfaceContext) context).setInterfaceRelation(relation);
        }
        else {
            return null;
        }

        return context;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
