/*
 * Subscribes and unsubscribes dashboard listeners per alert technology and interval.
 * removeListener takes the listener before the interval, unlike addListener.
 */
package com.melritix.lanet.commons.core.alerts.dashboard;

import com.melritix.lanet.commons.core.report.Interval;

public interface AlertsDashboardService {

  void addListener(AlertTechnology alertTechnology, Interval alertsDashboardInterval, AlertsDashboardListener listener);

  void removeListener(AlertTechnology alertTechnology, AlertsDashboardListener listener, Interval alertsDashboardInterval);

}
