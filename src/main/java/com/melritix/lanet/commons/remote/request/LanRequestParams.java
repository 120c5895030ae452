/*
 * Serializable marker type implemented by the LAN job parameter classes.
 */
package com.melritix.lanet.commons.remote.request;

import java.io.Serializable;

public interface LanRequestParams extends Serializable {

}
