/*
 * Builds the top CPU usage report, one row per device with its site, average CPU and peak CPU.
 * parseResults accepts only a QosUsageEvent whose usage list is non-null. It turns each entry into
 * an aggregation key on the device serial plus an ordered row map, then passes the rows to the
 * inherited getResource with average CPU as the ranking field. The column lists returned by
 * getKeyInfoElementIds and getSummaryInfoElementIds name the same resources the rows are keyed by.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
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

public class TopCpuUsageReport extends QosTopReport {

    /**
     * Instance fields, so each report object builds its own resources. Their getId() values are
     * the keys in every row map.
     */
    private final InfoElementResource deviceInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
    private final InfoElementResource cpuAverageElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_CPU.getId());
    private final InfoElementResource cpuPeakElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_CPU_PEAK.getId());
    private final InfoElementResource siteElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());


    /**
     * Fixes the query type to CPU_USAGE and passes no extra parameter types or validators.
     */
    public TopCpuUsageReport(RemoteServerServices remoteServerServices,
                             TimeFilterResolver timeFilterResolver) {
        super(remoteServerServices,
                timeFilterResolver,
                QosQueryType.CPU_USAGE,
                false,
                false,
                true);
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // The device serial is the only key column, so entries for the same device produce equal
        // key values.
        return Collections.singletonList(deviceInfoElementResource.getInfoElementId());
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Column order matches the order values are put into each row map: device, site, average,
        // peak.
        return Arrays.asList(deviceInfoElementResource.getInfoElementId(), siteElementResource.getInfoElementId(), cpuAverageElementResource.getInfoElementId(), cpuPeakElementResource.getInfoElementId());
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {

        ValidationUtils.checkNull(results);

        QosUsageEvent event = null;

        // Any other event type ends in the NOT_FOUND exception at the end of the method.
        if (results instanceof QosUsageEvent) {

            event = (QosUsageEvent)results;

            List<QosQueryData> data = event.getUsage();

            // A null usage list is rejected with NOT_FOUND. An empty list still yields a single
            // resource with no rows.
            if (data != null) {

                List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();

                String deviceSerialResourceId = deviceInfoElementResource.getId();
                String cpuAverageResourceId = cpuAverageElementResource.getId();
                String cpuPeakResourceId = cpuPeakElementResource.getId();
                String siteResourceId = siteElementResource.getId();

                for (int dataIndex = 0; dataIndex < data.size(); dataIndex++) {
                    // Assumes every entry is QosCpuUsageData, so another subtype throws
                    // ClassCastException.
                    QosCpuUsageData qosQueryData = (QosCpuUsageData)data.get(dataIndex);

                    DeviceSerial deviceSerial = qosQueryData.getDeviceSerial();
                    // CPU values are ints and are stored boxed as Integer in the row map.
                    int cpuUsage = qosQueryData.getCpuUsage();
                    int cpuPeak = qosQueryData.getCpuPeak();

                    // The site is stored only in the row map; the key holds just the serial
                    // string.
                    String site = getSite(deviceSerial);

                    AggregationKey key = new AggregationKey();
                    key.addInfoElementResourceIdValuePair(deviceSerialResourceId, deviceSerial.getSerialString());

                    LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();
                    keySummaryData.put(deviceSerialResourceId, deviceSerial.getSerialString());
                    keySummaryData.put(siteResourceId, site);
                    keySummaryData.put(cpuAverageResourceId, cpuUsage);
                    keySummaryData.put(cpuPeakResourceId, cpuPeak);

                    summaryData.add(new ImmutablePair<AggregationKey, Map<String, Object>>(key, keySummaryData));
                }

                // Average CPU is the ranking field passed with the rows, and an empty first list
                // is passed as in the class reports.
                AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, cpuAverageElementResource.getInfoElementId());

                return Collections.singletonList(resource);
            } else {
                throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
            }
        } else {
            throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
        }
    }
}
