/*
 * Immutable record of one maxRepetitions attempt: the value started from, the value used, the OIDs
 * polled and whether the response was capped. The direction of change is computed once at
 * construction.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.snmp4j.smi.OID;

/**
 * The max repetitions result.
 */
@Immutable
public final class MaxRepetitionsResult {
   /**
    * The value the attempt started from; it is compared with newMaxRepetitions to fix changeState.
    */
   private final int oldMaxRepetitions;
   private final int newMaxRepetitions;
   private final ChangeState changeState;
   private final ImmutableList<OID> polledOids;
   private final boolean dataCapped;

   /**
    * New max repetitions result.
    *
    * @param oldMaxRepetitions the old max repetitions
    * @param newMaxRepetitions the new max repetitions
    * @param polledOids the polled oids
    * @param isDataCapped is data capped
    */
   public MaxRepetitionsResult(final int oldMaxRepetitions, final int newMaxRepetitions, final List<OID> polledOids,
                               final boolean isDataCapped) {
      // A null polledOids is rejected before conversion to an immutable list.
      ValidationUtils.checkNull(polledOids);

      this.oldMaxRepetitions = oldMaxRepetitions;
      this.newMaxRepetitions = newMaxRepetitions;
      this.changeState = getChangeState(oldMaxRepetitions, newMaxRepetitions);
      this.polledOids = CollectionUtils.toImmutableList(polledOids);
      this.dataCapped = isDataCapped;
   }

   public int getOldMaxRepetitions() {
      return oldMaxRepetitions;
   }

   public int getNewMaxRepetitions() {
      return newMaxRepetitions;
   }

   public ChangeState getChangeState() {
      return changeState;
   }

   public ImmutableList<OID> getPolledOids() {
      return polledOids;
   }

   public boolean isDataCapped() {
      return dataCapped;
   }

   @Override
   public String toString() {
      // changeState is left out because it follows from the two values that are shown.
      return getClass().getSimpleName() + "[oldMaxRepetitions=" + oldMaxRepetitions + ", newMaxRepetitions=" +
             newMaxRepetitions + ", polledOids=" + polledOids + ", dataCapped=" + dataCapped + "]";
   }

   /**
    * For example, old 10 and new 20 gives INCREASED, old 20 and new 10 gives DECREASED, and equal
    * values give NO_CHANGE.
    */
   private static ChangeState getChangeState(final int oldMaxRepetitions, final int newMaxRepetitions) {
      if (oldMaxRepetitions < newMaxRepetitions) {
         return ChangeState.INCREASED;
      } else if (oldMaxRepetitions > newMaxRepetitions) {
         return ChangeState.DECREASED;
      } else {
         return ChangeState.NO_CHANGE;
      }
   }
}
