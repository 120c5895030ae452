/*
 * Matches the exact command "mls flow ip interface-full" and applies a parameterless add operation
 * through the changer. It returns the same context it received, so the surrounding parse state is
 * unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsFlowIpInterfaceFullOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MlsFlowIpInterfacePattern implements IRunningConfigPattern {

    /**
     * There are no capture groups; the hyphenated keyword must appear literally and the match is
     * case-sensitive, so "MLS flow ip interface-full" is not recognised.
     */
    private static final String REG_EX = "^mls\\s+flow\\s+ip\\s+interface-full$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            changer.performChange(new AddMlsFlowIpInterfaceFullOp());
            return context;
        }
        // Null is returned for non-matching lines without touching the changer.
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
