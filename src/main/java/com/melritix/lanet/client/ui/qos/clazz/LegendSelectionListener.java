/*
 * A callback that receives the full name-to-visibility map each time legend check states change.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import java.util.Map;

public interface LegendSelectionListener {
    public void legendSelectionChanged(Map<String, Boolean> selectionMap);
}
