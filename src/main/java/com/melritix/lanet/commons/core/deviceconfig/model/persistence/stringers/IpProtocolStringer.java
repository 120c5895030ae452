/*
 * Converts an IpProtocol to and from the text of its integer value. The number is handled by a
 * shared IntegerStringer, and the IpProtocol constructor builds the value from the parsed int.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

import net.jcip.annotations.Immutable;

@Immutable
public class IpProtocolStringer implements Stringer<IpProtocol> {

  /**
   * Raw cast to Stringer<Integer>; one static instance is shared by every IpProtocolStringer.
   */
  private static final Stringer<Integer> INTEGER_STRINGER = (Stringer) new IntegerStringer();

  public Class<IpProtocol> getType() {
    return IpProtocol.class;
  }

  @Override
  public String toString(final IpProtocol object) {
    if (object == null) throw new IllegalArgumentException("object is null");
    return INTEGER_STRINGER.toString(object.getValue());
  }

  @Override
  public IpProtocol fromString(final String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("string is null");
    try {
      // The parsed Integer is unboxed to an int for the constructor. An IllegalArgumentException
      // from the parse or the constructor becomes a ConversionException.
      return new IpProtocol((INTEGER_STRINGER.fromString(string).intValue()));
    } catch (IllegalArgumentException iae) {
      throw new ConversionException(iae);
    }
  }

}
