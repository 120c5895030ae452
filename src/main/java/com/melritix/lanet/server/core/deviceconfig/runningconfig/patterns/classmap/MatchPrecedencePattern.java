/*
 * Parses an indented "match [not] [ip] precedence" line with one to four precedence tokens into an
 * IpPrecedenceMatch on the current class-map's class. matches passes each present token through
 * addPrecedence, which uses parsePrecedence to resolve it by display name first and by numeric
 * value second. If any token fails, the whole line is recorded as an UnknownMatch. matches returns
 * the context when the line is consumed and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchPrecedencePattern implements IRunningConfigPattern {
    /**
     * Group 2 is the optional "ip " keyword. Groups 3 to 6 each take one token of letters, digits
     * or dashes, the last three with leading whitespace; a fifth token makes the line fail to
     * match.
     */
    private static final String REG_EX = "^\\s+match\\s+(not\\s+)?(ip\\s+)?precedence\\s+([A-Za-z0-9-]+)(\\s+[A-Za-z0-9-]+)?(\\s+[A-Za-z0-9-]+)?(\\s+[A-Za-z0-9-]+)?$";
    private static Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        if (context instanceof ClassmapContext) {
            Matcher m = pattern.matcher(line);
            if (m.matches()) {
                boolean match = false;

                // set match
                if (m.group(1) == null) {
                    match = true;
                }

                boolean ip = false;
                // The ip flag records whether the "ip" keyword appeared, so the statement can tell
                // "match ip precedence" apart from "match precedence".
                if (m.group(2) != null) {
                    ip = true;
                }

                MatchStatement matchStatement = null;
                List<IpPrecedence> ipPrecedences = new ArrayList<>();
                // Tokens are resolved in line order. One unresolvable token discards the list and
                // the line becomes an UnknownMatch.
                try {
                    addPrecedence(m.group(3), ipPrecedences);
                    addPrecedence(m.group(4), ipPrecedences);
                    addPrecedence(m.group(5), ipPrecedences);
                    addPrecedence(m.group(6), ipPrecedences);
                    matchStatement = new IpPrecedenceMatch(match, ip, ipPrecedences, ListType.SPACE_SEPARATED);
                } catch (ParseException pe) {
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

    /**
     * Null means the optional group was absent; trimming removes the leading whitespace captured
     * by groups 4 to 6.
     */
    private void addPrecedence(String precedence, List<IpPrecedence> ipPrecedences) throws ParseException {
        if (precedence != null) {
            IpPrecedence ipPrecedence = parsePrecedence(precedence.trim());
            ipPrecedences.add(ipPrecedence);
        }
    }

    /**
     * Any exception from the display-name lookup triggers the numeric lookup. A token that is not
     * digits fails inside Integer.parseInt, and any failure of this second step is rethrown as a
     * ParseException carrying the token, at offset 0.
     */
    private IpPrecedence parsePrecedence(String s) throws ParseException {
        try {
            return IpPrecedence.getEnumForDisplayName(s, true);
        } catch (Exception e) {
            try {
                return IpPrecedence.getEnumForValue(Integer.parseInt(s));
            } catch (Exception e2) {
                throw new ParseException(s, 0);
            }
        }
    }

    public Pattern getPattern() {
        return pattern;
    }
}
