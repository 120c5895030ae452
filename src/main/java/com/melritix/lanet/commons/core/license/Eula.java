/*
 * Maps each EULA kind to a display name and a classpath-style resource path. It also resolves a
 * display name back to its constant through a lookup table built once, when the enum class is
 * initialized. Lookup never returns null: any name not in the table falls back to STANDARD.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The types of EULA, each with its display name and resource file.
 */
@Deprecated
public enum Eula implements Labeled, Serializable {

    STANDARD("Standard", "/com/melritix/lanet/common/core/license/eula.htm"),
    TRIAL("Trial", "/com/melritix/lanet/common/core/license/eval_eula.htm"),
    SUBSCRIPTION("Subscription", "/com/melritix/lanet/common/core/license/subscription_eula.htm");
    private final String displayName;
    private final String resourceFile;
    private static final Map<String, Eula> stringToEnumMap;

    static {
        stringToEnumMap = new HashMap<String, Eula>();
        for (Eula eula : Eula.values()) {
            stringToEnumMap.put(eula.getDisplayName(), eula);
        }
    }

    private Eula(final String displayName, final String resourceFile) {
        this.displayName = displayName;
        this.resourceFile = resourceFile;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getResourceFile() {
        return resourceFile;
    }

    public static Eula getEnumFromString(final String eula) {

        // The HashMap lookup is exact and case-sensitive, so "Trial" yields TRIAL, while "trial"
        // or null finds no entry and falls back to STANDARD.
        Eula result = stringToEnumMap.get(eula);
        if (result == null) {

            result = STANDARD;
        }

        return result;
    }
}
