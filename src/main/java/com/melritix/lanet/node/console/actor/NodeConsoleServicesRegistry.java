/*
 * Creates the node console's ServiceContainer once and imports the actor system and file locations
 * as ready-made services. It then installs a registry logger bundle, plus any auto-bundles,
 * through a StartLevelResolver. init must run exactly once and before start or stop. A second call
 * throws IllegalStateException, and start or stop before init would dereference a null container.
 * The AtomicBoolean lets only one of several concurrent init calls go on.
 */
package com.melritix.lanet.node.console.actor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.service.registry.bundles.RegistryLoggerActivator;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.common.service.ServiceContainer;
import com.melritix.lanet.common.service.StartLevelResolver;
import com.melritix.lanet.commons.core.service.FileLocationsAsync;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class NodeConsoleServicesRegistry {
    private static final int IMPORT_START_LEVEL = 2;
    private static final int TARGET_START_LEVEL = 100;
    private static final int EXPORT_START_LEVEL = 100;

    /**
     * Volatile so that threads calling start or stop see the container that init assigned on
     * another thread.
     */
    private volatile ServiceContainer registry;
    private final AtomicBoolean inited = new AtomicBoolean();

    public void init(NodeConsoleActorSystem nodeConsoleActorSystem,
                     FileLocationsAsync fileLocationsAsync) throws BundleException {
        if (nodeConsoleActorSystem == null) {
            throw new IllegalArgumentException("nodeConsoleActorSystem is null");
        }

        // The flag is set before the container is built. If building or importing then throws,
        // every later init call is still rejected, and the registry cannot be initialised again.
        if (!inited.compareAndSet(false, true)) {
            throw new IllegalStateException("init() already called");
        }

        registry = new ServiceContainer(IMPORT_START_LEVEL,
                TARGET_START_LEVEL,
                EXPORT_START_LEVEL);

        registry.importService(NodeConsoleServicesSids.NODE_CONSOLE_ACTOR_SYSTEM_SID, nodeConsoleActorSystem);
        registry.importService(NodeConsoleServicesSids.FILE_LOCATIONS_SID, fileLocationsAsync);
        installBundles();
    }

    /**
     * Must list the same ids that init imports, so that the resolver treats those services as
     * already present rather than waiting for a bundle to provide them.
     */
    private static List<Sid<?>> getImportedServiceSids() {
        return Arrays.asList(NodeConsoleServicesSids.NODE_CONSOLE_ACTOR_SYSTEM_SID, NodeConsoleServicesSids.FILE_LOCATIONS_SID);
    }

    @SuppressWarnings("unchecked")
    private void installBundles() throws BundleException {
        // Installed before the resolver runs. The level values are passed to the bundle as string
        // pairs exactly as written.
        registry.installBundle(RegistryLoggerActivator.class,
                "RegistryLogger",
                1,
                ImmutablePair.makePair("registryEvent.logLevel", "2"),
                ImmutablePair.makePair("bundleEvent.logLevel", "1"),
                ImmutablePair.makePair("serviceEvent.logLevel", "0"));

        StartLevelResolver resolver = new StartLevelResolver();

        // Each imported service is registered as implicit, so auto-bundles that depend on it can
        // be placed without a providing bundle.
        for (Sid<?> sid : getImportedServiceSids()) {
            resolver.addImplicitService(sid);
        }
        // getAutoBundles currently returns an empty list, so the resolver receives only the
        // implicit services.
        for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
            resolver.add(activator);
        }
        resolver.install(registry, 3);
    }

    @SuppressWarnings("unchecked")
	private static List<Class<? extends AutoBundleActivator>> getAutoBundles() {
        return Arrays.asList();
    }

    public void start() throws Exception {
        registry.start();
    }

    public void stop() throws Exception {
        registry.stop();
    }


}
