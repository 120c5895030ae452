/*
 * Reads an indented "match [not] discard-class" line inside a class-map context and adds it as a
 * match statement to the current class through the ConfigChanger. The list of single numbers and
 * low-high ranges becomes a list of integers held by a DiscardClassMatch. If a number fails to
 * parse, or the changer rejects that statement, the raw matched line is stored as an UnknownMatch
 * instead. matches returns the given context when it handles the line and null otherwise, and main
 * logs the groups and values for a sample line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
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

public class MatchDiscardClassPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Group 1 is "not " when present and group 2 is the whole list, such as "1, 3, 5-7". The line
     * must start with whitespace and end right after the last number or range.
     */
    private static final String REGEX = "^\\s+match\\s+(not\\s+)?discard-class\\s+((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))$";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        final Matcher m = PATTERN.matcher(line);
        if (!(context instanceof ClassmapContext)) return null;
        if (!m.matches()) return null;

        boolean match = false;
        // Without "not", group 1 is null and match is true; "match not" gives false.
        if (m.group(1) == null) {
            match = true;
        }

        List<Integer> discardClassValues = new ArrayList<Integer>();

        MatchStatement statement;

        String className = ((ClassmapContext)context).getClazz().getName();
        // Splitting on the bare comma keeps the spaces after it, so "1, 3" yields "1" and " 3",
        // and each item must be trimmed.
        String[] values = m.group(2).split(",");
        try {
            for (String value : values) {
                // Range items such as "5-7" go with the shared list to
                // EntityUtils.addNumbersToList; plain numbers are parsed below.
                if (value.contains("-")) {
                    EntityUtils.addNumbersToList(discardClassValues, value.trim());
                } else {
                    // \d+ has no length limit, so 99999999999 overflows int and throws
                    // NumberFormatException, which is caught below.
                    discardClassValues.add(Integer.parseInt(value.trim()));
                }
            }
            statement = new DiscardClassMatch(match, discardClassValues);
        } catch (NumberFormatException nfe) {
            statement = new UnknownMatch(match, m.group().intern());
        }
        try {
            // A rejected typed statement is retried once as an UnknownMatch; an exception from
            // that second call propagates.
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
        final Matcher matcher = PATTERN.matcher(" match not discard-class 1, 3, 5-7, 9, 11-13");
        if (!matcher.matches()) {
            return;
        }
        for (int index = 0; index <= matcher.groupCount(); index++) {
            LOGGER.info(index + ": " + matcher.group(index));
        }
        // Splits on ", " rather than "," as matches does; the sample has exactly one space after
        // each comma.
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
