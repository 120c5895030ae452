package com.melritix.lanet.commons.ui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;

/**
 * Registers one key listener on a component and on every component inside it, so a key is handled
 * whichever of them has the focus.
 */
public final class ApplyKeyListener {

    private ApplyKeyListener() {
    }

    /**
     * Adds the listener to the component and, recursively, to all components it contains.
     * Components added later do not get the listener.
     */
    public static void applyListenerToAllComponents(Component component, KeyListener listener) {
        if (component == null) {
            throw new IllegalArgumentException("component is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        component.addKeyListener(listener);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyListenerToAllComponents(child, listener);
            }
        }
    }
}
