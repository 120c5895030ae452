/*
 * Serializable marker type for results; it declares no methods.
 */
package com.melritix.lanet.commons.core.tech.nodedistro;

import java.io.Serializable;

public interface NodeResult extends Serializable {
}
