/*
 * Callback notified with a ColorChangeEvent when the set of named colors changes.
 */
package com.melritix.lanet.commons.core.colors;

public interface ColorChangeListener {
    void colorsChanged(ColorChangeEvent evt);
}
