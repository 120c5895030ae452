/*
 * Pairs a pivot key of any type with the TotalDataSortBy value it pivots on, both fixed at
 * construction; subclasses choose the key type. Neither value is checked for null.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

public abstract class DashboardWidgetPivotPair<T> {
  private final T pivotKey;
  private final TotalDataSortBy pivotValue;

  public DashboardWidgetPivotPair(T pivotKey, TotalDataSortBy pivotValue) {
    this.pivotKey = pivotKey;
    this.pivotValue = pivotValue;
  }

  public T getPivotKey() {
    return pivotKey;
  }

  public TotalDataSortBy getPivotValue() {
    return pivotValue;
  }

}
