package com.melritix.commons.ui.selection;

/**
 * Context with selection capabilities.
 *
 * <p>This context accepts only one object. The selection can only be cleared by selecting null.
 *
 * @param <T> type of selected object
 */
public interface SelectionContext<T> {
   /**
    * Add a selection listener.
    *
    * @param listener selection listener, not null
    */
   void addSelectionListener(SelectionListener<T> listener);

   /**
    * Remove a selection listener.
    *
    * @param listener selection listener
    */
   void removeSelectionListener(SelectionListener<T> listener);

   /**
    * Select object.
    *
    * <p>null is taken literally.
    *
    * @param t t
    * @return true if selection changed, false otherwise
    */
   boolean select(T t);

   /**
    * Get current selection.
    *
    * @return current selection, null if nothing is selected
    */
   T getSelection();

   /**
    * Whether currently is something selected.
    *
    * This is equivalent to {@code getSelection() != null}.
    *
    * @return true if currently is something selected
    */
   boolean isSelected();
}
