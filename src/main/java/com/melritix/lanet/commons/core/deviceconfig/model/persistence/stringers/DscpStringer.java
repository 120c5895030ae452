/*
 * Converts a Dscp to and from the text of its integer value. Parsing looks the number up among the
 * existing Dscp values instead of building a new object, so only values already in that collection
 * can come back.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import net.jcip.annotations.Immutable;

@Immutable
public class DscpStringer implements Stringer<Dscp> {

  /**
   * Raw cast to Stringer<Integer>; one static instance is shared by all DscpStringer objects.
   */
  private static final Stringer<Integer> INTEGER_STRINGER = (Stringer) new IntegerStringer();

  public Class<Dscp> getType() {
    return Dscp.class;
  }

  @Override
  public String toString(final Dscp object) {
    if (object == null) throw new IllegalArgumentException("object is null");
    return INTEGER_STRINGER.toString(object.getValue());
  }

  @Override
  public Dscp fromString(final String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("string is null");
    try {
      // The parsed integer is the lookup key into Dscp.values(). Only IllegalArgumentException
      // thrown during this step is rewrapped as ConversionException.
      return Dscp.values().get(INTEGER_STRINGER.fromString(string));
    } catch (IllegalArgumentException iae) {
      throw new ConversionException(iae);
    }
  }

}
