package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.Map;

/**
 * The adjust max repetition mode.
 */
public enum MaxRepetitionsMode {
   /**
    * Never adjust the max repetition.
    */
   NON_ADJUSTING(0),

   /**
    * Always use the configured max repetition. Adjusts the configured max repetition down when the configured max repetition has too
    * large of a packet size.
    */
   INCREMENT_AND_DECREMENT(1),

   /**
    * Always use the configured max repetition. Adjusts the configured max repetition down when the configured max repetition has too
    * large of a packet size. After a configured interval, attempts to set a larger max repetition value when results are incomplete or a
    * timeout occurs.
    */
   INCREMENT_AND_DECREMENT_WITH_INCREMENT_AFTER_DECREMENT(2),

   /**
    * Always use the configured max repetition. Adjusts the configured max repetition down when the configured max repetition has too
    * large of a packet size. After getting the PDU result with the original and the new maxRepetitions setting, sends asynchronous
    * requests at increased max repetition settings until the data is capped or the configured maxRepetitions is reached
    * (which could cause the polling to time out).
    */
   ASYNC_INCREMENT_AND_DECREMENT(3),

   /**
    * Always use the configured max repetition. Adjusts the configured max repetition down when the configured max repetition has too
    * large of a packet size. After a configured interval, attempt to set a larger max repetition value when results are incomplete or
    * a timeout occurs. After getting the PDU result at the increased settings, sends asynchronous requests at increased max repetition
    * settings until the data is capped or the configured maxRepetitions is reached (which could cause the polling to time out).
    */
   ASYNC_INCREMENT_AND_DECREMENT_WITH_INCREMENT_AFTER_DECREMENT(4);

   /**
    * Keyed by the explicit mode int, not the ordinal, so reordering the constants keeps configured
    * values mapped. Changing a mode's int changes which mode a stored value selects.
    */
   private static final Map<Integer, MaxRepetitionsMode> INTEGER_TO_MAX_REPETITIONS_MODE_MAP;

   static {
      // Two modes with the same int make class initialisation fail, so the clash shows on first
      // use of the enum rather than as a silent overwrite.
      final ImmutableMapBuilder<Integer, MaxRepetitionsMode> integerToMaxRepetitionsModeMapBuilder = new ImmutableMapBuilder<>();
      for (MaxRepetitionsMode mode : MaxRepetitionsMode.values()) {
         MaxRepetitionsMode conflictingMode = integerToMaxRepetitionsModeMapBuilder.put(mode.getModeInt(), mode);
         if (conflictingMode != null) {
            throw new IllegalArgumentException(String
                  .format("Modes %s and %s are configured with the same int value: %s", conflictingMode.name(), mode.name(),
                          mode.getModeInt()));
         }
      }

      INTEGER_TO_MAX_REPETITIONS_MODE_MAP = integerToMaxRepetitionsModeMapBuilder.freeze();
   }

   private final int modeInt;

   MaxRepetitionsMode(final int modeInt) {
      this.modeInt = modeInt;
   }

   public int getModeInt() {
      return modeInt;
   }

   /**
    * Gets the mode from the given mode int value.
    *
    * @param modeInt the mode int value
    * @return the mapped MaxRepetitionsMode. If not mapped, gets the default mode.
    * @see SnmpPollingConstants#DEFAULT_MAX_REPETITIONS_MODE
    */
   public static MaxRepetitionsMode getModeFromIntegerOrDefault(final int modeInt) {
      // Any unmapped int, such as -1 or 5, falls back to the default mode rather than failing.
      MaxRepetitionsMode mode = INTEGER_TO_MAX_REPETITIONS_MODE_MAP.get(modeInt);

      if (mode == null) {
         mode = SnmpPollingConstants.DEFAULT_MAX_REPETITIONS_MODE;
      }

      return mode;
   }
}
