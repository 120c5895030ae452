package com.melritix.commons.log;

/**
 * Extremely simple logger interface used for optional/configurable logging. The simplicity of this
 * interface is intended to encourage defensive programming by minimizing the overhead of such logging.
 */
public interface MsgLogger {

    /**
     * Log the provided message using any formatting parameters specified.
     *
     * @param params Any formatting parameters used to format the log message.
     */
    public void log(Object... params);
}
