/*
 * States that SetupEngine.getEngineStatus can report: not initialised, three error kinds, or OK.
 */
package com.melritix.lanet.commons.core.setup;

public enum EngineStatus {
    NOT_INITIALIZED,
    CONFIG_ERROR,
    CONNECTION_ERROR,
    INVALID_OBJECT_OID,
    OK,
    ;
}
