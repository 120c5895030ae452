/*
 * Holds single sign-on settings sent to the REST layer, built by Jackson through the annotated
 * constructor from seven JSON properties. Every argument passes through
 * ValidationUtils.checkEmptyString before any field is assigned, and the getters return the stored
 * strings unchanged.
 */
package com.melritix.lanet.server.rest.requests.sso;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class SsoSettingsRequest {

    private final String serviceProviderEntityId;
    private final String serviceProviderConsumerUrl;
    private final String serviceProviderLogoutUrl;

    private final String identityProviderSsoUrl;
    private final String identityProviderTrustUrl;

    /**
     * The certificate is kept as the text received; nothing in this class decodes it.
     */
    private final String base64EncodedIdentityProviderCertificate;
    private final String ssoType;

    /**
     * Jackson calls this constructor; each JSON property name matches the name of the getter that
     * returns it.
     */
    @JsonCreator
    public SsoSettingsRequest(
            @JsonProperty("serviceProviderEntityId")String serviceProviderEntityId,
            @JsonProperty("serviceProviderConsumerUrl")String serviceProviderConsumerUrl,
            @JsonProperty("serviceProviderLogoutUrl")String serviceProviderLogoutUrl,
            @JsonProperty("identityProviderSsoUrl")String identityProviderSsoUrl,
            @JsonProperty("identityProviderTrustUrl")String identityProviderTrustUrl,
            @JsonProperty("base64EncodedIdentityProviderCertificate")String base64EncodedIdentityProviderCertificate,
            @JsonProperty("ssoType")String ssoType){
        // All seven checks run before the first assignment, so if any check throws, construction
        // fails and no partly filled object is returned.
        ValidationUtils.checkEmptyString(serviceProviderEntityId);
        ValidationUtils.checkEmptyString(serviceProviderConsumerUrl);
        ValidationUtils.checkEmptyString(serviceProviderLogoutUrl);

        ValidationUtils.checkEmptyString(identityProviderSsoUrl);
        ValidationUtils.checkEmptyString(identityProviderTrustUrl);

        ValidationUtils.checkEmptyString(base64EncodedIdentityProviderCertificate);

        ValidationUtils.checkEmptyString(ssoType);

        this.serviceProviderEntityId = serviceProviderEntityId;
        this.serviceProviderConsumerUrl = serviceProviderConsumerUrl;
        this.serviceProviderLogoutUrl = serviceProviderLogoutUrl;

        // The trust URL is assigned before the SSO URL, the reverse of the parameter order; the
        // fields are independent, so the order has no effect.
        this.identityProviderTrustUrl = identityProviderTrustUrl;
        this.identityProviderSsoUrl = identityProviderSsoUrl;

        this.base64EncodedIdentityProviderCertificate = base64EncodedIdentityProviderCertificate;
        this.ssoType = ssoType;
    }

    public String getServiceProviderEntityId(){
        return serviceProviderEntityId;
    }

    public String getServiceProviderConsumerUrl(){
        return serviceProviderConsumerUrl;
    }

    public String getServiceProviderLogoutUrl(){
        return serviceProviderLogoutUrl;
    }

    public String getIdentityProviderSsoUrl(){
        return identityProviderSsoUrl;
    }

    public String getIdentityProviderTrustUrl(){
        return identityProviderTrustUrl;
    }

    public String getBase64EncodedIdentityProviderCertificate(){
        return base64EncodedIdentityProviderCertificate;
    }

    public String getSsoType(){
        return ssoType;
    }

}
