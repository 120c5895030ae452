/*
 * Callback that receives a changed legend selection as a map from strings to booleans.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import java.util.Map;

public interface LegendSelectionListener {

    public void legendSelectionChanged(Map<String, Boolean> selectionMap);

}
