/*
 * Handles an indented "qos pre-classify" line inside an interface block by setting the
 * pre-classify flag on that interface and submitting the updated interface through the changer. A
 * non-interface context or a non-matching line returns null. A match returns the same context, and
 * an interface missing from the model is skipped without error.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QosPreClassifyPattern implements IRunningConfigPattern {

    /**
     * The whole line must match: leading whitespace is required, and nothing may follow
     * "pre-classify", not even a trailing space.
     */
    private static final String REG_EX = "^\\s+qos\\s+pre-classify$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher m = pattern.matcher(line);

        if (context instanceof InterfaceContext && m.matches()) {
            String interfaceName = ((InterfaceContext) context).getInterfaceName();

            if (changer.getConfigModel().hasInterface(interfaceName)) {
                Interface interface_ = changer.getConfigModel().getInterface(interfaceName);
                // The value returned by setPreclassify is the one that gets submitted.
                interface_ = interface_.setPreclassify(true);
                changer.performChange(new ReplaceInterfaceOp(interface_));
            }
            localContext = context;
        }

        return localContext;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
