/*
 * Turns one indented "match [not] mpls experimental N" line of a class-map into a match statement
 * and adds it to the current class through the config changer. matches returns the given context
 * when it consumes the line and null otherwise, so the caller can try another pattern. getPattern
 * exposes the shared compiled regex.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchMplsExperimentalPattern implements IRunningConfigPattern {
    /**
     * Group 1 captures the optional "not " and group 2 a single digit, so a value of 10 or more
     * does not match at all and the line is left for other patterns.
     */
    private static final String REG_EX = "^\\s+match\\s+(not\\s+)?mpls\\s+experimental\\s+(\\d)$";
    private static Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        MatchStatement matchStatement = null;
        // The class name comes from the context, so lines seen outside a class-map are never
        // consumed here.
        if (context instanceof ClassmapContext) {
            Matcher m = pattern.matcher(line);
            if (m.matches()) {
                boolean match = false;

                // set match
                if (m.group(1) == null) {
                    // Without "not" the statement is positive; " match not mpls experimental 3"
                    // gives match false and value 3.
                    match = true;
                }

                // If parsing fails, the catch keeps the whole matched line as an UnknownMatch, so
                // the line is still recorded on the class.
                try {
                    matchStatement = new MplsExpMatch(match, Integer.parseInt(m.group(2)));
                } catch (NumberFormatException nfe) {
                    matchStatement = new UnknownMatch(match, new String(m.group(0)));
                }

                String className = ((ClassmapContext) context).getClazz().getName();
                // An InvalidChangeException from the changer is not caught here and reaches the
                // caller.
                changer.performChange(new AddMatchStatementOp(className, matchStatement));

                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
