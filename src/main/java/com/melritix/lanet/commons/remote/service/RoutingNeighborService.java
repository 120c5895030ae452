/*
 * Serializable service with add and remove calls for RoutingDataListener instances, plus an
 * argument-free fireState call.
 */
package com.melritix.lanet.commons.remote.service;

import java.io.Serializable;

public interface RoutingNeighborService extends Serializable {

    void addListener(RoutingDataListener listener);

    void removeListener(RoutingDataListener listener);

    void fireState();
}
