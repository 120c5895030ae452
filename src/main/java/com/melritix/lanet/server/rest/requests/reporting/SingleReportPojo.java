/*
 * Describes one report in a queued job: an identifier, a parameter map, and an optional name and
 * description. The argument constructors and the two checked setters pass reportId and parameters
 * through ValidationUtils.checkNull. The no-argument constructor used for JSON leaves reportId
 * null and parameters as an empty map until the setters run.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SingleReportPojo {

   private ReportIdentifierPojo reportId;

   /**
    * Starts empty, so an instance built without arguments holds a non-null map until it is
    * replaced.
    */
   private Map<String, Object> parameters = new HashMap<>();

   private String reportName;

   private String reportDescription;

    // For serialization/deserialization purposes
    public SingleReportPojo(){
    }

    /**
     * Leaves the name and description null by delegating to the four-argument constructor.
     */
    public SingleReportPojo(ReportIdentifierPojo reportId, Map<String, Object> parameters) {
        this(reportId, parameters, null, null);
    }

   /**
    * The map is stored by reference, not copied, so later changes the caller makes to it show up
    * in this object, in its equals and in its hashCode.
    */
   public SingleReportPojo(ReportIdentifierPojo reportId, Map<String, Object> parameters, String reportName, String reportDescription) {
       ValidationUtils.checkNull(reportId);
       ValidationUtils.checkNull(parameters);

       this.reportId = reportId;
       this.parameters = parameters;

       this.reportName = reportName;
       this.reportDescription = reportDescription;
   }

   public ReportIdentifierPojo getReportId() {
      return reportId;
   }

   public void setReportId(ReportIdentifierPojo reportId) {
      ValidationUtils.checkNull(reportId);
      this.reportId = reportId;
   }

   public Map<String, Object> getParameters() {
      return parameters;
   }

   public void setParameters(Map<String, Object> parameters) {
      ValidationUtils.checkNull(parameters);
      this.parameters = parameters;
   }

   public String getReportName() {
      return reportName;
   }

   public void setReportName(String reportName) {
      this.reportName = reportName;
   }

   public String getReportDescription() {
      return reportDescription;
   }

   public void setReportDescription(String reportDescription) {
      this.reportDescription = reportDescription;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SingleReportPojo that = (SingleReportPojo) o;
      return Objects.equals(reportId, that.reportId) &&
            Objects.equals(parameters, that.parameters) &&
            Objects.equals(reportName, that.reportName) &&
            Objects.equals(reportDescription, that.reportDescription);
   }

   @Override
   public int hashCode() {
      return Objects.hash(reportId, parameters, reportName, reportDescription);
   }

   /**
    * Name and description are wrapped in quotes, so a null one prints as 'null'.
    */
   @Override
   public String toString() {
      return "SingleReportPojo{" +
            "reportId=" + reportId +
            ", parameters=" + parameters +
            ", reportName='" + reportName + '\'' +
            ", reportDescription='" + reportDescription + '\'' +
            '}';
   }
}
