/*
 * Immutable value key that pairs a session id with a stream id. Equality and hashing use both
 * parts, so an instance can serve as a hash map key.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class ClientStreamId implements Serializable {
    private final String sessionId;
    private final int streamId;

    public ClientStreamId(String sessionId, int streamId) {
        // Rejecting null here lets equals, hashCode and toString use sessionId without null
        // checks.
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        this.sessionId = sessionId;
        this.streamId = streamId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStreamId() {
        return streamId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof ClientStreamId)) {
            return false;
        }

        ClientStreamId csi = (ClientStreamId)o;
        return sessionId.equals(csi.sessionId) && streamId == csi.streamId;
    }

    @Override
    public int hashCode() {
        // XOR keeps ids from the same session apart: with streams 1 and 2 the hashes differ in the
        // low bits.
        return sessionId.hashCode() ^ streamId;
    }

    @Override
    public String toString() {
        return "ClientStreamId[sessionId=" + sessionId + ",streamId=" + streamId + "]";
    }
}
