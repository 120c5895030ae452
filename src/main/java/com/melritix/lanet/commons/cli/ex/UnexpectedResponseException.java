/*
 * CliException that carries the response text passed in alongside the message, exposed through
 * getResponse; the response is stored as given, null included.
 */
package com.melritix.lanet.commons.cli.ex;

public class UnexpectedResponseException extends CliException {
    private final String response;

    public UnexpectedResponseException(String msg, String response) {
        super(msg);

        this.response = response;
    }

    public UnexpectedResponseException(String msg, String response, Throwable t) {
        super(msg, t);

        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
