/*
 * Saves and loads the dashboard widget settings as one settings object.
 */
package com.melritix.lanet.commons.core.widget;

public interface CurrentUserWidgetDashboardService {
  void saveDashboard(WidgetSettingsDto settings);

  WidgetSettingsDto loadDashboard();
}
