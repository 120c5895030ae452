/*
 * Captures an "rmon alarm" line as an RmonAlarm made of its numeric index and the remaining text,
 * added through AddRmonAlarmOp. A match returns the given context; otherwise null is returned and
 * nothing changes.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern for determining if an rmon alarm is configured.
 *
 */
public class RmonAlarmPattern implements IRunningConfigPattern {
    /**
     * The greedy \s+ takes every space after the index, so "rmon alarm 10 abc " gives index 10 and
     * value "abc " with its trailing space, and "rmon alarm 10 " gives an empty value.
     */
    private static final String REG_EX = "^rmon\\s+alarm\\s+(\\d+)\\s+(.*)$";

    private static Pattern PATTERN = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            // An index too long for int makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(matcher.group(1));
            String value = new String(matcher.group(2));

            changer.performChange(new AddRmonAlarmOp(new RmonAlarm(index, value)));

            return context;
        }
        return null;
    }


    public Pattern getPattern() {
        return PATTERN;
    }

}
