package com.melritix.lanet.commons.email;

/**
 * Thrown when a message cannot be built or sent. Authentication failures are reported separately,
 * as javax.mail.AuthenticationFailedException.
 */
public class MailException extends Exception {

    public MailException(String msg) {
        super(msg);
    }

    public MailException(String msg, Throwable t) {
        super(msg, t);
    }
}
