/*
 * Immutable snapshot of the viewer: the loaded profiler data, an inclusive range of selected
 * sample indices and the set of selected thread ids, plus queries that derive thread sets, CPU
 * totals and rankings from them. The constructor enforces the range invariants, and the with
 * methods build a new instance through that constructor, so every derived state is checked again.
 * Queries that read the data return an empty collection, null or zero when there is no data. The
 * thread and CPU selection queries count only thread infos in samples from start to end inclusive
 * whose thread id is selected.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.debug.tools.profiler.ProfilerData;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.debug.tools.profiler.ThreadInfo;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.util.ValidationUtils;

import java.time.ZoneId;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

@Immutable
final class ViewerModelState {

   private final ProfilerData profilerData;
   private final int selectedSampleStartIndex;
   private final int selectedSampleEndIndex;
   private final ImmutableSet<Long> selectedThreadIds;


   public ViewerModelState(ProfilerData profilerData,
                           int selectedSampleStartIndex,
                           int selectedSampleEndIndex,
                           Set<Long> selectedThreadIds)
   {
      // Thread ids must be non-null even without data; the empty state passes an empty set.
      ValidationUtils.checkNull(selectedThreadIds);

      // With data the invariant is 0 <= start <= end < sample count. For 5 samples, (1, 4) is
      // accepted and (1, 5) throws.
      if (profilerData != null) {
         int sampleCount = profilerData.getSamples().size();

         if (selectedSampleStartIndex < 0 || selectedSampleStartIndex >= sampleCount) {
            throw new IllegalArgumentException("selectedSampleStartIndex out of range");
         }

         if (selectedSampleEndIndex < 0 || selectedSampleEndIndex >= sampleCount) {
            throw new IllegalArgumentException("selectedSampleEndIndex out of range");
         }
      } else {
         // Without data no index can point at a sample, so both indices must be exactly 0.
         if (selectedSampleStartIndex != 0) {
            throw new IllegalArgumentException("selectedSampleStartIndex must be 0 when there is no data");
         }

         if (selectedSampleEndIndex != 0) {
            throw new IllegalArgumentException("selectedSampleEndIndex must be 0 when there is no data");
         }
      }

      // Checked after the bounds, so a reversed range such as (3, 2) fails with its own message
      // even when both indices are in range.
      if (selectedSampleStartIndex > selectedSampleEndIndex) {
         throw new IllegalArgumentException(
            String.format("selectedSampleStartIndex > selectedSampleEndIndex (%s > %s)",
               selectedSampleStartIndex, selectedSampleEndIndex));
      }

      this.profilerData = profilerData;
      this.selectedSampleStartIndex = selectedSampleStartIndex;
      this.selectedSampleEndIndex = selectedSampleEndIndex;
      this.selectedThreadIds = CollectionUtils.toImmutableSet(selectedThreadIds);
   }

   public ProfilerData getProfilerData() {
      return profilerData;
   }

   /** Get the zone-id used to display the timestamps. zone-id comes from the profiler data */
   public ZoneId getZoneId() {
      return (profilerData != null ? profilerData.getZoneId() : null);
   }

   public List<Sample> getSamples() {
      return (profilerData != null ? profilerData.getSamples() : CollectionUtils.<Sample>emptyImmutableList());
   }

   public List<Sample> getSelectedSamples() {
      // subList takes an exclusive end, hence the + 1: start 2 and end 4 give samples 2, 3 and 4.
      return (profilerData != null
         ? profilerData.getSamples().subList(selectedSampleStartIndex, selectedSampleEndIndex + 1)
         : CollectionUtils.<Sample>emptyImmutableList());
   }

   public int getSelectedSampleStartIndex() {
      return selectedSampleStartIndex;
   }

   public int getSelectedSampleEndIndex() {
      return selectedSampleEndIndex;
   }

   /**
    * Goes through the constructor, so an out-of-range or reversed pair throws
    * IllegalArgumentException instead of producing an invalid state.
    */
   public ViewerModelState withSelectedSampleRange(int selectedSampleStartIndex, int selectedSampleEndIndex) {
      return new ViewerModelState(profilerData, selectedSampleStartIndex, selectedSampleEndIndex, selectedThreadIds);
   }

   /** Get the timestamp of the beginning of the selected sample range */
   public long getSelectedStartTimeMillis() {
      // Returns 0 when there is no data.
      return (profilerData != null
         ? profilerData.getSamples().get(selectedSampleStartIndex).getTimeMillis()
         : 0);
   }

   /** Get the timestamp of the end of the selected sample range */
   public long getSelectedEndTimeMillis() {
      return (profilerData != null
         ? profilerData.getSamples().get(selectedSampleEndIndex).getTimeMillis()
         : 0);
   }

   public Set<Long> getSelectedThreadIds() {
      return selectedThreadIds;
   }

   public ViewerModelState withSelectedThreadIds(Set<Long> selectedThreadIds) {
      return new ViewerModelState(profilerData, selectedSampleStartIndex, selectedSampleEndIndex, selectedThreadIds);
   }

   /** Get the set of thread ids */
   public Set<Long> getThreadIds() {
      return getThreadIds(null);
   }

   /** Get the set of thread ids of threads which have cpu time */
   public Set<Long> getThreadIdsWithCpu() {
      // A thread counts if any sample reports positive CPU time for it; a null or zero value in
      // one sample does not exclude it when another sample has time.
      return getThreadIds(threadInfo -> {
         Long elapsedCpu;
         return (elapsedCpu = threadInfo.getElapsedCpuNanos()) != null && elapsedCpu > 0;
      });
   }

   private Set<Long> getThreadIds(Predicate<ThreadInfo> acceptThreadInfo) {
      if (profilerData == null) {
         return CollectionUtils.emptyImmutableSet();
      }

      // A null predicate accepts every thread info.
      if (acceptThreadInfo == null) {
         acceptThreadInfo = ti -> true;
      }

      return profilerData.getSamples().stream()
         .flatMap(sample -> sample.getThreadInfos().stream())
         .filter(acceptThreadInfo)
         .map(ThreadInfo::getThreadId)
         .collect(ImmutableCollectors.toImmutableSet());
   }


   /** Get the set of the thread ids of the selected threads present in the selected samples */
   public Set<Long> getSelectedThreadIdsInSelectedSamples() {
      // Selected threads seen in at least one selected sample; a selected id that appears in no
      // sample of the range is left out.
      return getSelectedThreadIdsInSelectedSamples(threadInfo -> selectedThreadIds.contains(threadInfo.getThreadId()));
   }

   /** Get the sum of all cpu_nanos in the selected samples for the selected threads */
   public long getElapsedCpuNanosInSelectedThreadsAndSamples() {
      if (profilerData == null) {
         return 0;
      }

      // Null CPU values add 0, so selected thread infos with 5, null and 7 nanoseconds sum to 12.
      return profilerData.getSamples().subList(selectedSampleStartIndex, selectedSampleEndIndex+1).stream()
         .flatMap(sample -> sample.getThreadInfos().stream())
         .filter(threadInfo -> selectedThreadIds.contains(threadInfo.getThreadId()))
         .map(ThreadInfo::getElapsedCpuNanos)
         .mapToLong(time -> time != null ? time : 0)
         .sum();
   }

   /** Get the set of the thread ids of the selected threads which have cpu time present in the selected samples */
   public Set<Long> getSelectedThreadIdsWithCpuInSelectedSamples() {
      // Unlike getThreadIdsWithCpu, only samples inside the selected range count here.
      return getSelectedThreadIdsInSelectedSamples(threadInfo -> {
         Long elapsedCpu;
         return (elapsedCpu = threadInfo.getElapsedCpuNanos()) != null
                && elapsedCpu > 0
                && selectedThreadIds.contains(threadInfo.getThreadId());
      });
   }

   private Set<Long> getSelectedThreadIdsInSelectedSamples(Predicate<ThreadInfo> acceptThreadInfo) {
      if (profilerData == null) {
         return CollectionUtils.emptyImmutableSet();
      }

      if (acceptThreadInfo == null) {
         acceptThreadInfo = ti -> true;
      }

      return profilerData.getSamples().subList(selectedSampleStartIndex, selectedSampleEndIndex+1).stream()
         .flatMap(sample -> sample.getThreadInfos().stream())
         .filter(acceptThreadInfo)
         .map(ThreadInfo::getThreadId)
         .filter(selectedThreadIds::contains)
         .collect(ImmutableCollectors.toImmutableSet());
   }


   /** Gets the top k threads by cpu time from selected samples and selected threads */
   public List<Long> getTopKThreadsByCpuInSelection(int k) {
      // A non-positive k gives an empty list rather than an error.
      if (k <= 0) {
         return CollectionUtils.emptyImmutableList();
      }

      Map<Long, MutableLong> threadCpuMap = new HashMap<>();

      for (Sample sample : getSelectedSamples()) {
         for (ThreadInfo threadInfo : sample.getThreadInfos()) {
            long threadId = threadInfo.getThreadId();
            if (selectedThreadIds.contains(threadId)) {
               Long elapsedCpuNanos = threadInfo.getElapsedCpuNanos();
               if (elapsedCpuNanos != null && elapsedCpuNanos > 0) {
                  // Per-thread sums include only positive values. Threads with no positive CPU
                  // time in the range never appear, so the result may hold fewer than k ids.
                  threadCpuMap.computeIfAbsent(threadId, tid -> new MutableLong()).add(elapsedCpuNanos);
               }
            }
         }
      }

      // Sorted by total CPU, highest first, then cut to k. Thread 1 with 5 + 3 = 8 and thread 2
      // with 10 give [2, 1], or [2] for k = 1; the order among equal totals is not fixed.
      return threadCpuMap.entrySet().stream()
         .sorted(Comparator.comparing(entry -> entry.getValue().get(), Comparator.reverseOrder()))
         .limit(k)
         .map(Map.Entry::getKey)
         .collect(ImmutableCollectors.toImmutableList());
   }
}
