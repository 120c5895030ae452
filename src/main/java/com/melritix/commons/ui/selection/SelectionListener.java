package com.melritix.commons.ui.selection;

/**
 * Listener of selection event.
 *
 * @param <T> type of selected object
 */
public interface SelectionListener<T> {
   /**
    * Selection changed against {@link SelectionContext}.
    *
    * @param event selection event, not null
    */
   void selectionChanged(SelectionEvent<T> event);
}
