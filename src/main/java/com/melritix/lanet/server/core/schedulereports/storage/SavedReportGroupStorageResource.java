/*
 * Holds one saved report group in its XML storage form: identity, result location, an optional
 * schedule, sharing and report lists, visibility, client time settings, global report parameters
 * and presentation options. SavedReportStorageConverter builds it from a SavedReportGroup when
 * saving, and reads its getters back into a domain group when loading.
 * SavedReportsStorageConfiguration keeps a list of these as the file's scheduleGroup entries. The
 * no-argument constructor and the setters suit XML binding, and the full constructor is what the
 * converter calls. Equality and hashing cover every field, so two resources match only when all
 * their stored values match.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.storage.ParameterStorageResource;
import com.melritix.lanet.server.core.reporting.storage.ReportConfigsStorageResource;
import com.melritix.lanet.server.core.reporting.storage.SharingConfigsStorageResource;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.rest.requests.reporting.PassThroughLogoRequest;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"id", "name", "resultUrl", "scheduleConfig", "sharingConfigs", "reports", "visibility", "clientTimeParameters", "globalReportParameters", "reportFootNote", "presentationMode", "logo"})
public final class SavedReportGroupStorageResource {

  private String id;
  private String name;
  private String resultUrl;

  private ScheduleConfigStorageResource scheduleConfig;
  private SharingConfigsStorageResource sharingConfigs;
  private ReportConfigsStorageResource reports;
  private ResultVisibility visibility;
  private TimeConfigRequest clientTimeParameters;
  private List<ParameterStorageResource> globalReportParameters;
  private String reportFootNote;
  private String presentationMode;
  private PassThroughLogoRequest logo;

  // Leaves every field null, so only properties supplied later through setters get values.
  public SavedReportGroupStorageResource() {

  }

  // Only id, name, sharingConfigs and reports are passed to ValidationUtils.checkNull.
  // scheduleConfig may be null here, and the converter relies on that for groups without a
  // schedule. The remaining fields are stored as given, and lists are kept by reference, not
  // copied.
  public SavedReportGroupStorageResource(String id,
                                         String name,
                                         String resultUrl,
                                         ScheduleConfigStorageResource scheduleConfigStorageRequest,
                                         SharingConfigsStorageResource sharingConfigs,
                                         ReportConfigsStorageResource reports,
                                         ResultVisibility visibility,
                                         TimeConfigRequest clientTimeParameters,
                                         List<ParameterStorageResource> globalReportParameters,
                                         String reportFootNote,
                                         String presentationMode,
                                         PassThroughLogoRequest logo) {
    ValidationUtils.checkNull(id);
    ValidationUtils.checkNull(name);
    ValidationUtils.checkNull(sharingConfigs);
    ValidationUtils.checkNull(reports);


    this.id = id;
    this.name = name;
    this.resultUrl = resultUrl;
    this.scheduleConfig = scheduleConfigStorageRequest;
    this.sharingConfigs = sharingConfigs;
    this.reports = reports;
    this.visibility = visibility;
    this.clientTimeParameters = clientTimeParameters;
    this.globalReportParameters = globalReportParameters;
    this.reportFootNote = reportFootNote;
    this.presentationMode = presentationMode;
    this.logo = logo;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    ValidationUtils.checkNull(id);
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    ValidationUtils.checkNull(name);
    this.name = name;
  }

  public ScheduleConfigStorageResource getScheduleConfig() {
    return scheduleConfig;
  }

  // Unlike the constructor, this setter runs checkNull on the schedule, so a resource with no
  // schedule has to come from the constructor or be left unset.
  public void setScheduleConfig(ScheduleConfigStorageResource scheduleConfig) {
    ValidationUtils.checkNull(scheduleConfig);
    this.scheduleConfig = scheduleConfig;
  }

  public SharingConfigsStorageResource getSharingConfigs() {
    return sharingConfigs;
  }

  public void setSharingConfigs(SharingConfigsStorageResource sharingConfigs) {
    ValidationUtils.checkNull(sharingConfigs);

    this.sharingConfigs = sharingConfigs;
  }

  public ReportConfigsStorageResource getReports() {
    return reports;
  }

  public void setReports(ReportConfigsStorageResource reports) {
    ValidationUtils.checkNull(reports);

    this.reports = reports;
  }

  public String getResultUrl() {
    return resultUrl;
  }

  // resultUrl, visibility, client time parameters, global parameters, foot note, presentation mode
  // and logo have no null check. A null visibility is replaced by PRIVATE only when the converter
  // reads the group back.
  public void setResultUrl(String resultUrl) {
    this.resultUrl = resultUrl;
  }


  public ResultVisibility getVisibility() {
    return visibility;
  }

  public void setVisibility(ResultVisibility visibility) {
    this.visibility = visibility;
  }

  public TimeConfigRequest getClientTimeParameters() {
    return clientTimeParameters;
  }

  public void setClientTimeParameters(TimeConfigRequest clientTimeParameters) {
    this.clientTimeParameters = clientTimeParameters;
  }

  // Returns the stored list itself, so changes made through it alter this resource and its hash
  // code.
  public List<ParameterStorageResource> getGlobalReportParameters() {
    return globalReportParameters;
  }

  public void setGlobalReportParameters(List<ParameterStorageResource> globalReportParameters) {
    this.globalReportParameters = globalReportParameters;
  }

  public String getReportFootNote() {
    return reportFootNote;
  }

  public void setReportFootNote(String reportFootNote) {
    this.reportFootNote = reportFootNote;
  }

  public String getPresentationMode() {
    return presentationMode;
  }

  public void setPresentationMode(String presentationMode) {
    this.presentationMode = presentationMode;
  }

  public PassThroughLogoRequest getLogo() {
    return logo;
  }

  public void setLogo(PassThroughLogoRequest logo) {
    this.logo = logo;
  }

  // The class is final, so the getClass comparison accepts exactly the same objects as an
  // instanceof check would. visibility is compared with ==, and the other eleven fields go through
  // Objects.equals, which treats two nulls as equal.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SavedReportGroupStorageResource that = (SavedReportGroupStorageResource) o;
    return Objects.equals(id, that.id) &&
        Objects.equals(name, that.name) &&
        Objects.equals(resultUrl, that.resultUrl) &&
        Objects.equals(scheduleConfig, that.scheduleConfig) &&
        Objects.equals(sharingConfigs, that.sharingConfigs) &&
        Objects.equals(reports, that.reports) &&
        visibility == that.visibility &&
        Objects.equals(clientTimeParameters, that.clientTimeParameters) &&
        Objects.equals(globalReportParameters, that.globalReportParameters) &&
        Objects.equals(reportFootNote, that.reportFootNote) &&
        Objects.equals(presentationMode, that.presentationMode) &&
        Objects.equals(logo, that.logo);
  }

  @Override
  public int hashCode() {
    // Hashes the same twelve fields that equals compares, so equal resources get equal hash codes.
    // Lists hash by content, so changing a list after the resource is placed in a hash-based set
    // changes the resource's hash.
    return Objects.hash(id, name, resultUrl, scheduleConfig, sharingConfigs, reports, visibility, clientTimeParameters, globalReportParameters, reportFootNote, presentationMode, logo);
  }
}
