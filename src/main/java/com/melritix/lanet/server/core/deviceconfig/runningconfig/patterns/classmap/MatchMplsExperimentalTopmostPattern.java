/*
 * Parses an indented "match [not] mpls experimental topmost" line with up to eight single-digit
 * values and adds the resulting match to the current class-map's class through the config changer.
 * matches collects the values through addMpls in line order and returns the context when the line
 * is consumed, or null so the caller can try other patterns.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchMplsExperimentalTopmostPattern implements IRunningConfigPattern {
	/**
	 * Group 2 holds the first digit and groups 3 to 9 each hold an optional further digit with its
	 * leading whitespace. A ninth value or any two-digit value makes the whole line fail to match.
	 */
	private static final String REG_EX = "^\\s+match\\s+(not\\s+)?mpls\\s+experimental\\s+topmost\\s+(\\d)(\\s+\\d)?(\\s+\\d)?(\\s+\\d)?(\\s+\\d)?(\\s+\\d)?(\\s+\\d)?(\\s+\\d)?$";
    private static Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        MatchStatement matchStatement = null;
        if (context instanceof ClassmapContext) {
            Matcher m = pattern.matcher(line);
            if (m.matches()) {
                boolean match = false;

                // set match
                if (m.group(1) == null) {
                    match = true;
                }
                // Values keep their order on the line; " match mpls experimental topmost 3 5"
                // yields [3, 5] with match true.
                List<Integer> mplsValues = new ArrayList<Integer>();

                // Optional groups that took no part in the match are null and addMpls skips them,
                // so the list holds only the values present.
                try {
                    addMpls(m.group(2), mplsValues);
                    addMpls(m.group(3), mplsValues);
                    addMpls(m.group(4), mplsValues);
                    addMpls(m.group(5), mplsValues);
                    addMpls(m.group(6), mplsValues);
                    addMpls(m.group(7), mplsValues);
                    addMpls(m.group(8), mplsValues);
                    addMpls(m.group(9), mplsValues);

                    matchStatement = new MplsExpTopmostMatch(match, mplsValues);
                } catch (NumberFormatException nfe) {
                    matchStatement = new UnknownMatch(match, new String(m.group(0)));
                }

                String className = ((ClassmapContext) context).getClazz().getName();
                // An InvalidChangeException from the changer propagates to the caller.
                changer.performChange(new AddMatchStatementOp(className, matchStatement));

                return context;
            }
        }
        return null;
    }

    /**
     * The trim is needed because groups 3 to 9 include their leading whitespace, which
     * Integer.parseInt rejects. Null means the optional group was absent and adds nothing.
     */
    private void addMpls(String mplsValue, List<Integer> mplsValues) throws NumberFormatException {
        if (mplsValue != null) {
            Integer mpls = Integer.parseInt(mplsValue.trim());
            mplsValues.add(mpls);
        }
	}

	public Pattern getPattern() {
        return pattern;
    }
}
