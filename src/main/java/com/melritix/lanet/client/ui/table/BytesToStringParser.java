/*
 * Formats a byte count with NFResources.formatBytes, checking for null first so that a missing
 * value shows the placeholder given at construction instead of reaching the formatter.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

public class BytesToStringParser implements ToStringParser<Long> {
   private final String nullValueString;

   public BytesToStringParser(String nullValueString) {
      ValidationUtils.checkNull(nullValueString);
      this.nullValueString = nullValueString;
   }

   @Override
   public String getNullValueString() {
      return nullValueString;
   }

   @Override
    public String parse(Long value) throws Exception {
        if (value == null) {
        return getNullValueString();
        }

        return NFResources.formatBytes(value);
    }
}
