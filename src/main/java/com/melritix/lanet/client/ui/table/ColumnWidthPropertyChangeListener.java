/*
 * Turns "width" property change events into calls to every registered ColumnWidthChangeListener,
 * tagging each call with the enum given at construction. Events with any other property name are
 * ignored.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class ColumnWidthPropertyChangeListener<T extends Enum<T> & Labeled> implements PropertyChangeListener {

   /**
    * Copy-on-write, so listeners can be added or removed while an event is being delivered; each
    * firing walks the list as it stood when the firing began.
    */
   private final CopyOnWriteArrayList<ColumnWidthChangeListener<T>> listeners = new CopyOnWriteArrayList<ColumnWidthChangeListener<T>>();
   private final T columnEnum;

   public ColumnWidthPropertyChangeListener(T columnEnum) {
      ValidationUtils.checkNull(columnEnum);
      this.columnEnum = columnEnum;
   }

   public T getColumnEnum() {
      return columnEnum;
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("width")) {
         // Old and new values are cast to Integer and unboxed for the int parameters.
         fireWidthChange(evt.getSource(), (Integer) evt.getOldValue(), (Integer) evt.getNewValue());
      }
   }

   private void fireWidthChange(Object source, int oldWidth, int newWidth) {
      for (ColumnWidthChangeListener<T> listener : listeners) {
         // The class name is Class.toString of the event source, so it carries a "class " prefix
         // before the fully qualified name.
         listener.columnWidthChanged(source.getClass().toString(), columnEnum, oldWidth, newWidth);
      }
   }

   public void addColumnWidthChangeListener(ColumnWidthChangeListener listener) {
      ValidationUtils.checkNull(listener);
      // Duplicates are kept: a listener added twice is called twice per event, and one remove
      // takes out a single occurrence.
      listeners.add(listener);
   }

   public void removeColumnWidthChangeListener(ColumnWidthChangeListener listener) {
      ValidationUtils.checkNull(listener);
      listeners.remove(listener);
   }
}
