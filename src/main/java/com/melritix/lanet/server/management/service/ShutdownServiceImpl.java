/*
 * Provides two shutdown paths. Both first send an immediate warning advisory with the caller's
 * message to all users. shutdown then stops the network node after the given delay on a one-off
 * scheduler thread and exits the JVM with status 0. shutdownOrKill instead hands
 * LiveActionServerMain.stop to ThreadManagement.performInThread under a fixed name, with no delay.
 */
package com.melritix.lanet.server.management.service;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.core.node.NetworkNodeException;
import com.melritix.lanet.server.main.LiveActionServerMain;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownServiceImpl implements ShutdownService {

    private final AdvisoryManager advisoryManager;
    private final NetworkNode networkNode;

    private static final Logger LOGGER = LogManager.getLogger();

    public ShutdownServiceImpl(AdvisoryManager advisoryManager, NetworkNode networkNode) {
        ValidationUtils.checkNull(advisoryManager);
        ValidationUtils.checkNull(networkNode);
        this.advisoryManager = advisoryManager;
        this.networkNode = networkNode;
    }

    @Override
    public void shutdown(String message, long delay, TimeUnit timeUnit) {

        AdvisoryParams params = new AdvisoryParams(DeliveryMode.IMMEDIATE, 0L, Severity.WARNING, "Shutdown Warning", message, null, null);
        // The advisory is sent on the calling thread before anything is scheduled, so users get
        // the warning even when the delay is zero.
        advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Runnable shutdownTask = new Runnable() {
            @Override
            public void run() {
                // If stopping the node throws NetworkNodeException, the error is logged and
                // System.exit is never reached, so the process keeps running.
                try {
                    networkNode.stop();
                    LOGGER.info("END ##############################################################");
                    System.exit(0);
                } catch (NetworkNodeException e) {
                    LOGGER.error("", e);
                }
            }
        };

        executor.schedule(shutdownTask, delay, timeUnit);
        // shutdown() refuses new tasks but, under the executor's default policy, still runs the
        // already scheduled delayed task. The executor's thread can then end after the task
        // instead of staying alive.
        executor.shutdown();
    }


    @Override
    public void shutdownOrKill(String message) {
        AdvisoryParams params = new AdvisoryParams(DeliveryMode.IMMEDIATE, 0L, Severity.WARNING, "Shutdown Warning", message, null, null);
        advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());

        // The stop call gets an empty string argument and none of the NetworkNodeException
        // handling used by shutdown.
        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                LiveActionServerMain.stop("");
            }
        }, "ShutdownService.shutdownTask");

    }
}
