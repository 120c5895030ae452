/*
 * Converts an Ipv4Subnet to text with its format method and parses text back through an
 * Ip4vSubnetStringParser, turning any parsing failure into ConversionException.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.Ip4vSubnetStringParser;

public class Ipv4SubnetStringer implements Stringer<Ipv4Subnet> {

  /**
   * Each Ipv4SubnetStringer creates its own parser instance rather than sharing a static one.
   */
  private final Ip4vSubnetStringParser parser = new Ip4vSubnetStringParser();

  public Class<Ipv4Subnet> getType() {
    return Ipv4Subnet.class;
  }

  @Override
  public String toString(final Ipv4Subnet t) {
    ValidationUtils.checkNull(t);
    return t.format();
  }

  @Override
  public Ipv4Subnet fromString(final String s) throws ConversionException {
    // No null check is made before parsing. Any Exception, runtime ones included, is wrapped as
    // ConversionException, so whatever the parser throws for null also surfaces that way.
    try {
      return parser.parse(s);
    } catch (Exception e) {
      throw new ConversionException(e);
    }
  }
}
