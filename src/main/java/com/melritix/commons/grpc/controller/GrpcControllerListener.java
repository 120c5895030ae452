/*
 * Callback that receives each new GrpcControllerStatus when a controller's state changes.
 */
package com.melritix.commons.grpc.controller;

public interface GrpcControllerListener {

    void controllerStatusChanged(GrpcControllerStatus controllerStatus);

}
