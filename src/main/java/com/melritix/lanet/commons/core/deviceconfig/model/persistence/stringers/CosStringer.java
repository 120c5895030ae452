/*
 * Converts a Cos to and from the decimal text of its integer value. A shared IntegerStringer
 * handles the number, and the Cos constructor wraps it on the way in.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;

public class CosStringer implements Stringer<Cos> {

  /**
   * Raw cast to Stringer<Integer>; this one static instance is shared by every CosStringer.
   */
  private static final Stringer<Integer> INTEGER_STRINGER = (Stringer) new IntegerStringer();

  public Class<Cos> getType() {
    return Cos.class;
  }

  @Override
  public String toString(final Cos object) {
    ValidationUtils.checkNull(object);
    return INTEGER_STRINGER.toString(object.getValue());
  }

  @Override
  public Cos fromString(final String string) throws ConversionException {
    ValidationUtils.checkNull(string);
    try {
      // An IllegalArgumentException from either the integer parse or the Cos constructor becomes a
      // ConversionException. Other exception types pass through unchanged.
      return new Cos(INTEGER_STRINGER.fromString(string));
    } catch (IllegalArgumentException iae) {
      throw new ConversionException(iae);
    }
  }

}
