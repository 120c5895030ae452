/*
 * Parses "match [not] [ip] dscp" followed by one to eight whitespace-separated values inside a
 * class-map context, turns each value into a Dscp and adds a DscpMatch to the current class
 * through the ConfigChanger. Each value is tried as "default", then as a standard DSCP display
 * name, then as a plain number. If any value fails all three, the whole line is stored as an
 * UnknownMatch. matches returns the context when it handles the line and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchDscpPattern implements IRunningConfigPattern {

    /**
     * Group 1 is "not ", group 2 is "ip ", and groups 3 to 10 each take one word with its leading
     * whitespace, so a line with a ninth value does not match at all.
     */
    private static final String REG_EX = "^\\s+match\\s+(not\\s+)?(ip\\s+)?dscp(\\s+\\w+)(\\s+\\w+)?(\\s+\\w+)?(\\s+\\w+)?(\\s+\\w+)?(\\s+\\w+)?(\\s+\\w+)?(\\s+\\w+)?$";
    private static final String SUB_REG_EX = "^(?:(\\d+)|(\\w+))$";

    private static Pattern p;

    private static Pattern subPattern;

    static {
        // Both patterns are compiled once when the class loads and shared by all instances; each
        // call creates its own Matcher.
        p = Pattern.compile(REG_EX);
        subPattern = Pattern.compile(SUB_REG_EX);
    }

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof ClassmapContext) {
            final Matcher m = p.matcher(line);
            if (m.matches()) {

                boolean match = false;
                if (m.group(1) == null) {
                    match = true;
                }

                boolean ip = false;
                if (m.group(2) != null) {
                    ip = true;
                }

                MatchStatement matchStatement = null;

                List<Dscp> dscps = new ArrayList<Dscp>();
                try {
                    // Optional groups that did not take part are null and are skipped by addDscp,
                    // so the list keeps the order of the line: " match dscp af11 ef" gives two
                    // entries.
                    addDscp(m.group(3), dscps);
                    addDscp(m.group(4), dscps);
                    addDscp(m.group(5), dscps);
                    addDscp(m.group(6), dscps);
                    addDscp(m.group(7), dscps);
                    addDscp(m.group(8), dscps);
                    addDscp(m.group(9), dscps);
                    addDscp(m.group(10), dscps);
                    matchStatement = new DscpMatch(match, ip, dscps);
                } catch (ParseException pe) {
                    // One bad value discards the whole list, and only the raw matched text is
                    // kept.
                    matchStatement = new UnknownMatch(match, new String(m.group(0)));
                }

                String className = ((ClassmapContext)context).getClazz().getName();
                // An InvalidChangeException from the changer is not caught here and propagates to
                // the caller.
                changer.performChange(new AddMatchStatementOp(className, matchStatement));
                return context;
            }
        }
        return null;
    }

    /**
     * The trim removes the whitespace that each group captures ahead of its word.
     */
    private void addDscp(String dscpValue, List<Dscp> dscps) throws ParseException {
        if (dscpValue != null) {
            Dscp dscp = parseDscp(dscpValue.trim());
            dscps.add(dscp);
        }
    }

    /**
     * Lookup order is "default" (any case) mapped to the first element of Dscp.values(), then a
     * StandardDscp display name, then new Dscp from an integer. Any exception at the last step
     * becomes a ParseException with offset 0.
     */
    private Dscp parseDscp(String s) throws ParseException {
        if (s.equalsIgnoreCase("default")) {
            return Dscp.values().get(0);
        }
        try {
            return StandardDscp.getEnumForDisplayName(s, true).getDscp();
        } catch (Exception e) {
            try {
                return new Dscp(Integer.parseInt(s));
            } catch (Exception e2) {
                throw new ParseException(s, 0);
            }
        }
    }

    public Pattern getPattern() {
        return p;
    }
}
