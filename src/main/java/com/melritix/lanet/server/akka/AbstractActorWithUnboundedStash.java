package com.melritix.lanet.server.akka;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.PoisonPill;
import akka.actor.Terminated;
import akka.actor.UntypedActorWithUnboundedStash;
import akka.dispatch.MessageDispatcher;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.lang.reflect.ProxyUtils;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.ReachabilityWatch;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.msg.AckMsg;
import com.melritix.lanet.server.akka.msg.FailureMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.Msg;
import com.melritix.lanet.server.akka.msg.RequestTimeoutMsg;
import com.melritix.lanet.server.akka.msg.ResponseMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.ActorUtils;
import com.melritix.lanet.server.akka.util.IdGenerator;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import scala.concurrent.duration.Duration;

/**
 * Actor base class that dispatches replies, Terminated, Unreachable and time-outs to registered
 * continuations before passing messages to handleMsg. onReceive is final, so subclasses add
 * behaviour only through handleMsg. All maps are touched only from the actor's own message
 * handling.
 */
public abstract class AbstractActorWithUnboundedStash extends UntypedActorWithUnboundedStash {

    private static final int DEFAULT_INITIAL_MESSAGE_ID = 1;

    protected final LoggingAdapter logger;

    /**
     * ID generator for {@code MsgWithId} messages should be monotonically increasing.
     */
    private final IdGenerator msgIdGenerator;

    private final TimeIntervalFormat timeIntervalFormat;

    /**
     * Timer for the periodic check of stuck requests, see
     * {@link #handleCheckWaitingRequests(java.lang.Object)}; never scheduled, hence {@code null}
     */
    private final Cancellable checkWaitingRequestsTimer;

    // note: using an ordinary HashMap is safe, as access is guarded by the actor-mailbox

    // message-id => continuation
    private Map<Integer, ContinuationGroup.Continuation> responseContinuationMap;

    // actor-ref => list of continuations
    private Map<ActorRef, List<ContinuationGroup.Continuation>> terminatedContinuationMap;

    private Map<ActorRef, List<ContinuationGroup.Continuation>> unreachableContinuationMap;

    // message-id => continuation
    private Map<Integer, ContinuationGroup.Continuation> timeoutContinuationMap;

    /**
     * Create a new AbstractActorWithUnboundedStash, using the default configuration for {@code msgIdGenerator}.
     *
     * @see #DEFAULT_INITIAL_MESSAGE_ID
     */
    protected AbstractActorWithUnboundedStash() {
        this(new IdGenerator(DEFAULT_INITIAL_MESSAGE_ID));
    }

    /**
     * Create a new AbstractActorWithUnboundedStash.
     *
     * @param msgIdGenerator ID generator for {@code MsgWithId} messages
     */
    private AbstractActorWithUnboundedStash(IdGenerator msgIdGenerator) {
        if (msgIdGenerator == null) throw new IllegalArgumentException("msgIdGenerator is null");

        this.msgIdGenerator = msgIdGenerator;
        // getContext() is only available while Akka is constructing the actor, so this base class
        // can only be instantiated through actor creation.
        this.logger = Logging.getLogger(getContext().system(), this);
        this.checkWaitingRequestsTimer = null;
        this.timeIntervalFormat = null;
    }

    @Override
    public void postStop() {
        super.postStop();
        // The timer field is assigned null in the constructor, so this guard is required.
        if (checkWaitingRequestsTimer != null) {
            checkWaitingRequestsTimer.cancel();
        }
    }

    @Override
    public final void onReceive(Object msg) throws Exception {
        // The single pipe is non-short-circuit, so all four continuation handlers and handleMsg
        // run on every message except the check tick, and handleMsg still sees a message a
        // continuation already consumed. autoHandleMsg runs only when none of them returns true.
        // If a response or timeout processor throws, the handlers after it are skipped for that
        // message.
        boolean handled =
                handleCheckWaitingRequests(msg) ||
                        handleResponseContinuation(msg) |
                        handleTerminatedContinuation(msg) |
                        handleUnreachableContinuation(msg) |
                        handleTimeoutContinuation(msg) |
                        handleMsg(msg) ||
                        autoHandleMsg(msg);
        if (!handled) unhandled(msg);
    }

    /**
     * Periodic stuck-request check. It reports only the first entry older than one minute,
     * measured from the continuation's creation time. Any exception is logged and never escapes
     * onReceive.
     */
    private boolean handleCheckWaitingRequests(Object msg) {
        // Always returns true once the tick matches, even with no pending responses, so the tick
        // never reaches handleMsg.
        if (!msg.equals("CheckWaitingRequests")) return false;
        try {
            if (responseContinuationMap != null) {
                long nowInMillis = System.currentTimeMillis();
                for (Map.Entry<Integer, ContinuationGroup.Continuation> entry : responseContinuationMap.entrySet()) {
                    ContinuationGroup.Continuation continuation = entry.getValue();
                    long elapsedMillis = nowInMillis - continuation.getStartTimeMillis();
                    // Threshold of 60000 ms, i.e. one minute. For example, a request started 90000
                    // ms ago is reported, while one started 59999 ms ago is not.
                    if (elapsedMillis >= 60000) {
                        // let's not nag: only the first stuck request is reported
                        Integer requestId = entry.getKey();

                        logger.debug("{}{} has been waiting for a response to request ID {} for {}",
                                "***ActorDebugging*** ",
                                getSelf(),
                                requestId,
                                timeIntervalFormat.format(elapsedMillis));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // this is strictly paranoia, in case something wrong happens while checking
            logger.error(e, "");
        }
        return true;
    }

    /**
     * Automatically handle certain recurrent messages (like {@link AckMsg}).
     *
     * @param msg message
     * @return {@code true} if the message was handled
     */
    private boolean autoHandleMsg(Object msg) {
        // we know!
        if (msg instanceof AckMsg) {
            return true;
        }

        // maybe it's something we know how to deal with
        if (msg instanceof ResultMsg) {
            ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
            if (resultMsg.getResult().isFailure()) {
                // note: logging alone is not really enough...
                // maybe expand the warning if 'we' where at the "sender" of the invocation?
                logger.error(resultMsg.getResult().getThrowable(), "received unhandled failure result message");
            }
            return true;
        }

        // or not...
        return false;
    }

    /**
     * Implementers should handle the messages they know about here.
     *
     * @param msg message
     * @return {@code true} if the message was handled
     */
    protected boolean handleMsg(Object msg) throws Exception {
        return false;
    }

    /**
     * Return the ID request generator for MsgWithId messages
     *
     * @return the msg-ID generator
     */
    protected IdGenerator getMsgIdGenerator() {
        return msgIdGenerator;
    }

    protected int nextMsgId() {
        return msgIdGenerator.next();
    }

    protected int peekNextMsgId() {
        return msgIdGenerator.peekNext();
    }

    protected Serializable createToken() {
        return ActorUtils.createToken();
    }

    protected String getUniqueChildName(String childName) {
        return ActorUtils.getUniqueChildName(context(), childName);
    }

    public void watchReachable(ActorRef watchee) {
        ReachabilityWatch.watchActor(context(), watchee);
    }

    public void watchReachable(ActorRef watchee, boolean autoUnwatch) {
        ReachabilityWatch.watchActor(context(), watchee, autoUnwatch);
    }

    public void unwatchReachable(ActorRef watchee) {
        ReachabilityWatch.unwatchActor(context(), watchee);
    }

    // =======================================
    //          handleResponseContinuation
    // =======================================

    private boolean handleResponseContinuation(Object msg) throws Exception {
        if (responseContinuationMap == null || !(msg instanceof ResponseMsg)) return false;
        ResponseMsg responseMsg = (ResponseMsg) msg;
        // The entry is removed before the processor runs. disposeGroup runs afterwards and removes
        // by request ID, so a continuation the processor registers under the same request ID is
        // dropped as well.
        ContinuationGroup.Continuation continuation = responseContinuationMap.remove(responseMsg.getRequestId());
        if (continuation == null) return false;
        try {
            continuation.continueWith(responseMsg);
        } finally {
            // Disposing the whole group retires its sibling continuations (terminated,
            // unreachable, timeout), so a group's processor runs for at most one of its triggers.
            // Disposal still happens when the processor throws, and the exception then propagates
            // out of onReceive.
            continuation.disposeGroup();
        }
        return true;
    }

    // =======================================
    //          handleTerminatedContinuation
    // =======================================

    private boolean handleTerminatedContinuation(Object msg) throws Exception {
        if (terminatedContinuationMap == null || !(msg instanceof Terminated)) return false;
        Terminated terminated = (Terminated) msg;
        // The list is taken out of the map before iterating. Each continuation's dispose then
        // finds no list under this actor, so the list being iterated is never modified.
        List<ContinuationGroup.Continuation> continuations = terminatedContinuationMap.remove(terminated.getActor());
        // A Terminated that no continuation claims falls through to handleMsg and then to
        // unhandled, which in Akka raises a DeathPactException for Terminated.
        if (continuations == null) return false;
        // process all continuations, not just one
        for (ContinuationGroup.Continuation continuation : continuations)
            try {
                continuation.continueWith(terminated);
            } catch (Exception e) {
                logger.error(e, "");
            } finally {
                continuation.disposeGroup();
            }
        return true;
    }

    // =======================================
    //          handleUnreachableContinuation
    // =======================================

    private boolean handleUnreachableContinuation(Object msg) throws Exception {
        if (unreachableContinuationMap == null || !(msg instanceof Unreachable)) return false;
        Unreachable unreachable = (Unreachable) msg;
        List<ContinuationGroup.Continuation> continuations = unreachableContinuationMap.remove(unreachable.actorRef());
        if (continuations == null) return false;
        for (ContinuationGroup.Continuation continuation : continuations)
            try {
                continuation.continueWith(unreachable);
            } catch (Exception e) {
                logger.error(e, "");
            } finally {
                continuation.disposeGroup();
            }
        return true;
    }

    // =======================================
    //          handleTimeoutContinuation
    // =======================================

    private boolean handleTimeoutContinuation(Object msg) throws Exception {
        if (timeoutContinuationMap == null || !(msg instanceof RequestTimeoutMsg)) return false;
        RequestTimeoutMsg timeoutMsg = (RequestTimeoutMsg) msg;
        ContinuationGroup.Continuation continuation = timeoutContinuationMap.remove(timeoutMsg.getRequestId());
        if (continuation == null) return false;
        try {
            continuation.continueWith(timeoutMsg);
        } finally {
            continuation.disposeGroup();
        }
        return true;
    }

    // =======================================
    //          OTHER CONVENIENCE PROTECTED METHODS
    // =======================================

    /**
     * Asks that self terminates
     */
    protected void stopSelf() {
        // Stopping takes effect after the current message finishes, so code after this call still
        // runs.
        getContext().stop(getSelf());
    }

    /**
     * Sends a message to self.
     *
     * @param msg the message to send
     */
    protected void tellSelf(Object msg) {
        tell(getSelf(), msg);
    }

    /**
     * Sends a message to a recipient, setting the sender to self.
     *
     * @param recipient the message recipient
     * @param msg       the message to send
     */
    protected void tell(ActorRef recipient, Object msg) {
        tell(recipient, msg, getSelf());
    }

    protected void tell(ActorRef recipient, Object msg, ActorRef sender) {
        recipient.tell(msg, sender);
    }

    /**
     * Forwards a message to another ActorRef
     *
     * @param recipient the message recipient
     * @param msg       the message to pass on
     */
    protected void forward(ActorRef recipient, Object msg) {
        tell(recipient, msg, getContext().sender());
    }

    /**
     * Sends a response to the current original sender.
     *
     * @param msg the message to send
     */
    protected void respond(Object msg) {
        tell(getContext().sender(), msg);
    }

    /**
     * Acknowledges {@code msg} by responding with an {@link AckMsg}
     *
     * @param msg message to acknowledge
     */
    protected void ack(Msg msg) {
        if (msg == null) throw new IllegalArgumentException("msg is null");
        ack(msg.getMsgId());
    }

    /**
     * Acknowledges message with requestId {@code requestId} by responding with an {@link AckMsg}
     *
     * @param requestId message id to acknowledge
     */
    protected void ack(int requestId) {
        respond(new AckMsg(nextMsgId(), requestId));
    }

    /**
     * The envelope keeps the original sender, so this can acknowledge after the current message
     * has changed.
     */
    protected <M extends Msg> void ack(Envelope<M> envelope) {
        ack(envelope.getSender(), envelope.getMsg());
    }

    protected void ack(ActorRef recipient, Msg msg) {
        if (msg == null) throw new IllegalArgumentException("msg is null");
        ack(recipient, msg.getMsgId());
    }

    protected void ack(ActorRef recipient, int requestId) {
        tell(recipient, new AckMsg(nextMsgId(), requestId));
    }

    protected void failure(Msg msg, Throwable throwable) {
        if (msg == null) throw new IllegalArgumentException("msg is null");
        failure(msg.getMsgId(), throwable);
    }

    protected void failure(int requestId, Throwable throwable) {
        respond(new FailureMsg(nextMsgId(), requestId, throwable));
    }


    // ===========================================
    //      on* METHODS
    // ===========================================

    /**
     * Contributes to the handling of incoming msg with ID {@code requestId}, calling {@code processor.process(msg)}
     * when the msg arrives.
     *
     * @param requestId message ID
     * @param processor processor to execute
     */
    protected void onResponse(int requestId, final MsgProcessor processor) {
        // Each on* helper creates its own group, so separate calls are not linked: firing one does
        // not dispose the others.
        new ContinuationGroup().onResponse(requestId, processor);
    }

    /**
     * Contributes to the handling of {@code Terminated(actorRef)}, calling {@code processor.process(msg)}
     * when the msg arrives.
     *
     * @param actorRef  actor reference
     * @param processor processor to execute
     */
    protected void onTerminated(ActorRef actorRef, MsgProcessor processor) {
        new ContinuationGroup().onTerminated(actorRef, processor);
    }

    /**
     * Contributes to the handling of {@code Unreachable(actorRef)}, calling {@code processor.process(msg)}
     * when the msg arrives.
     *
     * @param actorRef  actor reference
     * @param processor processor to execute
     */
    protected void onUnreachable(ActorRef actorRef, MsgProcessor processor) {
        new ContinuationGroup().onUnreachable(actorRef, processor);
    }

    /**
     * Contributes to the handling of time-out expiration, calling {@code processor.process(msg)}
     * when the time expires.
     *
     * @param intervalMillis interval, in milliseconds, see {@link scala.concurrent.duration.Duration#create(long, java.util.concurrent.TimeUnit)}
     * @param requestId      request-ID with time-out, use {@link #nextMsgId()} to obtain a new ID
     * @param processor      processor to execute
     */
    protected void onTimeout(int requestId, long intervalMillis, final MsgProcessor processor) {
        new ContinuationGroup().onTimeout(requestId, intervalMillis, processor);
    }

    /**
     * See {@link #onResponse} and {@link #onTerminated}
     */
    protected void onResponseOrTerminated(int requestId, ActorRef toWatch, MsgProcessor processor) {
        // The same processor is registered for both triggers; whichever arrives first disposes the
        // other, so the processor receives either a ResponseMsg or a Terminated, never both.
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onTerminated(toWatch, processor);
    }

    /**
     * See {@link #onResponse} and {@link #onUnreachable}
     */
    protected void onResponseOrUnreachable(int requestId, ActorRef toWatch, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onUnreachable(toWatch, processor);
    }

    /**
     * See {@link #onResponse} and {@link #onTimeout}
     */
    protected void onResponseOrTimeout(int requestId, long intervalMillis, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onTimeout(requestId, intervalMillis, processor);
    }

    /**
     * See {@link #onResponse} and {@link #onTerminated} and {@link #onTimeout}
     */
    protected void onResponseOrTerminatedOrTimeout(int requestId, ActorRef terminateeRef, long intervalMillis, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onTerminated(terminateeRef, processor)
                .onTimeout(requestId, intervalMillis, processor);
    }

    /**
     * See {@link #onResponse} and {@link #onUnreachable} and {@link #onTimeout}
     */
    protected void onResponseOrUnreachableOrTimeout(int requestId, ActorRef terminateeRef, long intervalMillis, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onUnreachable(terminateeRef, processor)
                .onTimeout(requestId, intervalMillis, processor);
    }

    /**
     * Stops {@code toStop} actor-ref when {@code toWatch} is {@link akka.actor.Terminated}.
     *
     * @param toWatch {@link akka.actor.Terminated} is watched on (convenience method)
     * @param toStop  actor to stop when the watch triggers
     */
    protected void onTerminatedStop(ActorRef toWatch, final ActorRef toStop) {
        if (toWatch == null) throw new IllegalArgumentException("toWatch is null");
        if (toStop == null) throw new IllegalArgumentException("toStop is null");
        onTerminated(toWatch, new MsgProcessor() {
            @Override
            public void process(Object msg) {
                context().stop(toStop);
            }
        });
    }

    /**
     * Stops {@code toStop} actor-ref when {@code toWatch} is {@link Unreachable}.
     *
     * @param toWatch {@link Unreachable} is watched on (convenience method)
     * @param toStop  actor to stop when the watch triggers
     */
    protected void onUnreachableStop(ActorRef toWatch, final ActorRef toStop) {
        if (toWatch == null) throw new IllegalArgumentException("toWatch is null");
        if (toStop == null) throw new IllegalArgumentException("toStop is null");
        onUnreachable(toWatch, new MsgProcessor() {
            @Override
            public void process(Object msg) {
                context().stop(toStop);
            }
        });
    }

    /**
     * Stops self when {@code actorRef} is {@link akka.actor.Terminated} (convenience method)
     *
     * @param actorRef {@link akka.actor.Terminated} is watched on
     */
    protected void onTerminatedStopSelf(ActorRef actorRef) {
        if (actorRef == null) throw new IllegalArgumentException("actorRef is null");
        onTerminatedStop(actorRef, getSelf());
    }

    /**
     * Stops self when {@code actorRef} is {@link Unreachable}
     *
     * @param actorRef Unreachable is watched on
     */
    protected void onUnreachableStopSelf(ActorRef actorRef) {
        if (actorRef == null) throw new IllegalArgumentException("actorRef is null");
        onUnreachableStop(actorRef, getSelf());
    }


    /**
     * Links continuations so the first one to fire disposes all of them. Each map is created
     * lazily on first use, which is why every handler checks for null.
     */
    protected class ContinuationGroup {
        private final List<Continuation> continuations = new ArrayList<>();

        public ContinuationGroup onResponse(int requestId, final MsgProcessor processor) {
            if (processor == null) throw new IllegalArgumentException("processor is null");

            if (responseContinuationMap == null) {
                responseContinuationMap = new HashMap<>();
            }
            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }

                @Override
                public void dispose() {
                    responseContinuationMap.remove(requestId);
                }
            };
            // Request IDs must be unique among pending response continuations: a second
            // registration with the same ID replaces the first, and the first group's processor is
            // never called.
            responseContinuationMap.put(requestId, c);
            continuations.add(c);
            return this;
        }

        public ContinuationGroup onTerminated(final ActorRef actorRef, final MsgProcessor processor) {
            if (actorRef == null) throw new IllegalArgumentException("actorRef is null");
            if (processor == null) throw new IllegalArgumentException("processor is null");

            if (terminatedContinuationMap == null) {
                terminatedContinuationMap = new HashMap<>();
            }
            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }

                @Override
                public void dispose() {
                    // Removes only this continuation from the actor's list and drops the list once
                    // it is empty, so other groups watching the same actor keep their entries.
                    List<Continuation> continuations = terminatedContinuationMap.get(actorRef);
                    if (continuations != null) {
                        continuations.remove(this);
                        if (continuations.isEmpty()) {
                            terminatedContinuationMap.remove(actorRef);
                            context().unwatch(actorRef);
                        }
                    }
                }
            };
            context().watch(actorRef);
            List<Continuation> continuations = terminatedContinuationMap.get(actorRef);
            if (continuations == null) {
                continuations = new ArrayList<>();
                terminatedContinuationMap.put(actorRef, continuations);
            }
            continuations.add(c);
            this.continuations.add(c);
            return this;
        }

        ContinuationGroup onUnreachable(final ActorRef actorRef, final MsgProcessor processor) {
            if (actorRef == null) throw new IllegalArgumentException("actorRef is null");
            if (processor == null) throw new IllegalArgumentException("processor is null");

            if (unreachableContinuationMap == null) {
                unreachableContinuationMap = new HashMap<>();
            }
            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }

                @Override
                public void dispose() {
                    List<Continuation> continuations = unreachableContinuationMap.get(actorRef);
                    if (continuations != null) {
                        continuations.remove(this);
                        if (continuations.isEmpty()) {
                            unreachableContinuationMap.remove(actorRef);
                        }
                    }
                }
            };
            // The per-actor list allows several groups to wait on the same actor's Unreachable;
            // each gets its own entry.
            watchReachable(actorRef, true);
            List<Continuation> continuations = unreachableContinuationMap.get(actorRef);
            if (continuations == null) {
                continuations = new ArrayList<>();
                unreachableContinuationMap.put(actorRef, continuations);
            }
            continuations.add(c);
            this.continuations.add(c);
            return this;
        }

        ContinuationGroup onTimeout(final int requestId, long intervalMillis, final MsgProcessor processor) {
            if (processor == null) throw new IllegalArgumentException("processor is null");

            if (timeoutContinuationMap == null) {
                timeoutContinuationMap = new HashMap<>();
            }
            // start a timer
            final Cancellable cancellable = context().system().scheduler().scheduleOnce(
                    Duration.create(intervalMillis, TimeUnit.MILLISECONDS),
                    getSelf(),
                    new RequestTimeoutMsg(nextMsgId(), requestId),
                    context().dispatcher(),
                    getSelf());
            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }

                @Override
                public void dispose() {
                    timeoutContinuationMap.remove(requestId);
                    // maybe the timer never expired, be sure to cancel it
                    cancellable.cancel();
                }
            };
            // Same keying rule as responses; the replaced entry's timer is still scheduled.
            // onResponseOrTimeout uses one ID in both maps, which is fine because the maps are
            // separate.
            timeoutContinuationMap.put(requestId, c);
            continuations.add(c);
            return this;
        }

        /**
         * Disposes every member, including the one that just fired; each dispose tolerates an
         * entry that is already gone.
         */
        public void dispose() {
            for (Continuation continuation : continuations) {
                continuation.dispose();
            }
        }

        // *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*
        //        inner classes
        // *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*

        protected abstract class Continuation {
            /**
             * Set when the continuation is created, i.e. at registration; the stuck-request check
             * measures elapsed time from here.
             */
            private final long startTimeMillis = System.currentTimeMillis();

            long getStartTimeMillis() {
                return startTimeMillis;
            }

            public abstract void continueWith(Object followUp) throws Exception;

            public abstract void dispose();

            final void disposeGroup() {
                ContinuationGroup.this.dispose();
            }
        }

    }

    /**
     * Helpers bound to one InvocationMsg and its sender. Every result message carries the
     * invocation's message ID as the request ID and is sent to that sender, not to the current
     * message's sender.
     */
    protected class AbstractInvocationHandlers {

        protected final ActorRef sender;
        protected final InvocationMsg invocationMsg;

        public AbstractInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            if (sender == null) throw new IllegalArgumentException("sender is null");
            if (invocationMsg == null) throw new IllegalArgumentException("invocationMsg is null");

            this.sender = sender;
            this.invocationMsg = invocationMsg;
        }

        public void dispatchInvocation() {
            invocationMsg.getInvocation().invoke(this);
        }

        // -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*
        //       result message helper methods
        // -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*

        ResultMsg<?> createSuccessResultMsg(Object result) {
            return new ResultMsg<Object>(nextMsgId(), invocationMsg.getMsgId(), Result.success(result));
        }

        ResultMsg<?> createFailureResultMsg(Throwable throwable) {
            if (throwable == null) throw new IllegalArgumentException("t is null");

            return new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.failure(throwable));
        }

        @SuppressWarnings("unchecked")
        protected ResultMsg<?> createResultMsg(Result<?> result) {
            if (result == null) throw new IllegalArgumentException("result is null");

            return new ResultMsg(nextMsgId(), invocationMsg.getMsgId(), result);
        }


        // -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*
        //   respondWithSuccessResult & co methods
        // -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*

        protected void respondWithSuccessResult(Object result) {
            tell(sender, createSuccessResultMsg(result));
        }

        protected void respondWithFailureResult(Throwable throwable) {
            tell(sender, createFailureResultMsg(throwable));
        }

        // -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*
        //           on(*) handlers
        // -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*

        protected void onResponseRespondWithSuccessResult(int requestId, final Object result) {
            // The response content is ignored; its arrival only triggers sending the stored result
            // to the invocation's sender.
            onResponse(requestId, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    respondWithSuccessResult(result);
                }
            });
        }

    }

    // =============================================================================================
    //          Call a method on a (async) proxy, relying on the InvocationActor to actually
    //          perform the invocations
    // =============================================================================================

    protected <T> T proxySendingInvocationsToSelf(Class<T> interfaze) {
        ValidationUtils.checkNull(interfaze);
        return proxySendingInvocations(getSelf(), interfaze);
    }


    protected <T> T proxySendingInvocations(ActorRef recipient, Class<T> interfaze) {
        ValidationUtils.checkNull(recipient);
        ValidationUtils.checkNull(interfaze);
        return AsyncInvocationSender.builder(recipient, interfaze).setSender(getSelf()).build();
    }

    /**
     * Use this convenience method to asynchronously call a single method on an object, usually a proxy
     * executing synchronous calls in the background.
     * <p>This method creates a child-actor wrapping the object, performs the invocation and finally,
     * stops the actor.
     *
     * @param object       object on which the call must be performed
     * @param invoke       method call to perform on the proxy
     * @param handleResult function to handle the invocation result
     * @param <T>          the type of the object on which the method must be invoked
     * @param <R>          the expected result type
     */
    @SuppressWarnings("unchecked")
    protected <T, R> void invokeAsync(T object, Function<T, R> invoke, Consumer<R> handleResult) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(invoke);
        ValidationUtils.checkNull(handleResult);
        // The runtime class is used, so every interface it implements is proxied, not only T.
        Class<T> interfaze = (Class<T>) object.getClass();
        invokeAsync(object, ProxyUtils.getAllInterfaces(interfaze), invoke, handleResult);
    }

    protected <T, R> void invokeAsync(T object, Class<T> interfaze, Function<T, R> invoke, Consumer<R> handleResult) {
        invokeAsync(object, Arrays.asList(interfaze), invoke, handleResult);
    }

    protected <T, R> void invokeAsync(T object, List<Class<?>> interfaces, Function<T, R> invoke, Consumer<R> handleResult) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(interfaces);
        ValidationUtils.checkNull(invoke);
        ValidationUtils.checkNull(handleResult);

        // wrap the object in an actor, and ask to perform the invocation
        // create an interfaze proxy, acting as if we invoking the methods on this proxy
        ActorRef actorProxy = context().actorOf(InvocationActor.props(object), getUniqueChildName("invocation-actor"));
        // The ID is drawn before the proxy is built so that the same value keys the onResponse
        // continuation below.
        int requestId = nextMsgId();

        T proxy = (T) AsyncInvocationSender.builder(actorProxy, interfaces)
                .setSender(getSelf())
                .setMessageId(requestId)
                .setAllowNonVoidMethods(true)
                .build();
        try {
            // get the asynchronous result!
            invoke.apply(proxy);
        } catch (Exception e) {
            logger.error(e, "proxy invocation failed");
            return;
        } finally {
            // This is in finally so the child actor is told to stop whether or not the call threw.
            actorProxy.tell(PoisonPill.getInstance(), null);
        }

        // Registering after the call still catches the reply, because the actor handles one
        // message at a time and the response cannot be processed before the current message
        // finishes. If the call threw, nothing is registered.
        onResponse(requestId, response -> {
            // Anything thrown here, including the cast when the response is not a ResultMsg, is
            // only logged, and handleResult is not called.
            try {
                R r = (R) ((ResultMsg<?>) response).getResult().get();
                handleResult.accept(r);
            } catch (Throwable t) {
                logger.error(t, "invocation failed, or failed to get invocation result!");
            }
        });
    }


    // =============================================================================================
    //          Method to wrap an object so it executes in the 'invocation dispatcher'
    // =============================================================================================

    protected <T> T asyncProxy(T object) {
        ValidationUtils.checkNull(object);
        return asyncProxy(object, ProxyUtils.getAllInterfaces(object.getClass()));
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    protected final <T> T asyncProxy(T object, Class<T>... interfaces) {
        return asyncProxy(object, Arrays.asList(interfaces));
    }

    protected final <T> T asyncProxy(T object, List<Class<?>> interfaces) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(interfaces);
        // The "invocation-dispatcher" must be configured in the actor system, or the lookup fails.
        MessageDispatcher dispatcher = context().system().dispatchers().lookup("invocation-dispatcher");
        T proxy = ExecutorProxy.wrap(object, interfaces).forceAsync().on(dispatcher);
        return proxy;
    }

    // =============================================================================================
    //          Method to wrap an object so its methods are invoked by a child InvocationActor,
    //          with results sent back as messages
    // =============================================================================================

    protected <T> T asyncProxyWithResult(T object) {
        ValidationUtils.checkNull(object);
        return asyncProxyWithResult(object, ProxyUtils.getAllInterfaces(object.getClass()));
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    protected final <T> T asyncProxyWithResult(T object, Class<T>... interfaces) {
        return asyncProxyWithResult(object, Arrays.asList(interfaces));
    }

    protected final <T> T asyncProxyWithResult(T object, List<Class<?>> interfaces) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(interfaces);

        // wrap the object in an actor, so invocations are performed asynchronously
        ActorRef actorProxy = context().actorOf(InvocationActor.props(object), getUniqueChildName("invocation-actor"));

        // create an interfaze proxy, acting as if we invoking the methods on this proxy
        return (T) AsyncInvocationSender.builder(actorProxy, interfaces)
                .setSender(getSelf())
                .setMessageIdSupplier(msgIdGenerator)
                .setAllowNonVoidMethods(true)
                .build();
    }

}
