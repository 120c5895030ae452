/*
 * Runs at most one memory-based sampling profiler inside an actor, started by StartProfile and
 * ended by StopProfile, by an optional duration timer, or by the requester becoming unreachable.
 * handleMsg routes messages to startProfiling and stopProfiling, which share the profiler,
 * requester, requestId, sessionId and stopTimer fields; a non-null profiler marks a running
 * session. Each start takes a new session number, so a late StopTimeout or unreachable callback
 * from an earlier session is ignored. The requester gets one ProfileCompleted carrying either the
 * profile data or an exception, except after unreachability, when no reply is sent.
 */
package com.melritix.lanet.profiler;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Props;

import com.melritix.commons.debug.tools.profiler.MemoryBasedProfiler;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.RequestMsg;
import com.melritix.lanet.server.akka.msg.ResponseMsg;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import scala.concurrent.duration.Duration;

public class AggRxProfilerSupervisorActor extends AbstractActor {

    /**
     * Source of session numbers; each accepted start takes the current value and increments it, so
     * sessions are numbered 0, 1, 2 and so on.
     */
    private int nextSessionId;
    /**
     * Number of the current or most recent session, compared against StopTimeout messages and
     * unreachable callbacks so that stale ones do nothing.
     */
    private int sessionId;
    /**
     * Kept with requester so the final ProfileCompleted can be addressed to the StartProfile
     * sender and matched to its request, even when the stop is triggered by another message.
     */
    private int requestId;
    private ActorRef requester;
    /**
     * Non-null exactly while a session runs; startProfiling refuses a second start and
     * stopProfiling does nothing while it is null.
     */
    private MemoryBasedProfiler profiler;
    /**
     * Set only when the start request gave a duration; cancelled and cleared on stop.
     */
    private Cancellable stopTimer;

    private AggRxProfilerSupervisorActor() {
    }

    public static Props props() {
        return Props.create(AggRxProfilerSupervisorActor.class);
    }

    /**
     * Returns true for the three message types handled here and false for any other type.
     */
    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof StartProfile) {
            StartProfile startProfile = StartProfile.class.cast(msg);
            startProfiling(startProfile.getMsgId(), startProfile.getSampleIntervalMillis(), startProfile.getDurationMillis());
        } else if (msg instanceof StopProfile) {
            // A StopProfile with no running profiler has no effect, because stopProfiling checks
            // the profiler first.
            stopProfiling(false, "remote request");
        } else if (msg instanceof StopTimeout) {
            // In case the timer goes off just as the profiling session completes.
            if (StopTimeout.class.cast(msg).sessionId == sessionId) {
                stopProfiling(false, "profiling duration elapsed");
            }
        }  else {
            return false;
        }
        return true;
    }

    private void startProfiling(int requestId, long samplingIntervalMillis, Long durationMillis) {
        // A second start while a session runs gets a failure response; the running session and its
        // stored requester stay untouched.
        if (profiler != null) {
            respond(new ProfileCompleted(nextMsgId(), requestId, null, new ProfilerException("profiler is already running")));
            return;
        }

        // The sender is read now because it belongs to the message being handled; the timer and
        // unreachable callback run later and use these captured values.
        ActorRef requester = getContext().sender();
        int sessionId = nextSessionId++;

        this.requestId = requestId;
        this.sessionId = sessionId;
        this.requester = requester;

        try {
            logger.info(String.format("starting profiler (interval = %s ms, duration = %s ms)", samplingIntervalMillis, durationMillis));
            profiler = new MemoryBasedProfiler(samplingIntervalMillis);
            logger.info("profiler started");

            // A null duration means the session runs until StopProfile arrives or the requester
            // becomes unreachable.
            if (durationMillis != null) {
                stopTimer = getContext().system().scheduler().scheduleOnce(
                        Duration.create(durationMillis, TimeUnit.MILLISECONDS),
                        getSelf(),
                        new StopTimeout(sessionId),
                        getContext().dispatcher(),
                        getSelf()
                );
            }

            // The callback compares the captured session number with the current one, so an
            // unreachable notice for an ended session cannot stop a newer one.
            onUnreachable(
                    requester,
                    (msg) -> {
                        // In case the remote requester is suddenly unreachable.
                        if (this.sessionId == sessionId) {
                            stopProfiling(true, "remote requester became unreachable");
                        }
                    }
            );
        } catch (Exception e) {
            logger.error(e, "failed to start profiler");
            respond(new ProfileCompleted(nextMsgId(), requestId, null, makeProfilerException("failed to start profiler", e)));
            // Clearing the fields lets a later start proceed; if the timer was already scheduled,
            // its StopTimeout later finds profiler null and stopProfiling does nothing.
            this.requester = null;
            this.profiler = null;
            this.stopTimer = null;
        }
    }

    private void stopProfiling(boolean suppressResponse, String reason) {
        if (profiler != null) {
            logger.info(String.format("stopping profiler (reason: %s)", reason));
            try {
                // The profiler is shut down before its data is read, so the response holds a
                // finished profile.
                profiler.shutdown();
                logger.info("profiler stopped");

                if (!suppressResponse) {
                    // tell to the stored requester rather than respond, because the stop may be
                    // triggered by a StopTimeout whose sender is this actor itself.
                    tell(requester, new ProfileCompleted(nextMsgId(), requestId, profiler.getProfilerData(), null));
                }
            } catch (Exception e) {
                logger.error(e, "failed to stop profiler");

                if (!suppressResponse) {
                    tell(requester, new ProfileCompleted(nextMsgId(), requestId, null, makeProfilerException("failed to stop profiler", e)));
                }
            } finally {
                // Cleared in finally so a failed shutdown still frees the actor for the next
                // start.
                this.requester = null;
                this.profiler = null;
            }

            // Cancelling the timer keeps a pending StopTimeout from arriving; if one still does,
            // its session number check or the null profiler makes it a no-op.
            if (stopTimer != null) {
                stopTimer.cancel();
                stopTimer = null;
            }
        }
    }

    /**
     * Appends the cause's message when present, e.g. "failed to start profiler" with cause message
     * "disk full" becomes "failed to start profiler (disk full)".
     */
    private static ProfilerException makeProfilerException(String message, Exception cause) {
        ValidationUtils.checkNull(message);
        ValidationUtils.checkNull(cause);

        if (cause.getMessage() != null) {
            message = String.format("%s (%s)", message, cause.getMessage());
        }
        return new ProfilerException(message, cause);
    }

    @Immutable
    public static final class StartProfile implements RequestMsg {

        private final int msgId;
        private final long sampleIntervalMillis;
        private final Long durationMillis;

        /**
         * durationMillis may be null, meaning no time limit.
         */
        public StartProfile(int msgId, long sampleIntervalMillis, Long durationMillis) {
            this.msgId = msgId;
            this.sampleIntervalMillis = sampleIntervalMillis;
            this.durationMillis = durationMillis;
        }

        @Override
        public int getMsgId() {
            return msgId;
        }

        public long getSampleIntervalMillis() {
            return sampleIntervalMillis;
        }

        public Long getDurationMillis() {
            return durationMillis;
        }
    }

    @Immutable
    public static final class StopProfile implements Serializable {
    }

    @Immutable
    private static final class StopTimeout {

        private final int sessionId;

        StopTimeout(int sessionId) {
            this.sessionId = sessionId;
        }
    }

    @Immutable
    public static final class ProfileCompleted implements ResponseMsg {

        private final int msgId;
        private final int requestId;
        private final ImmutableByteBuffer data;
        private final Exception exception;

        public ProfileCompleted(int msgId, int requestId, ImmutableByteBuffer data, Exception exception) {
            // Exactly one of data and exception must be non-null, so isSuccess tells which getter
            // holds the outcome.
            if (data == null && exception == null) {
                throw new IllegalArgumentException("data and exception may not both be null");
            }
            if (data != null && exception != null) {
                throw new IllegalArgumentException("data and exception may not both be non-null");
            }

            this.msgId = msgId;
            this.requestId = requestId;
            this.data = data;
            this.exception = exception;
        }

        @Override
        public int getMsgId() {
            return msgId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        public boolean isSuccess() {
            return data != null;
        }

        public ImmutableByteBuffer getData() {
            return data;
        }

        public Exception getException() {
            return exception;
        }
    }
}
