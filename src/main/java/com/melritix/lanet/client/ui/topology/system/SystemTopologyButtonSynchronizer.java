/*
 * Broadcasts a tool-button selection, one of a fixed set of modes, to every registered listener in
 * registration order. Null listeners are rejected on add and remove. Because the list is a
 * CopyOnWriteArrayList, selectButton iterates a snapshot, so a listener may add or remove
 * listeners while being notified without a ConcurrentModificationException; such changes only
 * apply to the next selection.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemTopologyButtonSynchronizer {

  private final List<ButtonSelectionListener> listeners = new CopyOnWriteArrayList<>();

  public void addListener(ButtonSelectionListener listener) {
    ValidationUtils.checkNull(listener);
    listeners.add(listener);
  }

  public void removeListener(ButtonSelectionListener listener) {
    ValidationUtils.checkNull(listener);
    listeners.remove(listener);
  }

  public void selectButton(ButtonSelection buttonSelection) {
    for (ButtonSelectionListener listener : listeners) {
      listener.buttonSelected(buttonSelection);
    }
  }

  public static interface ButtonSelectionListener {
    public void buttonSelected(ButtonSelection buttonSelection);
  }

  public static enum ButtonSelection {
    PAN_AND_MOVE_OBJECTS, PAN_ONLY, MULTISELECT, CONNECT, ANNOTATION_RECTANGLE, ANNOTATION_ROUNDED_RECTANGLE, ANNOTATION_ELLIPSE, ANNOTATION_TEXT, ZOOM_IN, ZOOM_OUT;
  }
}
