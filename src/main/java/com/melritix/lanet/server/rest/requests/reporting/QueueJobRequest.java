/*
 * Mutable bean for the body of a report-queueing request: Jackson fills it through the setters and
 * skips JSON properties it does not recognise. It gathers the reports to run, each with its own
 * parameter map, along with job-wide settings such as sharing, callback, time window, logo and
 * priority. No field is validated or given a default here, so any of them may be null when read.
 * Equality and hashing cover every field, so two requests are equal only when all their settings
 * match.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * This models the POST body of a queue job
 * <p>
 * For the reports block:
 * <p>
 * [
 * {
 * reportId: {},
 * parameters: {}
 * reportName: "hi" (opt.),
 * reportDescription: "description" (opt.),
 * }
 * ]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueueJobRequest {

   private String name;

   /**
    * Reuses the response type SharingConfigResponse as the input shape for sharing settings.
    */
   private List<SharingConfigResponse> sharingConfig;

   /**
    * Each element pairs a report identifier with that report's own parameters; list order is kept
    * and counts for equals.
    */
   private List<SingleReportPojo> reports;

   private String resultsUrl;

   /**
    * Compared through CallbackRequest.equals, which also compares the authorization header.
    */
   private CallbackRequest callback;

   /**
    * Set independently of the time zone inside clientTimeParameters; nothing here makes the two
    * agree.
    */
   private TimeZoneRequest timeZone;

   private TimeConfigRequest clientTimeParameters;

   private PassThroughLogoRequest logo;

   /**
    * Still part of equals and hashCode, so a differing value makes otherwise identical requests
    * unequal.
    */
   @Deprecated
   private Boolean useFastLane;

   private ReportClassificationPojo classification;

   // Priority type is an arbitrary string value:
   // low, high, urgent, asketh, 5, magicstringhere
   private String priority;

   /**
    * Job-wide parameter map kept apart from each report's own parameters; this class does not
    * merge the two.
    */
   private Map<String,Object> globalReportParameters;

   private String reportFootNote;

   private String presentationMode;

   private String savedGroupId;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getSavedGroupId() {
      return savedGroupId;
   }

   public void setSavedGroupId(String savedGroupId) {
      this.savedGroupId = savedGroupId;
   }

   public List<SharingConfigResponse> getSharingConfig() {
      return sharingConfig;
   }

   public void setSharingConfig(List<SharingConfigResponse> sharingConfig) {
      this.sharingConfig = sharingConfig;
   }

   public List<SingleReportPojo> getReports() {
      return reports;
   }

   public void setReports(List<SingleReportPojo> reports) {
      this.reports = reports;
   }

   public String getResultsUrl() {
      return resultsUrl;
   }

   public void setResultsUrl(String resultsUrl) {
      this.resultsUrl = resultsUrl;
   }

   public CallbackRequest getCallback() {
      return callback;
   }

   public void setCallback(CallbackRequest callback) {
      this.callback = callback;
   }

   public TimeZoneRequest getTimeZone() {
      return timeZone;
   }

   public void setTimeZone(TimeZoneRequest timeZone) {
      this.timeZone = timeZone;
   }

   public TimeConfigRequest getClientTimeParameters() {
      return clientTimeParameters;
   }

   public void setClientTimeParameters(TimeConfigRequest clientTimeParameters) {
      this.clientTimeParameters = clientTimeParameters;
   }

   @Deprecated
   public Boolean getUseFastLane() {
      return useFastLane;
   }

   @Deprecated
   public void setUseFastLane(Boolean useFastLane) {
      this.useFastLane = useFastLane;
   }

   public ReportClassificationPojo getClassification() {
      return classification;
   }

   public void setClassification(ReportClassificationPojo classification) {
      this.classification = classification;
   }

   public String getPriority() {
      return priority;
   }

   public void setPriority(String priority) {
      this.priority = priority;
   }

   public Map<String, Object> getGlobalReportParameters() {
      return globalReportParameters;
   }

   public void setGlobalReportParameters(Map<String, Object> globalReportParameters) {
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

   /**
    * Compares field by field with Objects.equals, so two null fields count as equal and lists must
    * match element by element, in order.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      QueueJobRequest that = (QueueJobRequest) o;
      return Objects.equals(name, that.name) &&
            Objects.equals(sharingConfig, that.sharingConfig) &&
            Objects.equals(reports, that.reports) &&
            Objects.equals(resultsUrl, that.resultsUrl) &&
            Objects.equals(callback, that.callback) &&
            Objects.equals(timeZone, that.timeZone) &&
            Objects.equals(clientTimeParameters, that.clientTimeParameters) &&
            Objects.equals(useFastLane, that.useFastLane) &&
            Objects.equals(classification, that.classification) &&
            Objects.equals(priority, that.priority) &&
            Objects.equals(globalReportParameters, that.globalReportParameters) &&
            Objects.equals(reportFootNote, that.reportFootNote) &&
            Objects.equals(presentationMode, that.presentationMode) &&
            Objects.equals(logo, that.logo) &&
            Objects.equals(savedGroupId, that.savedGroupId);
   }

   /**
    * Hashes the same fields that equals compares, so equal requests always produce equal hash
    * codes.
    */
   @Override
   public int hashCode() {
      return Objects.hash(name, sharingConfig, reports, resultsUrl, callback, timeZone, clientTimeParameters, useFastLane, classification, priority, globalReportParameters, reportFootNote, presentationMode, logo, savedGroupId);
   }
}
