/*
 * Callback invoked when the selection of legend rows changes.
 */
package com.melritix.lanet.client.ui.qos.interfce;

public interface LegendSelectionListener {
	public void legendSelectionChanged(LegendSelectionEvent event);
}
