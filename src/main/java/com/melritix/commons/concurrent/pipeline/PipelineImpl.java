/*
 * Builds and runs a linear chain of processing stages that push each accepted value through map,
 * flat-map, filter, batching and queue steps. Builders form a singly linked chain from the first
 * builder, and create() walks that chain from the start to build the matching Node objects back to
 * front, pruning batch or queue stages with nothing after them. The first node is then wrapped in
 * a start node chosen by the noShutdown and notThreadSafe flags, which guards calls and shutdown
 * state. Queue nodes hand values to their own threads, and shutdown travels down the chain,
 * through a null sentinel at each shutdown-capable queue, while waitForShutdown waits on each
 * stage in turn.
 */
package com.melritix.commons.concurrent.pipeline;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only the wrapped first node, so every public call is a thin delegation into the node
 * chain.
 */
final class PipelineImpl<I> implements Pipeline<I> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by all pipelines so default names count up across the process: Pipeline1, Pipeline2
     * and so on.
     */
    private static final AtomicInteger NEXT_PIPELINE_ID = new AtomicInteger(1);

    private final Node<I> firstNode;

    private PipelineImpl(Node<I> firstNode) {
        ValidationUtils.checkNull(firstNode);

        this.firstNode = firstNode;
    }

    /**
     * Entry point for a fresh chain; the returned builder is the chain's first builder with node
     * id 0.
     */
    static <I> PipelineBuilder<I> start() {
        return new PipelineBuilderImpl<>();
    }

    @Override
    public List<QueueInfo> getQueueInfos() {
        // Each queue node adds its own entry and then recurses downstream, so entries come out in
        // pipeline order from first queue to last.
        List<QueueInfo> queueInfos = new ArrayList<>();
        firstNode.getQueueInfos(queueInfos);
        return queueInfos;
    }

    @Override
    public void accept(I value) {
        // Null is rejected here because inside the chain null means "drop this value" for map
        // nodes and "stop" for the shutdown queue sentinel.
        ValidationUtils.checkNull(value);
        firstNode.process(value);
    }

    @Override
    public void shutdown() {
        firstNode.shutdown();
    }

    @Override
    public void shutdownAndWait() {
        // Shutdown is requested first so that queue threads can drain and pass the shutdown on;
        // waiting before requesting would never return.
        firstNode.shutdown();
        firstNode.waitForShutdown();
    }

    /**
     * IDENTITY_FINISH makes the finisher an identity cast, so the accumulated ArrayList itself is
     * sent downstream; the combiner is never called here because the nodes only use supplier,
     * accumulator and finisher.
     */
    private static <E> Collector<E, List<E>, List<E>> listCollector() {
        return Collector.of(
            ArrayList::new,
            List::add,
            (left, right) -> {
                left.addAll(right);
                return left;
            },
            Collector.Characteristics.IDENTITY_FINISH
        );
    }

    private static abstract class AbstractBuilder<I, N, O extends Object> implements Builder<I, O> {

        /**
         * Null only on the PipelineBuilderImpl itself, which the constructor enforces, so
         * getFirstBuilder can fall back to this.
         */
        private final PipelineBuilderImpl<I> firstBuilder;
        /**
         * Copied into each following builder when it is added, so a name given by setName reaches
         * only stages added after that call.
         */
        protected String pipelineName;
        protected final int nodeId;
        protected AbstractBuilder<I, O, ? extends Object> nextBuilder;
        /**
         * Set once createNode has run, which makes a second create() on any builder of the same
         * chain throw instead of building duplicate nodes and threads.
         */
        private boolean created;

        public AbstractBuilder(String pipelineName, int nodeId, PipelineBuilderImpl<I> firstBuilder) {
            ValidationUtils.checkNull(pipelineName);
            if (firstBuilder == null && !(this instanceof PipelineBuilderImpl)) {
                throw new IllegalArgumentException("firstBuilder may only be null for PipelineBuilderImpl");
            }

            this.pipelineName = pipelineName;
            this.nodeId = nodeId;
            this.firstBuilder = firstBuilder;
        }

        protected PipelineBuilderImpl<I> getFirstBuilder() {
            // Every later builder points at the same first builder, so create() and the noShutdown
            // flag always resolve to the start of the chain.
            return (firstBuilder != null ? firstBuilder : (PipelineBuilderImpl<I>) this);
        }

        @Override
        public <O2> NodeBuilder<I, O2> map(Function<? super O, O2> mapper) {
            ValidationUtils.checkNull(mapper);
            // A builder accepts only one next stage; adding a second to the same builder throws
            // rather than forking the chain.
            if (nextBuilder != null) {
                throw new IllegalStateException("the next pipeline component is already defined");
            }

            // Node ids grow by one per stage, e.g. start 0, then map 1, then a queue 2, which
            // gives that queue the default name Queue2.
            MapBuilderImpl<I, O, O2> nextBuilder = new MapBuilderImpl<>(pipelineName, nodeId+1, getFirstBuilder(), mapper);
            this.nextBuilder = nextBuilder;

            return nextBuilder;
        }

        @Override
        public <O2> NodeBuilder<I, O2> flatMap(Function<? super O, ? extends Iterable<O2>> mapper) {
            ValidationUtils.checkNull(mapper);
            if (nextBuilder != null) {
                throw new IllegalStateException("the next pipeline component is already defined");
            }

            FlatMapBuilderImpl<I, O, O2> nextBuilder = new FlatMapBuilderImpl<>(pipelineName, nodeId+1, getFirstBuilder(), mapper);
            this.nextBuilder = nextBuilder;

            return nextBuilder;
        }

        @Override
        public NodeBuilder<I, O> forEach(Consumer<? super O> action) {
            ValidationUtils.checkNull(action);

            // Implemented as a map that returns its input unchanged, so values flow on after the
            // action; a throwing action is logged and the value still continues.
            return map(input -> {
                try {
                    action.accept(input);
                } catch (Throwable t) {
                    LOGGER.error("exception in mapper function", t);
                }
                return input;
            });
        }

        @Override
        public NodeBuilder<I, O> filter(Predicate<? super O> predicate) {
            ValidationUtils.checkNull(predicate);

            // Rejected values become null, which MapNode treats as dropped; an exception in the
            // predicate also drops the value after logging it.
            return map(input -> {
                try {
                    if (predicate.test(input)) {
                        return input;
                    } else {
                        return null;
                    }
                } catch (Throwable t) {
                    LOGGER.error("exception in mapper function", t);
                    return null;
                }
            });
        }

        @Override
        public <A, O2> NodeBuilder<I, O2> collect(
            Supplier<A> supplier,
            BiConsumer<A, ? super O> accumulator,
            Function<A, O2> finisher,
            Predicate<A> terminateBatch
        ) {
            ValidationUtils.checkNull(supplier);
            ValidationUtils.checkNull(accumulator);
            ValidationUtils.checkNull(finisher);
            ValidationUtils.checkNull(terminateBatch);
            if (nextBuilder != null) {
                throw new IllegalStateException("the next pipeline component is already defined");
            }

            CollectorBuilderImpl<I, O, A, O2> nextBuilder = new CollectorBuilderImpl<>(pipelineName, nodeId+1, getFirstBuilder(), supplier, accumulator, finisher, terminateBatch);
            this.nextBuilder = nextBuilder;

            return nextBuilder;
        }

        @Override
        public <A, O2> NodeBuilder<I, O2> collect(
            Collector<? super O, A, O2> collector,
            Predicate<A> terminateBatch
        ) {
            ValidationUtils.checkNull(collector);
            ValidationUtils.checkNull(terminateBatch);

            // Only supplier, accumulator and finisher are taken from the Collector; its combiner
            // and characteristics play no part.
            return collect(collector.supplier(), collector.accumulator(), collector.finisher(), terminateBatch);
        }

        @Override
        public <A, O2> NodeBuilder<I, O2> collectWithTimer(
            Supplier<A> supplier,
            BiConsumer<A, ? super O> accumulator,
            Function<A, O2> finisher,
            Predicate<A> terminateBatch,
            long batchTimeMillis
        ) {
            ValidationUtils.checkNull(supplier);
            ValidationUtils.checkNull(accumulator);
            ValidationUtils.checkNull(finisher);
            ValidationUtils.checkNull(terminateBatch);
            if (nextBuilder != null) {
                throw new IllegalStateException("the next pipeline component is already defined");
            }

            TimedCollectorBuilderImpl<I, O, A, O2> nextBuilder = new TimedCollectorBuilderImpl<>(pipelineName, nodeId+1, getFirstBuilder(), supplier, accumulator, finisher, terminateBatch, batchTimeMillis);
            this.nextBuilder = nextBuilder;

            return nextBuilder;
        }

        @Override
        public <A, O2> NodeBuilder<I, O2> collectWithTimer(
            Collector<? super O,A,O2> collector,
            Predicate<A> terminateBatch,
            long batchTimeMillis
        ) {
            ValidationUtils.checkNull(collector);
            ValidationUtils.checkNull(terminateBatch);

            return collectWithTimer(collector.supplier(), collector.accumulator(), collector.finisher(), terminateBatch, batchTimeMillis);
        }

        @Override
        public NodeBuilder<I, List<O>> toListBySize(int size) {
            // The batch is released as soon as it holds size elements; with size 3 the third value
            // releases a list of three and the fourth starts a new list.
            Predicate<List<O>> terminateBatch = (list) -> { return (list.size() >= size); };

            return collect(listCollector(), terminateBatch);
        }

        @Override
        public NodeBuilder<I, List<O>> toListByTime(long timeMillis) {
            // The predicate is always false, so only the timer ever releases a batch here.
            return collectWithTimer(listCollector(),  (list) -> { return false; }, timeMillis);
        }

        @Override
        public NodeBuilder<I, List<O>> toListBySizeOrTime(int size, long timeMillis) {
            // Whichever comes first releases the batch: reaching size elements or timeMillis after
            // the batch's first element.
            Predicate<List<O>> terminateBatch = (list) -> { return (list.size() >= size); };

            return collectWithTimer(listCollector(),  terminateBatch, timeMillis);
        }

        @Override
        public QueueBuilder<I, O> queue(int queueCapacity) {
            if (nextBuilder != null) {
                throw new IllegalStateException("the next pipeline component is already defined");
            }

            // The queue capacity is passed straight to ArrayBlockingQueue when the node is built,
            // so its range is checked there rather than here.
            QueueBuilderImpl<I, O> nextBuilder = new QueueBuilderImpl<>(pipelineName, nodeId+1, getFirstBuilder(), queueCapacity);
            this.nextBuilder = nextBuilder;

            return nextBuilder;
        }

        @Override
        public QueueBuilder<I, O> queue(int queueCapacity, String queueName) {
            // Applies the name on the new queue builder, not on this one.
            return queue(queueCapacity).setName(queueName);
        }

        @Override
        public final Pipeline<I> create() {
            // Building always starts at the first builder so the whole chain is built no matter
            // which builder create() is called on.
            return new PipelineImpl<>(getFirstBuilder().createNode());
        }

        protected final Node<N> createNode() {
            // The check and flag sit in the shared final method so every builder type gets the
            // same single-use rule.
            if (created) {
                throw new IllegalStateException("the pipeline has already been created");
            }

            created = true;
            return createNodeImpl();
        }

        /**
         * May return null when the stage has nothing downstream, which tells the previous builder
         * to prune it or replace its own node.
         */
        protected abstract Node<N> createNodeImpl();
    }

    /**
     * Serves both as the pipeline's start-of-chain builder and as its own first builder; it adds
     * no node of its own, only the start wrapper.
     */
    private static class PipelineBuilderImpl<I> extends AbstractBuilder<I, I, I> implements PipelineBuilder<I> {

        /**
         * Read by queue builders at create time through getFirstBuilder, so it must be set before
         * create() to pick the matching queue node type.
         */
        private boolean noShutdown;
        private boolean notThreadSafe;

        public PipelineBuilderImpl() {
            // Node id 0 marks the start; the first real stage gets id 1.
            super(nextPipelineName(), 0, null);
        }

        private static String nextPipelineName() {
            return "Pipeline" + NEXT_PIPELINE_ID.getAndIncrement();
        }

        @Override
        public PipelineBuilder<I> setName(String name) {
            ValidationUtils.checkNull(name);

            pipelineName = name;
            return this;
        }

        @Override
        public PipelineBuilder<I> noShutdown() {
            noShutdown = true;
            return this;
        }

        @Override
        public PipelineBuilder<I> notThreadSafe() {
            notThreadSafe = true;
            return this;
        }

        @Override
        public Node<I> createNodeImpl() {
            Node<I> nextNode = null;
            if (nextBuilder != null) {
                nextNode = nextBuilder.createNode();
            }
            // When the chain is empty or every stage was pruned, a NullNode gives a pipeline that
            // accepts and discards values.
            if (nextNode == null) {
                nextNode = new NullNode<>();
            }

            // The first node itself picks the start wrapper, because some node types only fit
            // certain wrappers or bring their own locking.
            return nextNode.wrapInStartNode(noShutdown, !notThreadSafe);
        }
    }

    private static class MapBuilderImpl<I, N, O extends Object> extends AbstractBuilder<I, N, O> implements NodeBuilder<I, O> {

        private final Function<? super N, ? extends O> function;

        public MapBuilderImpl(String pipelineName, int nodeId, PipelineBuilderImpl<I> firstBuilder, Function<? super N, ? extends O> function) {
            super(pipelineName, nodeId, firstBuilder);
            ValidationUtils.checkNull(firstBuilder);
            ValidationUtils.checkNull(function);

            this.function = function;
        }

        @Override
        public Node<N> createNodeImpl() {
            Node<O> nextNode = null;
            if (nextBuilder != null) {
                nextNode = nextBuilder.createNode();
            }

            // With no consumer after it, the map runs only for its side effects through
            // ForEachNode, and its result is thrown away.
            return (nextNode != null ? new MapNode<>(function, nextNode) : new ForEachNode<>(function));
        }
    }

    private static class FlatMapBuilderImpl<I, N, O extends Object> extends AbstractBuilder<I, N, O> implements NodeBuilder<I, O> {

        private final Function<? super N, ? extends Iterable<? extends O>> function;

        public FlatMapBuilderImpl(String pipelineName, int nodeId, PipelineBuilderImpl<I> firstBuilder, Function<? super N, ? extends Iterable<? extends O>> function) {
            super(pipelineName, nodeId, firstBuilder);
            ValidationUtils.checkNull(firstBuilder);
            ValidationUtils.checkNull(function);

            this.function = function;
        }

        @Override
        public Node<N> createNodeImpl() {
            Node<O> nextNode = null;
            if (nextBuilder != null) {
                nextNode = nextBuilder.createNode();
            }

            // With nothing downstream the returned Iterable is never iterated, only computed,
            // since ForEachNode ignores the result.
            return (nextNode != null ? new FlatMapNode<>(function, nextNode) : new ForEachNode<>(function));
        }
    }

    private static class CollectorBuilderImpl<I, N, A, O extends Object> extends AbstractBuilder<I, N, O> implements NodeBuilder<I, O> {

        private final Supplier<A> batchSupplier;
        private final BiConsumer<A, ? super N> batchAccumulator;
        private final Function<A, O> batchFinisher;
        private final Predicate<A> terminateBatch;

        public CollectorBuilderImpl(
            String pipelineName,
            int nodeId,
            PipelineBuilderImpl<I> firstBuilder,
            Supplier<A> batchSupplier,
            BiConsumer<A, ? super N> batchAccumulator,
            Function<A, O> batchFinisher,
            Predicate<A> terminateBatch
        ) {
            super(pipelineName, nodeId, firstBuilder);
            ValidationUtils.checkNull(firstBuilder);
            ValidationUtils.checkNull(batchSupplier);
            ValidationUtils.checkNull(batchAccumulator);
            ValidationUtils.checkNull(batchFinisher);
            ValidationUtils.checkNull(terminateBatch);

            this.batchSupplier = batchSupplier;
            this.batchAccumulator = batchAccumulator;
            this.batchFinisher = batchFinisher;
            this.terminateBatch = terminateBatch;
        }

        @Override
        public Node<N> createNodeImpl() {
            Node<O> nextNode = null;
            if (nextBuilder != null) {
                nextNode = nextBuilder.createNode();
            }
            if (nextNode == null) {
                // A batch with no consumer would do work whose output nobody sees, so the stage is
                // dropped and the previous stage sees null.
                LOGGER.warn(String.format("pruning unused CollectorNode[%s-%s]", pipelineName, nodeId));
                return null;
            }

            // The node is unsynchronized; when it is the first node a synchronized start wrapper
            // guards it, and behind a queue only the queue thread calls it.
            return new CollectorNode<>(batchSupplier, batchAccumulator, batchFinisher, terminateBatch, nextNode);
        }
    }

    private static class TimedCollectorBuilderImpl<I, N, A, O extends Object> extends AbstractBuilder<I, N, O>  implements NodeBuilder<I, O> {

        private final Supplier<A> batchSupplier;
        private final BiConsumer<A, ? super N> batchAccumulator;
        private final Function<A, O> batchFinisher;
        private final Predicate<A> terminateBatch;
        private final long batchTimeMillis;

        public TimedCollectorBuilderImpl(
            String pipelineName,
            int nodeId,
            PipelineBuilderImpl<I> firstBuilder,
            Supplier<A> batchSupplier,
            BiConsumer<A, ? super N> batchAccumulator,
            Function<A, O> batchFinisher,
            Predicate<A> terminateBatch,
            long batchTimeMillis
        ) {
            super(pipelineName, nodeId, firstBuilder);
            ValidationUtils.checkNull(firstBuilder);
            ValidationUtils.checkNull(batchSupplier);
            ValidationUtils.checkNull(batchAccumulator);
            ValidationUtils.checkNull(batchFinisher);
            ValidationUtils.checkNull(terminateBatch);

            this.batchSupplier = batchSupplier;
            this.batchAccumulator = batchAccumulator;
            this.batchFinisher = batchFinisher;
            this.terminateBatch = terminateBatch;
            this.batchTimeMillis = batchTimeMillis;
        }

        @Override
        public Node<N> createNodeImpl() {
            Node<O> nextNode = null;
            if (nextBuilder != null) {
                nextNode = nextBuilder.createNode();
            }
            if (nextNode == null) {
                // Pruning returns null, so no timer node is built and no scheduler task is ever
                // started for this stage.
                LOGGER.warn(String.format("pruning unused CollectorNode[%s-%s]", pipelineName, nodeId));
                return null;
            }

            // Built fresh for each create(), so batch state and timer are per pipeline.
            return new TimedCollectorNode<>(batchSupplier, batchAccumulator, batchFinisher, terminateBatch, batchTimeMillis, nextNode);
        }
    }

    private static class QueueBuilderImpl<I, O extends Object> extends AbstractBuilder<I, O, O> implements QueueBuilder<I, O> {

        private final int queueCapacity;
        private String queueName;
        /**
         * When true, process uses offer and drops values on a full queue instead of blocking the
         * producer.
         */
        private boolean dropIfFull;
        /**
         * Copied into an array when the node is built, so listeners added later do not reach an
         * already created node.
         */
        private final List<QueueListener> listeners = new ArrayList<>();

        public QueueBuilderImpl(String pipelineName, int nodeId, PipelineBuilderImpl<I> firstBuilder, int queueCapacity) {
            super(pipelineName, nodeId, firstBuilder);
            ValidationUtils.checkNull(firstBuilder);

            this.queueCapacity = queueCapacity;
            // Default name uses this stage's node id, e.g. Queue2 for a queue that follows one
            // map.
            this.queueName = String.format("Queue%s", nodeId);
        }

        @Override
        public QueueBuilder<I, O> setName(String name) {
            ValidationUtils.checkNull(name);

            queueName = name;
            return this;
        }

        @Override
        public QueueBuilder<I, O> dropIfFull() {
            dropIfFull = true;
            return this;
        }

        @Override
        public QueueBuilder<I, O> addQueueListener(QueueListener listener) {
            ValidationUtils.checkNull(listener);

            listeners.add(listener);
            return this;
        }

        @Override
        public Node<O> createNodeImpl() {
            Node<O> nextNode = null;
            if (nextBuilder != null) {
                nextNode = nextBuilder.createNode();
            }
            if (nextNode == null) {
                // A queue with nothing after it is dropped, so no thread is started for it.
                LOGGER.warn(String.format("pruning unused QueueNode[%s-%s]", pipelineName, queueName));
                return null;
            }

            // The variant must match the pipeline's shutdown mode; each variant checks this in
            // wrapInStartNode when it is the first node.
            return (
                getFirstBuilder().noShutdown ?
                new QueueNodeNoShutdown<>(pipelineName, queueName, queueCapacity, listeners, nextNode, dropIfFull) :
                new QueueNodeWithShutdown<>(pipelineName, queueName, queueCapacity, listeners, nextNode, dropIfFull)
            );
        }
    }

    /**
     * Every stage implements this; process pushes a value downstream, shutdown and waitForShutdown
     * pass down the chain in order, and wrapInStartNode is called only on the first node.
     */
    private static interface Node<I> {

        Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe);
        void getQueueInfos(List<QueueInfo> queueInfos);

        void process(I value);
        void shutdown();
        void waitForShutdown();
    }

    /**
     * Stands in for an empty chain so the start wrappers always have a node to delegate to.
     */
    private static class NullNode<I> implements Node<I> {

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            return (
                noShutdown ?
                (threadSafe ? new SynchronizedStartNodeNoShutdown<>(this) : new UnsynchronizedStartNodeNoShutdown<>(this)) :
                (threadSafe ? new SynchronizedStartNodeWithShutdown<>(this) : new UnsynchronizedStartNodeWithShutdown<>(this))
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            // nothing to do
        }

        @Override
        public void process(I value) {
            // nothing to do
        }

        @Override
        public void shutdown() {
            // nothing to do
        }

        @Override
        public void waitForShutdown() {
            // nothing to do
        }
    }

    /**
     * For pipelines built with notThreadSafe; the shutdown flag is a plain field, so all calls
     * must come from one thread or be ordered by the caller.
     */
    @NotThreadSafe
    private static class UnsynchronizedStartNodeWithShutdown<I> implements Node<I> {

        private final Node<I> node;
        private boolean shutdown;

        public UnsynchronizedStartNodeWithShutdown(Node<I> node) {
            ValidationUtils.checkNull(node);

            this.node = node;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            throw new UnsupportedOperationException("wrapping start node not supported");
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            node.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            // Once shutdown has been requested, new values are refused with an exception rather
            // than silently lost.
            if (shutdown) {
                throw new IllegalStateException("pipeline is already shut down");
            }

            node.process(value);
        }

        @Override
        public void shutdown() {
            // Repeated shutdown calls are no-ops, so the downstream chain is shut down only once.
            if (!shutdown) {
                shutdown = true;
                node.shutdown();
            }
        }

        @Override
        public void waitForShutdown() {
            // Not guarded by the flag, so calling it without shutdown blocks on any downstream
            // queue that never got its sentinel.
            node.waitForShutdown();
        }
    }

    /**
     * For noShutdown pipelines; values pass straight through, and both shutdown methods throw.
     */
    @NotThreadSafe
    private static class UnsynchronizedStartNodeNoShutdown<I> implements Node<I> {

        private final Node<I> node;

        public UnsynchronizedStartNodeNoShutdown(Node<I> node) {
            ValidationUtils.checkNull(node);

            this.node = node;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            throw new UnsupportedOperationException("wrapping start node not supported");
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            node.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            node.process(value);
        }

        @Override
        public void shutdown() {
            throw new UnsupportedOperationException("shutdown support was disabled for this pipeline instance");
        }

        @Override
        public void waitForShutdown() {
            throw new UnsupportedOperationException("shutdown support was disabled for this pipeline instance");
        }
    }

    /**
     * Every call takes this wrapper's monitor, so concurrent producers are serialized before
     * reaching the unsynchronized nodes behind it.
     */
    @ThreadSafe
    private static class SynchronizedStartNodeWithShutdown<I> implements Node<I> {

        private final Node<I> node;
        private boolean shutdown;

        public SynchronizedStartNodeWithShutdown(Node<I> node) {
            ValidationUtils.checkNull(node);

            this.node = node;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            throw new UnsupportedOperationException("wrapping start node not supported");
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            node.getQueueInfos(queueInfos);
        }

        @Override
        public synchronized void process(I value) {
            if (shutdown) {
                throw new IllegalStateException("pipeline is already shut down");
            }

            node.process(value);
        }

        @Override
        public synchronized void shutdown() {
            if (!shutdown) {
                shutdown = true;
                node.shutdown();
            }
        }

        @Override
        public synchronized void waitForShutdown() {
            node.waitForShutdown();
        }
    }

    /**
     * Serializes producers for a noShutdown pipeline; shutdown calls throw as in the
     * unsynchronized variant.
     */
    @ThreadSafe
    private static class SynchronizedStartNodeNoShutdown<I> implements Node<I> {

        private final Node<I> node;

        public SynchronizedStartNodeNoShutdown(Node<I> node) {
            ValidationUtils.checkNull(node);

            this.node = node;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            throw new UnsupportedOperationException("wrapping start node not supported");
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            node.getQueueInfos(queueInfos);
        }

        @Override
        public synchronized void process(I value) {
            node.process(value);
        }

        @Override
        public synchronized void shutdown() {
            throw new UnsupportedOperationException("shutdown support was disabled for this pipeline instance");
        }

        @Override
        public synchronized void waitForShutdown() {
            throw new UnsupportedOperationException("shutdown support was disabled for this pipeline instance");
        }
    }

    /**
     * Used only in front of a shutdown-capable queue node; process calls are not serialized here,
     * and the synchronizer tracks calls in flight instead.
     */
    private static class ShutdownSynchronizerStartNode<I> implements Node<I> {

        private final Node<I> node;
        private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

        public ShutdownSynchronizerStartNode(Node<I> node) {
            ValidationUtils.checkNull(node);

            this.node = node;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            throw new UnsupportedOperationException("wrapping start node not supported");
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            node.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            // A failed acquire means shutdown has started, so the value is refused; a successful
            // acquire is always paired with release in the finally block.
            if (!shutdown.acquire()) {
                throw new IllegalStateException("pipeline is already shut down");
            }

            try {
                node.process(value);
            } finally {
                shutdown.release();
            }
        }

        @Override
        public void shutdown() {
            // Marks the synchronizer as shut so that new process calls fail from here on.
            shutdown.shutdown();

            // The downstream shutdown runs on another thread after in-flight process calls finish,
            // so shutdown itself does not block on producers.
            ThreadManagement.performInThread(() -> {
                shutdown.waitForShutdown();
                node.shutdown();
            });
        }

        @Override
        public void waitForShutdown() {
            // Waits for the synchronizer first so that the queue sentinel is in place before
            // waiting on the queue's own done latch.
            shutdown.waitForShutdown();
            node.waitForShutdown();
        }
    }

    /**
     * Applies the function and forwards non-null results; null results act as a filter.
     */
    private static class MapNode<I, O extends Object> implements Node<I> {

        private final Function<? super I, ? extends O> function;
        private final Node<O> nextNode;

        public MapNode(Function<? super I, ? extends O> function, Node<O> nextNode) {
            ValidationUtils.checkNull(function);
            ValidationUtils.checkNull(nextNode);

            this.function = function;
            this.nextNode = nextNode;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            return (
                noShutdown ?
                (threadSafe ? new SynchronizedStartNodeNoShutdown<>(this) : new UnsynchronizedStartNodeNoShutdown<>(this)) :
                (threadSafe ? new SynchronizedStartNodeWithShutdown<>(this) : new UnsynchronizedStartNodeWithShutdown<>(this))
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            nextNode.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            O nextValue;
            try {
                // Any Throwable from the mapper is logged and the value dropped, so one bad value
                // does not break the caller or the queue thread.
                nextValue = function.apply(value);
            } catch (Throwable t) {
                LOGGER.error("exception in mapper function", t);
                return;
            }

            if (nextValue != null) {
                nextNode.process(nextValue);
            }
        }

        @Override
        public void shutdown() {
            nextNode.shutdown();
        }

        @Override
        public void waitForShutdown() {
            nextNode.waitForShutdown();
        }
    }

    /**
     * Terminal stage for a map or flat-map with no consumer; it has no next node, so queue info,
     * shutdown and waiting stop here.
     */
    private static class ForEachNode<I> implements Node<I> {

        private final Function<? super I, ? extends Object> function;

        public ForEachNode(Function<? super I, ? extends Object> function) {
            ValidationUtils.checkNull(function);

            this.function = function;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            return (
                noShutdown ?
                (threadSafe ? new SynchronizedStartNodeNoShutdown<>(this) : new UnsynchronizedStartNodeNoShutdown<>(this)) :
                (threadSafe ? new SynchronizedStartNodeWithShutdown<>(this) : new UnsynchronizedStartNodeWithShutdown<>(this))
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            // nothing to do
        }

        @Override
        public void process(I value) {
            try {
                // The result is discarded; only the function's side effects matter.
                function.apply(value);
            } catch (Throwable t) {
                LOGGER.error("exception in mapper function", t);
                return;
            }
        }

        @Override
        public void shutdown() {
            // nothing to do
        }

        @Override
        public void waitForShutdown() {
            // nothing to do
        }
    }

    /**
     * Expands each value into zero or more values and forwards each one in iteration order.
     */
    private static class FlatMapNode<I, O extends Object> implements Node<I> {

        private final Function<? super I, ? extends Iterable<? extends O>> function;
        private final Node<O> nextNode;

        public FlatMapNode(Function<? super I, ? extends Iterable<? extends O>> function, Node<O> nextNode) {
            ValidationUtils.checkNull(function);
            ValidationUtils.checkNull(nextNode);

            this.function = function;
            this.nextNode = nextNode;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            return (
                noShutdown ?
                (threadSafe ? new SynchronizedStartNodeNoShutdown<>(this) : new UnsynchronizedStartNodeNoShutdown<>(this)) :
                (threadSafe ? new SynchronizedStartNodeWithShutdown<>(this) : new UnsynchronizedStartNodeWithShutdown<>(this))
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            nextNode.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            Iterable<? extends O> nextValue;
            try {
                nextValue = function.apply(value);
            } catch (Throwable t) {
                LOGGER.error("exception in mapper function", t);
                return;
            }

            // A null Iterable sends nothing on, and null elements inside it are skipped,
            // consistent with null meaning "drop".
            if (nextValue != null) {
                for (O element : nextValue) {
                    if (element != null) {
                        nextNode.process(element);
                    }
                }
            }
        }

        @Override
        public void shutdown() {
            nextNode.shutdown();
        }

        @Override
        public void waitForShutdown() {
            nextNode.waitForShutdown();
        }
    }

    /**
     * Keeps one open batch between calls; not synchronized, so it relies on the start wrapper or
     * an upstream queue thread for single-threaded access.
     */
    private static class CollectorNode<I, A, O extends Object> implements Node<I> {

        private final Supplier<A> supplier;
        private final BiConsumer<A, ? super I> accumulator;
        private final Function<A, O> finisher;
        private final Predicate<A> terminateBatch;
        private final Node<O> nextNode;
        /**
         * Null means no batch is open; the next value starts one from the supplier.
         */
        private A batch;

        public CollectorNode(
            Supplier<A> supplier,
            BiConsumer<A, ? super I> accumulator,
            Function<A, O> finisher,
            Predicate<A> terminateBatch,
            Node<O> nextNode
        ) {
            ValidationUtils.checkNull(supplier);
            ValidationUtils.checkNull(accumulator);
            ValidationUtils.checkNull(finisher);
            ValidationUtils.checkNull(terminateBatch);
            ValidationUtils.checkNull(nextNode);

            this.supplier = supplier;
            this.accumulator = accumulator;
            this.finisher = finisher;
            this.terminateBatch = terminateBatch;
            this.nextNode = nextNode;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            return (
                noShutdown ?
                (threadSafe ? new SynchronizedStartNodeNoShutdown<>(this) : new UnsynchronizedStartNodeNoShutdown<>(this)) :
                (threadSafe ? new SynchronizedStartNodeWithShutdown<>(this) : new UnsynchronizedStartNodeWithShutdown<>(this))
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            nextNode.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            try {
                if (batch == null) {
                    // start next batch
                    batch = supplier.get();
                    // A null batch from the supplier is logged and the value is dropped; batch
                    // stays null so the next value tries the supplier again.
                    if (batch == null) {
                        LOGGER.error("collector supplier produced a null value");
                        return;
                    }
                }

                accumulator.accept(batch, value);

                // Checked after each added value, so a batch never grows past the point where the
                // predicate first returns true.
                if (terminateBatch.test(batch)) {
                    // release current batch
                    try {
                        O finishedBatch = finisher.apply(batch);
                        nextNode.process(finishedBatch);
                    } finally {
                        // Cleared even if the finisher or downstream throws, so a failed batch is
                        // discarded and the next value starts a new one.
                        batch = null;
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("exception in collector node", t);
                return;
            }
        }

        @Override
        public void shutdown() {
            nextNode.shutdown();
        }

        @Override
        public void waitForShutdown() {
            nextNode.waitForShutdown();
        }
    }

    /**
     * Locks on its own monitor because two threads reach it: the producer or upstream queue thread
     * via process, and the shared scheduler thread via the timer task.
     */
    @ThreadSafe
    private static class TimedCollectorNode<I, A, O extends Object> implements Node<I> {

        /**
         * One scheduler shared by all timed collectors, so a slow finisher or downstream delays
         * other timed batches too.
         */
        private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

        private final Supplier<A> supplier;
        private final BiConsumer<A, ? super I> accumulator;
        private final Function<A, O> finisher;
        private final Predicate<A> terminateBatch;
        private final long batchTimeMillis;
        private final Node<O> nextNode;
        /**
         * Batch, timer task and future change together under this node's lock, and all three are
         * null while no batch is open.
         */
        @GuardedBy("this") private A batch;
        @GuardedBy("this") private BatchTimerTask batchTimerTask;
        @GuardedBy("this") private ScheduledFuture<?> scheduledTask;

        public TimedCollectorNode(
            Supplier<A> supplier,
            BiConsumer<A, ? super I> accumulator,
            Function<A, O> finisher,
            Predicate<A> terminateBatch,
            long batchTimeMillis,
            Node<O> nextNode
        ) {
            ValidationUtils.checkNull(supplier);
            ValidationUtils.checkNull(accumulator);
            ValidationUtils.checkNull(finisher);
            ValidationUtils.checkNull(terminateBatch);
            ValidationUtils.checkNull(nextNode);

            this.supplier = supplier;
            this.accumulator = accumulator;
            this.finisher = finisher;
            this.terminateBatch = terminateBatch;
            this.batchTimeMillis = batchTimeMillis;
            this.nextNode = nextNode;
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            // Always unsynchronized since this node's own methods are synchronized; the threadSafe
            // flag is ignored.
            return (
                noShutdown ?
                new UnsynchronizedStartNodeNoShutdown<>(this) :
                new UnsynchronizedStartNodeWithShutdown<>(this)
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);
            nextNode.getQueueInfos(queueInfos);
        }

        @Override
        public synchronized void process(I value) {
            try {
                if (batch == null) {
                    // start next batch
                    batch = supplier.get();
                    if (batch == null) {
                        LOGGER.error("collector supplier produced a null value");
                        return;
                    }
                }

                accumulator.accept(batch, value);

                // Size-based release beats the timer: the pending timer is cancelled before the
                // batch is finished.
                if (terminateBatch.test(batch)) {
                    // terminate current batch and stop the timer
                    if (batchTimerTask != null) {
                        // cancel(false) does not stop a task that is already running and waiting
                        // for this lock, so the flag makes such a task skip its release.
                        batchTimerTask.cancelled = true;
                        batchTimerTask = null;
                        scheduledTask.cancel(false);
                    }

                    try {
                        O finishedBatch = finisher.apply(batch);
                        nextNode.process(finishedBatch);
                    } finally {
                        batch = null;
                    }
                }

                // The timer starts with the first value of each batch, not with later ones; with
                // batchTimeMillis 100 and values at 0 ms and 30 ms, both go out together at about
                // 100 ms.
                if ((batchTimerTask == null) && (batch != null)) {
                    // start the timer
                    batchTimerTask = new BatchTimerTask();
                    scheduledTask = SCHEDULER.schedule(batchTimerTask, batchTimeMillis, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable t) {
                LOGGER.error("exception in collector node", t);
                return;
            }
        }

        /**
         * Runs on the scheduler thread; it sends on whatever batch is open at that moment and then
         * clears both batch and task so the next value starts a new batch and timer.
         */
        private synchronized void process(BatchTimerTask task) {
            if (!task.cancelled) {
                try {
                    O finishedBatch = finisher.apply(batch);
                    nextNode.process(finishedBatch);
                } finally {
                    batch = null;
                    batchTimerTask = null;
                }
            }
        }

        @Override
        public synchronized void shutdown() {
            nextNode.shutdown();
        }

        /**
         * Not synchronized: the upstream queue thread still has to take the lock in shutdown
         * while this waits for the downstream nodes.
         */
        @Override
        public void waitForShutdown() {
            nextNode.waitForShutdown();
        }

        private class BatchTimerTask implements Runnable {

            private boolean cancelled;

            @Override
            public void run() {
                // Calls the outer node so the release runs under the node's lock and can see this
                // task's cancelled flag.
                TimedCollectorNode.this.process(this);
            }
        }
    }

    /**
     * Decouples producer and consumer through a bounded queue drained by its own thread; a null
     * sentinel inside the queue ends the thread and carries shutdown further down.
     */
    private static class QueueNodeWithShutdown<I> implements Node<I>, Runnable {

        private final String queueName;
        private final int queueCapacity;
        private final QueueListener[] listeners;
        private final Node<I> nextNode;
        private final boolean dropIfFull;

        /**
         * Values are wrapped because BlockingQueue refuses null elements, and the wrapper lets a
         * null payload serve as the stop sentinel.
         */
        private final BlockingQueue<ImmutableSingleton<I>> queue;
        /**
         * Ensures only one sentinel is queued, however many times shutdown is called.
         */
        private final AtomicBoolean shutdown = new AtomicBoolean();
        /**
         * Counted down by the queue thread after it has handed on every value queued before the
         * sentinel.
         */
        private final CountDownLatch doneLatch = new CountDownLatch(1);

        public QueueNodeWithShutdown(String pipelineName, String queueName, int queueCapacity, List<QueueListener> listeners, Node<I> nextNode, boolean dropIfFull) {
            ValidationUtils.checkNull(pipelineName);
            ValidationUtils.checkNull(queueName);
            ValidationUtils.checkNull(listeners);
            ValidationUtils.checkNull(nextNode);

            this.queueName = queueName;
            this.queueCapacity = queueCapacity;
            this.listeners = listeners.toArray(new QueueListener[listeners.size()]);
            this.nextNode = nextNode;
            this.dropIfFull = dropIfFull;
            queue = new ArrayBlockingQueue<>(queueCapacity);

            String taskName = String.format("%s-%s", pipelineName, queueName);
            // The consuming thread starts as soon as the node is built, before create() returns.
            ThreadManagement.performInThread(this, taskName);
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            if (noShutdown) {
                // A queue that depends on its sentinel cannot be the first node of a noShutdown
                // pipeline.
                throw new IllegalArgumentException("incompatible node (enforces shutdown)");
            }

            // The thread-safe choice avoids a lock around process, so concurrent producers can
            // block on a full queue at the same time.
            return (
                threadSafe ?
                new ShutdownSynchronizerStartNode<>(this) :
                new UnsynchronizedStartNodeWithShutdown<>(this)
            );
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);

            // A snapshot only; the queue thread may change the size right after.
            int queueSize = queue.size();
            queueInfos.add(new QueueInfo(queueName, queueCapacity, queueSize));

            nextNode.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            boolean enqueued;
            if (dropIfFull) {
                // offer fails at once when the queue is full, and that value is reported as
                // DROPPED; otherwise put blocks until space frees up.
                enqueued = queue.offer(new ImmutableSingleton<>(value));
            } else {
                ThreadUtils.putUninterruptibly(queue, new ImmutableSingleton<>(value));
                enqueued = true;
            }

            // Listeners run in reverse order of registration on the producer's thread; a listener
            // exception is logged and the others still run.
            for (int i = listeners.length-1; i >= 0; --i) {
                try {
                    listeners[i].queueEvent(enqueued ? QueueEvent.ENQUEUED : QueueEvent.DROPPED);
                } catch (Exception e) {
                    LOGGER.error("exception in processor queue listener", e);
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                // Values arrive in FIFO order, so everything queued before the sentinel is
                // processed before the loop ends.
                I value = ThreadUtils.takeUninterruptibly(queue).get();
                if (value != null) {
                    nextNode.process(value);
                } else {
                    break;
                }
            }

            doneLatch.countDown();
            // Downstream shutdown happens only after this queue has drained, so a chain of queues
            // shuts down stage by stage.
            nextNode.shutdown();
        }

        @Override
        public void shutdown() {
            if (shutdown.compareAndSet(false, true)) {
                // push null sentinel
                ThreadUtils.putUninterruptibly(queue, new ImmutableSingleton<>(null));
            }
        }

        @Override
        public void waitForShutdown() {
            // Waits for this queue to drain before waiting on downstream stages, matching the
            // order in which they shut down.
            ThreadUtils.awaitUninterruptibly(doneLatch);
            nextNode.waitForShutdown();
        }
    }

    /**
     * Queue variant for noShutdown pipelines; values go in unwrapped, since no sentinel is ever
     * needed.
     */
    private static class QueueNodeNoShutdown<I> implements Node<I>, Runnable {

        private final String queueName;
        private final int queueCapacity;
        private final QueueListener[] listeners;
        private final Node<I> nextNode;
        private final boolean dropIfFull;

        private final BlockingQueue<I> queue;

        public QueueNodeNoShutdown(String pipelineName, String queueName, int queueCapacity, List<QueueListener> listeners, Node<I> nextNode, boolean dropIfFull) {
            ValidationUtils.checkNull(pipelineName);
            ValidationUtils.checkNull(queueName);
            ValidationUtils.checkNull(listeners);
            ValidationUtils.checkNull(nextNode);

            this.queueName = queueName;
            this.queueCapacity = queueCapacity;
            this.listeners = listeners.toArray(new QueueListener[listeners.size()]);
            this.nextNode = nextNode;
            this.dropIfFull = dropIfFull;
            queue = new ArrayBlockingQueue<>(queueCapacity);

            String taskName = String.format("%s-%s", pipelineName, queueName);
            ThreadManagement.performInThread(this, taskName);
        }

        @Override
        public Node<I> wrapInStartNode(boolean noShutdown, boolean threadSafe) {
            // Without a sentinel this queue cannot carry shutdown, so it can only start a pipeline
            // built with noShutdown.
            if (!noShutdown) {
                throw new IllegalArgumentException("incompatible node (doesn't support shutdown)");
            }

            // No lock is added around process; the ArrayBlockingQueue itself accepts concurrent
            // producers.
            return new UnsynchronizedStartNodeNoShutdown<>(this);
        }

        @Override
        public void getQueueInfos(List<QueueInfo> queueInfos) {
            ValidationUtils.checkNull(queueInfos);

            int queueSize = queue.size();
            queueInfos.add(new QueueInfo(queueName, queueCapacity, queueSize));

            nextNode.getQueueInfos(queueInfos);
        }

        @Override
        public void process(I value) {
            boolean result;
            if (dropIfFull) {
                // As in the shutdown variant, a full queue gives a DROPPED event when dropIfFull
                // is set and a blocking put otherwise.
                result = queue.offer(value);
            } else {
                ThreadUtils.putUninterruptibly(queue, value);
                result = true;
            }

            for (int i = listeners.length-1; i >= 0; --i) {
                try {
                    listeners[i].queueEvent(result ? QueueEvent.ENQUEUED : QueueEvent.DROPPED);
                } catch (Exception e) {
                    LOGGER.error("exception in processor queue listener", e);
                }
            }
        }

        @Override
        public void run() {
            // The loop never ends; the thread takes and forwards values for as long as it runs.
            while (true) {
                I value = ThreadUtils.takeUninterruptibly(queue);
                nextNode.process(value);
            }
        }

        @Override
        public void shutdown() {
            throw new UnsupportedOperationException("shutdown support was disabled for this pipeline instance");
        }

        @Override
        public void waitForShutdown() {
            throw new UnsupportedOperationException("shutdown support was disabled for this pipeline instance");
        }
    }
}
