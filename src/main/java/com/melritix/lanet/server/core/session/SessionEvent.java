/*
 * Immutable, serializable description of one session change or one timeout-setting change. The
 * constructor requires only the field its type uses: sessionInfo for the three session types,
 * globalSessionTimeoutInterval for the global change, and username for a per-user change. Every
 * other field may be null.
 */
package com.melritix.lanet.server.core.session;

import com.melritix.commons.encoding.Codec;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class SessionEvent implements Serializable {

    private final Type type;

    private final SessionInfo sessionInfo;

    private final Codec privateCodec;

    private final Long globalSessionTimeoutInterval;

    private final String username;

    private final Long userSessionTimeoutInterval;

    public enum Type {
        SESSION_STARTED,
        SESSION_STOPPED,
        SESSION_INFO_CHANGED,
        GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED,
        USER_SESSION_TIMEOUT_INTERVAL_CHANGED,
        LAST_ACCESS_TIME_UPDATED}

    public SessionEvent(Type type, SessionInfo sessionInfo, Codec privateCodec, Long globalSessionTimeoutInterval, String username, Long userSessionTimeoutInterval) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        // There is no default branch, so LAST_ACCESS_TIME_UPDATED is accepted with every other
        // field null.
        switch (type) {
            case SESSION_STARTED:
            case SESSION_STOPPED:
            case SESSION_INFO_CHANGED: {
                if(sessionInfo == null) {
                    throw new IllegalArgumentException("sessionInfo is null");
                }
                break;
            }
            case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED: {
                if(globalSessionTimeoutInterval == null) {
                    throw new IllegalArgumentException("globalSessionTimeoutInterval is null");
                }
                break;
            }
            // userSessionTimeoutInterval may be null here; ReplicatedSessionManager treats a null
            // as removing that user's override.
            case USER_SESSION_TIMEOUT_INTERVAL_CHANGED: {
                if(username == null) {
                    throw new IllegalArgumentException("username is null");
                }
                break;

            }
        }
        
        this.type = type;
        this.sessionInfo = sessionInfo;
        this.privateCodec = privateCodec;
        this.globalSessionTimeoutInterval = globalSessionTimeoutInterval;
        this.username = username;
        this.userSessionTimeoutInterval = userSessionTimeoutInterval;
    }

    public Type getType() {
        return type;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public Codec getPrivateCodec() {
        return privateCodec;
    }

    public Long getGlobalSessionTimeoutInterval() {
        return globalSessionTimeoutInterval;
    }

    public String getUsername() {
        return username;
    }

    public Long getUserSessionTimeoutInterval() {
        return userSessionTimeoutInterval;
    }
}
