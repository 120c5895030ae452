/*
 * Parses the unindented line that sets the inactive flow-cache timeout and submits it through the
 * ConfigChanger as a change op; nothing is written to the context. A matching line returns the
 * context it received, and a non-matching one returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowcache;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetflowCacheTimeoutInactiveOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ip flow-cache timeout inactive &lt;value&gt;
 */
public class IpFlowCacheTimeoutInactivePattern implements IRunningConfigPattern {

    private static final String REG_EX = "^ip\\s+flow-cache\\s+timeout\\s+inactive\\s+([0-9]*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws
            InvalidChangeException {
        // Matching is done regardless of the incoming context's type, so the line is accepted
        // wherever it appears.
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            Integer inactiveTimeout = Integer.parseInt(matcher.group(1));
            // performChange may throw InvalidChangeException, which this method passes on to its
            // caller; for example "ip flow-cache timeout inactive 15" submits 15.
            changer.performChange(new AddNetflowCacheTimeoutInactiveOp(inactiveTimeout));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
