/*
 * Routes both conversion directions through the converter the subclass supplies. Null is returned
 * before the converter is reached, so converters never see null, and an output value counts as
 * valid whenever it is non-null.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

public abstract class BasicQueryParameter<T, U> extends QueryParameter<T, U> {

  public BasicQueryParameter(T inputParameter, U defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  /**
   * May be called on every conversion, so implementations should return the same converter each
   * time.
   */
  protected abstract ParameterConverter<T, U> getConverter();

  @Override
  protected T convertToInputType(U value) {
    if (value == null) {
      return null;
    }
    return getConverter().convertOutputToInput(value);
  }

  @Override
  protected U convertToOutputType(T value) {
    if (value == null) {
      return null;
    }
    return getConverter().convertInputToOutput(value);
  }

  @Override
  protected boolean isValid(U value) {
    return value != null;
  }
}
