/*
 * Marker for serializable results that declares no members of its own.
 */
package com.melritix.lanet.commons.remote.request;

import java.io.Serializable;

public interface Result extends Serializable {
}
