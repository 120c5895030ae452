/*
 * Runs a set of service controllers over a gRPC channel, restarts them when they fail, and
 * publishes a status to listeners. Every public call except the status getter and listener
 * registration posts its work to one serial executor, and timers and controller callbacks post
 * back onto it as well, so the nested classes change their state only from that executor. Setting
 * a non-null channel loads the server's supported services and asks the resolvers for factories.
 * It then builds a group whose managers each create and start one controller; shutdown requests
 * pass down that chain and completion reports pass back up it. ErrorHandler chooses between
 * retrying the load, restarting one controller, restarting the whole group with backoff, or
 * shutting the group down.
 */
package com.melritix.commons.grpc.controller;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.grpc.controller.GrpcControllerStatus.FailureInfo;
import com.melritix.commons.grpc.controller.GrpcControllerStatus.GrpcControllerState;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.ManagedChannel;
import io.grpc.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.net.ssl.SSLHandshakeException;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.grpc.controller.GrpcControllerStatus.GrpcControllerState.DOWN;
import static com.melritix.commons.grpc.controller.GrpcControllerStatus.GrpcControllerState.RETRIEVING_SERVICES;
import static com.melritix.commons.grpc.controller.GrpcControllerStatus.GrpcControllerState.SHUTTING_DOWN;
import static com.melritix.commons.grpc.controller.GrpcControllerStatus.GrpcControllerState.STARTED;
import static com.melritix.commons.grpc.controller.GrpcControllerStatus.GrpcControllerState.WAITING_TO_RESTART;

@ThreadSafe
public class GrpcController {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The shared scheduler only measures delays; the timed body does no work itself and just posts
     * the real task to the serial executor.
     */
    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Read again on every successful load, in list order; each resolver's factories are appended,
     * so the group creates and starts controllers in that order.
     */
    private final List<ServiceControllerResolver> resolvers;
    private final ServiceControllerGroupManager serviceControllerGroupManager;
    private final ErrorHandler errorHandler;
    /**
     * Serializes all state changes; the nested manager classes are not thread-safe and depend on
     * running only inside tasks posted here.
     */
    private final SerialExecutor executor;
    private final EventDispatcher<GrpcControllerListener> eventDispatcher;

    public GrpcController(ServiceControllerResolver... resolvers) {
        this(Arrays.asList(resolvers));
    }

    /**
     * Nothing starts here; the controller stays DOWN until a non-null channel is set.
     */
    public GrpcController(List<ServiceControllerResolver> resolvers) {
        this.serviceControllerGroupManager = new ServiceControllerGroupManager();
        this.errorHandler = new ErrorHandler();
        this.executor = new SerializingExecutor("GrpcControllerExecutor");
        this.eventDispatcher = new EventDispatcher<>(GrpcControllerListener.class);
        ValidationUtils.checkNull(resolvers);
        this.resolvers = resolvers;
    }

    /**
     * Reads the volatile copy, so any thread may call this without going through the executor; the
     * result can lag a change that is still queued there.
     */
    public GrpcControllerStatus getControllerStatus() {
        return serviceControllerGroupManager.getControllerStatus();
    }

    public void addGrpcControllerListener(GrpcControllerListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    public void removeGrpcControllerListener(GrpcControllerListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    /**
     * Restart history is cleared before the channel is handed over, so a new channel starts with
     * fresh restart budgets; a null channel shuts the group down instead.
     */
    public void setManagedChannel(ManagedChannel channel) {
        executor.execute(() -> {
            errorHandler.reset();
            serviceControllerGroupManager.setManagedChannel(channel);
        });
    }

    /**
     * Returns at once; the status reaches DOWN only after every controller has reported its
     * shutdown.
     */
    public void shutdown() {
        executor.execute(() -> serviceControllerGroupManager.shutdown());
    }

    /**
     * The latch is released by whichever step completes the shutdown, which is immediate when
     * nothing is running.
     */
    public void shutdownAndWait() {
        CountDownLatch shutdownLatch = new CountDownLatch(1);
        executor.execute(() -> serviceControllerGroupManager.shutdownAndCountDown(shutdownLatch));
        ThreadUtils.awaitUninterruptibly(shutdownLatch);
    }

    /**
     * The timer fires on the shared scheduler but the task runs on the serial executor. Cancelling
     * the future cannot stop a run that has already been posted to the executor, so the flag is
     * checked there as well. This makes cancel effective whenever it is called from the executor
     * before the task body starts.
     */
    private AsyncTask schedule(Runnable task, long delayMillis) {
        ValidationUtils.checkNull(task);
        MutableBoolean cancelled = new MutableBoolean();
        ScheduledFuture<?> scheduledFuture = SCHEDULER.schedule(() -> {
            executor.execute(() -> {
                if (!cancelled.get()) {
                    task.run();
                }
            });
        }, delayMillis, TimeUnit.MILLISECONDS);

        return new AsyncTask() {
            @Override
            public void cancel() {
                // false leaves a timer body that is already running alone; the flag covers the
                // case where that body has already posted the task.
                scheduledFuture.cancel(false);
                cancelled.set(true);
            }
        };
    }

    //NOTE: currently returns the given channel unchanged; the required service names are only validated for null.
    private static ManagedChannel createChannelEnforcingRequiredServices(ManagedChannel channel, Set<String> requiredServiceNames) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(requiredServiceNames);
        return channel;
    }

    @NotThreadSafe
    private static class ErrorHandler {
        /**
         * Load failures retry every minute, so these warnings are created through the throttling
         * factory with a 60-minute interval.
         */
        private static final MsgLogger LOAD_SUPPORTED_SERVICES_FAILED =
                Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN,
                        "couldn't load the supported services; will retry periodically", Duration.ofMinutes(60).toMillis());

        private static final MsgLogger MISSING_REQUIRED_SERVICES =
                Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN,
                        "missing required service(s): %s; will retry periodically", Duration.ofMinutes(60).toMillis());

        /**
         * Shared by load failures and missing services: both retry the whole load one minute
         * later.
         */
        private static final long LOAD_SERVICES_RESTART_DELAY_MILLIS = Duration.ofMinutes(1).toMillis();

        /**
         * Group budget: at most 4 restarts in a sliding 15-minute window; the fifth group-level
         * error inside that window shuts the group down.
         */
        private static final long MAX_SERVICE_CONTROLLER_GROUP_RESTARTS = 4;
        private static final long MAX_SERVICE_CONTROLLER_GROUP_RESTARTS_WINDOW_NANOS = Duration.ofMinutes(15).toNanos();
        /**
         * Controller budget: at most 2 restarts in 2 minutes, keyed by controller class name, so
         * instances of the same class share one budget.
         */
        private static final long MAX_SERVICE_CONTROLLER_RESTARTS = 2;
        private static final long MAX_SERVICE_CONTROLLER_RESTARTS_WINDOW_NANOS = Duration.ofMinutes(2).toNanos();
        /**
         * The first group restart waits 5 s, and the wait doubles for each restart still in the
         * window: 5, 10, 20 and 40 s.
         */
        private static final long SERVICE_CONTROLLER_GROUP_INITIAL_RESTART_DELAY_MILLIS = Duration.ofSeconds(5).toMillis();
        private static final double SERVICE_CONTROLLER_GROUP_RESTART_DELAY_BACKOFF_FACTOR = 2.0;

        /**
         * Hold System.nanoTime stamps, which are only compared with each other; stamps that fall
         * outside the window are pruned when the next check runs.
         */
        private List<Long> serviceControllerGroupRestartTimesNanos = new ArrayList<>();
        private Map<String, List<Long>> serviceControllerRestartTimesNanosMap = new HashMap<>();

        /**
         * Called when a channel is set, so budgets spent against an earlier server do not carry
         * over.
         */
        public void reset() {
            serviceControllerGroupRestartTimesNanos.clear();
            serviceControllerRestartTimesNanosMap.clear();
        }

        /**
         * Records the failure for the next status change and restarts after one minute; restart
         * does nothing once a shutdown has been requested.
         */
        public void loadSupportedServicesFailed(ServiceControllerGroupManager serviceControllerGroupManager, Throwable throwable) {
            ValidationUtils.checkNull(serviceControllerGroupManager);
            ValidationUtils.checkNull(throwable);

            // The summary is a short category, while the detail keeps the throwable's raw message.
            String failureMessage = extractFailureMessage(throwable, () -> "Unknown error");
            String failureMessageDetail = throwable.getMessage();
            serviceControllerGroupManager.setPendingLastFailureInfo(new GrpcControllerStatus.FailureInfo(failureMessage, failureMessageDetail, System.currentTimeMillis()));

            LOAD_SUPPORTED_SERVICES_FAILED.log();

            serviceControllerGroupManager.restart(LOAD_SERVICES_RESTART_DELAY_MILLIS);
        }

        /**
         * The direct cause is checked for an SSL handshake failure before the gRPC status code, so
         * that case takes precedence. Any code other than the two listed falls back to the
         * supplier, which lets each caller word its own default.
         */
        private static String extractFailureMessage(Throwable throwable, Supplier<String> defaultMessageSupplier) {
            ValidationUtils.checkNull(throwable);
            ValidationUtils.checkNull(defaultMessageSupplier);

            if (throwable.getCause() instanceof SSLHandshakeException) {
                return "SSL handshake failure";
            }

            switch (Status.fromThrowable(throwable).getCode()) {
                case UNAVAILABLE:
                    return "Server unavailable";
                case UNAUTHENTICATED:
                    return "Connection unauthenticated";
                default:
                    return defaultMessageSupplier.get();
            }
        }

        public void missingRequiredServices(ServiceControllerGroupManager serviceControllerGroupManager, List<String> missingServices) {
            ValidationUtils.checkNull(serviceControllerGroupManager);
            ValidationUtils.checkNull(missingServices);

            // For example, ["a", "b"] becomes "a, b"; the same string goes into the failure detail
            // and the log line.
            String missingServicesString = String.join(", ", missingServices);

            String failureMessage = "Incompatible version";
            String failureMessageDetail = "Missing required services: " + missingServicesString;
            serviceControllerGroupManager.setPendingLastFailureInfo(new GrpcControllerStatus.FailureInfo(failureMessage, failureMessageDetail, System.currentTimeMillis()));

            MISSING_REQUIRED_SERVICES.log(missingServicesString);

            serviceControllerGroupManager.restart(LOAD_SERVICES_RESTART_DELAY_MILLIS);
        }

        /**
         * Escalates in three steps. If the status code suggests a fresh instance can recover and
         * the controller's budget allows it, only that controller is restarted. Otherwise a
         * failure is recorded and the whole group restarts with backoff. Once the group budget is
         * spent, the group is shut down.
         */
        public void onUnhandledError(ServiceControllerGroupManager serviceControllerGroupManager,
                                     ServiceControllerGroupManager.ServiceControllerGroup.ServiceControllerManager serviceControllerManager,
                                     Throwable throwable) {
            ValidationUtils.checkNull(serviceControllerGroupManager);
            ValidationUtils.checkNull(serviceControllerManager);
            ValidationUtils.checkNull(throwable);

            String serviceControllerName = serviceControllerManager.managedServiceController.serviceController.getClass().getName();
            Status status = Status.fromThrowable(throwable);

            // Filled in by shouldRestartServiceControllerGroup only when it returns true.
            MutableLong restartDelayMillisHolder = new MutableLong();
            if (shouldRestartServiceController(serviceControllerName, status)) {
                LOGGER.error(String.format("service controller %s produced unhandled error %s; restarting the service controller",
                        serviceControllerName, status.getCode()));
                // No failure info is recorded for a single-controller restart, so the published
                // status does not change.
                serviceControllerManager.restart();
            } else {
                String failureMessage = extractFailureMessage(throwable, () -> "Unhandled error in service controller");
                String failureMessageDetail = String.format("Service controller %s produced unhandled error %s (%s)", serviceControllerName, status.getCode(), throwable.getMessage());
                serviceControllerGroupManager.setPendingLastFailureInfo(new GrpcControllerStatus.FailureInfo(failureMessage, failureMessageDetail, System.currentTimeMillis()));
                if (shouldRestartServiceControllerGroup(restartDelayMillisHolder)) {
                    long restartDelayMillis = restartDelayMillisHolder.get();
                    LOGGER.error(String.format("service controller %s produced unhandled error %s; restarting the service controller group %s ",
                            serviceControllerManager.managedServiceController.serviceController.getClass().getName(), status.getCode(), (restartDelayMillis > 0 ? "in " + restartDelayMillis + " millis" : "now")));
                    serviceControllerGroupManager.restart(restartDelayMillis);
                } else {
                    LOGGER.error(String.format("service controller %s produced unhandled error %s; shutting down the service controller group",
                            serviceControllerManager.managedServiceController.serviceController.getClass().getName(), status.getCode()));
                    // This sets the shutdown flag, so later restart requests are ignored; only a
                    // new channel starts things again.
                    serviceControllerGroupManager.shutdown();
                }
            }
        }

        /**
         * The stamp is added only when the restart is granted, so refused attempts do not extend
         * the window. Example: errors at 0 s and 30 s both restart. A third error at 60 s finds 2
         * stamps in the window and is refused. At 160 s the threshold is 40 s, both stamps are
         * pruned, and the restart is granted.
         */
        private boolean shouldRestartServiceController(String serviceControllerName, Status status) {
            ValidationUtils.checkNull(serviceControllerName);
            ValidationUtils.checkNull(status);

            if (!isRestartingServiceControllerExpectedToResolve(status)) {
                return false;
            }

            // The list is created on the first error for that name and stays in the map, even when
            // empty, until reset.
            List<Long> restartTimesNanos = serviceControllerRestartTimesNanosMap.computeIfAbsent(serviceControllerName, (name) -> new ArrayList<>());
            long now = System.nanoTime();
            long thresholdNanos = now - MAX_SERVICE_CONTROLLER_RESTARTS_WINDOW_NANOS;
            int recentRestartCount = 0;
            for (Iterator<Long> iter = restartTimesNanos.iterator(); iter.hasNext(); ) {
                if (iter.next() >= thresholdNanos) {
                    recentRestartCount++;
                } else {
                    iter.remove();
                }
            }

            if (recentRestartCount >= MAX_SERVICE_CONTROLLER_RESTARTS) {
                return false;
            }

            restartTimesNanos.add(now);
            return true;
        }

        @SuppressWarnings("RedundantIfStatement")
        private static boolean isRestartingServiceControllerExpectedToResolve(Status status) {
            ValidationUtils.checkNull(status);

            switch (status.getCode()) {
                case INVALID_ARGUMENT:
                case NOT_FOUND:
                case ALREADY_EXISTS:
                case FAILED_PRECONDITION:
                case OUT_OF_RANGE:
                case ABORTED:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Trace: stamps at 1, 3 and 6 min and a new error at 8 min are all inside 15 minutes, so
         * the delay doubles three times from 5000 to 40000 ms and the 8-min stamp is added.
         * Another error before the 16-min mark sees 4 stamps and returns false.
         */
        private boolean shouldRestartServiceControllerGroup(MutableLong restartDelayMillisHolder) {
            ValidationUtils.checkNull(restartDelayMillisHolder);

            long now = System.nanoTime();
            long thresholdNanos = now - MAX_SERVICE_CONTROLLER_GROUP_RESTARTS_WINDOW_NANOS;
            int recentRestartCount = 0;
            long delayMillis = SERVICE_CONTROLLER_GROUP_INITIAL_RESTART_DELAY_MILLIS;
            for (Iterator<Long> iter = serviceControllerGroupRestartTimesNanos.iterator(); iter.hasNext(); ) {
                if (iter.next() >= thresholdNanos) {
                    recentRestartCount++;
                    // The compound assignment casts the double product back to long.
                    delayMillis *= SERVICE_CONTROLLER_GROUP_RESTART_DELAY_BACKOFF_FACTOR;
                } else {
                    iter.remove();
                }
            }

            if (recentRestartCount >= MAX_SERVICE_CONTROLLER_GROUP_RESTARTS) {
                return false;
            }

            serviceControllerGroupRestartTimesNanos.add(now);
            restartDelayMillisHolder.set(delayMillis);
            return true;
        }
    }

    @NotThreadSafe
    class ServiceControllerGroupManager {
        /**
         * The plain field is read and written only on the executor; the volatile copy is the one
         * other threads read.
         */
        private GrpcControllerStatus controllerStatus = new GrpcControllerStatus(DOWN);
        private volatile GrpcControllerStatus controllerStatusVolatile = controllerStatus;
        /**
         * A failure waiting to be attached to the next state change, which consumes it.
         */
        private GrpcControllerStatus.FailureInfo pendingLastFailureInfo;

        private ManagedChannel channel;
        private ServiceControllerGroup serviceControllerGroup;

        /**
         * Non-null only while a timed start is pending; startDelayMillis carries a delay from
         * restart into the next start, which consumes it.
         */
        private AsyncTask delayedStartTask;
        private Long startDelayMillis;

        private AsyncTask loadSupportedServicesTask;

        /**
         * Starts true so the manager stays idle until a non-null channel arrives; while true,
         * restart requests are ignored.
         */
        private boolean shouldShutDown = true;
        /**
         * Latches from shutdownAndWait, all released together when the manager reaches DOWN.
         */
        private final List<CountDownLatch> shutdownLatches = new ArrayList<>();

        public GrpcControllerStatus getControllerStatus() {
            return controllerStatusVolatile;
        }

        /**
         * Takes the pending failure if there is one and clears it, otherwise keeps the current
         * failure. A failure set just before a restart therefore appears on the WAITING_TO_RESTART
         * or RETRIEVING_SERVICES status that follows.
         */
        private void updateControllerStatus(GrpcControllerState controllerState) {
            ValidationUtils.checkNull(controllerState);

            updateControllerStatus(status -> {
                FailureInfo lastFailureInfo;
                if (pendingLastFailureInfo != null) {
                    lastFailureInfo = pendingLastFailureInfo;
                    pendingLastFailureInfo = null;
                } else {
                    lastFailureInfo = status.getLastFailureInfo();
                }
                return new GrpcControllerStatus(controllerState, lastFailureInfo);
            });
        }

        /**
         * Listeners hear only real changes, because equal statuses are dropped. The volatile field
         * is written before dispatch, so a listener that calls getControllerStatus sees the new
         * value.
         */
        private void updateControllerStatus(Function<GrpcControllerStatus, GrpcControllerStatus> update) {
            ValidationUtils.checkNull(update);

            GrpcControllerStatus updatedStatus = update.apply(controllerStatus);
            if (!controllerStatus.equals(updatedStatus)) {
                LOGGER.info("controller status changed: " + updatedStatus);

                controllerStatus = updatedStatus;
                controllerStatusVolatile = updatedStatus;
                eventDispatcher.getDispatchingProxy().controllerStatusChanged(updatedStatus);
            }
        }

        public void setPendingLastFailureInfo(FailureInfo failureInfo) {
            ValidationUtils.checkNull(failureInfo);
            pendingLastFailureInfo = failureInfo;
        }

        /**
         * The failure shown so far belonged to the previous channel and is cleared. A timed start
         * or an in-flight load is cancelled so it cannot run against the old channel. A running
         * group is shut down first, and onShutdown then calls start with the new channel because
         * the flag is now false.
         */
        public void setManagedChannel(ManagedChannel channel) {
            updateControllerStatus(status -> status.withLastFailureInfo(null));
            this.channel = channel;
            if (channel != null) {
                shouldShutDown = false;

                if (delayedStartTask != null) {
                    delayedStartTask.cancel();
                    delayedStartTask = null;
                }
                startDelayMillis = null;

                if (loadSupportedServicesTask != null) {
                    loadSupportedServicesTask.cancel();
                    loadSupportedServicesTask = null;
                }

                if (serviceControllerGroup != null) {
                    updateControllerStatus(WAITING_TO_RESTART);
                    serviceControllerGroup.shutdown();
                } else {
                    start();
                }
            } else {
                // this.channel is already null at this point, so a later restart would have
                // nothing to load from; shutdown also sets the flag that blocks restarts.
                shutdown();
            }
        }

        private void start() {
            // A delay set by restart applies once; it is cleared here so later starts are
            // immediate unless restart sets it again.
            long delayMillis = startDelayMillis != null ? startDelayMillis : 0;
            startDelayMillis = null;

            if (delayMillis > 0) {
                updateControllerStatus(WAITING_TO_RESTART);
                // The status shows WAITING_TO_RESTART during the delay. The task clears its own
                // handle before loading, so a later shutdown does not cancel a task that has
                // already run.
                delayedStartTask = schedule(() -> {
                    delayedStartTask = null;
                    loadSupportedServices();
                }, delayMillis);
            } else {
                loadSupportedServices();
            }
        }

        private void loadSupportedServices() {
            updateControllerStatus(RETRIEVING_SERVICES);
            // The returned handle is kept so shutdown or a new channel can cancel the load; both
            // callbacks clear it when they run.
            loadSupportedServicesTask = GrpcControllerImplUtils.loadSupportedServices(channel, executor, this::onLoadedSupportedServices, this::onLoadSupportedServicesFailed);
        }

        /**
         * A delay of zero or less leaves any stored startDelayMillis as it is. With a group
         * running, the restart takes two steps: the group shuts down, and onShutdown calls start,
         * which applies the delay.
         */
        public void restart(long delayMillis) {
            if (!shouldShutDown) {
                if (delayMillis > 0) {
                    startDelayMillis = delayMillis;
                }
                if (serviceControllerGroup != null) {
                    updateControllerStatus(WAITING_TO_RESTART);
                    serviceControllerGroup.shutdown();
                } else {
                    start();
                }
            }
        }

        /**
         * A second call during shutdown does nothing. Latches are released here only when no group
         * exists; otherwise onShutdown releases them after the last controller reports.
         */
        public void shutdown() {
            if (!shouldShutDown) {
                shouldShutDown = true;

                if (delayedStartTask != null) {
                    delayedStartTask.cancel();
                    delayedStartTask = null;
                }
                startDelayMillis = null;

                if (loadSupportedServicesTask != null) {
                    loadSupportedServicesTask.cancel();
                    loadSupportedServicesTask = null;
                }

                if (serviceControllerGroup != null) {
                    updateControllerStatus(SHUTTING_DOWN);
                    serviceControllerGroup.shutdown();
                } else {
                    updateControllerStatus(DOWN);
                    for (CountDownLatch shutdownLatch : shutdownLatches) {
                        shutdownLatch.countDown();
                    }
                    shutdownLatches.clear();
                }
            }
        }

        /**
         * Three cases. If already down with no group, the latch is released now. If a group is
         * still shutting down from an earlier request, shutdown() does nothing and the queued
         * latch waits for onShutdown. If running, the latch is queued and shutdown begins.
         */
        public void shutdownAndCountDown(CountDownLatch shutdownLatch) {
            ValidationUtils.checkNull(shutdownLatch);
            if (shouldShutDown && serviceControllerGroup == null) {
                shutdownLatch.countDown();
            } else {
                shutdownLatches.add(shutdownLatch);
                shutdown();
            }
        }

        /**
         * Collects every resolver's factories, and the union of their required service names goes
         * to the channel helper. Constructing the group starts every controller, because each
         * manager creates and starts one in its constructor. If a resolver throws
         * UnsupportedServicesException, no group is built and a retry is scheduled.
         */
        private void onLoadedSupportedServices(Set<String> supportedServiceNames) {
            ValidationUtils.checkNull(supportedServiceNames);

            loadSupportedServicesTask = null;

            try {
                List<ServiceControllerFactory> serviceControllerFactories = new ArrayList<>();
                for (ServiceControllerResolver resolver : resolvers) {
                    serviceControllerFactories.addAll(resolver.resolve(supportedServiceNames));
                }
                Set<String> selectedServiceNames = serviceControllerFactories.stream()
                        .map(ServiceControllerFactory::getRequiredServiceNames)
                        .flatMap(Collection::stream)
                        .collect(ImmutableCollectors.toImmutableSet());
                ManagedChannel channel = createChannelEnforcingRequiredServices(this.channel, selectedServiceNames);
                serviceControllerGroup = new ServiceControllerGroup(serviceControllerFactories, channel);
                updateControllerStatus(STARTED);
                LOGGER.info("started service controller group");
            } catch (UnsupportedServicesException use) {
                errorHandler.missingRequiredServices(this, use.getServices());
            }
        }

        private void onLoadSupportedServicesFailed(Throwable throwable) {
            ValidationUtils.checkNull(throwable);

            loadSupportedServicesTask = null;
            errorHandler.loadSupportedServicesFailed(this, throwable);
        }

        /**
         * The identity check ignores reports from a group that has already been replaced. When not
         * shutting down, start reloads supported services, so a restarted group is rebuilt from a
         * fresh resolve.
         */
        public void onShutdown(ServiceControllerGroup serviceControllerGroup) {
            ValidationUtils.checkNull(serviceControllerGroup);

            if (this.serviceControllerGroup == serviceControllerGroup) {
                this.serviceControllerGroup = null;
                LOGGER.info("shut down service controller group");

                if (shouldShutDown) {
                    updateControllerStatus(DOWN);
                    for (CountDownLatch shutdownLatch : shutdownLatches) {
                        shutdownLatch.countDown();
                    }
                    shutdownLatches.clear();
                } else {
                    start();
                }
            }
        }

        /**
         * Errors from a replaced group, or from one already shutting down, are dropped so that a
         * group's own shutdown triggers no further restarts.
         */
        private void onUnhandledError(ServiceControllerGroup serviceControllerGroup,
                                      ServiceControllerGroup.ServiceControllerManager serviceControllerManager,
                                      Throwable throwable) {
            if (this.serviceControllerGroup == serviceControllerGroup) {
                if (!serviceControllerGroup.shutdownRequested) {
                    errorHandler.onUnhandledError(this, serviceControllerManager, throwable);
                }
            }
        }

        @NotThreadSafe
        class ServiceControllerGroup {
            /**
             * Captured when the group is built; its controllers keep this channel even if the
             * manager's channel changes later.
             */
            private final ManagedChannel channel;
            private final List<ServiceControllerManager> serviceControllerManagers;

            private boolean shutdownRequested;
            /**
             * Counts managers that have finished; the group is done when this equals the number of
             * managers.
             */
            private int shutdownCount;

            public ServiceControllerGroup(List<ServiceControllerFactory> serviceControllerFactories, ManagedChannel channel) {
                ValidationUtils.checkNull(channel);
                ValidationUtils.checkNull(serviceControllerFactories);

                this.channel = channel;
                serviceControllerManagers = serviceControllerFactories.stream()
                        .map(ServiceControllerManager::new)
                        .collect(ImmutableCollectors.toImmutableList());
            }

            public void shutdown() {
                if (!shutdownRequested) {
                    shutdownRequested = true;
                    for (ServiceControllerManager manager : serviceControllerManagers) {
                        manager.shutdown();
                    }
                    // With no managers, no completion callback would ever arrive, so completion is
                    // reported directly.
                    if (serviceControllerManagers.isEmpty()) {
                        ServiceControllerGroupManager.this.onShutdown(this);
                    }
                }
            }

            private void onShutdown(ServiceControllerManager serviceControllerManager) {
                ValidationUtils.checkNull(serviceControllerManager);

                // Each manager reports at most once: it forwards only when its shutdownRequested
                // is set, and then clears its controller so later callbacks fail the identity
                // check.
                if (++shutdownCount == serviceControllerManagers.size()) {
                    ServiceControllerGroupManager.this.onShutdown(this);
                }
            }

            private void onUnhandledError(ServiceControllerManager serviceControllerManager, Throwable throwable) {
                ValidationUtils.checkNull(serviceControllerManager);
                ValidationUtils.checkNull(throwable);

                ServiceControllerGroupManager.this.onUnhandledError(this, serviceControllerManager, throwable);
            }

            @NotThreadSafe
            class ServiceControllerManager {
                private final ServiceControllerFactory serviceControllerFactory;
                private ManagedServiceController managedServiceController;

                /**
                 * restartRequested marks an expected shutdown so no error is logged for it; once
                 * shutdownRequested is set, restarts are refused.
                 */
                private boolean restartRequested;
                private boolean shutdownRequested;

                public ServiceControllerManager(ServiceControllerFactory serviceControllerFactory) {
                    ValidationUtils.checkNull(serviceControllerFactory);

                    this.serviceControllerFactory = serviceControllerFactory;
                    managedServiceController = new ManagedServiceController(serviceControllerFactory.create());
                }

                /**
                 * A restart works by shutting the controller down; onShutdown then replaces it
                 * with a new instance from the same factory.
                 */
                public void restart() {
                    if (!restartRequested && !shutdownRequested) {
                        restartRequested = true;
                        managedServiceController.shutdown();
                    }
                }

                public void shutdown() {
                    if (!shutdownRequested) {
                        shutdownRequested = true;
                        managedServiceController.shutdown();
                    }
                }

                /**
                 * The identity check discards callbacks from a controller that has already been
                 * replaced. An unrequested shutdown is logged as an error, but the controller is
                 * still recreated, so one that stops on its own comes back until the group shuts
                 * down.
                 */
                private void onShutdown(ManagedServiceController managedServiceController) {
                    ValidationUtils.checkNull(managedServiceController);

                    if (this.managedServiceController == managedServiceController) {
                        if (shutdownRequested) {
                            // Clearing the field makes any repeated report from this controller
                            // fail the identity check, so shutdownCount is bumped once per
                            // manager.
                            this.managedServiceController = null;
                            ServiceControllerGroup.this.onShutdown(this);
                        } else {
                            if (!restartRequested) {
                                LOGGER.error("unexpected shutdown of controller: " + managedServiceController.serviceController);
                            }
                            restartRequested = false;
                            this.managedServiceController = new ManagedServiceController(serviceControllerFactory.create());
                        }
                    }
                }

                private void onUnhandledError(ManagedServiceController managedServiceController, Throwable throwable) {
                    ValidationUtils.checkNull(managedServiceController);
                    ValidationUtils.checkNull(throwable);

                    if (this.managedServiceController == managedServiceController) {
                        ServiceControllerGroup.this.onUnhandledError(this, throwable);
                    }
                }

                @NotThreadSafe
                private class ManagedServiceController implements ServiceControllerContext {
                    private final ServiceController serviceController;

                    private boolean shutdownRequested;
                    /**
                     * Set once the controller reports that it has stopped; shutdown then skips
                     * asking it to stop again.
                     */
                    private boolean shutdownComplete;

                    public ManagedServiceController(ServiceController serviceController) {
                        ValidationUtils.checkNull(serviceController);

                        this.serviceController = serviceController;
                        LOGGER.info("starting service controller: " + serviceController.getClass().getName());
                        // Passes the group's channel, and the controller starts inside this
                        // constructor, on the executor thread.
                        serviceController.start(channel, this);
                    }

                    public void shutdown() {
                        if (!shutdownRequested) {
                            shutdownRequested = true;
                            if (!shutdownComplete) {
                                serviceController.shutdown();
                            }
                        }
                    }

                    @Override
                    public void onShutdown() {
                        executor.execute(() -> {
                            // Set inside the posted task, so this field, like the others, is
                            // touched only on the executor.
                            shutdownComplete = true;
                            ServiceControllerManager.this.onShutdown(this);
                        });
                    }

                    @Override
                    public void onUnhandledError(Throwable throwable) {
                        ValidationUtils.checkNull(throwable);
                        // This instance is passed along so the manager can ignore errors from a
                        // controller it has already replaced.
                        executor.execute(() -> ServiceControllerManager.this.onUnhandledError(this, throwable));
                    }
                }
            }
        }
    }
}
