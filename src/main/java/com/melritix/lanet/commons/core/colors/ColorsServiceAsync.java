/*
 * Callback-based counterpart of ColorsService: each method takes the same arguments plus an
 * AsyncCallback that receives the result, or Void where the synchronous method returns nothing.
 */
package com.melritix.lanet.commons.core.colors;

import com.melritix.commons.concurrent.AsyncCallback;

import java.awt.Color;
import java.util.Map;

public interface ColorsServiceAsync {

    /**
     * Delivers the current colors as a ColorChangeEvent, the same type that listeners receive.
     */
    void loadColors(AsyncCallback<ColorChangeEvent> callback);

    void saveColor(LiveActionColor nbyColor, AsyncCallback<Void> callback);

    void addColorChangeListener(ColorChangeListener listener, AsyncCallback<Void> callback);

    void removeColorChangeListener(ColorChangeListener listener, AsyncCallback<Void> callback);

    void getColorsMap(AsyncCallback<Map<String, LiveActionColor>> callback);

    void getLiveActionColor(String name, AsyncCallback<LiveActionColor> callback);

    void getColor(String name, AsyncCallback<Color> callback);

    void getDefaultColor(String name, AsyncCallback<Color> callback);

}
