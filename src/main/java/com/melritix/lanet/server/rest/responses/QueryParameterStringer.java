/*
 * Converts QueryParameterType values to and from their string form by delegating to getStringValue
 * and QueryParameterType.fromStringValue.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

public class QueryParameterStringer implements Stringer<QueryParameterType> {

  public Class<QueryParameterType> getType() {
    return QueryParameterType.class;
  }

  @Override
  public String toString(QueryParameterType t) {
    return t.getStringValue();
  }

  @Override
  public QueryParameterType fromString(String s) throws ConversionException {
    QueryParameterType<?> queryParameterType = QueryParameterType.fromStringValue(s);
    // A null lookup result means no type matched the string, which is reported as a
    // ConversionException instead of being returned as null.
    if (queryParameterType != null) {
      return queryParameterType;
    } else {
      throw new ConversionException("Could not find a QueryParameterType<?> based on the Parameter Class");
    }
  }

}
