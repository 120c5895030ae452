/*
 * Turns an interface-drops QoS query result into one top-report resource with a summary row for
 * each interface and direction. The constructor resolves seven info element resources from SNMP
 * element ids. Their string ids name both the key fields and the map entries of each row.
 * parseResults reads the direction parameter, picks the inbound list, the outbound list or both,
 * and passes every entry to insertSummaryData, which appends one key/row pair to a shared list.
 * That list is sorted by bandwidth only when both directions are present, then wrapped in a
 * resource with no detail rows.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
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

public class TopInterfaceBandwidthsReport extends QosTopReport {

    /**
     * Built once per report. getId() gives the field names used in keys and row maps, and
     * getInfoElementId() gives the ids handed back to the superclass.
     */
    private final InfoElementResource deviceInfoElementResource;
    private final InfoElementResource interfaceNameElementResource;
    private final InfoElementResource directionNameInfoElementResource;
    private final InfoElementResource interfaceDescriptionElementResource;
    private final InfoElementResource interfaceBandwidthElementResource;
    private final InfoElementResource interfacePeakBandwidthElementResource;
    private final InfoElementResource siteElementResource;
    /**
     * Also passed to the superclass. Held here so parseResults can fetch the monitor model for
     * interface description lookups.
     */
    private final RemoteServerServices remoteServerServices;

    public TopInterfaceBandwidthsReport(RemoteServerServices remoteServerServices, TimeFilterResolver timeFilterResolver) {
        // Results handed to parseResults are later cast to QosInterfaceBandwidthData, so the
        // INTERFACE_BANDWIDTH query type passed here must produce that data class.
        super(remoteServerServices, timeFilterResolver, QosQueryType.INTERFACE_BANDWIDTH, true, false, false);
        this.remoteServerServices = remoteServerServices;

        deviceInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
        interfaceNameElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_NAME.getId());
        directionNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DIRECTION_NAME.getId());
        interfaceDescriptionElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DESCRIPTION.getId());
        interfaceBandwidthElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
        interfacePeakBandwidthElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE_KBPS.getId());
        siteElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // These three fields match the three pairs insertSummaryData adds to each AggregationKey,
        // so both places need to change together.
        return Arrays.asList(deviceInfoElementResource.getInfoElementId(), interfaceNameElementResource.getInfoElementId(), directionNameInfoElementResource.getInfoElementId());
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Names all seven fields that each row map carries, though in a different order from the
        // one insertSummaryData puts them in.
        return Arrays.asList(
                interfaceNameElementResource.getInfoElementId(),
                siteElementResource.getInfoElementId(),
                deviceInfoElementResource.getInfoElementId(),
                directionNameInfoElementResource.getInfoElementId(),
                interfaceDescriptionElementResource.getInfoElementId(),
                interfaceBandwidthElementResource.getInfoElementId(),
                interfacePeakBandwidthElementResource.getInfoElementId());
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {

        // INPUT reads only inbound data, OUTPUT reads only outbound data, and SEPARATED reads
        // both.
        InterfaceInOutSeparatedDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        List<QosQueryData> inboundData = null;
        List<QosQueryData> outboundData = null;
        boolean isBothDirection = false;

        switch (interfaceDirection)
        {
            case INPUT:
                inboundData = results.getInboundData();
                break;
            case OUTPUT:
                outboundData = results.getOutboundData();
                break;
            case SEPARATED:
                inboundData = results.getInboundData();
                outboundData = results.getOutboundData();
                isBothDirection = true;
                break;
            // Any other value leaves both lists null, which the check below turns into a NOT_FOUND
            // error.
            default:
                break;
        }

        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
        OobReplicableHierarchyMonitorModel monitorModel = remoteServerServices.getMonitorModelService();

        // Also reached when the chosen list comes back null from the event, for example INPUT with
        // a null inbound list. An empty list is not null, so it passes and yields no rows.
        if (inboundData == null && outboundData == null) {
            throw new JsonRestApiException(Response.Status.NOT_FOUND,
                    "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
        }

        // Inbound rows are appended before outbound rows, so in the SEPARATED case the list stays
        // grouped by direction until the sort below.
        if (inboundData != null) {
            for (QosQueryData data : inboundData) {
                insertSummaryData(data, monitorModel, summaryData, "Inbound");
            }
        }

        if (outboundData != null) {
            for (QosQueryData data : outboundData) {
                insertSummaryData(data, monitorModel, summaryData, "Outbound");
            }
        }

        // Only the combined list is sorted on the bandwidth field. A single-direction list keeps
        // the order the event returned.
        if (isBothDirection) {
            QosQueryDataUtils.sortSummaryData(summaryData, interfaceBandwidthElementResource.getId());
        }

        // No top details for this report
        AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, interfaceBandwidthElementResource.getInfoElementId());

        // The single resource holds every summary row, with the bandwidth element given as its
        // info element id.
        return Collections.singletonList(resource);
    }

    /**
     * Builds one row from one query entry and appends it to summaryData. The direction string both
     * picks the values and is stored as the row's direction.
     */
    private void insertSummaryData(QosQueryData data, OobReplicableHierarchyMonitorModel monitorModel, List<Pair<AggregationKey, Map<String, Object>>> summaryData, String direction) {
        ValidationUtils.checkAllNull(data, monitorModel, summaryData);
        ValidationUtils.checkEmptyString(direction);

        // A ClassCastException is thrown if the entry is not interface bandwidth data.
        QosInterfaceBandwidthData qosQueryData = (QosInterfaceBandwidthData) data;
        DeviceSerial deviceSerial = qosQueryData.getDeviceSerial();
        String interfaceName = qosQueryData.getInterfaceName();
        // The description comes from the monitor model, looked up by device serial and interface
        // name, rather than from the query entry.
        String interfaceDescription = QosReportingUtils.getInterfaceDescription(monitorModel, deviceSerial, interfaceName);
        // Only the exact string "Inbound" picks the in values. With "Outbound", this line stores
        // getDataOut() and the next stores getPeakBandwidthOut().
        float bandwidthData = direction.equals("Inbound") ? qosQueryData.getDataIn() : qosQueryData.getDataOut();
        float peakBandwidthData = direction.equals("Inbound") ? qosQueryData.getPeakBandwidthIn() : qosQueryData.getPeakBandwidthOut();
        String site = getSite(deviceSerial);

        // Holds the same three fields as getKeyInfoElementIds, so the inbound and outbound rows of
        // one interface differ only by direction.
        AggregationKey key = new AggregationKey();
        key.addInfoElementResourceIdValuePair(deviceInfoElementResource.getId(), deviceSerial.getSerialString());
        key.addInfoElementResourceIdValuePair(interfaceNameElementResource.getId(), interfaceName);
        key.addInfoElementResourceIdValuePair(directionNameInfoElementResource.getId(), direction);

        LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();

        keySummaryData.put(deviceInfoElementResource.getId(), deviceSerial.getSerialString());
        keySummaryData.put(interfaceNameElementResource.getId(), interfaceName);
        keySummaryData.put(directionNameInfoElementResource.getId(), direction);
        keySummaryData.put(interfaceDescriptionElementResource.getId(), interfaceDescription);
        keySummaryData.put(siteElementResource.getId(), site);
        keySummaryData.put(interfaceBandwidthElementResource.getId(), bandwidthData);
        keySummaryData.put(interfacePeakBandwidthElementResource.getId(), peakBandwidthData);

        summaryData.add(new ImmutablePair<>(key, keySummaryData));
    }
}
