/*
 * Collects exchanges from Camel and hands them to per-stream processors. process() counts each
 * exchange and puts it on a queue bounded at 50. A task started in the constructor takes exchanges
 * off one at a time and uncounts them. A separate counter maps the backlog to OK, WARNING or
 * CRITICAL. Status listeners are notified only when that level changes. Stream ids come from an
 * atomic counter and key the processor map, which can be changed from any thread while the task
 * reads it.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.lanet.commons.core.camel.util.CamelUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
    Routes each received exchange to the processors of all stream IDs
    listed in its stream id header. Exchanges are queued and handled by
    a single background task.
*/

@ThreadSafe
public class ClientStreamReceiver implements Processor {
    private static final boolean DEBUG = false;
    private static final String STREAM_ID_HEADER = "StreamId";
    private static final int WARNING_QUEUE_SIZE = 10;
    private static final int CRITICAL_QUEUE_SIZE = 20;
    private static final int MAX_QUEUE_SIZE = 50;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Ids start at 0 and only grow, so a removed id is never handed out again.
     */
    private final AtomicInteger nextStreamId = new AtomicInteger();
    private final EventDispatcher<ClientStreamReceiverStatusListener> eventDispatcher = EventDispatcher.makeDispatcher(ClientStreamReceiverStatusListener.class);
    private final AtomicInteger processorCount = new AtomicInteger();
    private final Map<Integer, Processor> processorMap = new ConcurrentHashMap<>();
    private final BlockingQueue<Exchange> exchangeQueue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);
    /**
     * Kept apart from the queue because it is raised before the put. It therefore also counts
     * callers still waiting to insert and can exceed the queue's contents.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    /**
     * Read and written only inside updateStatus, which is called only from the two synchronized
     * methods.
     */
    @GuardedBy("this")
    private ClientStreamReceiverStatus status = ClientStreamReceiverStatus.OK;

    public ClientStreamReceiver() {
        // Each instance starts its own drain task, which runs for as long as the process does.
        ThreadManagement.performInThread(new ExchangeProcessorTask(), "ClientStreamReceiver.ExchangeProcessorTask");
    }

    public int addStreamProcessor(Processor processor) {
        if (processor == null) {
            throw new IllegalArgumentException("processor is null");
        }

        int streamId = nextStreamId.getAndIncrement();
        processorMap.put(streamId, processor);
        return streamId;
    }

    public void removeStreamProcessor(int streamId) {
        processorMap.remove(streamId);
    }

    public void addClientStreamReceiverStatusListener(ClientStreamReceiverStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.addListener(listener);
    }

    public void removeClientStreamReceiverStatusListener(ClientStreamReceiverStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.removeListener(listener);
    }

    /**
     * Synchronized so that the counter change and the status comparison happen together, and
     * concurrent callers cannot publish transitions out of order.
     */
    private synchronized void messageEnqueued() {
        updateStatus(queueSize.incrementAndGet());
    }

    private synchronized void messageDequeued() {
        updateStatus(queueSize.decrementAndGet());
    }

    /**
     * Example: sizes 0 to 9 give OK, 10 to 19 give WARNING, and 20 and above give CRITICAL. Going
     * from 9 to 10 emits WARNING, while going from 10 to 11 emits nothing.
     */
    private void updateStatus(int queueSize) {
        // A negative size is only logged and then falls through to OK.
        if (queueSize < 0) {
            LOGGER.warn("invalid queue size: " + queueSize);
        }

        ClientStreamReceiverStatus status;

        if (queueSize >= CRITICAL_QUEUE_SIZE) {
            status = ClientStreamReceiverStatus.CRITICAL;
        } else if (queueSize >= WARNING_QUEUE_SIZE) {
            status = ClientStreamReceiverStatus.WARNING;
        } else {
            status = ClientStreamReceiverStatus.OK;
        }

        if (this.status != status) {
            this.status = status;
            // Dispatched while the receiver's monitor is held.
            eventDispatcher.getDispatchingProxy().clientStreamReceiverStatusEvent(new ClientStreamReceiverStatusEvent(status));
        }
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        // A null exchange is dropped without being counted or logged.
        if (exchange != null) {
            try {
                // The counter is raised before the put. If the put throws, the catch lowers it
                // again so the status does not drift, and the error is logged rather than rethrown
                // to the route.
                messageEnqueued();
                ThreadUtils.putUninterruptibly(exchangeQueue, exchange);
            } catch (Throwable e) {
                LOGGER.error("exception in client stream receiver", e);
                messageDequeued();
            }
        }
    }

    private void processExchange(Exchange exchange) {
        Message in = exchange.getIn();
        // The header holds several ids, which are decoded by CamelUtils.decodeInts.
        String streamIdsString = in.getHeader(STREAM_ID_HEADER, String.class);

        if (streamIdsString == null) {
            LOGGER.warn("missing stream id header");
        } else {
            List<Integer> streamIds = CamelUtils.decodeInts(streamIdsString);

            for (Integer streamId : streamIds) {
                Processor processor = processorMap.get(streamId);
                // An id with no processor, for example one already removed, is logged and skipped.
                // The remaining ids are still delivered.
                if (processor == null) {
                    LOGGER.error("no processor for stream id: " + streamId);
                } else {
                    try {
                        // each processor gets its own copy of the exchange
                        Exchange exchangeCopy = exchange.copy();
                        // A failure in one processor is logged and does not stop delivery to the
                        // remaining ids.
                        processor.process(exchangeCopy);
                    } catch (Throwable e) {
                        LOGGER.error("exception in client stream processor", e);
                    }
                }
            }
        }
    }

    private class ExchangeProcessorTask implements Runnable {
        @Override
        public void run() {
            // The loop has no exit, and the catch keeps the task alive after any error.
            for (;;) {
                try {
                    Exchange exchange = ThreadUtils.takeUninterruptibly(exchangeQueue);
                    // The count is lowered as soon as the exchange is taken, so the status
                    // reflects waiting exchanges and not the one being processed.
                    messageDequeued();
                    processExchange(exchange);
                } catch (Throwable e) {
                    LOGGER.error("exception in client stream processor", e);
                }
            }
        }
    }
}
