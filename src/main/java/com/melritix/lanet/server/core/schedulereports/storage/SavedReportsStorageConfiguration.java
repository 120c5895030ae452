/*
 * Forms the root scheduleReports XML document that holds every saved report group, with each group
 * written as a scheduleGroup element inside a scheduleGroups wrapper. The converter creates it
 * from a set of groups and reads the list back with getAllScheduleGroupResources.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "scheduleReports")
public class SavedReportsStorageConfiguration {
  @XmlAttribute(name = "fileFormatVersion")
  public static final String VERSION = "1";

  /**
   * The list starts empty, so an instance made with the no-argument constructor holds zero groups
   * rather than null.
   */
  @XmlElementWrapper(name = "scheduleGroups", required = true)
  @XmlElement(name = "scheduleGroup")
  private List<SavedReportGroupStorageResource> scheduleReportResources = new ArrayList<>();

  @SuppressWarnings("unused")
  public SavedReportsStorageConfiguration() {
  }

  /**
   * Keeps the caller's list itself after checkNull, so later changes to that list show up here.
   */
  public SavedReportsStorageConfiguration(List<SavedReportGroupStorageResource> scheduleReportResources) {
    ValidationUtils.checkNull(scheduleReportResources);
    this.scheduleReportResources = scheduleReportResources;
  }


  /**
   * Returns the live list, not a copy, so callers that modify it change this configuration.
   */
  public List<SavedReportGroupStorageResource> getAllScheduleGroupResources() {
    return scheduleReportResources;
  }

  public void setScheduleReportsStorageList(List<SavedReportGroupStorageResource> resourceList) {
    ValidationUtils.checkNull(resourceList);
    this.scheduleReportResources = resourceList;
  }

  /**
   * Hash and equality depend only on the group list, compared element by element in order.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((scheduleReportResources == null) ? 0 : scheduleReportResources.hashCode());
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
    SavedReportsStorageConfiguration other = (SavedReportsStorageConfiguration) obj;
    if (scheduleReportResources == null) {
      if (other.scheduleReportResources != null)
        return false;
    } else if (!scheduleReportResources.equals(other.scheduleReportResources))
      return false;
    return true;
  }
}
