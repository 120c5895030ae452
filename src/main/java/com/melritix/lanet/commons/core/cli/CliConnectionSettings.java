/*
 * Pairs CLI params with credentials but no target address, so one settings object can serve many
 * devices. getConnectionInfo attaches an address and yields a CliConnectionInfo sharing the same
 * params and credentials objects. toMonitorOnly derives a variant whose credentials carry the
 * monitor-only flag, delegating the credential change to CliCredentials.toMonitorOnly. Both parts
 * are required at construction. The remaining getters only forward to the params or credentials,
 * and equality and hashing cover both parts.
 */
package com.melritix.lanet.commons.core.cli;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.connectioninfo.ConnectSettings;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class CliConnectionSettings implements ConnectSettings, Serializable
{
    private final CliConnectionParams params;
    private final CliCredentials credentials;

    /**
     * Builds the params and credentials from raw values, so an out-of-range port or a missing
     * laUsername on non-monitor credentials throws IllegalArgumentException from those
     * constructors.
     */
    public CliConnectionSettings(int port, CliConnectionType type, String username, String password, String enablePassword, boolean isMonitorOnly, String laUsername)
    {
        this(new CliConnectionParams(port, type), new CliCredentials(username, password, enablePassword, isMonitorOnly, laUsername));
    }

    public CliConnectionSettings(CliConnectionParams params, CliCredentials credentials)
    {
        if (params == null)
        {
            throw new IllegalArgumentException("params is null");
        }
        if (credentials == null)
        {
            throw new IllegalArgumentException("credentials is null");
        }

        this.params = params;
        this.credentials = credentials;
    }

    /**
     * Returns the argument itself when it is already monitor-only. Otherwise it returns new
     * settings with the same params instance and credentials whose flag is true and whose
     * laUsername is null. The passed object is never modified, so callers must use the returned
     * value.
     */
    public static CliConnectionSettings toMonitorOnly(CliConnectionSettings cliConnectionSettings)
    {
        ValidationUtils.checkNull(cliConnectionSettings);

        if (!cliConnectionSettings.isMonitorOnly())
        {
            return new CliConnectionSettings(cliConnectionSettings.getParams(), CliCredentials.toMonitorOnly(cliConnectionSettings.getCredentials()));
        }
        return cliConnectionSettings;
    }

    /**
     * The result holds this object's params and credentials. Calling getSettings on it therefore
     * yields settings equal to this one.
     */
    public CliConnectionInfo getConnectionInfo(Ipv4Address address)
    {
        if (address == null)
        {
            throw new IllegalArgumentException("address is null");
        }

        return new CliConnectionInfo(address, params, credentials);
    }

    public CliConnectionParams getParams()
    {
        return params;
    }

    public CliCredentials getCredentials()
    {
        return credentials;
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
        return "CliConnectionSettings[params=" + params + ",credentials=" + credentials + "]";
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CliConnectionSettings))
        {
            return false;
        }

        final CliConnectionSettings ccs = (CliConnectionSettings) o;
        return Objects.equals(params, ccs.params) && Objects.equals(credentials, ccs.credentials);
    }

    @Override
    public int hashCode()
    {
        // XOR of the two parts' hashes, matching the fields compared in equals.
        return Objects.hashCode(params) ^ Objects.hashCode(credentials);
    }
}
