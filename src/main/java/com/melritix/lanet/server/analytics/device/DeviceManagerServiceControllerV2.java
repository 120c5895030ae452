/*
 * Keeps the device list of a remote DeviceManager v2 gRPC service in step with four local sources:
 * device configuration, router monitor models, user-defined interface capacity tags, and the
 * interface entities picked by the analytics data sources. start opens a StreamDevices call, whose
 * buffered responses become the first device changes once the stream completes. It also opens a
 * ManageDevices call, through which performUpdate sends in pages every change list the state
 * object returns. A listener for each source feeds state; all four are wrapped onto one
 * SerializingExecutor, which also runs the gRPC callbacks and the start and shutdown tasks.
 * interfaceEntityTags is shared: the data source listener replaces it, and the property listener
 * reads it when re-resolving interface entities.
 */
package com.melritix.lanet.server.analytics.device;

import com.melritix.analytics.api.callers.device_manager.v2.ManageDevicesCaller;
import com.melritix.analytics.api.callers.device_manager.v2.StreamDevicesCaller;
import com.melritix.analytics_api.device_manager.v2.Device;
import com.melritix.analytics_api.device_manager.v2.DeviceChange;
import com.melritix.analytics_api.device_manager.v2.DeviceManagerGrpc;
import com.melritix.analytics_api.device_manager.v2.ManageDevicesRequest;
import com.melritix.analytics_api.device_manager.v2.StreamDevicesResponse;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceEvent;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceListener;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceUtils;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;

import io.grpc.Channel;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceManagerServiceControllerV2 implements ServiceController {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Largest number of changes per ManageDevicesRequest; longer lists are split by performUpdate.
     */
    private static final int MANAGE_REQUEST_PAGE_SIZE = 40;
    /**
     * Serial queue confining all access to the plain fields below, including interfaceEntityTags
     * and shutdown.
     */
    private final SerializingExecutor executor = new SerializingExecutor(DeviceManagerServiceControllerV2.class.getSimpleName());
    private final ReplicateSdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final AnalyticsDataSourceManager analyticsDataSourceManager;
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).on(executor);
    private final MonitorModelListener routerModelListener = ExecutorProxy.wrap(new RouterModelListener()).on(executor);
    /**
     * The same wrapped proxy instance must be passed when the listener is removed in shutdown.
     */
    private final UserDefinedEntityPropertiesChangeListener udepListener = ExecutorProxy.wrap(new UdepListener()).on(executor);
    private final AnalyticsDataSourceListener dataSourceListener = ExecutorProxy.wrap(new DataSourceListener()).on(executor);
    private ServiceControllerContext context;
    private StreamDevicesCaller streamDevicesCaller;
    private ManageDevicesCaller manageDevicesCaller;
    private final DeviceManagerServiceControllerStateV2 state = new DeviceManagerServiceControllerStateV2();
    /**
     * Tags naming the interface entities the data sources want; set in start, replaced by
     * DataSourceListener, and read by UdepListener when re-resolving.
     */
    private ImmutableList<EntityTag> interfaceEntityTags;
    /**
     * Once true, performUpdate drops every update, including listener calls already queued on the
     * executor.
     */
    private boolean shutdown;

    public DeviceManagerServiceControllerV2(ReplicateSdfConfigManager configManager,
                                            HierarchyMonitorModel monitorModel,
                                            UserDefinedEntityProperties userDefinedEntityProperties,
                                            AnalyticsDataSourceManager analyticsDataSourceManager) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(analyticsDataSourceManager);
        this.configManager = configManager;
        this.monitorModel = monitorModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.analyticsDataSourceManager = analyticsDataSourceManager;
    }

    @Override
    public void start(Channel channel, ServiceControllerContext context) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(context);
        // Setup is one executor task, so no listener or stub callback runs between its steps; any
        // exception goes to context.
        executor.execute(() -> {
            try {
                this.context = context;
                // Waits for the channel instead of failing fast, and runs stub callbacks on the
                // same serializing executor.
                DeviceManagerGrpc.DeviceManagerStub stub = DeviceManagerGrpc.newStub(channel).withWaitForReady().withExecutor(executor);
                streamDevicesCaller = new StreamDevicesCaller(stub);
                streamDevicesCaller.addResponseObserver(new StreamDevicesObserver());
                streamDevicesCaller.onError(context::onUnhandledError);
                streamDevicesCaller.startCall();
                manageDevicesCaller = new ManageDevicesCaller(stub);
                // Reopens the ManageDevices stream whenever the server completes it, so later
                // updates still have an open stream to write to.
                manageDevicesCaller.onCompleted(() -> manageDevicesCaller.restartCall());
                manageDevicesCaller.onError(context::onUnhandledError);
                manageDevicesCaller.startCall();
                configManager.addSdfConfigListener(configListener);
                // stateFired must follow registration, since it sets the flag that lets later
                // config events through.
                configManager.fireState();
                monitorModel.addMonitorModelListener(routerModelListener);
                state.handleInitialRouterMonitorModels(monitorModel.getRouters());
                userDefinedEntityProperties.addChangeListener(udepListener);
                // Capacities are seeded only after their listener is added, as with the router
                // snapshot above, so a change made in between is still delivered.
                state.handleInitialInterfaceCapacities(getInterfaceCapacities(userDefinedEntityProperties));
                analyticsDataSourceManager.addAnalyticsDataSourceListener(dataSourceListener);
                // Read after registering dataSourceListener, so a later data source event replaces
                // this value instead of being missed.
                interfaceEntityTags = analyticsDataSourceManager.getInterfaceEntityTags();
                state.handleInitialInterfaceEntities(AnalyticsDataSourceUtils.resolveInterfaceEntityIds(userDefinedEntityProperties, interfaceEntityTags));
            } catch (Exception e) {
                context.onUnhandledError(e);
            }
        });
    }

    @Override
    public void shutdown() {
        executor.execute(() -> {
            try {
                shutdown = true;
                streamDevicesCaller.stopCall();
                manageDevicesCaller.stopCall();
                configManager.removeSdfConfigListener(configListener);
                monitorModel.removeMonitorModelListener(routerModelListener);
                userDefinedEntityProperties.removeChangeListener(udepListener);
                analyticsDataSourceManager.removeAnalyticsDataSourceListener(dataSourceListener);
            } finally {
                // Runs in finally so the context is told of the shutdown even when a stop or
                // removal throws.
                context.onShutdown();
            }
        });
    }

    /**
     * Rebuilds the complete capacity list from the current user-defined properties. It keeps no
     * state of its own, so start and UdepListener both call it for a full list rather than a
     * delta.
     */
    private static List<InterfaceCapacity> getInterfaceCapacities(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        List<InterfaceCapacity> interfaceCapacities = new ArrayList<>();
        // Input capacities are collected first, so every INPUT_CAPACITY entry comes before any
        // OUTPUT_CAPACITY entry in the result.
        for (boolean input : new boolean[] { true, false }) {
            EntityTag.EntityTagType tagType = input ? EntityTag.EntityTagType.INPUT_CAPACITY : EntityTag.EntityTagType.OUTPUT_CAPACITY;
            for (EntityTag tag : userDefinedEntityProperties.getAllTags(tagType)) {
                long capacityBps;
                try {
                    // The tag name holds the number: a tag named "250" gives 250 * 1000 = 250000.
                    // A name parseLong rejects, such as "1.5" or "fast", skips the whole tag.
                    capacityBps = Long.parseLong(tag.getName()) * 1000;
                } catch (NumberFormatException nfe) {
                    continue;
                }
                for (EntityId entityId : userDefinedEntityProperties.getEntityIdsForTag(tag)) {
                    // Entity ids that are not InterfaceEntityId are skipped; each interface
                    // carrying the tag yields one capacity with that tag's value and direction.
                    if (entityId instanceof InterfaceEntityId) {
                        InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                        interfaceCapacities.add(new InterfaceCapacity(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName(), input, capacityBps));
                    }
                }
            }
        }
        return interfaceCapacities;
    }

    /**
     * Runs update and sends its changes in requests of at most MANAGE_REQUEST_PAGE_SIZE; 81
     * changes become pages of 40, 40 and 1, and an empty list sends nothing. Errors while
     * computing or sending are logged and passed to context, not thrown to the listener.
     */
    private void performUpdate(Supplier<List<DeviceChange>> update) {
        ValidationUtils.checkNull(update);
        if (!shutdown) {
            try {
                List<DeviceChange> deviceChanges = update.get();
                if (!deviceChanges.isEmpty()) {
                    for (int i = 0; i < deviceChanges.size(); i += MANAGE_REQUEST_PAGE_SIZE) {
                        ManageDevicesRequest request = ManageDevicesRequest.newBuilder().addAllDeviceChanges(deviceChanges.subList(i, Math.min(i + MANAGE_REQUEST_PAGE_SIZE, deviceChanges.size()))).build();
                        manageDevicesCaller.getRequestObserver().onNext(request);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("unexpected error", e);
                context.onUnhandledError(e);
            }
        }
    }

    private class ConfigListener extends SdfConfigAdapter implements ReplicateSdfConfigListener {
        /**
         * False until the first stateFired; config events received earlier are dropped.
         */
        private boolean initialStateReceived;

        @Override
        public void stateFired(ConfigManagerStateDto configManagerState) {
            ValidationUtils.checkNull(state);
            // Only the first fired state seeds the device states; later stateFired calls are
            // ignored.
            if (!initialStateReceived) {
                initialStateReceived = true;
                performUpdate(() -> {
                    return state.handleInitialConfigManagerState(configManagerState.getDeviceStates());
                });
            }
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            ValidationUtils.checkNull(event);
            if (initialStateReceived) {
                // A lone event is wrapped in a one-element list so it shares the bulk event
                // handler.
                performUpdate(() -> state.handleDeviceConfigEvents(Collections.singletonList(event)));
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent bulkEvent) {
            ValidationUtils.checkNull(bulkEvent);
            if (initialStateReceived) {
                performUpdate(() -> state.handleDeviceConfigEvents(bulkEvent.getSingleDeviceConfigEvents()));
            }
        }
    }

    private class RouterModelListener extends MonitorModelAdapter implements MonitorModelListener {
        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
            ValidationUtils.checkNull(router);
            // Router changes are not held back until any initial state arrives.
            performUpdate(() -> state.handleRouterMonitorModelChanged(router));
        }
    }

    private class UdepListener implements UserDefinedEntityPropertiesChangeListener {
        @Override
        public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
            ValidationUtils.checkNull(event);
            performUpdate(() -> {
                // Only events AnalyticsDataSourceUtils marks as needing re-resolution cause work.
                // Both capacities and interface entities are then rebuilt from the full current
                // properties, and the two change lists are joined into one update. Any other event
                // yields an empty list, so nothing is sent.
                return AnalyticsDataSourceUtils.shouldReresolveInterfaceEntityIds(event) ? CollectionUtils.concatenateToImmutableList(
                        state.handleUpdatedInterfaceCapacities(getInterfaceCapacities(userDefinedEntityProperties)),
                        state.handleUpdatedInterfaceEntities(AnalyticsDataSourceUtils.resolveInterfaceEntityIds(userDefinedEntityProperties, interfaceEntityTags))) : CollectionUtils.emptyImmutableList();
            });
        }
    }

    private class DataSourceListener implements AnalyticsDataSourceListener {
        @Override
        public void analyticsDataSourceEvent(AnalyticsDataSourceEvent event) {
            ValidationUtils.checkNull(event);
            // Replaced outside performUpdate, so the field changes even after shutdown; later
            // re-resolutions in UdepListener use these tags.
            interfaceEntityTags = event.getInterfaceEntityTags();
            performUpdate(() -> state.handleUpdatedInterfaceEntities(AnalyticsDataSourceUtils.resolveInterfaceEntityIds(userDefinedEntityProperties, interfaceEntityTags)));
        }
    }

    private class StreamDevicesObserver implements StreamObserver<StreamDevicesResponse> {
        /**
         * Gathers devices across all streamed responses; the server's list is only whole at
         * onCompleted.
         */
        private List<Device> devices = new ArrayList<>();

        @Override
        public void onNext(StreamDevicesResponse response) {
            ValidationUtils.checkNull(response);
            devices.addAll(response.getDevicesList());
        }

        @Override
        public void onError(Throwable t) {
            // nop
        }

        @Override
        public void onCompleted() {
            performUpdate(() -> state.handleInitialDevicesFromAnalyticsServer(devices));
            // The full list now belongs to state, so the buffer is released.
            devices = null;
        }
    }
}
