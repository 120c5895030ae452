/*
 * Holds an immutable list of slots sorted by priority. It serves both as the executor's fixed
 * total and as a snapshot of free slots, and equality compares the sorted lists.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains all the {@link ReportExecutionSlot}s that can be used by a {@link ReportExecutionManager}
 * to execute a {@link ReportExecutionTask}.
 */
@Immutable
public final class ReportExecutionExecutorResources {
   private final ImmutableList<ReportExecutionSlot> availableSlots;

   /**
    * The stream sort is stable for an ordered source, so slots of equal priority keep their input
    * order; for example, P3, P1, P3 becomes P1, P3, P3.
    */
   public ReportExecutionExecutorResources(Collection<ReportExecutionSlot> availableSlots) {
      ValidationUtils.checkNull(availableSlots);
      //Sort the given slots by priority
      this.availableSlots = availableSlots.stream()
               .sorted(Comparator.comparing(ReportExecutionSlot::getPriority))
               .collect(ImmutableCollectors.toImmutableList());
   }

   public List<ReportExecutionSlot> getAvailableSlots() {
      return availableSlots;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if ((o == null) || (getClass() != o.getClass())) {
         return false;
      }
      ReportExecutionExecutorResources that = (ReportExecutionExecutorResources) o;
      // Compares the sorted lists element by element, so the result does not depend on how
      // priorities were ordered in the input.
      return Objects.equals(availableSlots, that.availableSlots);
   }

   @Override
   public int hashCode() {
      return Objects.hash(availableSlots);
   }
}
