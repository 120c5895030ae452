/*
 * Asks a gRPC server, through its reflection service, which services it offers, without blocking
 * the caller. loadSupportedServices opens a reflection stream, sends one list-services request and
 * half-closes it at once. A local observer, which is also the returned AsyncTask, turns the first
 * response into a set of service names for the success handler. Errors, parse failures and a
 * completion with no response go to the error handler instead. A volatile done flag shared by the
 * stream callbacks and cancel lets only the first event reach the handlers, and none after cancel.
 */
package com.melritix.commons.grpc.controller;

import com.melritix.commons.util.ValidationUtils;

import io.grpc.ManagedChannel;
import io.grpc.reflection.v1alpha.ListServiceResponse;
import io.grpc.reflection.v1alpha.ServerReflectionGrpc;
import io.grpc.reflection.v1alpha.ServerReflectionRequest;
import io.grpc.reflection.v1alpha.ServerReflectionResponse;
import io.grpc.reflection.v1alpha.ServiceResponse;
import io.grpc.stub.StreamObserver;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class GrpcControllerImplUtils {

    private final static Logger LOGGER = LogManager.getLogger();


    private GrpcControllerImplUtils() {
    }


    /**
     * Load the services supported by the server by a
     * non-blocking gRPC call.
     * <p>
     * onSuccessHandler/onErrorHandler will be called from
     * the <code>executor</code> thread.
     */
    public static AsyncTask loadSupportedServices(
            ManagedChannel channel,
            Executor executor,
            Consumer<Set<String>> onSuccessHandler,
            Consumer<Throwable> onErrorHandler) {

        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(executor);
        ValidationUtils.checkNull(onSuccessHandler);
        ValidationUtils.checkNull(onErrorHandler);

        // Binding the stub to the executor makes the observer callbacks, and so both handlers, run
        // on that executor's threads.
        ServerReflectionGrpc.ServerReflectionStub stub = ServerReflectionGrpc.newStub(channel).withExecutor(executor);

        // This single list-services request is the only message sent on the stream.
        ServerReflectionRequest request = ServerReflectionRequest.newBuilder().setListServices(".").build();

        class ResponseObserver implements StreamObserver<ServerReflectionResponse>, AsyncTask {

            /**
             * Set by the first stream event or by cancel; volatile so that a cancel made on
             * another thread is seen by callbacks running on the executor.
             */
            private volatile boolean done;

            @Override
            public void onNext(ServerReflectionResponse response) {
                if (!done) {
                    done = true;

                    // If parsing fails, or the success handler itself throws, the exception is
                    // passed to the error handler, so both handlers can run for one response.
                    try {
                        Set<String> supportedServices = parseListServicesResponse(response);
                        LOGGER.info("supported services: " + supportedServices);
                        onSuccessHandler.accept(supportedServices);
                    } catch (Exception e) {
                        onErrorHandler.accept(e);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                if (!done) {
                    done = true;
                    onErrorHandler.accept(t);
                }
            }

            /**
             * A stream that completes without any response is reported as an error, because the
             * caller expects a service set; after a response, done is already set and completion
             * is ignored.
             */
            @Override
            public void onCompleted() {
                if (!done) {
                    done = true;
                    onErrorHandler.accept(new RuntimeException("no response was received"));
                }
            }

            /**
             * Only sets the flag, so later events are dropped; the RPC stream itself is left to
             * finish.
             */
            @Override
            public void cancel() {
                done = true;
            }

            /**
             * Example: a response listing "a.Foo", "a.Foo" and "b.Bar" yields the set {a.Foo,
             * b.Bar}, since duplicates collapse; a response of another kind throws here and
             * reaches the error handler through onNext.
             */
            private Set<String> parseListServicesResponse(ServerReflectionResponse response) {
                ValidationUtils.checkNull(response);

                if (!response.hasListServicesResponse()) {
                    throw new RuntimeException("no ListServicesResponse");
                }

                ListServiceResponse listServiceResponse = response.getListServicesResponse();

                return listServiceResponse.getServiceList()
                        .stream()
                        .map(ServiceResponse::getName)
                        .collect(Collectors.toSet());
            }

        }

        ResponseObserver responseObserver = new ResponseObserver();

        StreamObserver<ServerReflectionRequest> requestObserver = stub.serverReflectionInfo(responseObserver);

        // The request is sent and the stream half-closed straight away, so the server sees exactly
        // one request; the reply arrives later on the executor.
        requestObserver.onNext(request);
        requestObserver.onCompleted();

        // Returning the observer as the AsyncTask handle lets the caller suppress the handlers
        // with cancel.
        return responseObserver;
    }

}
