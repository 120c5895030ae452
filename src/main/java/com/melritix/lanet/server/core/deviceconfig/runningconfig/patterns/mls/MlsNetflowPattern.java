/*
 * Detects the bare "mls netflow" line and applies it through a parameterless add operation; the
 * parse context passes through unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsNetflowOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MlsNetflowPattern implements IRunningConfigPattern {

    /**
     * Only two tokens are allowed, so longer lines such as "mls netflow sampling" do not match
     * here.
     */
    private static final String REG_EX = "^mls\\s+netflow$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            changer.performChange(new AddMlsNetflowOp());
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
