/*
 * Serializable callback that receives RoutingDataEvent objects through dataFired.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.dto.routing.RoutingDataEvent;

import java.io.Serializable;

public interface RoutingDataListener extends Serializable {

    void dataFired(RoutingDataEvent event);

}
