/*
 * Names IP addresses through the VSOM service: forward lookups ask the service for a resolution,
 * and reverse lookups scan its full IP map. The constructor registers the mapping as the service's
 * mapping listener, and every updatedMappings callback is passed on to IpMapping listeners as a
 * change event. It is built with type VSOM and 1 passed to IpMapping.
 */
package com.melritix.lanet.server.core.ip.properties.mapping;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.client.core.service.CSPVsomService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomIpMapping extends IpMapping implements VsomMappingChangedListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private CSPVsomService vsomService;
    private EventDispatcher<IpAddressPropertiesChangeListener> eventDispatcher;

    public VsomIpMapping(final CSPVsomService vsomService) {
        super(Type.VSOM, 1);
        this.vsomService = vsomService;
        this.vsomService.addMappingListener(this);
    }

    @Override
    public String getCommonName(MappingAddress address) {
        return vsomService.getVsomResolution(address.format());
    }

    /**
     * True exactly when getCommonName would return a non-null name, since both ask the service for
     * the same formatted address.
     */
    @Override
    public boolean hasMapping(MappingAddress address) {
        return vsomService.getVsomResolution(address.format()) != null;
    }

    public List<MappingAddress> getAddressForCommonName(String commonName) {
        List<MappingAddress> addresses = new ArrayList<>();
        try {
            for (Map.Entry<String, String> entry : vsomService.getIpMap().entrySet()) {
                if (entry.getValue().equals(commonName)) {
                    addresses.add(new MappingAddress(IpAddress.parse(entry.getKey())));
                }
            }
        } catch (ParseException e) {
            LOGGER.error("Unable to parse ip for VSOM", e);
        }

        return addresses;
    }

    public void shutdown() {

    }

    /**
     * Sends an event carrying an empty list, so listeners learn only that this mapping class
     * changed; it does nothing while no dispatcher is set.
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
    public void updatedMappings() {
        fireChangeEvent();
    }
}
