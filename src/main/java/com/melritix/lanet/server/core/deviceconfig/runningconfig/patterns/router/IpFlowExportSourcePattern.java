/*
 * Turns an "ip flow-export source" line into an AddNetflowExportSourceOp whose interface name is
 * the rest of the line. The model changes only on a full-line match, which returns the given
 * context; otherwise null is returned and the changer is left untouched.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetflowExportSourceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpFlowExportSourcePattern implements IRunningConfigPattern {

    /**
     * Group 1 takes the rest of the line as written, so "ip flow-export source Loopback0" gives
     * "Loopback0". Spaces after the name stay in it, and a line ending right after "source " gives
     * an empty name.
     */
    private static final String REG_EX = "^ip\\s+flow-export\\s+source\\s+(.*)$";

    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    public IpFlowExportSourcePattern() {
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            // intern() returns the pooled instance, so equal interface names parsed from many
            // lines share one String.
            String interfaceName = new String(matcher.group(1)).intern();
            changer.performChange(new AddNetflowExportSourceOp(interfaceName));

            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

}
