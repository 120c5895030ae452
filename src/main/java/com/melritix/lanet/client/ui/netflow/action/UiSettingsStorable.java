/*
 * Contract for components that can save their current UI settings through saveUiSettings.
 */
package com.melritix.lanet.client.ui.netflow.action;

public interface UiSettingsStorable {
	public void saveUiSettings();
}
