/*
 * Describes a dashboard by name and description, hands out its tabbed pane, and can be disposed.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.jidesoft.dashboard.DashboardTabbedPane;

import java.io.Serializable;

/**
 * Interface for Dashboards.
 */
public interface Dashboard extends Serializable {
	String getName();
	String getDescription();
	DashboardTabbedPane getPanel();
	void dispose();
}
