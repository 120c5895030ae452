/*
 * Serves a REST report of packet drops per LAN interface, for one device or for all known devices
 * at once. execute builds a LanReportRequest from the query parameters and runs it through
 * LanReportService, keeping a run id in a volatile field so that cancel can abort the run through
 * the QoS query engine. parseResults then turns the returned event into
 * AggregationResultsResources. processResult splits interfaces into at most ten top-N rows, which
 * get both a summary record and a time series, and the remaining rows, which get only a summary
 * record. Both recordsets then go to RestReportRecordsetParser, and the writers' positional field
 * values must match the column order set by createSummaryRecordset and createTimeSeriesRecordset.
 */
package com.melritix.lanet.server.rest.lan;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.DeviceLanDto;
import com.melritix.lanet.commons.core.lan.ILanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportDatum;
import com.melritix.lanet.commons.core.lan.LanReportDto;
import com.melritix.lanet.commons.core.lan.LanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.lan.SystemLanReportEvent;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.InterfaceInOutSeparatedDirection;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Typed on ILanReportEvent so that execute can hand back either a single-device LanReportEvent or
 * a SystemLanReportEvent; processResult tells the two apart with instanceof.
 */
public class PortDropsReport extends AbstractTypedRestReport<ILanReportEvent<?>>
{
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Caps how many interfaces get a charted time series; once this many rows have matched the
    * top-N data, every later interface is treated as a remaining row even if it appears in that
    * data.
    */
   private static final int TOP_N_TO_CHART = 10;
   /**
    * Labels stored as the direction of each row bean and written into the Direction column;
    * processResult and createSummaryRecord compare against them to pick inbound or outbound
    * values.
    */
   private static final String INBOUND = "Inbound";
   private static final String OUTBOUND = "Outbound";
   private static final String PORT_TYPE = "PortType";
   private static final String DIRECTION = "Direction";
   private static final String DEVICE = "Device";
   private static final String INTERFACE_NAME = "Interface";
   private static final String TIMESTAMP = "Timestamp";
   private static final String DROPS = "Drops";
   private static final String TOTAL_PACKETS_DROPPED = "TotalPacketsDropped";
   private static final String UNIT_PACKETS = "packets";
   /**
    * Compared against the name() of the direction query parameter; a direction whose name matches
    * none of these three makes parseResults log it and return an empty list.
    */
   private static final String INPUT = "INPUT";
   private static final String OUTPUT = "OUTPUT";
   private static final String SEPARATED = "SEPARATED";
   /**
    * Sent both in the LanReportRequest and in every LanReportRowBean built from its results.
    */
   private static final LanReportType REPORT_TYPE = LanReportType.DROPS;

   private final RemoteServerServices remoteServerServices;
   private final LanReportService lanReportService;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   /**
    * Non-null only while execute is waiting on queryLanData; volatile so that a cancel call from
    * another thread sees the current id.
    */
   private volatile String runId;

   public PortDropsReport(RemoteServerServices remoteServerServices, LanReportService lanReportService, HistoricalDeviceInfoService historicalDeviceInfoService)
   {
      ValidationUtils.checkNull(remoteServerServices);
      ValidationUtils.checkNull(lanReportService);
      ValidationUtils.checkNull(historicalDeviceInfoService);

      this.remoteServerServices = remoteServerServices;
      this.lanReportService = lanReportService;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
   }

   @Override
   public List<ChartType> getSupportedChartTypes()
   {
      return Collections.singletonList(ChartType.TIME_SERIES);
   }

   @Override
   public Set<QueryParameterType<?>> getRequiredParameterTypes()
   {
      // LinkedHashSet keeps the parameters in the order they are added here.
      Set<QueryParameterType<?>> types = new LinkedHashSet<>();
      types.add(QueryParameterType.DEVICE_SERIAL);
      types.add(QueryParameterType.START_DATE);
      types.add(QueryParameterType.END_DATE);
      types.add(QueryParameterType.EXECUTION_TYPE);
      types.add(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
      return types;
   }

   @Override
   public List<ParameterValidator> getRequiredValidators()
   {
      List<ParameterValidator> validators = new ArrayList<>();
      // The only validator this report adds covers the start and end date parameters.
      validators.add(new TimeRangeValidator());

      return validators;
   }

   @Override
   protected ILanReportEvent<?> execute()
   {
      DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
      Date startDate = getValue(QueryParameterType.START_DATE);
      Date endDate = getValue(QueryParameterType.END_DATE);
      InterfaceInOutSeparatedDirection direction = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);

      Set<DeviceSerial> deviceSerials = new HashSet<>();
      LanReportGroupNames lanGroupName;

      // The all-devices serial switches the request to the SYSTEM group over every historical
      // device serial; any other serial becomes a single-device DEVICE request.
      if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial))
      {
         deviceSerials.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
         lanGroupName = LanReportGroupNames.SYSTEM;
      }
      else
      {
         deviceSerials.add(deviceSerial);
         lanGroupName = LanReportGroupNames.DEVICE;
      }

      // The id is stored before the query starts, so that cancel can reach a run that is still in
      // progress.
      runId = lanReportService.generateId();

      // The HashSet drops duplicate serials before the list is built, and the direction is passed
      // by its enum name.
      LanReportRequest request = new LanReportRequest(runId, lanGroupName, REPORT_TYPE, new ArrayList<>(deviceSerials), direction.name(), startDate, endDate);

      ILanReportEvent<?> reportDataQuery = lanReportService.queryLanData(request);

      // End of request
      runId = null;

      // A null event from the service is reported to the client as 404 rather than as an empty
      // report.
      if (reportDataQuery == null)
      {
         String errorMessage = "No valid results were created.";
         throw new JsonRestApiException(Response.Status.NOT_FOUND, "No valid results were created.", errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
      }

      return reportDataQuery;
   }

   @Override
   public void cancel()
   {
      // Copies the field into a local so that execute clearing it between the null check and the
      // cancel call cannot cause a NullPointerException.
      String runId = this.runId;
      if (runId != null)
      {
         remoteServerServices.getQosQueryEngine().cancelRequest(runId);

         this.runId = null;
      }
   }

   @Override
   protected List<AggregationResultsResource> parseResults(ILanReportEvent<?> result)
   {
      ValidationUtils.checkNull(result);

      List<AggregationResultsResource> aggregationResultsResources = new ArrayList<>();

      // The same direction parameter used for the request decides how many passes processResult
      // gets and which top-N lists it reads.
      InterfaceInOutSeparatedDirection direction = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
      if (INPUT.equals(direction.name()))
      {
         aggregationResultsResources.addAll(processResult(result, INBOUND));
      }
      else if (OUTPUT.equals(direction.name()))
      {
         aggregationResultsResources.addAll(processResult(result, OUTBOUND));
      }
      else if (SEPARATED.equals(direction.name()))
      {
         // Get the inbound/outbound values individually
         List<AggregationResultsResource> inboundResources = processResult(result, INBOUND);
         // For SEPARATED the same event is parsed twice, once per direction, and each pass builds
         // its own recordsets.
         List<AggregationResultsResource> outboundResources = processResult(result, OUTBOUND);

         // Name each series after its direction
         inboundResources.forEach(resource -> resource.setName(INBOUND));
         outboundResources.forEach(resource -> resource.setName(OUTBOUND));

         // Inbound series come first in the returned list, followed by outbound series.
         aggregationResultsResources.addAll(inboundResources);
         aggregationResultsResources.addAll(outboundResources);
      }
      else
      {
         // No exception is raised here: an unsupported direction yields an empty result list.
         LOGGER.info("Unsupported direction for result : " + direction);
      }

      return aggregationResultsResources;
   }

   /**
    * Builds the resources for one direction label, INBOUND or OUTBOUND, by writing summary and
    * series recordsets and parsing them; any event that is neither a LanReportEvent nor a
    * SystemLanReportEvent gives an empty list.
    */
   private List<AggregationResultsResource> processResult(ILanReportEvent<?> result, String direction)
   {
      // Create the field schemas
      final RecordsetFieldDisplaySchema<String> ifAddressSchema = new RecordsetFieldDisplaySchema.Builder<String>(INTERFACE_NAME)
            .displayName(INTERFACE_NAME)
            .build();

      // Only registered in the all-devices branch, where the recordsets carry a Device column;
      // serials are shown through getSerialString.
      final RecordsetFieldDisplaySchema<com.melritix.lanet.common.domain.device.DeviceSerial> deviceSchema = new RecordsetFieldDisplaySchema.Builder<com.melritix.lanet.common.domain.device.DeviceSerial>(DEVICE)
            .displayName(DEVICE)
            .stringConverter(com.melritix.lanet.common.domain.device.DeviceSerial::getSerialString)
            .build();

      final RecordsetFieldDisplaySchema<String> directionSchema = new RecordsetFieldDisplaySchema.Builder<String>(DIRECTION)
            .displayName(DIRECTION)
            .build();

      // Describes the per-point Drops values of the time series; the next schema describes the
      // summary totals, and both are measured in packets.
      final RecordsetFieldDisplaySchema<Double> instantaneousDropsSchema = new RecordsetFieldDisplaySchema.Builder<Double>(DROPS)
            .displayName(DROPS)
            .units(UNIT_PACKETS)
            .build();

      final RecordsetFieldDisplaySchema<Double> totalPacketsDroppedSchema = new RecordsetFieldDisplaySchema.Builder<Double>(TOTAL_PACKETS_DROPPED)
            .displayName("Total Packets Dropped")
            .units(UNIT_PACKETS)
            .build();

      // Process the data
      List<LanReportRowBean> lanReportRowBeans = new ArrayList<>();
      // Top-N rows get a summary and a series, while lanReportRowBeans rows get only a summary.
      List<LanReportRowBean> lanReportRowTopNBeans = new ArrayList<>();

      // Single-device path: every interface index of the event belongs to the one device serial
      // the event carries.
      if (result instanceof LanReportEvent)
      {
         LanReportEvent lanReportEvent = (LanReportEvent) result;

         Recordset summaryRecordset = createSummaryRecordset(false);
         Recordset seriesRecordset = createTimeSeriesRecordset(false);
         RecordWriter summaryWriter = summaryRecordset.createAppender();
         RecordWriter seriesWriter = seriesRecordset.createAppender();

         ImmutableList<LanReportDto> topNDatas;
         // The top-N list follows the direction label passed in, so the SEPARATED case reads both
         // lists across its two calls.
         if (direction.equals(INBOUND))
         {
            topNDatas = lanReportEvent.getTopNInDatas();
         }
         else
         {
            topNDatas = lanReportEvent.getTopNOutDatas();
         }

         for (String ifIndex : lanReportEvent.getInterfaceIndices())
         {
            boolean existsLanReportRowTopNBeans = false;

            String ifName = lanReportEvent.getInterfaceName(lanReportEvent.getDeviceSerial(), ifIndex);
            // Looked up again on each pass of the loop, although the serial is the same on every
            // pass.
            String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, lanReportEvent.getDeviceSerial());
            // When the chosen top-N list is null or empty, no row is built for any interface, so
            // both recordsets stay empty.
            if (CollectionUtils.isNotEmpty(topNDatas))
            {
               float totalIn = LanUtils.getInterfaceValue(ifIndex, lanReportEvent.getTotalsIn());
               float totalOut = LanUtils.getInterfaceValue(ifIndex, lanReportEvent.getTotalsOut());

               // The index string must parse as an integer, otherwise Integer.valueOf throws
               // NumberFormatException; the two zeros are passed unchanged, and the row carries
               // both the inbound and the outbound totals.
               LanReportRowBean lanReportRowBean = new LanReportRowBean(REPORT_TYPE, direction, lanReportEvent.getDeviceSerial(), deviceName, ifName, Integer.valueOf(ifIndex), 0, 0,
                     totalIn, totalOut);

               // Process the top N interfaces separate from the rest
               if (lanReportRowTopNBeans.size() < TOP_N_TO_CHART)
               {
                  // A row counts as top-N only when index, device serial and interface name all
                  // match an entry; with the cap at 10, an eleventh matching interface falls
                  // through to the remaining rows.
                  for (LanReportDto lanReportDto : topNDatas)
                  {
                     if (lanReportDto.getInterfaceIndex().equals(ifIndex) && lanReportDto.getDeviceSerial().equals(lanReportEvent.getDeviceSerial()) && lanReportDto.getInterfaceName().equals(ifName))
                     {
                        lanReportRowTopNBeans.add(lanReportRowBean);
                        existsLanReportRowTopNBeans = true;
                        break;
                     }
                  }
               }

               // Interfaces outside the top N go to the remaining rows
               if (!existsLanReportRowTopNBeans)
               {
                  // Interfaces that are not top-N, or that come after the cap is reached, still
                  // get a summary record.
                  lanReportRowBeans.add(lanReportRowBean);
               }
            }
         }

         // Both lists are ordered by LanReportRowBean's own natural ordering before any record is
         // written, so that ordering sets the record order.
         Collections.sort(lanReportRowTopNBeans);
         Collections.sort(lanReportRowBeans);

         for (LanReportRowBean lanReportRowBean : lanReportRowTopNBeans)
         {
            List<LanReportDatum> timeSeriesData = new ArrayList<>();
            // The series lookup matches on index and serial only, not on name, and takes the first
            // hit; when nothing matches, the list stays empty and createSeriesRecord writes
            // nothing.
            for (LanReportDto lanReportDto : topNDatas)
            {
               if (String.valueOf(lanReportRowBean.getInterfaceIndex()).equals(lanReportDto.getInterfaceIndex()) && lanReportEvent.getDeviceSerial().equals(lanReportDto.getDeviceSerial()))
               {
                  // The bean's direction decides whether inbound or outbound points are charted.
                  timeSeriesData = (lanReportRowBean.getDirection().equals(INBOUND) ? lanReportDto.getDataIn() : lanReportDto.getDataOut());
                  break;
               }
            }

            // Top-N rows are written first, so their summary records come before those of the
            // remaining rows.
            createSummaryRecord(summaryWriter, lanReportRowBean, lanReportRowBean.getDirection(), false);
            createSeriesRecord(seriesWriter, lanReportRowBean, timeSeriesData, false);
         }

         for (LanReportRowBean lanReportRowBean : lanReportRowBeans)
         {
            createSummaryRecord(summaryWriter, lanReportRowBean, lanReportRowBean.getDirection(), false);
         }

         // Single-device parsing uses only the interface and direction fields to identify a
         // series, matching the columns without Device.
         RestReportRecordsetParser.Builder restReportRecordsetParser = new RestReportRecordsetParser.Builder
               (
                     TIMESTAMP,
                     DROPS,
                     INTERFACE_NAME,
                     DIRECTION
               )
               .addFieldDisplaySchema(ifAddressSchema)
               .addFieldDisplaySchema(directionSchema)
               .addFieldDisplaySchema(instantaneousDropsSchema)
               .addFieldDisplaySchema(totalPacketsDroppedSchema);

         return restReportRecordsetParser.build().parse(seriesRecordset, summaryRecordset);
      }

      // All-devices path: each averages entry carries its own device serial, so rows can come from
      // many devices.
      if (result instanceof SystemLanReportEvent)
      {
         SystemLanReportEvent systemLanReportEvent = (SystemLanReportEvent) result;

         Recordset summaryRecordset = createSummaryRecordset(true);
         Recordset seriesRecordset = createTimeSeriesRecordset(true);
         RecordWriter summaryWriter = summaryRecordset.createAppender();
         RecordWriter seriesWriter = seriesRecordset.createAppender();

         // The averages list is chosen from the event's own direction compared with INPUT, not
         // from the direction label passed in; any other value selects the outbound averages.
         ImmutableList<DeviceLanDto> averages = systemLanReportEvent.getDirection().equals(INPUT) ? systemLanReportEvent.getAveragesIn() : systemLanReportEvent.getAveragesOut();
         if (CollectionUtils.isNotEmpty(averages))
         {
            for (DeviceLanDto dto : averages)
            {
               boolean existsLanReportRowTopNBeans = false;
               float totalIn = 0;
               float totalOut = 0;

               // Totals are found by a linear scan for an entry with equal interface info; when no
               // entry matches, the total stays 0.
               for (DeviceLanDto dtoIn : systemLanReportEvent.getTotalsIn())
               {
                  if (dtoIn.getInterfaceInfo().equals(dto.getInterfaceInfo()))
                  {
                     totalIn = dtoIn.getValue();
                     break;
                  }
               }
               for (DeviceLanDto dtoOut : systemLanReportEvent.getTotalsOut())
               {
                  if (dtoOut.getInterfaceInfo().equals(dto.getInterfaceInfo()))
                  {
                     totalOut = dtoOut.getValue();
                     break;
                  }
               }
               String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, dto.getDeviceSerial());
               String ifName = dto.getInterfaceName();
               // An empty interface name falls back to the index string, so the summary still has
               // a readable label.
               if(ifName.isEmpty())
                  ifName = dto.getInterfaceIndex();

               // As in the single-device path, the interface index must be numeric or
               // Integer.valueOf throws.
               LanReportRowBean lanReportRowBean = new LanReportRowBean(REPORT_TYPE, direction, dto.getDeviceSerial(), deviceName, ifName, Integer.valueOf(dto.getInterfaceIndex()), 0,
                     0, totalIn, totalOut);

               // Process the top N interfaces separate from the rest
               if (lanReportRowTopNBeans.size() < TOP_N_TO_CHART)
               {
                  // The top-N list is fetched only while the cap has room; after ten matches the
                  // lookup is skipped entirely.
                  ImmutableList<LanReportDto> topNDatas;
                  if (direction.equals(INBOUND))
                  {
                     topNDatas = systemLanReportEvent.getTopNInDatas();
                  }
                  else
                  {
                     topNDatas = systemLanReportEvent.getTopNOutDatas();
                  }

                  for (LanReportDto lanReportDto : topNDatas)
                  {
                     // Matching uses the DTO's original interface name, so a row whose name fell
                     // back to the index still matches an entry with an empty name.
                     if (lanReportDto.getInterfaceIndex().equals(dto.getInterfaceIndex()) && lanReportDto.getDeviceSerial().equals(dto.getDeviceSerial()) && lanReportDto.getInterfaceName().equals(dto.getInterfaceName()))
                     {
                        lanReportRowTopNBeans.add(lanReportRowBean);
                        existsLanReportRowTopNBeans = true;
                        break;
                     }
                  }
               }

               // Interfaces outside the top N go to the remaining rows
               if (!existsLanReportRowTopNBeans)
               {
                  lanReportRowBeans.add(lanReportRowBean);
               }
            }
         }

         // Sorted for the same reason as in the single-device path: record order follows the
         // beans' natural ordering.
         Collections.sort(lanReportRowTopNBeans);
         Collections.sort(lanReportRowBeans);

         for (LanReportRowBean lanReportRowBean : lanReportRowTopNBeans)
         {
            List<LanReportDatum> timeSeriesData = new ArrayList<>();
            ImmutableList<LanReportDto> topNDatas;
            if (lanReportRowBean.getDirection().equals(INBOUND))
            {
               topNDatas = systemLanReportEvent.getTopNInDatas();
            }
            else
            {
               topNDatas = systemLanReportEvent.getTopNOutDatas();
            }

            for (LanReportDto lanReportDto : topNDatas)
            {
               // Here the serial comes from the row bean, because rows can belong to different
               // devices.
               if (String.valueOf(lanReportRowBean.getInterfaceIndex()).equals(lanReportDto.getInterfaceIndex()) && lanReportRowBean.getDeviceSerial().equals(lanReportDto.getDeviceSerial()))
               {
                  timeSeriesData = (lanReportRowBean.getDirection().equals(INBOUND) ? lanReportDto.getDataIn() : lanReportDto.getDataOut());
                  break;
               }
            }

            createSummaryRecord(summaryWriter, lanReportRowBean, lanReportRowBean.getDirection(), true);
            createSeriesRecord(seriesWriter, lanReportRowBean, timeSeriesData, true);
         }

         for (LanReportRowBean lanReportRowBean : lanReportRowBeans)
         {
            createSummaryRecord(summaryWriter, lanReportRowBean, lanReportRowBean.getDirection(), true);
         }

         // Adds DEVICE to the identifying fields and registers the device schema, since the
         // all-devices recordsets carry a Device column.
         RestReportRecordsetParser.Builder restReportRecordsetParser = new RestReportRecordsetParser.Builder
               (
                     TIMESTAMP,
                     DROPS,
                     INTERFACE_NAME,
                     DEVICE,
                     DIRECTION
               )
               .addFieldDisplaySchema(ifAddressSchema)
               .addFieldDisplaySchema(directionSchema)
               .addFieldDisplaySchema(deviceSchema)
               .addFieldDisplaySchema(instantaneousDropsSchema)
               .addFieldDisplaySchema(totalPacketsDroppedSchema);

         return restReportRecordsetParser.build().parse(seriesRecordset, summaryRecordset);
      }

      // Reached only for event types other than the two handled above.
      return Collections.emptyList();
   }

   /**
    * Writes one summary record whose value order must match createSummaryRecordset: interface,
    * direction, device (only for all devices), port type, then total dropped.
    */
   private void createSummaryRecord(RecordWriter summaryWriter, LanReportRowBean lanReportRowBean, String direction, boolean isAllDevices)
   {
      ValidationUtils.checkAllNull(summaryWriter, lanReportRowBean, historicalDeviceInfoService, direction);

      // Picks the inbound or outbound total by label; for example, an OUTBOUND row with totalIn 5
      // and totalOut 12 records 12.
      float dropBandwidthValue = (direction.equals(INBOUND) ? lanReportRowBean.getTotalIn() : lanReportRowBean.getTotalOut());

      // The port type is resolved for each row from the device serial and interface index.
      String portType = LanUtils.getPortType(lanReportRowBean.getDeviceSerial(), lanReportRowBean.getInterfaceIndex(), historicalDeviceInfoService);

      if (isAllDevices)
      {
         summaryWriter.setFieldValues
               (
                     lanReportRowBean.getInterfaceName(),
                     direction,
                     lanReportRowBean.getDeviceSerial(),
                     portType,
                     dropBandwidthValue
               );
      }
      else
      {
         summaryWriter.setFieldValues
               (
                     lanReportRowBean.getInterfaceName(),
                     direction,
                     portType,
                     dropBandwidthValue
               );
      }
      // Each row is committed right away, so records appear in the order this method is called.
      summaryWriter.commit();
   }

   /**
    * Writes one series record per data point, with values ordered as in createTimeSeriesRecordset:
    * interface, timestamp, drops, device (only for all devices), direction.
    */
   private void createSeriesRecord(RecordWriter seriesWriter, LanReportRowBean lanReportRowBean, List<LanReportDatum> timeSeriesData, boolean isAllDevices)
   {
      ValidationUtils.checkAllNull(seriesWriter, lanReportRowBean);
      // A null or empty point list adds nothing, so such an interface has a summary record but no
      // series.
      if (CollectionUtils.isNotEmpty(timeSeriesData))
      {
         for (LanReportDatum point : timeSeriesData)
         {
            if (isAllDevices)
            {
               seriesWriter.setFieldValues
                     (
                           lanReportRowBean.getInterfaceName(),
                           point.getDate(),
                           point.getValue(),
                           lanReportRowBean.getDeviceSerial(),
                           lanReportRowBean.getDirection()
                     );
            }
            else
            {
               seriesWriter.setFieldValues
                     (
                           lanReportRowBean.getInterfaceName(),
                           point.getDate(),
                           point.getValue(),
                           lanReportRowBean.getDirection()
                     );
            }
            // Commits after every point; the field values are set again before each commit.
            seriesWriter.commit();
         }
      }
   }

   /**
    * The flag adds a Device column after Direction; the column order here is the order
    * createSummaryRecord must pass values in.
    */
   private static Recordset createSummaryRecordset(boolean isSystemLanReportEvent)
   {
      Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
      summaryRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
      summaryRecordset.addField(new FieldDef(DIRECTION, "string"));
      if (isSystemLanReportEvent)
      {
         summaryRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
      }
      summaryRecordset.addField(new FieldDef(PORT_TYPE, "string"));
      summaryRecordset.addField(new FieldDef(TOTAL_PACKETS_DROPPED, "float"));
      return summaryRecordset;
   }

   /**
    * Column order here fixes the value order used by createSeriesRecord, with the optional Device
    * column placed before Direction.
    */
   private static Recordset createTimeSeriesRecordset(boolean isSystemLanReportEvent)
   {
      Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
      seriesRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
      seriesRecordset.addField(new FieldDef(TIMESTAMP, "long"));
      seriesRecordset.addField(new FieldDef(DROPS, "float"));

      if (isSystemLanReportEvent)
      {
         seriesRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
      }
      seriesRecordset.addField(new FieldDef(DIRECTION, "string"));
      return seriesRecordset;
   }
}
