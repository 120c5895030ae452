/*
 * Builds the top interface error report from a QoS interface-error query. parseResults turns each
 * returned interface row into one summary row per requested traffic direction, keyed by device
 * serial, interface name and direction. insertSummaryData fills each row with the interface
 * description, the device site and that direction's error and peak values. The rows are then
 * sorted on the error-rate field and wrapped in a single aggregation resource. The key fields
 * listed by getKeyInfoElementIds must stay in step with the values insertSummaryData puts into
 * each AggregationKey.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorData;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.QosReportingUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class TopInterfaceErrorReport extends QosTopReport {

  /**
   * Each info element resource is built once per report instance from its SNMP info element id.
   * Its getId() string is the map key for summary values, and its InfoElementId is what the key
   * and summary id lists report.
   */
  private final InfoElementResource deviceInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
  private final InfoElementResource interfaceNameElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_NAME.getId());
  private final InfoElementResource directionNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DIRECTION_NAME.getId());
  private final InfoElementResource interfaceDescriptionElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DESCRIPTION.getId());
  private final InfoElementResource interfaceErrorElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId());
  private final InfoElementResource interfacePeakErrorElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());
  private final InfoElementResource siteElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
  /**
   * Kept here as well as passed to the superclass so that parseResults can reach the monitor model
   * for interface descriptions.
   */
  private final RemoteServerServices remoteServerServices;

  public TopInterfaceErrorReport(RemoteServerServices remoteServerServices, TimeFilterResolver timeFilterResolver) {
    super(remoteServerServices, timeFilterResolver, QosQueryType.INTERFACE_ERROR, true, false, false);
    this.remoteServerServices = remoteServerServices;
  }

  @Override
  protected List<InfoElementId> getKeyInfoElementIds() {
    // Key columns, in the same order each AggregationKey receives them in insertSummaryData:
    // device serial, interface name, then direction. Because direction is part of the key, the
    // inbound and outbound rows for one interface stay distinct.
    return Arrays.asList(deviceInfoElementResource.getInfoElementId(), interfaceNameElementResource.getInfoElementId(), directionNameInfoElementResource.getInfoElementId());
  }

  @Override
  protected Collection<InfoElementId> getSummaryInfoElementIds() {
    // Columns exposed in the summary. insertSummaryData fills every one of them for each row,
    // though it builds its map in a different order.
    return Arrays.asList(interfaceNameElementResource.getInfoElementId(),
        siteElementResource.getInfoElementId(), deviceInfoElementResource.getInfoElementId(),
        directionNameInfoElementResource.getInfoElementId(), interfaceDescriptionElementResource.getInfoElementId(),
        interfaceErrorElementResource.getInfoElementId(), interfacePeakErrorElementResource.getInfoElementId());
  }

  @Override
  protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {
    // The direction parameter decides how many rows each interface yields: INPUT gives only
    // Inbound, OUTPUT only Outbound, and SEPARATED gives both.
    InterfaceInOutSeparatedDirection interfaceDirection = this.getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
    boolean isIncludeInboundDirection = false;
    boolean isIncludeOutboundDirection = false;

    switch (interfaceDirection) {
      case INPUT:
        isIncludeInboundDirection = true;
        break;
      case OUTPUT:
        isIncludeOutboundDirection = true;
        break;
      case SEPARATED:
        isIncludeInboundDirection = true;
        isIncludeOutboundDirection = true;
        break;
      // Any other value leaves both flags false, which the check below turns into a NOT_FOUND
      // error.
      default: //Default handled below
        break;
    }

    List<QosInterfaceErrorData> data = results.getInterfaceErrorData();

    // A missing interface-error list on the event is reported the same way as an unsupported
    // direction value.
    if (data == null || !(isIncludeInboundDirection || isIncludeOutboundDirection)) {
      throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and "
          + "could not be parsed. Please contact Example Networks", HttpRestApiBundleActivator.getSwaggerPath());
    }

    List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
    // Fetched once and reused for every row's description lookup.
    OobReplicableHierarchyMonitorModel monitorModel = remoteServerServices.getMonitorModelService();

    for (QosInterfaceErrorData qosInterfaceErrorData : data) {
      DeviceSerial deviceSerial = qosInterfaceErrorData.getDeviceSerial();
      String interfaceName = qosInterfaceErrorData.getInterfaceName();
      // The description is looked up once per interface and shared by its inbound and outbound
      // rows.
      String interfaceDescription = QosReportingUtils.getInterfaceDescription(monitorModel, deviceSerial, interfaceName);

      // With SEPARATED, an input list of 3 interfaces produces 6 summary rows, with the inbound
      // row before the outbound row for each interface.
      if (isIncludeInboundDirection) {
        //insert inbound data into summary map
        insertSummaryData(summaryData, qosInterfaceErrorData, deviceSerial, interfaceName, interfaceDescription, "Inbound");
      }

      if (isIncludeOutboundDirection) {
        //insert outbound data into summary map
        insertSummaryData(summaryData, qosInterfaceErrorData, deviceSerial, interfaceName, interfaceDescription, "Outbound");
      }
    }

    //Sort the summary data by the interface error rate.
    QosQueryDataUtils.sortSummaryData(summaryData, interfaceErrorElementResource.getId());

    // The first argument is a fresh empty list, so only summaryData carries rows here.
    AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, interfaceErrorElementResource.getInfoElementId());
    // The report returns exactly one resource whenever parsing succeeds.
    return Collections.singletonList(resource);
  }

  private void insertSummaryData(List<Pair<AggregationKey, Map<String, Object>>> summaryData, QosInterfaceErrorData qosQueryData,
                                 DeviceSerial deviceSerial, String interfaceName, String interfaceDescription, String direction) {
    ValidationUtils.checkAllNull(summaryData, qosQueryData, deviceSerial);
    ValidationUtils.checkEmptyString(direction);
    // Site is resolved per device serial through the inherited getSite on every call, so a
    // SEPARATED report looks up the same device twice per interface.
    String site = getSite(deviceSerial);

    // The key carries only the three identifying values; all displayed values go into the summary
    // map.
    AggregationKey key = new AggregationKey();
    key.addInfoElementResourceIdValuePair(deviceInfoElementResource.getId(), deviceSerial.getSerialString());
    key.addInfoElementResourceIdValuePair(interfaceNameElementResource.getId(), interfaceName);
    key.addInfoElementResourceIdValuePair(directionNameInfoElementResource.getId(), direction);

    // A LinkedHashMap keeps the row's fields in the insertion order below.
    LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();
    keySummaryData.put(deviceInfoElementResource.getId(), deviceSerial.getSerialString());
    keySummaryData.put(interfaceNameElementResource.getId(), interfaceName);
    keySummaryData.put(directionNameInfoElementResource.getId(), direction);
    keySummaryData.put(interfaceDescriptionElementResource.getId(), interfaceDescription);
    keySummaryData.put(siteElementResource.getId(), site);
    // Only the exact string "Inbound" selects the inbound counters. Any other direction text,
    // including "Outbound", reads the outbound rate and peak.
    keySummaryData.put(interfaceErrorElementResource.getId(), (direction.equals("Inbound")) ? qosQueryData.getDataIn() : qosQueryData.getDataOut());
    keySummaryData.put(interfacePeakErrorElementResource.getId(), (direction.equals("Inbound")) ? qosQueryData.getPeakPacketIn() : qosQueryData.getPeakPacketOut());
    summaryData.add(new ImmutablePair<>(key, keySummaryData));
  }
}
