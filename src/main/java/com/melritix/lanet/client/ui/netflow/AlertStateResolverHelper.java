package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertStateResolverHelper {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final List<Class<?>> NUMBER_CLASS_PRIORITY;

  static {
    // It is possible that we can be dealing with different types of number classes between the
    // threshold value and the current value and in the case of comparing two number classes, we
    // need a way to disambiguate the type of number class to use for comparison so that the
    // precision is preserved.
    // We will use the following class priority list where a lower index means lower precision and
    // a higher index means higher precision
    final List<Class<?>> numberClassPriority = new ArrayList<Class<?>>();
    numberClassPriority.add(Byte.class);
    numberClassPriority.add(Short.class);
    numberClassPriority.add(Integer.class);
    numberClassPriority.add(Long.class);
    numberClassPriority.add(Float.class);
    numberClassPriority.add(Double.class);
    // Classes missing from this list get index -1 from indexOf and lose to any listed class.
    // UnsignedInteger is ranked as Long.
    NUMBER_CLASS_PRIORITY = Collections.unmodifiableList(numberClassPriority);
  }

  private final Map<TriggerId, TriggerConfig> triggerConfigMap;
  private final Map<TriggerId, Boolean> triggerDropStatisticMap;
  private final Map<TriggerId, ComparisonFunction> triggerComparisonFunctionMap;

  private final AlertsManagerService alertManager;
  private final TriggerConfigListener alertTriggerConfigListener;

  private volatile boolean released = false;

  /**
   * @param triggerConfigMap A map from trigger IDs to a current trigger configuration for the
   *          trigger IDs, or null or empty if none are monitored.
   * @param triggerDropStatisticMap A map from trigger IDs to a boolean which indicates whether
   *          crossing the trigger should be flagged as a "drop statistic" or a "threshold crossing
   *          alert" (TCA). The map must have the same number of elements as triggerConfigMap.
   *          The value is true if crossing the threshold is flagged as a drop statistic and the
   *          value is false if crossing the threshold is flagged as a threshold crossing alert.
   *          This may be null or empty if there are no triggers to monitor.
   */
  public AlertStateResolverHelper(final Map<TriggerId, TriggerConfig> triggerConfigMap, final Map<TriggerId, ComparisonFunction> triggerComparisonFunctionMap, final Map<TriggerId, Boolean> triggerDropStatisticMap, final AlertsManagerService alertManager) {
    ValidationUtils.checkNull(alertManager);

    // Rejects three cases: both maps given with different sizes, a non-empty drop map with no
    // config map, and a non-empty config map with no drop map. Null and empty count as the same.
    // The comparison function map is not checked.
    if (((triggerConfigMap != null) && (triggerDropStatisticMap != null) && (triggerConfigMap.size() != triggerDropStatisticMap.size())) || ((triggerConfigMap == null) && (triggerDropStatisticMap != null) && (triggerDropStatisticMap.size() > 0)) || ((triggerConfigMap != null) && (triggerConfigMap.size() > 0) && (triggerDropStatisticMap == null))) {
      throw new IllegalArgumentException("triggerConfigMap and triggerDropStatisticsMap do not have the same number of elements");
    }

    if ((triggerConfigMap == null) || triggerConfigMap.isEmpty()) {
      this.triggerConfigMap = Collections.emptyMap();
    } else {
      // A concurrent map because the listener replaces entries while getAlertState reads them. Its
      // key set is fixed here.
      this.triggerConfigMap = new ConcurrentHashMap<TriggerId, TriggerConfig>(triggerConfigMap);
    }
    if ((triggerComparisonFunctionMap == null) || triggerComparisonFunctionMap.isEmpty()) {
      this.triggerComparisonFunctionMap = Collections.emptyMap();
    } else {
      this.triggerComparisonFunctionMap = Collections.unmodifiableMap(new HashMap<TriggerId, ComparisonFunction>(triggerComparisonFunctionMap));
    }
    if ((triggerDropStatisticMap == null) || triggerDropStatisticMap.isEmpty()) {
      this.triggerDropStatisticMap = Collections.emptyMap();
    } else {
      this.triggerDropStatisticMap = CollectionUtils.toImmutableMap(triggerDropStatisticMap);
    }

    this.alertManager = alertManager;
    this.alertTriggerConfigListener = new AlertTriggerConfigListener();
    // Registered at construction. release() must be called to unregister it.
    this.alertManager.addTriggerConfigListener(this.alertTriggerConfigListener);
  }

  /**
   * Picks the wider class. For example, an Integer threshold of 5 and a Double value of 4.7
   * compare as 4.7 against 5.0 rather than 4 against 5. On a tie, including both unlisted (-1),
   * the value's class is returned.
   */
  private Class<?> getNormalizedValueClass(final Number thresholdValue, final Number value) {
    final Class<?> thresholdValueClass = (thresholdValue instanceof UnsignedInteger) ? Long.class : thresholdValue.getClass();
    final int thresholdPriority = NUMBER_CLASS_PRIORITY.indexOf(thresholdValueClass);

    final Class<?> valueClass = (value instanceof UnsignedInteger) ? Long.class : value.getClass();
    final int valuePriority = NUMBER_CLASS_PRIORITY.indexOf(valueClass);

    // We return whichever number class has higher precision and set this as the precision for doing
    // our comparison
    if (thresholdPriority > valuePriority) {
      return thresholdValueClass;
    } else if (thresholdPriority < valuePriority) {
      return valueClass;
    } else // Priority of both's are equal; thus, it doesn't matter
    {
      return valueClass;
    }
  }

  /**
   * @return true if the value crosses the threshold according to the comparison function. Without a
   *         threshold, a numeric value triggers when it is greater than zero. Returns false if the
   *         value or the comparison function is null, or if the comparison fails.
   */
  private <T extends Comparable<T>> boolean isThresholdTriggered(final ComparisonFunction comparisonFunction, final T thresholdValue, final T value) {
    if ((value == null) || (comparisonFunction == null)) {
      return false;
    }
    // With no threshold, a Number not listed here falls through to the comparison below with a
    // null threshold.
    if ((thresholdValue == null) && (value instanceof Number)) {
      if (value instanceof Byte) {
        return (((Number) value).byteValue() > 0);
      } else if (value instanceof Short) {
        return (((Number) value).shortValue() > 0);
      } else if (value instanceof Integer) {
        return (((Number) value).intValue() > 0);
      } else if (value instanceof UnsignedInteger) {
        return (((Number) value).longValue() > 0L);
      } else if (value instanceof Long) {
        return (((Number) value).longValue() > 0L);
      } else if (value instanceof Float) {
        return (((Number) value).floatValue() > 0F);
      } else if (value instanceof Double) {
        return (((Number) value).doubleValue() > 0D);
      }
    }
    try {
      if ((thresholdValue instanceof Number) && (value instanceof Number)) {
        final Class<?> evaluationNumberClass = this.getNormalizedValueClass((Number) thresholdValue, (Number) value);
        if (evaluationNumberClass.equals(Byte.class)) {
          // The value is always the first argument and the threshold the second.
          return comparisonFunction.evaluate(((Number) value).byteValue(), ((Number) thresholdValue).byteValue());
        } else if (evaluationNumberClass.equals(Short.class)) {
          return comparisonFunction.evaluate(((Number) value).shortValue(), ((Number) thresholdValue).shortValue());
        } else if (evaluationNumberClass.equals(Integer.class)) {
          return comparisonFunction.evaluate(((Number) value).intValue(), ((Number) thresholdValue).intValue());
        } else if (evaluationNumberClass.equals(Long.class)) {
          // An Integer threshold of 100 against a Long value of 5,000,000,000 is compared as long,
          // so the value does not wrap as int.
          return comparisonFunction.evaluate(((Number) value).longValue(), ((Number) thresholdValue).longValue());
        } else if (evaluationNumberClass.equals(Float.class)) {
          return comparisonFunction.evaluate(((Number) value).floatValue(), ((Number) thresholdValue).floatValue());
        } else if (evaluationNumberClass.equals(Double.class)) {
          return comparisonFunction.evaluate(((Number) value).doubleValue(), ((Number) thresholdValue).doubleValue());
        }
      }
      // Non-numeric values, and classes matching no branch above, are compared as the original
      // objects.
      return comparisonFunction.evaluate(value, thresholdValue);
    } catch (final Exception e) {
      LOGGER.error("An exception occurred while comparing " + thresholdValue + " with " + value, e);
      return false;
    }
  }

  public boolean isTriggerEnabled(final TriggerId triggerId) {
    ValidationUtils.checkNull(triggerId);
    final TriggerConfig triggerConfig = triggerConfigMap.get(triggerId);
    if (triggerConfig != null) {
      return triggerConfig.isEnabled();
    }
    return false;
  }

  public <T extends Comparable<T>> AlertState getAlertState(final TriggerId triggerId, final T value) {
    ValidationUtils.checkNull(triggerId);
    // Dispatch happens before the config lookup, and the range's end value re-enters this method.
    if (value instanceof ValueRange) {
      // Use the end of the range for our value
      return getAlertStateForRange(triggerId, (ValueRange) value);
    }
    final TriggerConfig triggerConfig = triggerConfigMap.get(triggerId);
    // An unknown or disabled trigger, or a null value, gives UNKNOWN rather than OK.
    if ((triggerConfig == null) || !triggerConfig.isEnabled() || (value == null)) {
      return AlertState.UNKNOWN;
    }
    // Unchecked cast. The runtime class may differ from the value's, and isThresholdTriggered
    // normalizes mixed Number classes.
    T thresholdValue = (T) triggerConfig.getThresholdValue();
    if (Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE.getId().equals(triggerId) && (thresholdValue != null)) {
      // Convert the threshold from kbps to the byte rate used by the application
      thresholdValue = (T) Double.valueOf(NFUtils.convertKbpsToBytesRate(((Number) thresholdValue).longValue()));
    }
    // The Boolean is unboxed, so every enabled trigger reaching here needs an entry in the drop
    // map.
    final boolean isDropStatistic = triggerDropStatisticMap.get(triggerId);
    // With no comparison function, isThresholdTriggered returns false and the state is OK.
    final ComparisonFunction comparisonFunction = triggerComparisonFunctionMap.get(triggerId);
    if (isThresholdTriggered(comparisonFunction, thresholdValue, value)) {
      return isDropStatistic ? AlertState.DROP_STATISTIC : AlertState.ALERT_STATISTIC;
    } else {
      return AlertState.OK;
    }
  }

  public <T extends Comparable<T>, V extends ValueRange<T>> AlertState getAlertStateForRange(final TriggerId triggerId, final V valueRange) {
    if (valueRange != null) {
      // Use the end of the range for our value
      final T value = valueRange.getEnd();
      return getAlertState(triggerId, value);
    }
    return AlertState.UNKNOWN;
  }

  /**
   * Release any resources held by this helper.
   */
  public void release() {
    // A repeat call does nothing, so the listener is removed at most once.
    if (!released) {
      released = true;
      alertManager.removeTriggerConfigListener(alertTriggerConfigListener);
    }
  }

  private class AlertTriggerConfigListener implements TriggerConfigListener {

    @Override
    public void triggerConfigEvent(final TriggerConfigEvent event) {
      // When the trigger config is updated over the client/server we assume it is not null
      final TriggerConfig triggerConfig = event.getTriggerConfig();
      // Only triggers known at construction are updated, and new trigger IDs are ignored. When the
      // map is the empty map, containsKey is false and no put happens.
      if (triggerConfigMap.containsKey(triggerConfig.getId())) {
        triggerConfigMap.put(triggerConfig.getId(), triggerConfig);
      }
    }
  }
}
