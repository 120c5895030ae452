/*
 * Carries the parameters of one alerts dashboard query: an alert technology, a report interval and
 * an optional username for restricted views. It is a value object. Its equals and hashCode cover
 * all three fields, so two requests built from equal values match and can act as map or cache
 * keys.
 */
package com.melritix.lanet.server.core.alerts.dashboard;

import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.report.Interval;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class AlertsDashboardRequest implements Serializable {
  private final AlertTechnology alertTechnology;
  private final Interval interval;
  private final String restrictedViewAccessUsername;

  /**
   * Leaves the restricted-view username null, and a null username equals only another null
   * username.
   */
  public AlertsDashboardRequest(AlertTechnology alertTechnology, Interval interval) {
    this(alertTechnology, interval, null);
  }

  public AlertsDashboardRequest(AlertTechnology alertTechnology, Interval interval, String restrictedViewAccessUsername) {
    this.alertTechnology = alertTechnology;
    this.interval = interval;
    this.restrictedViewAccessUsername = restrictedViewAccessUsername;
  }

  public AlertTechnology getAlertTechnology() {
    return alertTechnology;
  }

  public Interval getInterval() {
    return interval;
  }

  public String getRestrictedViewAccessUsername() {
    return restrictedViewAccessUsername;
  }

  @Override
  public int hashCode() {
    // Standard 31-based fold where each null field adds 0; with all three fields null the result
    // is 31*(31*(31*1+0)+0)+0 = 29791.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((alertTechnology == null) ? 0 : alertTechnology.hashCode());
    result = prime * result + ((interval == null) ? 0 : interval.hashCode());
    result = prime * result + ((restrictedViewAccessUsername == null) ? 0 : restrictedViewAccessUsername.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    AlertsDashboardRequest other = (AlertsDashboardRequest) obj;
    // The technology is compared by reference rather than with equals, so only the same instance
    // matches.
    if (alertTechnology != other.alertTechnology) return false;
    if (interval == null) {
      if (other.interval != null) return false;
    } else if (!interval.equals(other.interval)) return false;
    if (restrictedViewAccessUsername == null) {
      if (other.restrictedViewAccessUsername != null) return false;
    } else if (!restrictedViewAccessUsername.equals(other.restrictedViewAccessUsername)) return false;
    return true;
  }

}
