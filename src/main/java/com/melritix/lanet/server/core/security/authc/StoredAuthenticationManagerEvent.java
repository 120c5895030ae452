/*
 * Immutable event reporting that a user's private codec changed. It carries the username, the
 * role, and both the new and the previous codec. The constructor requires a type and, for
 * USER_PRIVATE_CODEC_CHANGED, a username; the role and both codecs may be null.
 */
package com.melritix.lanet.server.core.security.authc;

import com.melritix.commons.encoding.Codec;
import com.melritix.lanet.commons.core.user.Role;

import net.jcip.annotations.Immutable;

@Immutable
public final class StoredAuthenticationManagerEvent {

    public enum Type {
        USER_PRIVATE_CODEC_CHANGED
    }

    private final Type type;
    private final String username;
    private final Role role;
    private final Codec privateCodec;
    private final Codec oldPrivateCodec;

    /**
     * Validation matches ApiTokenManagerEvent: only the type is checked and, for this one event
     * type, the username.
     */
    public StoredAuthenticationManagerEvent(Type type, String username, Role role, Codec privateCodec, Codec oldPrivateCodec) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        } else if (type == Type.USER_PRIVATE_CODEC_CHANGED && username == null) {
            throw new IllegalArgumentException("username is null");
        }

        this.type = type;
        this.username = username;
        this.role = role;
        this.privateCodec = privateCodec;
        this.oldPrivateCodec = oldPrivateCodec;
    }

    public Type getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public Role getRole() {
        return role;
    }

    public Codec getPrivateCodec() {
        return privateCodec;
    }

    public Codec getOldPrivateCodec() {
        return oldPrivateCodec;
    }
}
