package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import net.jcip.annotations.Immutable;

/** Describes information about a data type value for flow path analysis. */
@Immutable
public class FlowPathAnalysisDataTypeDescriptor implements Labeled {

  /**
   * All fields are final and set once in the constructor.
   */
  private final InfoElementId infoElementId;
  private final String displayName;
  /**
   * This field is optional. A null value means the data type has no alert trigger.
   */
  private final Triggers alertTrigger;
  /**
   * This is a plain flag taken as given and is not derived from the other fields.
   */
  private final boolean dropStatistic;
  private final DataTypeFormatterDescriptor formatterDescriptor;

  /**
   * Constructs an instance.
   *
   * @param infoElementId the required {@link InfoElementId} for this data type
   * @param displayName the required display name
   * @param alertTrigger the {@link Triggers} for this data type. may be {@code null}.
   * @param isDropStatistic {@code true} if this data type is a drop statistic, and {@code false}
   *     otherwise
   * @param formatterDescriptor the required {@link DataTypeFormatterDescriptor}
   */
  public FlowPathAnalysisDataTypeDescriptor(
      final InfoElementId infoElementId,
      final String displayName,
      final Triggers alertTrigger,
      final boolean isDropStatistic,
      final DataTypeFormatterDescriptor formatterDescriptor) {
    // alertTrigger is the only reference argument left unchecked, because null is a valid "no
    // trigger" value.
    ValidationUtils.checkNull(infoElementId);
    ValidationUtils.checkNull(displayName);
    ValidationUtils.checkNull(formatterDescriptor);
    this.infoElementId = infoElementId;
    this.displayName = displayName;
    this.alertTrigger = alertTrigger;
    this.dropStatistic = isDropStatistic;
    this.formatterDescriptor = formatterDescriptor;
  }

  /**
   * Returns this descriptor's {@link InfoElementId}.
   *
   * @return the {@link InfoElementId}
   */
  public InfoElementId getInfoElementId() {
    return infoElementId;
  }

  /**
   * Returns this descriptor's display name.
   *
   * @return the display name
   */
  @Override
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Indicates whether or not this descriptor has an {@link Triggers alert trigger}.
   *
   * @return {@code true} if an alert trigger is set for this descriptor, and {@code false}
   *     otherwise
   */
  public boolean hasAlertTrigger() {
    // Callers should test this before using getAlertTrigger(), which returns null when there is no
    // trigger.
    return (alertTrigger != null);
  }

  /**
   * Returns this descriptor's {@link Triggers alert trigger}, or {@code null} if none exists.
   *
   * @return the {@link Triggers alert trigger}, or {@code null} if none exists.
   */
  public Triggers getAlertTrigger() {
    // This may return null. Use hasAlertTrigger() to tell the two cases apart.
    return alertTrigger;
  }

  /**
   * Returns the {@code isDropStatistic} value passed into the constructor for this descriptor.
   *
   * @return the {@code isDropStatistic} value passed into the constructor
   */
  public boolean isDropStatistic() {
    return dropStatistic;
  }

  /**
   * Returns this descriptor's {@link DataTypeFormatterDescriptor}.
   *
   * @return the {@link DataTypeFormatterDescriptor}
   */
  public DataTypeFormatterDescriptor getFormatterDescriptor() {
    // This is never null because the constructor rejects a null descriptor.
    return formatterDescriptor;
  }
}
