/*
 * Callback through which wizard panels report validity changes as events.
 */
package com.melritix.lanet.client.ui.wizard.component;

public interface WizardPanelListener
{
	public void panelUpdateEvent(WizardPanelEvent event);
}
