package com.melritix.lanet.commons.core.discovery.model;

import java.io.Serializable;

/**
 *
 * This enum indicates general configuration status of LiveFlow
 *
 */
public enum ConfigurationState implements Serializable {

    /**
     * withDeviceConfig sets only CONFIGURED or NOT_CONFIGURED for the mediatrace state.
     */
    UNKNOWN, CONFIGURED, NOT_CONFIGURED, CONFIGURE, REMOVE_CONFIGURATION
}
