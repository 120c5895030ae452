/*
 * Checks that mapping an SSH exception with an unlisted reason code returns the shared
 * unknown-code constant and does not alter that constant.
 */
package com.melritix.lanet.server.core.cli.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.maverick.ssh.SshException;

import org.junit.jupiter.api.Test;

class MaverickSshExceptionCodesTest {

    /** An unlisted reason code leaves the shared UNKNOWN_CODE as it was. */
    @Test
    void unlistedReasonLeavesUnknownCodeUnchanged() {
        assertEquals(MaverickSshExceptionCodes.UNKNOWN_CODE, MaverickSshExceptionCodes.fromSshException(new SshException("unlisted", 99, null)));

        // The code is read after the mapping, so a mapping that rewrote the shared constant would
        // fail here.
        assertEquals(-1, MaverickSshExceptionCodes.UNKNOWN_CODE.getErrorCode());
    }
}
