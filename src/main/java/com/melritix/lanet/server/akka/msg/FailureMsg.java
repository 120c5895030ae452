package com.melritix.lanet.server.akka.msg;

import net.jcip.annotations.Immutable;

/**
 * FailureMsg is an immutable message class that carries an exception
 * resulting from a failed message processing attempt.
 */
@Immutable
public final class FailureMsg extends BasicResponseMsg {
    private final Throwable throwable;

    /**
     * Constructs a failure message.
     *
     * @param msgId     the message id.
     * @param requestId the request id.
     * @param throwable the failure throwable. An IllegalArgumentException will
     *                  be thrown if throwable is null.
     */
    public FailureMsg(final int msgId, final int requestId, final Throwable throwable) {
        super(msgId, requestId);
        // A failure without a cause is rejected, so getThrowable never returns null.
        if (throwable == null) {
            throw new IllegalArgumentException("throwable is null");
        }
        this.throwable = throwable;
    }

    /**
     * Gets the failure throwable.
     *
     * @return the throwable.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        // Only the throwable is printed; the message and request ids are not part of this text.
        return this.getClass().getSimpleName() + "[throwable=" + getThrowable() + "]";
    }
}
