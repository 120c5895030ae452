/*
 * Chooses at run time between two resolvers built from the same application list by timing them.
 * Each resolve call takes a number from a shared counter. Calls 0 through 10000 alternate between
 * the two resolvers. After that, most calls go to whichever resolver has the lower moving average
 * of elapsed nanoseconds, and every thousandth call is timed again. Once one average is at least
 * four times lower, a flag that never clears sends every later call to that resolver without
 * timing. All metadata queries go to the simple resolver.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.math.ConcurrentExponentialMovingAverage;
import com.melritix.commons.math.ExponentialMovingAverage;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class AdaptiveCustomApplicationResolver implements CustomApplicationResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final CustomApplicationResolver simpleResolver;
    /**
     * Null when the list is empty; resolveCustomApplication checks this first and then uses only
     * the simple resolver, leaving all timing state untouched.
     */
    private final CustomApplicationResolver optimizedResolver;

    /**
     * Counter values up to and including this one are warmup: calls alternate resolvers and every
     * one is timed.
     */
    private static final int WARMUP_ITERATIONS = 10000;
    /**
     * After warmup only counter values divisible by this are timed samples, e.g. 11000 and 12000
     * are sampled while 11001 through 11999 take the fast path.
     */
    private static final int SAMPLE_FREQUENCY = 1000;
    private static final double MOVING_AVERAGE_DECAY = 0.001;
    /**
     * Ratio of average times at which one resolver becomes the permanent choice, e.g. 400ns
     * against 100ns.
     */
    private static final double CLEAR_WINNER_FACTOR = 4.0;

    // variables used for adaptive profiling
    private final AtomicLong count = new AtomicLong();
    /**
     * Timed calls sent to each resolver; their ratio steers which one the next post-warmup sample
     * goes to.
     */
    private final AtomicLong simpleCount = new AtomicLong();
    private final AtomicLong optimizedCount = new AtomicLong();
    /**
     * Moving averages of elapsed nanoseconds per timed call, one per resolver, both using
     * MOVING_AVERAGE_DECAY.
     */
    private final ExponentialMovingAverage simpleAverage = new ConcurrentExponentialMovingAverage(MOVING_AVERAGE_DECAY);
    private final ExponentialMovingAverage optimizedAverage = new ConcurrentExponentialMovingAverage(MOVING_AVERAGE_DECAY);
    /**
     * Fast-path choice, refreshed after each timed call from counter 10000 on; stays true
     * throughout warmup.
     */
    private volatile boolean simpleIsBest = true;
    /**
     * Null until a clear winner is found; nothing in this class resets it once set.
     */
    private volatile Boolean simpleIsAlwaysBest;

    public AdaptiveCustomApplicationResolver(List<CustomApplication> applications) {
        if (applications == null) {
            throw new IllegalArgumentException("applications is null");
        }
        simpleResolver = new SimpleCustomApplicationResolver(applications);
        optimizedResolver = !applications.isEmpty() ? new OptimizedCustomApplicationResolver(applications) : null;
    }

    @Override
    public List<CustomApplication> getCustomApplications() {
        // Both resolvers are built from the same list, so the simple one answers these queries
        // alone.
        return simpleResolver.getCustomApplications();
    }

    @Override
    public boolean hasUrls() {
        return simpleResolver.hasUrls();
    }

    @Override
    public boolean hasIpAddressRanges() {
        return simpleResolver.hasIpAddressRanges();
    }

    @Override
    public boolean hasPorts() {
        return simpleResolver.hasPorts();
    }

    @Override
    public boolean hasNbarIds() {
        return simpleResolver.hasNbarIds();
    }

    @Override
    public CustomApplication resolveCustomApplication(Ipv4Address sourceAddress, Ipv4Address destAddress, Integer sourcePort, Integer destPort, Integer protocol, Long nbarId, String url) {
        CustomApplicationResolver resolver;

        // custom application list is empty
        if (optimizedResolver == null) {
            return simpleResolver.resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, url);
        }

        // one translator has been found to be clearly faster than the other
        Boolean simpleIsAlwaysBest = this.simpleIsAlwaysBest;
        // The volatile field is read once into a local so the null check and the choice see the
        // same value.
        if (simpleIsAlwaysBest != null) {
            resolver = simpleIsAlwaysBest ? simpleResolver : optimizedResolver;
            return resolver.resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, url);
        }

        // get call count
        long count = this.count.getAndIncrement();

        // fast-path the simple or optimized translator if necessary:
        // - don't fast-path during warmup
        // - only attempt to fast-path every so many iterations to avoid overhead and account for changing winners under different JITs
        if (count > WARMUP_ITERATIONS && (count % SAMPLE_FREQUENCY) != 0) {
            resolver = simpleIsBest ? simpleResolver : optimizedResolver;
            return resolver.resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, url);
        }

        // choose whether we want to use the simple or optimized translator
        boolean sampleSimple;
        // Even counts sample the simple resolver, odd counts the optimized one.
        if (count <= WARMUP_ITERATIONS) {
            // just alternate during warmup
            sampleSimple = (count % 2) == 0;
        } else {
            long simpleCount = this.simpleCount.get();
            long optimizedCount = this.optimizedCount.get();

            // based on the ratio how many samples have been attempted to each translator, sample the one that is most behind
            double simpleSampleRatio = (double) simpleCount / optimizedCount;
            // Above 1 means simple is faster, e.g. optimized 300ns and simple 100ns give 3.0.
            double simplePerformanceRatio = optimizedAverage.currentAverage() / simpleAverage.currentAverage();
            // Samples are shared in proportion to speed: with ratio 3.0, simple is sampled while
            // it has fewer than three times the optimized samples, e.g. 250 against 100 gives 2.5
            // < 3.0.
            sampleSimple = simpleSampleRatio < simplePerformanceRatio;

            // Check for a clear winner
            if (simplePerformanceRatio >= CLEAR_WINNER_FACTOR) {
                // A ratio of 4.0 or more means simple takes a quarter of the optimized time or
                // less; the reciprocal test covers the reverse. The current call still runs as a
                // sample.
                this.simpleIsAlwaysBest = true;
            } else if (1 / simplePerformanceRatio >= CLEAR_WINNER_FACTOR) {
                this.simpleIsAlwaysBest = false;
            }
        }

        if (sampleSimple) {
            // Counted before the call, so the sample ratio includes this attempt even if the
            // resolver throws.
            simpleCount.incrementAndGet();

            long startNanos = System.nanoTime();
            // Timing sits in finally, so elapsed time is recorded and simpleIsBest refreshed
            // whether the call returns or throws.
            try {
                return simpleResolver.resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, url);
            } finally {
                long elapsedNanos = System.nanoTime() - startNanos;
                // This local shadows the field and holds the value addValue returns, compared
                // against the other resolver's current average.
                double simpleAverage = this.simpleAverage.addValue(elapsedNanos);
                // Using >= lets counter 10000, the last warmup call, set simpleIsBest before the
                // fast path starts at 10001.
                if (count >= WARMUP_ITERATIONS) {
                    simpleIsBest = simpleAverage < optimizedAverage.currentAverage();
                }
            }
        } else {
            optimizedCount.incrementAndGet();

            long startNanos = System.nanoTime();
            try {
                return optimizedResolver.resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, url);
            } finally {
                long elapsedNanos = System.nanoTime() - startNanos;
                double optimizedAverage = this.optimizedAverage.addValue(elapsedNanos);
                if (count >= WARMUP_ITERATIONS) {
                    simpleIsBest = simpleAverage.currentAverage() < optimizedAverage;
                }
            }
        }
    }
}
