/*
 * Works out the client's settings once at construction and keeps them in final fields, so each
 * getter only returns a stored value. The two option objects are read during construction and not
 * kept.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.client.main.LiveActionOptions;
import com.melritix.lanet.commons.core.license.LicenseFeatures;

public class ClientSettingsImpl implements ClientSettings {

    private final String remoteHost;
    private final boolean testMode;
    private final String serverNodeName;

    public ClientSettingsImpl(LiveActionOptions liveActionOptions,
            LicenseFeatures licenseFeatures, String remoteHost, String serverNodeName) {

        if (liveActionOptions == null) {
            throw new IllegalArgumentException("liveActionOptions is null");
        }

        if (licenseFeatures == null) {
            throw new IllegalArgumentException("licenseFeatures is null");
        }

        if (remoteHost == null) {
            throw new IllegalArgumentException("remoteHost is null");
        }

        // Test mode needs both conditions: the options must request it and the license must be a
        // developer edition. For example, isTestMode true with a non-developer license gives
        // false.
        this.testMode = liveActionOptions.isTestMode() && licenseFeatures.isDeveloperEdition();

        this.remoteHost = remoteHost;
        // Unlike the other arguments, serverNodeName is not checked for null, so getServerNodeName
        // can return null.
        this.serverNodeName = serverNodeName;
    }

    @Override
    public String getServerAddress() {
        return remoteHost;
    }

    @Override
    public String getServerNodeName() {
        return serverNodeName;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }
}
