/*
 * Stores a schedule as a time zone, a list of frequency entries and an optional end time in epoch
 * milliseconds, written in that XML order. SavedReportStorageConverter fills it from a
 * ScheduleConfig when saving, and reads timeZoneConfig, frequency and endBy back when loading.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.storage.TimeZoneConfigStorageResource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Storage DTO for a schedule configuration.
 */
@XmlRootElement
@XmlType(propOrder = {"timeZoneConfig", "frequency", "endBy"})
public class ScheduleConfigStorageResource {
  private TimeZoneConfigStorageResource timeZoneConfig;
  // Defaults to an empty list, so a schedule created without frequencies iterates over nothing
  // instead of failing.
  private List<FrequencyConfigStorageResource> frequency = new ArrayList<>();
  // Nullable; null passes through the converter unchanged in both directions.
  private Long endBy;

  public ScheduleConfigStorageResource() {
  }

  // timeZoneConfig and frequency go through checkNull, while endBy may be null.
  public ScheduleConfigStorageResource(TimeZoneConfigStorageResource timeZoneConfig, List<FrequencyConfigStorageResource> frequency, Long endBy) {
    ValidationUtils.checkNull(timeZoneConfig);
    ValidationUtils.checkNull(frequency);
    this.timeZoneConfig = timeZoneConfig;
    this.frequency = frequency;
    this.endBy = endBy;
  }

  public TimeZoneConfigStorageResource getTimeZoneConfig() {
    return timeZoneConfig;
  }

  public void setTimeZoneConfig(TimeZoneConfigStorageResource timeZoneConfig) {
    ValidationUtils.checkNull(timeZoneConfig);
    this.timeZoneConfig = timeZoneConfig;
  }

  public List<FrequencyConfigStorageResource> getFrequency() {
    return frequency;
  }

  // setFrequency pairs with getFrequency and assigns without a check. setFrequencies makes the
  // same assignment but runs checkNull first.
  public void setFrequency(List<FrequencyConfigStorageResource> frequency) {
    this.frequency = frequency;
  }

  public void setFrequencies(List<FrequencyConfigStorageResource> frequency) {
    ValidationUtils.checkNull(frequency);
    this.frequency = frequency;
  }

  public Long getEndBy() {
    return endBy;
  }

  public void setEndBy(Long endBy) {
    this.endBy = endBy;
  }
  // endBy is left out of both hashCode and equals, so two schedules that differ only in end time
  // compare equal. Group resources, which compare their schedules with equals, therefore also
  // ignore endBy.
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((frequency == null) ? 0 : frequency.hashCode());
    result = prime * result + ((timeZoneConfig == null) ? 0 : timeZoneConfig.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ScheduleConfigStorageResource other = (ScheduleConfigStorageResource) obj;
    if (frequency == null) {
      if (other.frequency != null)
        return false;
    } else if (!frequency.equals(other.frequency))
      return false;
    if (timeZoneConfig == null) {
      if (other.timeZoneConfig != null)
        return false;
    } else if (!timeZoneConfig.equals(other.timeZoneConfig))
      return false;
    return true;
  }

}
