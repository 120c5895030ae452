/*
 * Declares a fluent builder for a Consumer pipeline. start returns a PipelineBuilder, each stage
 * method returns a NodeBuilder whose type parameter O becomes that stage's output type, and create
 * produces the Pipeline that items are fed into with accept. queue returns a QueueBuilder, so the
 * queue just added can be configured before further stages are chained.
 */
package com.melritix.commons.concurrent.pipeline;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;

public interface Pipeline<I> extends Consumer<I> {
	public static <I> PipelineBuilder<I> start() {
		return PipelineImpl.start();
	}

	/**
	 * Rejects a null name, then applies it through setName before returning the builder.
	 */
	public static <I> PipelineBuilder<I> start(final String pipelineName) {
		ValidationUtils.checkNull(pipelineName);
		final PipelineBuilder<I> builder = PipelineImpl.start();
		builder.setName(pipelineName);
		return builder;
	}
	
	public List<QueueInfo> getQueueInfos();

	public void shutdown();

	public void shutdownAndWait();

	public interface Builder<I,O> {
		public <O2> NodeBuilder<I,O2> map(Function<? super O, O2> mapper);

		public <O2> NodeBuilder<I,O2> flatMap(Function<? super O, ? extends Iterable<O2>> mapper);

		public NodeBuilder<I,O> forEach(Consumer<? super O> action);

		public NodeBuilder<I,O> filter(Predicate<? super O> predicate);

		public <A,O2> NodeBuilder<I,O2> collect(Supplier<A> supplier, BiConsumer<A,? super O> accumulator, Function<A,O2> finisher, Predicate<A> predicate);

		public <A,O2> NodeBuilder<I,O2> collect(Collector<? super O, A, O2> collector, Predicate<A> predicate);

		public <A,O2> NodeBuilder<I,O2> collectWithTimer(Supplier<A> supplier, BiConsumer<A,? super O> accumulator, Function<A,O2> finisher, Predicate<A> predicate, long timeout);

		public <A,O2> NodeBuilder<I,O2> collectWithTimer(Collector<? super O, A, O2> collector, Predicate<A> predicate, long timeout);

		public NodeBuilder<I,List<O>> toListBySize(int size);

		public NodeBuilder<I,List<O>> toListByTime(long timeout);

		public NodeBuilder<I,List<O>> toListBySizeOrTime(int size, long timeout);

		public QueueBuilder<I,O> queue(int capacity);

		public QueueBuilder<I,O> queue(int capacity, String name);

		public Pipeline<I> create();
	}

	/**
	 * These options can only be set before the first stage, because every stage method returns a
	 * NodeBuilder, which lacks them.
	 */
	public interface PipelineBuilder<I> extends Builder<I,I> {
		public PipelineBuilder<I> setName(String name);
		
		public PipelineBuilder<I> noShutdown();

		public PipelineBuilder<I> notThreadSafe();
	}

	public interface NodeBuilder<I,O> extends Builder<I,O> {}

	/**
	 * Setters return QueueBuilder so they chain, and since it is a NodeBuilder it accepts further
	 * stages afterwards.
	 */
	public interface QueueBuilder<I,O> extends NodeBuilder<I,O> {
		public QueueBuilder<I,O> setName(String name);
		
		public QueueBuilder<I,O> addQueueListener(QueueListener listener);

		public QueueBuilder<I,O> dropIfFull();
	}
}
