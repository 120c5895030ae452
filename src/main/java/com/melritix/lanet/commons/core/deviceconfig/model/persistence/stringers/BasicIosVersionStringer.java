/*
 * Converts BasicIosVersion values to and from text. toString uses the value's own toString and
 * fromString uses BasicIosVersion.parse, so callers only ever see ConversionException for text
 * that cannot be parsed.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.commons.domain.device.BasicIosVersion;

import net.jcip.annotations.Immutable;

@Immutable
public class BasicIosVersionStringer implements Stringer<BasicIosVersion> {

  public Class<BasicIosVersion> getType() {
    return BasicIosVersion.class;
  }

  @Override
  public String toString(BasicIosVersion iosVersion) {
    // A null version is refused outright rather than written as a placeholder string.
    if (iosVersion == null) throw new IllegalArgumentException("iosVersion is null");
    return iosVersion.toString();
  }

  @Override
  public BasicIosVersion fromString(String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("string is null");
    try {
      return BasicIosVersion.parse(string);
    } catch (ParseException pe) {
      // The ParseException is kept as the cause, so its detail stays available to callers.
      throw new ConversionException(pe);
    }
  }

}
