/*
 * Base for selectable discovery rows: subclasses supply the name, address and description, while
 * the selection flag and tag text are stored here and read or written by subclasses and callers.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

@SuppressWarnings("squid:S2160")
public abstract class ExtendedDiscoveryObjectModel implements Serializable {

    /**
     * Starts as null unless a subclass constructor sets it.
     */
    protected String stringTags;
    protected boolean isSelected;

    public abstract String getName();

    public abstract IpAddress getIpAddress();

    public abstract String getIpAddressString();

    public abstract String getDescription();

    public boolean isSelected() {
        return this.isSelected;
    }

    public String getStringTags() {
        return this.stringTags;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setStringTags(String stringTags) {
        this.stringTags = stringTags;
    }

}
