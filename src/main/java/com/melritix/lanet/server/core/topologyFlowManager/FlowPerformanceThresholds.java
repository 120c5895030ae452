/*
 * Builds, once per instance, a threshold for each of four flow metrics: jitter, packet loss rate,
 * network delay and application delay. These are served by FlowMetricCategory. When an
 * AlertingRegistrationManager is supplied, the levels come from the alerting settings for the
 * matching alert identifier; when it is null, fixed CRITICAL and WARNING defaults are used. Every
 * threshold built here is a greater-than one, so higher values are worse.
 */
package com.melritix.lanet.server.core.topologyFlowManager;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.FlowPathAnalysisReportUtils;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.domain.QosUnits;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.responses.topology.application.QosCategory;

import java.util.ArrayList;
import java.util.List;

public class FlowPerformanceThresholds {
    private final ImmutableMap<FlowMetricCategory, Threshold> thresholds;
    private final AlertingRegistrationManager alertingRegistrationManager;

    public FlowPerformanceThresholds(AlertingRegistrationManager alertingRegistrationManager) {
        // Must be assigned before the create methods below run, because each of them reads this
        // field to choose between alerting-driven and built-in levels.
        this.alertingRegistrationManager = alertingRegistrationManager;
        ImmutableMapBuilder<FlowMetricCategory, Threshold> builder = new ImmutableMapBuilder();
        builder.put(FlowMetricCategory.JITTER, createDefaultJitterThreshold());
        builder.put(FlowMetricCategory.PACKET_LOSS_RATE, createDefaultPktLossThreshold());
        builder.put(FlowMetricCategory.NETWORK_DELAY, createDefaultNetworkDelayThreshold());
        builder.put(FlowMetricCategory.APPLICATION_DELAY, createDefaultApplicationDelayThreshold());
        thresholds = builder.freeze();
    }

    private Threshold createDefaultJitterThreshold(){
        List<ThresholdLevel> thresholdLevelList = new ArrayList<>();
        if (alertingRegistrationManager != null) {
            List<ThresholdLevel> thresholdFromAlerting = FlowPathAnalysisReportUtils.createThresholdFromAlerting(alertingRegistrationManager, AlertIdentifierType.MEDIA_JITTER_AVERAGE);
            // If alerting yields null, the list stays empty, giving a threshold with no levels,
            // for which the evaluator returns NORMAL for any non-null value rather than NO_DATA.
            if (thresholdFromAlerting != null) {
                thresholdLevelList.addAll(thresholdFromAlerting);
            }
        } else {
            // Defaults are in milliseconds, matching the JITTER unit. CRITICAL is added before
            // WARNING because the evaluator stops at the first level reached, so 32 ms hits
            // CRITICAL before WARNING is checked.
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.CRITICAL, 30));
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.WARNING, 24));
        }
        return new Threshold(true, thresholdLevelList);
    }
    private Threshold createDefaultPktLossThreshold(){
        List<ThresholdLevel> thresholdLevelList = new ArrayList<>();
        if (alertingRegistrationManager != null) {
            List<ThresholdLevel> thresholdFromAlerting = FlowPathAnalysisReportUtils.createThresholdFromAlerting(alertingRegistrationManager, AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT);
            if (thresholdFromAlerting != null) {
                thresholdLevelList.addAll(thresholdFromAlerting);
            }
        } else {
            // Packet-loss defaults are percentages: 1 and above is CRITICAL, 0.8 up to below 1 is
            // WARNING, and below 0.8 is NORMAL.
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.CRITICAL, 1));
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.WARNING, 0.8));
        }
        return new Threshold(true, thresholdLevelList);
    }

    private Threshold createDefaultNetworkDelayThreshold(){
        List<ThresholdLevel> thresholdLevelList = new ArrayList<>();
        if (alertingRegistrationManager != null) {
            List<ThresholdLevel> thresholdFromAlerting = FlowPathAnalysisReportUtils.createThresholdFromAlerting(alertingRegistrationManager, AlertIdentifierType.NETWORK_AVC_DELAY);
            if (thresholdFromAlerting != null) {
                thresholdLevelList.addAll(thresholdFromAlerting);
            }
        } else {
            // Network delay defaults in milliseconds: 150 or more is CRITICAL, and 120 up to below
            // 150 is WARNING.
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.CRITICAL, 150));
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.WARNING, 120));
        }
        return new Threshold(true, thresholdLevelList);
    }

    private Threshold createDefaultApplicationDelayThreshold(){
        List<ThresholdLevel> thresholdLevelList = new ArrayList<>();
        if (alertingRegistrationManager != null) {
            List<ThresholdLevel> thresholdFromAlerting = FlowPathAnalysisReportUtils.createThresholdFromAlerting(alertingRegistrationManager, AlertIdentifierType.NETWORK_AVC_APP_DELAY);
            if (thresholdFromAlerting != null) {
                thresholdLevelList.addAll(thresholdFromAlerting);
            }
        } else {
            // Application delay defaults in milliseconds: 500 or more is CRITICAL, and 400 up to
            // below 500 is WARNING, so 450 ms evaluates to WARNING.
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.CRITICAL, 500));
            thresholdLevelList.add(new ThresholdLevel(FlowStatus.WARNING, 400));
        }
        return new Threshold(true, thresholdLevelList);
    }

    /**
     * Only the four categories put in the constructor have entries; for others such as BYTES or
     * UTILIZATION, the evaluator reports NO_DATA when this lookup yields null.
     */
    public Threshold get(FlowMetricCategory flowMetricCategory) {
        ValidationUtils.checkNull(flowMetricCategory);
        return thresholds.get(flowMetricCategory);
    }

    /**
     * Labels each metric with a display name and a unit. Most units reuse QosUnits display names,
     * while BYTES and RETRANSMISSION use the literal labels "bytes" and "count".
     */
    public enum FlowMetricCategory implements QosCategory {
        JITTER("Jitter", QosUnits.MILLISECONDS.getDisplayName()),
        PACKET_LOSS_RATE("Packet Loss Rate", QosUnits.PERCENT.getDisplayName()),
        NETWORK_DELAY("Network Delay", QosUnits.MILLISECONDS.getDisplayName()),
        APPLICATION_DELAY("Application Delay", QosUnits.MILLISECONDS.getDisplayName()),
        BYTES("Bytes", "bytes"),
        BIT_RATE("Bit Rate", QosUnits.BITS_PER_SECOND.getDisplayName()),
        UTILIZATION("Utilization", QosUnits.PERCENT.getDisplayName()),
        RETRANSMISSION("Retransmission", "count")
        ;

        private final String displayName;
        private final String units;

        FlowMetricCategory(String displayName, String units) {
            ValidationUtils.checkEmptyString(displayName);
            ValidationUtils.checkEmptyString(units);
            this.displayName = displayName;
            this.units = units;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getUnits() {
            return units;
        }
    }
}
