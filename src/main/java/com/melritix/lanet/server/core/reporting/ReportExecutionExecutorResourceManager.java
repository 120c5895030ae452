package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Resource tracker for available {@code ExecutionSlot}s, provides an abstraction
 * for acquiring a resource as well as releasing one.
 */
@NotThreadSafe
public class ReportExecutionExecutorResourceManager {
   /**
    * Every id present here holds exactly one slot, and that slot is absent from
    * availableSlotsPerPriority.
    */
   private final Map<ReportExecutionId, ReportExecutionSlot> allocatedIdToSlotMap = new HashMap<>();
   /**
    * Keys stay in the priority's natural order. A key is removed as soon as its list empties, so
    * firstEntry and floorEntry never return an empty list.
    */
   private final TreeMap<ReportExecutionPriority, List<ReportExecutionSlot>> availableSlotsPerPriority = new TreeMap<>();

   /**
    * Not thread safe: ReportExecutionExecutorImpl calls every method under its taskLock.
    */
   public ReportExecutionExecutorResourceManager(List<ReportExecutionSlot> availableSlots) {
      ValidationUtils.checkNull(availableSlots);
      // Sort slots by priorities
      for (ReportExecutionSlot availableSlot : availableSlots) {
         availableSlotsPerPriority
                  .computeIfAbsent(availableSlot.getPriority(), (key) -> new ArrayList<>())
                  .add(availableSlot);
      }
   }

   /**
    * Given an id and priority, allocates an available slot to the id.
    * @param reportExecutionId the unique id for which to consume resources
    * @param priority the priority of the report
    */
   public void acquireResource(ReportExecutionId reportExecutionId, ReportExecutionPriority priority) {
      ValidationUtils.checkNull(reportExecutionId);
      ValidationUtils.checkNull(priority);

      if (allocatedIdToSlotMap.containsKey(reportExecutionId)) {
         throw new IllegalArgumentException("Unable to acquire resource, provided id already in use");
      }

      // A request can use any slot whose priority sorts at or before its own. If even the first
      // key sorts after it, floorEntry would return null.
      if (availableSlotsPerPriority.isEmpty() ||
               availableSlotsPerPriority.firstEntry().getKey().compareTo(priority) > 0) {
         throw new IllegalArgumentException("Unable to acquire resource, no available resources for provided priority");
      }

      // Fetch the relevant slots
      final List<ReportExecutionSlot> executionSlots = availableSlotsPerPriority.floorEntry(priority).getValue();
      // Released slots are appended, so slots of one priority are reused in first-in, first-out
      // order.
      final ReportExecutionSlot executionSlot = executionSlots.remove(0);
      if (executionSlots.isEmpty()) {
         availableSlotsPerPriority.remove(executionSlot.getPriority());
      }
      allocatedIdToSlotMap.put(reportExecutionId, executionSlot);
   }

   /**
    * Releases a prior allocated {@code ReportExecutionSlot} so it may be used for another
    * {@code ReportExecutionTask}.
    * @param reportExecutionId the unique id for the allocation
    */
   public void releaseResource(ReportExecutionId reportExecutionId) {
      ValidationUtils.checkNull(reportExecutionId);

      // An unknown id or a second release of the same id throws, and no slot is added.
      final ReportExecutionSlot releasedSlot = allocatedIdToSlotMap.remove(reportExecutionId);
      if (releasedSlot == null) {
         throw new IllegalArgumentException("Unable to release resource, not found");
      }
      availableSlotsPerPriority.computeIfAbsent(
               releasedSlot.getPriority(), (key) -> new ArrayList<>())
               .add(releasedSlot);
   }

   /**
    * Verifies if any resources are available for the provided priority
    *
    * @param priority the priority of a report execution task
    * @return true if there are available {@code ExecutionSlot} for the provided priority
    */
   public boolean hasAvailableResource(ReportExecutionPriority priority) {
      ValidationUtils.checkNull(priority);

      return !availableSlotsPerPriority.isEmpty() && availableSlotsPerPriority.firstEntry().getKey().compareTo(priority) <= 0;
   }

   /**
    * @return all resources available in this executor.
    */
   public ReportExecutionExecutorResources getAvailableResources() {
      // Each call builds a new snapshot, and later acquisitions do not change it.
      return new ReportExecutionExecutorResources(availableSlotsPerPriority.values()
               .stream().flatMap(Collection::stream).collect(Collectors.toList()));
   }


}
