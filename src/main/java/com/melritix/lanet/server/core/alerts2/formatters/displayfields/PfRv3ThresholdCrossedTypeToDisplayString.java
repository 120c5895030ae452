package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.server.core.alerts2.identifiers.PfRv3ThresholdCrossedEventGenerator;

/**
 * Used for getting the display name of the PfRv3 Threshold Crossed Type.
 */
public class PfRv3ThresholdCrossedTypeToDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        // Null or any other type returns null, so the mapper leaves this field out of the display.
        if (value instanceof PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedType){
            return ((PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedType) value).getDisplayName();
        }

        return null;
    }
}
