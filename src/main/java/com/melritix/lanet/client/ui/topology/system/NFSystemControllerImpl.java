/*
 * Implements the NetFlow system view controller: it tracks the set of devices and their per-device
 * models, turns system requests into commands, and runs background commands on a two-thread pool.
 * Running background commands are tracked in a concurrent map from command id to command and
 * future, which supports status queries and cancellation. Listener callbacks for view settings,
 * colour mapping, address properties, custom applications, preferences and display filters all
 * funnel into refreshView, which issues a new system view refresh. Each background refresh records
 * its execution id as the latest refresh and swaps in a fresh status proxy, so only that refresh's
 * status proxy and segment batches stay live. Model events are always delivered to subscribers on
 * the Swing event dispatch thread, while view events are published on the calling thread.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFDeviceCommandFactory;
import com.melritix.lanet.client.core.netflow.command.system.CancelingRunnableFutureExecutor;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommand;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceControllerImpl;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemProcessCanceledEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemProcessEvent;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFSystemRefreshParamsCache;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCancelProcessRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowSystemTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.event.NFShowSystemTableEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.system.NFSystemRefreshStatusProxy;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.remote.netflow.dto.CommandExecutionBean;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Publisher;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.PreferenceChangeEvent;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemControllerImpl implements NFSystemController {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Idle time, in seconds, after which a command executor thread may end; applied with core
     * thread timeout so the pool can shrink to zero threads.
     */
    private static final int THREAD_KEEP_ALIVE_SEC = 10;

    /**
     * Insertion-ordered device serials; addDevice and removeDevice keep it in step with the
     * per-device models held by the system model.
     */
    private final Set<DeviceSerial> devices = new LinkedHashSet<DeviceSerial>();

    /**
     * Holds model and view subscribers; the updateModelSubscribers, updateViewSubscribers and
     * subscriber management methods all delegate to it.
     */
    private final Publisher publisher = new BasicPublisher();
    /**
     * Status proxy of the latest background refresh; it is replaced, and the old one disabled,
     * each time a refresh command starts on the executor.
     */
    private volatile NFSystemRefreshStatusProxy statusProxy;
    /**
     * Builds the concrete command for each request, using the remote services and the heartbeat
     * listener stream passed to the constructor.
     */
    private final NFSystemCommandFactory commandFactory;

    // Identifier of the most recently started refresh command.
    private volatile NFSystemCommandId lastRefreshId = null;

    private final NFSystemModel model;
    private final ClientServices clientServices;
    private final ClientPreferences preferences;
    private final FlowColorMappingManager flowColorMappingManager;
    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;
    private final CustomApplicationsManager customApplicationsManager;
    private final ExecutorService commandExecutor;
    /**
     * Background commands that have been submitted, keyed by an id built from the command's
     * execution UUID and request type; an entry is removed when its command returns or when
     * cleanProcessMap finds its future done.
     */
    private final ConcurrentMap<NFSystemCommandId, ImmutablePair<NFSystemCommand, Future<?>>> commandProcessMap = new ConcurrentHashMap<NFSystemCommandId, ImmutablePair<NFSystemCommand, Future<?>>>();
    private final CancelingRunnableFutureExecutor refreshDeque = CancelingRunnableFutureExecutor.newInstance("NetFlow System View Controller Refresh Deque", 1500);

    /**
     * Device controller handed out through getHeartbeatController; it shares the system model's
     * services but has its own client model.
     */
    private final NFController heartbeatController;

    /** Instance holder of the topology model. */
    private SystemTopologyModelView systemTopologyModelView = null;

    /**
     * Reads the properties from the client services on each call rather than keeping a copy, so it
     * reflects whatever instance the services hold now.
     */
    @Override
    public IpAddressProperties getIpAddressProperties() {
        return clientServices.getIpAddressProperties();
    }

    /**
     * Wires the controller into the client services: it creates the status proxy, model and
     * command factory, subscribes itself to every change source that triggers a refresh, builds
     * the command pool, and finally builds the heartbeat controller. shutdown removes the same
     * listeners, so the two lists must be kept in step.
     */
    public NFSystemControllerImpl(final ClientServices clientServices,
            final NFService nfService,
            final NFServiceAsync nfServiceAsync,
            final ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
        // Each argument is checked up front so a missing service fails construction instead of a
        // later callback.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(nfServiceAsync);
        ValidationUtils.checkNull(clientStreamList);

        this.clientServices = clientServices;
        this.preferences = this.clientServices.getClientPreferences();
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
        this.displayFilterManager = this.clientServices.getNFDisplayFilterManager();
        this.flowColorMappingManager = this.clientServices.getFlowColorMappingManager();

        // Kept in sync with any change in custom app mapping
        this.customApplicationsManager = clientServices.getCustomApplicationsManager();

        // Initial status proxy; it is used until the first background refresh replaces it.
        statusProxy = NFSystemRefreshStatusProxy.newInstance(this.clientServices);
        model = new NFSystemModel(this.clientServices);
        commandFactory = new NFSystemCommandFactory(nfService, nfServiceAsync, clientStreamList);

        // Registers for settings changes of the system view only; viewSettingsChanged is the
        // callback.
        viewSettingsManager.addListener(NFViewId.getInstance(NFViewId.Type.SYSTEM), this);
        flowColorMappingManager.addListener(this);

        // Address properties may be absent, in which case address changes never trigger a refresh;
        // shutdown repeats the same null check before removing the listener.
        final IpAddressProperties ipProperties = clientServices.getIpAddressProperties();
        if (ipProperties != null) {
            ipProperties.addChangeListener(this);
        }

        customApplicationsManager.addCustomApplicationChangeListener(this);

        // Each of these four general preferences routes a change to preferenceChange, which issues
        // a cached refresh.
        preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.addGeneralPreferencesListener(this, "useVsomMapping");
        preferences.addGeneralPreferencesListener(this, "useIpMapping");

        // Display filter changes arrive through the two filterSettingsChanged overloads.
        displayFilterManager.addNetflowFilterChangeListener(this);

        final String baseThreadName = this.getClass().getSimpleName() + "-Command Executor";
        SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);

        // Two threads bound how many background commands run at once; further submissions queue in
        // the pool until a thread is free.
        commandExecutor = Executors.newFixedThreadPool(2, threadFactory);
        // Set the keep_alive time so that the idle threads are eventually removed.
        if (commandExecutor instanceof ThreadPoolExecutor) {
            final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) commandExecutor;
            // With allowCoreThreadTimeOut set, even the two core threads end after 10 idle seconds
            // and are recreated on the next submit.
            threadPoolExecutor.setKeepAliveTime(THREAD_KEEP_ALIVE_SEC, TimeUnit.SECONDS);
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }

        // The heartbeat controller is built last because it needs the model's services.
        heartbeatController = new NFDeviceControllerImpl(
                new DeviceSerial(""),
                new NFClientModel(model.getServices()),
                new NFDeviceCommandFactory(nfService, nfServiceAsync, preferences, clientStreamList));
    }

    /**
     * Stops the command pool and detaches this controller from every listener source registered in
     * the constructor.
     */
    @Override
    public void shutdown() {
        // Commands already running or queued still complete, but after this any new background
        // command submitted through executeAsync is rejected by the pool.
        commandExecutor.shutdown();

        viewSettingsManager.removeListener(NFViewId.getInstance(NFViewId.Type.SYSTEM), this);
        displayFilterManager.removeNetflowFilterChangeListener(this);
        flowColorMappingManager.removeListener(this);
        customApplicationsManager.removeCustomApplicationChangeListener(this);

        preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
        preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.removeGeneralPreferencesListener(this, "useVsomMapping");
        preferences.removeGeneralPreferencesListener(this, "useIpMapping");

        // Looks up the address properties again, so the listener is removed from whatever instance
        // the services return now.
        final IpAddressProperties ipProperties = clientServices.getIpAddressProperties();
        if (ipProperties != null) {
            ipProperties.removeChangeListener(this);
        }
    }

    /**
     * Builds a cancellable task that starts a cached refresh and then blocks its thread until that
     * refresh command is no longer running. get is not supported; callers observe completion only
     * through isDone and isCancelled.
     */
    private RunnableFuture<Void> getRefreshTask() {
        return new RunnableFuture<Void>() {

            private volatile boolean isDone = false;
            private volatile boolean isCanceled = false;
            // Set by run once the refresh is issued; until then cancel has no command to cancel
            // and returns false.
            private NFSystemCommandId commandId;

            @Override
            public void run() {
                try {
                    // Force it to load the last cached refresh.
                    commandId = refreshView(NFResources.ViewRefreshLevel.CACHED);
                    // Polls every 10 ms; the loop ends when the command's future is done, when its
                    // entry has left the process map, or at once for an id that was never tracked.
                    while (isProcessRunning(commandId)) {
                        try {
                            Thread.sleep(10L);
                        } catch (final InterruptedException ie) {
                            // If we are interrupted, request a cancel() to be executed. This
                            // also sets isCanceled to true.
                            cancel(true);
                        }
                    }
                } finally {
                    // In the finally block, isDone becomes true even if refreshView throws.
                    isDone = true;
                }
            }

            // Marks the task cancelled and done, then cancels the future of the refresh command it
            // started, returning that future's result; it returns false if run has not yet
            // recorded a command id or the command is no longer in the map.
            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
                isCanceled = true;
                isDone = true;
                if (commandId != null) {
                    final ImmutablePair<NFSystemCommand, Future<?>> pair = commandProcessMap.get(commandId);
                    final Future<?> commandProcess = pair != null ? pair.getSecond() : null;
                    if (commandProcess != null) {
                        return commandProcess.cancel(mayInterruptIfRunning);
                    }
                }
                return false;
            }

            @Override
            public boolean isCancelled() {
                return isCanceled;
            }

            @Override
            public boolean isDone() {
                return isDone;
            }

            // Both get variants throw, so this task can only be tracked by polling isDone.
            @Override
            public Void get() throws InterruptedException, ExecutionException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Void get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException,
                    TimeoutException {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * A serial already present is ignored, so its existing device model and cache are kept rather
     * than replaced.
     */
    @Override
    public void addDevice(final DeviceSerial serial) {
        // The model relies on the list of devices, so it is maintained here.
        if (!devices.contains(serial)) {
            // Each new device gets its own client model with a DEVICE cache created before it is
            // handed to the system model.
            devices.add(serial);
            final NFClientModel deviceModel = new NFClientModel(clientServices);
            deviceModel.createCache(new NFBasicCacheTypeKey(NFCacheType.DEVICE));
            model.addDeviceModel(serial, deviceModel);
        }
    }

    /**
     * Removal is unconditional; removing a serial that was never added just asks the model to drop
     * a model it does not have.
     */
    @Override
    public void removeDevice(final DeviceSerial serial) {
        // The model relies on the list of devices, so it is maintained here.
        devices.remove(serial);
        model.removeDeviceModel(serial);
        LOGGER.debug("Removing device model for {}", () -> serial.getSerialString());
    }

    @Override
    public boolean hasDevice(final DeviceSerial serial) {
        return devices.contains(serial);
    }

    /**
     * Returns a snapshot copy wrapped read-only, so later adds and removes do not show through it
     * and callers cannot change the device set.
     */
    @Override
    public Collection<DeviceSerial> getDeviceSerials() {
        return Collections.unmodifiableSet(new LinkedHashSet<DeviceSerial>(devices));
    }

    /**
     * Only the latest refresh gets the live status proxy; any other id gets a newly made disabled
     * proxy, so a status query for an older refresh cannot affect the current status.
     */
    @Override
    public NFSystemRefreshStatusProxy getStatusProxy(final NFSystemCommandId commandId) {
        ValidationUtils.checkNull(commandId);
        if (commandId.equals(lastRefreshId)) {
            return statusProxy;
        } else {
            final NFSystemRefreshStatusProxy statusProxy = NFSystemRefreshStatusProxy.newDisabledInstance(clientServices);
            return statusProxy;
        }
    }

    /**
     * Drops map entries whose futures have finished, which covers commands that threw or were
     * cancelled and so never removed themselves. Keys are collected first and removed afterwards.
     */
    private void cleanProcessMap() {
        final List<NFSystemCommandId> completedProcesses = new ArrayList<>();
        for (final Map.Entry<NFSystemCommandId, ImmutablePair<NFSystemCommand, Future<?>>> entry : commandProcessMap.entrySet()) {
            if (entry.getValue().getSecond().isDone() || entry.getValue().getSecond().isCancelled()) {
                completedProcesses.add(entry.getKey());
            }
        }

        for (final NFSystemCommandId commandId : completedProcesses) {
            commandProcessMap.remove(commandId);
        }
    }

    /**
     * Submits a command to the command pool, records its id and future in the process map, and
     * publishes a process event carrying the command's execution id.
     */
    private void executeCommandInBackground(final NFSystemCommands type, final NFSystemCommand<?, ?> command) {
        LOGGER.debug(() -> "Executing command \"" + command.toString() + " " + command.getExecutionId().getId().toString() + "\" in background");
        // The map key pairs the execution UUID with the request type, so cancelProcesses can
        // select entries by type.
        final NFSystemCommandId commandId = new NFSystemCommandId(command.getExecutionId().getId(), type);

        // Runs on a pool thread; refresh commands first become the latest refresh before they
        // execute.
        final Callable<CommandResult> callable = new Callable<CommandResult>() {
            @Override
            public CommandResult call() throws Exception {
                // If the command is for a refresh operation, there is additional work to be done
                // to track and manage the result of the refresh.
                switch (type) {
                case REFRESH_DATA:
                case REFRESH_CACHED_DATA:

                    // Set when the refresh actually starts on the pool, not when it is submitted,
                    // so with two threads a later refresh can become the latest before an earlier
                    // queued one runs.
                    lastRefreshId = command.getExecutionId();

                    // Disabling the previous proxy before replacing it stops the superseded
                    // refresh from updating status through the proxy it held.
                    statusProxy.disable();
                    statusProxy = NFSystemRefreshStatusProxy.newInstance(clientServices);

                    break;
                default:
                    break;
                }

                // If execute throws, the removal below is skipped and the exception is held by the
                // future; cleanProcessMap later drops the finished entry.
                final CommandResult result = (CommandResult) command.execute();
                commandProcessMap.remove(commandId);

                return result;
            }
        };

        // The future returned here is what isProcessRunning and cancelProcess consult.
        final Future<CommandResult> future = commandExecutor.submit(callable);
        commandProcessMap.put(commandId, new ImmutablePair<NFSystemCommand, Future<?>>(command, future));

        // Published after submission, so subscribers learn about the command while it may already
        // be running.
        final ModelEvent processEvent = new NFSystemProcessEvent(this, command.getExecutionId());
        updateModelSubscribers(processEvent);
    }

    /**
     * True only while a tracked future exists and is not done; ids that were never tracked,
     * already removed, finished or cancelled all give false.
     */
    @Override
    public boolean isProcessRunning(final NFSystemCommandId commandId) {
        ValidationUtils.checkNull(commandId);

        final ImmutablePair<NFSystemCommand, Future<?>> pair = commandProcessMap.get(commandId);
        final Future<?> commandProcess = pair != null ? pair.getSecond() : null;
        if (commandProcess != null && !commandProcess.isDone()) {
            return true;
        }
        return false;
    }

    /**
     * Cancels a tracked command in two ways: it asks the command itself to stop, then cancels its
     * future without interrupting the pool thread. Unknown ids do nothing and publish no event.
     */
    @Override
    public void cancelProcess(final NFSystemCancelProcessRequest request) {
        ValidationUtils.checkNull(request);

        final NFSystemCommandId identifier = request.getCommandId();
        final ImmutablePair<NFSystemCommand, Future<?>> pair = commandProcessMap.get(identifier);
        if (pair != null) {
            // Need to tell the command to stop whatever it happens to be doing
            pair.getFirst().cancel();
            // A refresh that is still running also records the cancel on the current status proxy;
            // a refresh that already finished leaves the status unchanged.
            if (!pair.getSecond().isDone() &&
                    (pair.getFirst().getType() == NFSystemCommands.REFRESH_CACHED_DATA || pair.getFirst().getType() == NFSystemCommands.REFRESH_DATA)) {
                statusProxy.addCancelRefresh();
            }
            // With false, a command that is already running is not interrupted, so stopping it
            // depends on the command's own cancel above.
            pair.getSecond().cancel(false);

            // Subscribers are notified even when the future had already completed.
            final ModelEvent cancelEvent = new NFSystemProcessCanceledEvent(this.getClass().getName(), identifier);
            updateModelSubscribers(cancelEvent);
        }
    }

    /**
     * Cancels every tracked command of the given type by building a cancel request for each
     * matching id and passing it to cancelProcess.
     */
    @Override
    public void cancelProcesses(final NFSystemCommands commandType) {
        ValidationUtils.checkNull(commandType);
        // The concurrent map's key view tolerates entries being removed while this loop runs.
        for (final NFSystemCommandId commandId : commandProcessMap.keySet()) {
            if (commandId.getType().equals(commandType)) {
                final NFSystemCancelProcessRequest request = new NFSystemCancelProcessRequest(this.getClass().getName(), commandType, commandId);
                cancelProcess(request);
            }
        }
    }

    /**
     * Execution info is not supported by this controller and always throws.
     */
    @Override
    public List<CommandExecutionBean> getExecutionInfo(final NFCommands commandType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NFController getHeartbeatController() {
        return heartbeatController;
    }

    /**
     * Unlike model events, view events are published on the calling thread without switching to
     * the Swing event dispatch thread.
     */
    @Override
    public void updateViewSubscribers(final ViewEvent event) {
        publisher.updateViewSubscribers(event);
    }

    /**
     * Model events published from a non-EDT thread are queued with invokeLater, so they reach
     * subscribers later and in submission order; on the EDT they are delivered before this method
     * returns.
     */
    @Override
    public void updateModelSubscribers(final ModelEvent event) {
        // Some model events may be issued from areas of the code where the Swing UI isn't prepared
        // to receive the event message. In an effort to prevent paradigm violations, queue any
        // model events publish on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    publisher.updateModelSubscribers(event);
                    LOGGER.debug("Updating model subscribers");
                }

            });
        } else {
            publisher.updateModelSubscribers(event);
            LOGGER.debug("Updating model subscribers");
        }
    }

    @Override
    public void addSubscriber(final Subscriber subscriber) {
        publisher.addSubscriber(subscriber);
    }

    @Override
    public List<ModelSubscriber> getModelSubscribers() {
        return publisher.getModelSubscribers();
    }

    @Override
    public void removeSubscriber(final Subscriber subscriber) {
        publisher.removeSubscriber(subscriber);
    }

    @Override
    public List<ViewSubscriber> getViewSubscribers() {
        return publisher.getViewSubscribers();
    }

    /**
     * Sets the topology model view.
     *
     * @param systemTopologyModelView the topology model view
     */
    void setSystemTopologyModelView(SystemTopologyModelView systemTopologyModelView) {
        // Set from within the package; until then getCollapsedTopologyElements treats no group as
        // collapsed.
        this.systemTopologyModelView = systemTopologyModelView;
    }

    /**
     * Gets the topology model view.
     *
     * @return the topology model view instance or null if not set
     */
    SystemTopologyModelView getSystemTopologyModelView() {
        return systemTopologyModelView;
    }

    /**
     * Turns a batch of flow segments into a topology segment event, but only when the batch's
     * command id equals the latest refresh id; batches from superseded refreshes are dropped
     * without an event.
     */
    @Override
    public void handleSegmentBatchEvent(final Object source, final NFSystemCommandId commandId, final boolean isUpdate, final FlowSegmentBatch flowSegmentBatch) {
        // Only forward batches that belong to the latest refresh and disregard the rest.
        if (commandId.equals(lastRefreshId)) {
            final boolean isUpdateEvent = isUpdate;
            final NetflowSystemTopologySegmentEvent segmentEvent = new NetflowSystemTopologySegmentEvent(source,
                    commandId.getId(),
                    isUpdateEvent,
                    flowSegmentBatch);

            updateModelSubscribers(segmentEvent);
        }
    }

    /**
     * Starts a system view refresh at the given level and returns the command id reported by
     * NFViewUtils. When the view has never been refreshed it also publishes legend data first, so
     * subscribers can build the legend before any refresh result arrives.
     */
    private NFSystemCommandId refreshView(final NFResources.ViewRefreshLevel refreshLevel) {
        // NONE issues no refresh; the random id returned is never tracked, so isProcessRunning
        // reports false for it.
        if (!refreshLevel.equals(NFResources.ViewRefreshLevel.NONE)) {
            final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
            // If the view has never been refreshed, there will be no data to return to the table in
            // order to build the legend, so update it now.
            if (!viewSettings.hasViewBeenRefreshed()) {
                // The legend data is computed from the current colour mapping type, the filter
                // repository copy and the view's selected display filter.
                final NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
                final ColorMappingType colorMappingType = viewSettings.getColorMappingType();
                final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> legendData = NFAggregationUtils.getBaseColorMappingAggregateDataMap(colorMappingType,
                        flowColorMappingManager, displayFilterManager.getRepositorySetCopy(), DisplayFilterUiUtilities2.getDisplayFilter(viewSettings.getSelectedDisplayFilterUuid(), displayFilterManager));
                final String legendTitle = NetflowTopologyLegend.getStandardLegendTitle(colorMappingType);
                final NFColorMappingAggregationDataUpdateEvent updateLegendTableEvent = new NFColorMappingAggregationDataUpdateEvent(this.getClass().getName(), legendTitle, legendData);
                updateModelSubscribers(updateLegendTableEvent);
            }

            // CACHED passes time 0 with true, CACHED_TIMESTAMP passes time 0 with false, and every
            // other level passes the current time from the time service with false.
            switch (refreshLevel) {
            case CACHED:
                return NFViewUtils.refreshSystemView(this.getClass().getName(), clientServices, this, 0, true);
            case CACHED_TIMESTAMP:
                return NFViewUtils.refreshSystemView(this.getClass().getName(), clientServices, this, 0, false);
            default:
                return NFViewUtils.refreshSystemView(this.getClass().getName(), clientServices, this, clientServices.getTimeService().getCurrentTimeMillis(), false);
            }
        }
        // Placeholder id, since no refresh was issued
        return new NFSystemCommandId(UUID.randomUUID(), NFSystemCommands.REFRESH_DATA);
    }

    /**
     * The refresh level is worked out by comparing the old and new settings, and is then applied;
     * a NONE level starts no refresh.
     */
    @Override
    public void viewSettingsChanged(final NFViewSettings oldNFViewSettings, final NFViewSettings newNFViewSettings) {
        final NFResources.ViewRefreshLevel refreshLevel = NFViewUtils.getRefreshLevel(oldNFViewSettings, newNFViewSettings);
        LOGGER.debug("View Settings Changed Refresh Level: {}", () -> refreshLevel.name());
        refreshView(refreshLevel);
    }

    /**
     * Any colour mapping change causes a cached refresh, whatever the event carries.
     */
    @Override
    public void netflowColorMappingChanged(final NetflowColorMappingChangeEvent e) {
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    /**
     * Address changes only matter when at least one of IP mapping, IP blacklist or VSOM mapping is
     * on; with all three off no refresh is issued.
     */
    @Override
    public void addressPropertiesChanged(final IpAddressPropertiesChangeEvent event) {
        final boolean useIpMapping = preferences.getGeneralBooleanPreference("useIpMapping");
        final boolean useIpBlacklist = preferences.getGeneralBooleanPreference("useIpBlacklist");
        final boolean useVsomMapping = preferences.getGeneralBooleanPreference("useVsomMapping");
        if (useIpBlacklist || useIpMapping || useVsomMapping) {
            refreshView(NFResources.ViewRefreshLevel.CACHED);
        }
    }

    /**
     * Any batch of custom application changes triggers one cached refresh, even an empty list.
     */
    @Override
    public void customApplicationsChanged(final List<CustomApplicationChangeEvent> events) {
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    /**
     * Called for changes of any of the four registered general preferences; each change triggers a
     * cached refresh.
     */
    @Override
    public void preferenceChange(final PreferenceChangeEvent evt) {
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    // Refresh the system view when its selected display filter has changed.
    @Override
    public void filterSettingsChanged(final NFViewId viewId, final UUID selectedFilterUuid, final List<String> sortedFilterNameList, final Set<UUID> changedFilters, final Set<UUID> deletedFilters) {
        // Filter changes for other views are ignored.
        if (viewId.equals(NFViewId.getInstance(NFViewId.Type.SYSTEM))) {
            final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
            // Only act if the selected filter has been changed
            if (changedFilters != null && (changedFilters.contains(viewSettings.getSelectedDisplayFilterUuid()))) {
                // Refreshes only when the system view's selected filter is among the changed ones;
                // for example, deleting a filter alone does not refresh unless its UUID also
                // appears in the changed set.
                refreshView(NFResources.ViewRefreshLevel.CACHED);
            }
        }
    }

    // Refresh the system view when its selected display filter has changed.
    @Override
    public void filterSettingsChanged(final List<String> sortedFilterNameList, final Set<UUID> changedFilters, final Set<UUID> deletedFilters) {
        // This overload has no view id and always checks against the system view's settings.
        final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        // Only act if the selected filter has been changed
        if (changedFilters != null && (changedFilters.contains(viewSettings.getSelectedDisplayFilterUuid()))) {
            refreshView(NFResources.ViewRefreshLevel.CACHED);
        }
    }

    /** Handles an instruction to show the user the last status message. */
    private void handleShowStatusMessageRequest() {
        // Copies the current status proxy's message into the status manager under the system view
        // source.
        final String message = statusProxy.getStatusMessage();
        model.getServices().getStatusMessageManager().setStatusMessage(StatusMessageSource.NETFLOW_SYSTEM_VIEW, message);
    }

    /**
     * Entry point for system requests: it first prunes finished map entries, then handles status
     * message requests inline and runs every other request as a command, on the pool if it is a
     * background task or on the caller's thread otherwise.
     */
    @Override
    public NFSystemCommandId executeAsync(final NFSystemRequest request) {
        // Pruning on every request keeps the map from growing with entries whose commands threw or
        // were cancelled.
        cleanProcessMap();

        // Status message requests never reach the command factory; the returned id is random and
        // is not tracked.
        if (request.getType() == NFSystemCommands.SHOW_STATUS_MESSAGE) {
            handleShowStatusMessageRequest();
            return new NFSystemCommandId(UUID.randomUUID(), NFSystemCommands.SHOW_STATUS_MESSAGE);
        }

        final NFSystemCommand<?, ?> command = commandFactory.getInstance(this, model, request);
        // Submit the command. If the command is a background task, delegate
        // execution and processing to another thread.
        if (command.isBackgroundTask()) {
            // Background commands are keyed and tracked by the request type rather than by the
            // command's own type.
            executeCommandInBackground(request.getType(), command);
        } else {
            // Foreground commands run to completion here; their result is discarded and they are
            // not added to the process map.
            command.execute();
        }

        // For background commands this id is returned while the command may still be running.
        return command.getExecutionId();
    }

    @Override
    public Void executeSync(final NFSystemRequest request) {
        // Despite its name, background commands submitted here still run asynchronously; this
        // method always returns null.
        executeAsync(request);
        return null;
    }

    @Override
    public CommandResult executeSync2(final NFSystemRequest request) {
        // Runs the command on the caller's thread whether or not it is a background task,
        // bypassing the process map, refresh tracking and map pruning, and returns its result.
        final NFSystemCommand<?, ?> command = commandFactory.getInstance(this, model, request);
        return (CommandResult) command.execute();
    }

    /**
     * Collects the subnets of a device's interfaces, keeping only interfaces that
     * TopologyUtils.hasSubnet accepts under the router's interface configuration and the subnet
     * override settings. Interfaces whose subnet is null are skipped, and repeated subnets are not
     * removed.
     */
    @Override
    public List<Ipv4Subnet> getDeviceSubnets(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final List<Ipv4Subnet> subnets = new ArrayList<Ipv4Subnet>();

        final HierarchyMonitorModel monitorModel = clientServices.getHierarchyMonitorModel();
        final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        // A device with no router model passes a null interface configuration on to hasSubnet.
        final InterfaceConfiguration ifConfig = (rmm != null) ? rmm.getInterfaceConfiguration() : null;
        final SdfConfigManager configManager = clientServices.getSdfConfigManager();
        final SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();

        final List<InterfaceMonitorModel> imms = monitorModel.getInterfacesForRouter(deviceSerial);
        for (final InterfaceMonitorModel imm : imms) {
            final InterfaceId interfaceId = new InterfaceId(deviceSerial, imm.getName());

            if (!TopologyUtils.hasSubnet(interfaceId, ifConfig, subnetOverrideSettings)) {
                continue;
            }

            final Ipv4Subnet subnet = imm.getSubnet();
            if (subnet != null) {
                subnets.add(subnet);
            }
        }
        return subnets;
    }

    /**
     * Maps each subnet of every merged-cloud network object to that object's id; if a subnet
     * appears in more than one merged cloud, the last one in iteration order wins.
     */
    private Map<Ipv4Subnet, GenericNetworkObjectId> getSubnetToMergedCloudMap() {

        final Map<Ipv4Subnet, GenericNetworkObjectId> subnetToMergedCloudMap = new HashMap<>();
        final SdfConfigManager configManager = clientServices.getSdfConfigManager();
        final List<GenericNetworkObject> gnos = configManager.getGenericNetworkObjects();
        for (final GenericNetworkObject gno : gnos) {
            final GenericNetworkObjectType gnoType = gno.getType();
            if (gnoType == GenericNetworkObjectType.MERGED_CLOUDS) {
                final GenericNetworkObjectId gnoId = gno.getId();
                final Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
                for (final Ipv4Subnet gnoSubnet : gnoSubnets) {
                    subnetToMergedCloudMap.put(gnoSubnet, gnoId);
                }
            }
        }
        return subnetToMergedCloudMap;
    }

    /**
     * Merges the associated elements of every collapsed group into one set of collapsed devices,
     * subnets and network objects, plus a map from each exclusive element to its group. Devices
     * whose links leave their group are also collected in a separate set.
     */
    @Override
    public CollapsedTopologyElements getCollapsedTopologyElements() {

        LOGGER.debug("Starting getCollapsedTopologyElements()");
        // Zero when debug is off; the timing lambda below is only evaluated when debug logging is
        // on, so that zero is never used to compute a duration.
        final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        final CollapsedGroupsAssociatedTopologyElements collapsedGroupElements;
        // Without a topology model view no group is collapsed, and every result set comes back
        // empty.
        if (systemTopologyModelView != null) {
            collapsedGroupElements = systemTopologyModelView.getAllCollapsedGroupElements();
        } else {
            collapsedGroupElements = CollapsedGroupsAssociatedTopologyElements.getEmptyInstance();
        }

        final Set<DeviceSerial> collapsedDeviceSerials = new HashSet<>();
        final Set<DeviceSerial> collapsedDeviceSerialsWithExternalSubnets = new HashSet<>();
        final Set<Ipv4Subnet> collapsedSubnets = new HashSet<>();
        final Set<GenericNetworkObjectId> collapsedGnoIds = new HashSet<>();
        final Map<Object, GroupIdentifier> elementToGroupMap = new HashMap<>();

        final Set<GroupIdentifier> collapsedGroupIds = collapsedGroupElements.getCollapsedGroups();
        for (final GroupIdentifier collapsedGroupId : collapsedGroupIds) {
            final AssociatedTopologyElements groupTopologyElements = collapsedGroupElements.getGroupAssociatedTopologyElements(collapsedGroupId);

            collapsedDeviceSerials.addAll(groupTopologyElements.getDevices());
            // Devices on exclusive subnets that belong to a non-exclusive merged cloud will have their edges broken;
            // therefore store the serial separately in collapsedDeviceSerialsWithExternalSubnets
            final Set<GenericNetworkObjectId> nonExclusiveMergedClouds = groupTopologyElements.getNonExclusiveMergedCloudGnos();
            // Rebuilt from the config manager for each collapsed group.
            final Map<Ipv4Subnet, GenericNetworkObjectId> subnetToMergedCloudMap = getSubnetToMergedCloudMap();
            final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsToIfMap = groupTopologyElements.getExclusiveSubnetsAndInterfacesMap();
            for (final Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : exclusiveSubnetsToIfMap.entrySet()) {
                final Ipv4Subnet subnet = entry.getKey();
                final GenericNetworkObjectId gnoId = subnetToMergedCloudMap.get(subnet);
                // Example: an exclusive subnet whose merged cloud is listed as non-exclusive for
                // this group puts the serial of every interface on that subnet into the external
                // set.
                if (nonExclusiveMergedClouds.contains(gnoId)) {
                    final Set<InterfaceIdBandwidthWrapper> interfaces = entry.getValue();
                    for (final InterfaceIdBandwidthWrapper interfaceWrapper : interfaces) {
                        final InterfaceId interfaceId = interfaceWrapper.getInterfaceId();
                        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                        collapsedDeviceSerialsWithExternalSubnets.add(deviceSerial);
                    }
                }
            }

            // If any interface registering to a subnet was non-exclusive across groups,
            // that device will have its edges broken when that group is collapsed;
            // therefore store the serial separately in collapsedDeviceSerialsWithExternalSubnets
            final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetToIfMap = groupTopologyElements.getNonExclusiveSubnetsAndInterfacesMap();
            // Every interface on a non-exclusive subnet marks its device as external, whatever
            // subnet it is.
            for (final Set<InterfaceIdBandwidthWrapper> interfaces : nonExclusiveSubnetToIfMap.values()) {
                for (final InterfaceIdBandwidthWrapper interfaceWrapper : interfaces) {
                    final InterfaceId interfaceId = interfaceWrapper.getInterfaceId();
                    final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                    collapsedDeviceSerialsWithExternalSubnets.add(deviceSerial);
                }
            }

            // Only subnets and network objects that are exclusive to the group count as collapsed;
            // shared ones stay visible.
            collapsedSubnets.addAll(groupTopologyElements.getExclusiveSubnets());
            collapsedGnoIds.addAll(groupTopologyElements.getExclusiveGnos());

            // Each exclusive element points back to the collapsed group that owns it.
            final Set<Object> groupExclusiveElements = groupTopologyElements.getAllExclusiveElements();
            for (final Object object : groupExclusiveElements) {
                elementToGroupMap.put(object, collapsedGroupId);
            }
        }

        // A device can appear both here in the collapsed set and in the external set.
        final CollapsedTopologyElements collapsedTopologyElements = new CollapsedTopologyElements(collapsedDeviceSerials,
                collapsedDeviceSerialsWithExternalSubnets,
                collapsedSubnets,
                collapsedGnoIds,
                elementToGroupMap);

        LOGGER.debug("Completed getCollapsedTopologyElements() in {}", () -> new TimeIntervalFormat().format(Long.valueOf(System.currentTimeMillis() - debugStartTime)));

        return collapsedTopologyElements;
    }

    @Override
    public FlowTechnologyTypeDefinition getFlowTechnologyType(final UUID flowId) {
        return model.getFlowTechnologyType(flowId);
    }

    @Override
    public SystemFlow getSystemFlow(final UUID flowId) {
        return model.getFlow(flowId);
    }

    /**
     * Prefers the timestamp cached with the last refresh parameters and falls back to the system
     * view's query date when there is no cache.
     */
    @Override
    public Long getLastRefreshTimestamp() {
        final NFSystemRefreshParamsCache refreshParams = model.getRefreshParamsCache();
        if (refreshParams != null) {
            return refreshParams.getRefreshTimestamp();
        }

        // Without cached refresh parameters, fall back to the query date of the view settings.
        final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        return viewSettings.getQueryDate().getTime();
    }

    /**
     * Publishes a request to show the system table with the given flows selected; the event goes
     * out on the caller's thread.
     */
    @Override
    public void showTable(final String source, final Set<UUID> selectedFlowIds) {
        final NFShowSystemTableEvent event = new NFShowSystemTableEvent(source, NFViewEvents.SHOW_SYSTEM_TABLE, selectedFlowIds);
        updateViewSubscribers(event);
    }
}
