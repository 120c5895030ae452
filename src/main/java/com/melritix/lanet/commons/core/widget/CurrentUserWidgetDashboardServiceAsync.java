/*
 * Callback counterpart of the dashboard service, where each method hands its result to a callback
 * instead of returning it.
 */
package com.melritix.lanet.commons.core.widget;

import com.melritix.commons.concurrent.AsyncCallback;

public interface CurrentUserWidgetDashboardServiceAsync {
  void saveDashboard(WidgetSettingsDto settings, AsyncCallback<Void> callback);

  void loadDashboard(AsyncCallback<WidgetSettingsDto> async);
}
