/*
 * Implements IpAddressProperties by splitting calls between two objects. Every query, change
 * listener and mapping add or remove goes to the local instance, and only performChanges is sent
 * to the remote object. This class does not copy changes made through performChanges into the
 * local instance.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.remote.IpAddressPropertiesRemote;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.util.HostProperties;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote IP address properties. This implementation will forward the change calls to the server, but it wraps the
 * local instance to answer the query methods.
 */
public class CSPIpAddressProperties implements IpAddressProperties {

    /**
     * Answers every query here, and receives listeners and direct mapping changes.
     */
    private final IpAddressProperties localIpAddressProperties;
    /**
     * Used only by performChanges.
     */
    private final IpAddressPropertiesRemote remoteIpAddressProperties;

    /**
     * Both collaborators are required because each is used on a different path.
     */
    public CSPIpAddressProperties(IpAddressProperties localIpAddressProperties, IpAddressPropertiesRemote ipAddressMetaDataService) {
        ValidationUtils.checkNull(localIpAddressProperties);
        ValidationUtils.checkNull(ipAddressMetaDataService);

        this.remoteIpAddressProperties = ipAddressMetaDataService;
        this.localIpAddressProperties = localIpAddressProperties;
    }

    @Override
    public void addChangeListener(IpAddressPropertiesChangeListener ipAddressPropertiesChangeListener) {
        // Listeners are registered on the local instance, so they hear about changes to that
        // instance and not about the remote call in performChanges.
        localIpAddressProperties.addChangeListener(ipAddressPropertiesChangeListener);
    }

    @Override
    public void removeChangeListener(IpAddressPropertiesChangeListener ipAddressPropertiesChangeListener) {
        localIpAddressProperties.removeChangeListener(ipAddressPropertiesChangeListener);
    }

    @Override
    public boolean isBlacklisted(MappingAddress address) {
        return localIpAddressProperties.isBlacklisted(address);
    }

    @Override
    public boolean isBlacklisted(IpAddress ipAddress) {
        return localIpAddressProperties.isBlacklisted(ipAddress);
    }

    @Override
    public IpAddressSet getBlacklist() {
        return localIpAddressProperties.getBlacklist();
    }

    @Override
    public List<MappingAddress> getBlacklistedSubnets(MappingAddress address) {
        return localIpAddressProperties.getBlacklistedSubnets(address);
    }

    @Override
    public List<MappingAddress> getIpMappingSubnets(MappingAddress address) {
        return localIpAddressProperties.getIpMappingSubnets(address);
    }

    @Override
    public String getCommonName(MappingAddress address) {
        return localIpAddressProperties.getCommonName(address);
    }

    @Override
    public Map<MappingAddress, HostProperties> getAllProperties() {
        return localIpAddressProperties.getAllProperties();
    }

    @Override
    public boolean hasMapping(MappingAddress address) {
        return localIpAddressProperties.hasMapping(address);
    }

    @Override
    public List<MappingAddress> getAddressForCommonName(String commonName) {
        return localIpAddressProperties.getAddressForCommonName(commonName);
    }

    @Override
    public Set<String> getAllCommonNames() {
        return localIpAddressProperties.getAllCommonNames();
    }

    @Override
    public void performChanges(List<IpAddressPropertyChangeOp> propertiesChanges) {
        // A null list is rejected before the remote call. An empty list is passed through as is.
        ValidationUtils.checkNull(propertiesChanges);

        // The change list goes only to the remote object; the local instance that answers queries
        // is not touched here.
        remoteIpAddressProperties.performChanges(propertiesChanges);
    }

    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadFile(InputStream inputStream) {
        // Loading a file is not supported on the client side.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addMapping(IpMapping ipMapping) {
        // Unlike performChanges, this changes only the local instance and is not sent to the
        // remote object.
        localIpAddressProperties.addMapping(ipMapping);
    }

    @Override
    public void removeMapping(IpMapping ipMapping) {
        // Also local-only, the counterpart of addMapping.
        localIpAddressProperties.removeMapping(ipMapping);
    }

    @Override
    public List<IpMapping.Type> getMatchedTypes(MappingAddress ipAddress) {
        return localIpAddressProperties.getMatchedTypes(ipAddress);
    }
}
