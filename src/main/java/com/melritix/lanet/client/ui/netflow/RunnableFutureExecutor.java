package com.melritix.lanet.client.ui.netflow;

import com.melritix.lanet.client.core.netflow.command.system.AbstractRunnableFutureExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunnableFutureExecutor extends AbstractRunnableFutureExecutor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Enforce the use of the newInstance methods to more clearly communicate the intention
     */
    protected RunnableFutureExecutor(final String taskName, final boolean trackStatistics) {
        super(taskName, trackStatistics);
    }

    public static RunnableFutureExecutor newInstance(final String taskName) {
        // Regular instances do not track statistics; only newTestInstance turns statistics
        // tracking on, for testing and debugging.
        return new RunnableFutureExecutor(taskName, false);
    }

    /**
     * @param taskName the name of the task for testing and debugging
     */
    public static RunnableFutureExecutor newTestInstance(final String taskName) {
        return new RunnableFutureExecutor(taskName, true);
    }
}
