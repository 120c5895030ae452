package com.melritix.lanet.commons.email;

import javax.mail.AuthenticationFailedException;

/**
 * The mailer as offered to clients: its configuration, and a test message to check it.
 */
public interface AppMailerService {

    /**
     * Returns the configuration, or null when the mailer has not been configured.
     */
    AppMailerConfig getAppMailerConfig();

    /**
     * Sets the configuration; null removes it.
     */
    void setAppMailerConfig(AppMailerConfig appMailerConfig);

    boolean isConfigured();

    void sendTestMail(Address toAddress) throws AuthenticationFailedException, MailException;
}
