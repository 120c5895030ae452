/*
 * Pairs the SMTP server settings with the sender address as one immutable value. Both are
 * required, and null throws IllegalArgumentException, so the getters never return null. Equality
 * and hashing cover both fields.
 */
package com.melritix.lanet.commons.email;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/** What the application mailer needs to send: the SMTP server and the sender address. */
@Immutable
public final class AppMailerConfig implements Serializable {

    private final SmtpConfig smtpConfig;
    private final Address fromAddress;

    public AppMailerConfig(SmtpConfig smtpConfig, Address fromAddress) {
        if (smtpConfig == null) {
            throw new IllegalArgumentException("smtpConfig is null");
        }

        if (fromAddress == null) {
            throw new IllegalArgumentException("fromAddress is null");
        }

        this.smtpConfig = smtpConfig;
        this.fromAddress = fromAddress;
    }

    public SmtpConfig getSmtpConfig() {
        return smtpConfig;
    }

    public Address getFromAddress() {
        return fromAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AppMailerConfig)) {
            return false;
        }

        AppMailerConfig amc = (AppMailerConfig) o;
        // Equality depends on SmtpConfig.equals, so two configs are only as equal as that class
        // judges their server settings.
        return smtpConfig.equals(amc.smtpConfig) && fromAddress.equals(amc.fromAddress);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same two fields that equals compares, so equal configs hash alike.
        return Objects.hash(smtpConfig, fromAddress);
    }
}
