package com.melritix.lanet.commons.email;

import java.util.List;

import javax.mail.AuthenticationFailedException;

/**
 * Sends the application's email (alerts, reports, license warnings) through the configured SMTP
 * server.
 */
public interface AppMailer {

    /**
     * Returns the configuration, or null when the mailer has not been configured.
     */
    AppMailerConfig getAppMailerConfig();

    /**
     * Sets the configuration; null removes it.
     */
    void setAppMailerConfig(AppMailerConfig appMailerConfig);

    boolean isConfigured();

    void sendMail(Address toAddress, MessageContent content) throws AuthenticationFailedException, MailException;

    void sendMail(List<Address> toAddresses, MessageContent content) throws AuthenticationFailedException, MailException;
}
