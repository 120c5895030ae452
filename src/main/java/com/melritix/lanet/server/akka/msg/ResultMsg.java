package com.melritix.lanet.server.akka.msg;

import com.melritix.lanet.commons.util.Result;

/**
 * ResultMsg is an immutable message that carries a {@link Result} wrapping
 * a value resulting from a message processing attempt.
 */

public class ResultMsg<T> extends BasicResponseMsg {
    private final Result<T> result;
    private final Object sourceId;

    /**
     * Constructs a result message.
     *
     * @param msgId     the message id.
     * @param requestId the request id.
     * @param result    the result. An IllegalArgumentException will be thrown
     *                  if result is null.
     */
    public ResultMsg(final int msgId, final int requestId, final Result<T> result) {
        super(msgId, requestId);
        if (result == null) {
            throw new IllegalArgumentException("result is null");
        }
        this.result = result;
        // Final fields must be assigned in every constructor; null here means no source id.
        this.sourceId = null;
    }

    /**
     * Constructs a result message.
     *
     * @param msgId     the message id.
     * @param requestId the request id.
     * @param result    the result. An IllegalArgumentException will be thrown
     *                  if result is null.
     * @param sourceId  the source actor id.
     */
    public ResultMsg(int msgId, int requestId, Result<T> result, Object sourceId) {
        // Same rule as the three-argument constructor; sourceId may be null.
        super(msgId, requestId);
        if (result == null) {
            throw new IllegalArgumentException("result is null");
        }
        this.result = result;
        this.sourceId = sourceId;
    }

    /**
     * Gets the result.
     *
     * @return the result.
     */
    public Result<T> getResult() {
        return result;
    }

    public Object getSourceId() {
        return sourceId;
    }

    /**
     * Constructs a new ResultMsg with the supplied sourceId. Other
     * fields are copied from this message.
     *
     * @param sourceId the source id.
     * @return the new ResultMsg.
     */
    public ResultMsg<T> setSourceId(final Object sourceId) {
        // A new message with the same ids and the same result object; this one is left unchanged.
        return new ResultMsg<>(msgId, requestId, result, sourceId);
    }

    @Override
    public String toString() {
        // sourceId is not part of this text.
        return "ResultMsg[msgId=" + msgId + ",requestId=" + requestId + ",result=" + result + "]";
    }
}
