/*
 * Handles class lines inside a policy-map. It records the class name on the shared
 * PolicymapContext, and the later lines of that block build their Mapping from this name. It also
 * registers a policy and class mapping of QoS or queuing type. Because later lines depend on the
 * stored name, each class line has to be processed before the lines under it.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassPattern implements IRunningConfigPattern {

    /**
     * A class name is 1 to 40 printable, non-space ASCII characters, and a longer name fails the
     * whole match. For example, "  class type queuing VOICE" gives group 1 = "queuing" and group 2
     * = "VOICE".
     */
    private static final String REG_EX = "^\\s+class\\s+(?:type\\s+(qos|queuing)\\s+)?([\\x21-\\x7e]{1,40})$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        Matcher m = PATTERN.matcher(line);
        if (!m.matches()) {
            return null;
        }

        // The context is updated before the class-default test, so lines under class-default
        // attach to it even though no mapping op is issued for it.
        final String className = new String(m.group(2).trim()).intern();
        ((PolicymapContext) context).setClassName(className);

        String policyName = ((PolicymapContext) context).getPolicy().getName();

        // QoS is the type both when no "type" clause is given and when the clause says "qos".
        PolicyMapType type = PolicyMapType.QOS;
        if (m.group(1) != null) {
            if (m.group(1).equals("queuing")) {
                type = PolicyMapType.QUEUING;
            }
        }

        // class-default gets its class name set on the context but no AddMappingOp.
        if (!"class-default".equals(className)) {
            changer.performChange(new AddMappingOp(new Mapping(policyName, className), type));
        }

        return context;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
