package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents a request to subscribe to SNMP bandwidth.
 */
@Immutable
public final class SnmpBandwidthSubscriptionRequest implements Serializable {

    private final SnmpBandwidthListener snmpBandwidthListener;
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final ImmutableList<EntityTag> interfaceEntityTags;
    /**
     * Boxed so that null can mean real-time only, with no historical load.
     */
    private final Long historicalStartTimeMillis;

    /**
     * Creates an {@link SnmpBandwidthSubscriptionRequest} with the given parameters.
     * @param snmpBandwidthListener  the required {@link SnmpBandwidthListener} that will receive SNMP bandwidth events
     * @param deviceSerials          the required list of device serials to subscribe to
     * @param interfaceEntityTags    the optional list of interface tags, in the same format as FTAS entity tags but with key sets as interface
     *                               names, that SNMP bandwidth data should be received from
     * @param historicalStartTimeMillis the optional start time for historical data. If provided, the subscription should load historical data
     *                                   starting from this time, and continue with real-time data. If null, only real-time data is
     *                                   subscribed to.
     */
    public SnmpBandwidthSubscriptionRequest(SnmpBandwidthListener snmpBandwidthListener,
                                            List<DeviceSerial> deviceSerials,
                                            List<EntityTag> interfaceEntityTags,
                                            Long historicalStartTimeMillis) {
        // Only the listener and the device serials are required. The interface tags and the start
        // time may be null.
        ValidationUtils.checkNull(snmpBandwidthListener);
        ValidationUtils.checkNull(deviceSerials);

        this.snmpBandwidthListener = snmpBandwidthListener;
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        // Null is kept rather than turned into an empty list. The filter treats null tags as all
        // interfaces, while an empty list resolves to an id set that it matches against.
        this.interfaceEntityTags = (interfaceEntityTags != null) ? CollectionUtils.toImmutableList(interfaceEntityTags) : null;
        this.historicalStartTimeMillis = historicalStartTimeMillis;
    }

    /**
     * Gets the {@link SnmpBandwidthListener} that will receive SNMP bandwidth events.
     * @return the required {@link SnmpBandwidthListener} that will receive SNMP bandwidth events
     */
    public SnmpBandwidthListener getSnmpBandwidthListener() {
        return snmpBandwidthListener;
    }

    /**
     * Returns a new {@link SnmpBandwidthSubscriptionRequest} instance with a different {@link SnmpBandwidthListener}.
     * @param snmpBandwidthListener the new required {@link SnmpBandwidthListener} that will receive SNMP bandwidth events
     * @return a new {@link SnmpBandwidthSubscriptionRequest} instance with a different {@link SnmpBandwidthListener}
     */
    public SnmpBandwidthSubscriptionRequest withSnmpBandwidthListener(SnmpBandwidthListener snmpBandwidthListener) {
        // Goes through the constructor so the new listener is null-checked. The other fields are
        // carried over unchanged, including null tags and a null start time.
        return new SnmpBandwidthSubscriptionRequest(snmpBandwidthListener, deviceSerials, interfaceEntityTags, historicalStartTimeMillis);
    }

    /**
     * Gets the required list of device serials to subscribe to.
     * @return the required list of device serials to subscribe to
     */
    public ImmutableList<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    /**
     * Gets the optional list of interface tags, in the same format as FTAS entity tags but with key sets as interface
     * names, that SNMP bandwidth data should be received from.
     * @return the optional list of interface tags, in the same format as FTAS entity tags but with key sets as interface
     * names, that SNMP bandwidth data should be received from
     */
    public ImmutableList<EntityTag> getInterfaceEntityTags() {
        return interfaceEntityTags;
    }

    /**
     * Gets the optional start time for historical data. If provided, the subscription should load historical data
     * starting from this time, and continue with real-time data. If null, only real-time data is subscribed to.
     * @return the optional start time for historical data. If provided, the subscription should load historical data
     * starting from this time, and continue with real-time data. If null, only real-time data is subscribed to.
     */
    public Long getHistoricalStartTimeMillis() {
        return historicalStartTimeMillis;
    }

}
