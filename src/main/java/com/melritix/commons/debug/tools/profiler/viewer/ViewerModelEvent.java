package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Carries the state after the change, and the type tells which part of it changed.
 */
@Immutable
final class ViewerModelEvent {

   /** Type of viewer events */
   public enum Type {
      /** Profiler data has changed */
      PROFILER_DATA_CHANGED,
      /** Selected sample interval has changed */
      SELECTED_SAMPLE_RANGE_CHANGED,
      /** Selected threads have changed */
      SELECTED_THREADS_CHANGED,
   }

   private final Type type;
   private final ViewerModelState state;

   public ViewerModelEvent(Type type, ViewerModelState state) {
      ValidationUtils.checkNull(type);
      ValidationUtils.checkNull(state);

      this.type = type;
      this.state = state;
   }

   public Type getType() {
      return type;
   }

   public ViewerModelState getState() {
      return state;
   }

}
