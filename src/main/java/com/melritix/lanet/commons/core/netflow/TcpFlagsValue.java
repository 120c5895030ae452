/*
 * Wraps a NetFlow TCP flags value, keeping both the raw short and a per-flag boolean map filled at
 * construction for every TcpFlags constant. The byte constructor widens its argument as unsigned
 * and delegates to the short constructor, which builds the map from bit tests. The EnumMap
 * constructor works the other way, building the short by OR-ing the bits of flags marked true.
 * Equality and hashing use only the short, while isFlagPresent and toString read the map.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.TcpFlags;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A simple immutable wrapper for TcpFlags. Stores a single short netflow tcp
 * flags value.
 */
@Immutable
public final class TcpFlagsValue implements Serializable {

   private final short shortValue;
   /**
    * After any constructor this holds an entry for every TcpFlags constant, so lookups in
    * isFlagPresent and toString find a value for each declared flag.
    */
   private final Map<TcpFlags, Boolean> enumFlagsMap = new EnumMap<>(TcpFlags.class);
   /**
    * Lazily built result of toString; it stays null until the first call.
    */
   private String string;

   public TcpFlagsValue(byte byteValue) {
      // Masking with 0xFF keeps the byte unsigned: byte 0xFF becomes 255 instead of short -1,
      // which would set all sixteen bits.
      this((short) (byteValue & 0xFF));
   }

   @Deprecated
   public TcpFlagsValue(short shortValue) {
      this.shortValue = shortValue;
      for (TcpFlags flag : TcpFlags.values()) {
         // A flag counts as present when any of its bits is set; for example, 0x12 tested against
         // a flag value of 0x02 gives 0x02 > 0, which is true.
         enumFlagsMap.put(flag, (shortValue & flag.getShortValue()) > 0);
      }
   }

   public TcpFlagsValue(EnumMap<TcpFlags, Boolean> tcpFlagsEnumMap) {
      ValidationUtils.checkNull(tcpFlagsEnumMap);
      Short value = 0;
      for (TcpFlags flag : TcpFlags.values()) {
         Boolean flagValue = tcpFlagsEnumMap.get(flag);
         // A flag missing from the argument map is treated as false, so a partial map is accepted.
         if (flagValue == null) {
            flagValue = false;
         }
         enumFlagsMap.put(flag, flagValue);
         if (flagValue) {
            // For example, flags with values 0x02 and 0x10 both marked true give 0x12.
            value = (short) (value | flag.getShortValue());
         }
      }
      this.shortValue = value;
   }

   public short getShortValue() {
      return shortValue;
   }

   public boolean isFlagPresent(TcpFlags tcpFlag) {
      return enumFlagsMap.get(tcpFlag);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      return obj != null && getClass().equals(obj.getClass()) && ((TcpFlagsValue) obj).shortValue == shortValue;
   }

   @Override
   public int hashCode() {
      int hash = 7;
      hash = 67 * hash + shortValue;
      return hash;
   }

   @Override
   public String toString() {
      if (string == null) {
         StringBuilder stringBuilder = new StringBuilder();
         // Names are joined with ", " in TcpFlags declaration order; when no flag is set the
         // result is an empty string.
         for (TcpFlags tcpFlag : TcpFlags.values()) {
            if (enumFlagsMap.get(tcpFlag)) {
               if (stringBuilder.length() > 0) {
                  stringBuilder.append(", ");
               }
               stringBuilder.append(tcpFlag.getDisplayName());
            }
         }
         string = stringBuilder.toString();
      }
      return string;
   }
}
