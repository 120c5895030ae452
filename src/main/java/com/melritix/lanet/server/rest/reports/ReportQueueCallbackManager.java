package com.melritix.lanet.server.rest.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryEvent;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryState;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueListener;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.resultstore.PeriodicPurgingManager;
import com.melritix.lanet.server.core.resultstore.Purgeable;
import com.melritix.lanet.server.core.resultstore.UuidPurgeManager;
import com.melritix.lanet.server.rest.HttpClient;
import com.melritix.lanet.server.rest.responses.reporting.QueueStatusResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.ws.rs.core.UriBuilder;

import net.jcip.annotations.ThreadSafe;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An async report callback manager that takes registered callback urls and notifies the urls of report queue events.
 * <p>
 * Callbacks go in the form of a HTTP PUT with the url to post based off of the provided callback url and a postfix
 * of {@code /StreamingReportId}.  This allows for flexibility in adding/removing details to the callback url so
 * that some detail may be provided by caller to process those updates at the particular callback url.
 * <p>
 * In addition, the number of Streaming Report IDs are tied to the callback urls so that when a previously
 * used callback url is provided, the same StreamingReportId is provided.  This allows callers to once again do two things:
 * <ul>
 * <li> 1.) Not add more listeners to the server than what is needed
 * <li> 2.) Post updates to a single callback url
 * </ul>
 * This leads to another blessing/curse: that being that --otherwise uniquely-defined but duplicated callback urls are
 * de-duplicated to the same url.  This comes with the advantage that a portion of the logic is handled on the
 * server so that the caller doesn't have to always check to see if they've already been registered.
 * <p>
 * That said, it also comes with a downside.  That being that URLs at their finest granularity (what is done with the URL when
 * it gets called), may not be possible at this time with this framework.
 * <p>
 * How it works:
 * <p>
 * All that is required is that clients call the {@code registerCallbacks} method below, and the callbacks will be called
 * with the callback url plus {@code /StreamingReportId} as the concatenated URI.  Afterwards, periodic refreshes should
 * be made to the {@code refreshCallback} method below or the registered listeners list will be cleared after 5 minutes.
 * <p>
 * Clients can also optionally call to provide a {@code removeCallbacks} method when done with if they would like to remove
 * the listeners from this manager prior to its 5 minute expiration.
 * <p>
 * This handler is managed by a single {@link LiveActionUser}, meaning that it will only be returned to the
 * callback urls provided if that report was owned or shared to that user during the execution of these reports.
 */
@ThreadSafe
public class ReportQueueCallbackManager implements Purgeable<List<UUID>> {

    private static final int MAX_THREAD_POOL_SIZE = 5;

    private static final int MAX_SHUTDOWN_TIME_SECONDS = 15;

    private static final long PURGE_PERIOD_MILLIS = 1000L * 60 * 2;

    private static final long DEFAULT_LIFETIME_MILLIS = 1000L * 60 * 5;

    private final Map<UUID, CallbackHandler> callbackHandlers;

    private final ReportExecutionManager manager;

    private final ExecutorService executorService;

    private final UuidPurgeManager purgeManager;

    private final PeriodicPurgingManager purgingTask;

    private final Object callbackManagementLock = new Object();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private static final Logger LOGGER = LogManager.getLogger();

    public ReportQueueCallbackManager(ReportExecutionManager manager) {
        ValidationUtils.checkNull(manager);

        this.callbackHandlers = new HashMap<>();
        this.manager = manager;

        // Setup purging
        this.purgeManager = new UuidPurgeManager();
        this.purgingTask = new PeriodicPurgingManager(Collections.singletonList(this), PURGE_PERIOD_MILLIS);
        this.purgingTask.start();

        // Create the executor service with fixed pool size
        this.executorService = Executors.newFixedThreadPool(MAX_THREAD_POOL_SIZE);
    }

    /**
     * Registers callbacks, returning a StreamingReportId
     *
     * @param user                - the user to use for de-duplication and the report query params
     * @param callbackUrl         - the url to be called with PUT events
     * @param authorizationHeader - the value to place into the `Authorization` header of the callback
     * @return A StreamingReportId of the provided url or a newly-registered URL.
     */
    public UUID registerCallbacks(LiveActionUser user, String callbackUrl, String authorizationHeader) {
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(callbackUrl);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (callbackManagementLock) {
                // Reject malformed urls
                if (!isValidURI(callbackUrl)) {
                    throw new IllegalArgumentException("The callback url is not valid");
                }

                // See if there is an existing handler
                CallbackHandler existingHandler = findExistingHandler(user, callbackUrl, authorizationHeader);

                // If there is an existing handler
                if (existingHandler != null) {
                    // Get the streaming report id
                    UUID id = existingHandler.getId();

                    // Refresh the callback
                    refreshCallback(user, id);

                    // Return the id
                    return id;
                }

                // Otherwise, create a new callback and refresh the item
                UUID id = generateCallbackId();

                try {
                    CallbackHandler callbackHandler = new CallbackHandler(id, user, callbackUrl, authorizationHeader);

                    // Add the items to the manager
                    this.manager.addQueueListener(callbackHandler);
                    this.callbackHandlers.put(id, callbackHandler);

                    // Set the expiry time of the callback
                    this.purgeManager.addOrUpdateId(id, Instant.now().plusMillis(DEFAULT_LIFETIME_MILLIS));
                } catch (Exception e) {
                    LOGGER.error("Unable to create the callback handler", e);

                    throw new RuntimeException("Unable to setup the callback handler", e);
                }

                return id;
            }
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Returns true if the provided URI is valid
     *
     * @param uriStr - the uri as a String to be validated
     * @return true if the URI is well-formed
     */
    private boolean isValidURI(String uriStr) {
        ValidationUtils.checkNull(uriStr);

        try {
            new URI(uriStr);

            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * @param user        the user to use for this lookup
     * @param callbackUrl - the url to use for the callback
     * @return a {@link CallbackHandler} if there was one found with the same user, authorization header, and callback url, otherwise, null
     */
    private CallbackHandler findExistingHandler(LiveActionUser user, String callbackUrl, String authorizationToken) {
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(callbackUrl);

        synchronized (this.callbackManagementLock) {
            // Find the first matching one
            Optional<CallbackHandler> foundHandler = this.callbackHandlers
                    .values()
                    .stream()
                    .filter(callbackHandler -> callbackHandler.matches(user, callbackUrl, authorizationToken))
                    .findFirst();

            return foundHandler.orElse(null);
        }
    }

    /**
     * Refreshes an existing callback so that it will not be purged
     *
     * @param user the user to use for the look-up
     * @param id   - the streaming report id
     * @return true if streaming report id found for the user, otherwise false
     */
    public boolean refreshCallback(LiveActionUser user, UUID id) {
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(id);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (this.callbackManagementLock) {
                // Check to make sure the handler even exists
                CallbackHandler handler = this.callbackHandlers.get(id);

                if (handler != null) {
                    // If it does, update the purge manager so that the items don't get removed
                    this.purgeManager.addOrUpdateId(id, Instant.now().plusMillis(DEFAULT_LIFETIME_MILLIS));

                    return true;
                }

                // If it didn't, unable to match this.
                return false;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Removes the listeners, if they exist, for the provided streaming report id
     *
     * @param user the user to use for removal
     * @param id   - the streaming report id
     */
    public void removeCallbacks(LiveActionUser user, UUID id) {
        ValidationUtils.checkNull(id);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (this.callbackManagementLock) {
                // Remove from the manager so that no further events come to this object
                CallbackHandler removedHandler = this.callbackHandlers.remove(id);

                // If there was a handler removed, remove the listener and shutdown its executor
                if (removedHandler != null) {
                    this.manager.removeQueueListener(removedHandler);
                    removedHandler.shutdown();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Removes the listeners, if they exist, for the provided streaming report id
     *
     * @param id - the streaming report id
     */
    private void removeCallbacks(UUID id) {
        ValidationUtils.checkNull(id);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (this.callbackManagementLock) {
                // Remove from the manager so that no further events come to this object
                CallbackHandler removedHandler = this.callbackHandlers.remove(id);

                // If there was a handler removed, remove the listener and shutdown its executor
                if (removedHandler != null) {
                    this.manager.removeQueueListener(removedHandler);
                    removedHandler.shutdown();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Issues the shutdown to the handler
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            // Ensure there aren't any purges during shutdown and cleanup items appropriately
            this.purgingTask.shutdown();

            // Clear out the handlers
            synchronized (this.callbackManagementLock) {
                this.callbackHandlers.values().forEach(handler -> {
                    this.manager.removeQueueListener(handler);
                    handler.shutdown();
                });

                this.callbackHandlers.clear();
            }

            // Shutdown the thread pool
            this.executorService.shutdown();

            // Wait for shutdown until termination time
            try {
                this.executorService.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.warn("Unable to finish termination of tasks", e);
            }

            //Wait for reports to finish
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * @return a generated streaming report id
     */
    private UUID generateCallbackId() {
        UUID id = UUID.randomUUID();

        return id;
    }

    /**
     * Sends queue entry state changed events to a particular url
     */
    private class CallbackHandler implements ReportExecutionQueueListener {
        private final UUID id;

        private final LiveActionUser user;

        private final HttpClient httpClient;

        private final String callbackUrl;

        private final String authorizationToken;

        private final Predicate<ReportExecutionQueueEntryState> queueItemVisibilityPredicate;

        private final SerializingExecutor executor;

        private final ObjectMapper objectMapper;

        public CallbackHandler(UUID id, LiveActionUser user, String callbackUrl, String authorizationToken) throws Exception {
            ValidationUtils.checkNull(id);
            ValidationUtils.checkNull(user);
            ValidationUtils.checkNull(callbackUrl);

            // Setup the class
            this.id = id;
            this.user = user;
            this.callbackUrl = callbackUrl;
            this.authorizationToken = authorizationToken;

            this.queueItemVisibilityPredicate = ReportExecutionUtils.createVisibleFastlaneFilter(this.user);

            this.httpClient = new HttpClient();
            this.objectMapper = new ObjectMapper();

            // Setup the serializer using the shared executor service
            this.executor = new SerializingExecutor("ReportQueueCallbackHandler-" + id.toString(), executorService);
        }

        /**
         * @param user        - the user to use for the equality check
         * @param callbackUrl - the callback url to use for the equality check
         * @return true if the user, callback url and authorization header all match each other
         */
        public boolean matches(LiveActionUser user, String callbackUrl, String authorizationToken) {
            ValidationUtils.checkNull(user);
            ValidationUtils.checkNull(callbackUrl);

            // See if there is a match
            if (this.user.equals(user) && this.callbackUrl.equals(callbackUrl)) {
                // If null token on this side, return whether it was also null on the other side
                if (this.authorizationToken == null) {
                    return authorizationToken == null;
                }

                // Else, return equality.
                return this.authorizationToken.equals(authorizationToken);
            }

            return false;
        }

        @Override
        public void queueEvent(ReportExecutionQueueEntryEvent event) {
            // Make sure there isn't shutdown
            if (shutdownSynchronizer.acquire()) {
                try {
                    // Execute the notifier
                    this.executor.execute(new QueueEventNotifier(event.getEntryState()));
                } finally {
                    shutdownSynchronizer.release();
                }
            }
        }

        /**
         * @return the user that this {@link CallbackHandler} is tied to
         */
        public LiveActionUser getUser() {
            return this.user;
        }

        /**
         * @return the {@link UUID}
         */
        public UUID getId() {
            return this.id;
        }

        /**
         * Shuts down the callback handler
         */
        public void shutdown() {
            this.executor.shutdown();
        }

        private class QueueEventNotifier implements Runnable {

            private final ReportExecutionQueueEntryState entryState;

            public QueueEventNotifier(ReportExecutionQueueEntryState event) {
                ValidationUtils.checkNull(event);

                this.entryState = event;
            }

            @Override
            public void run() {
                try {
                    // Only notify for entries that exist and are visible to the user
                    if (this.entryState.getEntry() != null && queueItemVisibilityPredicate.test(this.entryState)) {
                        // Create the response and get it in JSON form
                        QueueStatusResponse status = QueueStatusResponse.newInstanceFromEntry(entryState);

                        String body = objectMapper.writeValueAsString(status);
                        String urlWithId = UriBuilder.fromPath(callbackUrl).path(id.toString()).build().toString();

                        // Execute the request
                        try (Response ignored = httpClient.executeRequest(
                                urlWithId,
                                body,
                                authorizationToken,
                                HttpClient.RequestType.PUT
                        )) {
                            LOGGER.debug("Sending callback {} for {}", status, id);
                            LOGGER.debug("Receiving response on callback {} for {}", status, id);
                        } catch (Exception e) {
                            LOGGER.error("Problem with the handler for " + id, e);
                        }
                    }
                } catch (JsonProcessingException e) {
                    LOGGER.error("Unable to parse the response into JSON", e);
                }
            }
        }
    }

    /**
     * Runs a purge, removing the callbacks whose expiry time has passed
     *
     * @return the expired streaming report ids
     * @throws Exception if there is a failed purge
     */
    @Override
    public List<UUID> purge() throws Exception {
        // Make sure there isn't shutdown
        if (this.shutdownSynchronizer.acquire()) {
            try {
                synchronized (this.callbackManagementLock) {
                    // Get the items that need to be removed
                    Collection<UUID> expiredIds = this.purgeManager.getExpiredIds(Instant.now());

                    // Go through and remove the items
                    expiredIds.forEach(this::removeCallbacks);

                    // Remove items from purge manager
                    this.purgeManager.removeIds(expiredIds);

                    // Create an arraylist with these ids
                    return new ArrayList<>(expiredIds);
                }
            } finally {
                this.shutdownSynchronizer.release();
            }
        }

        return new ArrayList<>();
    }
}
