/*
 * Shows a byte flow direction code as the display name of the matching NFDataDirection. It falls
 * back to the null value string both for null and for codes with no matching direction. Equality
 * and the hash code depend only on that placeholder string, so two parsers built with the same
 * placeholder are equal.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

public class ByteNFDataDirectionToStringParser implements ToStringParser<Byte> {

   private final String nullValueString;

   public ByteNFDataDirectionToStringParser(String nullValueString) {
      ValidationUtils.checkNull(nullValueString);
      this.nullValueString = nullValueString;
   }

   @Override
   public String getNullValueString() {
      return nullValueString;
   }

   @Override
   public String parse(Byte value) throws Exception {
      if (value!=null) {
         NFDataDirection direction = NFDataDirection.getEnumFromFlowValue(value);
         if (direction!=null) {
            return direction.getDisplayName();
         }
      }
      return getNullValueString();
   }

   @Override
   public boolean equals(Object obj) {
      // Requires an exact class match, so an instance of a subclass never equals an instance of
      // this class.
      if (obj==null || !getClass().equals(obj.getClass())) {
         return false;
      }

      ByteNFDataDirectionToStringParser other = (ByteNFDataDirectionToStringParser) obj;
      return getNullValueString().equals(other.getNullValueString());
   }

   @Override
   public int hashCode() {
      int hash = 5;
      // Hashes the same field that equals compares, which keeps the hash codes of equal parsers
      // equal.
      hash = 11 * hash + (this.nullValueString != null ? this.nullValueString.hashCode() : 0);
      return hash;
   }
}
