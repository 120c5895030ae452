package com.melritix.lanet.server.core.proxy;

import net.jcip.annotations.Immutable;

/**
 * The internet proxy settings: whether the proxy is used, where it is, whether it is reached over
 * TLS, and the optional credentials (null when the proxy needs none).
 */
@Immutable
public class InternetProxyConfiguration {
    private final boolean enabled;
    private final String host;
    private final int port;
    private final boolean secure;
    private final ProxyCredentials credentials;

    public InternetProxyConfiguration(boolean enabled, String host, int port, boolean secure, ProxyCredentials credentials) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.credentials = credentials;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * @return the credentials, or null if none are configured
     */
    public ProxyCredentials getCredentials() {
        return credentials;
    }

    /**
     * A user name and password for the proxy. Both must be present and not blank; unset
     * credentials are stored as empty strings, which this constructor refuses.
     */
    @Immutable
    public static class ProxyCredentials {
        private final String username;
        private final String password;

        public ProxyCredentials(String username, String password) {
            if (username == null || username.trim().isEmpty()) {
                throw new IllegalArgumentException("username is null or empty");
            }
            if (password == null || password.trim().isEmpty()) {
                throw new IllegalArgumentException("password is null or empty");
            }
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
