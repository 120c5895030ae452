/*
 * Parses bandwidth lines inside a policy-map class and turns each of the four rate forms into a
 * ClassBasedQueueing with a matching rate unit and an optional accounting offset. The queueing is
 * added to the mapping for the current policy and class. The method then rescans the unknown
 * features stored for that mapping. Any feature whose text QueueLimitPattern accepts is removed
 * from that list. The context returned is the one passed in, so later lines stay in the same
 * class.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BandwidthPattern implements IRunningConfigPattern {

    /**
     * The alternatives are a plain number, "remaining percent N", "remaining ratio N" and "percent
     * N", each optionally followed by "account user-defined" and a signed number. For example, "
     * bandwidth remaining percent 30 account user-defined -4" gives group 2 = "30" and group 5 =
     * "-4".
     */
    private static final String REG_EX = "^\\s+bandwidth\\s+(?:(\\d+)|remaining\\s+percent\\s+(\\d+)|remaining\\s+ratio\\s+(\\d+)|percent\\s+(\\d+))(?:\\s+account\\s+user-defined\\s+(-?\\d+))?$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        // Outside a policy-map this line is not handled, and nothing in the model is touched.
        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        Matcher m = PATTERN.matcher(line);
        if (!m.matches()) {
            return null;
        }

        // The offset may be negative. Digits beyond the int range make Integer.valueOf throw
        // NumberFormatException out of this method.
        Integer userDefinedOffset = m.group(5) != null ? Integer.valueOf(m.group(5)) : null;

        final long rate;
        final ClassBasedQueueing.RateUnit rateUnit;
        // On a match exactly one of groups 1 to 4 is set, so the final else can rely on group 4
        // being present. Example: "  bandwidth 512" takes the first branch with rate 512 in KBPS.
        if (m.group(1) != null) {
            rate = Long.parseLong(m.group(1));
            rateUnit = ClassBasedQueueing.RateUnit.KBPS;
        } else if (m.group(2) != null) {
            rate = Long.parseLong(m.group(2));
            rateUnit = ClassBasedQueueing.RateUnit.PERCENT_REMAINING;
        } else if (m.group(3) != null) {
            rate = Long.parseLong(m.group(3));
            rateUnit = ClassBasedQueueing.RateUnit.REMAINING_RATIO;
        } else {
            rate = Long.parseLong(m.group(4));
            rateUnit = ClassBasedQueueing.RateUnit.PERCENT;
        }

        ClassBasedQueueing queueing = new ClassBasedQueueing(rate, rateUnit, null, userDefinedOffset);

        String policyName = ((PolicymapContext)context).getPolicy().getName();
        String className = ((PolicymapContext)context).getClassName();
        // The class name comes from the context, where ClassPattern stored it when it read the
        // enclosing class line.
        Mapping mapping = new Mapping(policyName, className);
        changer.performChange(new AddQueueingOp(mapping, queueing));

        /**
         * Queue limit and unknown bandwidth command can be specified in any order in the running-config, but the context
         * must be in something like (queue-limit -> bandwidth) or (bandwidth -> queue-limit).
         */
        List<UnknownFeature> unknownFeatures = changer.getConfigModel().getUnknownFeatures(mapping);
        for (int i = 0; i < unknownFeatures.size(); i++) {
            UnknownFeature unknownFeature = unknownFeatures.get(i);

            QueueLimitPattern queueLimitPattern = new QueueLimitPattern();
            // A non-null result from QueueLimitPattern counts as acceptance. Because it is given
            // the real changer and context, it applies its own effect before the unknown entry is
            // removed.
            if (queueLimitPattern.matches(unknownFeature.getText(), changer, context) != null) {
                changer.performChange(new RemoveUnknownFeatureOp(mapping, unknownFeature));

                /**
                 * You must also reset unknownFeatures and the decrement the index, because removing an Unknown Feature
                 * will move the other unknown features after it up. This way, we ensure that we don't miss unknown features.
                 */
                unknownFeatures = changer.getConfigModel().getUnknownFeatures(mapping);
                // Worked example: for features [A, QL, B] at index 1, QL is removed and the list
                // becomes [A, B]. The index drops to 0 and the loop moves it to 1, so B is still
                // checked.
                --i;
            }
        }

        return context;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
