/*
 * Passes a ComposedFilter through unchanged in both directions. Only null is invalid.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.commons.core.filter.ComposedFilter;

public class ComposedFilterParameter extends QueryParameter<ComposedFilter, ComposedFilter> {
  public ComposedFilterParameter(ComposedFilter inputParameter, ComposedFilter defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  public String getDisplayValue() {
    // The display value is read from the raw input rather than the validated value, so a default
    // alone gives null here even when it is valid.
    ComposedFilter inputParameter = getInputParameter();
    return (inputParameter != null) ? inputParameter.getFlexSearchString() : null;
  }

  @Override
  protected ComposedFilter convertToInputType(ComposedFilter value) {
    return value;
  }

  @Override
  protected ComposedFilter convertToOutputType(ComposedFilter value) {
    return value;
  }

  @Override
  protected boolean isValid(ComposedFilter value) {
    return value != null;
  }
}
