/*
 * Parses "match [not] fr-dlci N" inside a class-map context and adds a FrameRelayDlciMatch holding
 * the flag and the number to the current class through the ConfigChanger. A number that does not
 * fit in an int is stored as an UnknownMatch holding the whole line. It returns the context when
 * it handles the line and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchFrameRelayDlciPattern implements IRunningConfigPattern {

    /**
     * Group 2 accepts digits only, so "fr-dlci abc" does not match and null is returned.
     */
    private final static String REG_EX = "^\\s+match\\s+(not\\s+)?fr-dlci\\s+(\\d+)$";

    private static Pattern p;

    static {
        p = Pattern.compile(REG_EX);
    }

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof ClassmapContext) {
            final Matcher m = p.matcher(line);
            if (m.matches()) {

                boolean match = false;
                if (m.group(1) == null) {
                    match = true;
                }

                // Group 2 holds only digits, so the trim leaves it unchanged.
                String dlciString = m.group(2).trim();

                MatchStatement matchStatement = null;

                try {
                    // \d+ has no length limit, so 3000000000 exceeds int range and throws
                    // NumberFormatException here.
                    int dlciNumber = Integer.parseInt(dlciString);
                    matchStatement = new FrameRelayDlciMatch(match, dlciNumber);
                } catch (NumberFormatException nfe) {
                    // A new String copy of the full matched line is kept, together with the
                    // match/not flag.
                    matchStatement = new UnknownMatch(match, new String(m.group(0)));
                }

                String className = ((ClassmapContext)context).getClazz().getName();
                // An InvalidChangeException from the changer propagates to the caller.
                changer.performChange(new AddMatchStatementOp(className, matchStatement));
                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }


}
