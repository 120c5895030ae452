/*
 * JAXB bean holding the two ends of an interval as plain strings; they are not parsed into times
 * or days here. The constructor refuses null ends, while the setters that JAXB uses take any
 * value.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Storage form of a daily or weekly interval: start and end as text (times for daily, day names for
 * weekly).
 */
@XmlRootElement
@XmlType(propOrder = {"startTime", "endTime"})
public class IntervalConfigStorageResource {
  private String startTime;
  private String endTime;

  // Used by JAXB.
  public IntervalConfigStorageResource() {
  }

  // Both ends are required here; the no-argument constructor leaves them null until JAXB sets
  // them.
  public IntervalConfigStorageResource(String startTime, String endTime) {
    ValidationUtils.checkNull(startTime);
    ValidationUtils.checkNull(endTime);
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IntervalConfigStorageResource that = (IntervalConfigStorageResource) o;
    // Compares the raw text, so two different spellings of the same time or day are not equal.
    return Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startTime, endTime);
  }
}
