/*
 * Flow-interface choices, each labeled with display text. A static map built once from values()
 * converts that text back to the constant.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum NFFlowInterface implements Labeled, Serializable {

    INPUT("Input"),
    OUTPUT("Output"),
    INPUT_OR_OUTPUT("Input or Output");

    private static final Map<String, NFFlowInterface> displayNameToEnumMap;
    static {
        displayNameToEnumMap = new HashMap<>();
        // The display names are distinct, so no entry overwrites another.
        for (NFFlowInterface interfaceFilterDirection : NFFlowInterface.values()) {
            displayNameToEnumMap.put(interfaceFilterDirection.getDisplayName(), interfaceFilterDirection);
        }
    }

    private final String displayName;

    private NFFlowInterface(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null or empty name throws IllegalArgumentException. Any other text with no exact,
     * case-sensitive match returns null.
     */
    public static NFFlowInterface getEnumFromDisplayName(String displayName) {
        if (displayName == null) {
            throw new IllegalArgumentException("displayName is null");
        }

        if ("".equals(displayName)) {
            throw new IllegalArgumentException("displayName is an empty string");
        }

        return displayNameToEnumMap.get(displayName);
    }
}
