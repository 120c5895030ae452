/*
 * Builds a ranked per-class QoS bandwidth report from a class query event. parseResults picks
 * inbound and outbound pre-policy and post-policy lists according to the direction parameter and
 * filters each list by the class filter parameter. It then merges the lists into one row map keyed
 * by class, interface, direction and device serial. Pre-policy rows are inserted first so that
 * post-policy rows can fill in their columns, and the merged rows are sorted by the pre-policy
 * rate that the data type parameter selects. The same data type parameter also chooses the query
 * type and the summary columns.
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
import com.melritix.lanet.commons.core.report.AggregationKey;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * Report whose rows are keyed by the four columns in KEY_INFO_ELEMENT_IDS and whose value columns
 * switch between bit rate and packet rate per request.
 */
public class TopClassBandwidthsReport extends QosTopReport {

    private static final InfoElementResource CLASS_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId());

    private static final InfoElementResource INTERFACE_NAME_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_NAME.getId());

    private static final InfoElementResource DEVICE_SERIAL_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());

    private static final InfoElementResource DIRECTION_NAME_INFO_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_DIRECTION_NAME.getId());

    private static final InfoElementResource PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BIT_RATE.getId());

    private static final InfoElementResource PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PRE_POLICY_PACKET_RATE.getId());

    private static final InfoElementResource POST_POLICY_BIT_RATE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BIT_RATE.getId());

    private static final InfoElementResource PEAK_PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.PEAK_PRE_POLICY_BIT_RATE.getId());

    private static final InfoElementResource PEAK_PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PRE_POLICY_PACKET_RATE_PEAK.getId());

    private static final InfoElementResource PEAK_POST_POLICY_BIT_RATE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.PEAK_POST_POLICY_BIT_RATE.getId());

    private static final InfoElementResource SITE_ELEMENT_RESOURCE =
            InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());


    /**
     * Identifying columns of a row: class, interface, direction and device serial. These are the
     * same four pairs that insertSummaryData and insertOrUpdatePostPolicyData put into each
     * AggregationKey.
     */
    private static final ImmutableList<InfoElementId> KEY_INFO_ELEMENT_IDS =
            CollectionUtils.toImmutableList(
                    CLASS_ELEMENT_RESOURCE.getInfoElementId(),
                    INTERFACE_NAME_ELEMENT_RESOURCE.getInfoElementId(),
                    DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
                    DEVICE_SERIAL_ELEMENT_RESOURCE.getInfoElementId());

    /**
     * Bit-rate summary columns: the identifying columns plus site, then pre-policy and post-policy
     * rates with their peaks.
     */
    private static final ImmutableList<InfoElementId> SUMMARY_INFO_BIT_RATE_ELEMENT_IDS =
            CollectionUtils.toImmutableList(
                    CLASS_ELEMENT_RESOURCE.getInfoElementId(),
                    SITE_ELEMENT_RESOURCE.getInfoElementId(),
                    DEVICE_SERIAL_ELEMENT_RESOURCE.getInfoElementId(),
                    INTERFACE_NAME_ELEMENT_RESOURCE.getInfoElementId(),
                    DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
                    PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE.getInfoElementId(),
                    PEAK_PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE.getInfoElementId(),
                    POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getInfoElementId(),
                    PEAK_POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getInfoElementId());

    /**
     * Packet-rate summary columns carry pre-policy rate and peak only, so no post-policy columns
     * are listed in this mode.
     */
    private static final ImmutableList<InfoElementId> SUMMARY_INFO_PACKET_RATE_ELEMENT_IDS =
            CollectionUtils.toImmutableList(
                    CLASS_ELEMENT_RESOURCE.getInfoElementId(),
                    SITE_ELEMENT_RESOURCE.getInfoElementId(),
                    DEVICE_SERIAL_ELEMENT_RESOURCE.getInfoElementId(),
                    INTERFACE_NAME_ELEMENT_RESOURCE.getInfoElementId(),
                    DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getInfoElementId(),
                    PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE.getInfoElementId(),
                    PEAK_PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE.getInfoElementId());

    /**
     * Allowed values of the data type parameter; the constructor's validator is built from this
     * list.
     */
    public static final List<QosClassDataType> CLASS_DATA_TYPE_OPTIONS = CollectionUtils.toImmutableList(
            QosClassDataType.BIT_RATE,
            QosClassDataType.PACKET_RATE);


    /**
     * Registers the data type and class filter parameters and a validator that limits the data
     * type to CLASS_DATA_TYPE_OPTIONS. The bit-rate query type passed here is the base value,
     * while getQueryType picks the type per request.
     */
    public TopClassBandwidthsReport(RemoteServerServices remoteServerServices, TimeFilterResolver timeFilterResolver) {
        super(remoteServerServices,
                timeFilterResolver,
                QosQueryType.CLASS_BANDWIDTH_BIT_RATE,
                true,
                true,
                true,
                CollectionUtils.toImmutableSet(
                        QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER,
                        QueryParameterType.QOS_CLASS_FILTER_PARAMETER),
                Collections.singletonList(
                        new BasicParameterValidator<>(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER,
                                CollectionUtils.toImmutableSet(CLASS_DATA_TYPE_OPTIONS))));
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return KEY_INFO_ELEMENT_IDS;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Any data type other than PACKET_RATE selects the bit-rate column set.
        return getValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER) == QosClassDataType.PACKET_RATE
                ? SUMMARY_INFO_PACKET_RATE_ELEMENT_IDS
                : SUMMARY_INFO_BIT_RATE_ELEMENT_IDS;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {
        ValidationUtils.checkNull(results);

        // Decides which of the four lists are read: INPUT reads the two inbound lists, OUTPUT
        // reads the two outbound lists, and SEPARATED reads all four.
        InterfaceInOutSeparatedDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        // The cast assumes the query produced a class event; any other event type fails here with
        // a ClassCastException.
        QosClassEvent classEvent = (QosClassEvent) results;

        List<QosQueryData> inboundPrePolicyData = null;
        List<QosQueryData> inboundPostPolicyData = null;
        List<QosQueryData> outboundPrePolicyData = null;
        List<QosQueryData> outboundPostPolicyData = null;

        if (interfaceDirection == InterfaceInOutSeparatedDirection.INPUT ||
                interfaceDirection == InterfaceInOutSeparatedDirection.SEPARATED) {
            inboundPrePolicyData = classEvent.getInboundPrePolicyData();
            inboundPostPolicyData = classEvent.getInboundPostPolicyData();
        }

        if (interfaceDirection == InterfaceInOutSeparatedDirection.OUTPUT ||
                interfaceDirection == InterfaceInOutSeparatedDirection.SEPARATED) {
            outboundPrePolicyData = classEvent.getOutboundPrePolicyData();
            outboundPostPolicyData = classEvent.getOutboundPostPolicyData();
        }

        // Reached when the direction matches none of the three handled cases, or when the event
        // returned null for every list that was selected. Either way there is nothing to merge, so
        // the request ends with NOT_FOUND.
        if (inboundPrePolicyData == null && inboundPostPolicyData == null
                && outboundPrePolicyData == null && outboundPostPolicyData == null) {
            throw new JsonRestApiException(
                    Response.Status.NOT_FOUND,
                    "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks",
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        // Each list that was read is replaced by its filtered version before merging, so only the
        // classes the filter keeps reach the rows.
        String qosClass = getValue(QueryParameterType.QOS_CLASS_FILTER_PARAMETER);

        // Holds one row per class, interface, direction and device. Because direction is part of
        // the key, inbound and outbound data for the same class and interface always stay in
        // separate rows.
        Map<AggregationKey, Map<String, Object>> summaryDataToMerge = new HashMap<>();

        // Both pre-policy lists must be merged before either post-policy list.
        // insertOrUpdatePostPolicyData only fills the post-policy columns of a row that already
        // exists; otherwise it builds a new row with null pre-policy columns.
        if (inboundPrePolicyData != null) {
            inboundPrePolicyData = filterQosClass(inboundPrePolicyData, qosClass);
            insertSummaryDataList(inboundPrePolicyData, summaryDataToMerge, "Inbound");
        }

        if (outboundPrePolicyData != null) {
            outboundPrePolicyData = filterQosClass(outboundPrePolicyData, qosClass);
            insertSummaryDataList(outboundPrePolicyData, summaryDataToMerge, "Outbound");
        }

        if (inboundPostPolicyData != null) {
            inboundPostPolicyData = filterQosClass(inboundPostPolicyData, qosClass);
            insertOrUpdatePostPolicyDataList(inboundPostPolicyData, summaryDataToMerge, "Inbound");
        }

        if (outboundPostPolicyData != null) {
            outboundPostPolicyData = filterQosClass(outboundPostPolicyData, qosClass);
            insertOrUpdatePostPolicyDataList(outboundPostPolicyData, summaryDataToMerge, "Outbound");
        }

        // Read again here because it chooses the sort column for both the sorting step and the
        // resource.
        QosClassDataType dataType = getValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER);

        List<Pair<AggregationKey, Map<String, Object>>> summaryData = getSortedSummaryData(dataType, summaryDataToMerge);

        // Sorting is always by the pre-policy rate column (packet or bit), never by a post-policy
        // column.
        InfoElementResource sortParameterResource = dataType == QosClassDataType.PACKET_RATE
                ? PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE : PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE;

        // Every merged row goes into one resource, and the sort column id is passed along with it;
        // the report therefore returns a single-element list.
        AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, sortParameterResource.getInfoElementId());
        return Collections.singletonList(resource);
    }

    @Override
    protected QosQueryType getQueryType() {
        // Picks the packet-rate query only for PACKET_RATE; every other value, including anything
        // unset, runs the bit-rate query.
        return getValue(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER) == QosClassDataType.PACKET_RATE
                ? QosQueryType.CLASS_BANDWIDTH_PACKET_RATE
                : QosQueryType.CLASS_BANDWIDTH_BIT_RATE;
    }

    /**
     * Inserts each pre-policy item in turn. A later item whose key equals an earlier one replaces
     * that row, because insertSummaryData uses put.
     */
    private void insertSummaryDataList(List<QosQueryData> summaryDataList,
                                       Map<AggregationKey, Map<String, Object>> summaryDataToMerge, String direction) {
        ValidationUtils.checkNull(summaryDataList);
        ValidationUtils.checkNull(summaryDataToMerge);
        ValidationUtils.checkEmptyString(direction);

        for (QosQueryData summaryData : summaryDataList) {
            insertSummaryData(summaryData, summaryDataToMerge, direction);
        }
    }

    /**
     * Builds a full row for one pre-policy item and stores it under its key. Post-policy columns
     * start as null placeholders that a later matching post-policy item overwrites. Example: class
     * "voice" on Gi0/1, direction "Inbound", pre 1200.0 and peak 1500.0 gives a row with post and
     * peak post set to null.
     */
    private void insertSummaryData(QosQueryData qosQueryData,
                                   Map<AggregationKey, Map<String, Object>> summaryDataToMerge, String direction) {
        // Guards the item and the target map together before any getter is called on them.
        ValidationUtils.checkAllNull(qosQueryData, summaryDataToMerge);
        ValidationUtils.checkEmptyString(direction);

        // Every item is expected to be class data; the cast fails for any other QosQueryData.
        QosClassData qosClassData = (QosClassData) qosQueryData;
        DeviceSerial deviceSerial = qosClassData.getDeviceSerial();
        String interfaceName = qosClassData.getInterfaceName();
        String className = qosClassData.getClassName();
        float bandwidthData = qosClassData.getClassData();
        float peakBandwidthData = qosClassData.getPeakClassData();

        // The site only appears in the row's columns, not in its key, so two items that differ
        // only by site would share one row.
        String site = getSite(deviceSerial);

        AggregationKey key = new AggregationKey();
        key.addInfoElementResourceIdValuePair(CLASS_ELEMENT_RESOURCE.getId(), className);
        key.addInfoElementResourceIdValuePair(INTERFACE_NAME_ELEMENT_RESOURCE.getId(), interfaceName);
        key.addInfoElementResourceIdValuePair(DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getId(), direction);
        key.addInfoElementResourceIdValuePair(DEVICE_SERIAL_ELEMENT_RESOURCE.getId(), deviceSerial.getSerialString());

        // The item's own data type, not the request parameter, decides whether its values go under
        // the packet-rate or the bit-rate column ids.
        InfoElementResource prePolicyDataResource, prePolicyDataPeakResource;

        if (qosClassData.getDataType() == QosClassDataType.PACKET_RATE) {
            prePolicyDataResource = PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE;
            prePolicyDataPeakResource = PEAK_PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE;
        } else {
            prePolicyDataResource = PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE;
            prePolicyDataPeakResource = PEAK_PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE;
        }

        // Insertion order fixes the column order of the row: identifying columns, site, then rates
        // and peaks.
        LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();
        keySummaryData.put(CLASS_ELEMENT_RESOURCE.getId(), className);
        keySummaryData.put(INTERFACE_NAME_ELEMENT_RESOURCE.getId(), interfaceName);
        keySummaryData.put(DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getId(), direction);
        keySummaryData.put(DEVICE_SERIAL_ELEMENT_RESOURCE.getId(), deviceSerial.getSerialString());
        keySummaryData.put(SITE_ELEMENT_RESOURCE.getId(), site);
        // Float values are boxed into the Object map. The two post-policy entries are put as null
        // so that the row already holds those column ids before any post-policy data arrives.
        keySummaryData.put(prePolicyDataResource.getId(), bandwidthData);
        keySummaryData.put(POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), null);
        keySummaryData.put(prePolicyDataPeakResource.getId(), peakBandwidthData);
        keySummaryData.put(PEAK_POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), null);

        summaryDataToMerge.put(key, keySummaryData);
    }

    /**
     * Applies each post-policy item in turn, so it has to run after both insertSummaryDataList
     * calls in parseResults.
     */
    private void insertOrUpdatePostPolicyDataList(List<QosQueryData> postPolicyDataList,
                                                  Map<AggregationKey, Map<String, Object>> summaryDataToMerge, String direction) {
        ValidationUtils.checkNull(postPolicyDataList);
        ValidationUtils.checkNull(summaryDataToMerge);
        ValidationUtils.checkEmptyString(direction);

        for (QosQueryData postPolicyData : postPolicyDataList) {
            insertOrUpdatePostPolicyData(postPolicyData, summaryDataToMerge, direction);
        }
    }

    /**
     * Merges one post-policy item into its row, or creates a row when no pre-policy item had the
     * same key. Continuing the example, a "voice" Gi0/1 "Inbound" item with 800.0 and peak 950.0
     * sets post to 800.0 and peak post to 950.0 on the existing row. The row's pre-policy values
     * stay at 1200.0 and 1500.0.
     */
    private void insertOrUpdatePostPolicyData(QosQueryData postPolicyData,
                                              Map<AggregationKey, Map<String, Object>> summaryDataToMerge,
                                              String direction) {
        ValidationUtils.checkNull(postPolicyData);
        ValidationUtils.checkNull(summaryDataToMerge);
        ValidationUtils.checkNull(direction);

        QosClassData qosClassData = (QosClassData) postPolicyData;
        DeviceSerial deviceSerial = qosClassData.getDeviceSerial();
        String interfaceName = qosClassData.getInterfaceName();
        String className = qosClassData.getClassName();
        float bandwidthData = qosClassData.getClassData();
        float peakBandwidthData = qosClassData.getPeakClassData();

        // This key must hold the same four pairs, in the same order and with the same values, as
        // the one built in insertSummaryData. Otherwise the lookup below cannot find the
        // pre-policy row, and the map ends up with two half-filled rows.
        AggregationKey key = new AggregationKey();
        key.addInfoElementResourceIdValuePair(CLASS_ELEMENT_RESOURCE.getId(), className);
        key.addInfoElementResourceIdValuePair(INTERFACE_NAME_ELEMENT_RESOURCE.getId(), interfaceName);
        key.addInfoElementResourceIdValuePair(DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getId(), direction);
        key.addInfoElementResourceIdValuePair(DEVICE_SERIAL_ELEMENT_RESOURCE.getId(), deviceSerial.getSerialString());

        // The lookup with a freshly built key finds the existing row only when AggregationKey
        // compares by its pairs rather than by identity.
        if (summaryDataToMerge.get(key) != null) {
            summaryDataToMerge.get(key).put(POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), bandwidthData);
            summaryDataToMerge.get(key).put(PEAK_POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), peakBandwidthData);
        } else {
            // A post-only row keeps the same column layout as a pre-policy row, with its
            // pre-policy rate and peak set to null. The site is looked up here because no
            // pre-policy row supplied it.
            LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();
            keySummaryData.put(CLASS_ELEMENT_RESOURCE.getId(), className);
            keySummaryData.put(INTERFACE_NAME_ELEMENT_RESOURCE.getId(), interfaceName);
            keySummaryData.put(DIRECTION_NAME_INFO_ELEMENT_RESOURCE.getId(), direction);
            keySummaryData.put(DEVICE_SERIAL_ELEMENT_RESOURCE.getId(), deviceSerial.getSerialString());
            keySummaryData.put(SITE_ELEMENT_RESOURCE.getId(), getSite(deviceSerial));
            keySummaryData.put(PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), null);
            keySummaryData.put(POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), bandwidthData);
            keySummaryData.put(PEAK_PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), null);
            keySummaryData.put(PEAK_POST_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId(), peakBandwidthData);

            summaryDataToMerge.put(key, keySummaryData);
        }
    }

    /**
     * Turns the merged map into a list of key and row pairs and orders it by the pre-policy rate
     * column that the data type selects.
     */
    private List<Pair<AggregationKey, Map<String, Object>>> getSortedSummaryData(
            QosClassDataType dataType,
            Map<AggregationKey, Map<String, Object>> summaryDataToMerge) {
        // Both inputs are required. An empty map is allowed and yields an empty list.
        ValidationUtils.checkNull(dataType);
        ValidationUtils.checkNull(summaryDataToMerge);

        // Must match the sort column that parseResults passes to getResource, or the ordering and
        // the reported sort column would disagree.
        String sortParameterId = dataType == QosClassDataType.PACKET_RATE
                ? PRE_POLICY_PACKET_RATE_ELEMENT_RESOURCE.getId()
                : PRE_POLICY_BIT_RATE_ELEMENT_RESOURCE.getId();

        // The raw List cast lets the stream of ImmutablePair values be returned as the declared
        // Pair list type. The comparator from QosQueryDataUtils compares the float stored under
        // sortParameterId in each row.
        List<Pair<AggregationKey, Map<String, Object>>> summaryData = (List) summaryDataToMerge
                .entrySet()
                .stream()
                .map(entry -> ImmutablePair.makePair(entry.getKey(), entry.getValue()))
                .sorted(QosQueryDataUtils.getAggregationPairFloatValueComparator(sortParameterId))
                .collect(Collectors.toList());

        // The list is freshly collected, so parseResults can hand it on without touching the merge
        // map.
        return summaryData;
    }
}
