/*
 * Parses a policy-map "random-detect" line for class-of-service based detection and stores a
 * COS-type RandomDetect with a single threshold for the current policy and class. The line is
 * either the bare "cos-based" form or thresholds optionally scoped to a list of CoS values. The
 * regex fragments below are joined into one pattern, and matches reads its capture groups by
 * position.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RandomDetectCosPattern implements IRunningConfigPattern {

    /**
     * Captures a comma list of numbers or ranges, such as "1, 3-5", as one string.
     */
    private static final String VALUES_REG_EX = "((?:(?:(?:\\d+|\\d+-\\d+),\\s*)*)(?:\\d+|\\d+-\\d+))"; // capturing group
    private static final String COS_REG_EX = "(?:(?:cos\\s+" + VALUES_REG_EX + ")\\s+)?";
    private static final String PERCENT = "(percent\\s+)?";
    private static final String UNITS = "(?:\\s+(bytes|kbytes|mbytes|ms|packets|us))?";

    private static final String MIN_THRESHOLD = COS_REG_EX + "(cos-based\\s+aggregate\\s+)?(?:minimum-threshold\\s+)?" + PERCENT + "(\\d+)" + UNITS;
    private static final String MAX_THRESHOLD = "(?:maximum-threshold\\s+)?" + PERCENT + "(\\d+)" + UNITS;

    /**
     * The whole threshold part is optional, but when present it needs both a minimum and a maximum
     * value.
     */
    private static final String THRESHOLDS = "(?:(?:" + MIN_THRESHOLD + ")(?:\\s+" + MAX_THRESHOLD + "))?";
    /**
     * The "cos-based" alternative leaves every group null. THRESHOLDS is optional as well, so
     * "random-detect" followed only by whitespace also matches.
     */
    private static final String REGEX = "^\\s+random-detect\\s+(?:cos-based|" + THRESHOLDS + ")$";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    // (1)     : list of cos
    // (2)     : is_aggregate => "cos-based aggregate"
    // (3)     : is_percent => "percent"
    // (4)     : min threshold
    // (5)     : unit associated with min threshold
    // (6)     : is_max_percent
    // (7)     : max threshold
    // (8)     : unit associated with max threshold
    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        Matcher matcher = PATTERN.matcher(line);
        if (!matcher.matches()) {
            return null;
        }

        List<Integer> intValues = new ArrayList<>();
        List<Cos> cosValues = new ArrayList<>();
        // Each comma-separated piece is trimmed. Ranges go to EntityUtils.addNumbersToList and
        // single numbers are parsed directly, in the order given, with no duplicate removal here.
        // A NumberFormatException from either path rejects the whole line by returning null, as if
        // it had not matched.
        if (matcher.group(1) != null) {
            String[] values = matcher.group(1).split(","); // can be simple list or ranges
            try {
                for (String value : values) {
                    if (value.contains("-")) {
                        EntityUtils.addNumbersToList(intValues, value.trim());
                    } else {
                        intValues.add(Integer.parseInt(value.trim()));
                    }
                }
            } catch (NumberFormatException nfe) {
                return null;
            }
            for (Integer i : intValues) {
                cosValues.add(new Cos(i));
            }
        }

        // The percent flag and unit come from the minimum-threshold part only, and a missing min
        // or max becomes 0. So "random-detect cos-based" yields an empty CoS list, 0 and 0, no
        // unit and both flags false. Min and max are parsed outside the try above, so an
        // out-of-range number throws NumberFormatException.
        boolean isAggregate = matcher.group(2) != null;
        boolean isPercent = matcher.group(3) != null;
        int minThreshold = (matcher.group(4) == null) ? 0 : Integer.parseInt(matcher.group(4));
        CosRandomDetectThreshold.Unit unit = (matcher.group(5) == null) ? null
                : CosRandomDetectThreshold.Unit.getEnumForDisplayName(matcher.group(5));
        int maxThreshold = (matcher.group(7) == null) ? 0 : Integer.parseInt(matcher.group(7));

        CosRandomDetectThreshold threshold = new CosRandomDetectThreshold(cosValues, minThreshold, maxThreshold, unit, isPercent, isAggregate);
        List<RandomDetectThreshold> thresholds = new ArrayList<>();
        thresholds.add(threshold);
        // The RandomDetect is built fresh from this one line and is not merged with any entry
        // already recorded for the class.
        RandomDetect randomDetect = new RandomDetect(RandomDetect.Type.COS, false, null, thresholds);

        String policyName = ((PolicymapContext) context).getPolicy().getName();
        String className = ((PolicymapContext) context).getClassName();
        changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), randomDetect));

        return context;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

}
