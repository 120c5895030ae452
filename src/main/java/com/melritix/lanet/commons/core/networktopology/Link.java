/*
 * Marker type with no methods beyond Serializable; NetworkLink implements it.
 */
package com.melritix.lanet.commons.core.networktopology;

import java.io.Serializable;

public interface Link extends Serializable {

}
