/*
 * Holds the retry count and socket timeout that the authentication managers apply to every
 * provider they try. Both values are fixed at construction with no range check, and equality and
 * hashing use exactly these two fields.
 */
package com.melritix.lanet.server.core.security.aaa;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AAAServerGeneralConfig {

    private final int retryCount;
    private final int socketTimeout;

    public AAAServerGeneralConfig(final int retryCount,
                                  final int socketTimeout) {
        this.retryCount = retryCount;
        this.socketTimeout = socketTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public int hashCode() {
        return Objects.hash(retryCount, socketTimeout);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // base one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AAAServerGeneralConfig other = (AAAServerGeneralConfig) obj;
        return retryCount == other.retryCount
                && socketTimeout == other.socketTimeout;
    }
}
