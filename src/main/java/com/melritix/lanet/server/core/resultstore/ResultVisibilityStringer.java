/*
 * Converts ResultVisibility to and from "public" and "private". Null or unrecognised input in
 * either direction becomes private, so a missing value can only narrow visibility, never widen it.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

public class ResultVisibilityStringer implements Stringer<ResultVisibility> {
  private static final String VISIBILITY_PUBLIC_JSON = "public";
  private static final String VISIBILITY_PRIVATE_JSON = "private";

  public Class<ResultVisibility> getType() {
    return ResultVisibility.class;
  }

  @Override
  public String toString(ResultVisibility t) {
    if (t == null) {
      return VISIBILITY_PRIVATE_JSON;
    }
    switch (t) {
      case PRIVATE:
        return VISIBILITY_PRIVATE_JSON;
      case PUBLIC:
        return VISIBILITY_PUBLIC_JSON;
      default:
        return VISIBILITY_PRIVATE_JSON;
    }
  }

  @Override
  public ResultVisibility fromString(String s) throws ConversionException {
    if (s == null) {
      return ResultVisibility.PRIVATE;
    }
    // Only "public", in any case, yields PUBLIC. "private", "" or "shared" all give PRIVATE, so
    // this method never throws.
    if (VISIBILITY_PUBLIC_JSON.equalsIgnoreCase(s)) { // case insensitive
      return ResultVisibility.PUBLIC;
    } else { // Default to private visibility if neither public or private given
      return ResultVisibility.PRIVATE;
    }
  }
}
