/*
 * Lists error codes for clients, each with a numeric value: most are in the 800 range, while
 * INVALID_CREDENTIALS uses 403.
 */
package com.melritix.lanet.server.rest;

public enum LiveActionErrorCodes {
    FIRST_TIME_LOGIN(800), LOCKED_OUT(801), INVALID_NEW_CREDENTIALS(802), DEACTIVATED(803), INVALID_CREDENTIALS(403);

    public static final String LIVEACTION_ERROR_CODE_KEY = "LA_ERROR_CODE";

    private final int code;

    private LiveActionErrorCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
