/*
 * Parses "mls nde sender version N" into an add operation carrying the integer N. It returns the
 * received context on success and null when the line does not fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsNdeSenderVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MlsNdeSenderVersionPattern implements IRunningConfigPattern {

    /**
     * For "mls nde sender version 5", group 1 is "5"; the group allows zero digits, so "mls nde
     * sender version " with a trailing space still matches.
     */
    private static final String REG_EX = "^mls\\s+nde\\s+sender\\s+version\\s+([0-9]*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // An empty group or a value above 2147483647 makes parseInt throw
            // NumberFormatException before any change is made.
            Integer activeTimeout = Integer.parseInt(matcher.group(1));
            changer.performChange(new AddMlsNdeSenderVersionOp(activeTimeout));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
