package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ReferenceLatch;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsReportTask;
import com.melritix.lanet.commons.analytics.AnalyticsReportTaskState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Backed by a plain HashMap, so every method call on one instance must be serialized by the
 * caller.
 */
@NotThreadSafe
class AnalyticsReportServiceStateManager
{
   /** All active future report tasks served by this manager instance, keyed by report id.*/
   private final Map<UUID, ReferenceLatch<CompletedReportState>> ongoingReportTasks = new HashMap<>();

   /** Tracks a report identified by a given (non-null) identifier.*/
   public ReferenceLatch<CompletedReportState> track(UUID id)
   {
      ValidationUtils.checkNull(id);
      final ReferenceLatch<CompletedReportState> referenceLatch = new ReferenceLatch<>();
      // A repeated id replaces the earlier latch, and only the latest latch for that id is
      // completed by later calls.
      ongoingReportTasks.put(id, referenceLatch);
      return referenceLatch;
   }

   /** Retrieves the collection of currently tracked report IDs. */
   public Set<UUID> getTrackedIds()
   {
      return CollectionUtils.toImmutableSet(ongoingReportTasks.keySet());
   }

   /** Cancels a report with a given (non-null) identifier.*/
   public void cancelReport(UUID id)
   {
      ValidationUtils.checkNull(id);
      // Unknown or already finished ids are ignored. This only completes the local latch and does
      // not contact the underlying service.
      finishTracking(id, CompletedReportState.CANCELLED);
   }

   /**
    * Updates all tracked tasks based on the list of AnalyticsReportTasks
    *
    * @param tasks the list of AnalyticsReportTasks reported by the underlying service
    */
   public void updateTasks(List<AnalyticsReportTask> tasks)
   {
      ValidationUtils.checkNull(tasks);
      for (AnalyticsReportTask task : tasks)
      {
         final UUID id = task.getId();
         // Ids not tracked here are skipped. ENQUEUED and RUNNING map to null and stay tracked.
         // Any other unmapped state throws partway through the loop, and tasks finished before it
         // stay finished.
         if (ongoingReportTasks.containsKey(id))
         {
            final AnalyticsReportTaskState state = task.getState();
            final CompletedReportState completedState = mapToCompletedState(state);
            if (completedState != null)
            {
               finishTracking(id, completedState);
            }
         }
      }
   }

   /**
    * Updates all tracked tasks based on the passed in list of currently tracked tasks that
    * the underlying service knows about. Locally tracked tasks absent from that list are
    * finished as missing.
    */
   public void sync(List<AnalyticsReportTask> trackedTasks)
   {
      ValidationUtils.checkNull(trackedTasks);

      // Categorizing first is required because categorizeTasks iterates the live key set.
      // Finishing tasks while that loop runs would throw ConcurrentModificationException.
      final CategorizedReportTasks categorizedReportTasks = categorizeTasks(trackedTasks);

      for (AnalyticsReportTask completedTask : categorizedReportTasks.getCompletedTasks())
      {
         AnalyticsReportTaskState state = completedTask.getState();
         CompletedReportState completedState = mapToCompletedState(state);
         // The completed list holds only COMPLETED, FAILED or CANCELLED, so this mapping never
         // returns null or throws.
         finishTracking(completedTask.getId(), completedState);
      }

      for (AnalyticsReportTask unhandledTask : categorizedReportTasks.getUnhandledTasks())
      {
         // Tasks in states this manager does not recognize are finished as FAILED rather than left
         // tracked forever.
         finishTracking(unhandledTask.getId(), CompletedReportState.FAILED);
      }

      for (UUID missingTaskId : categorizedReportTasks.getMissingTaskIds())
      {
         // These ids are tracked locally but were absent from the service's list.
         finishTracking(missingTaskId, CompletedReportState.MISSING);
      }
   }

   /** Completes all tracked reports with the SHUTDOWN state and stops tracking them. */
   public void close()
   {
      for (ReferenceLatch<CompletedReportState> future : ongoingReportTasks.values())
      {
         // Every latch gets SHUTDOWN before the map is cleared, so no waiter is left without a
         // value.
         future.set(CompletedReportState.SHUTDOWN);
      }
      ongoingReportTasks.clear();
   }

   private void finishTracking(UUID id, CompletedReportState state)
   {
      ValidationUtils.checkNull(id);
      ValidationUtils.checkNull(state);
      // Removing before setting makes finishing happen at most once. A second call for the same id
      // finds nothing and sets nothing.
      ReferenceLatch<CompletedReportState> future = ongoingReportTasks.remove(id);
      if (future != null)
      {
         future.set(state);
      }
   }

   private CategorizedReportTasks categorizeTasks(List<AnalyticsReportTask> analyticsTrackedTasks)
   {
      ValidationUtils.checkNull(analyticsTrackedTasks);

      // Collectors.toMap throws IllegalStateException if the list holds two tasks with the same
      // id.
      final Map<UUID, AnalyticsReportTask> indexedAnalyticsTrackedTasks = analyticsTrackedTasks.stream()
            .collect(Collectors.toMap(AnalyticsReportTask::getId, Function.identity()));

      // This is a live view of the map's keys, not a copy, so the map must not change while the
      // loop below runs.
      final Set<UUID> locallyTrackedTasks = ongoingReportTasks.keySet();

      final List<AnalyticsReportTask> ongoingTasks = new ArrayList<>();
      final List<AnalyticsReportTask> unhandledTasks = new ArrayList<>();
      final List<UUID> missingTaskIds = new ArrayList<>();
      final List<AnalyticsReportTask> completedTasks = new ArrayList<>();

      // Only locally tracked ids are sorted, and service tasks unknown here are ignored. For
      // example, with local {A, B} and the service reporting only A as RUNNING, A is ongoing and B
      // is missing.
      for (UUID trackedId : locallyTrackedTasks)
      {
         final AnalyticsReportTask reportTask = indexedAnalyticsTrackedTasks.get(trackedId);
         if (reportTask != null)
         {
            final AnalyticsReportTaskState taskState = reportTask.getState();
            switch (taskState)
            {
               case ENQUEUED:
               case RUNNING:
                  ongoingTasks.add(reportTask);
                  break;

               case COMPLETED:
               case FAILED:
               case CANCELLED:
                  completedTasks.add(reportTask);
                  break;

               // Any state other than the five listed above lands here.
               default:
                  unhandledTasks.add(reportTask);
            }
         } else
         {
            missingTaskIds.add(trackedId);
         }
      }
      return new CategorizedReportTasks(ongoingTasks, unhandledTasks, completedTasks, missingTaskIds);
   }

   /**
    * A null result means "still in progress, keep tracking". Any state outside the five handled
    * ones is rejected with IllegalArgumentException.
    */
   private static CompletedReportState mapToCompletedState(AnalyticsReportTaskState state)
   {
      ValidationUtils.checkNull(state);
      switch (state)
      {
         case ENQUEUED:
         case RUNNING:
            return null;

         case COMPLETED:
            return CompletedReportState.COMPLETED;

         case FAILED:
            return CompletedReportState.FAILED;

         case CANCELLED:
            return CompletedReportState.CANCELLED;

         default:
            throw new IllegalArgumentException("Not a completed state: " + state);
      }
   }

   /**
    * Describes the possible completed states of a report.
    */
   enum CompletedReportState
   {
      /**
       * The report has completed successfully.
       */
      COMPLETED,

      /**
       * The report has been canceled.
       */
      CANCELLED,

      /**
       * The report has completed abnormally due to an error.
       */
      FAILED,

      /**
       * The report's state is not known by the server, it might have been fully cleaned up.
       */
      MISSING,

      /**
       * The service is shutting down.
       */
      SHUTDOWN;
   }

   /**
    * Splits the locally tracked ids so that each id falls into exactly one of the four lists.
    */
   private static class CategorizedReportTasks
   {
      private final List<AnalyticsReportTask> ongoingTasks;
      private final List<AnalyticsReportTask> unhandledTasks;
      private final List<AnalyticsReportTask> completedTasks;
      private final List<UUID> missingTaskIds;

      private CategorizedReportTasks(List<AnalyticsReportTask> ongoingTasks,
                                     List<AnalyticsReportTask> unhandledTasks,
                                     List<AnalyticsReportTask> completedTasks,
                                     List<UUID> missingTaskIds)
      {
         ValidationUtils.checkNull(ongoingTasks);
         ValidationUtils.checkNull(unhandledTasks);
         ValidationUtils.checkNull(completedTasks);
         ValidationUtils.checkNull(missingTaskIds);

         this.ongoingTasks = CollectionUtils.toImmutableList(ongoingTasks);
         this.unhandledTasks = CollectionUtils.toImmutableList(unhandledTasks);
         this.missingTaskIds = CollectionUtils.toImmutableList(missingTaskIds);
         this.completedTasks = CollectionUtils.toImmutableList(completedTasks);
      }

      public List<AnalyticsReportTask> getOngoingTasks()
      {
         return ongoingTasks;
      }

      public List<AnalyticsReportTask> getUnhandledTasks()
      {
         return unhandledTasks;
      }

      public List<AnalyticsReportTask> getCompletedTasks()
      {
         return completedTasks;
      }

      public List<UUID> getMissingTaskIds()
      {
         return missingTaskIds;
      }
   }
}
