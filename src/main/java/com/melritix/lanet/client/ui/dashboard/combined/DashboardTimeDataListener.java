/*
 * Callback that receives a new start and end time pair.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

public interface DashboardTimeDataListener {
  void setTime(long startTime, long endTime);
}
