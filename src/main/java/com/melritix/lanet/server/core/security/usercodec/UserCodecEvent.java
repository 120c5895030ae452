/*
 * Immutable notice that a user's codec changed, carrying the new and previous codec. Type and
 * username must be non-null. Either codec may be null: the manager passes a null new codec when it
 * clears a user's entry.
 */
package com.melritix.lanet.server.core.security.usercodec;

import com.melritix.commons.encoding.Codec;

import net.jcip.annotations.Immutable;

@Immutable
public final class UserCodecEvent {
    private final Type type;
    private final String username;
    private final Codec codec;
    private final Codec oldCodec;

    public UserCodecEvent(Type type, String username, Codec codec, Codec oldCodec) {
        if (type == null) throw new IllegalArgumentException("type is null");
        if (username == null) throw new IllegalArgumentException("username is null");
        this.type = type;
        this.username = username;
        this.codec = codec;
        this.oldCodec = oldCodec;
    }

    /**
     * CODEC_CHANGED is the only type, so every event reports it.
     */
    public static enum Type {
        CODEC_CHANGED
    }

    public Type getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public Codec getCodec() {
        return codec;
    }

    public Codec getOldCodec() {
        return oldCodec;
    }
}
