/*
 * Checks entity status results for device-down alerts whose severity ranks before INFO in the
 * alert labels' ordering, using a shared predicate over each contributing alert's origin event.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.function.Predicate;

public class EntityStatusResultUtils {
  /**
   * Severe means the origin event's severity compares less than INFO; INFO itself and anything
   * ordered after it are not severe.
   */
  public static final Predicate<AlertDto<?>> SEVERE_ALERT_PREDICATE = (alert) -> alert.getOriginEvent().getSeverity().compareTo(DefaultAlertLabel.INFO) < 0;

  private EntityStatusResultUtils() {
  }

  public static boolean containsDeviceDownAlert(EntityStatusResult<?> result) {
    ValidationUtils.checkNull(result);
    return containsSevereAlertType(result, AlertIdentifierType.DEVICE_DOWN);
  }

  private static boolean containsSevereAlertType(EntityStatusResult<?> result, AlertIdentifierType type) {
    ValidationUtils.checkNull(result);
    ValidationUtils.checkNull(type);
    // True on the first alert that matches both the type and the severity; false for a result with
    // no contributing alerts.
    return result.getContributingAlerts().stream().anyMatch((alertDto) -> type.equals(alertDto.getType()) && SEVERE_ALERT_PREDICATE.test(alertDto));
  }
}
