/*
 * Marker for serializable routing results that declares no members of its own.
 */
package com.melritix.lanet.commons.remote.request;

import java.io.Serializable;

public interface RoutingResult extends Serializable {
}
