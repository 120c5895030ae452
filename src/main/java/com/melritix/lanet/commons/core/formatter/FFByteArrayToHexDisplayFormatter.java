/*
 * Shows the bytes of an FFByteArray as lower-case hex pairs separated by spaces after a "0x"
 * prefix. Other non-null values pass through toString, and null or an empty array shows "--".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFByteArray;

import java.util.Locale;

public class FFByteArrayToHexDisplayFormatter implements DisplayFormatter {

  public FFByteArrayToHexDisplayFormatter() {
  }

  private String toTwoDigitHexString(byte byteValue) {
    // Masking with 0xFF reads the byte as unsigned, so -1 becomes 255 and prints "ff" instead of a
    // negative number; a single digit gets a leading zero, so 10 prints "0a".
    int integer = byteValue & 0xFF;
    String hexString = Integer.toString(integer, 16);
    if (hexString.length() < 2) {
      hexString = "0" + hexString;
    }
    return hexString;
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value instanceof FFByteArray) {
      byte[] byteArray = ((FFByteArray)value).getByteValue();
      int length = byteArray.length;
      if (length > 0) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < length; i++) {
          byte byteValue = byteArray[i];
          String byteHexString = toTwoDigitHexString(byteValue);
          if (hexString.length() > 0) {
            hexString.append(" ");
          }
          hexString.append(byteHexString);
        }
        hexString.insert(0, "0x"); // Prepend hex sign
        return hexString.toString();
      }
    } else {
      if (value != null) {
        return value.toString();
      }
    }
    return "--";
  }
}
