/*
 * Converts a Qos to and from the text of its integer value. A shared IntegerStringer parses and
 * formats the number, and the Qos constructor wraps the parsed number.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Qos;

public class QosStringer implements Stringer<Qos> {

  /**
   * Raw cast to Stringer<Integer>; a single static instance is shared by all QosStringer objects.
   */
  private static final Stringer<Integer> INTEGER_STRINGER = (Stringer) new IntegerStringer();

  public Class<Qos> getType() {
    return Qos.class;
  }

  @Override
  public String toString(final Qos object) {
    ValidationUtils.checkNull(object);
    return INTEGER_STRINGER.toString(object.getValue());
  }

  @Override
  public Qos fromString(final String string) throws ConversionException {
    ValidationUtils.checkNull(string);
    try {
      // IllegalArgumentException from the parse or from the Qos constructor is rewrapped; any
      // other exception propagates as thrown.
      return new Qos(INTEGER_STRINGER.fromString(string));
    } catch (IllegalArgumentException iae) {
      throw new ConversionException(iae);
    }
  }

}
