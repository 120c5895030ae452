/*
 * Names IP addresses from the current list of MSI endpoints. The constructor registers the mapping
 * as an endpoint listener, each endpointsChanged event replaces the whole list, and lookups
 * compare the address's formatted string with each endpoint's IP. It is built with type MSI and 2
 * passed to IpMapping; shutdown removes the listener.
 */
package com.melritix.lanet.server.core.ip.properties.mapping;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointEvent;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiEndpointService;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiMapping extends IpMapping implements MsiEndpointListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private MsiEndpointService msiService;
    /**
     * Empty until the first endpoint event, so every lookup misses before then; the list is
     * swapped as a whole, never edited in place.
     */
    private List<MsiEndpoint> msiEndpoints;

    public MsiMapping(final MsiEndpointService msiService) {
        super(Type.MSI, 2);
        this.msiService = msiService;
        this.msiService.addMsiEndpointListener(this);
        this.msiEndpoints = new ArrayList<>();

    }

    /**
     * Stops at the first endpoint whose IP matches and returns its alias, mapping an empty alias
     * to null; a later endpoint with the same IP is never examined.
     */
    @Override
    public String getCommonName(final MappingAddress address) {
        for (MsiEndpoint endpoint : msiEndpoints) {
            if (address.format().equals(endpoint.getIp())) {
                if (endpoint.getAlias().isEmpty()) {
                    return null;
                }
                return endpoint.getAlias();
            }
        }
        return null;
    }

    /**
     * Unlike getCommonName, a match counts even with an empty alias, so an address can have a
     * mapping but no common name.
     */
    @Override
    public boolean hasMapping(final MappingAddress address) {
        for (MsiEndpoint endpoint : msiEndpoints) {
            if (address.format().equals(endpoint.getIp())) {
                return true;
            }
        }
        return false;
    }

    public List<MappingAddress> getAddressForCommonName(String commonName) {
        return null;
    }

    public void shutdown() {
        msiService.removeMsiEndpointListener(this);
    }

    /**
     * Sends an event carrying an empty list to the inherited dispatcher's listeners, and does
     * nothing while no dispatcher is set.
     */
    public void fireChangeEvent() {
        final EventDispatcher<IpAddressPropertiesChangeListener> eventDispatcher = super.getEventDispatcher();

        if (eventDispatcher != null) {
            eventDispatcher.getDispatchingProxy().addressPropertiesChanged(
                    new IpAddressPropertiesChangeEvent(this.getClass(), new ArrayList<>())
            );
        }
    }

    @Override
    public void endpointsChanged(MsiEndpointEvent event) {
        this.msiEndpoints = event.getCurrentEndpoints();
    }
}
