/*
 * Runs a top-insights query through the analytics report service and converts each returned row
 * into a report request. The public method checks its arguments, resolves the flex-search text
 * into an entity filter and an expression, starts the query, and waits on its future. It then
 * hands the result to createReports, which picks a row parser by anomaly type and passes the
 * resulting key to the application or SNMP request creator. Rows with missing fields are logged
 * and skipped rather than failing the whole list.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingConstants;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsTopInsightsServiceImpl implements AnalyticsTopInsightsService {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Collaborators are set once in the constructor and never reassigned. reportService runs the
    * query, reportFilterService parses the flex search, and the two creators turn row keys into
    * report requests.
    */
   private final AnalyticsReportService reportService;
   private final AnalyticsReportFilterService reportFilterService;
   private final AnalyticsApplicationThresholdReportRequestCreator applicationRequestCreator;
   private final AnalyticsSnmpBandwidthInsightReportRequestCreator snmpReportRequestCreator;

   public AnalyticsTopInsightsServiceImpl(AnalyticsReportService reportService,
                                          AnalyticsReportFilterService reportFilterService,
                                          AnalyticsApplicationThresholdReportRequestCreator applicationReportRequestCreator,
                                          AnalyticsSnmpBandwidthInsightReportRequestCreator snmpReportCreator) {
      ValidationUtils.checkNull(reportService);
      ValidationUtils.checkNull(reportFilterService);
      ValidationUtils.checkNull(applicationReportRequestCreator);
      ValidationUtils.checkNull(snmpReportCreator);

      this.reportService = reportService;
      this.reportFilterService = reportFilterService;
      this.applicationRequestCreator = applicationReportRequestCreator;
      this.snmpReportRequestCreator = snmpReportCreator;
   }

   @Override
   public List<SingleReportPojo> getTopApplicationVolumeInsightsReports(String username,
                                                                        long startTimeMillis,
                                                                        long endTimeMillis,
                                                                        String flexSearch,
                                                                        OrderBy orderBy,
                                                                        int limit)
         throws InvalidFlexSearchException, QueryFailedException {
      ValidationUtils.checkNull(username);
      ValidationUtils.checkNull(flexSearch);
      ValidationUtils.checkNull(orderBy);
      // Zero and negative limits are rejected before any filter work or query is started.
      if (limit <= 0) {
         throw new IllegalArgumentException("A positive limit must be used");
      }

      final EntityFilter entityFilter;
      final Expression expression;
      try {
         // The filter is resolved for the all-devices serial and all interfaces, so only the
         // flex-search text narrows the scope. Resolution and expression parsing share one try
         // block, so no-entities, conversion and expression errors all reach the caller as
         // InvalidFlexSearchException. That keeps them apart from the QueryFailedException raised
         // once the query runs.
         entityFilter = reportFilterService.resolveFilter(username,
               ReportingConstants.ALL_DEVICES_SERIAL,
               "All Interfaces",
               flexSearch);
         expression = reportFilterService.createExpressionFilter(flexSearch);
      } catch (AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException |
               InvalidFlexExpressionException exception) {
         throw new InvalidFlexSearchException(exception);
      }

      final FutureReportResult futureReportResult = reportService.runTopApplicationInsights(startTimeMillis,
            endTimeMillis,
            entityFilter,
            expression,
            orderBy,
            limit);
      final ReportResult reportResult;
      try {
         // get() waits for the query. createReports also runs inside this try, but its
         // IllegalStateException and IllegalArgumentException are not caught here and pass to the
         // caller unchanged.
         reportResult = futureReportResult.get();
         return createReports(reportResult, startTimeMillis, endTimeMillis);
      } catch (NoSuchObjectException e) {
         throw new QueryFailedException("Report could not be found on the Analytics Server");
      } catch (StatusRuntimeException e) {
         throw new QueryFailedException(e.getMessage());
      } catch (ExecutionException e) {
         // An ExecutionException wraps what the query raised. When that is a gRPC
         // StatusRuntimeException, its own message, which includes the status, is used instead of
         // the wrapper's text.
         Throwable cause = e.getCause();
         if (cause instanceof StatusRuntimeException) {
            var statusRuntimeException = (StatusRuntimeException) cause;
            throw new QueryFailedException(statusRuntimeException.getMessage());
         }
         throw new QueryFailedException(e.getMessage());
      }

   }

   /**
    * Builds one report request per usable row, in recordset order. Example: a BASIC_UTILIZATION
    * row with device and application set, an SNMP_BANDWIDTH_ANOMALY row lacking interface_index,
    * and a row with an unresolvable type yield a list of one. A row whose type is outside the
    * three handled ones throws, and no list is returned.
    */
   private List<SingleReportPojo> createReports(ReportResult result, long startTimeMillis, long endTimeMillis) {
      ValidationUtils.checkNull(result);
      final Recordset tableRecordset = result.getTableRecordset();
      // A result without a table recordset is treated as malformed, not as empty; an empty
      // recordset gives an empty list.
      if (tableRecordset == null) {
         throw new IllegalStateException("Missing table recordset when parsing the top insights result");
      }
      final RecordsetCursor cursor = tableRecordset.cursor();
      final List<SingleReportPojo> reportRequests = new ArrayList<>();

      while (cursor.hasNext()) {
         cursor.next();
         final AnalyticsReportingConstants.AnomalyType type =
               AnalyticsReportingConstants.AnomalyType.fromTableValue((Integer) cursor.getFieldValue("anomaly_type"));
         // A type that fromTableValue cannot map is logged and its row skipped.
         if (type == null) {
            LOGGER.warn("Missing anomaly_type field from the top results");
            continue;
         }
         SingleReportPojo pojo = null;
         switch (type) {
            case BASIC_UTILIZATION:
            // Both application anomaly types share one parser, which stores the type in the key.
            case AVC_NETWORK_DELAY: {
               AnalyticsApplicationThresholdReportRequestCreator.ReportKey key =
                     parseApplicationAnomalyType(type, cursor);
               // A null key means a required field was missing and already logged, so pojo stays
               // null and the row is dropped.
               if (key != null)
                  pojo = applicationRequestCreator.createReport(startTimeMillis, endTimeMillis, key);
               break;
            }
            case SNMP_BANDWIDTH_ANOMALY: {
               AnalyticsSnmpBandwidthInsightReportRequestCreator.ReportKey key =
                     parseSnmpAnomalyType(cursor);
               if (key != null) {
                  try {
                     pojo = snmpReportRequestCreator.createReport(startTimeMillis, endTimeMillis, key);
                  } catch (AnalyticsReportFilterService.NoEntitiesFoundException e) {
                     LOGGER.warn(e.getMessage(), e);
                  }
               }
               break;
            }
            default:
               // Any other anomaly type aborts the whole conversion.
               throw new IllegalArgumentException("Unhandled type: " + type.name());
         }
         if (pojo != null) {
            reportRequests.add(pojo);
         }
      }
      return reportRequests;
   }

   /**
    * Maps a flow direction byte to the label the application key carries: ingress to Inbound and
    * egress to Outbound. Any other direction throws.
    */
   private static String getFlowDirection(byte direction) {
      final NFDataDirection dataDirection =
            NFDataDirection.getEnumFromFlowValue(direction);
      switch (dataDirection) {
         case INGRESS:
            return "Inbound";
         case EGRESS:
            return "Outbound";
         default:
            throw new IllegalArgumentException("Unsupported data direction: " + dataDirection);
      }
   }

   /**
    * Same mapping as getFlowDirection, but to the interface enum used by SNMP keys: ingress to
    * INPUT and egress to OUTPUT.
    */
   private static InterfaceDirection getInterfaceDirection(byte direction) {
      final NFDataDirection dataDirection =
            NFDataDirection.getEnumFromFlowValue(direction);
      switch (dataDirection) {
         case INGRESS:
            return InterfaceDirection.INPUT;
         case EGRESS:
            return InterfaceDirection.OUTPUT;
         default:
            throw new IllegalArgumentException("Unsupported data direction: " + dataDirection);
      }
   }

   /**
    * All three fields are required here. They are checked in the order serial, index, direction,
    * and the first one missing is logged and yields null.
    */
   private static AnalyticsSnmpBandwidthInsightReportRequestCreator.ReportKey parseSnmpAnomalyType(RecordsetCursor cursor)
         throws IllegalArgumentException {
      ValidationUtils.checkNull(cursor);

      // The casts assume these columns are stored as String, Integer and Byte; any other stored
      // type raises ClassCastException.
      final String deviceSerialString = (String) cursor.getFieldValue("device_serial_string");
      final Integer interfaceIndex = (Integer) cursor.getFieldValue("interface_index");
      final Byte directionByte = (Byte) cursor.getFieldValue("direction");
      if (deviceSerialString == null) {
         LOGGER.warn("Missing device_serial_string field from the top results");
         return null;
      }
      if (interfaceIndex == null) {
         LOGGER.warn("Missing interface_index field from the top results");
         return null;
      }
      if (directionByte == null) {
         LOGGER.warn("Missing direction field from the top results");
         return null;
      }
      final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
      final InterfaceDirection direction = getInterfaceDirection(directionByte);
      return new AnalyticsSnmpBandwidthInsightReportRequestCreator.ReportKey(deviceSerial,
            interfaceIndex,
            direction);
   }

   /**
    * Unlike the SNMP parser, a missing direction is allowed here and leaves the key's direction
    * null. A missing serial or application name yields null.
    */
   private static AnalyticsApplicationThresholdReportRequestCreator.ReportKey parseApplicationAnomalyType(
         AnalyticsReportingConstants.AnomalyType type,
         RecordsetCursor cursor) throws IllegalArgumentException {
      ValidationUtils.checkNull(type);
      ValidationUtils.checkNull(cursor);

      final String deviceSerialString = (String) cursor.getFieldValue("device_serial_string");
      final String applicationName = (String) cursor.getFieldValue("application_name");
      final Byte directionByte = (Byte) cursor.getFieldValue("direction");
      if (deviceSerialString == null) {
         LOGGER.warn("Missing device_serial_string field from the top results");
         return null;
      }
      if (applicationName == null) {
         LOGGER.warn("Missing application_name field from the top results");
         return null;
      }
      final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
      // A direction that is present must be ingress or egress; otherwise getFlowDirection throws
      // and the exception leaves createReports.
      final String direction = directionByte != null ? getFlowDirection(directionByte) : null;
      return new AnalyticsApplicationThresholdReportRequestCreator.ReportKey(type,
            deviceSerial,
            applicationName,
            direction);
   }
}
