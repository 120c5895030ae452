/*
 * Handles the comma-list form "match [not] dscp 10, 12-14" inside a class-map context. Numbers and
 * ranges are gathered as integers, and each integer is turned into a Dscp by parseDscp. The
 * DscpMatch is built with the ip flag false and a list type that depends on how many values there
 * are. If a Dscp lookup fails, the raw line is stored as an UnknownMatch. matches returns the
 * context when it handles the line and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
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

public class MatchDscpPatternV2 implements IRunningConfigPattern {

    /**
     * Matches one or more numbers or low-high ranges separated by commas with optional whitespace
     * after them. It becomes group 2 of REGEX, because group 1 is the optional "not ".
     */
    private static final String VALUES = "((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))";

    /**
     * Only digits and ranges are accepted, with no "ip" keyword, so named values such as "ef" do
     * not match this pattern.
     */
    private static final String REGEX = "^\\s+match\\s+(not\\s+)?dscp\\s+" + VALUES + "$";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (!(context instanceof ClassmapContext)) return null;
        final Matcher m = PATTERN.matcher(line);
        if (!m.matches()) return null;

        boolean match = false;
        if (m.group(1) == null) {
            match = true;
        }

        MatchStatement matchStatement = null;
        List<Integer> intValues;
        List<Dscp> dscpValues;
        try {
            intValues = new ArrayList<Integer>();
            dscpValues = new ArrayList<Dscp>();
            String[] values = m.group(2).split(",");
            for (String value : values) {
                if (value.contains("-")) {
                    EntityUtils.addNumbersToList(intValues, value.trim());
                } else {
                    // Only ParseException is caught below, so a NumberFormatException from an
                    // out-of-range number such as 99999999999 leaves this method.
                    intValues.add(Integer.parseInt(value.trim()));
                }
            }

            for (Integer i : intValues) {
                // The integer is passed as text so parseDscp can try it as a display name before
                // treating it as a number; "default" cannot occur here.
                dscpValues.add(parseDscp("" + i));
            }

            // Exactly one value gives SPACE_SEPARATED, and any other count gives COMMA_SEPARATED.
            // The count is taken after range handling, so a single range item that adds several
            // numbers gets the comma form.
            if (dscpValues.size() == 1)
                matchStatement = new DscpMatch(match, false, dscpValues, ListType.SPACE_SEPARATED);
            else
                matchStatement = new DscpMatch(match, false, dscpValues, ListType.COMMA_SEPARATED);
        } catch (ParseException pe) {
            matchStatement = new UnknownMatch(match, new String(m.group()));
        }

        String className = ((ClassmapContext)context).getClazz().getName();
        // An InvalidChangeException from the changer propagates, with no UnknownMatch retry.
        changer.performChange(new AddMatchStatementOp(className, matchStatement));
        return context;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

    /**
     * The numeric fallback uses the number as an index into Dscp.values(). An index outside that
     * list throws, and the exception is turned into a ParseException.
     */
    private Dscp parseDscp(String s) throws ParseException {
        if (s.equalsIgnoreCase("default")) {
            return Dscp.values().get(0);
        }
        try {
            return StandardDscp.getEnumForDisplayName(s, true).getDscp();
        } catch (Exception e) {
            try {
                return Dscp.values().get(Integer.parseInt(s));
            } catch (Exception e2) {
                throw new ParseException(s, 0);
            }
        }
    }
}
