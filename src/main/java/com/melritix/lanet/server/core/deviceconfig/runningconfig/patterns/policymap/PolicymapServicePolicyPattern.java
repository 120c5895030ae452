/*
 * Handles an indented "service-policy NAME" line inside a policy map, recording through an
 * AddNestingOp that the named child policy is nested under the current policy and class. The
 * context is returned unchanged so later lines stay in the same policy map. Any other context or
 * line gives null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicymapServicePolicyPattern implements IRunningConfigPattern {

    /**
     * Exactly one name token of 1 to 40 printable non-space characters may follow, so a line such
     * as "service-policy input X" does not match.
     */
    private static final String REG_EX = "^\\s+service-policy\\s+([\\x21-\\x7e]{1,40})$";

    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(final String line,
                                         final ConfigChanger changer,
                                         final IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher m = p.matcher(line);

        // Both checks are needed: the cast below requires a PolicymapContext, and group(1) is only
        // available after a successful match.
        if (context instanceof PolicymapContext && m.matches()) {
            String policyName = ((PolicymapContext) context).getPolicy().getName();
            String className = ((PolicymapContext) context).getClassName();

            String childPolicyName = new String(m.group(1).intern());
            changer.performChange(new AddNestingOp(
                    new Nesting(new Mapping(policyName, className), childPolicyName)));

            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
