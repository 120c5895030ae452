/*
 * Describes one AAA server by id, host name, shared secret and port. The three strings must pass
 * checkEmptyString. The port may be null, and the authentication managers then skip setting a port
 * on their client.
 */
package com.melritix.lanet.server.core.security.aaa;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AAAServerProviderConfig {

    private final String id;
    private final String hostName;
    private final String sharedSecret;
    /**
     * Boxed so that null can mean no explicit port.
     */
    private final Integer port;

    public AAAServerProviderConfig(
            final String id,
            final String hostName,
            final String sharedSecret,
            final Integer port
    ) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(hostName);
        ValidationUtils.checkEmptyString(sharedSecret);

        this.id = id;
        this.hostName = hostName;
        this.sharedSecret = sharedSecret;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public int hashCode() {
        // Hashing leaves out id while equals compares it. Configs that differ only in id are
        // unequal but hash alike, which the hashCode contract allows.
        return Objects.hash(hostName, sharedSecret, port);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AAAServerProviderConfig other = (AAAServerProviderConfig) obj;
        // Two configs are equal only when all four fields match, id included.
        return  Objects.equals(id, other.id) &&
                Objects.equals(hostName, other.hostName) &&
                Objects.equals(sharedSecret, other.sharedSecret) &&
                Objects.equals(port, other.port);
    }
}
