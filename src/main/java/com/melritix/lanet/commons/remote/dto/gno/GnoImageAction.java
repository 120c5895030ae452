/*
 * Enum with exactly two constants, ADD and REMOVE.
 */
package com.melritix.lanet.commons.remote.dto.gno;

public enum GnoImageAction {
    ADD,
    REMOVE
}
