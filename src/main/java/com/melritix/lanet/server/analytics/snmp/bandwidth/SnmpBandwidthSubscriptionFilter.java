package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceUtils;
import com.melritix.lanet.server.poller.processor.PollerBandwidthEvent;
import com.melritix.lanet.server.poller.processor.PollerBandwidthRecord;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * This class determines whether {@link PollerBandwidthRecord}s received from a {@link SnmpBandwidthSource} should be accepted based on the
 * subscription request parameters.
 */
@ThreadSafe
class SnmpBandwidthSubscriptionFilter {

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Swapped whole by updateDevices and read without a lock, so readers always see either the old
     * set or the new one, never a half-built set.
     */
    private volatile ImmutableSet<DeviceSerial> deviceSerials;
    private final Object interfaceEntityTagsLock = new Object();
    @GuardedBy("interfaceEntityTagsLock") private ImmutableList<EntityTag> interfaceEntityTags;
    /**
     * Written only under interfaceEntityTagsLock but read without it in accept, so volatile makes
     * the latest reference visible. Null means no interface filter: every interface of a
     * subscribed device is accepted.
     */
    @GuardedBy("interfaceEntityTagsLock") private volatile ImmutableSet<InterfaceEntityId> interfaceEntityIds;
    private final UserDefinedPropertiesListener userDefinedPropertiesListener = new UserDefinedPropertiesListener();

    /**
     * Creates a {@link SnmpBandwidthSubscriptionFilter} with the given initial subscription parameters.
     *
     * @param historicalDeviceInfoService the required {@link HistoricalDeviceInfoService}
     * @param userDefinedEntityProperties the required {@link UserDefinedEntityProperties}
     * @param deviceSerials               the initial list of subscribed device serials
     * @param interfaceEntityTags         the initial list of subscribed interface entity tags
     */
    public SnmpBandwidthSubscriptionFilter(HistoricalDeviceInfoService historicalDeviceInfoService,
                                           UserDefinedEntityProperties userDefinedEntityProperties,
                                           List<DeviceSerial> deviceSerials,
                                           List<EntityTag> interfaceEntityTags) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceSerials);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        updateDevices(deviceSerials);
        // Must run after userDefinedEntityProperties is assigned, because resolving the tags reads
        // it. Null tags leave both fields null, so all interfaces are accepted.
        updateInterfaceEntityTags(interfaceEntityTags);

        // Registered last, once every field is set. close() must be called to unregister it, or
        // the properties service keeps calling this filter.
        userDefinedEntityProperties.addChangeListener(userDefinedPropertiesListener);
    }

    /**
     * Updates the device serials in the subscription.
     *
     * @param deviceSerials the list of subscribed device serials
     */
    public void updateDevices(List<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        this.deviceSerials = CollectionUtils.toImmutableSet(deviceSerials);
    }

    /**
     * Updates the interface entity tags in the subscription.
     *
     * @param interfaceEntityTags the list of subscribed interface entity tags
     */
    public void updateInterfaceEntityTags(List<EntityTag> interfaceEntityTags) {
        synchronized (interfaceEntityTagsLock) {
            // An equal tag list skips re-resolution. A null tag list passed while the fields are
            // already null leaves them unchanged.
            if (!Objects.equals(this.interfaceEntityTags, interfaceEntityTags)) {
                if (interfaceEntityTags != null) {
                    this.interfaceEntityTags = CollectionUtils.toImmutableList(interfaceEntityTags);
                    // Ids depend on the current user-defined properties. The listener below
                    // re-resolves them when those properties change.
                    this.interfaceEntityIds = AnalyticsDataSourceUtils.resolveInterfaceEntityIds(userDefinedEntityProperties, interfaceEntityTags);
                } else {
                    this.interfaceEntityTags = null;
                    this.interfaceEntityIds = null;
                }
            }
        }
    }

    /**
     * Indicates whether a bandwidth record from the given device and with the given interface index should be accepted in the subscription.
     *
     * @param deviceSerial   the serial of the device
     * @param interfaceIndex the index of the interface
     * @return <em>true</em> if the filter should accept the record, or <em>false</em> otherwise
     */
    public boolean accept(DeviceSerial deviceSerial, int interfaceIndex) {
        ValidationUtils.checkNull(deviceSerial);

        if (!deviceSerials.contains(deviceSerial)) {
            // Device serial not subscribed to
            return false;
        }

        // Read the volatile field once, so the null check and the lookup use the same set even if
        // the listener swaps it in between.
        Set<InterfaceEntityId> interfaceEntityIds = this.interfaceEntityIds;
        if (interfaceEntityIds == null) {
            // All interfaces subscribed to
            return true;
        }

        String interfaceName = historicalDeviceInfoService.getInterfaceName(deviceSerial, interfaceIndex);
        // An index with no known interface name is rejected whenever an interface filter is
        // active.
        return interfaceName != null && interfaceEntityIds.contains(new InterfaceEntityId(deviceSerial, interfaceName));
    }

    /**
     * Applies the filter on the given set of bandwidth records.
     *
     * @param event the event containing the list of bandwidth records to filter
     * @return a filtered event containing only the accepted bandwidth records. If no records were accepted, <em>null</em> is returned.
     */
    public PollerBandwidthEvent filter(PollerBandwidthEvent event) {
        ValidationUtils.checkNull(event);

        DeviceSerial deviceSerial = event.getDeviceSerial();
        // Checked once per event so records from unsubscribed devices skip per-record lookups.
        // accept repeats this check for each record.
        if (!deviceSerials.contains(deviceSerial)) {
            return null;
        }

        ImmutableList<PollerBandwidthRecord> records = event.getRecords()
                .stream()
                .filter(record -> accept(deviceSerial, record.getInterfaceIndex()))
                .collect(ImmutableCollectors.toImmutableList());
        // Returns null rather than an empty event, so callers must treat null as nothing to
        // deliver.
        return (records != null && !records.isEmpty())
                ? event.withRecords(records)
                : null;
    }

    /**
     * Closes the object by releasing UserDefinedEntityProperties reference
     */
    public void close() {
        userDefinedEntityProperties.removeChangeListener(userDefinedPropertiesListener);
    }

    private class UserDefinedPropertiesListener implements UserDefinedEntityPropertiesChangeListener {

        @Override
        public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
            ValidationUtils.checkNull(event);

            if (AnalyticsDataSourceUtils.shouldReresolveInterfaceEntityIds(event)) {
                synchronized (interfaceEntityTagsLock) {
                    // With no tag filter there are no ids to re-resolve, and null must stay null
                    // to keep accepting all interfaces.
                    if (interfaceEntityTags != null) {
                        interfaceEntityIds = AnalyticsDataSourceUtils.resolveInterfaceEntityIds(userDefinedEntityProperties, interfaceEntityTags);
                    }
                }
            }
        }

    }

}
