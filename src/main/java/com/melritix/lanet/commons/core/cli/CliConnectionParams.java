/*
 * Holds the port and transport type for a CLI session, plus a device OS type. The OS type starts
 * as IOS and can be replaced later through setCiscoOsType. The port must lie in 1..65535, while
 * the type is stored unchecked and may be null. The OS type takes part in equals, hashCode and
 * toString, so setting it changes how the object compares and hashes.
 */
package com.melritix.lanet.commons.core.cli;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class CliConnectionParams implements Serializable
{
    private final int port;
    private final CliConnectionType type;
    private CiscoOsType osType = CiscoOsType.IOS;

    /**
     * Range check on the port: 0 and -1 fail as non-positive and 65536 fails as too large. Values
     * such as 22, 23 and 65535 are accepted.
     */
    public CliConnectionParams(final int port, final CliConnectionType type)
    {
        if (port <= 0)
        {
            throw new IllegalArgumentException("port is non-positive");
        }
        if (port > 65535)
        {
            throw new IllegalArgumentException("port is greater than 65535");
        }

        this.port = port;
        this.type = type;
    }

    public int getPort()
    {
        return port;
    }

    public CliConnectionType getType()
    {
        return type;
    }

    public void setCiscoOsType(CiscoOsType osType)
    {
        ValidationUtils.checkNull(osType);
        this.osType = osType;
    }

    public CiscoOsType getOsType()
    {
        return osType;
    }

    @Override
    public String toString()
    {
        final String msg = "CliConnectionParams[port=" + port + ",type=" + type;

        return msg + ",osType=" + osType.getDisplayName() + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CliConnectionParams))
        {
            return false;
        }

        final CliConnectionParams ccp = (CliConnectionParams) o;
        // The type may be null, hence Objects.equals. The OS type is compared directly, relying on
        // its non-null IOS default.
        return port == ccp.port && Objects.equals(type, ccp.type) && osType.equals(ccp.osType);
    }

    @Override
    public int hashCode()
    {
        return port ^ Objects.hashCode(type) ^ osType.hashCode();
    }
}
