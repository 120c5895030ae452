/*
 * Recognises the header line that opens a time-range block and starts a new
 * TimeRangeDefinitionContext carrying the block's name, whatever context was active before.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.TimeRangeDefinitionContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeRangeDefinitionPattern implements IRunningConfigPattern {
    public static final String TIME_RANGE = "time-range";

    /**
     * The name must be printable non-space ASCII, and the whole trimmed line must match. So
     * "time-range office hours" is rejected, while "time-range office-hours" yields the name
     * "office-hours". Because the line is trimmed and \s+ needs something after it, a matched name
     * is never empty.
     */
    private static final String REGEX_STRING = "^" + TIME_RANGE + "\\s+([\\x21-\\x7e]*)";// time-range name: printable ASCII from "!" to "~"
	private static final Pattern TIME_RANGE_DEF_PATTERN = Pattern.compile(REGEX_STRING);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = TIME_RANGE_DEF_PATTERN.matcher(line.trim());
        if(matcher.matches()) {
            final String timeRangeName = matcher.group(1);
            TimeRangeDefinitionContext timeRangeDefinitionContext = new TimeRangeDefinitionContext();
            timeRangeDefinitionContext.getTimeRangeBuilder().setName(timeRangeName);
            return timeRangeDefinitionContext;
        } else {
            return null;
        }
    }

    @Override
    public Pattern getPattern() {
        return TIME_RANGE_DEF_PATTERN;
    }

}
