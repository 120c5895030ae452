/*
 * Checked exception that UserCodecManager.getCodec throws when it holds no codec for the requested
 * user.
 */
package com.melritix.lanet.server.core.security.usercodec;

public class CodecUnavailableException extends Exception {

    public CodecUnavailableException() {
        super();
    }

    public CodecUnavailableException(String message) {
        super(message);
    }

    public CodecUnavailableException(Throwable cause) {
        super(cause);
    }

    public CodecUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
