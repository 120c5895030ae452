/*
 * Immutable pairing of a port number with an optional layer-4 protocol; equality and hashing use
 * both fields.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A free floating port object
 *
 */

@Immutable
public final class Port implements Serializable
{
    private final int decimal;
    private final StandardIpProtocol l4Protocol;

    public Port(int decimal, StandardIpProtocol l4Protocol)
    {
        // Neither argument is validated: any int is accepted and the protocol may be null.
        this.decimal = decimal;
        this.l4Protocol = l4Protocol;
    }

    public int getDecimal()
    {
        return this.decimal;
    }

    public StandardIpProtocol getL4Protocol()
    {
        return this.l4Protocol;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + decimal;
        // A null protocol hashes as 0, matching equals, which treats two null protocols as equal.
        result = PRIME * result + ((l4Protocol == null) ? 0 : l4Protocol.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Port other = (Port) obj;
        if (decimal != other.decimal)
            return false;
        if (l4Protocol == null) {
            if (other.l4Protocol != null)
                return false;
        } else if (!l4Protocol.equals(other.l4Protocol))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // For port 80 with no protocol this prints "Port[80/null]".
        return String.format("Port[%s/%s]", decimal, l4Protocol);
    }


}
