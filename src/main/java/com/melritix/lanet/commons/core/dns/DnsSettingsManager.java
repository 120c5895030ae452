package com.melritix.lanet.commons.core.dns;

/**
 * Blocking form of the settings; DnsSettingsManagerAsync mirrors each method.
 */
public interface DnsSettingsManager {

    void addDnsSettingsManagerListener(DnsSettingsManagerListener listener);

    void removeDnsSettingsManagerListener(DnsSettingsManagerListener listener);

    /**
     * Tells if dns resolution is enabled or disabled
     */
    boolean isDnsResolutionEnabled();

    /**
     * Set dns resolution to be enabled or disabled
     */
    void setDnsResolutionEnabled(boolean isDnsResolutionEnabled);

}
