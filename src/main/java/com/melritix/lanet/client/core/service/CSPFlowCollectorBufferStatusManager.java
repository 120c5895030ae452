/*
 * Tracks the flow collector buffer status pushed by a remote service, relays it to local listeners
 * and limits how often overflows are logged. The constructor registers a stream with the remote
 * service and schedules a task on the shared scheduled executor every five minutes. Each incoming
 * status is stored in netflowStatus, and an OVERFLOW overall status raises the logOverflows flag.
 * The periodic task clears the flag and logs the latest stored status, so each run writes at most
 * one warning however many overflows arrived.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerServiceAsync;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPFlowCollectorBufferStatusManager implements FlowCollectorBufferStatusManagerService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Null until the first event; volatile so that the logging task and addListener read the
     * newest status written by the processor.
     */
    private volatile FlowCollectorBufferOverflowStats netflowStatus;

    private final ClientStreamListenerList<FlowCollectorBufferStatusListener> streamListeners;
    private final FlowCollectorBufferStatusManagerServiceAsync service;
    private final NodeManager nodeManager;
    private final ScheduledExecutorService overflowLoggingExecutor;

    /**
     * Set by the processor on any OVERFLOW status and cleared by the logging task.
     */
    private final AtomicBoolean logOverflows = new AtomicBoolean(false);

    private List<FlowCollectorBufferStatusListener> listeners = new ArrayList<FlowCollectorBufferStatusListener>();
    private FlowCollectorBufferStatusListener processor;
    private ClientStreamListenerList.ListenerStream<FlowCollectorBufferStatusListener> stream;

    public CSPFlowCollectorBufferStatusManager(FlowCollectorBufferStatusManagerServiceAsync service, ClientStreamReceiver receiver, CamelContext context, NodeManager nodeManager) {
        streamListeners = new ClientStreamListenerList<FlowCollectorBufferStatusListener>(receiver, context, FlowCollectorBufferStatusListener.class);
        this.service = service;

        processor = new FlowCollectorBufferStatusProcessor();
        // The processor is replaced by its async().onEdt() proxy before the stream is created, so
        // the stream calls the proxy.
        processor = ExecutorProxy.wrap(processor).async().onEdt();
        this.stream = streamListeners.createListenerStream(processor);
        this.service.addListener(stream.getStreamToken(), null);

        this.nodeManager = nodeManager;
        this.overflowLoggingExecutor = ThreadManagement.getSharedScheduledExecutorService();
        // The first run comes five minutes after construction, then one run every five minutes.
        this.overflowLoggingExecutor.scheduleAtFixedRate(getOverflowLoggingRunnable(), 5, 5, TimeUnit.MINUTES);
    }

    private Runnable getOverflowLoggingRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (logOverflows.get()) {
                    // The flag is cleared before logging, so an overflow arriving while the
                    // message is built raises it again for the next run. The logged status is the
                    // latest one, which may be newer than the overflow that set the flag.
                    logOverflows.set(false);
                    FlowCollectorBufferOverflowStats status = netflowStatus;
                    String message = NFUtils.getFlowBufferOverflowStatsLogString(nodeManager, status);
                    LOGGER.warn(message);
                }
            }
        };
    }

    @Override
    public void addListener(FlowCollectorBufferStatusListener listener) {
        listeners.add(listener);
        // A new listener gets the last known status at once, on the caller's thread; before the
        // first event it gets nothing.
        if (netflowStatus != null) {
            listener.netFlowStatusChanged(netflowStatus);
        }
    }

    @Override
    public void removeListener(FlowCollectorBufferStatusListener listener) {
        listeners.remove(listener);
    }

    private class FlowCollectorBufferStatusProcessor implements FlowCollectorBufferStatusListener {

        @Override
        public void netFlowStatusChanged(FlowCollectorBufferOverflowStats netflowStatus) {
            CSPFlowCollectorBufferStatusManager.this.netflowStatus = netflowStatus;

            if (netflowStatus.getOverallStatus() == FlowCollectorBufferStatus.OVERFLOW) {
                logOverflows.set(true);
            }

            // Every listener receives the same status object that was just stored in the field.
            for (FlowCollectorBufferStatusListener listener : listeners) {
                listener.netFlowStatusChanged(netflowStatus);
            }
        }
    }

}
