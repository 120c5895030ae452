/*
 * Declares one operation that applies a list of property responses and may fail with IOException
 * or PropertyNotFoundException.
 */
package com.melritix.lanet.node.services;

import com.melritix.lanet.server.management.PropertyNotFoundException;
import com.melritix.lanet.server.rest.responses.ServerPropertyResponse;

import java.io.IOException;
import java.util.List;

public interface NodePropertiesService {

    /**
     * Updates properties
     *
     * @param properties the properties to update
     */
    void updateProperties(final List<ServerPropertyResponse> properties) throws IOException, PropertyNotFoundException;

}
