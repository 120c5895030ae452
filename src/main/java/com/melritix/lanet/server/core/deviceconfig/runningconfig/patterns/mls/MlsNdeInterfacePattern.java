/*
 * Recognises "mls nde interface" and issues an add operation with no arguments. The static
 * compiled pattern is reused by every call and by getPattern.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsNdeInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MlsNdeInterfacePattern implements IRunningConfigPattern {

    /**
     * Keywords may be separated by any run of whitespace, but matches() must consume the whole
     * line, so a trailing comment or extra token causes a miss.
     */
    private static final String REG_EX = "^mls\\s+nde\\s+interface$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // The operation is sent before returning, so if performChange throws, this line
            // produces no result.
            changer.performChange(new AddMlsNdeInterfaceOp());
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
