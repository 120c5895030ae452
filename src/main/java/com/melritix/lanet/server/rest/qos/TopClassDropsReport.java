/*
 * Builds the top QoS class drops report from a class query event. The request's data-type
 * parameter, read through the inherited getValue, picks the packet-rate or bit-rate variant in
 * three places: getQueryType, getSummaryInfoElementIds and the sort column in parseResults.
 * parseResults reads the inbound and/or outbound dropped-data lists that the direction parameter
 * selects and drops records outside the class filter. insertSummaryData turns each remaining
 * record into a key/row pair, and the rows become one aggregation resource whose field labels are
 * then overridden from CUSTOM_INFO_ELEMENT_LABELS.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.BasicParameterValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class TopClassDropsReport extends QosTopReport {

    /**
     * Labels keyed by info element id; parseResults puts them on matching summary fields, and
     * fields whose id is absent keep their existing label.
     */
    private static final Map<InfoElementId, String> CUSTOM_INFO_ELEMENT_LABELS = ReportUtils2.getCustomInfoElementLabelsForType(QosReportType.TOP_N_CLASS_DROP);

    /**
     * Built once per class and shared by every instance. getId() values are the keys in each row
     * map and aggregation key, while getInfoElementId() values list the report's columns.
     */
    private static final InfoElementResource CLASS_NAME_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId());
    private static final InfoElementResource DEVICE_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
    private static final InfoElementResource INTERFACE_NAME_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_NAME.getId());
    private static final InfoElementResource DIRECTION_NAME_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DIRECTION_NAME.getId());
    private static final InfoElementResource INTERFACE_BANDWIDTH_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_BANDWIDTH_AVG.getId());
    private static final InfoElementResource PEAK_BANDWIDTH_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_BANDWIDTH_PEAK.getId());
    private static final InfoElementResource SITE_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
    private static final InfoElementResource PACKET_RATE_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId());
    private static final InfoElementResource PACKET_RATE_PEAK_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());

    /**
     * Identifies one drop row by class, interface, direction and device. These are the same four
     * values insertSummaryData adds to the AggregationKey, so the two must change together.
     */
    private static final ImmutableList<InfoElementId> KEY_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(CLASS_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            INTERFACE_NAME_ELEMENT_RESOURCE.getInfoElementId(),
            DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            DEVICE_INFO_ELEMENT_RESOURCE.getInfoElementId());

    /**
     * Columns for bit-rate mode: the identity columns plus the average and peak bandwidth columns
     * that insertSummaryData fills for non-packet-rate records.
     */
    private static final ImmutableList<InfoElementId> SUMMARY_INFO_BIT_RATE_ELEMENT_IDS = CollectionUtils.toImmutableList(
            CLASS_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            SITE_ELEMENT_RESOURCE.getInfoElementId(),
            DEVICE_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            INTERFACE_NAME_ELEMENT_RESOURCE.getInfoElementId(),
            DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            INTERFACE_BANDWIDTH_ELEMENT_RESOURCE.getInfoElementId(),
            PEAK_BANDWIDTH_ELEMENT_RESOURCE.getInfoElementId());

    /**
     * Columns for packet-rate mode: the same identity columns with the average and peak
     * packet-rate columns in place of the bandwidth ones.
     */
    private static final ImmutableList<InfoElementId> SUMMARY_INFO_PACKET_RATE_ELEMENT_IDS = CollectionUtils.toImmutableList(
            CLASS_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            SITE_ELEMENT_RESOURCE.getInfoElementId(),
            DEVICE_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            INTERFACE_NAME_ELEMENT_RESOURCE.getInfoElementId(),
            DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
            PACKET_RATE_ELEMENT_RESOURCE.getInfoElementId(),
            PACKET_RATE_PEAK_ELEMENT_RESOURCE.getInfoElementId());

    /**
     * Passes CLASS_DROPS_BIT_RATE as the initial query type, and getQueryType overrides it per
     * request. The data-type parameter is checked against TopClassBandwidthsReport's option set,
     * so editing those options changes what both reports accept.
     */
    public TopClassDropsReport(RemoteServerServices remoteServerServices,
                               TimeFilterResolver timeFilterResolver) {

        super(remoteServerServices,
                timeFilterResolver,
                QosQueryType.CLASS_DROPS_BIT_RATE,
                true,
                true,
                true,
                CollectionUtils.toImmutableSet(
                        QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER,
                        QueryParameterType.QOS_CLASS_FILTER_PARAMETER),
                Collections.singletonList(
                        new BasicParameterValidator<QosClassDataType>(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER,
                                CollectionUtils.toImmutableSet(TopClassBandwidthsReport.CLASS_DATA_TYPE_OPTIONS))
                )
        );
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return KEY_INFO_ELEMENT_IDS;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Any value other than PACKET_RATE, including null when the parameter is unset, selects
        // the bit-rate columns, because == on an enum never matches null.
        return getValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER) == QosClassDataType.PACKET_RATE
                ? SUMMARY_INFO_PACKET_RATE_ELEMENT_IDS
                : SUMMARY_INFO_BIT_RATE_ELEMENT_IDS;
    }

    @Override
    protected QosQueryType getQueryType() {
        // Follows the same rule as getSummaryInfoElementIds and the sort-column choice in
        // parseResults, so the query, the columns and the sort field stay in one mode.
        return getValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER) == QosClassDataType.PACKET_RATE
                ? QosQueryType.CLASS_DROPS_PACKET_RATE
                : QosQueryType.CLASS_DROPS_BIT_RATE;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {

        ValidationUtils.checkNull(results);

        List<AggregationResultsResource> resourceList;

        // The direction decides which lists are read below. qosClass is applied to every list that
        // is read.
        InterfaceInOutSeparatedDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        String qosClass = getValue(QueryParameterType.QOS_CLASS_FILTER_PARAMETER);

        if (results instanceof QosClassEvent) {
            QosClassEvent event = (QosClassEvent) results;

            // Full lists of inbound/outbound data
            List<QosQueryData> inboundData = null;
            List<QosQueryData> outboundData = null;

            boolean isBothDirection = false;
            // INPUT reads only inbound data, OUTPUT only outbound, and SEPARATED both. A null
            // direction makes this enum switch throw NullPointerException, and a constant not
            // listed leaves both lists null, which ends in the NOT_FOUND exception.
            switch (interfaceDirection) {
                case INPUT:
                    inboundData = event.getInboundDroppedData();
                    break;
                case OUTPUT:
                    outboundData = event.getOutboundDroppedData();
                    break;
                case SEPARATED:
                    inboundData = event.getInboundDroppedData();
                    outboundData = event.getOutboundDroppedData();
                    isBothDirection = true;
                    break;
            }

            // At least one list must exist. An empty list still produces a resource, just one with
            // no rows.
            if (inboundData != null || outboundData != null) {

                List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();

                if (inboundData != null) {
                    // Filtering happens before rows are built, so records outside the class filter
                    // never reach summaryData.
                    inboundData = filterQosClass(inboundData, qosClass);

                    for (QosQueryData data : inboundData) {
                        // Inbound rows go in before outbound ones. With a single direction, this
                        // insertion order is what getResource receives.
                        insertSummaryData(data, summaryData, "Inbound");
                    }
                }

                if (outboundData != null) {
                    outboundData = filterQosClass(outboundData, qosClass);
                    for (QosQueryData data : outboundData) {
                        insertSummaryData(data, summaryData, "Outbound");
                    }
                }

                // The sort column follows the request parameter: PACKET_RATE uses the average
                // packet-rate column, and anything else uses average bandwidth.
                QosClassDataType dataType = getValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER);
                InfoElementResource sortParameterResource = dataType == QosClassDataType.PACKET_RATE
                        ? PACKET_RATE_ELEMENT_RESOURCE
                        : INTERFACE_BANDWIDTH_ELEMENT_RESOURCE;

                // Only the merged inbound-plus-outbound list is sorted here, on the average rate
                // column. A single-direction list keeps the order the event supplied.
                if (isBothDirection) {
                    QosQueryDataUtils.sortSummaryData(summaryData, sortParameterResource.getId());
                }

                // Passes an empty first list, the summary rows, and the sort column's info element
                // id.
                AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, sortParameterResource.getInfoElementId());

                // Relabelling is skipped when the resource has no summary data or no field
                // information.
                if (resource.getSummaryData() != null && resource.getSummaryData().getFieldInformation() != null) {


                    for (InfoElementResource infoElementResource : resource.getSummaryData().getFieldInformation()) {

                        // Changes the label on the resource's own field objects, so the returned
                        // resource carries the custom text.
                        String customLabel = CUSTOM_INFO_ELEMENT_LABELS.get(infoElementResource.getInfoElementId());
                        if (customLabel != null) {
                            infoElementResource.setLabel(customLabel);
                        }
                    }
                }


                // The report always returns exactly one resource.
                resourceList = Collections.singletonList(resource);

            } else {
                // Reached when the selected direction produced no list from the event.
                throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
            }
        } else {
            // Reached when the event is not a QosClassEvent.
            throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
        }

        return resourceList;
    }

    private void insertSummaryData(QosQueryData qosQueryData, List<Pair<AggregationKey, Map<String, Object>>> summaryData, String direction) {

        // Assumes every record is QosClassData, so any other subtype throws ClassCastException
        // here.
        QosClassData qosClassData = (QosClassData) qosQueryData;

        String className = qosClassData.getClassName();
        DeviceSerial deviceSerial = qosClassData.getDeviceSerial();
        String interfaceName = qosClassData.getInterfaceName();

        // These hold whichever rate the record's data type gives, packet rate or bandwidth,
        // despite the bandwidth names.
        float bandwidthData = qosClassData.getClassData();
        float peakBandwidthData = qosClassData.getPeakClassData();

        // The site is stored only in the row map and is not part of the key.
        String site = getSite(deviceSerial);

        // For example, class "voice" on interface "Gi0/1", direction "Inbound" and device serial S
        // gives a four-value key. Two records that share all four values get equal keys.
        AggregationKey key = new AggregationKey();
        key.addInfoElementResourceIdValuePair(CLASS_NAME_INFO_ELEMENT_RESOURCE.getId(), className);
        key.addInfoElementResourceIdValuePair(INTERFACE_NAME_ELEMENT_RESOURCE.getId(), interfaceName);
        key.addInfoElementResourceIdValuePair(DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getId(), direction);
        // getSerialString is called on the device serial, so a record with a null serial throws
        // NullPointerException here and at the row below.
        key.addInfoElementResourceIdValuePair(DEVICE_INFO_ELEMENT_RESOURCE.getId(), deviceSerial.getSerialString());

        InfoElementResource dropsRateDataResource;
        InfoElementResource dropsRatePeakDataResource;
        // The value columns follow the record's own data type, not the request parameter. Rows
        // land in the column that parseResults sorts by only when records carry the requested
        // type.
        if (qosClassData.getDataType() == QosClassDataType.PACKET_RATE) {
            dropsRateDataResource = PACKET_RATE_ELEMENT_RESOURCE;
            dropsRatePeakDataResource = PACKET_RATE_PEAK_ELEMENT_RESOURCE;
        } else {
            dropsRateDataResource = INTERFACE_BANDWIDTH_ELEMENT_RESOURCE;
            dropsRatePeakDataResource = PEAK_BANDWIDTH_ELEMENT_RESOURCE;
        }

        // A LinkedHashMap keeps the column order: class, interface, direction, device, site,
        // average, peak.
        LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();
        keySummaryData.put(CLASS_NAME_INFO_ELEMENT_RESOURCE.getId(), className);
        keySummaryData.put(INTERFACE_NAME_ELEMENT_RESOURCE.getId(), interfaceName);
        keySummaryData.put(DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getId(), direction);
        keySummaryData.put(DEVICE_INFO_ELEMENT_RESOURCE.getId(), deviceSerial.getSerialString());
        keySummaryData.put(SITE_ELEMENT_RESOURCE.getId(), site);
        keySummaryData.put(dropsRateDataResource.getId(), bandwidthData);
        keySummaryData.put(dropsRatePeakDataResource.getId(), peakBandwidthData);

        summaryData.add(new ImmutablePair<AggregationKey, Map<String, Object>>(key, keySummaryData));

    }
}
