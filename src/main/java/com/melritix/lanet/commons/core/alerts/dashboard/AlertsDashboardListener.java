package com.melritix.lanet.commons.core.alerts.dashboard;

/**
 * Receives updates for the technology and interval it was registered with through
 * AlertsDashboardService.
 */
public interface AlertsDashboardListener {
  // Call when the Alerts Dashboard has been updated
  void updateDashboardData(AlertsData alertsData);
}
