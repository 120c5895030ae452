/*
 * Implements the mailer service on the client by passing each call on to one of the two services
 * given at construction. Reading the configuration, the configured check and test mails go through
 * the blocking service. Saving a configuration goes through the asynchronous one.
 */
package com.melritix.lanet.client.email;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.email.AppMailerServiceAsync;
import com.melritix.lanet.commons.email.MailException;

import javax.mail.AuthenticationFailedException;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forwards each call to the server side mailer services.
 */
public class CSPAppMailer implements AppMailerService {

    private final static Logger LOGGER = LogManager.getLogger();

    private final AppMailerService service;

    private final AppMailerServiceAsync serviceAsync;

    public CSPAppMailer(AppMailerService service, AppMailerServiceAsync serviceAsync, ClientStreamReceiver receiver, CamelContext context) {
        this.service = service;
        this.serviceAsync = serviceAsync;
    }

    @Override
    public AppMailerConfig getAppMailerConfig() {
        return service.getAppMailerConfig();
    }

    @Override
    public void setAppMailerConfig(AppMailerConfig appMailerConfig) {
        // Unlike the other methods, the save goes through the asynchronous service with null as
        // its second argument, and this method hands no result from it back to the caller.
        serviceAsync.setAppMailerConfig(appMailerConfig, null);
    }

    @Override
    public boolean isConfigured() {
        return service.isConfigured();
    }

    @Override
    public void sendTestMail(Address toAddress) throws AuthenticationFailedException, MailException {
        // Authentication and mail failures thrown by the blocking service reach the caller as they
        // are, with no wrapping or logging here.
        service.sendTestMail(toAddress);
    }
}
