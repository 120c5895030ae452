package com.melritix.lanet.commons.core.alerts.trigger;

public class ContextTriggerUtils {

    /**
     * For two flow alerts, checks that they have the same filter and the same flow identifier.
     *
     * @return true if both ContextTriggerConfig entries have the same properties, otherwise false.
     */
    public static boolean isSameContexualFlowTriggerConfig(ContextTriggerConfig entryOne, ContextTriggerConfig entryTwo) {
        ContextTriggerId id = entryOne.getId();
        ContextTriggerId id2 = entryTwo.getId();

        // Non-flow contexts always give false, even for identical configs. Threshold, severity and
        // enabled state are ignored; only the filter and flow identifier count.
        if (!(id.getContext() instanceof FlowTriggerContext) || !(id2.getContext() instanceof FlowTriggerContext)) {
            return false;
        }

        boolean isEquals = true;

        // Filter
        isEquals &= id.getFilter().equals(id2.getFilter());

        // Flow identifier
        isEquals &= ((FlowTriggerContext) id.getContext()).getIdentifier().equals(((FlowTriggerContext) id2.getContext()).getIdentifier());

        return isEquals;
    }
}
