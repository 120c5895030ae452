/*
 * Null-object IpMapping of type DEFAULT with priority 0: it reports no mapping for any address,
 * returns null for names and address lists, and does nothing on shutdown or change events, so it
 * needs no EventDispatcher.
 */
package com.melritix.lanet.commons.core.ip.properties.mapping;

import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.List;

public class DefaultIpMapping extends IpMapping {

    public DefaultIpMapping() {
        super(Type.DEFAULT, 0);
    }

    @Override
    public boolean hasMapping(MappingAddress mappingAddress) {
        return false;
    }

    @Override
    public String getCommonName(MappingAddress mappingAddress) {
        return null;
    }

    @Override
    public List<MappingAddress> getAddressForCommonName(String commonName) {
        return null;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void fireChangeEvent() {
    }
}
