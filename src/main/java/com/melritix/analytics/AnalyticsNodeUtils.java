/*
 * Decides whether an analytics node name is known. The known list holds only the single name
 * "Local", and List.contains matches it exactly and case-sensitively.
 */
package com.melritix.analytics;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;

public class AnalyticsNodeUtils {
    public static final String LOCAL_NODE_NAME = "Local";

    private static final List<String> ANALYTICS_NODES = Collections.singletonList(LOCAL_NODE_NAME);

    public static boolean isAnalyticsNode(final String analyticsNode) {
        ValidationUtils.checkNull(analyticsNode);
        return ANALYTICS_NODES.contains(analyticsNode);
    }
}
