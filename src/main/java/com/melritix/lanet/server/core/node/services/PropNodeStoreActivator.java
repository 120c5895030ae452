/*
 * Bundle activator that opens an XML-backed property node store and publishes it in the registry
 * as the PropNodeStore service. The store is read from node.conf.xml in the process work
 * directory, under the root element "config". NetworkNodeServices installs it at level 30, so the
 * store is up before the AppBroker and Camel bundles start. stop() relies on start() having run,
 * since it uses the fields that start() sets.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceRegistration;

import java.io.File;

public class PropNodeStoreActivator implements BundleActivator {

    public static final String XML_FILENAME = "node.conf.xml";
    public static final String ROOT_NODE_NAME = "config";

    private PropNodeStore propNodeStore;
    private ServiceRegistration registration;

    @Override
    public void start(BundleContext context) throws Exception {
        File dataDir = FileUtils.getWorkDir();
        File xmlFile = new File(dataDir, XML_FILENAME);
        propNodeStore = new XmlFilePropNodeStore(xmlFile, ROOT_NODE_NAME, false, false);
        // Registered with an empty property list.
        registration = context.registerService(PropNodeStore.class, propNodeStore, new ImmutablePair[0]);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The service is unregistered before the store is closed, so registry lookups stop handing
        // it out before it shuts down.
        registration.unregister();
        propNodeStore.close();
    }
}
