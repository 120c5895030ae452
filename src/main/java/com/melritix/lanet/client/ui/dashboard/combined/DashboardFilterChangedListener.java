/*
 * Reacts to a dashboard filter change by showing a waiting message on the group panel, then
 * removing and re-adding the dashboard panel's listeners. The constructor passes both panels to
 * ValidationUtils.checkNull before storing them.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class DashboardFilterChangedListener implements ActionListener {

	private AbstractDashboardPanel panel = null;
	private DashboardGroupPanel appGroupsPanel = null;

	static final String WAITING_MESSAGE = "Waiting for dashboard data...";

	public DashboardFilterChangedListener(AbstractDashboardPanel panel, DashboardGroupPanel appsGroupPanel) {
		ValidationUtils.checkNull(panel);
		ValidationUtils.checkNull(appsGroupPanel);

		this.panel = panel;
		this.appGroupsPanel = appsGroupPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		appGroupsPanel.setIntervalLabelText(WAITING_MESSAGE);
		panel.removeListeners();
		panel.addListeners();
	}
}
