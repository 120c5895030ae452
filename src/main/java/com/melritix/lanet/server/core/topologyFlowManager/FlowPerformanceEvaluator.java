/*
 * Turns a metric value into a FlowStatus by checking it against the threshold that
 * FlowPerformanceThresholds holds for the value's category. Levels are scanned in list order, and
 * the first level the value reaches is returned.
 */
package com.melritix.lanet.server.core.topologyFlowManager;

import com.jidesoft.comparator.NumberComparator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;

public class FlowPerformanceEvaluator {
    private final FlowPerformanceThresholds thresholds;
    /**
     * Needed because Number is not Comparable, and level values mix Integer and Double literals
     * such as 30 and 0.8.
     */
    private final NumberComparator comparator;

    public FlowPerformanceEvaluator(AlertingRegistrationManager alertingRegistrationManager) {
        thresholds = new FlowPerformanceThresholds(alertingRegistrationManager);
        comparator = NumberComparator.getInstance();
    }

    /**
     * Returns the status obtained from a metric value depending on provided category.
     */
    public FlowStatus evaluate(Number value, FlowPerformanceThresholds.FlowMetricCategory category) {
        ValidationUtils.checkNull(category);
        // NO_DATA is kept when value is null or the category has no threshold, and NORMAL when no
        // level matches. With the default jitter levels CRITICAL 30 then WARNING 24, a value of 35
        // gives CRITICAL, 26 gives WARNING and 10 gives NORMAL.
        FlowStatus status = FlowStatus.NO_DATA;
        Threshold threshold = thresholds.get(category);
        if (threshold != null && value != null) {
            status = FlowStatus.NORMAL;
            for (ThresholdLevel level : threshold.getLevels()) {
                Number levelValue = level.getValue();
                // Greater-than thresholds match at or above the level value; otherwise a level
                // matches strictly below it. Because the first match wins, greater-than levels
                // must run from most to least severe.
                if (threshold.isGreaterThan() && comparator.compare(value, levelValue) >= 0) {
                    return level.getLevel();
                } else {
                    if (!threshold.isGreaterThan() && comparator.compare(value, levelValue) < 0) {
                        return level.getLevel();
                    }
                }
            }
        }
        return status;
    }
}
