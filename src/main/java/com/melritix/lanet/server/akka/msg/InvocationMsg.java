package com.melritix.lanet.server.akka.msg;

import com.melritix.lanet.server.akka.util.bridge.Invocation;

import java.lang.reflect.Method;

import net.jcip.annotations.Immutable;

/**
 * InvocationMsg is an immutable message class that carries a {@link com.melritix.lanet.server.akka.util.bridge.Invocation}
 * representing a method invocation.
 */
@Immutable
public final class InvocationMsg extends BasicRequestMsg {
    private final Invocation invocation;
    private final Object sourceId;

    /**
     * Constructs an invocation message.
     *
     * @param msgId      the message id.
     * @param invocation the message invocation. An IllegalArgumentException will
     *                   be thrown if invocation is null.
     */
    public InvocationMsg(final int msgId, final Invocation invocation) {
        // Starts with a null sourceId; setSourceId can attach one later as a new message.
        this(msgId, invocation, null);
    }

    /**
     * Constructs an invocation message.
     *
     * @param msgId      the message id.
     * @param invocation the message invocation. An IllegalArgumentException will
     *                   be thrown if invocation is null.
     * @param sourceId   the source actor id.
     */
    public InvocationMsg(final int msgId, final Invocation invocation, final Object sourceId) {
        super(msgId);
        // The Method-based constructors always build an Invocation, so only this path can receive
        // null.
        if (invocation == null) {
            throw new IllegalArgumentException("invocation is null");
        }
        this.invocation = invocation;
        this.sourceId = sourceId;
    }


    /**
     * Constructs an invocation message.
     *
     * @param msgId  the message id.
     * @param method the message method.
     * @param args   the message args.
     */
    public InvocationMsg(final int msgId, final Method method, final Object[] args) {
        this(msgId, new Invocation(method, args), null);
    }

    /**
     * Constructs an invocation message.
     *
     * @param msgId    the message id.
     * @param method   the message method.
     * @param args     the message args.
     * @param sourceId the source actor id.
     */
    public InvocationMsg(final int msgId, final Method method, final Object[] args, final Object sourceId) {
        this(msgId, new Invocation(method, args), sourceId);
    }

    /**
     * Creates a copy of an existing InvocationMsg with a new message id.
     *
     * @param newMsgId      the new message id.
     * @param invocationMsg the message to copy.
     * @return the message copy.
     */
    public static InvocationMsg copy(final int newMsgId, final InvocationMsg invocationMsg) {
        // Rebuilds the Invocation from the original's method and args under the new id, keeping
        // its sourceId.
        return new InvocationMsg(newMsgId, invocationMsg.getMethod(), invocationMsg.getArgs(), invocationMsg.getSourceId());
    }

    public Object getSourceId() {
        return sourceId;
    }

    /**
     * Gets the message invocation.
     *
     * @return the invocation.
     */
    public Invocation getInvocation() {
        return invocation;
    }

    /**
     * Gets the message method.
     *
     * @return the method.
     */
    public Method getMethod() {
        return invocation.getMethod();
    }

    /**
     * Gets the message arguments.
     *
     * @return the args.
     */
    public Object[] getArgs() {
        return invocation.getArgs();
    }

    /**
     * Constructs a new InvocationMsg with the supplied sourceId. Other
     * fields are copied from this message.
     *
     * @param sourceId the source id.
     * @return the new InvocationMsg.
     */
    public InvocationMsg setSourceId(final Object sourceId) {
        // Returns a new message instead of changing this one, so the class stays immutable; msgId
        // and the invocation object are shared with this message.
        return new InvocationMsg(msgId, invocation, sourceId);
    }


    @Override
    public String toString() {
        return "InvocationMsg[msgId=" + msgId + ",invocation=" + invocation + ",sourceId=" + sourceId + "]";
    }
}
