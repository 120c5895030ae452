/*
 * Binds one IPv4 address to the port and transport parameters and the login credentials needed to
 * open a CLI session to that device. All three parts are required and are held in final fields.
 * Most getters delegate to the params or credentials object. getSettings drops the address and
 * returns the address-independent pair. CliConnectionSettings.getConnectionInfo does the reverse,
 * so the two types convert into each other while sharing the same params and credentials
 * instances. Equality and hashing use all three parts.
 */
package com.melritix.lanet.commons.core.cli;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.connectioninfo.ConnectInfo;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class CliConnectionInfo implements ConnectInfo, Serializable
{
    private final Ipv4Address address;
    private final CliConnectionParams params;
    private final CliCredentials credentials;

    /**
     * Convenience constructor that builds the params and credentials first, so their checks run
     * before the null checks below. Those checks include the port range and the laUsername rule.
     * For example, port 0 fails in CliConnectionParams before the address is ever examined.
     */
    public CliConnectionInfo(Ipv4Address address, int port, CliConnectionType type, String username, String password, String enablePassword, boolean isMonitorOnly, String laUsername)
    {
        this(address, new CliConnectionParams(port, type), new CliCredentials(username, password, enablePassword, isMonitorOnly, laUsername));
    }

    public CliConnectionInfo(Ipv4Address address, CliConnectionParams params, CliCredentials credentials)
    {
        if (address == null)
        {
            throw new IllegalArgumentException("address is null");
        }
        if (params == null)
        {
            throw new IllegalArgumentException("params is null");
        }
        if (credentials == null)
        {
            throw new IllegalArgumentException("credentials is null");
        }

        this.address = address;
        this.params = params;
        this.credentials = credentials;
    }

    /**
     * A new settings object is built on each call. It reuses these exact params and credentials
     * instances rather than copies, so it equals any settings built from equal parts.
     */
    public CliConnectionSettings getSettings()
    {
        return new CliConnectionSettings(params, credentials);
    }

    public CliConnectionParams getParams()
    {
        return params;
    }

    public CliCredentials getCredentials()
    {
        return credentials;
    }

    public Ipv4Address getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return params.getPort();
    }

    public CliConnectionType getType()
    {
        return params.getType();
    }

    public String getUsername()
    {
        return credentials.getUsername();
    }

    public String getPassword()
    {
        return credentials.getPassword();
    }

    public String getEnablePassword()
    {
        return credentials.getEnablePassword();
    }

    public boolean isMonitorOnly()
    {
        return credentials.isMonitorOnly();
    }

    public String getLaUsername()
    {
        return credentials.getLaUsername();
    }

    @Override
    public String toString()
    {
        // Credentials are printed through their own toString, which masks both passwords.
        return "CliConnectionInfo[address=" + address + ",params=" + params + ",credentials=" + credentials + "]";
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CliConnectionInfo))
        {
            return false;
        }

        final CliConnectionInfo cci = (CliConnectionInfo) o;
        return Objects.equals(address, cci.address) && Objects.equals(params, cci.params)
                && Objects.equals(credentials, cci.credentials);
    }

    @Override
    public int hashCode()
    {
        // XOR of the three parts' hashes, using the same fields as equals, so equal objects hash
        // alike.
        return Objects.hashCode(address) ^ Objects.hashCode(params) ^ Objects.hashCode(credentials);
    }
}
