/*
 * Holds one current selection and tells listeners when it changes. select rejects an equal value,
 * a value vetoed by shouldSelect, and calls made while a selection is under way unless
 * shouldRecurse allows them; otherwise selectInternal stores the value and notifies each listener.
 */
package com.melritix.commons.ui.selection;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Basic selection context.
 *
 * @param <T> type of selected object
 */
public class BasicSelectionContext<T> implements SelectionContext<T> {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Copy-on-write iteration lets listeners add or remove listeners during notification;
    * duplicates are kept and notified twice.
    */
   private final List<SelectionListener<T>> listeners = new CopyOnWriteArrayList<>();

   private T selection;
   /**
    * True while select runs, including listener notification, to detect reentrant calls.
    */
   private boolean selecting;

   public BasicSelectionContext() {
   }

   public BasicSelectionContext(T initialSelection) {
      this.selection = initialSelection;
   }

   /** {@inheritDoc} */
   @Override
   public void addSelectionListener(SelectionListener<T> listener) {
      listeners.add(listener);
   }

   /** {@inheritDoc} */
   @Override
   public void removeSelectionListener(SelectionListener<T> listener) {
      listeners.remove(listener);
   }

   /** {@inheritDoc} */
   @Override
   public boolean select(T t) {
      // A listener selecting again during its notification gets false here by default.
      if (selecting && !shouldRecurse()) {
         return false;
      }

      try {
         this.selecting = true;

         // Objects.equals treats two nulls as equal, so clearing an empty selection reports no
         // change.
         if (Objects.equals(selection, t) || !shouldSelect(t)) {
            return false;
         }

         selectInternal(t);

         return true;
      } finally {
         this.selecting = false;
      }
   }

   /**
    * Subclasses may veto a value; the default accepts everything.
    */
   protected boolean shouldSelect(T t) {
      return true;
   }

   protected boolean shouldRecurse() {
      return false;
   }

   protected void selectInternal(T t) {
      T oldSelection = this.selection;
      this.selection = t;

      SelectionEvent<T> event = new SelectionEvent<>(this, oldSelection, selection);

      // One listener's exception is logged and does not stop the remaining listeners.
      for (SelectionListener<T> listener : listeners) {
         try {
            listener.selectionChanged(event);
         } catch (Exception e) {
            LOGGER.warn("exception while dispatching selection change notification", e);
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public T getSelection() {
      return selection;
   }

   /** {@inheritDoc} */
   @Override
   public boolean isSelected() {
      return selection != null;
   }
}
