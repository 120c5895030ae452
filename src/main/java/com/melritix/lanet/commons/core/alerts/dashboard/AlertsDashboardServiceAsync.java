/*
 * Callback form of the listener service. Both calls take the listener before the interval and
 * report completion through an AsyncCallback of Void instead of returning.
 */
package com.melritix.lanet.commons.core.alerts.dashboard;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.report.Interval;

public interface AlertsDashboardServiceAsync {
  void addListener(AlertTechnology alertTechnology, AlertsDashboardListener alertsDashboardListener, Interval interval, AsyncCallback<Void> callback);

  void removeListener(AlertTechnology alertTechnology, AlertsDashboardListener alertsDashboardListener, Interval interval, AsyncCallback<Void> callback);
}
