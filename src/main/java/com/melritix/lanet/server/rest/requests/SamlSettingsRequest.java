/*
 * Carries a SAML single sign-on configuration read from JSON: a nested SsoSettingsRequest taken
 * from the "settings" key and an enabled flag, both fixed at construction. Jackson builds it
 * through the annotated constructor, which checks the settings object before assigning anything.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.sso.SsoSettingsRequest;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import net.jcip.annotations.Immutable;

@Immutable
public final class SamlSettingsRequest extends MetadataWrappedResponse {

    @JsonProperty("settings")
    private final SsoSettingsRequest ssoSettingsRequest;
    private final boolean enabled;

    @JsonCreator
    public SamlSettingsRequest(@JsonProperty("settings") SsoSettingsRequest ssoSettingsRequest, @JsonProperty("enabled") boolean enabled) {
        // The check runs before assignment, so if it throws, no field is set; an absent "enabled"
        // key arrives as false under Jackson's default handling of primitives.
        ValidationUtils.checkNull(ssoSettingsRequest);

        this.ssoSettingsRequest = ssoSettingsRequest;
        this.enabled = enabled;
    }

    public SsoSettingsRequest getSsoSettingsRequest() {
        return ssoSettingsRequest;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
