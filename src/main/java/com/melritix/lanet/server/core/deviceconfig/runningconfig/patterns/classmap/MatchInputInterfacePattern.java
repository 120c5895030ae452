/*
 * Parses "match [not] input-interface NAME" inside a class-map context and adds an
 * InputInterfaceMatch with the flag and the name to the current class through the ConfigChanger.
 * Any non-empty name is accepted, so every matching line yields a typed statement. It returns the
 * context when it handles the line and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchInputInterfacePattern implements IRunningConfigPattern {

    /**
     * Group 2 takes the rest of the line, inner spaces and trailing whitespace included, and needs
     * at least one character.
     */
    private final static String REG_EX = "^\\s+match\\s+(not\\s+)?input-interface\\s+(.+)$";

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
                // The trim drops trailing whitespace captured by (.+). The name is then interned,
                // and new String stores a separate copy of that interned value.
                String interfaceName = new String(m.group(2).trim().intern());
                MatchStatement matchStatement = new InputInterfaceMatch(match, interfaceName);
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
