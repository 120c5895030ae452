package com.melritix.commons.ui.selection;

import java.util.EventObject;

/**
 * Immutable. Either selection may be null, meaning there was no selection before, or this is a
 * deselection.
 */
public final class SelectionEvent<T> extends EventObject {
   private final T oldSelection;
   private final T newSelection;

   /**
    * Create a new instance.
    *
    * @param source context, not null
    * @param oldSelection old selection
    * @param newSelection new (current) selection
    */
   public SelectionEvent(SelectionContext source, T oldSelection, T newSelection) {
      super(source);

      if (source == null) {
         throw new IllegalArgumentException("source is null");
      }

      this.oldSelection = oldSelection;
      this.newSelection = newSelection;
   }

   public SelectionContext getContext() {
      // The constructor accepts only a SelectionContext, so this cast holds.
      return (SelectionContext) source;
   }

   /**
    * Get old selection.
    *
    * @return old selection, null if was no selection before
    */
   public T getOldSelection() {
      return oldSelection;
   }

   /**
    * Get new (current) selection.
    *
    * @return new selection, null in case of deselection
    */
   public T getNewSelection() {
      return newSelection;
   }
}
