/*
 * Wraps another FlowStore so that each batch of packets is stamped with one current time before it
 * is inserted. insertPackets wraps the batch in an InsertTask, hands it to a pipeline whose queue
 * holds QUEUE_SIZE tasks, and blocks the calling thread. The pipeline runs the timestamp stage and
 * then the insert stage on the task. The insert stage records any exception on the task and counts
 * down its latch, so the caller wakes and rethrows that error itself. close shuts the pipeline
 * down before closing the wrapped store.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.lanet.commons.core.time.FastSystemTimeStampGenerator;
import com.melritix.lanet.commons.core.time.TimeStampGenerator;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class InsertTimestampingFlowStore extends AbstractDelegatingFlowStore {
    private static final int QUEUE_SIZE = 1024;

    private final Pipeline<InsertTask> insertPipeline;

    public InsertTimestampingFlowStore(FlowStore flowStore) {
        super(flowStore);

        // Stages run in the order they are added, so the delegate receives packets already
        // restamped with the pipeline's time, not the time the caller set.
        insertPipeline = Pipeline.<InsertTask>start()
                .setName("InsertTimestampingFlowStore.InsertPipeline")
                .queue(QUEUE_SIZE)
                .forEach(new TimeStampProcessor(new FastSystemTimeStampGenerator()))
                .forEach(new InsertProcessor(flowStore))
                .create();
    }

    @Override
    public void insertPackets(List<RawFlowPacket> packets,
                              ExporterPacketErrorHandler packetErrorHandler) throws FlowStoreException {
        // An empty batch returns at once without touching the pipeline or the wrapped store.
        if (!packets.isEmpty()) {
            InsertTask task = new InsertTask(packets, packetErrorHandler);
            try {
                insertPipeline.accept(task);
                task.awaitDone();
            } catch (IllegalStateException ise) {
                // Any IllegalStateException from handing over or waiting is rethrown with the
                // message that the store is closed, keeping the original as its cause.
                throw new IllegalStateException("flow store is closed", ise);
            }
            // This runs on the caller's thread after the latch opens. Only a FlowStoreException or
            // an unchecked exception is rethrown from here.
            task.rethrowError();
        }
    }

    @Override
    public void close() {
        insertPipeline.shutdownAndWait();

        flowStore.close();
    }

    private static class InsertTask {
        /**
         * One-shot latch that the insert stage opens whether insertion succeeds or fails, which
         * releases the waiting caller.
         */
        private final CountDownLatch doneLatch = new CountDownLatch(1);
        /**
         * Not final because timestamp replaces the list. RawFlowPacket is immutable, so a new list
         * of restamped copies is built.
         */
        private List<RawFlowPacket> packets;
        private final ExporterPacketErrorHandler packetErrorHandler;
        /**
         * Volatile because the exception is written on the pipeline thread and read by the caller
         * after awaitDone.
         */
        private volatile Exception error;

        public InsertTask(List<RawFlowPacket> packets,
                          ExporterPacketErrorHandler packetErrorHandler) {
            if (packets == null) {
                throw new IllegalArgumentException("packets is null");
            }
            this.packets = packets;
            this.packetErrorHandler = packetErrorHandler;
        }

        public void timestamp(TimeStampGenerator timeStamper) {
            // The time is read once and applied to every packet, so a batch of three packets all
            // get the same time T.
            long time = timeStamper.getCurrentTime();

            List<RawFlowPacket> processed = new ArrayList<>(packets.size());
            for (RawFlowPacket packet : packets) {
                processed.add(packet.setTimeMillis(time));
            }
            packets = processed;
        }

        public void insert(FlowStore flowStore) throws Exception {
            try {
                flowStore.insertPackets(packets, packetErrorHandler);
            } catch (Exception e) {
                // The exception is stored before it is rethrown so the caller can report it. The
                // rethrow also passes it up to the pipeline stage.
                error = e;
                throw e;
            } finally {
                doneLatch.countDown();
            }
        }

        public void awaitDone() {
            // Waiting ignores interruption, so the caller stays blocked until the insert stage has
            // opened the latch.
            ThreadUtils.awaitUninterruptibly(doneLatch);
        }

        private void rethrowError() throws FlowStoreException {
            if (error instanceof FlowStoreException) {
                throw (FlowStoreException) error;
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
        }
    }

    private static class TimeStampProcessor implements Consumer<InsertTask> {
        private final TimeStampGenerator timeStamper;

        public TimeStampProcessor(TimeStampGenerator timeStamper) {
            if (timeStamper == null) {
                throw new IllegalArgumentException("timeStamper is null");
            }
            this.timeStamper = timeStamper;
        }

        @Override
        public void accept(InsertTask task) {
            try {
                task.timestamp(this.timeStamper);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
        }
    }

    private static class InsertProcessor implements Consumer<InsertTask> {
        private final FlowStore flowStore;

        public InsertProcessor(FlowStore flowStore) {
            if (flowStore == null) {
                throw new IllegalArgumentException("flowStore is null");
            }
            this.flowStore = flowStore;
        }

        @Override
        public void accept(InsertTask task) {
            try {
                task.insert(this.flowStore);
            } catch (Exception e) {
                // Consumer.accept cannot throw checked exceptions, so the failure is wrapped here.
                // The caller still gets the original from the task's error field.
                throw new RuntimeException("", e);
            }
        }
    }
}
