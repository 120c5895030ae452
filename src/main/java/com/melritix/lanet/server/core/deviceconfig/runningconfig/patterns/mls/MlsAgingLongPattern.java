/*
 * Recognises a running-config line of the form "mls aging long N" and records N through the
 * changer as an add operation. The compiled regex is shared across calls and is also handed out by
 * getPattern.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsAgingLongOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MlsAgingLongPattern implements IRunningConfigPattern {

    /**
     * The whole line must match, with one or more whitespace characters between keywords, so "mls
     * aging\tlong 30" matches but a line with leading or trailing spaces does not.
     */
    private static final String REG_EX = "^mls\\s+aging\\s+long\\s+([0-9]*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // Digits beyond int range, or none at all, make parseInt throw NumberFormatException,
            // which is not caught here.
            Integer activeTimeout = Integer.parseInt(matcher.group(1));
            changer.performChange(new AddMlsAgingLongOp(activeTimeout));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
