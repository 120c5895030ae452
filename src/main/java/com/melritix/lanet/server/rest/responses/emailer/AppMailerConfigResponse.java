/*
 * Maps an AppMailerConfig into a JSON view with two parts: a sender address under "senderAddress"
 * and SMTP settings under "smtpSettings". Instances come only from the static factory, which
 * builds each part from the matching piece of the config.
 */
package com.melritix.lanet.server.rest.responses.emailer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.AppMailerConfig;

public class AppMailerConfigResponse {
    @JsonProperty("senderAddress")
    private final SenderAddressResponse sender;

    @JsonProperty("smtpSettings")
    private final SmtpSettingsResponse smtpSettings;

    /**
     * Private, so buildFromAppMailerConfig is the only way to create an instance and both parts
     * always come from one config.
     */
    private AppMailerConfigResponse(SenderAddressResponse sender, SmtpSettingsResponse smtpSettings) {
        this.sender = sender;
        this.smtpSettings = smtpSettings;
    }

    public SenderAddressResponse getSender() {
        return sender;
    }

    public SmtpSettingsResponse getSmtpSettings() {
        return smtpSettings;
    }

    public static AppMailerConfigResponse buildFromAppMailerConfig(AppMailerConfig appMailerConfig) {
        // The config is passed to checkNull before its getters are read, so a null argument is
        // handled there rather than by a bare dereference.
        ValidationUtils.checkNull(appMailerConfig);

        // The SMTP part is built first; its factory runs its own null checks on the SMTP config
        // and on the host and security values.
        SmtpSettingsResponse smtpSettingsResponse = SmtpSettingsResponse.buildFromSmtpConfig(appMailerConfig.getSmtpConfig());
        SenderAddressResponse senderAddressResponse = new SenderAddressResponse(appMailerConfig.getFromAddress());

        return new AppMailerConfigResponse(senderAddressResponse, smtpSettingsResponse);
    }
}
