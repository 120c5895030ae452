/*
 * Holds the profiler viewer's current selection as one immutable ViewerModelState, replacing it on
 * each change and notifying registered listeners with an event that carries the change type and
 * the new state. Loading data resets the selection to every sample and every thread seen; the
 * range and thread setters then narrow it, each firing an event only when they replace the state.
 * Listeners are called in registration order on the caller's thread, and an exception thrown by
 * one is logged so the rest are still called.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.debug.tools.profiler.ProfilerData;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.debug.tools.profiler.ThreadInfo;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The model of the profiler viewer */
final class ViewerModel {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Shared no-data state with null data, range 0..0 and no threads; the state constructor
    * requires exactly these zero indices when data is null.
    */
   private static final ViewerModelState EMPTY_MODEL_STATE =
      new ViewerModelState(null, 0, 0, CollectionUtils.<Long>emptyImmutableSet());

   private ViewerModelState state = EMPTY_MODEL_STATE;

   private final List<ViewerModelListener> listeners = new ArrayList<>();

   public void addViewerModelListener(ViewerModelListener listener) {
      ValidationUtils.checkNull(listener);
      listeners.add(listener);
   }

   public void removeViewerModelListener(ViewerModelListener listener) {
      ValidationUtils.checkNull(listener);
      listeners.remove(listener);
   }

   public ViewerModelState getState() {
      return state;
   }

   public void setProfilerData(ProfilerData profilerData) {
      if (profilerData == null) {
         state = EMPTY_MODEL_STATE;
      } else {
         int selectedSampleStartIndex = 0;
         // The full range is selected, so for 10 samples the range is 0..9. Data with no samples
         // yields an end index of -1, which the state constructor rejects with an
         // IllegalArgumentException.
         int selectedSampleEndIndex = profilerData.getSamples().size() - 1;
         ImmutableSet<Long> selectedThreadIds = profilerData.getSamples().stream()
            .flatMap(sample -> sample.getThreadInfos().stream())
            .map(ThreadInfo::getThreadId)
            .collect(ImmutableCollectors.toImmutableSet());

         state = new ViewerModelState(
            profilerData,
            selectedSampleStartIndex,
            selectedSampleEndIndex,
            selectedThreadIds);
      }

      // Fired even when the data is null or the same as before, unlike the other setters.
      dispatchEvent(new ViewerModelEvent(ViewerModelEvent.Type.PROFILER_DATA_CHANGED, state));
   }

   /**
    * Invalid requests are logged and ignored rather than thrown, leaving the state and listeners
    * untouched. For example, with 10 samples selectSampleRange(3, 12) logs an invalid end index
    * and changes nothing.
    */
   public void selectSampleRange(int startIndex, int endIndex) {
      if (state.getSelectedSampleStartIndex() == startIndex && state.getSelectedSampleEndIndex() == endIndex) {
         LOGGER.warn("nothing to set");
         return;
      }

      List<Sample> samples = state.getSamples();
      if (samples.isEmpty()) {
         LOGGER.warn("no samples");
         return;
      }

      int sampleCount = samples.size();

      if (startIndex < 0 || startIndex >= sampleCount) {
         LOGGER.warn("invalid start index");
         return;
      }

      // A start index greater than the end index is rejected here, like any other invalid range.
      if (endIndex < 0 || endIndex >= sampleCount) {
         LOGGER.warn("invalid end index");
         return;
      }

      if (startIndex > endIndex) {
         LOGGER.warn("start index greater than end index");
         return;
      }

      state = state.withSelectedSampleRange(startIndex, endIndex);
      dispatchEvent(new ViewerModelEvent(ViewerModelEvent.Type.SELECTED_SAMPLE_RANGE_CHANGED, state));
   }

   public void setSelectThreads(Collection<Long> threadIds) {
      ValidationUtils.checkNull(threadIds);

      Set<Long> selectedThreadIds = state.getSelectedThreadIds();
      Set<Long> newSelectedThreadIds = CollectionUtils.toImmutableSet(threadIds);
      // Set equality ignores order and duplicates, so passing [2, 1, 1] while {1, 2} is selected
      // fires no event.
      if (!newSelectedThreadIds.equals(selectedThreadIds)) {
         state = state.withSelectedThreadIds(newSelectedThreadIds);
         dispatchEvent(new ViewerModelEvent(ViewerModelEvent.Type.SELECTED_THREADS_CHANGED, state));
      }
   }

   private void dispatchEvent(ViewerModelEvent event) {
      ValidationUtils.checkNull(event);

      for (ViewerModelListener listener : listeners) {
         try {
            listener.viewerModelEvent(event);
         } catch (Exception e) {
            LOGGER.error("exception in listener", e);
         }
      }
   }

}
