/*
 * Base job request carrying a single QoS query interval, which is passed to
 * ValidationUtils.checkNull at construction.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;

@SuppressWarnings({"serial"})
public class QosQueryRequest extends JobRequest {

  private final QosQueryInterval interval;

  public QosQueryRequest(String source, QosQueryInterval interval) {
    super(source);

    ValidationUtils.checkNull(interval);

    this.interval = interval;
  }

  // QosDashboardQueryRequest overrides this to return the interval from its own field.
  public QosQueryInterval getInterval() {
    return interval;
  }
}
