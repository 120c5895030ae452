/*
 * Converts IosVersion values to and from text. Output is the value's own toString, and input goes
 * through IosVersion.parse, with parse failures rethrown as ConversionException.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.commons.domain.device.IosVersion;

import net.jcip.annotations.Immutable;

@Immutable
public class IosVersionStringer implements Stringer<IosVersion> {

  public Class<IosVersion> getType() {
    return IosVersion.class;
  }

  @Override
  public String toString(final IosVersion iosVersion) {
    // Null is refused with IllegalArgumentException instead of being given a placeholder string.
    if (iosVersion == null) throw new IllegalArgumentException("iosVersion is null");
    return iosVersion.toString();
  }

  @Override
  public IosVersion fromString(final String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("string is null");
    try {
      return IosVersion.parse(string);
    } catch (ParseException pe) {
      // Wrapping keeps the original ParseException as the cause.
      throw new ConversionException(pe);
    }
  }

}
