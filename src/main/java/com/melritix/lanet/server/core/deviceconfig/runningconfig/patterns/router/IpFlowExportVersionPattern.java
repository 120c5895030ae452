/*
 * Reads the NetFlow export version from an "ip flow-export version" line and applies it as a
 * ChangeNetFlowExportVersionOp. A match returns the caller's context; a non-match returns null
 * without touching the changer.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeNetFlowExportVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpFlowExportVersionPattern implements IRunningConfigPattern {

    /**
     * Only digits may follow "version", so "ip flow-export version 9" matches while "ip
     * flow-export version 9 origin-as" does not.
     */
    private static final String REG_EX = "^ip\\s+flow-export\\s+version\\s+(\\d+)$";

    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    public IpFlowExportVersionPattern() {
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            // The group holds only digits, so parseInt cannot fail on format, but a digit string
            // larger than Integer.MAX_VALUE makes it throw NumberFormatException.
            int version = Integer.parseInt(matcher.group(1));


            changer.performChange(new ChangeNetFlowExportVersionOp(version));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

}
