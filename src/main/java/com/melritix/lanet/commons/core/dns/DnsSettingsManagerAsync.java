/*
 * Callback-based counterpart of DnsSettingsManager: each method takes the same arguments plus an
 * AsyncCallback that receives the result, with Void for listener registration and setting changes.
 */
package com.melritix.lanet.commons.core.dns;

import com.melritix.commons.concurrent.AsyncCallback;

public interface DnsSettingsManagerAsync {

    void addDnsSettingsManagerListener(DnsSettingsManagerListener listener, AsyncCallback<Void> callback);

    void removeDnsSettingsManagerListener(DnsSettingsManagerListener listener, AsyncCallback<Void> callback);

    /**
     * @see DnsSettingsManager#isDnsResolutionEnabled()
     */
    void isDnsResolutionEnabled(AsyncCallback<Boolean> callback);

    /**
     * @see DnsSettingsManager#setDnsResolutionEnabled(boolean)
     */
    void setDnsResolutionEnabled(boolean isDnsResolutionEnabled, AsyncCallback<Void> callback);

}
