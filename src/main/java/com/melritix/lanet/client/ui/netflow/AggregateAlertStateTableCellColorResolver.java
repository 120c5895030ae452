/*
 * Colors every table cell from one aggregate alert state and ignores the cell's own value. Callers
 * register trackers here, which are forwarded to an internal aggregate tracker. Each color request
 * recomputes the aggregate state and maps it through the shared cell color mapping. States with no
 * mapping fall back to the default table colors.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;

import java.awt.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateAlertStateTableCellColorResolver<T> implements TableCellColorResolver<T> {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The mapping is shared and may be handed to many resolvers. This class never changes it.
   */
  private final AlertStateTableCellColorMapping alertStateColorMapping;
  /**
   * Owned by this resolver and created in the constructor, so every registered tracker feeds this
   * single aggregate.
   */
  private final AggregateAlertStateTracker aggregateAlertStateTracker;

  public AggregateAlertStateTableCellColorResolver(final AlertStateTableCellColorMapping alertStateColorMapping) {
    ValidationUtils.checkNull(alertStateColorMapping);

    this.alertStateColorMapping = alertStateColorMapping;

    aggregateAlertStateTracker = new AggregateAlertStateTracker();
  }

  public AggregateAlertStateTracker getAggregateAlertStateTracker() {
    return aggregateAlertStateTracker;
  }

  public AlertState getAggregateAlertState() {
    return aggregateAlertStateTracker.getAlertState();
  }

  @Override
  public Color getBackgroundColor(final Object value, final boolean isSelected) {
    return alertStateColorMapping.getBackgroundColor(getAggregateAlertState(), isSelected);
  }

  @Override
  public Color getForegroundColor(final Object value, final boolean isSelected) {
    return alertStateColorMapping.getForegroundColor(getAggregateAlertState(), isSelected);
  }

  public void registerAlertStateTracker(final AlertStateTracker alertStateTracker) {
    aggregateAlertStateTracker.registerAlertStateTracker(alertStateTracker);
  }

  @Override
  public void release() {
  }

}
