package com.melritix.lanet.commons.core.dns;

/**
 * Gets an event only while it is registered through addDnsSettingsManagerListener.
 */
public interface DnsSettingsManagerListener {

    /**
     * Fired when DNS resolution state changes
     */
    void dnsSettingsManagerEvent(DnsSettingsManagerEvent event);

}
