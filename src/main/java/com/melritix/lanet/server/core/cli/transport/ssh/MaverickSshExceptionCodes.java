/*
 * Maps the numeric reason carried by an SshException to a named constant with a description, so
 * error messages can show a readable name instead of a bare number. Each constant stores its code,
 * a name string and a description. fromSshException scans the constants for a matching code, and
 * toString joins all three parts into one line. UNKNOWN_CODE covers null exceptions and any code
 * that has no constant.
 */
package com.melritix.lanet.server.core.cli.transport.ssh;

import com.maverick.ssh.SshException;

/**
 * This class is an enum that converts the numerical SshException codes into
 * something that is a little more human readable.
 */
public enum MaverickSshExceptionCodes {
    AGENT_ERROR(13, "AGENT_ERROR", "An error has occurred within the agent."),
    BAD_API_USAGE(4, "BAD_API_USAGE", " The API has encountered an error because of incorrect usage."),
    CANCELLED_CONNECTION(8, "CANCELLED_CONNECTION", "The user cancelled the connection."),
    CHANNEL_FAILURE(6, "CHANNEL_FAILURE", "Indicates that a channel has failed; this is used by channel implementations (such as port forwarding or session channels) to indicate that the channel has critically failed."),
    CONNECT_FAILED(10, "CONNECT_FAILED", "The connection could not be established."),
    CONNECTION_CLOSED(12, "CONNECTION_CLOSED", "An attempt has been made to use a connection that has been closed and is no longer valid."),
    FORWARDING_ERROR(14, "FORWARDING_ERROR", "An error has occurred the port forwarding system."),
    INTERNAL_ERROR(5, "INTERNAL_ERROR", "An internal error occurred within the API; in all cases contact sshtools.com support with the details of this error and the state of the connection when receiving this exception is unknown."),
    JCE_ERROR(16, "JCE_ERROR", "An error occurred in the JCE; typically this would result from Maverick attempting to use an algorithm that the JCE does not support."),
    KEY_EXCHANGE_FAILED(9, "KEY_EXCHANGE_FAILED", "The protocol failed to negotiate a transport algorithm or failed to verify the host key of the remote host."),
    LICENSE_ERROR(11, "LICENSE_ERROR", "The API is not licensed!"),
    MESSAGE_TIMEOUT(21, "MESSAGE_TIMEOUT", "An expected message was not received before the specified timeout period."),
    POSSIBLE_CORRUPT_FILE(17, "POSSIBLE_CORRUPT_FILE", "An error occurred reading the contents of a file."),
    PROMPT_TIMEOUT(20, "PROMPT_TIMEOUT", "The Shell class failed to detect the prompt."),
    PROTOCOL_VIOLATION(3, "PROTOCOL_VIOLATION", "The SSH protocol was violated in some way by the remote host and the connection has been terminated."),
    /**
     * Codes need not be unique: 15 also appears on SESSION_STREAM_ERROR and SHELL_ERROR below.
     * Because this constant is declared first, fromSshException resolves every reason 15 here, and
     * never returns the other two.
     */
    PSEUDO_TTY_ERROR(15, "PSEUDO_TTY_ERROR", "A request was made to allocate a pseudo terminal, but this request failed."),
    REMOTE_HOST_DISCONNECTED(2, "REMOTE_HOST_DISCONNECTED", "The remote host disconnected following the normal SSH protocol disconnection procedure."),
    SCP_TRANSFER_CANCELLED(18, "SCP_TRANSFER_CANCELLED", "The user cancelled an active SCP transfer."),
    SESSION_STREAM_ERROR(15, "SESSION_STREAM_ERROR", "An error occurred whilst accessing a sessions streams"),
    SHELL_ERROR(15, "SHELL_ERROR", "A request was made to start a shell, but this request failed."),
    SOCKET_TIMEOUT(19, "SOCKET_TIMEOUT", " The API detected a socket timeout"),
    UNEXPECTED_TERMINATION(1, "UNEXPECTED_TERMINATION", " The connection unexpectedly terminated and so the connection can no longer be used."),
    UNSUPPORTED_ALGORITHM(7, "UNSUPPORTED_ALGORITHM", "In setting up a context an algorithm was specified that is not supported by the API."),

    // Not one of the official Maverick error codes
    UNKNOWN_CODE(-1, "UNKNOWN_CODE", "Unknown error code...");

    /**
     * errorName repeats the constant name as a string. All three fields are set once in the
     * constructor and are only read afterwards.
     */
    private final int errorCode;
    private String errorName;
    private String errorDescription;

    MaverickSshExceptionCodes(int errorCode, String errorName, String errorDescription) {
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Find MaverickSshExceptionCode from SshException
     *
     * @param sshException the exception thrown during SSH operation. If null will return UNKNOWN_CODE.
     * @return MaverickSshExceptionCode or UNKNOWN_CODE if cannot resolve
     */
    public static MaverickSshExceptionCodes fromSshException(final SshException sshException) {
        // A null exception is treated like an unrecognised code rather than throwing.
        if (sshException == null) {
            return UNKNOWN_CODE;
        }
        // Convert SshException.getReason() to enum instance and return
        final int errorCode = sshException.getReason();

        // Linear scan in declaration order, returning the first match. For example, reason 9 stops
        // at KEY_EXCHANGE_FAILED, while reason 99 matches nothing and falls through to
        // UNKNOWN_CODE.
        for (MaverickSshExceptionCodes code : MaverickSshExceptionCodes.values()) {
            if (code.getErrorCode() == errorCode) {
                return code;
            }
        }
        return UNKNOWN_CODE;
    }

    @Override
    public String toString() {
        // Produces e.g. "MaverickSshExceptionErrorCode: 10: CONNECT_FAILED: The connection could
        // not be established.", which MaverickSshTransport embeds in its IOException messages.
        return "MaverickSshExceptionErrorCode: " + errorCode + ": " + errorName + ": " + errorDescription;
    }
}
