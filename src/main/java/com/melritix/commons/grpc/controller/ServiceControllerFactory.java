package com.melritix.commons.grpc.controller;

import java.util.List;

public interface ServiceControllerFactory {

    // Return a list of services which are absolutely required by this controller.
    List<String> getRequiredServiceNames();


    /**
     * Builds the controller that relies on the services named above.
     */
    ServiceController create();

}
