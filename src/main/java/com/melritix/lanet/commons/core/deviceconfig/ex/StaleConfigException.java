package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Thrown when a config update is based on stale data.
 */
public class StaleConfigException extends Exception {
    /**
     * This is checked and separate from ConfigureException; updateConfig declares it beside the
     * configure exceptions.
     */
    public StaleConfigException() {
    }

    public StaleConfigException(String msg) {
        super(msg);
    }
    
    public StaleConfigException(Throwable cause) {
        super(cause);
    }

    public StaleConfigException(String s, Throwable t) {
        super(s, t);
    }
}
