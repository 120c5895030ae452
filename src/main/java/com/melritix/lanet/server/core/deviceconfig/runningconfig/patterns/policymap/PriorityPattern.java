/*
 * Parses a policy-map "priority" line into a PriorityQueueing and records it for the current
 * policy and class through the ConfigChanger. The line may carry a level, a rate in kbps or in
 * percent, and a trailing burst. It acts only inside a PolicymapContext, returning that same
 * context on a match and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriorityPattern implements IRunningConfigPattern {

    /**
     * Groups: 1 is the level, 2 the kbps rate, 3 the percent rate and 4 the burst with its leading
     * whitespace. Everything after the keyword is optional, so a bare "  priority" matches with
     * all four groups null. Example: "  priority percent 20 1000" gives group 3 "20" and group 4 "
     * 1000".
     */
    private static final String REG_EX = "^\\s+priority(?:\\s+(?:level\\s+(\\d+)\\s*)?(?:(\\d+)|percent\\s+(\\d+))?(\\s+\\d+)?$)?$";

    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;

        if (context instanceof PolicymapContext) {
            Matcher matcher = pattern.matcher(line);

            if (matcher.matches()) {
                Integer priorityLevel = null;
                Long dataValue = null;
                PriorityQueueing.RateUnit rateUnit = null;
                Long burstValue = null;

                // A plain number means kbps and "percent N" means percent; with neither, the rate
                // and unit stay null. Long.parseLong throws NumberFormatException for a number too
                // long for a long, and nothing here catches it.
                if (matcher.group(2) != null) {
                    rateUnit = PriorityQueueing.RateUnit.KBPS;
                    dataValue = Long.parseLong(matcher.group(2));
                } else if (matcher.group(3) != null) {
                    rateUnit = PriorityQueueing.RateUnit.PERCENT;
                    dataValue = Long.parseLong(matcher.group(3));
                }

                if (matcher.group(4) != null) {
                    burstValue = Long.valueOf(matcher.group(4).trim());
                }

                if (matcher.group(1) != null) {
                    priorityLevel = Integer.valueOf(matcher.group(1).trim());
                }

                // group(0) is the whole matched line, so after trimming this holds only for the
                // bare keyword with no arguments, which gets a null rate unit.
                if (matcher.group(0) != null && matcher.group(0).trim().equalsIgnoreCase("priority")) {
                    rateUnit = null;
                }

                String policyName = ((PolicymapContext) context).getPolicy().getName();
                String className = ((PolicymapContext) context).getClassName();
                PriorityQueueing queueing = new PriorityQueueing(priorityLevel, dataValue, rateUnit, burstValue);
                changer.performChange(new AddQueueingOp(new Mapping(policyName, className), queueing));

                localContext = context;
            }
        }

        return localContext;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
