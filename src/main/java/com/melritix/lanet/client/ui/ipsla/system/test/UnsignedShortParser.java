/*
 * Parses a string as an unsigned short through IpSlaSystemTestParsers and can also reject zero,
 * throwing OutOfBoundsException when zero is disallowed.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.StringParser;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.OutOfBoundsException;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UnsignedShortParser implements StringParser<Integer> {

  private final boolean supportZero;


  /**
   * Zero is accepted by default.
   */
  public UnsignedShortParser() {
    supportZero = true;
  }

  public UnsignedShortParser(boolean supportZero) {
    this.supportZero = supportZero;
  }

  @Override
  public Integer parse(String string) throws Exception {
    int value = IpSlaSystemTestParsers.parseUnsignedShort(string);

    // Only the zero case is checked here; every other outcome, including exceptions, comes from
    // parseUnsignedShort.
    if (value == 0 && !supportZero) {
      throw new OutOfBoundsException("Zero value not supported");
    }

    return value;
  }

}
