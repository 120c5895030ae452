/*
 * Applies an indented description line to the block being parsed. The text after the keyword is
 * trimmed, and the entity matching the context type (interface, policy map or class map) is
 * rebuilt with it. The rebuilt entity is swapped into the model through a replace operation on the
 * changer. Policy and class contexts are then pointed at the new entity, so later lines of the
 * same block start from it.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptionPattern implements IRunningConfigPattern {
    /**
     * At least one whitespace character must come before the keyword, so only lines indented
     * inside a block match; "  description uplink to core" gives group 1 "uplink to core".
     */
    private static final String REG_EX = "\\s+description\\s+(.+)$";
    private final static Pattern pattern = Pattern.compile(REG_EX);

    public DescriptionPattern() {
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        // Stays null when the line matches but the context is none of the three handled types, so
        // such a line gives the same result as one that does not match.
        IRunningConfigContext localContext = null;
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            String description = new String(matcher.group(1).trim());
            if (context instanceof InterfaceContext) {
                // only update the interface if it is already present in the model
                String interfaceName = ((InterfaceContext) context).getInterfaceName();
                if (changer.getConfigModel().hasInterface(interfaceName)) {
                    Interface interfce = changer.getConfigModel().getInterface(interfaceName);
                    // The interface returned by setDescription is the one handed to
                    // ReplaceInterfaceOp, so the assignment is needed.
                    interfce = interfce.setDescription(description);
                    changer.performChange(new ReplaceInterfaceOp(interfce));
                }
                localContext = context;
            } else if (context instanceof PolicymapContext) {
                Policy oldPolicy = ((PolicymapContext) context).getPolicy();
                // Only the description changes; the name, unknown elements and type are copied
                // from the current policy.
                Policy policy = new Policy(oldPolicy.getName(), description, oldPolicy.getUnknownElements(), oldPolicy.getType());
                // Replaces the policy in the model, then points the context at it so following
                // lines of this policy map build on the new description.
                changer.performChange(new ReplacePolicyOp(policy));
                ((PolicymapContext) context).setPolicy(policy);
                localContext = context;
            } else if (context instanceof ClassmapContext) {
                // The fully qualified name avoids a clash with java.lang.Class; name and match
                // operator are carried over and only the description changes.
                com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = ((ClassmapContext) context).getClazz();
                com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class
                        (oldClass.getName(), description, oldClass.getMatchOperator());
                changer.performChange(new ReplaceClassOp(clazz));
                ((ClassmapContext) context).setClazz(clazz);
                localContext = context;
            }
        }
        return localContext;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
