/*
 * Logs registry, bundle and service events through log4j, each kind at its own level from 0 (off)
 * to 3, read from bundle properties when the activator starts. start parses the three levels,
 * looks up the StartLevel service through a ServiceGrabber and adds this object as a listener only
 * for kinds whose level is above zero. stop removes the same listeners and releases the grabber,
 * so it must follow a start. The two time maps, keyed by bundle id, carry a timestamp from a
 * STARTING or STOPPING event to the matching STARTED or STOPPED event so elapsed seconds can be
 * logged.
 */
package com.melritix.commons.service.registry.bundles;

import com.melritix.commons.service.registry.Bundle;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.BundleEvent;
import com.melritix.commons.service.registry.RegistryEvent;
import com.melritix.commons.service.registry.RegistryListener;
import com.melritix.commons.service.registry.ServiceEvent;
import com.melritix.commons.service.registry.ServiceListener;
import com.melritix.commons.service.registry.ServiceReference;
import com.melritix.commons.service.registry.StartLevel;
import com.melritix.commons.service.registry.SynchronousBundleListener;
import com.melritix.commons.service.registry.util.ServiceGrabber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A logger activator for the registry; logs registry, bundle and service events at the log levels
 * set through the bundle properties.
 */
public final class RegistryLoggerActivator implements BundleActivator, RegistryListener, SynchronousBundleListener, ServiceListener {

    /**
     * getLogger with no argument names the logger after this class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Lowest accepted level; at 0 nothing of that kind is logged and no listener is added for it.
     */
    public static final int MIN_LOG_LEVEL = 0;

    /**
     * Highest accepted level; each handler logs more event types as the level rises toward 3.
     */
    public static final int MAX_LOG_LEVEL = 3;

    /**
     * Default log level; do not log anything.
     */
    private static final int DEFAULT_LOG_LEVEL = MIN_LOG_LEVEL;

    /**
     * Property key to set the log level for registry events.  A valid value can be parsed into an integer
     * between {@link #MIN_LOG_LEVEL} and {@link #MAX_LOG_LEVEL}.
     */
    public static final String REGISTRY_EVENT_LOGLEVEL_PROPERTY = "registryEvent.logLevel";

    /**
     * Property key for the bundle event level, parsed and validated like the registry one.
     */
    public static final String BUNDLE_EVENT_LOGLEVEL_PROPERTY = "bundleEvent.logLevel";

    /**
     * Property key for the service event level; since both service event types log from 1, levels
     * 1 to 3 behave alike here.
     */
    public static final String SERVICE_EVENT_LOGLEVEL_PROPERTY = "serviceEvent.logLevel";

    /**
     * Next instance id; used to tell the messages of different logger instances apart.
     */
    private static final AtomicInteger NEXT_INSTANCE_ID = new AtomicInteger(1);

    /**
     * Taken once per instance from the shared counter, so the first activator created gets 1 and
     * the next gets 2.
     */
    private final int instanceId = NEXT_INSTANCE_ID.getAndIncrement();

    /**
     * Set in start and read on every event; stop relies on these being unchanged so it removes
     * exactly the listeners start added.
     */
    private int registryEventLogLevel;

    private int bundleEventLogLevel;

    private int serviceEventLogLevel;

    /**
     * Created in start from the context and closed in stop.
     */
    private ServiceGrabber grabber;

    private StartLevel startLevel;

    /**
     * Overwritten on each STARTING event for a bundle id and never removed, so STARTED is timed
     * from the latest STARTING.
     */
    private Map<Long, Long> bundleStartTimeMap;

    private Map<Long, Long> bundleStopTimeMap;

    @Override
    public void start(BundleContext context) throws Exception {
        // The maps are created before any listener is added, so bundleEvent never finds them null
        // while registered.
        grabber = new ServiceGrabber(context);
        startLevel = grabber.getService(StartLevel.class);
        bundleStartTimeMap = new ConcurrentHashMap<>();
        bundleStopTimeMap = new ConcurrentHashMap<>();

        // validate and set the log level
        registryEventLogLevel = parseLogLevel(context.getProperty(REGISTRY_EVENT_LOGLEVEL_PROPERTY));
        bundleEventLogLevel = parseLogLevel(context.getProperty(BUNDLE_EVENT_LOGLEVEL_PROPERTY));
        serviceEventLogLevel = parseLogLevel(context.getProperty(SERVICE_EVENT_LOGLEVEL_PROPERTY));

        // setup event listeners
        if (registryEventLogLevel > 0) {
            // At level 0 the handler would log nothing, so the listener is not added at all.
            context.addRegistryListener(this);
        }
        if (bundleEventLogLevel > 0) {
            context.addBundleListener(this);
        }
        if (serviceEventLogLevel > 0) {
            context.addServiceListener(this);
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // remove event listeners
        if (registryEventLogLevel > 0) {
            // Listeners are removed before the fields are nulled, so this object is no longer
            // registered when the maps and grabber are cleared.
            context.removeRegistryListener(this);
        }
        if (bundleEventLogLevel > 0) {
            context.removeBundleListener(this);
        }
        if (serviceEventLogLevel > 0) {
            context.removeServiceListener(this);
        }

        // release and clean up
        startLevel = null;
        // Assumes start ran; grabber is only assigned there.
        grabber.close();
        grabber = null;
        bundleStartTimeMap = null;
        bundleStopTimeMap = null;
    }

    /**
     * Returns the parsed level if it lies in [0, 3]; otherwise it logs a warning and returns 0. A
     * missing property yields null, which Integer.parseInt rejects with NumberFormatException, so
     * it also gives 0. For example, "2" gives 2, while "5", " 2" and "two" give 0.
     */
    private int parseLogLevel(String logLevelString) {
        // the log level as an int; will parse and validate
        int logLevel;
        try {
            logLevel = Integer.parseInt(logLevelString);
            // check to see if the log level is valid; inside [MIN,MAX]
            if (logLevel >= MIN_LOG_LEVEL && logLevel <= MAX_LOG_LEVEL) {
                // valid log level; use it
                return logLevel;
            }
        }
        catch (NumberFormatException ignored) {
            // fall through to warning; use default log level
        }

        // warn about the invalid log level
        LOGGER.warn(String.format("[%s] not a valid log level: \"%s\"; using default log level: \"%s\"", instanceId, logLevelString, DEFAULT_LOG_LEVEL));
        // no valid log level was found; use the default
        return DEFAULT_LOG_LEVEL;
    }

    @Override
    public void registryEvent(RegistryEvent event) {
        Bundle bundle = event.getBundle();
        long bundleId = bundle.getBundleId();
        String bundleName = bundle.getSymbolicName();
        // The start level is looked up for every event, even when the switch then logs nothing.
        String startLevelString = getStartLevelString(bundle);
        Throwable t = event.getThrowable();

        // ERROR and STARTED log at level 1, WARNING at 2, INFO and STARTLEVEL_CHANGED at 3. The
        // event's throwable, which may be null, is passed to every log call.
        switch (event.getType()) {
            case ERROR:
                if (registryEventLogLevel >= 1) {
                    LOGGER.error(String.format("[%s] REGISTRY EVENT.  Error for Bundle %s:%s:%s", instanceId, bundleId, bundleName, startLevelString), t);
                }
                break;
            case WARNING:
                if (registryEventLogLevel >= 2) {
                    LOGGER.warn(String.format("[%s] REGISTRY EVENT.  Warning for Bundle %s:%s:%s", instanceId, bundleId, bundleName, startLevelString), t);
                }
                break;
            case STARTED:
                if (registryEventLogLevel >= 1) {
                    LOGGER.info(String.format("[%s] REGISTRY EVENT.  Registry started.", instanceId), t);
                }
                break;
            case STARTLEVEL_CHANGED:
                if (registryEventLogLevel >= 3) {
                    LOGGER.info(String.format("[%s] REGISTRY EVENT.  Start level changed.", instanceId), t);
                }
                break;
            case INFO:
                if (registryEventLogLevel >= 3) {
                    LOGGER.info(String.format("[%s] REGISTRY EVENT.  Info for Bundle %s:%s:%s", instanceId, bundleId, bundleName, startLevelString), t);
                }
                break;
        }
    }

    @Override
    public void bundleEvent(BundleEvent event) {
        Bundle bundle = event.getBundle();
        long bundleId = bundle.getBundleId();
        String bundleName = bundle.getSymbolicName();
        String startLevelString = getStartLevelString(bundle);

        // INSTALLED, STARTED, STOPPED and UNINSTALLED log at level 1, STARTING and STOPPING at 2,
        // RESOLVED only at 3.
        switch (event.getType()) {

            case INSTALLED:
                if (bundleEventLogLevel >= 1) {
                    LOGGER.info(String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s installed", instanceId, bundleId, bundleName, startLevelString));
                }
                break;

            case RESOLVED:
                if (bundleEventLogLevel >= 3) {
                    LOGGER.info(String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s resolved", instanceId, bundleId, bundleName, startLevelString));
                }
                break;

            case STARTED:
                if (bundleEventLogLevel >= 1) {
                    // Elapsed seconds are now minus the STARTING timestamp divided by 1000. A
                    // STARTING at 1,000 ms and STARTED at 3,500 ms prints "started in 2.5 s", and
                    // the comma flag groups large values such as "12,345.6 s". If no STARTING was
                    // recorded for this id, the message has no timing.
                    Long startTime = bundleStartTimeMap.get(bundleId);

                    // format the message; include timing if we have the info
                    String message = (startTime != null)
                            ? String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s started in %,.1f s", instanceId, bundleId, bundleName, startLevelString, (System.currentTimeMillis() - startTime) / 1e3)
                            : String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s started", instanceId, bundleId, bundleName, startLevelString);
                    // log the bundle startup
                    LOGGER.info(message);
                }
                break;

            case STARTING:
                if (bundleEventLogLevel >= 1) {
                    // Recorded from level 1 although the starting message needs level 2, so
                    // STARTED can still report timing at level 1.
                    bundleStartTimeMap.put(bundleId, System.currentTimeMillis());
                }
                if (bundleEventLogLevel >= 2) {
                    LOGGER.info(String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s starting", instanceId, bundleId, bundleName, startLevelString));
                }
                break;

            case STOPPED:
                if (bundleEventLogLevel >= 1) {
                    // Timed the same way, from the timestamp the latest STOPPING event stored.
                    Long stopTime = bundleStopTimeMap.get(bundleId);

                    // format the message; include timing if we have the info
                    String message = (stopTime != null)
                            ? String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s stopped in %,.1f s", instanceId, bundleId, bundleName, startLevelString, (System.currentTimeMillis() - stopTime) / 1e3)
                            : String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s stopped", instanceId, bundleId, bundleName, startLevelString);
                    // log the bundle stop
                    LOGGER.info(message);
                }
                break;
            case STOPPING:
                if (bundleEventLogLevel >= 1) {
                    // Stored from level 1 for the same reason as the start timestamp.
                    bundleStopTimeMap.put(bundleId, System.currentTimeMillis());
                }
                if (bundleEventLogLevel >= 2) {
                    LOGGER.info(String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s stopping", instanceId, bundleId, bundleName, startLevelString));
                }
                break;

            case UNINSTALLED:
                if (bundleEventLogLevel >= 1) {
                    LOGGER.info(String.format("[%s] BUNDLE EVENT.  Bundle %s:%s:%s uninstalled", instanceId, bundleId, bundleName, startLevelString));
                }
                break;
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        long serviceId = ref.getServiceId();
        List<Class<?>> classes = ref.getClasses();
        Bundle bundle = ref.getBundle();
        long bundleId = bundle.getBundleId();
        String bundleName = bundle.getSymbolicName();
        String startLevelString = getStartLevelString(bundle);

        // Both service event types log from level 1; the class list is printed through its
        // toString.
        switch (event.getType()) {

            case REGISTERED:
                if (serviceEventLogLevel >= 1) {
                    LOGGER.info(String.format("[%s] SERVICE EVENT.  Bundle %s:%s:%s registered service %s with classes: %s", instanceId, bundleId,
                            bundleName, startLevelString, serviceId, classes));
                }
                break;

            case UNREGISTERING:
                if (serviceEventLogLevel >= 1) {
                    LOGGER.info(
                            String.format("[%s] SERVICE EVENT.  Bundle %s:%s:%s is unregistering service %s with classes: %s", instanceId, bundleId,
                                    bundleName, startLevelString, serviceId, classes));
                }
                break;
        }
    }

    /**
     * Renders the bundle's start level for messages, or "?" when getStartLevel returns null.
     */
    private String getStartLevelString(Bundle bundle) {
        Integer startLevel = getStartLevel(bundle);
        return startLevel != null ? startLevel.toString() : "?";
    }

    /**
     * Catches any exception from the lookup, including the NullPointerException raised when the
     * startLevel field is null, and returns null so the message is still logged with "?".
     */
    private Integer getStartLevel(Bundle bundle) {
        try {
            return startLevel.getBundleStartLevel(bundle);
        }
        catch (Exception e) {
            return null;
        }
    }

}
