/*
 * Maps the line "no mls nde interface" to a removal operation, the reverse of the add issued for
 * "mls nde interface". The context comes back unchanged on a match and null is returned otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMlsNdeInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoMlsNdeInterfacePattern implements IRunningConfigPattern {

    /**
     * The leading "no" keyword is required, so this regex and the positive "mls nde interface" one
     * never match the same line.
     */
    private static final String REG_EX = "^no\\s+mls\\s+nde\\s+interface$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // Any InvalidChangeException from applying the removal is thrown on to the caller.
            changer.performChange(new RemoveMlsNdeInterfaceOp());
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
