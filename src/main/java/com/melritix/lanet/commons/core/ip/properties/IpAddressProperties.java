/*
 * Contract for a store of per-address properties. It covers blacklist membership and subnets,
 * common-name mappings in both directions, bulk changes and file loading, and registering
 * IpAddressPropertiesChangeListener instances.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.util.HostProperties;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IpAddressProperties {

    void addChangeListener(IpAddressPropertiesChangeListener listener);

    void removeChangeListener(IpAddressPropertiesChangeListener listener);

    boolean isBlacklisted(MappingAddress address);

    boolean isBlacklisted(IpAddress address);

    IpAddressSet getBlacklist();

    List<MappingAddress> getBlacklistedSubnets(MappingAddress address);

    List<MappingAddress> getIpMappingSubnets(MappingAddress address);

    String getCommonName(MappingAddress address);

    Map<MappingAddress, HostProperties> getAllProperties();

    boolean hasMapping(MappingAddress address);

    List<MappingAddress> getAddressForCommonName(String commonName);

    Set<String> getAllCommonNames();

    /**
     * Takes a list of change operations, such as the add-blacklist, add-mapping and change-mapping
     * ops. This is the same element type that an IpAddressPropertiesChangeEvent carries.
     */
    void performChanges(List<IpAddressPropertyChangeOp> changes);

    void shutdown();

    void loadFile(InputStream stream);

    void addMapping(IpMapping mapping);

    void removeMapping(IpMapping mapping);

    List<IpMapping.Type> getMatchedTypes(MappingAddress mappingAddress);
}
