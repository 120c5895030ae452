/*
 * Lists three direction choices, INPUT, OUTPUT and SEPARATED, as a serializable enum.
 */
package com.melritix.lanet.server.rest.qos;

import java.io.Serializable;

public enum InterfaceInOutSeparatedDirection implements Serializable {
    INPUT, OUTPUT, SEPARATED
}
