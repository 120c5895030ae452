/*
 * Reacts to a site combo selection in three steps. It shows the waiting message on the group
 * panel, restarts the dashboard panel's listeners, and saves the chosen site as a preference under
 * the given key.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class ComboChangedListener implements ActionListener {

	private final JComboBox siteCombo;

	private final ClientPreferences preferredService;

	private AbstractDashboardPanel panel;

	private String defaultSitePerferenceKey;

	private DashboardGroupPanel appGroupsPanel;

	static final String WAITING_MESSAGE = "Waiting for dashboard data..."; //$NON-NLS-1$

	/**
	 * Every argument is null-checked here, so actionPerformed can use each field directly.
	 */
	public ComboChangedListener(AbstractDashboardPanel panel, JComboBox siteCombo, ClientPreferences preferredService, String defaultSitePreferenceKey, DashboardGroupPanel appsGroupPanel) {
		super();
		ValidationUtils.checkNull(panel);
		ValidationUtils.checkNull(siteCombo);
		ValidationUtils.checkNull(preferredService);
		ValidationUtils.checkNull(defaultSitePreferenceKey);
		ValidationUtils.checkNull(appsGroupPanel);
		this.panel = panel;
		this.siteCombo = siteCombo;
		this.preferredService = preferredService;
		this.defaultSitePerferenceKey = defaultSitePreferenceKey;
		this.appGroupsPanel = appsGroupPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		appGroupsPanel.setIntervalLabelText(WAITING_MESSAGE);
		// Calling remove and then add restarts the panel's listeners. This bypasses the
		// licenseEnabled check and leaves isActive unchanged.
		panel.removeListeners();
		panel.addListeners();
		// Stores the selected item's toString under the preference key, so an item must be
		// selected when the event fires.
		preferredService.putCustomStringPreference(defaultSitePerferenceKey, siteCombo.getSelectedItem().toString());
	}

}
