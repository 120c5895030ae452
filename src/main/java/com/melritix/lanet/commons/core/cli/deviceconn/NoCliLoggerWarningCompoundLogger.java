package com.melritix.lanet.commons.core.cli.deviceconn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A compound CLI logger that warns about each command sent while it has no CLI logger, so that
 * commands that reach no CLI log can be found; see {@link CliDebugLogging}.
 */
public class NoCliLoggerWarningCompoundLogger extends CompoundCliLogger {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void logSend(String message, boolean monitorOnly) {
        if (!hasCliLoggers()) {
            LOGGER.warn("CLI command sent with no CLI logger attached: {}", message, new Throwable("sent from"));
        }
        super.logSend(message, monitorOnly);
    }
}
