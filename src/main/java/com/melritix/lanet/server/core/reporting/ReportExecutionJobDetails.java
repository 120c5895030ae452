/*
 * Holds an accepted job's id, spec, estimate and status, and each of them is required. Equality
 * and hash use only the id, so two details for the same id at different statuses count as the same
 * job.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;

public class ReportExecutionJobDetails {
   
   private final ReportExecutionId reportExecutionId;
   private final ReportExecutionSpec<?> reportExecutionSpec;
   private final ReportExecutionEstimate reportExecutionEstimate;
   private final ReportExecutionJobStatus reportExecutionJobStatus;
   
   /**
    * Package-private, so only classes in this package build details; every argument is checked
    * with ValidationUtils.checkNull.
    */
   ReportExecutionJobDetails(ReportExecutionId reportExecutionId, ReportExecutionSpec<?> reportExecutionSpec, ReportExecutionEstimate reportExecutionEstimate, ReportExecutionJobStatus reportExecutionJobStatus){
      ValidationUtils.checkNull(reportExecutionId);
      ValidationUtils.checkNull(reportExecutionSpec);
      ValidationUtils.checkNull(reportExecutionEstimate);
      ValidationUtils.checkNull(reportExecutionJobStatus);
      
      this.reportExecutionId = reportExecutionId;
      this.reportExecutionSpec = reportExecutionSpec;
      this.reportExecutionEstimate = reportExecutionEstimate;
      this.reportExecutionJobStatus = reportExecutionJobStatus;
   }
   
   public ReportExecutionId getReportExecutionId() {
      return reportExecutionId;
   }
   
   public ReportExecutionSpec<?> getReportExecutionSpec() {
      return reportExecutionSpec;
   }
   
   public ReportExecutionEstimate getReportExecutionEstimate() {
      return reportExecutionEstimate;
   }
   
   public ReportExecutionJobStatus getReportExecutionJobStatus() {
      return reportExecutionJobStatus;
   }

   /**
    * Hashes only the id, which keeps it consistent with equals. The id is checked non-null at
    * construction, so the result is 31 plus the id's hash.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((reportExecutionId == null) ? 0 : reportExecutionId.hashCode());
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
      // Two details with the same id but a different spec, estimate or status are equal; added to
      // a set, the second is ignored.
      ReportExecutionJobDetails other = (ReportExecutionJobDetails) obj;
      if (reportExecutionId == null) {
         if (other.reportExecutionId != null) {
            return false;
         }
      } else if (!reportExecutionId.equals(other.reportExecutionId)) {
         return false;
      }
      return true;
   }

}
