/*
 * Shows the byte value of any FlexFlowFieldValue as upper-case hex after "0x", and "-" for other
 * input.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.util.Locale;

public class HexadecimalDisplayFormatter implements DisplayFormatter {

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>)value;
      final byte[] ffBytes = ffValue.getByteValue();
      final StringBuilder stringBuilder = new StringBuilder("0x");
      for (final byte byteValue : ffBytes) {
        // Each byte is written as two digits followed by a space, so bytes 10 and -1 give "0x0A FF
        // " and an empty array gives "0x".
        stringBuilder.append(String.format("%02X ", byteValue));
      }
      return stringBuilder.toString();
    } else {
      return "-";
    }
  }
}
