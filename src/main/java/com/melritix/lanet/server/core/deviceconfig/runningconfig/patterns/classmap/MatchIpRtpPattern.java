/*
 * Parses "match [not] ip rtp" followed by a list of numbers and low-high ranges inside a class-map
 * context, and adds an IpRtpMatch holding the integers to the current class through the
 * ConfigChanger. If a number fails to parse, or the changer rejects the typed statement, the raw
 * line is stored as an UnknownMatch. It returns the context when it handles the line and null
 * otherwise, and main logs the groups and values for a sample.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatchIpRtpPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Group 1 is "not " and group 2 is the whole list. Both "ip" and "rtp" are required, each
     * followed by whitespace.
     */
    private static final String REG_EX = "^\\s+match\\s+(not\\s+)?ip\\s+rtp\\s+((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (!(context instanceof ClassmapContext)) return null;
        final Matcher m = PATTERN.matcher(line);
        if (!m.matches()) return null;

        boolean match = false;
        if (m.group(1) == null) {
            match = true;
        }

        List<Integer> ipRtpValues = new ArrayList<Integer>();

        MatchStatement statement;
        // Splitting on the bare comma keeps the spaces after it, so each item is trimmed before
        // use.
        String[] values = m.group(2).split(",");
        try {
            for (String value : values) {
                if (value.contains("-")) {
                    // Range items are passed with the shared list to EntityUtils.addNumbersToList;
                    // single numbers are parsed directly.
                    EntityUtils.addNumbersToList(ipRtpValues, value.trim());
                } else {
                    // An over-long number such as 99999999999 overflows int, throws
                    // NumberFormatException and leads to the UnknownMatch below.
                    ipRtpValues.add(Integer.parseInt(value.trim()));
                }
            }
            statement = new IpRtpMatch(match, ipRtpValues);

        } catch (NumberFormatException nfe) {
            statement = new UnknownMatch(match, m.group().intern());
        }

        String className = ((ClassmapContext)context).getClazz().getName();
        // A rejected IpRtpMatch is retried once as an UnknownMatch; if that call also fails, the
        // exception propagates.
        try {
            changer.performChange(new AddMatchStatementOp(className, statement));
        } catch (InvalidChangeException e) {
            statement = new UnknownMatch(match, m.group().intern());
            changer.performChange(new AddMatchStatementOp(className, statement));
        }
        return context;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        // For this sample, group 1 is "not ", group 2 is "20-25, 40-50", groups 3 and 4 are
        // "20-25, ", group 5 is "20-25" and group 6 is "40-50", so the loop logs indexes 0 to 6.
        final Matcher matcher = PATTERN.matcher(" match not ip rtp 20-25, 40-50");
        if (!matcher.matches()) {
            return;
        }
        for (int index = 0; index <= matcher.groupCount(); index++) {
            LOGGER.info(index + ": " + matcher.group(index));
        }
        // Splits on ", " rather than ","; the sample has exactly one space after each comma, so
        // both items are "20-25" and "40-50".
        String[] values = matcher.group(2).split(", ");
        for (String value : values) {
            if (value.contains("-")) {
                List<Integer> numbers = new ArrayList<Integer>();
                EntityUtils.addNumbersToList(numbers, value);
                for (int n : numbers) {
                    LOGGER.info(n);
                }
            } else {
                LOGGER.info(value);
            }
        }
    }
}
