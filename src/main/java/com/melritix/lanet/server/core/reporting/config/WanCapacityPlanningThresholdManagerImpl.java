/*
 * Supplies WAN capacity-planning threshold configs from one of two sources. When the custom
 * threshold manager's useCustomThreshold flag is set, it returns that manager's custom configs;
 * otherwise it derives configs from the alerting system's interface-utilization alert identifiers.
 * Derived configs are sorted with the default alert config last. Each alert threshold then becomes
 * a threshold with the same integer value, a severity taken from its label and a
 * greater-than-or-equals operator. Every call runs inside an acquire/release pair on a shutdown
 * synchronizer, and a call that fails to acquire throws IllegalStateException.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfigUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class WanCapacityPlanningThresholdManagerImpl implements WanCapacityPlanningThresholdManager {
  private final WanCapacityPlanningCustomThresholdManager customThresholdManager;
  private final AlertingRegistrationManager alertCofigurationManager;
  /**
   * Guards getThresholdConfigs, where each successful acquire is paired with a release in a
   * finally block.
   */
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  /**
   * Puts the default alert config after all others and orders the rest by ascending rank, so ranks
   * 3, default, 1 become 1, 3, default.
   */
  private static final Comparator<AlertIdentifierConfig> ALERT_IDENTIFIER_CONFIG_COMPARATOR = (config1, config2) -> {
    int rank1 = config1.getRank();
    if (rank1 == AlertIdentifierConfigUtils.DEFAULT_ALERT_CONFIG_RANK) {
      return 1;
    }
    int rank2 = config2.getRank();
    if (rank2 == AlertIdentifierConfigUtils.DEFAULT_ALERT_CONFIG_RANK) {
      return -1;
    }
    return rank1 - rank2;
  };

  public WanCapacityPlanningThresholdManagerImpl(WanCapacityPlanningCustomThresholdManager customThresholdManager, AlertingRegistrationManager alertCofigurationManager) {
    ValidationUtils.checkNull(customThresholdManager);
    ValidationUtils.checkNull(alertCofigurationManager);
    this.customThresholdManager = customThresholdManager;
    this.alertCofigurationManager = alertCofigurationManager;
  }

  @Override
  public List<WanCapacityPlanningCustomThresholdConfig> getThresholdConfigs() {
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException("Wan Capacity Planning Threshold Manager is Closed.");
    }
    try {
      // The flag is read on every call, so a change takes effect for the next caller.
      if (customThresholdManager.getUseCustomThreshold()) {
        return customThresholdManager.getWanCapacityPlanningCustomThresholdConfigs();
      }
      return getThresholdConfigsBasedOnAlert();
    } finally {
      // Sits in finally so that an exception from either source still releases what acquire took.
      shutdownSynchronizer.release();
    }
  }

  private List<WanCapacityPlanningCustomThresholdConfig> getThresholdConfigsBasedOnAlert() {
    // Only INTERFACE_UTILIZATION alert identifiers are used, and the result follows the
    // comparator's order.
    return alertCofigurationManager.getAlertIdentifierConfig(AlertIdentifierType.INTERFACE_UTILIZATION)
        .stream()
        .sorted(ALERT_IDENTIFIER_CONFIG_COMPARATOR)
        .map(this::deriveThresholdConfigsFromAlertIdentifierConfig)
        .collect(Collectors.toList());
  }

  private WanCapacityPlanningCustomThresholdConfig deriveThresholdConfigsFromAlertIdentifierConfig(AlertIdentifierConfig alertIdentifierConfig) {
    ValidationUtils.checkNull(alertIdentifierConfig);
    List<WanCapacityPlanningThreshold> thresholds = alertIdentifierConfig.getThresholds().stream()
        .map(this::convertToWanCustomThreshold)
        .collect(Collectors.toList());
    AlertIdentifierFilterConfig filterConfig = alertIdentifierConfig.getAlertIdentifierFilterConfig();
    // Without a filter config, the derived config has a null flex search.
    String flexSearch = filterConfig != null ? filterConfig.getFlexString() : null;
    // A null or empty alert name falls back to the label From Alerts, while the alert identifier
    // id and rank carry over as they are.
    String name = StringUtils.isNullOrEmptyString(alertIdentifierConfig.getName()) ? "From Alerts" : alertIdentifierConfig.getName();
    return new WanCapacityPlanningCustomThresholdConfig(alertIdentifierConfig.getAlertIdentifierId(), name, flexSearch, thresholds,
        alertIdentifierConfig.getRank());
  }

  private WanCapacityPlanningThreshold convertToWanCustomThreshold(LabeledAlertThreshold<?> labeledAlertThreshold) {
    ValidationUtils.checkNull(labeledAlertThreshold);
    // For a fractional value, intValue drops the fraction, so 79.9 becomes 79, and the operator is
    // always greater-than-or-equals.
    return new WanCapacityPlanningThreshold(
        convertAlertLabelToSeverity(labeledAlertThreshold.getType()),
        labeledAlertThreshold.getValue().intValue(),
            SeverityComparisonOperator.GREATER_THAN_OR_EQUALS);
  }

  private SeverityType convertAlertLabelToSeverity(DefaultAlertLabel alertLabel){
    ValidationUtils.checkNull(alertLabel);
    // Only INFO, WARNING and CRITICAL are mapped; any other label throws IllegalArgumentException,
    // which propagates out of getThresholdConfigs.
    switch (alertLabel){
      case INFO: return SeverityType.INFO;
      case WARNING: return SeverityType.WARNING;
      case CRITICAL: return SeverityType.CRITICAL;
      default:
        throw new IllegalArgumentException("Unexpected alert label. There is no matching for alert label" + alertLabel);
    }
  }
}
