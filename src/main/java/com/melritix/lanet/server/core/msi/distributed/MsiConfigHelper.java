/*
 * Stores the list of MSI endpoints in a PropNode configuration store and reads it back. Both
 * directions run as an operation passed to the store's perform method, which hands the operation
 * the root node. Writing clears the endpoint settings and then writes each endpoint with its
 * authentication properties, so the stored list replaces what was there. Reading walks the
 * "msiendpoints" child and rebuilds one endpoint per child, and returns an empty list when that
 * child is missing. Config only carries the list between these steps.
 */
package com.melritix.lanet.server.core.msi.distributed;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;

import java.util.ArrayList;
import java.util.List;

public  class MsiConfigHelper {

    private final PropNodeStore configStore;

    public MsiConfigHelper(PropNodeStore configStore) {
        this.configStore = configStore;
    }

    public List<MsiEndpoint> loadEndpoints() throws PropNodeStoreException {
        Config config = readConfig();
        return config.getEndpoints();
    }

    public void save(List<MsiEndpoint> endpoints) throws PropNodeStoreException {
        Config config = new Config(endpoints);
        writeConfig(config);
    }

    protected void writeConfig(final Config config) throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // Save endpoints list
                ConfigPropNodeUtils.clearMsiEndpointSettings(root);
                // Runs after the clear, so an empty list leaves no endpoint written by this
                // operation.
                for (MsiEndpoint endpoint : config.getEndpoints()) {
                    ConfigPropNodeUtils.setMsiEndpointSettings(root, endpoint, endpoint.getAuthenticationProperties());
                }

                // The write produces no value; null fills the Object result type of the operation.
                return null;
            }
        });
    }

    protected Config readConfig() throws PropNodeStoreException {
        return configStore.perform(new PropNodeOp<Config>() {
            @Override
            public Config perform(PropNode root) throws Exception {

                // A store that has never held endpoints yields an empty, modifiable list rather
                // than null.
                if (!root.hasChild("msiendpoints")) {
                    return new Config(new ArrayList<MsiEndpoint>());
                }

                PropNode endpoints = root.getChild("msiendpoints");
                List<MsiEndpoint> foundEndpoints = new ArrayList<MsiEndpoint>();
                for (PropNode endpoint : endpoints.getChildren()) {
                    // Only each child's name is used here; the endpoint is looked up again from
                    // the root by that name.
                    foundEndpoints.add(ConfigPropNodeUtils.getMsiEndpointSettings(root, endpoint.getName()));
                }
                return new Config(foundEndpoints);
            }
        });
    }

    /**
     * Holds the list as given, without copying it; it is an inner class, so each instance keeps a
     * reference to its helper.
     */
    public class Config {

        private List<MsiEndpoint> endpoints;

        public Config(List<MsiEndpoint> endpoints) {
            this.endpoints = endpoints;
        }

        public List<MsiEndpoint> getEndpoints() {
            return endpoints;
        }

    }

}
