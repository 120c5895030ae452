/*
 * Converts a DiscardClass to and from the text of its integer value. The number itself is
 * formatted and parsed by a shared IntegerStringer, and the DiscardClass constructor wraps the
 * parsed number.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClass;

public class DiscardClassStringer implements Stringer<DiscardClass> {

  /**
   * Raw cast to Stringer<Integer>; a single static instance serves every DiscardClassStringer.
   */
  private static final Stringer<Integer> INTEGER_STRINGER = (Stringer) new IntegerStringer();

  public Class<DiscardClass> getType() {
    return DiscardClass.class;
  }

  @Override
  public String toString(final DiscardClass object) {
    ValidationUtils.checkNull(object);
    return INTEGER_STRINGER.toString(object.getValue());
  }

  @Override
  public DiscardClass fromString(final String string) throws ConversionException {
    ValidationUtils.checkNull(string);
    try {
      // Only IllegalArgumentException is converted, whether it comes from the integer parse or
      // from the DiscardClass constructor. Any other exception escapes as it is.
      return new DiscardClass(INTEGER_STRINGER.fromString(string));
    } catch (IllegalArgumentException iae) {
      throw new ConversionException(iae);
    }
  }

}
