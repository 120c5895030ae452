package com.melritix.lanet.server.poller.poller.custom;

/**
 * An exception thrown by {@link CustomOidPollingConfigurationManager} if unable to update configuration information.
 */
public class CustomOidPollingConfigurationException extends Exception {

    /**
     * This is package-private, so only code in this package can construct it.
     */
    CustomOidPollingConfigurationException(String message) {
        super(message);
    }
}
