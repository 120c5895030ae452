package com.melritix.commons.grpc.controller;

import com.melritix.commons.util.ValidationUtils;

import io.grpc.Status;

public class GrpcControllerUtils {

    /**
     * Is the error/throwable an "UNIMPLEMENTED" gRPC error,
     * which indicates a service has not been implemented by
     * the server.
     */
    public static boolean isUnhandledServiceThrowable(Throwable t) {
        ValidationUtils.checkNull(t);

        // Looks up the gRPC status carried by the throwable or by one of its causes.
        Status status = Status.fromThrowable(t);

        return status.getCode() == Status.Code.UNIMPLEMENTED;
    }

}
