/*
 * Recognizes the argument-less "match [not] fr-de" line inside a class-map context and adds a
 * FrameRelayDeMatch, which carries only the match/not flag, to the current class through the
 * ConfigChanger. It returns the context when it handles the line and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchFrameRelayDePattern implements IRunningConfigPattern {

    /**
     * Nothing may follow fr-de, including trailing whitespace, and the line must start with
     * whitespace.
     */
    private static final String REG_EX = "^\\s+match\\s+(not\\s+)?fr-de$";

    private static Pattern p;

    static {
        p = Pattern.compile(REG_EX);
    }

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof ClassmapContext) {
            final Matcher m = p.matcher(line);
            if (m.matches()) {

                boolean match = false;
                // Without "not", group 1 is null and match is true.
                if (m.group(1) == null) {
                    match = true;
                }

                MatchStatement matchStatement = new FrameRelayDeMatch(match);

                String className = ((ClassmapContext)context).getClazz().getName();
                // There is no failure path before this call; an InvalidChangeException from the
                // changer propagates.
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
