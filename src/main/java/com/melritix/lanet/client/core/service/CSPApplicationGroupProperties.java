/*
 * Presents application-group definitions as one KeyValueProperties object: keys, definitions and
 * change listeners are served by a local copy, while batched change operations go to a remote
 * properties object instead. Because reads and writes use different objects, a read right after
 * performChanges returns whatever the local copy holds at that moment. Shutdown and file loading
 * are not supported and throw.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.remote.ApplicationGroupPropertiesRemote;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableEventChangeListener;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class maps local (client) and remote (server) AppGroupProperties so that they can be managed as a single unit.
 * <p/>
 */
public class CSPApplicationGroupProperties implements KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> {

    /**
     * Local copy that answers getAllKeys and getAllProperties and holds the change listeners; this
     * class never writes to it.
     */
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> localProperties;
    /**
     * Receives every performChanges call; this class reads nothing from it.
     */
    private final ApplicationGroupPropertiesRemote remoteProperties;

    public CSPApplicationGroupProperties(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupProperties,
            ApplicationGroupPropertiesRemote metaDataService) {
        ValidationUtils.checkNull(applicationGroupProperties);
        ValidationUtils.checkNull(metaDataService);

        this.remoteProperties = metaDataService;
        this.localProperties = applicationGroupProperties;
    }

    /**
     * Both shutdown and loadFile always throw UnsupportedOperationException, so owners of this
     * object must not call them as they would on the local properties.
     */
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadFile(InputStream inputStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addChangeListener(ReplicableEventChangeListener listener) {
        localProperties.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ReplicableEventChangeListener listener) {
        localProperties.removeChangeListener(listener);
    }

    @Override
    public Set<ApplicationGroupKey> getAllKeys() {
        return localProperties.getAllKeys();
    }

    /**
     * The change list is passed on unchanged to the remote side; nothing is applied to
     * localProperties here, and this class does no validation or null check on changes.
     */
    @Override
    public void performChanges(List<ReplicablePropertyChangeOp> changes) {
        remoteProperties.performChanges(changes);
    }

    /**
     * Return the contained properties.
     *
     * @return the properties contained.
     */
    @Override
    public Map<ApplicationGroupKey, ApplicationGroupDefinition> getAllProperties() {
       // Answered from localProperties rather than from the remote side.
       return localProperties.getAllProperties();
    }
}
