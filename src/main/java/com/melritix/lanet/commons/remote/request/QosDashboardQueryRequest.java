/*
 * Carries a dashboard QoS query made of a query interval and an optional username for
 * restricted-view access, and hands an empty source plus the interval to the QosQueryRequest
 * constructor. Equality and hashing use only these two fields and ignore anything held by the
 * parent classes.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.commons.core.qos.QosQueryInterval;

@SuppressWarnings({"serial"})
public class QosDashboardQueryRequest extends QosQueryRequest {

  // Kept separately from the parent's interval so getInterval and equals can read it directly;
  // both fields hold the same reference assigned in the constructor.
  private final QosQueryInterval interval;
  private final String restrictedViewAccessUsername;

  public QosDashboardQueryRequest(QosQueryInterval interval, String restrictedViewAccessUsername) {
    super("", interval);
    this.interval = interval;
    this.restrictedViewAccessUsername = restrictedViewAccessUsername;
  }

  @Override
  public QosQueryInterval getInterval() {
    return interval;
  }

  public String getRestrictedViewAccessUsername() {
    return restrictedViewAccessUsername;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((interval == null) ? 0 : interval.hashCode());
    result = prime * result + ((restrictedViewAccessUsername == null) ? 0 : restrictedViewAccessUsername.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    QosDashboardQueryRequest other = (QosDashboardQueryRequest) obj;
    // Intervals are compared by identity, not with equals; the username is compared by value, and
    // null matches only null.
    if (interval != other.interval) {
      return false;
    }
    if (restrictedViewAccessUsername == null) {
      if (other.restrictedViewAccessUsername != null) {
        return false;
      }
    } else if (!restrictedViewAccessUsername.equals(other.restrictedViewAccessUsername)) {
      return false;
    }
    return true;
  }
}
