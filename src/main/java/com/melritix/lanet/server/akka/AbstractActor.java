/*
 * Base Akka actor that adds request/response bookkeeping on top of UntypedActor. Subclasses send
 * messages with IDs from a shared IdGenerator and register continuations. A continuation runs when
 * a matching response, Terminated, Unreachable or scheduled timeout message arrives. onReceive
 * passes every message through a debug probe, then the four continuation tables, then the subclass
 * hook handleMsg, and last a fallback that swallows acks and result messages. Continuations
 * registered together form a ContinuationGroup, so whichever fires first disposes the rest,
 * cancelling timers and watches. Further helpers wrap plain objects in proxies whose calls travel
 * through child InvocationActors or run on a separate dispatcher.
 */
package com.melritix.lanet.server.akka;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.PoisonPill;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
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

public abstract class AbstractActor extends UntypedActor {

    private static final int DEFAULT_INITIAL_MESSAGE_ID = 1;
    /**
     * Shared source of message and request IDs. Every outgoing ack, failure, timeout and result
     * message consumes one, and asyncProxyWithResult hands this same generator to its proxies as
     * their ID supplier.
     */
    private final IdGenerator msgIdGenerator;
    protected final LoggingAdapter logger;
    private final Cancellable checkWaitingRequestsTimer;
    private final TimeIntervalFormat timeIntervalFormat;
    /**
     * Read once from the actor system's debug settings at construction; it gates the extra debug
     * line in unhandled.
     */
    private final boolean logDebugUnhandledMessage;

    /**
     * Continuations waiting for a ResponseMsg, keyed by the request ID the response carries. All
     * four maps start null and are created on first registration, so a null map lets its handler
     * return false at once.
     */
    private Map<Integer, ContinuationGroup.Continuation> responseContinuationMap;
    /**
     * For each watched actor, every continuation waiting for its Terminated message; several
     * groups can wait on the same actor.
     */
    private Map<ActorRef, List<ContinuationGroup.Continuation>> terminatedContinuationMap;
    private Map<ActorRef, List<ContinuationGroup.Continuation>> unreachableContinuationMap;
    /**
     * Keyed by request ID like the response map, but fired by the RequestTimeoutMsg this actor
     * schedules to itself.
     */
    private Map<Integer, ContinuationGroup.Continuation> timeoutContinuationMap;

    public AbstractActor() {
        this(new IdGenerator(DEFAULT_INITIAL_MESSAGE_ID));
    }

    /**
     * Calls getContext(), so like any UntypedActor this can only be constructed by Akka while it
     * creates the actor.
     */
    public AbstractActor(IdGenerator msgIdGenerator) {
        if (msgIdGenerator == null)
            throw new IllegalArgumentException("msgIdGenerator is null");

        this.msgIdGenerator = msgIdGenerator;
        this.logger = Logging.getLogger(getContext().system(), this);
        this.logDebugUnhandledMessage = getContext().system().settings().DebugUnhandledMessage();

        this.checkWaitingRequestsTimer = null;
        this.timeIntervalFormat = null;
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();

        if (checkWaitingRequestsTimer != null)
            checkWaitingRequestsTimer.cancel();
    }

    @Override
    public final void onReceive(Object obj) throws Exception {

        // The mix of || and | matters: | binds tighter, so this reads a || (b | c | d | e | f) ||
        // g. The CheckWaitingRequests probe short-circuits everything else. Otherwise all four
        // continuation handlers and handleMsg run for every message, even after one returned true,
        // and autoHandleMsg runs only if none of those five did. For example, a ResponseMsg
        // consumed by a continuation is still passed to handleMsg afterwards.
        boolean isHandled = handleCheckWaitingRequests(obj) ||
                handleResponseContinuation(obj) |
                handleTerminatedContinuation(obj) |
                handleUnreachableContinuation(obj) |
                handleTimeoutContinuation(obj) |
                handleMsg(obj) ||
                autoHandleMsg(obj);

        if (!isHandled)
            unhandled(obj);
    }

    /**
     * Debug probe triggered by the literal string message "CheckWaitingRequests". It scans pending
     * response continuations and logs one that has waited at least 60000 ms. The map is a HashMap,
     * so the reported entry is the first in iteration order, not necessarily the oldest. It
     * returns true whenever the string matched, even if logging threw, so the probe never reaches
     * the other handlers.
     */
    private boolean handleCheckWaitingRequests(Object obj) {

        if (!obj.equals("CheckWaitingRequests"))
            return false;

        try {
            if (responseContinuationMap != null) {

                long currentTimeMillis = System.currentTimeMillis();

                for (Map.Entry<Integer, ContinuationGroup.Continuation> entry : responseContinuationMap.entrySet()) {

                    ContinuationGroup.Continuation continuation = entry.getValue();
                    // Age is measured from when the Continuation was constructed. A continuation
                    // registered at 1000 ms and checked at 61000 ms has waited 60000 ms, so it is
                    // reported.
                    long intervalMillis = currentTimeMillis - continuation.getStartTimeMillis();
                    if (intervalMillis >= 60000L) {
                        Integer requestId = entry.getKey();
                        logger.debug("{}{} has been waiting for a response to request ID {} for {}", "***ActorDebugging*** ", getSelf(), requestId, timeIntervalFormat.format(intervalMillis));
                        // only the first request waiting for at least a minute is reported
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure here is logged instead of being thrown out of onReceive.
            logger.error(ex, "");
        }

        return true;
    }

    /**
     * Last-resort handler. Acknowledgements are swallowed silently, and result messages nobody
     * waited for are consumed, with failures logged so they are not lost. Anything else returns
     * false and goes to unhandled.
     */
    private boolean autoHandleMsg(Object obj) {

        if (obj instanceof AckMsg)
            return true;

        if (obj instanceof ResultMsg<?>) {
            ResultMsg<?> resultMsg = (ResultMsg<?>)obj;

            if (resultMsg.getResult().isFailure()) {
                logger.error(resultMsg.getResult().getThrowable(), "received unhandled failure result message");
            }

            return true;
        }

        return false;
    }

    @Override
    public final void unhandled(Object msg) {
        // Akka's default handling publishes the message to the event stream, and for a Terminated
        // it raises DeathPactException. This runs before the optional debug log.
        super.unhandled(msg);

        if (logDebugUnhandledMessage)
            logger.debug(String.format("unhandled message: Receiver[%s], Sender[%s], Msg[%s]", getSelf(), getSender(), msg));
    }

    /**
     * Subclass hook for ordinary messages; return true when the message was handled. It is also
     * called for messages a continuation already consumed. Returning false for those changes
     * nothing, because the continuation's true already decides the result.
     */
    protected boolean handleMsg(Object msg) throws Exception {
        return false;
    }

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

    /**
     * Child name is built by ActorUtils from baseName within this actor's context; each
     * invocation-actor child gets one.
     */
    protected String getUniqueChildName(String baseName) {
        return ActorUtils.getUniqueChildName(context(), baseName);
    }

    public void watchReachable(ActorRef watchee) {
        ReachabilityWatch.watchActor(context(), watchee);
    }

    public void watchReachable(ActorRef watchee, boolean once) {
        ReachabilityWatch.watchActor(context(), watchee, once);
    }

    public void unwatchReachable(ActorRef watchee) {
        ReachabilityWatch.unwatchActor(context(), watchee);
    }

    /**
     * Runs the continuation registered for the response's request ID. The entry is removed before
     * running. disposeGroup in finally tears down sibling continuations (timer, watches) even if
     * the processor throws; that exception then propagates out of onReceive to Akka supervision. A
     * response with no matching ID returns false.
     */
    private boolean handleResponseContinuation(Object msg) throws Exception {

        if (responseContinuationMap == null)
            return false;

        if (msg instanceof ResponseMsg) {
            ResponseMsg responseMsg = (ResponseMsg)msg;
            ContinuationGroup.Continuation continuation = responseContinuationMap.remove(responseMsg.getRequestId());
            if (continuation != null) {
                try {
                    continuation.continueWith(responseMsg);
                }
                finally {
                    continuation.disposeGroup();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Fires every continuation waiting on the terminated actor. The whole list is removed from the
     * map first, so disposeGroup calls inside the loop find no list for this actor and cannot
     * modify the one being iterated. Each processor's exception is logged, not rethrown, so one
     * failing continuation does not stop the others.
     */
    private boolean handleTerminatedContinuation(Object msg) throws Exception {

        if (terminatedContinuationMap == null)
            return false;

        if (msg instanceof Terminated) {
            Terminated terminatedMsg = (Terminated)msg;

            List<ContinuationGroup.Continuation> continuations = terminatedContinuationMap.remove(terminatedMsg.getActor());
            if (continuations != null) {

                for (ContinuationGroup.Continuation continuation : continuations) {
                    try {
                        continuation.continueWith(terminatedMsg);
                    }
                    catch (Exception ex) {
                        logger.error(ex, "");
                    }
                    finally {
                        continuation.disposeGroup();
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Same pattern as the Terminated handler, keyed by the actor carried in the Unreachable
     * message.
     */
    private boolean handleUnreachableContinuation(Object msg) throws Exception {

        if (unreachableContinuationMap == null)
            return false;

        if (msg instanceof Unreachable) {
            Unreachable unreachableMsg = (Unreachable)msg;

            List<ContinuationGroup.Continuation> continuations = unreachableContinuationMap.remove(unreachableMsg.actorRef());
            if (continuations != null) {

                for (ContinuationGroup.Continuation continuation : continuations) {
                    try {
                        continuation.continueWith(unreachableMsg);
                    }
                    catch (Exception ex) {
                        logger.error(ex, "");
                    }
                    finally {
                        continuation.disposeGroup();
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Fired by the RequestTimeoutMsg scheduled in onTimeout. If the group was already disposed,
     * for example because the response came first, the entry is gone and this returns false. A
     * timeout message that was already queued when the cancel came then falls through the rest of
     * the chain.
     */
    private boolean handleTimeoutContinuation(Object msg) throws Exception {

        if (timeoutContinuationMap == null)
            return false;

        if (msg instanceof RequestTimeoutMsg) {
            RequestTimeoutMsg timeoutMsg = (RequestTimeoutMsg)msg;

            ContinuationGroup.Continuation continuation = timeoutContinuationMap.remove(timeoutMsg.getRequestId());
            if (continuation != null) {

                try {
                    continuation.continueWith(timeoutMsg);
                }
                finally {
                    continuation.disposeGroup();
                }

                return true;
            }
        }

        return false;
    }

    protected void stopSelf() {
        getContext().stop(getSelf());
    }

    protected void tellSelf(Object msg) {
        tell(getSelf(), msg);
    }

    protected void tell(ActorRef recipient, Object msg) {
        tell(recipient, msg, getSelf());
    }

    protected void tell(ActorRef recipient, Object msg, ActorRef sender) {
        recipient.tell(msg, sender);
    }

    /**
     * Keeps the sender of the message being processed, so the recipient's replies go straight to
     * the original requester.
     */
    protected void forward(ActorRef recipient, Object msg) {
        tell(recipient, msg, getContext().sender());
    }

    /**
     * Replies to the sender of the message currently being processed, so it is only meaningful
     * inside message handling.
     */
    protected void respond(Object msg) {
        tell(getContext().sender(), msg);
    }

    protected void ack(Msg msg) {

        if (msg == null)
            throw new IllegalArgumentException("msg is null");

        ack(msg.getMsgId());
    }

    /**
     * The ack carries a fresh ID of its own plus the acknowledged request's ID. For example,
     * acking message 7 when nextMsgId() returns 12 sends AckMsg(12, 7).
     */
    protected void ack(int requestId) {
        respond(new AckMsg(nextMsgId(), requestId));
    }

    /**
     * Acks to the envelope's recorded sender rather than to getSender().
     */
    protected <M extends Msg> void ack(Envelope<M> envelope) {
        ack(envelope.getSender(), envelope.getMsg());
    }

    protected void ack(ActorRef recipient, Msg msg) {

        if (msg == null)
            throw new IllegalArgumentException("msg is null");

        ack(recipient, msg.getMsgId());
    }

    protected void ack(ActorRef recipient, int requestId) {
        tell(recipient, new AckMsg(nextMsgId(), requestId));
    }

    protected void failure(Msg msg, Throwable t) {

        if (msg == null)
            throw new IllegalArgumentException("msg is null");

        failure(msg.getMsgId(), t);
    }

    /**
     * Failure reply to the current sender, correlated by request ID just like an ack.
     */
    protected void failure(int requestId, Throwable t) {
        respond(new FailureMsg(nextMsgId(), requestId, t));
    }

    /**
     * Each single-condition registration is its own one-member group, so firing disposes only
     * itself.
     */
    protected void onResponse(int requestId, MsgProcessor processor) {
        new ContinuationGroup().onResponse(requestId, processor);
    }

    protected void onTerminated(ActorRef actorRef, MsgProcessor processor) {
        new ContinuationGroup().onTerminated(actorRef, processor);
    }

    protected void onUnreachable(ActorRef actorRef, MsgProcessor processor) {
        new ContinuationGroup().onUnreachable(actorRef, processor);
    }

    protected void onTimeout(int requestId, long timeoutMillis, MsgProcessor processor) {
        new ContinuationGroup().onTimeout(requestId, timeoutMillis, processor);
    }

    /**
     * Registers one processor for both conditions in a single group. Whichever message arrives
     * first runs the processor and disposes the other, so the processor runs once and must check
     * the message type to tell a response from a Terminated.
     */
    protected void onResponseOrTerminated(int requestId, ActorRef actorRef, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onTerminated(actorRef, processor);
    }

    protected void onResponseOrUnreachable(int requestId, ActorRef actorRef, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onUnreachable(actorRef, processor);
    }

    /**
     * Typical request pattern. If the response comes first, the scheduled timeout is cancelled.
     * Otherwise the RequestTimeoutMsg runs the processor and removes the response entry, so a late
     * response falls through to handleMsg and autoHandleMsg.
     */
    protected void onResponseOrTimeout(int requestId, long timeoutMillis, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onTimeout(requestId, timeoutMillis, processor);
    }

    protected void onResponseOrTerminatedOrTimeout(int requestId, ActorRef actorRef, long timeoutMillis, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onTerminated(actorRef, processor)
                .onTimeout(requestId, timeoutMillis, processor);
    }

    protected void onResponseOrUnreachableOrTimeout(int requestId, ActorRef actorRef, long timeoutMillis, MsgProcessor processor) {
        new ContinuationGroup()
                .onResponse(requestId, processor)
                .onUnreachable(actorRef, processor)
                .onTimeout(requestId, timeoutMillis, processor);
    }

    /**
     * Stops toStop once toWatch terminates; the processor ignores the message content.
     */
    protected void onTerminatedStop(ActorRef toWatch, final ActorRef toStop) {

        if (toWatch == null)
            throw new IllegalArgumentException("toWatch is null");

        if (toStop == null)
            throw new IllegalArgumentException("toStop is null");

        onTerminated(toWatch, new MsgProcessor() {
            @Override
            public void process(Object msg) {
                context().stop(toStop);
            }
        }
        );
    }

    protected void onUnreachableStop(ActorRef toWatch, final ActorRef toStop) {

        if (toWatch == null)
            throw new IllegalArgumentException("toWatch is null");

        if (toStop == null)
            throw new IllegalArgumentException("toStop is null");

        onUnreachable(toWatch, new MsgProcessor() {
            @Override
            public void process(Object msg) {
                context().stop(toStop);
            }
        }
        );
    }

    protected void onTerminatedStopSelf(ActorRef actorRef) {

        if (actorRef == null)
            throw new IllegalArgumentException("actorRef is null");

        onTerminatedStop(actorRef, getSelf());
    }

    protected void onUnreachableStopSelf(ActorRef actorRef) {

        if (actorRef == null)
            throw new IllegalArgumentException("actorRef is null");

        onUnreachableStop(actorRef, getSelf());
    }

    /**
     * Builds an AsyncInvocationSender proxy aimed at this actor, with this actor set as sender.
     */
    protected <T> T proxySendingInvocationsToSelf(Class<T> interfaze) {
        ValidationUtils.checkNull(interfaze);
        return proxySendingInvocations(getSelf(), interfaze);
    }

    protected <T> T proxySendingInvocations(ActorRef recipient, Class<T> interfaze) {
        ValidationUtils.checkNull(recipient);
        ValidationUtils.checkNull(interfaze);
        return AsyncInvocationSender.builder(recipient, interfaze)
                .setSender(getSelf())
                .build();
    }

    /**
     * Takes the proxy interfaces from every interface the object's class implements, via
     * ProxyUtils. Failures go to the default logging handler.
     */
    protected <T, R> void invokeAsync(T object, Function<T, R> invoke, Consumer<R> handleResult) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(invoke);
        ValidationUtils.checkNull(handleResult);
        invokeAsync(object, ProxyUtils.getAllInterfaces(object.getClass()), invoke, handleResult);
    }

    protected <T, R> void invokeAsync(T object, Function<T, R> invoke, Consumer<R> handleResult, Consumer<Throwable> handleThrowable) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(invoke);
        ValidationUtils.checkNull(handleResult);

        invokeAsync(object, ProxyUtils.getAllInterfaces(object.getClass()), invoke, handleResult, handleThrowable);
    }

    protected <T, R> void invokeAsync(T object, Class<T> interfaze, Function<T, R> invoke, Consumer<R> handleResult) {
        invokeAsync(object, Arrays.<Class<?>>asList(interfaze), invoke, handleResult);
    }

    protected <T, R> void invokeAsync(T object, Class<T> interfaze, Function<T, R> invoke, Consumer<R> handleResult, Consumer<Throwable> handleThrowable) {
        invokeAsync(object, Arrays.<Class<?>>asList(interfaze), invoke, handleResult, handleThrowable);
    }

    /**
     * The default error handler only logs, so without handleThrowable a failed invocation shows up
     * only in the log.
     */
    @SuppressWarnings("unchecked")
    protected <T, R> void invokeAsync(T object, List<Class<?>> interfaces, Function<T, R> invoke, Consumer<R> handleResult) {
        invokeAsync(object, interfaces, invoke, handleResult, (Consumer<Throwable>)throwable -> logger.error(throwable, "invocation failed"));
    }

    @SuppressWarnings("unchecked")
    protected <T, R> void invokeAsync(T object, List<Class<?>> interfaces, Function<T, R> invoke, Consumer<R> handleResult, Consumer<Throwable> handleThrowable) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(interfaces);
        ValidationUtils.checkNull(invoke);
        ValidationUtils.checkNull(handleResult);

        ActorRef actorProxy = context().actorOf(InvocationActor.props(object), getUniqueChildName("invocation-actor"));

        // Taken before the proxy is built, so one ID links the outgoing invocation to the response
        // continuation below.
        int requestId = nextMsgId();
        T proxy = (T)AsyncInvocationSender.builder(actorProxy, interfaces)
                .setSender(getSelf())
                .setMessageId(requestId)
                .setAllowNonVoidMethods(true)
                .build();
        try {
            // The value returned here is discarded; the result is taken from the ResultMsg reply
            // instead.
            invoke.apply(proxy);
        }
        catch (Exception ex) {
            // If invoke throws, nothing is registered and handleThrowable is not called; the error
            // is only logged.
            logger.error(ex, "proxy invocation failed");
            return;
        }
        finally {
            // Runs on both paths. PoisonPill is handled in mailbox order, so the child processes
            // what the proxy already sent it before stopping.
            actorProxy.tell(PoisonPill.getInstance(), null);
        }

        onResponse(requestId, response -> {
            try {
                // Unchecked cast that assumes the response for this ID is a ResultMsg. Any other
                // type, or a handler that throws, lands in the catch below and is logged rather
                // than rethrown.
                Result<R> result = (Result<R>)((ResultMsg<?>)response).getResult();
                if (result.isSuccess()) {
                    handleResult.accept(result.get());
                }
                else {
                    handleThrowable.accept(result.getThrowable());
                }
            }
            catch (Throwable t) {
                logger.error(t, "failed to get invocation result");
            }
        });
    }

    protected <T> T asyncProxy(T object) {
        ValidationUtils.checkNull(object);
        return asyncProxy(object, ProxyUtils.getAllInterfaces(object.getClass()));
    }

    @SafeVarargs
    protected final <T> T asyncProxy(T object, Class<T>... interfazes) {
        return asyncProxy(object, Arrays.<Class<?>>asList(interfazes));
    }

    /**
     * No actor is involved here. The object is wrapped with ExecutorProxy, forced async, on the
     * "invocation-dispatcher", which has to be defined in the actor system's configuration for the
     * lookup to succeed.
     */
    protected final <T> T asyncProxy(T object, List<Class<?>> interfaces) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(interfaces);
        MessageDispatcher dispatcher = context().system().dispatchers().lookup("invocation-dispatcher");
        return ExecutorProxy.wrap(object, interfaces).forceAsync().on(dispatcher);
    }

    protected <T> T asyncProxyWithResult(T object) {
        ValidationUtils.checkNull(object);
        return asyncProxyWithResult(object, ProxyUtils.getAllInterfaces(object.getClass()));
    }

    @SafeVarargs
    protected final <T> T asyncProxyWithResult(T object, Class<T>... interfazes) {
        return asyncProxyWithResult(object, Arrays.<Class<?>>asList(interfazes));
    }

    /**
     * Each call creates a new child InvocationActor. The proxy takes a new ID from msgIdGenerator
     * for each invocation and names this actor as sender. Unlike invokeAsync, this method sends no
     * PoisonPill to the child.
     */
    @SuppressWarnings("unchecked")
    protected final <T> T asyncProxyWithResult(T object, List<Class<?>> interfaces) {
        ValidationUtils.checkNull(object);
        ValidationUtils.checkNull(interfaces);

        ActorRef actorProxy = context().actorOf(InvocationActor.props(object), getUniqueChildName("invocation-actor"));

        return (T)AsyncInvocationSender.builder(actorProxy, interfaces).
                setSender(getSelf()).
                setMessageIdSupplier(msgIdGenerator).
                setAllowNonVoidMethods(true).
                build();
    }

    /**
     * Set of continuations registered together. Each on* method adds a continuation both to the
     * actor-wide map for its trigger and to this group, and returns this for chaining. When any
     * member fires, its handler calls disposeGroup, which disposes every member: removing map
     * entries, cancelling the timer and unwatching.
     */
    protected class ContinuationGroup {

        private final List<Continuation> continuations = new ArrayList<>();

        ContinuationGroup onResponse(final int requestId, final MsgProcessor processor) {

            if (processor == null)
                throw new IllegalArgumentException("processor is null");

            if (responseContinuationMap == null)
                responseContinuationMap = new HashMap<Integer, Continuation>();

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

            // put replaces any continuation already stored under this ID; the replaced one stays
            // only in its own group's list. Because dispose removes by ID alone, disposing an
            // older group with the same ID also removes the newer entry.
            responseContinuationMap.put(requestId, c);
            continuations.add(c);

            return this;
        }

        ContinuationGroup onTerminated(final ActorRef actorRef, final MsgProcessor processor) {

            if (actorRef == null)
                throw new IllegalArgumentException("actorRef is null");

            if (processor == null)
                throw new IllegalArgumentException("processor is null");

            if (terminatedContinuationMap == null)
                terminatedContinuationMap = new HashMap<>();

            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }
                @Override
                public void dispose() {
                    // After a Terminated the handler has already removed the list, so this returns
                    // early. Otherwise this continuation is dropped, and the actor is unwatched
                    // only when no other group still waits on it.
                    List<Continuation> continuations = terminatedContinuationMap.get(actorRef);
                    if (continuations == null)
                        return;
                    continuations.remove(this);
                    if (continuations.isEmpty()) {
                        terminatedContinuationMap.remove(actorRef);
                        context().unwatch(actorRef);
                    }
                }
            };

            // Akka's watch can be repeated for the same actor, so several groups share one watch;
            // the last dispose for that actor unwatches it.
            context().watch(actorRef);

            List<Continuation> continuations = terminatedContinuationMap.get(actorRef);
            if (continuations == null) {
                continuations = new ArrayList<Continuation>();
                terminatedContinuationMap.put(actorRef, continuations);
            }

            continuations.add(c);
            this.continuations.add(c);

            return this;
        }

        ContinuationGroup onUnreachable(final ActorRef actorRef, final MsgProcessor processor) {

            if (actorRef == null)
                throw new IllegalArgumentException("actorRef is null");

            if (processor == null)
                throw new IllegalArgumentException("processor is null");

            if (unreachableContinuationMap == null)
                unreachableContinuationMap = new HashMap<>();

            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }
                @Override
                public void dispose() {
                    // Only removes the map entry; it does not call unwatchReachable.
                    List<Continuation> continuations = unreachableContinuationMap.get(actorRef);
                    if (continuations == null)
                        return;
                    continuations.remove(this);
                    if (continuations.isEmpty())
                        unreachableContinuationMap.remove(actorRef);
                }
            };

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

        ContinuationGroup onTimeout(final int requestId, long timeoutMillis, final MsgProcessor processor) {

            if (processor == null)
                throw new IllegalArgumentException("processor is null");

            if (timeoutContinuationMap == null)
                timeoutContinuationMap = new HashMap<>();

            // The timeout message gets its own fresh ID and carries requestId, which
            // handleTimeoutContinuation uses as the key. For example, onTimeout(7, 5000, p)
            // delivers a RequestTimeoutMsg for request 7 to this actor after 5000 ms unless
            // cancelled.
            final Cancellable cancellable = context().system().scheduler().scheduleOnce(
                    Duration.create(timeoutMillis, TimeUnit.MILLISECONDS), getSelf(), new RequestTimeoutMsg(nextMsgId(), requestId),
                    context().dispatcher(), getSelf());

            Continuation c = new Continuation() {
                @Override
                public void continueWith(Object msg) throws Exception {
                    processor.process(msg);
                }
                @Override
                public void dispose() {
                    timeoutContinuationMap.remove(requestId);
                    cancellable.cancel();
                }
            };

            timeoutContinuationMap.put(requestId, c);
            continuations.add(c);

            return this;
        }

        /**
         * Disposes every member, including the one that just fired. Its map entry is already gone,
         * so that call removes nothing.
         */
        public void dispose() {
            for (Continuation c : continuations)
                c.dispose();
        }

        protected abstract class Continuation {

            /**
             * Set when the continuation is created; read only by the CheckWaitingRequests probe to
             * measure waiting time.
             */
            private final long startTimeMillis = System.currentTimeMillis();

            long getStartTimeMillis() {
                return startTimeMillis;
            }

            public abstract void continueWith(Object msg) throws Exception;
            public abstract void dispose();

            /**
             * Called by each handler after continueWith, tearing down the whole enclosing group.
             */
            final void disposeGroup() {
                ContinuationGroup.this.dispose();
            }
        }
    }

    /**
     * Base for objects that receive an InvocationMsg. dispatchInvocation hands this object to the
     * invocation. The helpers reply to the original sender with a ResultMsg whose request ID is
     * the invocation's message ID, so the caller's onResponse continuation for that ID fires.
     */
    protected class AbstractInvocationHandlers {

        protected final ActorRef sender;
        protected final InvocationMsg invocationMsg;

        public AbstractInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {

            if (sender == null)
                throw new IllegalArgumentException("sender is null");

            if (invocationMsg == null)
                throw new IllegalArgumentException("invocationMsg is null");

            this.sender = sender;
            this.invocationMsg = invocationMsg;
        }

        public void dispatchInvocation() {
            invocationMsg.getInvocation().invoke(this);
        }

        /**
         * Each reply takes a fresh ID from the enclosing actor's generator. For invocation message
         * 20, with nextMsgId() returning 31, the reply is ResultMsg(31, 20, success(result)).
         */
        protected ResultMsg<?> createSuccessResultMsg(Object result) {
            return new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(result));
        }

        protected ResultMsg<?> createFailureResultMsg(Throwable t) {
            if (t == null)
                throw new IllegalArgumentException("t is null");
            return new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.failure(t));
        }

        protected ResultMsg<?> createResultMsg(Result<?> result) {
            if (result == null)
                throw new IllegalArgumentException("result is null");
            return new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), result);
        }

        /**
         * Replies to the sender captured at construction, not getSender(), so the reply still
         * reaches the caller when sent from a later continuation.
         */
        protected void respondWithSuccessResult(Object result) {
            tell(sender, createSuccessResultMsg(result));
        }

        protected void respondWithFailureResult(Throwable t) {
            tell(sender, createFailureResultMsg(t));
        }

        /**
         * Defers the success reply until the response to requestId arrives; the response content
         * itself is ignored.
         */
        protected void onResponseRespondWithSuccessResult(int requestId, final Object result) {
            onResponse(requestId, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    respondWithSuccessResult(result);
                }
            });
        }

        /**
         * Also answers with success when actorRef becomes unreachable, logging that at debug
         * level. Either way the reply is sent once, because the group disposes the other trigger.
         */
        protected void onResponseOrUnreachableRespondWithSuccessResult(int requestId, final ActorRef actorRef, final Object result) {
            onResponseOrUnreachable(requestId, actorRef, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable)
                        logger.debug("actor is unreachable: " + actorRef);
                    respondWithSuccessResult(result);
                }
            });
        }
    }
}
