/*
 * Drives SaveRunningConfigMessage against a fake device that shows the prompt "R1#", reports a
 * timeout of 200 and whose read always returns 0. The message is expected to give up with
 * UnexpectedResponseException.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class SaveRunningConfigMessageTest {

    @Test
    void deviceThatNeverShowsThePromptFailsAfterTheTimeout() {
        DeviceCli cli = (DeviceCli) Proxy.newProxyInstance(DeviceCli.class.getClassLoader(), new Class<?>[] {DeviceCli.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastPrompt": return "R1#";
                        case "getTimeOut": return 200L;
                        case "read": return 0;
                        default: return null;
                    }
                });
        // The connection proxy answers only getConnection with the fake cli and returns null for
        // everything else.
        ManagedConnection connection = (ManagedConnection) Proxy.newProxyInstance(ManagedConnection.class.getClassLoader(),
                new Class<?>[] {ManagedConnection.class}, (proxy, method, args) -> method.getName().equals("getConnection") ? cli : null);
        SaveRunningConfigMessage message = new SaveRunningConfigMessage("startup-config");

        // The outer preemptive timeout turns an endless wait into a test failure instead of a hung
        // build.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(UnexpectedResponseException.class, () -> message.perform(connection)));
    }
}
