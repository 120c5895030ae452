/*
 * Contract for drill-down definitions: turn supplied inputs of type R into the alert's display
 * source field T.
 */
package com.melritix.lanet.server.core.alerts2.drilldown;

import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AbstractAlertDisplaySourceField;

import java.util.function.Supplier;

public interface AlertDrilldownDefinition<T extends AbstractAlertDisplaySourceField, R> {
  T extractDrilldownSourceField(Supplier<R> requiredFieldsSupplier);
}
