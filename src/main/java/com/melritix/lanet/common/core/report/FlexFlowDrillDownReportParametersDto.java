/*
 * Immutable value object tying a report definition to a flex search string, the FlexFilterEntry
 * parsed from that string, and the flow report parameters. Every field is final and set only by
 * the constructor, and each getter hands back the stored reference unchanged. Nothing here checks
 * for null or that the string and the filter entry agree; that consistency rests with whoever
 * builds the object.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;

/**
 * @see NetFlowReportParameters
 */
public class FlexFlowDrillDownReportParametersDto {
   private final ReportDefinition reportDefinition;
   private final String flexSearchString;
   private final FlexFilterEntry flexFilter;
   private final NetFlowReportParameters flowParameters;


   /**
    * Report parameters based on the flexsearch string and the FlexFilterEntry obtained from the evaluation of this string.
    */
   public FlexFlowDrillDownReportParametersDto(ReportDefinition reportDefinition, String flexSearchString, FlexFilterEntry flexFilter, NetFlowReportParameters flowReportParameters) {
      this.reportDefinition = reportDefinition;
      this.flexSearchString = flexSearchString;
      this.flexFilter = flexFilter;
      this.flowParameters = flowReportParameters;
   }

   public ReportDefinition getReportDefinition() {
      return reportDefinition;
   }

   public String getFlexSearchString() {
      return flexSearchString;
   }

   public FlexFilterEntry getFlexFilter() {
      return flexFilter;
   }

   public NetFlowReportParameters getNetFlowReportParameters() {
      return flowParameters;
   }
}
