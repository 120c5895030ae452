/*
 * Recognizes the running-config line that turns on persistent SNMP interface indexes and records
 * it in the configuration model as an enabled SnmpServerIfIndex entity.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSnmpServerIfIndexOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpServerIfIndexPersistPattern implements IRunningConfigPattern {
    /**
     * Accepts three spellings: "snmp-server ifindex persist", "snmp ifmib ifindex persist" and
     * "snmp ifindex persist". Because matches() must cover the whole line, leading indentation or
     * any trailing text makes it fail.
     */
    private static final String REG_EX = "^snmp(?:-server|\\s+ifmib)?\\s+ifindex\\s+persist$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = PATTERN.matcher(line);
        // On a match the change is applied and the incoming context is returned unchanged. Any
        // other line yields null.
        if (matcher.matches()) {
            changer.performChange(new ChangeSnmpServerIfIndexOp(new SnmpServerIfIndex(true)));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
