/*
 * Synchronous service that loads, saves and looks up named colors and lets listeners subscribe to
 * color changes.
 */
package com.melritix.lanet.commons.core.colors;

import java.awt.Color;
import java.util.Map;

public interface ColorsService {

    ColorChangeEvent loadColors();

    void saveColor(LiveActionColor nbyColor);

    void addColorChangeListener(ColorChangeListener listener);

    void removeColorChangeListener(ColorChangeListener listener);

    Map<String, LiveActionColor> getColorsMap();

    LiveActionColor getLiveActionColor(String name);

    /**
     * LiveActionColorUtils.getColor falls back to getDefaultColor when this returns null.
     */
    Color getColor(String name);

    Color getDefaultColor(String name);

}
