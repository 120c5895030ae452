package com.melritix.lanet.server.rest.responses.device;

/**
 * {@link ImportDevicesCsvSuccessResponse} or {@link ImportDevicesCsvFailureResponse}
 */
public interface ImportDevicesCsvResponse {
}
