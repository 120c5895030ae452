package com.melritix.commons.grpc.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Status;

import org.junit.jupiter.api.Test;

class GrpcControllerUtilsTest {

    @Test
    void unimplementedWithDescriptionIsUnhandledService() {
        // A server reports an unknown method as UNIMPLEMENTED with a description, a new Status.
        assertTrue(GrpcControllerUtils.isUnhandledServiceThrowable(
                Status.UNIMPLEMENTED.withDescription("Method not found: a.B/c").asRuntimeException()));
    }
}
