/*
 * Swing action that turns the current NetFlow report settings into one grab request and hands it
 * to the controller. actionPerformed first refreshes and checks the header state, then resolves
 * the time window, writing computed dates back into the shared report parameters. It then builds
 * either a top-aggregation or a time-series request, depending on the chart type. The definition,
 * header, parameters, controller and services are all supplied at construction.
 * getDevicesForSystemQuery supplies the device list whenever the all-devices serial is chosen or
 * the definition asks for a full device-to-interface map.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;

/**
 * Each instance is bound to one report definition and one parameters object, and reads the current
 * state of that parameters object again on every invocation.
 */
public class NetFlowExecuteReportAction extends AbstractAction implements NFReportAction {

   private final ReportDefinition reportDefinition;
   private final NetFlowReportHeader reportHeader;
   /**
    * Both read and written: for relative ranges the computed start and end dates are stored back
    * here before the request is built.
    */
   private final NetFlowReportParameters reportParameters;
   private final NFController controller;
   private final ClientServices services;

   public NetFlowExecuteReportAction (ReportDefinition reportDefinition,
                                      NFController controller,
                                      NetFlowReportHeader reportHeader,
                                      NetFlowReportParameters reportParameters,
                                      String actionName,
                                      ClientServices services) {
      // The action name becomes the AbstractAction NAME value, which Swing components bound to
      // this action display.
      super (actionName);
      this.reportDefinition = reportDefinition;
      this.reportHeader = reportHeader;
      this.controller = controller;
      this.reportParameters = reportParameters;
      this.services = services;
   }

   @Override
   public void actionPerformed (ActionEvent e) {

      // The button is disabled before any work starts so a second click cannot start another run;
      // only the bandwidth-check failure below re-enables it within this method.
      reportHeader.disableExecuteButton();

      // Called first, ahead of the bandwidth check and every read of the report parameters below.
      reportHeader.updateFlexSearchParamsAndHistory();

      if (!reportHeader.isInterfaceBandwidthReportOk()) {
         reportHeader.showInterfaceBandwidthSummaryNotOkError();
         reportHeader.enableExecuteButton();
         return;
      }

      NetFlowReportFrame frame = reportHeader.getReportPanel().getNetflowReportFrame();
      // Advisories are generated from the node manager and shown in the frame before the request
      // is sent.
      frame.updateReportAdvisoryFrame(ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager()));

      HistoricalDeviceInfo2 deviceInfo = reportParameters.getDeviceInfo();
      // Identifies the single selected device; it is sent in both request kinds, even when the
      // all-devices serial selects a device list instead.
      DeviceInfoRequestParameters deviceParams = new DeviceInfoRequestParameters(deviceInfo.getDeviceSerial(),
                                                                                 deviceInfo.getDeviceSystemName());

      Date startDate;
      Date endDate;
      // A custom range uses the stored dates unchanged; every other range ends at the time
      // service's current time and is measured back from it.
      if (reportParameters.getReportRange() == ReportRange.CUSTOM) {
         startDate = reportParameters.getStartDate();
         endDate = reportParameters.getEndDate();
      } else {
         long time = services.getTimeService().getCurrentTimeMillis();
         endDate = new Date(time);

         // startDate starts as a copy so that setTime below changes only the start and leaves
         // endDate at now.
         startDate = (Date) endDate.clone();
         switch (reportParameters.getReportRange()) {
            case LAST_15_MIN:
               startDate.setTime(time - (15 * 60 * 1000));
               break;
            case LAST_HOUR:
               startDate.setTime(time - (60 * 60 * 1000));
               break;
            case LAST_SIX_HOURS:
               startDate.setTime(time - (6 * 60 * 60 * 1000));
               break;
            case LAST_DAY:
               startDate.setTime(time - (24 * 60 * 60 * 1000));
               break;
            case LAST_WEEK:
               // 7 * 24 * 60 * 60 * 1000 = 604,800,000 still fits in an int, so plain int
               // arithmetic is exact up to a week.
               startDate.setTime(time - (7 * 24 * 60 * 60 * 1000));
               break;
            case LAST_MONTH:
               // 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 exceeds Integer.MAX_VALUE
               // (2,147,483,647), so the 30L forces long multiplication instead of wrapping to a
               // negative offset.
               startDate.setTime(time - (30L * 24 * 60 * 60 * 1000));
               break;
            default:
               // Any other non-custom range stops the action with an exception before the dates
               // are written back or a request is sent.
               throw new IllegalArgumentException("Report range not specified.");
         }

         // Written back so the parameters hold the exact window that was queried.
         reportParameters.setStartDate(startDate);
         reportParameters.setEndDate(endDate);
      }

      // Business-hours filtering is not applied; both request kinds receive NONE.
      BusinessHoursRange businessHoursRange = BusinessHoursRange.NONE;

      NFRequest request = null;

      // A missing chart type is treated as an aggregation report.
      if (reportParameters.getChartType() == null ||
          reportParameters.getChartType().equals(ChartType.AGGREGATION)) {
         TotalDataSortBy totalDataSortBy = reportParameters.getSortBy();
         if (totalDataSortBy == null) {
            // Aggregation requests sort by flow when no sort is chosen.
            totalDataSortBy = TotalDataSortBy.FLOW;
         }


         List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<> ();


         // Defaults to inbound; the request carries the direction's display string, not the enum.
         String direction = DataDirection.INBOUND.getDisplayString();
         if (reportParameters.getDirection() != null) {
            direction = reportParameters.getDirection().getDisplayString();
         }

         // The device list is filled only for the all-devices serial; for a single device it stays
         // empty and deviceParams alone names the target.
         if (reportParameters.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            devicesForSystemQuery.addAll(getDevicesForSystemQuery());
         }


         // Copying into a new HashSet leaves the parameters' own collection unmodified and drops
         // duplicates when the report type's required technologies are added.
         Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<FlowTechnologyType> (reportParameters.getFlowTechnologyTypes());
         flowTechnologyTypes.addAll(NetFlowReportUtils.createRequiredFlowTechnologyTypes(reportDefinition.getReportType()));

         FlowBinDuration flowBinDuration = FlowBinDuration.AUTO;
         if (reportParameters.isIgnoreTimeRangeThresholdForLongTermStore()) {
            // ignoring the long-term store threshold needs at least 5 min granularity
            flowBinDuration = FlowBinDuration.FIVE_MINUTES;
         }

         // The interface-map list defaults to the system-query devices, which is empty for a
         // single-device report. When the definition asks for the full map, it is rebuilt from
         // getDevicesForSystemQuery whatever the selected serial. Example: a single-device report
         // with the flag set still sends every selected device, or all historical devices if none
         // are selected.
         List<HistoricalDeviceInfo2> devicesForAllInterfaceMap = new ArrayList<> (devicesForSystemQuery);
         if(reportDefinition.isGetAllDeviceToInterfaceMap()){
            devicesForAllInterfaceMap.clear();
            devicesForAllInterfaceMap.addAll(getDevicesForSystemQuery());
         }

         // The resolved dates are passed as epoch milliseconds.
         request = new NFTopAggregationGrabRequest( getClass().getName(),
                                                                                   NFCommands.GRAB_TOP_AGGREGATION_DATA,
                                                                                   reportDefinition.getReportType(),
                                                                                   reportDefinition,
                                                                                   flowTechnologyTypes,
                                                                                   deviceParams,
                                                                                   devicesForSystemQuery,
                                                                                   devicesForAllInterfaceMap,
                                                                                   new ArrayList<>(),
                                                                                   new ArrayList<>(),
                                                                                   startDate.getTime(),
                                                                                   endDate.getTime(),
                                                                                   flowBinDuration,
                                                                                   businessHoursRange,
                                                                                   totalDataSortBy,
                                                                                   1000,
                                                                                   reportParameters.getDisplayFilter(),
                                                                                   reportParameters.getInterfaceName(),
                                                                                   direction,
                                                                                   reportParameters.getFlexSearchString(),
                                                                                   null,
                                                                                   ReportExecutionClassification.JAVA_AD_HOC_REPORT,
                                                                                   null,
                                                                                   reportParameters.shouldWaitForDnsResolution());


      } else if (reportParameters.getChartType().equals(ChartType.TIME_SERIES)) {

         // Unlike the aggregation branch, a null sort is passed through unchanged here.
         TotalDataSortBy totalDataSortBy = reportParameters.getSortBy();
         List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();

         String direction = DataDirection.INBOUND.getDisplayString();
         if (reportParameters.getDirection() != null) {
            direction = reportParameters.getDirection().getDisplayString();
         }

         if (reportParameters.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            devicesForSystemQuery.addAll(getDevicesForSystemQuery());
         }

         Set<FlowTechnologyType> flowTechnologyTypeNames = new HashSet<FlowTechnologyType> (reportParameters.getFlowTechnologyTypes());
         flowTechnologyTypeNames.addAll(NetFlowReportUtils.createRequiredFlowTechnologyTypes(reportDefinition.getReportType()));

         FlowBinDuration flowBinDuration = FlowBinDuration.AUTO;
         if (reportParameters.isIgnoreTimeRangeThresholdForLongTermStore()) {
            // ignoring the long-term store threshold needs at least 5 min granularity
            flowBinDuration = FlowBinDuration.FIVE_MINUTES;
         }

         // This request also receives the ignore-threshold flag itself, alongside the five-minute
         // bin it selects above.
         request = new NFTimeSeriesGrabRequest(getClass().getName(),
                                               NFCommands.GRAB_TIME_SERIES_DATA,
                                               reportDefinition,
                                               reportParameters.getDisplayFilter(),
                                               flowTechnologyTypeNames,
                                               deviceParams,
                                               startDate.getTime(),
                                               endDate.getTime(),
                                               reportParameters.isIgnoreTimeRangeThresholdForLongTermStore(),
                                               flowBinDuration,
                                               reportDefinition.getReportType(),
                                               totalDataSortBy,
                                               reportParameters.getInterfaceName(),
                                               direction,
                                               reportParameters.getFlexSearchString(),
                                               devicesForSystemQuery,
                                               businessHoursRange,
                                               ReportExecutionClassification.JAVA_AD_HOC_REPORT,
                                               new ArrayList<>(),
                                               new ArrayList<>(),
                                               null,
                                               reportParameters.shouldWaitForDnsResolution());

         ((NFTimeSeriesGrabRequest)request).setDevicesForAllInterfaceMap(devicesForSystemQuery);

         // The setter above first gives the interface map the system-query devices. When the
         // definition asks for all device-to-interface mappings, that value is replaced by a fresh
         // list, matching the aggregation branch.
         if(reportDefinition.isGetAllDeviceToInterfaceMap()){
            List<HistoricalDeviceInfo2> devicesForAllInterfaceMap = new ArrayList<> ();
            devicesForAllInterfaceMap.addAll(getDevicesForSystemQuery());
            ((NFTimeSeriesGrabRequest)request).setDevicesForAllInterfaceMap(devicesForAllInterfaceMap);
         }

      } else {
         // Reached only with a non-null chart type other than the two handled, since null goes to
         // the aggregation branch; the message uses its display name.
         throw new IllegalArgumentException("Invalid chart type: " + reportParameters.getChartType().getDisplayName());
      }

      // Each path that reaches here has assigned a request, so a null request is never passed to
      // the controller.
      controller.executeAsync(request);
   }

   /**
    * Returns a new list on each call: the explicitly selected devices, or, when none are selected,
    * every value from the historical device info service's map. Callers can clear or extend the
    * result without changing the parameters' devices or the service's map.
    */
   private List<HistoricalDeviceInfo2> getDevicesForSystemQuery () {
      List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<> ();

      if (reportParameters.getDevices().isEmpty()) {
         Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
         devicesForSystemQuery.addAll(historicalDeviceInfos.values());
      } else {
         devicesForSystemQuery.addAll(reportParameters.getDevices());
      }

      return devicesForSystemQuery;
   }

}
