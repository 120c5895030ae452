package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.remote.dto.state.IpAddressPropertiesStateDto;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;

import java.io.ByteArrayInputStream;

import net.jcip.annotations.GuardedBy;

/**
 * Adapter between remote ip address properties and local ip address properties. It loads the initial state and
 * applies received changes to the local ip address properties.
 */
public class IpAddressPropertiesProcessor implements ReplicateIpAddressPropertiesListener {

    /** The local ip address properties. */
    private final IpAddressProperties localIpAddressProperties;

    /** Indicates whether or not the state has been loaded. */
    private boolean isLoaded = false;

    /** The lock for handling state fired events. */
    private final Object eventLock = new Object();

    /**
     * Construct an ip address properties processor with the given ip address properties.
     *
     * @param ipAddressProperties ip address properties
     */
    public IpAddressPropertiesProcessor(final IpAddressProperties ipAddressProperties) {
        ValidationUtils.checkNull(ipAddressProperties);

        this.localIpAddressProperties = ipAddressProperties;
    }

    /**
     * Update the ip address properties state.  This only happens if the state has not been loaded already.
     *
     * @param state ip address properties state
     */
    @Override
    @GuardedBy("eventLock")
    public void stateFired(final IpAddressPropertiesStateDto state) {
        ValidationUtils.checkNull(state);

        synchronized (eventLock) {
            if (!this.isLoaded) {
                // Only the first state is loaded, from its byte array through an in-memory stream.
                localIpAddressProperties.loadFile(new ByteArrayInputStream(state.getByteArray()));
                // Set only after loadFile returns. If it throws, the next state is loaded again.
                this.isLoaded = true;
            }
        }
    }

    /**
     * Apply the changes of the event to the local ip address properties.
     *
     * @param event ip address properties change event
     */
    @Override
    @GuardedBy("eventLock")
    public void addressPropertiesChanged(final IpAddressPropertiesChangeEvent event) {
        ValidationUtils.checkNull(event);

        synchronized (eventLock) {
            // Changes apply whether or not the state has loaded. The shared lock keeps them from
            // interleaving with the initial load.
            localIpAddressProperties.performChanges(event.getChanges());
        }
    }
}
