package com.melritix.lanet.server.core.resultstore;

/**
 * Holds job metadata, as well as an unrelated Java Object which can be of any type.
 */
public class BufferedResult {

    private final ResultMetadata metadata;
    private final Object payload;

    /**
     * Constructs a buffered result
     * @param metadata job metadata
     * @param payload actual result
     */
    public BufferedResult(ResultMetadata metadata, Object payload) {
        // Neither argument is checked, so metadata and payload may be null.
        this.metadata = metadata;
        this.payload = payload;
    }

    /**
     * Buffered results may hold any Java Object.
     * @return actual result
     */
    public Object getPayload() { return payload; }

    /**
     * Common job metadata
     * @return common job metadata
     */
    public ResultMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // Only the payload's simple class name is printed, never its contents. A null payload
        // omits that part.
        if (payload != null)
            return "BufferedResult [metadata=" + metadata + ", payload class=" + payload.getClass().getSimpleName() + "]";
        return "BufferedResult [metadata=" + metadata + "]";
    }
}
