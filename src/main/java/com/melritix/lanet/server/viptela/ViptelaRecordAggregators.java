/*
 * Builds record aggregators over BFD rollup records. Each aggregator is given three functions: one
 * turns a record into a key, one turns a record into a value, and one merges two values. The keys
 * are the pair of source and destination site names, site-to-site plus source service provider
 * plus SLA class name, a SitePair, and the tunnel endpoints with their SLA class index. The values
 * are either performance data, merged metric by metric through
 * ViptelaBfdRollupService.mergeStatusMetric, or a single FlowStatus, merged by taking the
 * greatest. The site and service-provider lookups are built fresh from the user-defined entity
 * properties each time a getter is called.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.viptela.dto.SitePair;
import com.melritix.lanet.server.viptela.dto.SiteToSiteSpSlaClassKey;
import com.melritix.lanet.server.viptela.dto.TunnelSlaClassKey;
import com.melritix.lanet.server.viptela.influx.BfdRollupRecord2;

import java.util.Arrays;
import java.util.Collections;

public class ViptelaRecordAggregators {

    /**
     * Resolves an SLA class index to a name for the detail key. A name that cannot be resolved
     * makes that key null.
     */
    private final ViptelaSlaClassManager viptelaSlaClassManager;
    /**
     * Source of the device-to-site and interface-to-service-provider lookups that the getters
     * create.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public ViptelaRecordAggregators(ViptelaSlaClassManager slaClassManager, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(slaClassManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        this.viptelaSlaClassManager = slaClassManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    /**
     * The key is an ordered pair, so traffic from site A to site B and from site B to site A give
     * different keys.
     */
    public RecordAggregator<BfdRollupRecord2, Pair<String, String>, ViptelaPerformanceData> getSiteToSiteAggregator() {
        Extractor<DeviceSerial, String> deviceToSiteNameLookup = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
        return new RecordAggregator<>(
                record -> extractSrcDstSiteNames(record, deviceToSiteNameLookup),
                ViptelaRecordAggregators::extractPerformanceData,
                ViptelaRecordAggregators::aggregatePerformanceData
        );

    }

    /**
     * Finest site-level key. It holds the source and destination sites, the service provider of
     * the local interface, and the SLA class name.
     */
    public RecordAggregator<BfdRollupRecord2, SiteToSiteSpSlaClassKey, ViptelaPerformanceData> getSiteToSiteDetailAggregator() {
        Extractor<DeviceSerial, String> deviceToSiteNameLookup = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
        Extractor<InterfaceEntityId, String> interfaceToServiceProviderLookup = EntityPropertiesLookups.interfaceEntityToServiceProviderOrDefault(userDefinedEntityProperties);
        return new RecordAggregator<>(
                record -> extractSiteToSiteSrcSpSlaClassKey(record, deviceToSiteNameLookup, interfaceToServiceProviderLookup),
                ViptelaRecordAggregators::extractPerformanceData,
                ViptelaRecordAggregators::aggregatePerformanceData
        );
    }

    /**
     * The values here are single FlowStatus values rather than full performance data, merged with
     * aggregateWorstStatus.
     */
    public RecordAggregator<BfdRollupRecord2, SitePair, FlowStatus> getSitePairAggregator() {
        Extractor<DeviceSerial, String> deviceToSiteNameLookup = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
        return new RecordAggregator<>(
                record -> extractSitePair(record, deviceToSiteNameLookup),
                ViptelaRecordAggregators::extractWorstStatus,
                ViptelaRecordAggregators::aggregateWorstStatus
        );
    }

    /**
     * The key works at device and interface level and needs no lookups, so it takes the SLA class
     * index unchanged.
     */
    public RecordAggregator<BfdRollupRecord2, TunnelSlaClassKey, ViptelaPerformanceData> getTunnelSlaClassAggregator() {
        return new RecordAggregator<>(
                this::extractTunnelSlaClassKey,
                ViptelaRecordAggregators::extractPerformanceData,
                ViptelaRecordAggregators::aggregatePerformanceData);
    }

    private TunnelSlaClassKey extractTunnelSlaClassKey(BfdRollupRecord2 record) {
        ValidationUtils.checkNull(record);

        return new TunnelSlaClassKey(record.getLocalDeviceSerial(), record.getLocalInterfaceName(), record.getRemoteDeviceSerial(), record.getRemoteInterfaceName(), record.getSlaClassIndex());
    }

    /**
     * The local device is the source and the remote device is the destination. Each is mapped to a
     * site name by the given lookup.
     */
    private Pair<String, String> extractSrcDstSiteNames(BfdRollupRecord2 record, Extractor<DeviceSerial, String> deviceToSiteNameLookup) {
        ValidationUtils.checkAllNull(record, deviceToSiteNameLookup);

        DeviceSerial localDeviceSerial = record.getLocalDeviceSerial();
        DeviceSerial remoteDeviceSerial = record.getRemoteDeviceSerial();

        String srcSite = deviceToSiteNameLookup.extract(localDeviceSerial);
        String dstSite = deviceToSiteNameLookup.extract(remoteDeviceSerial);

        return new ImmutablePair<>(srcSite, dstSite);
    }

    private SiteToSiteSpSlaClassKey extractSiteToSiteSrcSpSlaClassKey(BfdRollupRecord2 record, Extractor<DeviceSerial, String> deviceToSiteNameLookup,
                                                                      Extractor<InterfaceEntityId, String> interfaceToServiceProviderLookup) {
        ValidationUtils.checkAllNull(record, deviceToSiteNameLookup, interfaceToServiceProviderLookup);

        // The SLA class name is resolved before any site lookups, so a record whose class is
        // unknown returns a null key without doing them.
        String slaClassName = viptelaSlaClassManager.getSlaClassName(record.getSlaClassIndex());
        if (slaClassName == null) {
            return null;
        }

        DeviceSerial localDeviceSerial = record.getLocalDeviceSerial();
        String srcSite = deviceToSiteNameLookup.extract(localDeviceSerial);

        DeviceSerial remoteDeviceSerial = record.getRemoteDeviceSerial();
        String dstSite = deviceToSiteNameLookup.extract(remoteDeviceSerial);

        String localInterfaceName = record.getLocalInterfaceName();
        // Only the local interface's service provider goes into the key. The remote interface is
        // not looked up.
        String srcSp = interfaceToServiceProviderLookup.extract(new InterfaceEntityId(localDeviceSerial, localInterfaceName));

        return new SiteToSiteSpSlaClassKey(srcSite, dstSite, srcSp, slaClassName);
    }

    private SitePair extractSitePair(BfdRollupRecord2 record, Extractor<DeviceSerial, String> deviceToSiteNameLooku) {
        ValidationUtils.checkNull(record);

        DeviceSerial localDeviceSerial = record.getLocalDeviceSerial();
        String srcSite = deviceToSiteNameLooku.extract(localDeviceSerial);

        DeviceSerial remoteDeviceSerial = record.getRemoteDeviceSerial();
        String dstSite = deviceToSiteNameLooku.extract(remoteDeviceSerial);

        return new SitePair(srcSite, dstSite);
    }

    /**
     * Copies the three status metrics unchanged. Merging happens only in aggregatePerformanceData.
     */
    public static ViptelaPerformanceData extractPerformanceData(BfdRollupRecord2 record) {
        ValidationUtils.checkNull(record);

        return new ViptelaPerformanceData(
                record.getJitterStatusMetric(),
                record.getLossStatusMetric(),
                record.getLatencyStatusMetric()
        );
    }

    /**
     * Returns the greatest of the three statuses by FlowStatus's natural ordering. For example, if
     * loss ranks highest, the result is the loss status. Each of the three metrics must be
     * non-null.
     */
    public static FlowStatus extractWorstStatus(BfdRollupRecord2 record) {
        ValidationUtils.checkNull(record);

        ViptelaStatusMetric jitterMetric = record.getJitterStatusMetric();
        ViptelaStatusMetric lossMetric = record.getLossStatusMetric();
        ViptelaStatusMetric latencyMetric = record.getLatencyStatusMetric();

        return Collections.max(Arrays.asList(
                jitterMetric.getStatus(),
                lossMetric.getStatus(),
                latencyMetric.getStatus()
        ));
    }

    /**
     * Keeps the greater of two statuses by natural ordering, so merging a series of values in any
     * order gives the same result.
     */
    public static FlowStatus aggregateWorstStatus(FlowStatus a, FlowStatus b) {
        ValidationUtils.checkAllNull(a, b);

        return Collections.max(Arrays.asList(a, b));
    }

    /**
     * Merges each metric on its own, so the merged jitter, loss and latency may each come from a
     * different input.
     */
    public static ViptelaPerformanceData aggregatePerformanceData(ViptelaPerformanceData a, ViptelaPerformanceData b) {
        ValidationUtils.checkAllNull(a, b);

        ViptelaStatusMetric worstJitter = ViptelaBfdRollupService.mergeStatusMetric(a.getJitter(), b.getJitter());
        ViptelaStatusMetric worstLoss = ViptelaBfdRollupService.mergeStatusMetric(a.getLoss(), b.getLoss());
        ViptelaStatusMetric worstLatency = ViptelaBfdRollupService.mergeStatusMetric(a.getLatency(), b.getLatency());

        return new ViptelaPerformanceData(
                worstJitter,
                worstLoss,
                worstLatency
        );
    }
}
