/*
 * Receives the app mailer settings from JSON as a sender address and SMTP settings. Both parts are
 * required and get null checks. mapToAppMailerConfig then copies their values into the domain
 * types: SmtpConfig, Address and finally AppMailerConfig.
 */
package com.melritix.lanet.server.rest.requests.emailer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.SmtpConfig;

import io.swagger.annotations.ApiModelProperty;

import net.jcip.annotations.Immutable;

@Immutable
public class AppMailerConfigRequest {
    @ApiModelProperty(required = true)
    private final SenderAddressRequest senderAddresss;

    @ApiModelProperty(required = true)
    private final SmtpSettingsRequest smtpSettings;

    /**
     * The JSON property is "senderAddress" even though the field and getter are spelled with three
     * s's.
     */
    @JsonCreator
    public AppMailerConfigRequest(@JsonProperty("senderAddress") SenderAddressRequest senderAddress, @JsonProperty("smtpSettings") SmtpSettingsRequest smtpSettings) {
        ValidationUtils.checkNull(senderAddress);
        ValidationUtils.checkNull(smtpSettings);
        this.senderAddresss = senderAddress;
        this.smtpSettings = smtpSettings;
    }

    public SenderAddressRequest getSenderAddresss() {
        return this.senderAddresss;
    }

    public SmtpSettingsRequest getSmtpSettings() {
        return this.smtpSettings;
    }

    /**
     * Each call builds new SmtpConfig, Address and AppMailerConfig objects; nothing is cached
     * between calls.
     */
    public AppMailerConfig mapToAppMailerConfig() {
        // Arguments must keep the order host, port, username, password, security; username and
        // password may be null here.
        SmtpConfig smtpConfig = new SmtpConfig(this.smtpSettings.getHostName(), this.smtpSettings.getPort(), this.smtpSettings.getUsername(), this.smtpSettings.getPassword(), this.smtpSettings.getSecurity());
        // The address comes before the display name.
        Address senderAddress = new Address(this.senderAddresss.getAddress(), this.senderAddresss.getName());
        AppMailerConfig appMailerConfig = new AppMailerConfig(smtpConfig, senderAddress);
        return appMailerConfig;
    }
}
