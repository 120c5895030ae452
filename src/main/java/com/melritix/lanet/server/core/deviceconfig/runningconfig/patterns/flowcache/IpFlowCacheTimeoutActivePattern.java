/*
 * Parses the unindented line that sets the active flow-cache timeout and hands the number to the
 * ConfigChanger as a change op instead of storing it on a context. On a match the incoming context
 * comes back unchanged; any other line gives null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowcache;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetflowCacheTimeoutActiveOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ip flow-cache timeout active &lt;value&gt;
 */
public class IpFlowCacheTimeoutActivePattern implements IRunningConfigPattern {

    private static final String REG_EX = "^ip\\s+flow-cache\\s+timeout\\s+active\\s+([0-9]*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws
            InvalidChangeException {
        // The leading ^ with no whitespace means indented lines never match, and the context's
        // type is not checked.
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // Group 1 is digits only, so "ip flow-cache timeout active 1800" yields 1800.
            Integer activeTimeout = Integer.parseInt(matcher.group(1));
            changer.performChange(new AddNetflowCacheTimeoutActiveOp(activeTimeout));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
