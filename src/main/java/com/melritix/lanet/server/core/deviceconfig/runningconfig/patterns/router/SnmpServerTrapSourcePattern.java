/*
 * Takes the source named on a "snmp-server trap-source" line and applies it to the model as a
 * trap-source change, leaving the current context as it is.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeTrapSourceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpServerTrapSourcePattern implements IRunningConfigPattern {
    /**
     * Group 1 is the rest of the line, so "snmp-server trap-source Loopback0" gives "Loopback0".
     * At least one character must follow the whitespace.
     */
    private static final String REG_EX = "^snmp-server\\s+trap-source\\s+(.+)$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            // Trimming removes trailing blanks that the greedy group keeps. If the line ends in
            // spaces only, it still matches, and the trim leaves an empty source.
            final String source = new String(matcher.group(1).trim());
            changer.performChange(new ChangeTrapSourceOp(source));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
