/*
 * Runs a node's internal services as bundles in a private service registry. It also lets callers
 * add and remove component bundles at run time. The constructor installs the fixed bundles at
 * start levels 10 to 50, and then start() must be called. start() raises the registry's start
 * level one step per registry event until it reaches 100, or until a bundle below level 99 reports
 * an error. addComponent installs a component bundle at level 100, plus an optional resource
 * bundle at level 99 that publishes the given object. All three bookkeeping collections are
 * guarded by this instance's lock.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.registry.Bundle;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.BundleEvent;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.service.registry.RegistryEvent;
import com.melritix.commons.service.registry.RegistryListener;
import com.melritix.commons.service.registry.ServiceRegistry;
import com.melritix.commons.service.registry.SynchronousBundleListener;
import com.melritix.commons.service.registry.bundles.EmptyActivator;
import com.melritix.commons.service.registry.bundles.RegistryLoggerActivator;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.core.node.NetworkNodeException;
import com.melritix.lanet.server.core.node.NodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTabbedPane;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.camel.builder.RouteBuilder;

/**
 * Manages the network node's internal services and components implemented as
 * bundles in the service registry.
 */
@ThreadSafe
public final class NetworkNodeServices {

    /**
     * start() stops raising the registry's start level once it reaches this value.
     */
    private static final int TARGET_START_LEVEL = 100;
    /**
     * Resource bundles sit one level below their component. Because start() raises the level one
     * step at a time, a component's resource is published before the component itself starts.
     * Errors from bundles at this level or above are ignored by start() and stop().
     */
    private static final int RESOURCE_START_LEVEL = TARGET_START_LEVEL - 1;
    private static final int COMPONENT_START_LEVEL = TARGET_START_LEVEL - 0;

    private final ServiceRegistry registry;

    /**
     * Maps each activator class name to its installed bundles: the component bundle first, then
     * its resource bundle if there is one.
     */
    @GuardedBy("this")
    private final Map<String, List<Bundle>> installedComponents = new HashMap<String, List<Bundle>>();

    /**
     * Caches the bundle name chosen for each activator. removeComponent never clears it, so
     * reinstalling the same activator reuses its earlier name.
     */
    @GuardedBy("this")
    private final Map<String, String> componentBundleNameMap = new HashMap<String, String>();

    /**
     * Holds every bundle name handed out so far, so that two activators with the same simple name
     * get distinct bundle names.
     */
    @GuardedBy("this")
    private final Set<String> usedBundleNames = new HashSet<String>();

    public NetworkNodeServices(NetworkNodeConfig config, RouteBuilder routeBuilder, JTabbedPane controlPanelContainer, NetworkNode networkNode) throws BundleException {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        if (routeBuilder == null) {
            throw new IllegalArgumentException("routeBuilder is null");
        }
        if (networkNode == null) {
            throw new IllegalArgumentException("network node is null");
        }

        registry = new ServiceRegistry(true);
        // Only installs the bundles; nothing is started until start() is called.
        installInternalServices(registry, config, routeBuilder, controlPanelContainer, networkNode);
    }

    /**
     * These checks repeat the constructor's because this static helper can be called with any
     * registry.
     */
    private static void installInternalServices(final ServiceRegistry registry,
                                                final NetworkNodeConfig config,
                                                final RouteBuilder routeBuilder,
                                                final JTabbedPane controlPanelContainer,
                                                final NetworkNode networkNode) throws BundleException {
        if (registry == null) {
            throw new IllegalArgumentException("registry is null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        if (routeBuilder == null) {
            throw new IllegalArgumentException("routeBuilder is null");
        }
        if (networkNode == null) {
            throw new IllegalArgumentException("network node is null");
        }

        // install the bundle to log registry events
        registry.installBundle(RegistryLoggerActivator.class, "RegistryLogger", 10, true,
                ImmutablePair.makePair("registryEvent.logLevel", "2"),
                ImmutablePair.makePair("bundleEvent.logLevel", "1"),
                ImmutablePair.makePair("serviceEvent.logLevel", "0"));

        // install the service importer (it just imports services)

        final Bundle externalServiceBundle = registry.installBundle(EmptyActivator.class, "ServiceImporter", 20, true);
        // The importer bundle has no activator logic of its own. This listener publishes the
        // config, route builder and node through that bundle's context once it reports STARTED, at
        // level 20. That makes the services available before the bundles at levels 30 to 50 start.
        registry.addBundleListener(new SynchronousBundleListener() {
            @Override
            public void bundleEvent(BundleEvent event) {
                Bundle bundle = event.getBundle();
                if (bundle == externalServiceBundle && event.getType() == BundleEvent.Type.STARTED) {
                    BundleContext context = bundle.getBundleContext();
                    context.registerService(NetworkNodeConfig.class, config);
                    context.registerService(RouteBuilder.class, routeBuilder);
                    context.registerService(NetworkNode.class, networkNode);
                    // The control panel container is optional; when it is null, no JTabbedPane
                    // service is registered.
                    if (controlPanelContainer != null) {
                        context.registerService(JTabbedPane.class, controlPanelContainer);
                    }
                }
            }
        });
        // install internal services

        registry.installBundle(PropNodeStoreActivator.class, "PropNodeStore", 30, true);
        registry.installBundle(AppBrokerBundleActivator.class, "AppBroker", 40, true);
        registry.installBundle(CamelBundleActivator.class, "Camel", 50, true);
    }

    /**
     * Installs a component bundle at level 100, plus a resource bundle when componentResource is
     * not null. The same activator name is installed at most once. A failed install uninstalls
     * whatever this call had installed so far, then throws.
     */
    public void addComponent(String componentActivatorName, final Object componentResource) throws NetworkNodeException {
        if (componentActivatorName == null) {
            throw new IllegalArgumentException("componentActivatorName is null");
        }

        try {
            // The resolved class is discarded; this call only checks that the name denotes a
            // component activator, and turns the IllegalArgumentException into a
            // NetworkNodeException.
            NodeUtils.getComponentActivatorClass(componentActivatorName);
        } catch (IllegalArgumentException iae) {
            throw new NetworkNodeException(String.format("%s is not a NetworkComponentActivator", componentActivatorName));
        }

        synchronized (this) {
            // A second add of the same activator is silently ignored, even if it brings a
            // different resource object.
            if (installedComponents.containsKey(componentActivatorName)) {
                return; // already installed
            }

            // Collects the bundles as they are installed, so a failure part way through can
            // uninstall exactly those.
            List<Bundle> bundles = new ArrayList<Bundle>();
            try {
                final String componentBundleName = makeBundleName(componentActivatorName);
                Bundle bundle = registry.installBundle(ComponentBundleActivator.class,
                        componentBundleName,
                        COMPONENT_START_LEVEL, true,
                        ImmutablePair.makePair("componentActivatorName", componentActivatorName));
                bundles.add(bundle);
                if (componentResource != null) {
                    final Bundle resourceBundle = registry.installBundle(EmptyActivator.class,
                            componentBundleName + "-Resource", RESOURCE_START_LEVEL, true,
                            ImmutablePair.makePair("componentActivatorName", componentActivatorName));
                    bundles.add(resourceBundle);
                    // The resource is registered as a plain Object service with the property
                    // ResourceForComponentBundle set to the component's bundle name. Other code
                    // can therefore find the resource for one specific component.
                    registry.addBundleListener(new SynchronousBundleListener() {
                        @Override
                        public void bundleEvent(BundleEvent event) {
                            Bundle bundle = event.getBundle();
                            if (bundle == resourceBundle && event.getType() == BundleEvent.Type.STARTED) {
                                BundleContext context = bundle.getBundleContext();
                                context.registerService(Object.class, componentResource, new ImmutablePair<String, Object>("ResourceForComponentBundle", componentBundleName));
                            }
                        }
                    });
                }
            } catch (BundleException be) {
                // Uninstall errors during rollback are swallowed so that the install failure is
                // the one reported.
                for (Bundle installed : bundles) {
                    try {
                        installed.uninstall();
                    } catch (BundleException ignored) {
                        // keep the original install failure
                    }
                }
                throw new NetworkNodeException("failed to install component as service registry bundle", be);
            }

            // The component is recorded only after every install succeeded, so a failed add can be
            // retried.
            installedComponents.put(componentActivatorName, bundles);
        }
    }

    /**
     * Unknown names are ignored. Bundles are uninstalled in install order; a BundleException does
     * not stop the loop, and the first one is rethrown wrapped.
     */
    public void removeComponent(String componentActivatorName) throws NetworkNodeException {
        if (componentActivatorName == null) {
            throw new IllegalArgumentException("componentActivatorName is null");
        }

        synchronized (this) {
            // The entry is removed before uninstalling, so even if an uninstall fails, a later
            // addComponent installs the activator afresh.
            List<Bundle> bundles = installedComponents.remove(componentActivatorName);
            if (bundles == null) {
                return; // not installed
            }

            BundleException failure = null;
            for (Bundle bundle : bundles) {
                try {
                    bundle.uninstall();
                } catch (BundleException be) {
                    if (failure == null) {
                        failure = be;
                    }
                }
            }
            if (failure != null) {
                throw new NetworkNodeException("failed to uninstall component as service registry bundle", failure);
            }
        }
    }

    /**
     * Derives a readable, unique bundle name from an activator class name and caches it. Example:
     * "a.b.FooActivator" gives "Foo-NetworkComponent". A second activator "c.FooActivator" gets
     * "Foo-NetworkComponent2", then 3, and so on. Calling it from inside addComponent's
     * synchronized block is fine, since the lock is reentrant.
     */
    private String makeBundleName(String componentActivatorName) {
        if (componentActivatorName == null) {
            throw new IllegalArgumentException("componentActivatorName is null");
        }

        synchronized (this) {
            String bundleName = componentBundleNameMap.get(componentActivatorName);
            if (bundleName == null) {
                int index = componentActivatorName.lastIndexOf('.') + 1;
                // With no dot, lastIndexOf gives -1 and index becomes 0; with a trailing dot,
                // index equals the length. In both cases the whole name is used.
                String simpleName = (index > 0 && index < componentActivatorName.length()) ? componentActivatorName.substring(index) : componentActivatorName;
                if (simpleName.endsWith("Activator")) {
                    simpleName = simpleName.substring(0, simpleName.length() - "Activator".length());
                }
                bundleName = simpleName + "-NetworkComponent";
                if (usedBundleNames.contains(bundleName)) {
                    String baseName = bundleName;
                    // The loop has an empty body: the condition assigns the next candidate, and
                    // the loop stops at the first one not yet used.
                    for (int id = 2; usedBundleNames.contains(bundleName = baseName + id); id++) ;
                }
                usedBundleNames.add(bundleName);
                componentBundleNameMap.put(componentActivatorName, bundleName);
            }
            return bundleName;
        }
    }

    /**
     * Blocks until the registry reaches TARGET_START_LEVEL, or until a bundle below
     * RESOURCE_START_LEVEL reports an error. In the error case it stops the registry and throws.
     */
    public void start() throws Exception {
        final AtomicReference<Throwable> throwableRef = new AtomicReference<>();
        final CountDownLatch finishedLatch = new CountDownLatch(1);
        RegistryListener listener = new RegistryListener() {
            @Override
            public void registryEvent(RegistryEvent event) {
                // Each STARTED or STARTLEVEL_CHANGED event raises the level by one, so the climb
                // to 100 happens in single steps driven by events.
                switch (event.getType()) {
                    case STARTED:
                    case STARTLEVEL_CHANGED: {
                        int currentStartLevel = registry.getStartLevel();
                        // Once an error is recorded, the next level event ends the wait instead of
                        // climbing further. A repeat countDown on the latch has no further effect.
                        if (throwableRef.get() == null &&
                                currentStartLevel < TARGET_START_LEVEL) {
                            registry.setStartLevel(currentStartLevel + 1);
                        } else {
                            finishedLatch.countDown();
                        }
                        break;
                    }

                    case ERROR: {
                        int bundleStartLevel;
                        try {
                            // The ERROR case is last in the switch, so having no break does not
                            // fall through into anything.
                            bundleStartLevel = registry.getBundleStartLevel(event.getBundle());
                        } catch (IllegalArgumentException iae) {
                            // bundle may already be uninstalled
                            bundleStartLevel = RESOURCE_START_LEVEL;
                        }
                        // Only the internal service bundles, at levels 10 to 50, abort startup;
                        // component and resource bundle failures are ignored here. A bundle whose
                        // level cannot be read is treated as level 99 and so is ignored too.
                        if (bundleStartLevel < RESOURCE_START_LEVEL) {
                            Throwable t = event.getThrowable();
                            // Only the first error is kept; an error event without a throwable
                            // gets a placeholder exception, so that it still counts as a failure.
                            if (throwableRef.get() == null) {
                                if (t == null) {
                                    t = new Exception("registry event exception not found");
                                }
                                throwableRef.set(t);
                            }
                            finishedLatch.countDown();
                        }
                    }
                }
            }
        };
        registry.addRegistryListener(listener);
        // startNoWait returns at once; the listener drives the start levels, and the latch below
        // is what makes start() synchronous.
        registry.startNoWait();
        ThreadUtils.awaitUninterruptibly(finishedLatch);
        registry.removeRegistryListener(listener);

        Throwable t = throwableRef.get();
        if (t != null) {
            // The registry is stopped before throwing, so a failed start leaves no half-started
            // bundles running.
            registry.stop();
            throw new Exception("error while starting service registry", t);
        }
    }

    /**
     * Stops the registry while watching for errors from bundles below RESOURCE_START_LEVEL. It
     * throws with the first such throwable only after the stop has finished. Unlike start(), an
     * error event with no throwable is not counted.
     */
    public void stop() throws Exception {
        final AtomicReference<Throwable> throwableRef = new AtomicReference<>();
        RegistryListener listener = new RegistryListener() {
            @Override
            public void registryEvent(RegistryEvent event) {
                switch (event.getType()) {
                    case ERROR: {
                        int bundleStartLevel = registry.getBundleStartLevel(event.getBundle());
                        if (bundleStartLevel < RESOURCE_START_LEVEL) {
                            Throwable t = event.getThrowable();
                            if (t != null && throwableRef.get() == null) {
                                throwableRef.set(t);
                            }
                        }
                        break;
                    }
                }
            }
        };
        registry.addRegistryListener(listener);
        registry.stop();
        registry.removeRegistryListener(listener);
        Throwable t = throwableRef.get();
        if (t != null) {
            throw new Exception("error while stopping service registry", t);
        }
    }
}
