/*
 * JAXB bean holding a schedule frequency as type text plus an optional nested interval element,
 * written in that order. Equality compares both values, so a missing interval equals only another
 * missing interval.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Storage form of a schedule frequency: the lower-case type name and, for daily and weekly
 * frequencies, the interval (null otherwise).
 */
@XmlRootElement
@XmlType(propOrder = {"type", "interval"})
public class FrequencyConfigStorageResource {
  // The type text is kept as given; this class does not check it against the known schedule types.
  private String type;
  private IntervalConfigStorageResource interval;

  // Used by JAXB.
  public FrequencyConfigStorageResource() {
  }

  // Only type is required; interval stays null for frequencies that have none.
  public FrequencyConfigStorageResource(String type, IntervalConfigStorageResource interval) {
    ValidationUtils.checkNull(type);
    this.type = type;
    this.interval = interval;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public IntervalConfigStorageResource getInterval() {
    return interval;
  }

  public void setInterval(IntervalConfigStorageResource interval) {
    this.interval = interval;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FrequencyConfigStorageResource that = (FrequencyConfigStorageResource) o;
    // Objects.equals treats two null intervals as equal, so frequency types without an interval
    // compare by type alone.
    return Objects.equals(type, that.type) && Objects.equals(interval, that.interval);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, interval);
  }
}
