/*
 * Mirrors the locally managed custom applications onto a remote analytics server over two gRPC
 * calls: a stream that delivers the server's list and a manage call that takes change requests.
 * All state work runs on one serializing executor: start, shutdown, gRPC callbacks (the stub is
 * bound to it) and local change notifications (the listener is proxied onto it). start seeds the
 * model from the local manager. When the server stream completes, changes derived from the server
 * list and the model are sent, and after that each local change that alters the model is forwarded
 * in pages.
 */
package com.melritix.lanet.server.analytics.customapp;

import com.melritix.analytics.api.callers.custom_application_manager.v1.ManageCustomApplicationsCaller;
import com.melritix.analytics.api.callers.custom_application_manager.v1.StreamCustomApplicationsCaller;
import com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationChange;
import com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerGrpc;
import com.melritix.analytics_api.custom_application_manager.v1.ManageCustomApplicationsRequest;
import com.melritix.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.grpc.FieldPath;
import com.melritix.commons.grpc.GrpcExtractors;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.analytics.customapp.CustomApplicationGrpcExtractors;
import com.melritix.lanet.common.analytics.customapp.CustomApplicationProtobufBuilders;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.CustomApplicationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsModel;

import io.grpc.Channel;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomApplicationManagerServiceControllerV1 implements ServiceController {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Maximum number of changes per manage request; for example 95 changes go out as three
     * requests of 40, 40 and 15.
     */
    private static final int MANAGE_REQUEST_PAGE_SIZE = 40;

    /**
     * Runs submitted tasks one at a time in submission order, which is what lets the mutable
     * fields below be used without locks.
     */
    private final SerializingExecutor executor = new SerializingExecutor("CustomApplicationManagerServiceControllerV1");
    private final CustomApplicationsManager customApplicationsManager;
    /**
     * Whatever thread calls the listener, the proxy hands the call to the executor, so
     * notifications are ordered with the gRPC callbacks.
     */
    private final CustomApplicationChangeListener changeListener = ExecutorProxy
        .wrap(new ChangeListener())
        .on(executor);

    private ServiceControllerContext context;
    private StreamCustomApplicationsCaller streamCustomApplicationsCaller;
    private ManageCustomApplicationsCaller manageCustomApplicationsCaller;
    /**
     * Local view of the custom applications, held without descriptions and replaced by each
     * change.
     */
    private CustomApplicationsModel model = CustomApplicationsModel.empty();
    /**
     * Stays false until the server stream completes; until then local changes only update the
     * model and nothing is sent.
     */
    private boolean initialAnalyticsServerStateReceived;
    /**
     * Set by shutdown so that updates queued behind it on the executor become no-ops.
     */
    private boolean shutdown;

    public CustomApplicationManagerServiceControllerV1(final CustomApplicationsManager customApplicationsManager) {
        ValidationUtils.checkNull(customApplicationsManager);
        this.customApplicationsManager = customApplicationsManager;
    }

    @Override
    public void start(final Channel channel, final ServiceControllerContext context) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(context);

        // Setup is deferred to the executor so that it is ordered before every later callback;
        // start itself returns before the calls exist.
        executor.execute(() -> {
            try {
                this.context = context;
                final CustomApplicationManagerGrpc.CustomApplicationManagerStub stub = CustomApplicationManagerGrpc
                    .newStub(channel)
                    .withWaitForReady()
                    .withExecutor(executor);

                streamCustomApplicationsCaller = new StreamCustomApplicationsCaller(stub);
                streamCustomApplicationsCaller.addResponseObserver(new StreamCustomApplicationsObserver());
                streamCustomApplicationsCaller.onError(context::onUnhandledError);
                streamCustomApplicationsCaller.startCall();

                manageCustomApplicationsCaller = new ManageCustomApplicationsCaller(stub);
                // The manage call is kept open: when the server completes it, a new call is
                // started so later requests still have a stream.
                manageCustomApplicationsCaller.onCompleted(() -> manageCustomApplicationsCaller.restartCall());
                manageCustomApplicationsCaller.onError(context::onUnhandledError);
                manageCustomApplicationsCaller.startCall();

                // The listener is registered and the current list read through one manager call;
                // any notification the listener gets is queued on the executor and so runs only
                // after this task has seeded the model.
                final List<CustomApplication> initialState = customApplicationsManager
                    .getCustomApplicationsAndAddCustomApplicationChangeListener(changeListener)
                    .stream()
                    // descriptions are not kept in the model
                    .map(app -> app.withDescription(null))
                    .collect(Collectors.toList());

                // The model starts empty, so this only adds; nothing is sent here because the
                // server's state is not yet known.
                model = model.addCustomApplications(initialState);
            } catch (final Exception e) {
                context.onUnhandledError(e);
            }
        });
    }

    @Override
    public void shutdown() {
        executor.execute(() -> {
            try {
                shutdown = true;
                streamCustomApplicationsCaller.stopCall();
                manageCustomApplicationsCaller.stopCall();
                customApplicationsManager.removeCustomApplicationChangeListener(changeListener);
            } finally {
                context.onShutdown();
            }
        });
    }

    /**
     * Feeds the server's list and the model's list to generateUpdateEvents and converts the
     * resulting events to protobuf changes; setting the flag makes later local changes go straight
     * to the server.
     */
    private List<CustomApplicationChange> handleInitialCustomApplicationsFromAnalyticsServer(final List<CustomApplication> customApplications) {
        ValidationUtils.checkNull(customApplications);

        try {
            // applied when the initial list of all custom applications is received from the analytics server
            final List<CustomApplicationChangeEvent> events = CustomApplicationUtils.generateUpdateEvents(customApplications, model.getCustomApplications());
            final List<CustomApplicationChange> changes = FunctionUtils.map(events, CustomApplicationProtobufBuilders::toProtobuf);
            initialAnalyticsServerStateReceived = true;
            return changes;
        } catch (final DuplicateObjectException doe) {
            // The checked duplicate error becomes an unchecked exception, which performUpdate logs
            // and passes to the context.
            throw new RuntimeException("unexpected error", doe);
        }
    }

    private List<CustomApplicationChange> handleCustomApplicationChanges(List<CustomApplicationChangeEvent> events) {
        ValidationUtils.checkNull(events);

        // Descriptions are stripped from incoming applications so the events match the model,
        // which holds none; events without an application pass through unchanged.
        events = events.stream().map(event -> {
            final CustomApplication customApplication = event.getCustomApplication();
            if (customApplication != null && customApplication.getDescription() != null) {
                // remove description
                event = event.withCustomApplication(customApplication.withDescription(null));
            }

            return event;
        }).collect(Collectors.toList());

        // compute events that actually have an effect with our current state
        // the model is updated even before the initial analytics server state is received
        final ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>> modelAndEvents = model.performChanges(events);
        // The model is replaced even before the server state arrives, so the diff made at stream
        // completion already includes these changes.
        model = modelAndEvents.getFirst();
        events = modelAndEvents.getSecond();

        if (initialAnalyticsServerStateReceived) {
            // state of analytics server is already received, send changes to the server
            return FunctionUtils.map(events, CustomApplicationProtobufBuilders::toProtobuf);
        }

        return CollectionUtils.emptyImmutableList();
    }

    /**
     * Computes an update and sends its changes on the manage call's request stream in pages of
     * MANAGE_REQUEST_PAGE_SIZE; any failure, including one thrown by the supplier, is logged and
     * passed to the context instead of escaping into the gRPC or listener callback.
     */
    private void performUpdate(final Supplier<List<CustomApplicationChange>> update) {
        ValidationUtils.checkNull(update);

        if (shutdown) {
            return; // this instance was already shut down
        }

        try {
            // get changes
            final List<CustomApplicationChange> changes = update.get();

            if (!changes.isEmpty()) {
                LOGGER.info("sending {} custom application changes to the analytics server", changes.size());

                // send the changes to the analytics server
                for (int i = 0; i < changes.size(); i += MANAGE_REQUEST_PAGE_SIZE) {
                    final ManageCustomApplicationsRequest request = ManageCustomApplicationsRequest
                        .newBuilder()
                        .addAllCustomApplicationChanges(changes.subList(i, Math.min(i + MANAGE_REQUEST_PAGE_SIZE, changes.size())))
                        .build();

                    manageCustomApplicationsCaller.getRequestObserver().onNext(request);
                }
            }
        } catch (final Exception e) {
            LOGGER.error("unexpected error", e);
            context.onUnhandledError(e);
        }
    }

    private class ChangeListener implements CustomApplicationChangeListener {
        @Override
        public void customApplicationsChanged(final List<CustomApplicationChangeEvent> events) {
            ValidationUtils.checkNull(events);
            performUpdate(() -> handleCustomApplicationChanges(events));
        }
    }

    private class StreamCustomApplicationsObserver implements StreamObserver<StreamCustomApplicationsResponse> {

        /**
         * Collects applications across stream responses until onCompleted hands the list to the
         * update and sets it to null.
         */
        private List<CustomApplication> customApplications = new ArrayList<>();

        @Override
        public void onNext(final StreamCustomApplicationsResponse response) {
            ValidationUtils.checkNull(response);

            try {
                // Each extracted entry is a pair whose first element is the application; a
                // response that fails extraction is only logged, so its applications are left out
                // of the list.
                final List<CustomApplication> customApplications = GrpcExtractors
                    .extractList(
                        FieldPath.forName("custom_applications"),
                        response.getCustomApplicationsList(),
                        CustomApplicationGrpcExtractors::extractCustomApplication
                    )
                    .stream()
                    .map(ImmutablePair::getFirst)
                    .collect(Collectors.toList());

                this.customApplications.addAll(customApplications);
            } catch (final Exception e) {
                LOGGER.error("failed to extract custom applications from grpc message!", e);
            }
        }

        @Override
        public void onError(final Throwable t) {
            // handled by error handler in caller
        }

        @Override
        public void onCompleted() {
            // The supplier runs inside performUpdate, so it is skipped entirely if shutdown has
            // already run.
            performUpdate(() -> handleInitialCustomApplicationsFromAnalyticsServer(customApplications));
            customApplications = null;
        }

    }

}
