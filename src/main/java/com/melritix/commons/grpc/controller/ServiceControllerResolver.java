package com.melritix.commons.grpc.controller;

import java.util.List;
import java.util.Set;

/**
 * Maps the requested service names to the factories of the controllers that handle them.
 */
public interface ServiceControllerResolver {

    // Return the list of required service controllers for the requested services.
    // The result isn't ordered in any special way.
    //
    // An UnsupportedServicesException will be thrown if services are required
    // but unsupported.
    List<ServiceControllerFactory> resolve(Set<String> serviceNames) throws UnsupportedServicesException;

}
