/*
 * Carries out shutdown commands for a node. Each call first sends a warning advisory to all users
 * when an advisory forwarder is present, then calls LiveActionNodeMain.requestShutdown off the
 * caller's thread. shutdown() schedules that call after the given delay on a new single-thread
 * scheduled executor. shutdownOrKill() hands it to ThreadManagement to run in a named thread right
 * away.
 */
package com.melritix.lanet.node.container;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.node.main.LiveActionNodeMain;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * When the Node receives a command to shut down, a warning advisory is sent and a node shutdown
 * is requested, either after the given delay or right away in a separate thread.
 */
public class NodeShutdownServiceImpl implements ShutdownService {

    //--------------------------------------------------------------------------------------------------------
    // instance fields
    //--------------------------------------------------------------------------------------------------------

    private final NodeId nodeId;
    /**
     * Appears in the advisory title; through String.format, a null name prints as "null".
     */
    private final String nodeName;
    /**
     * May be null, in which case every shutdown proceeds without an advisory.
     */
    private final AdvisoryForwarder advisoryForwarder;

    //--------------------------------------------------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------------------------------------------------

    public NodeShutdownServiceImpl(final NodeId nodeId, final String nodeName, final AdvisoryForwarder advisoryForwarder) {
        // Only nodeId is validated; nodeName and advisoryForwarder are stored even when null.
        ValidationUtils.checkNull(nodeId, "nodeId cannot be null");
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.advisoryForwarder = advisoryForwarder;
    }

    //--------------------------------------------------------------------------------------------------------
    // ShutdownService interface methods
    //--------------------------------------------------------------------------------------------------------

    @Override
    public void shutdown(final String message, final long delay, final TimeUnit timeUnit) {
        // The advisory is sent before the task is scheduled, so users are warned at the start of
        // the delay, not when the shutdown happens.
        sendShutdownAdvisory(message);
        // A new executor is created on each call, so two calls schedule two independent shutdown
        // requests.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Runnable shutdownTask = new Runnable() {
            @Override
            public void run() {
                LiveActionNodeMain.requestShutdown();
            }
        };
        // For example, a delay of 30 with SECONDS runs requestShutdown about 30 seconds later; a
        // zero or negative delay runs it as soon as the executor thread can.
        executor.schedule(shutdownTask, delay, timeUnit);
    }

    @Override
    public void shutdownOrKill(final String message) {
        // Same warning as shutdown(), but with no delay; the request goes to
        // ThreadManagement.performInThread under the thread name below.
        sendShutdownAdvisory(message);
        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                LiveActionNodeMain.requestShutdown();
            }
        }, "NodeShutdownServiceImpl.shutdownTask");
    }

    //--------------------------------------------------------------------------------------------------------
    // private instance methods
    //--------------------------------------------------------------------------------------------------------

    private void sendShutdownAdvisory(final String message) {
        // Without a forwarder nothing is sent, and the shutdown still goes ahead.
        if (advisoryForwarder != null) {
            // IMMEDIATE delivery with WARNING severity; for a node named edge1 the title reads
            // "Node Shutting Down [edge1]", and a null message becomes an empty body.
            AdvisoryParams params = new AdvisoryParams(DeliveryMode.IMMEDIATE,
                                                       0L,
                                                       Severity.WARNING,
                                                       String.format("Node Shutting Down [%s]", nodeName),
                                                       message != null ? message : "",
                                                       null,
                                                       this.nodeId);
            // Addressed to every user, not to a single recipient.
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
        }
    }
}
