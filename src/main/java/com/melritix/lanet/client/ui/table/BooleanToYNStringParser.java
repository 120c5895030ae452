/*
 * Maps a Boolean to "Y" or "N", and maps null to the placeholder string passed to the constructor,
 * which is checked with checkNull there.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

public class BooleanToYNStringParser implements ToStringParser<Boolean> {
   private final String nullValueString;

   public BooleanToYNStringParser(String nullValueString) {
      ValidationUtils.checkNull(nullValueString);
      this.nullValueString = nullValueString;
   }

   @Override
   public String getNullValueString() {
      return nullValueString;
   }

   @Override
   public String parse(Boolean value) throws Exception {
      if (value==null) {
         return getNullValueString();
      } else if (value) {
         return "Y";
      } else {
         return "N";
      }
   }
}
