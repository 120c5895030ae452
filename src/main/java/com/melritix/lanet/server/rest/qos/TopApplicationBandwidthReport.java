/*
 * Builds an application bandwidth table from a QoS NBAR query, one row per application, device,
 * interface and direction, carrying the device's site and average kbps. The QosTopReport base
 * class, given the NBAR query type and three flags, runs the query and passes the event to
 * parseResults. parseResults picks the inbound list, the outbound list or both according to the
 * INTERFACE_DIRECTION_IN_OUT_PARAMETER value, and insertSummaryData turns each record into a key
 * and value-map pair. getResource then packs all rows into a single aggregation resource measured
 * on bandwidth.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.report.AggregationKey;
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

public class TopApplicationBandwidthReport extends QosTopReport {
    /**
     * Built once per report instance; their ids are used both in each AggregationKey and in each
     * row's value map, which keeps key columns and summary columns aligned.
     */
    private final InfoElementResource deviceInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
    private final InfoElementResource interfaceNameElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_NAME.getId());
    private final InfoElementResource directionNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DIRECTION_NAME.getId());
    private final InfoElementResource applicationNameElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.APPLICATION_NAME.getId());
    private final InfoElementResource interfaceBandwidthElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_BANDWIDTH.getId());
    private final InfoElementResource siteElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());


    public TopApplicationBandwidthReport(RemoteServerServices remoteServerServices, TimeFilterResolver timeFilterResolver) {
        super(remoteServerServices, timeFilterResolver, QosQueryType.NBAR, true, false, true);
    }

    /**
     * Site and bandwidth are not part of the key, so the same application on the same interface
     * gives separate rows only when device, interface or direction differ.
     */
    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return Arrays.asList(
                this.applicationNameElementResource.getInfoElementId(),
                this.deviceInfoElementResource.getInfoElementId(),
                this.interfaceNameElementResource.getInfoElementId(),
                this.directionNameInfoElementResource.getInfoElementId());
    }

    /**
     * The summary columns are the four key columns plus site and bandwidth, in the same order
     * insertSummaryData fills each row.
     */
    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        return Arrays.asList(
                this.applicationNameElementResource.getInfoElementId(),
                this.deviceInfoElementResource.getInfoElementId(),
                this.interfaceNameElementResource.getInfoElementId(),
                this.directionNameInfoElementResource.getInfoElementId(),
                this.siteElementResource.getInfoElementId(),
                this.interfaceBandwidthElementResource.getInfoElementId());
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {
        ValidationUtils.checkNull(results);
        InterfaceInOutSeparatedDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        if (results instanceof QosDataEvent) {
            QosDataEvent event = (QosDataEvent) results;
            List<QosQueryData> inboundData = null;
            List<QosQueryData> outboundData = null;
            boolean isBothDirection = false;
            // INPUT reads only inbound data and OUTPUT only outbound; SEPARATED reads both and
            // flags the combined list for sorting.
            switch (interfaceDirection) {
                case INPUT:
                    inboundData = event.getInboundData();
                    break;
                case OUTPUT:
                    outboundData = event.getOutboundData();
                    break;
                case SEPARATED:
                    inboundData = event.getInboundData();
                    outboundData = event.getOutboundData();
                    isBothDirection = true;
                    break;
            }
            // If the selected lists are null, nothing can be built and the call ends with the
            // NOT_FOUND error below.
            if (inboundData != null || outboundData != null) {
                List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
                if (inboundData != null) {
                    for (QosQueryData data : inboundData) {
                        // Each record is labeled with its direction, which becomes part of the row
                        // key and the direction column.
                        insertSummaryData(data, summaryData, "Inbound");
                    }
                }
                if (outboundData != null) {
                    for (QosQueryData data : outboundData) {
                        insertSummaryData(data, summaryData, "Outbound");
                    }
                }
                // Without this sort the combined list would hold every inbound row before every
                // outbound row; it is reordered by the bandwidth column id so both directions mix
                // by value.
                if (isBothDirection) {
                    QosQueryDataUtils.sortSummaryData(summaryData, this.interfaceBandwidthElementResource.getId());
                }
                // All rows go into one resource with bandwidth as the measured element, returned
                // as a single-element list.
                AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, this.interfaceBandwidthElementResource.getInfoElementId());
                return Collections.singletonList(resource);
            }
            throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
        }
        // Any event that is not a QosDataEvent is rejected with the same NOT_FOUND error.
        throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Checks its inputs, then casts to QosNbarData, so a record of another QosQueryData type
     * throws ClassCastException. The site is looked up for every record. For example, an
     * application "http" on device serial S, interface "Gi0/1", direction "Inbound" at 12.5 kbps
     * gives a key of those four values, and a value map that adds the site of S and 12.5.
     */
    private void insertSummaryData(QosQueryData data, List<Pair<AggregationKey, Map<String, Object>>> summaryData, String direction) {
        ValidationUtils.checkAllNull(data, summaryData);
        ValidationUtils.checkEmptyString(direction);
        QosNbarData qosQueryData = (QosNbarData) data;
        DeviceSerial deviceSerial = qosQueryData.getDeviceSerial();
        String applicationName = qosQueryData.getApplicationName();
        String interfaceName = qosQueryData.getInterfaceName();
        // The float average is stored in the value map boxed as a Float under the bandwidth id,
        // which is the column the sort and the resource use.
        float averageKbps = qosQueryData.getAverageKbps();
        String site = this.getSite(deviceSerial);

        AggregationKey key = new AggregationKey();
        key.addInfoElementResourceIdValuePair(this.applicationNameElementResource.getId(), applicationName);
        key.addInfoElementResourceIdValuePair(this.deviceInfoElementResource.getId(), deviceSerial.getSerialString());
        key.addInfoElementResourceIdValuePair(this.interfaceNameElementResource.getId(), interfaceName);
        key.addInfoElementResourceIdValuePair(this.directionNameInfoElementResource.getId(), direction);
        Map<String, Object> keySummaryData = new LinkedHashMap<>();
        keySummaryData.put(this.applicationNameElementResource.getId(), applicationName);
        keySummaryData.put(this.deviceInfoElementResource.getId(), deviceSerial.getSerialString());
        keySummaryData.put(this.interfaceNameElementResource.getId(), interfaceName);
        keySummaryData.put(this.directionNameInfoElementResource.getId(), direction);
        keySummaryData.put(this.siteElementResource.getId(), site);
        keySummaryData.put(this.interfaceBandwidthElementResource.getId(), averageKbps);
        summaryData.add(new ImmutablePair<>(key, keySummaryData));
    }
}
