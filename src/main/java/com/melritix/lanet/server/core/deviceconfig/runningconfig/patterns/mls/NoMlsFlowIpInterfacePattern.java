/*
 * Handles the negated line "no mls flow ip" by issuing RemoveMlsFlowIpInterfaceFullOp and
 * returning the received context; any other line gives null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMlsFlowIpInterfaceFullOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoMlsFlowIpInterfacePattern implements IRunningConfigPattern {

    /**
     * The pattern ends at "ip", so "no mls flow ip interface-full" does not match here, while "no
     * mls flow ip" with extra spaces does.
     */
    private static final String REG_EX = "^no\\s+mls\\s+flow\\s+ip$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // The removal op takes no arguments, so nothing from the line is carried into it.
            changer.performChange(new RemoveMlsFlowIpInterfaceFullOp());
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
