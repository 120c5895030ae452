/*
 * Creates matchers that follow a flex string and keeps their resolved entities current. Creating a
 * matcher takes a permit and the current entry from the tracker, builds the initial container,
 * records the permit and registers the matcher with a shared dispatcher. The inner listener turns
 * each tracker update into a container and broadcasts it through that dispatcher; each matcher
 * keeps only updates for its own string. Closing a matcher hands it back through releaseMatcher,
 * and closing the manager stops updates and releases the outstanding permits.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.function.Predicate3;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Each matcher it creates holds one tracker permit, kept in matcherToPermitMap until the matcher
 * is released or this manager closes. All matchers also share one dispatcher for tracker updates.
 */
public class ResolvedFlexFilterEntityMatcherManager {

    private static final String SHUTDOWN_MESSAGE = "Service is shutdown";

    /**
     * Gates createMatcher and releaseMatcher: when acquire returns false, both throw
     * IllegalStateException; close shuts it down through shutdownAndWait.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final FlexFilterEntryTracker flexFilterEntryTracker;

    private final FlexFilterEntryListener flexFilterEntryListener = new FlexFilterEntryListener();
    private final EventDispatcher<NewResolvedEntitiesContainerListener> newEntitiesDispatcher = EventDispatcher.makeDispatcher(NewResolvedEntitiesContainerListener.class);

    /**
     * Collections.synchronizedMap makes single put and remove calls atomic, but iteration in close
     * must still lock the map explicitly.
     */
    private final Map<UpdatingResolvedFlexFilterEntityMatcher, FlexFilterEntryTracker.TrackerPermit> matcherToPermitMap = Collections.synchronizedMap(new HashMap<>());

    public ResolvedFlexFilterEntityMatcherManager(FlexFilterEntryTracker flexFilterEntryTracker) {
        this.flexFilterEntryTracker = flexFilterEntryTracker;
        // Registered in the constructor so updates reach the dispatcher from the start; close
        // unregisters it.
        this.flexFilterEntryTracker.addNewFlexFilterEntryListener(flexFilterEntryListener);
    }

    public UpdatingResolvedFlexFilterEntityMatcher createMatcher(String flexString)
            throws InvalidFlexExpressionException, ConversionException {
        checkNull(flexString);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            // The tracker returns both the permit and the entry current at that moment, and the
            // entry seeds the matcher's first container.
            final Pair<FlexFilterEntryTracker.TrackerPermit, FlexFilterEntry> permitEntryPair =
                    flexFilterEntryTracker.getTrackedFlexStringPermit(flexString);

            final UpdatingResolvedFlexFilterEntityMatcher matcher = new UpdatingResolvedFlexFilterEntityMatcher(
                    flexString,
                    ResolvedEntitiesContainer.buildFromFlexFilterEntities(permitEntryPair.getSecond().getFilterEntities()),
                    this);

            // The permit is stored under the matcher so that releaseMatcher or close can return it
            // to the tracker.
            matcherToPermitMap.put(matcher, permitEntryPair.getFirst());
            newEntitiesDispatcher.addListener(matcher);

            return matcher;
        } finally {
            // Paired with the acquire above on every path, including when the tracker call or the
            // container build throws.
            shutdownSynchronizer.release();
        }
    }

    public UpdatingResolvedFlexFilterEntityMatcher createMatcher(
            String flexString,
            Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> customEntityMatchLogic)
            throws InvalidFlexExpressionException, ConversionException {
        checkAllNull(flexString, customEntityMatchLogic);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            final Pair<FlexFilterEntryTracker.TrackerPermit, FlexFilterEntry> permitEntryPair =
                    flexFilterEntryTracker.getTrackedFlexStringPermit(flexString);

            final UpdatingResolvedFlexFilterEntityMatcher matcher = new UpdatingResolvedFlexFilterEntityMatcher(
                    flexString,
                    ResolvedEntitiesContainer.buildFromFlexFilterEntities(permitEntryPair.getSecond().getFilterEntities()),
                    customEntityMatchLogic,
                    this);

            matcherToPermitMap.put(matcher, permitEntryPair.getFirst());
            newEntitiesDispatcher.addListener(matcher);

            return matcher;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Called from a matcher's close. remove returns null after close has cleared the map or if the
     * matcher was already released, so this path returns a permit to the tracker at most once.
     */
    void releaseMatcher(UpdatingResolvedFlexFilterEntityMatcher matcher) {
        checkNull(matcher);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            final FlexFilterEntryTracker.TrackerPermit permit = matcherToPermitMap.remove(matcher);
            if (permit != null) {
                flexFilterEntryTracker.releaseTrackedFlexStringPermit(permit);
            }

            newEntitiesDispatcher.removeListener(matcher);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // Cleanup runs only when shutdownAndWait returns true. Removing the tracker listener first
        // stops new updates from being fed to a dispatcher that is about to close.
        if (shutdownSynchronizer.shutdownAndWait()) {
            flexFilterEntryTracker.removeNewFlexFilterEntryListener(flexFilterEntryListener);
            newEntitiesDispatcher.close();
            // Iterating a synchronizedMap's values view requires holding the map's lock, which
            // also keeps releaseMatcher's remove from running mid-loop.
            synchronized (matcherToPermitMap) {
                for (FlexFilterEntryTracker.TrackerPermit permit : matcherToPermitMap.values()) {
                    flexFilterEntryTracker.releaseTrackedFlexStringPermit(permit);
                }
                matcherToPermitMap.clear();
            }
        }
    }

    /**
     * Bridges tracker updates to matchers: each update is converted once and sent through the
     * dispatcher to the registered matchers, whatever their flex string.
     */
    private class FlexFilterEntryListener implements NewFlexFilterEntryListener {
        @Override
        public void onNewFlexFilterEntries(Map<String, FlexFilterEntry> newEntries) {
            checkNull(newEntries);

            for (Map.Entry<String, FlexFilterEntry> entry : newEntries.entrySet()) {
                String flexString = entry.getKey();
                FlexFilterEntry flexFilterEntry = entry.getValue();
                // One container is built per changed flex string and shared by all receiving
                // matchers, which is possible because it is immutable.
                ResolvedEntitiesContainer resolvedEntitiesContainer = ResolvedEntitiesContainer.buildFromFlexFilterEntities(flexFilterEntry.getFilterEntities());
                newEntitiesDispatcher.getDispatchingProxy().onNewResolvedEntities(flexString, resolvedEntitiesContainer);
            }
        }
    }
}
