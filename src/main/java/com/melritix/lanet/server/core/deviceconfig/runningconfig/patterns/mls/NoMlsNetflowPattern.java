/*
 * Recognises "no mls netflow" and applies a parameterless removal operation through the changer,
 * passing the context through. Non-matching lines return null with no side effects.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMlsNetflowOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoMlsNetflowPattern implements IRunningConfigPattern {

    /**
     * The match is anchored to the whole line with flexible whitespace; because it starts with
     * "no", no line is accepted by both this pattern and the "mls netflow" one.
     */
    private static final String REG_EX = "^no\\s+mls\\s+netflow$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            changer.performChange(new RemoveMlsNetflowOp());
            return context;
        }
        return null;
    }

    /**
     * Hands out the same compiled Pattern instance held in the static field; Pattern is immutable,
     * so it can be shared across threads.
     */
    public Pattern getPattern() {
        return pattern;
    }

}
