package com.melritix.lanet.server.analytics;

import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;

import java.util.UUID;

/**
 * Service grouping the methods that allow for running various reports.
 */
public interface AnalyticsReportService
{
   /**
    * Retrieves the top conversations (source IP:port/destination IP:port pairs) for the given
    * start and end times (in milliseconds since epoch), entity filter, direction filter and
    * flexfilter expression. Within the result, these are the expected data fields:
    *    rec:recordCount (long) the number of records associated with the given conversation
    *    rec:totalBytes (long) the number of bytes associated with the given conversation
    *    srcIp (long) the IP address of the conversation's source IP address
    *    dstIp (long) the IP address of the conversation's destination IP address
    *    srcPort (int) the port number of the conversation's source port
    *    dstPort (int) the port number of the conversation's destination port
    *    vLanId (int) the vLAN associated with this conversation (if applicable)
    *    @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filter filter allowing the caller to filter the result by enterprise protocol
    *               numbers and/or vLAN numbers
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runTopAnalysis(long startTime, long endTime, EntityFilter entityFilter,
      DirectionFilter directionFilter, Expression filter) throws IllegalStateException;

   /**
    * Retrieves the AVC-specific top conversations (source IP:port/destination IP:port pairs) for the given start and end times (in milliseconds since epoch), entity filter, direction filter and flexfilter expression.
    * Within the result, these are the expected data fields:
    * <ul>
    *    <li>rec:recordCount (long) the number of records associated with the given conversation
    *    <li>rec:totalBytes (long) the number of bytes associated with the given conversation
    *    <li>srcIp (long) the IP address of the conversation's source IP address
    *    <li>dstIp (long) the IP address of the conversation's destination IP address
    *    <li>srcPort (int) the port number of the conversation's source port
    *    <li>dstPort (int) the port number of the conversation's destination port
    *    <li>vLanId (int) the vLAN associated with this conversation (if applicable)
    *    <li>serial (DeviceSerial) the serial number of the device that generated this flow
    *    <li>ent (bool) whether or not this device is managed by LiveNx
    *    <li>hash (long) a hash summarizing the flow characteristics
    * </ul>
    * In addition to the above mentioned fields, the following fields should be present without any effect on the users:<ul>
    *    <li>inIf (int) the ingress interface resolved against cached IPFIX mapping data
    *    <li>outIf (int) the egress interface resolved against cached IPFIX mapping data
    *    <li>srcType (Rec or MiNx) the source type of the flow
    *    <li>uit (int) the interface type associated with the source interface
    *    <li>dit (int) the interface type associated with the destination interface
    *    <li>rec:totalCValue (long) for downstream de-duplication and merging
    * </ul>
    *
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filter filter allowing the caller to filter the result by enterprise protocol
    *               numbers and/or vLAN numbers
    * @return a future which can be used to retrieve the result at the completion of processing
    * @throws IllegalStateException if the underlying services have been closed
    * @throws UnsupportedOperationException if this service type does not support AVC functionality
    */
   FutureReportResult runTopAnalysisAvc(long startTime, long endTime, EntityFilter entityFilter,
      DirectionFilter directionFilter, Expression filter)
         throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves the MediaNet-specific top conversations (source IP:port/destination
    * IP:port pairs) for the given start and end times (in milliseconds since epoch), entity
    * filter, direction filter and flexfilter expression.  Within the result, these are the
    * expected data fields:
    *    rec:recordCount (long) the number of records associated with the given conversation
    *    rec:totalBytes (long) the number of bytes associated with the given conversation
    *    srcIp (long) the IP address of the conversation's source IP address
    *    dstIp (long) the IP address of the conversation's destination IP address
    *    srcPort (int) the port number of the conversation's source port
    *    dstPort (int) the port number of the conversation's destination port
    * In addition to the above mentioned fields, the following fields should be present:
    *    vLanId (int) the vLAN associated with this conversation (if applicable)
    *
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filter filter allowing the caller to filter the result by enterprise protocol
    *               numbers and/or vLAN numbers
    * @return a future which can be used to retrieve the result at the completion of processing
    * @throws IllegalStateException if the underlying services have been closed
    * @throws UnsupportedOperationException if this service type does not support MediaNet
    *         functionality
    */
   FutureReportResult runTopAnalysisMedianet(long startTime, long endTime,
      EntityFilter entityFilter, DirectionFilter directionFilter, Expression filter)
         throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves the top conversations (source IP:port+destination IP:port pairs) for the given
    * start and end times (in milliseconds since epoch), entity & direction filter.
    *
    * @param chartType the chart type for the result
    * @param orderBy order by the value of this field
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filterBy filter results by this value
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runTopConversations(ChartType chartType, String orderBy, long startTime, long endTime,
         EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterBy)
            throws IllegalStateException;

   /**
    * Retrieves the top applications data for the given start and end times (in milliseconds since epoch),
    * entity & direction filter.
    *
    * @param chartType the chart type for the result
    * @param orderBy order by the value of this field
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filterBy filter results by this value
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runApplications(ChartType chartType, String orderBy, long startTime, long endTime,
         EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterBy)
            throws IllegalStateException;

   /**
    * Retrieves the top DSCP data for the given start and end times (in milliseconds since epoch),
    * entity & direction filter.
    *
    * @param chartType the chart type for the result
    * @param orderBy order by the value of this field
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filterBy filter results by this value
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runDscp(ChartType chartType, String orderBy, long startTime, long endTime,
         EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterBy)
            throws IllegalStateException;

   /**
    * Retrieves application threshold data for the given start and end times (in milliseconds since epoch),
    * entity & direction filter.
    *
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @param filterBy filter results by this value
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runApplicationThreshold(long startTime, long endTime, EntityFilter entityFilter,
         DirectionFilter directionFilter, Expression filterBy) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves network delay anomalies for the given start and end times (in milliseconds since epoch) and
    * entity filter.
    *
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param filterBy filter results by this value
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runNetworkDelayAnomalies(long startTime, long endTime, EntityFilter entityFilter,
         Expression filterBy) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves SNMP bandwidth anomalies for the given start and end times (in milliseconds since epoch) and
    * entity and direction filters.
    *
    * @param startTime the time (in milliseconds since epoch) representing the start time for this
    *                  report run
    * @param endTime the time (in milliseconds since epoch) representing the end time for this
    *                report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param directionFilter representing the direction of interest (ingress, egress, or both)
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runSnmpBandwidthAnomalies(long startTime, long endTime, EntityFilter entityFilter,
      DirectionFilter directionFilter) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves top application insights for the given start and end times (in milliseconds since epoch) and
    * entity filter.
    *
    * @param startTime    the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime      the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param orderBy      the order to sort the results
    * @param limit        the limit
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runTopApplicationInsights(long startTime, long endTime, EntityFilter entityFilter,
      Expression filterBy, OrderBy orderBy, int limit)
      throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves insights by device for the given start and end times (in milliseconds since epoch) and
    * entity filter.
    *
    * @param startTime    the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime      the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runInsightsByDevice(ChartType chartType, long startTime, long endTime,
      EntityFilter entityFilter, Expression filterBy) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves insights by device and application for the given start and end times (in milliseconds since epoch) and
    * entity filter.
    *
    * @param startTime    the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime      the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runInsightsByDeviceAndApplication(long startTime, long endTime,
      EntityFilter entityFilter, Expression filterBy) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves insights by application for the given start and end times (in milliseconds since epoch) and
    * entity filter.
    *
    * @param startTime    the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime      the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runInsightsByApplication(long startTime, long endTime, EntityFilter entityFilter,
      Expression filterBy) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves the SNMP bandwidth prediction for the given start and end times (in milliseconds since epoch) and
    * entity and direction filters.
    *
    * @param startTime    the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime      the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runSnmpBandwidthPrediction(long startTime, long endTime,
      EntityFilter entityFilter, DirectionFilter directionFilter) throws IllegalStateException, UnsupportedOperationException;

   /**
    * Retrieves top application predictions for the given start and end times (in milliseconds since epoch) and
    * entity filter.
    *
    * @param startTime    the time (in milliseconds since epoch) representing the start time for this
    *                     report run
    * @param endTime      the time (in milliseconds since epoch) representing the end time for this
    *                     report run
    * @param entityFilter the entity filter specifying the devices (and, possibly, interfaces)
    * @param orderBy      the order to sort the results
    * @param limit        the limit
    * @return a future which can be used to retrieve the result at the completion of processing
    */
   FutureReportResult runTopPredictions(long startTime, long endTime, EntityFilter entityFilter,
      Expression filterBy, OrderBy orderBy, int limit)
      throws IllegalStateException, UnsupportedOperationException;

   /**
    * Cancels a report referenced by a given identifier.
    *
    * @param id the identifier UUID of the report to be canceled
    */
   void cancelReport(UUID id);

   /**
    * Closes this service.
    */
   void close();
}
