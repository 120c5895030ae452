/*
 * Base bundle activator that resolves declared dependencies and checks advertised registrations
 * around a subclass's doStart and doStop. start looks up every dependee sid through a
 * ServiceGrabber filtered on the sid's name, fails if any is missing and stores the results for
 * get. It then runs doStart, in which subclasses call register for each sid listed as a service,
 * and throws if any advertised sid was left unregistered. stop unregisters everything recorded,
 * logging individual failures, runs doStop, closes the grabber and drops all per-run state, so
 * each stop relies on the state a preceding start created.
 */
package com.melritix.lanet.common.service;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceRegistration;
import com.melritix.commons.service.registry.util.ServiceGrabber;
import com.melritix.commons.service.registry.util.ServicePropertyFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AutoBundleActivator implements BundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sids resolved before doStart; each must be found or start fails.
     */
    private final ImmutableList<? extends Sid<?>> dependeeSids;
    /**
     * Sids the subclass advertises; register refuses any other, and start requires all of them to
     * be registered.
     */
    private final ImmutableList<? extends Sid<?>> serviceSids;

    protected BundleContext context;
    private Map<Sid<?>, Object> serviceMap;
    private ServiceGrabber serviceGrabber;
    private List<ServiceRegistration> registrations;
    /**
     * Exists only while start runs; it is set to null once the completeness check passes.
     */
    private Set<Sid<?>> registeredSids;

    public AutoBundleActivator(
            List<? extends Sid<?>> dependeeSids,
            List<? extends Sid<?>> serviceSids
    ) {
        if (dependeeSids == null) {
            throw new IllegalArgumentException("dependeeSids is null");
        } else if (serviceSids == null) {
            throw new IllegalArgumentException("serviceSids is null");
        }

        this.dependeeSids = CollectionUtils.toImmutableList(dependeeSids);
        this.serviceSids = CollectionUtils.toImmutableList(serviceSids);
    }

    public boolean isRequestExclusiveStartLevel() {
        return false;
    }

    protected static ImmutableList<? extends Sid<?>> sids(Sid<?>... sids) {
        return CollectionUtils.toImmutableList(sids);
    }

    public ImmutableList<? extends Sid<?>> getDependeeSids() {
        return dependeeSids;
    }

    public ImmutableList<? extends Sid<?>> getServiceSids() {
        return serviceSids;
    }

    public final void start(BundleContext context) throws Exception {
        this.context = context;

        // The grabber and map are recreated on every start because stop closes and clears them.
        serviceGrabber = new ServiceGrabber(context);
        serviceMap = new HashMap<>();

        for (Sid<?> sid: getDependeeSids()) {
            // Dependees are looked up in list order, and the first missing one aborts start before
            // doStart is called.
            Object service = lookup(sid);
            if (service == null) {
                throw new NoSuchObjectException("failed to look up dependee: " + sid);
            }

            serviceMap.put(sid, service);
        }

        registrations = new ArrayList<>();
        registeredSids = new HashSet<>();

        doStart(context);

        // Registering a sid twice is tolerated since the set holds it once; only sids never
        // registered are reported.
        Set<Sid<?>> unregisteredSids = CollectionUtils.setDifference(getServiceSids(), registeredSids);
        if (!unregisteredSids.isEmpty()) {
            throw new IllegalStateException(String.format(
                    "The following advertised services were not registered: %s",
                    unregisteredSids
                        .stream()
                        .map(Sid::getSimpleDisplayName)
                        .collect(Collectors.joining(", "))
            ));
        }

        registeredSids = null;
    }

    public final void stop(BundleContext context) throws Exception {
        try {
            // Each registration is unregistered on its own, so one failure does not keep the rest
            // registered; doStop runs only after services are withdrawn.
            for (ServiceRegistration registration: registrations) {
                try {
                    registration.unregister();
                } catch (Exception e) {
                    LOGGER.warn("failed to unregister service", e);
                }
            }

            doStop(context);
        } finally {
            // The nested finally clears the fields even if closing the grabber throws.
            try {
                serviceGrabber.close();
            } finally {
                serviceMap = null;
                serviceGrabber = null;
                this.context = null;
                registrations = null;
            }
        }
    }

    protected <T> T get(Sid<T> sid) throws NoSuchObjectException {
        if (sid == null) {
            throw new IllegalArgumentException("sid is null");
        }

        @SuppressWarnings("unchecked")
        T service = (T) serviceMap.get(sid);

        // Only dependees gathered in start are present; a sid missing from the dependee list ends
        // up in this branch.
        if (service == null) {
            throw new NoSuchObjectException(String.format(
                    "no such service: %s; most likely service was not declared as dependee!",
                    sid
            ));
        } else {
            return service;
        }
    }

    protected <T> T lookup(Sid<T> sid) {
        if (sid == null) {
            throw new IllegalArgumentException("sid is null");
        }

        // Matches services whose name property equals the sid's name; a null name gives an empty
        // property map.
        ServiceFilter filter = new ServicePropertyFilter(makePropertyMap(sid.getName()));
        return serviceGrabber.getService(sid.getType(), filter);
    }

    protected <T> void register(T service, Sid<T> sid) {
        if (service == null) {
            throw new IllegalArgumentException("service is null");
        }

        if (sid == null) {
            throw new IllegalArgumentException("sid is null");
        }

        // Rejects services not listed in serviceSids before touching the context.
        if (!getServiceSids().contains(sid)) {
            throw new IllegalArgumentException("registering unadvertised service: " + sid);
        }

        // Uses the same name-property map that lookup filters on.
        ServiceRegistration registration = context.registerService(
                sid.getType(),
                service,
                makePropertyMap(sid.getName())
        );
        // Recording the registration lets stop unregister it; recording the sid feeds the check at
        // the end of start.
        registrations.add(registration);
        registeredSids.add(sid);
    }

    public abstract void doStart(BundleContext context) throws Exception;
    public abstract void doStop(BundleContext context) throws Exception;

    /**
     * Omitting the key when name is null leaves the property absent rather than mapped to null.
     */
    private static Map<String, Object> makePropertyMap(String name) {
        ImmutableMapBuilder<String, Object> map = new ImmutableMapBuilder<>();
        if (name != null) {
            map.put("name", name);
        }
        return map.freeze();
    }
}
