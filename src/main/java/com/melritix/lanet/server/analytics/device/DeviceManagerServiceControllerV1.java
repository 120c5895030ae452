/*
 * Keeps the device list held by a remote DeviceManager gRPC service in step with local device
 * configuration and router monitor models. start opens two calls on one stub. The StreamDevices
 * call's responses are buffered and, once the stream completes, turned into device changes by the
 * state object. The ManageDevices call carries those changes to the server. Config events and
 * router configuration changes reach the controller through listeners that run on the same
 * SerializingExecutor as the gRPC callbacks. Each one is handed to state, and performUpdate sends
 * the DeviceChange list it returns in pages. shutdown relies on the callers and context that start
 * sets; both run as tasks on the executor, so a shutdown queued after start runs after it.
 */
package com.melritix.lanet.server.analytics.device;

import com.melritix.analytics.api.callers.device_manager.v1.ManageDevicesCaller;
import com.melritix.analytics.api.callers.device_manager.v1.StreamDevicesCaller;
import com.melritix.analytics_api.device_manager.v1.Device;
import com.melritix.analytics_api.device_manager.v1.DeviceChange;
import com.melritix.analytics_api.device_manager.v1.DeviceManagerGrpc;
import com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest;
import com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse;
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
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;

import io.grpc.Channel;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceManagerServiceControllerV1 implements ServiceController {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Largest number of device changes put into one ManageDevicesRequest; performUpdate cuts
     * longer lists into pages of this size.
     */
    private static final int MANAGE_REQUEST_PAGE_SIZE = 40;
    /**
     * One serial queue for all of this controller's work: start, shutdown, stub callbacks and the
     * wrapped listeners all run here, which is why shutdown, context, state and the callers are
     * plain fields with no locking.
     */
    private final SerializingExecutor executor = new SerializingExecutor(DeviceManagerServiceControllerV1.class.getSimpleName());
    private final ReplicateSdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    /**
     * The wrapped proxy is the object registered with the source, so the same field must be passed
     * when the listener is removed in shutdown.
     */
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).on(executor);
    private final MonitorModelListener routerModelListener = ExecutorProxy.wrap(new RouterModelListener()).on(executor);
    private ServiceControllerContext context;
    private StreamDevicesCaller streamDevicesCaller;
    private ManageDevicesCaller manageDevicesCaller;
    private final DeviceManagerServiceControllerStateV1 state = new DeviceManagerServiceControllerStateV1();
    /**
     * Set first in shutdown's task; from then on performUpdate drops every update, including
     * listener calls already queued on the executor.
     */
    private boolean shutdown;

    public DeviceManagerServiceControllerV1(ReplicateSdfConfigManager configManager, HierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        this.configManager = configManager;
        this.monitorModel = monitorModel;
    }

    @Override
    public void start(Channel channel, ServiceControllerContext context) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(context);
        // Setup runs as one executor task, so no listener or stub callback can run between its
        // steps and see half-set fields; any exception goes to context instead of the caller.
        executor.execute(() -> {
            try {
                this.context = context;
                // withWaitForReady makes calls wait for the channel to become ready rather than
                // fail at once; withExecutor runs the stub's callbacks, including
                // StreamDevicesObserver, on the serializing executor.
                DeviceManagerGrpc.DeviceManagerStub stub = DeviceManagerGrpc.newStub(channel).withWaitForReady().withExecutor(executor);
                streamDevicesCaller = new StreamDevicesCaller(stub);
                streamDevicesCaller.addResponseObserver(new StreamDevicesObserver());
                streamDevicesCaller.onError(context::onUnhandledError);
                streamDevicesCaller.startCall();
                manageDevicesCaller = new ManageDevicesCaller(stub);
                // The ManageDevices stream is reopened whenever the server completes it, so later
                // updates still have a request observer to write to.
                manageDevicesCaller.onCompleted(() -> manageDevicesCaller.restartCall());
                manageDevicesCaller.onError(context::onUnhandledError);
                manageDevicesCaller.startCall();
                configManager.addSdfConfigListener(configListener);
                // Registering before fireState lets stateFired receive the initial device state,
                // which is what unlocks handling of later config events.
                configManager.fireState();
                monitorModel.addMonitorModelListener(routerModelListener);
                // The router snapshot is taken after the listener is added, so a change made
                // between the two steps still arrives.
                state.handleInitialRouterMonitorModels(monitorModel.getRouters());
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
            } finally {
                // In finally so the context learns of the shutdown even when stopping a call or
                // removing a listener throws.
                context.onShutdown();
            }
        });
    }

    /**
     * Runs update and writes the returned changes to the ManageDevices stream in requests of at
     * most MANAGE_REQUEST_PAGE_SIZE. For example, 95 changes give sublists [0,40), [40,80) and
     * [80,95): three requests. An empty list sends none. A failure while computing or sending is
     * logged and passed to context rather than thrown to the listener.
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
         * False until the first stateFired; config events that arrive before it are dropped.
         */
        private boolean initialStateReceived;

        @Override
        public void stateFired(ConfigManagerStateDto configManagerState) {
            ValidationUtils.checkNull(state);
            // Only the first fired state is used as the initial snapshot; later stateFired calls
            // do nothing.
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
                // A single event is put in a one-element list so it takes the same path as bulk
                // events.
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
            // Unlike config events, router changes are not held back until any initial state
            // arrives.
            performUpdate(() -> state.handleRouterMonitorModelChanged(router));
        }
    }

    private class StreamDevicesObserver implements StreamObserver<StreamDevicesResponse> {
        /**
         * Gathers devices from every streamed response, since the server's list is only complete
         * at onCompleted.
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
            // The full list has gone to state, so the buffer is released.
            devices = null;
        }
    }
}
