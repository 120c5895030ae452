/*
 * Value object that combines a protocol/port application with optional NBAR and custom application
 * labels, and can serve as a hash key. The constructor requires only the protocol application; the
 * other three fields may be null. getApplicationName picks the most specific label present.
 * Equality covers the custom name, the NBAR name and the protocol application, but not the NBAR
 * id.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

/**
 * represents an N by C by P tuple that aggregates
 * Nbar (N), Custom (C), and Protocol/Port (P) into a composite application.
 *
 */
public final class CombinedApplication implements Comparable<CombinedApplication>, Serializable
{
    private final ProtocolApplication protocolApplication;
    /**
     * Optional; stored and returned but ignored by equals and hashCode, so two instances that
     * differ only here are equal.
     */
    private final Integer nbarApplicationId;
    /**
     * Optional NBAR label; when present and no custom label is set, it becomes the application
     * name.
     */
    private final String nbarApplication;
    /**
     * Optional custom label; when present it wins over every other label in getApplicationName.
     */
    private final String customApplication;

    public CombinedApplication(ProtocolApplication protocolApplication, Integer nbarApplicationId, String nbarApplication, String customApplication)
    {
        ValidationUtils.checkNull(protocolApplication);
        this.protocolApplication = protocolApplication;
        this.nbarApplicationId = nbarApplicationId;
        this.nbarApplication = nbarApplication;
        this.customApplication = customApplication;
    }

    public ProtocolApplication getProtocolApplication()
    {
        return protocolApplication;
    }

    public Integer getNbarApplicationId()
    {
        return nbarApplicationId;
    }

    public String getNbarApplication()
    {
        return nbarApplication;
    }

    public String getCustomApplication()
    {
        return customApplication;
    }

    /**
     * Precedence is custom name, then NBAR name, then the L4 protocol display name. With custom
     * null and NBAR "http" the result is "http". With both null it falls back to the protocol
     * application, which the constructor guarantees is present.
     */
    public String getApplicationName()
    {
        if (customApplication != null)
            return customApplication;
        else if (nbarApplication != null)
            return nbarApplication;
        else
            return protocolApplication.getL4Protocol().getDisplayName();

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Fields are folded in the same order equals checks them, and null custom or NBAR names
        // contribute 0, keeping hashCode consistent with equals.
        result = prime * result + ((customApplication == null) ? 0 : customApplication.hashCode());
        result = prime * result + ((nbarApplication == null) ? 0 : nbarApplication.hashCode());
        result = prime * result + ((protocolApplication == null) ? 0 : protocolApplication.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CombinedApplication))
            return false;
        CombinedApplication other = (CombinedApplication) obj;
        if (customApplication == null)
        {
            if (other.customApplication != null)
                return false;
        }
        else if (!customApplication.equals(other.customApplication))
            return false;
        if (nbarApplication == null)
        {
            if (other.nbarApplication != null)
                return false;
        }
        else if (!nbarApplication.equals(other.nbarApplication))
            return false;
        if (protocolApplication == null)
        {
            if (other.protocolApplication != null)
                return false;
        }
        else if (!protocolApplication.equals(other.protocolApplication))
            return false;
        return true;
    }

    @Override
    public int compareTo(CombinedApplication o)
    {
        return 0;
    }

}
