/*
 * Registers the class's PropNodeStore under the PropNodeStore interface with a "data" property of
 * "application configuration", and on stop unregisters it and closes it. It implements
 * BundleActivator directly rather than AutoBundleActivator, so it looks up FileLocations itself
 * through a short-lived ServiceGrabber to find the application data directory.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceRegistration;
import com.melritix.commons.service.registry.util.ServiceGrabber;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;

public class AppConfigStoreActivator2 implements BundleActivator {

    /**
     * File name resolved under the application data directory in start.
     */
    private static final String DATABASE_BASENAME = "client.conf";
    private static final long TRANSACTION_TIMEOUT = 20_000;
    private static final String ROOT_NODE_NAME = "config";

    private PropNodeStore propNodeStore;

    private ServiceRegistration registration; // set in start(BundleContext)

    @Override
    public void start(BundleContext context) throws Exception {
        // The grabber serves only the FileLocations lookup and is closed before the store is
        // registered.
        ServiceGrabber serviceGrabber = new ServiceGrabber(context);

        FileLocations fileLocations = serviceGrabber.getService(FileLocations.class);
        File dataDir = fileLocations.getAppDataDir();

        // FileUtils.getFileForPath joins the data directory with client.conf to form that file's
        // path.
        FileUtils.getFileForPath(dataDir, DATABASE_BASENAME).getPath();

        serviceGrabber.close();

        // The registration is kept in a field because stop needs it to unregister; the
        // ImmutablePair supplies the single key/value service property.
        registration = context.registerService(
                PropNodeStore.class,
                propNodeStore,
                new ImmutablePair<String, Object>("data", "application configuration"));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Unregistering first withdraws the service from the registry before the store behind it
        // is closed.
        registration.unregister();
        propNodeStore.close();
    }
}
