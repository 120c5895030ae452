package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FairQueuePattern implements IRunningConfigPattern {

    /**
     * Group 1 includes its leading whitespace, which is why it is trimmed before parsing. For
     * example, "  fair-queue 64" gives group 1 " 64", which becomes 64.
     */
    private static final String REG_EX = "^\\s+fair-queue(\\s+\\d+)?$";
    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        // Check if we have ^\s+fair-queue(\s+\d+)?$ pattern
        Matcher m = p.matcher(line);
        if (!m.matches()) {
            return null;
        }

        FairQueueing queueing;
        if (m.group(1) != null) {
            // A count beyond int range throws NumberFormatException.
            queueing = new FairQueueing(new Integer(m.group(1).trim()), null);
        } else {
            // With no count, both FairQueueing fields are null.
            queueing = new FairQueueing(null, null);
        }

        String policyName = ((PolicymapContext) context).getPolicy().getName();
        String className = ((PolicymapContext) context).getClassName();
        Mapping mapping = new Mapping(policyName, className);
        changer.performChange(new AddQueueingOp(mapping, queueing));

        /**
         * Queue limit and unknown bandwidth command can be specified in any order in the running-config, but the context
         * must be in something like (queue-limit -> bandwidth) or (bandwidth -> queue-limit).
         */
        List<UnknownFeature> unknownFeatures = changer.getConfigModel().getUnknownFeatures(mapping);
        // queue-limit lines that appeared before fair-queue were stored as unknown features. Each
        // one that QueueLimitPattern now accepts is applied by that call and then removed from the
        // unknown list.
        for (int i = 0; i < unknownFeatures.size(); i++) {
            UnknownFeature unknownFeature = unknownFeatures.get(i);

            QueueLimitPattern queueLimitPattern = new QueueLimitPattern();
            if (queueLimitPattern.matches(unknownFeature.getText(), changer, context) != null) {
                changer.performChange(new RemoveUnknownFeatureOp(mapping, unknownFeature));

                /**
                 * You must also reset unknownFeatures and the decrement the index, because removing an Unknown Feature
                 * will move the other unknown features after it up. This way, we ensure that we don't miss unknown features.
                 */
                unknownFeatures = changer.getConfigModel().getUnknownFeatures(mapping);
                --i;
            }
        }

        // The same context is returned so the class stays current for the lines that follow.
        return context;
    }

    public Pattern getPattern() {
        return p;
    }
}
