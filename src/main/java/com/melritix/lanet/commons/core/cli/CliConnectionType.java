/*
 * Lists the two CLI transports, Telnet and SSH, each with a display label, and resolves a constant
 * from its exact constant name.
 */
package com.melritix.lanet.commons.core.cli;

import com.melritix.commons.util.Labeled;

public enum CliConnectionType implements Labeled
{
    TELNET("Telnet"),
    SSH("SSH");

    private String displayName;

    CliConnectionType(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Matches against name(), not the display label, and is case-sensitive. For example, "SSH" and
     * "TELNET" resolve, while "Telnet" or "ssh" throw. A null name also throws, since no name
     * equals null.
     */
    public static CliConnectionType getEnumForName(String name)
    {
        for (CliConnectionType transport : values())
        {
            if (transport.name().equals(name))
            {
                return transport;
            }
        }
        throw new IllegalArgumentException("No CliConnectionType with name: " + name);
    }
}
