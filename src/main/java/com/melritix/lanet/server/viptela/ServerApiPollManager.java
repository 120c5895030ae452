package com.melritix.lanet.server.viptela;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager for drawing data from arbitrary sources at an arbitrary interval of time. Via two generic functions,
 * the type of data that is drawn from the source supplier can be different from the data consumed by the consumer.
 * A transforming function is responsible for converting the data obtained from the supplier to the data type
 * consumed by the consumer.
 */
public final class ServerApiPollManager {
    /**
     * The manager is final and owns no threads of its own; every job runs on the shared scheduler
     * taken in the constructor.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_MANAGER_CLOSED = "API Poll Manager is closed";
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Holds only jobs that are still scheduled. Entries leave through cancelJob, and close cancels
     * whatever remains here.
     */
    private final Map<Integer, ScheduledFuture<?>> jobIdToScheduledJobMap = new ConcurrentHashMap<>();
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Job ids start at 0 and only go up, so an id is never handed out twice in the life of one
     * manager.
     */
    private final AtomicInteger currentJobId = new AtomicInteger(0);

    public ServerApiPollManager() {
        // The executor is shared, so close cancels only this manager's futures and never shuts the
        // executor down.
        scheduledExecutorService = ThreadManagement.getSharedScheduledExecutorService();
    }

    /**
     * Adds a new job to the manager which polls an API endpoint, both supplying the data and its consumer
     * @param supplier A supplier of data drawn from the API
     * @param transformer A transformation applied to the data to transform it to a type consumable by the consumer
     * @param consumer A consumer of the data fetched from the API
     * @param pollIntervalInMillis The poll interval this job runs on
     * @param initialDelayInMillis Any initial delay before job is ran for the first time
     * @param <S> The data type drawn from the supplier
     * @param <T> The data type consumed by the consumer
     * @return The ID of the job, which can be used to cancel the job later on
     */
    public <S,T> int addNewJob(Supplier<S> supplier, Function<S,T> transformer, Consumer<T> consumer,
                               long pollIntervalInMillis, long initialDelayInMillis) {
        ValidationUtils.checkAllNull(supplier, transformer, consumer);
        // A false acquire means close has begun, so the add is refused rather than scheduling a
        // job that close would miss.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            int jobId = currentJobId.getAndIncrement();
            // Each run fetches, transforms and consumes in one step, so a failure in any stage
            // ends that run.
            ScheduledJob job = new ScheduledJob(() -> consumer.accept(transformer.apply(supplier.get())), jobId);
            addScheduledJob(job, pollIntervalInMillis, initialDelayInMillis);
            return jobId;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds a new job to the manager, which polls an API endpoint with some number of data per another endpoint,
     * both supplying the data and its consumer
     * @param supplier A supplier of data drawn from the API
     * @param transformer A transformation applied to a list of the data to transform each list to a type consumable
     *                    by the consumer
     * @param consumer A consumer of the data fetched from the API
     * @param pollIntervalInMillis The poll interval this job runs on
     * @param batchSize The number of elements to pull per iteration when getting from the supplier
     * @param initialDelayInMillis Any initial delay before job is ran for the first time
     * @param <S> The data type drawn from the supplier
     * @param <T> The data type consumed by the consumer
     * @return The ID of the job, which can be used to cancel the job later on
     */
    public <S, T> int addNewBatchedJob(Supplier<Collection<S>> supplier, Function<Collection<S>, T> transformer,
                                       Consumer<T> consumer, long pollIntervalInMillis, long batchSize,
                                       long initialDelayInMillis) {
        ValidationUtils.checkAllNull(supplier, transformer, consumer);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            int jobId = currentJobId.getAndIncrement();
            // batchSize must be positive, since a zero batchSize divides by zero on the first run.
            ScheduledJob job = new ScheduledJob(() -> {
                Collection<S> suppliedCollection = supplier.get();
                // The <= adds one more pass than the whole batches. For example, 10 items with a
                // batch of 4 give batches of 4, 4 and 2. With 8 items the third pass is empty and
                // is skipped below.
                for (int i = 0; i <= suppliedCollection.size()/batchSize; i++) {
                    List<S> batchedList = suppliedCollection.stream()
                            .skip(i * batchSize)
                            .limit(batchSize)
                            .collect(Collectors.toList());
                    // Empty batches are never handed to the transformer, so an empty supply makes
                    // no consumer call at all.
                    if (! batchedList.isEmpty()) {
                        consumer.accept(transformer.apply(batchedList));
                    }
                }
            }, jobId);
            addScheduledJob(job, pollIntervalInMillis, initialDelayInMillis);
            return jobId;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Convenience method to manually run a batched job
     * @param supplier A supplier of data drawn from the API
     * @param transformer A transformation applied to a list of the data to transform each list to a type consumable
     *                    by the consumer
     * @param consumer A consumer of the data fetched from the API
     * @param batchSize The number of elements to pull per iteration when getting from the supplier
     * @param <S> The data type drawn from the supplier
     * @param <T> The data type consumed by the consumer
     */
    public static <S, T> void performBatchedJob(Supplier<Collection<S>> supplier, Function<Collection<S>, T> transformer,
                                       Consumer<T> consumer, long batchSize) {
        ValidationUtils.checkAllNull(supplier, transformer, consumer);
        // The same batching as addNewBatchedJob, but it runs once on the calling thread and needs
        // no manager.
        Collection<S> suppliedCollection = supplier.get();
        for (int i = 0; i <= suppliedCollection.size()/batchSize; i++) {
            List<S> batchedList = suppliedCollection.stream()
                    .skip(i * batchSize)
                    .limit(batchSize)
                    .collect(Collectors.toList());
            if (! batchedList.isEmpty()) {
                consumer.accept(transformer.apply(batchedList));
            }
        }
    }

    private void addScheduledJob(ScheduledJob job, long pollIntervalInMillis, long initialDelayInMillis) {
        ValidationUtils.checkAllNull(job);

        // With fixed rate, a run that overruns the interval delays the next one rather than
        // overlapping it. A period of zero or less is rejected by the executor. A run that throws
        // is logged by the job itself, so later runs still go ahead.
        ScheduledFuture<?> scheduledFuture = scheduledExecutorService
                .scheduleAtFixedRate(job, initialDelayInMillis, pollIntervalInMillis, TimeUnit.MILLISECONDS);

        // The future is stored before the id is returned, so cancelJob can always find a job its
        // caller knows about.
        jobIdToScheduledJobMap.put(job.getJobId(), scheduledFuture);
        LOGGER.info("Added new job with ID: {}", job.getJobId());
    }

    /**
     * Cancels the job with the supplied job ID
     * @param jobId The ID of the job
     */
    public void cancelJob(int jobId) {
        // Removing before cancelling means an unknown or already cancelled id is simply ignored.
        ScheduledFuture<?> removedJob = jobIdToScheduledJobMap.remove(jobId);
        if (removedJob != null) {
            // A false argument lets a poll that is already running finish rather than interrupting
            // it.
            removedJob.cancel(false);
        }
    }

    /**
     * Closes this manager
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            // Waiting first lets adds that already passed acquire finish storing their futures, so
            // the sweep below covers them.
            shutdownSynchronizer.waitForShutdown();
            jobIdToScheduledJobMap.values().forEach(future -> future.cancel(false));
        }
    }

    @Immutable
    private static final class ScheduledJob implements Runnable {
        private final int jobId;
        private final Runnable job;

        private ScheduledJob(Runnable job, int jobId) {
            ValidationUtils.checkAllNull(job, jobId);
            this.jobId = jobId;
            this.job = job;
        }

        public void run() {
            long startTime = System.nanoTime();
            LOGGER.info("Running job with ID: {}", jobId);
            try {
                job.run();
            } catch (RuntimeException e) {
                LOGGER.error("Job with ID: {} failed", jobId, e);
            }
            // Integer division truncates to whole seconds, so a run of 1.9 s logs 1.
            long durationInSeconds = (System.nanoTime() - startTime)/ 1000000000;
            LOGGER.info("Finished job with ID: {} in {} seconds", jobId, durationInSeconds);
        }

        public int getJobId() {
            return jobId;
        }
    }
}
