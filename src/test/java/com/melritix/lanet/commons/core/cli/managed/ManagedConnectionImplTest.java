/*
 * Covers closing a ManagedConnectionImpl while an async message is still running. Its fake cli
 * tracks connect and close, and its fake async message captures the listener the connection
 * registers. The completion event is delivered only after close, and the next synchronous send
 * must then finish within five seconds.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class ManagedConnectionImplTest {

    /**
     * Builds a proxy for one interface whose calls all go to the handler. A method the handler
     * answers with null returns null, which fails with a NullPointerException if that method's
     * return type is primitive.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    void closeDuringAnAsyncMessageDoesNotBlockTheNextMessage() throws Exception {
        AtomicBoolean connected = new AtomicBoolean();
        // connect and close flip the flag that isConnected reports, so the connection sees a real
        // connected state change.
        DeviceCli cli = fake(DeviceCli.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "connect": connected.set(true); return null;
                case "close": connected.set(false); return null;
                case "isConnected": return connected.get();
                case "getCliMode": return CiscoCliModes.ENABLE_MODE;
                case "getOsType": return CiscoOsType.IOS;
                default: return null;
            }
        });
        List<AsyncMessageEventListener> listeners = new ArrayList<>();
        AsyncMessage asyncMessage = fake(AsyncMessage.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getStatus": return Message.MessageStatus.NEW_MESSAGE;
                case "isAsyncMessage": return true;
                // Captures the listener that sendMessage attaches, so the test can later play the
                // device's completion event by hand.
                case "addMessageListener": listeners.add((AsyncMessageEventListener) args[0]); return null;
                default: return null;
            }
        });
        Message syncMessage = fake(Message.class, (proxy, method, args) ->
                method.getName().equals("getStatus") ? Message.MessageStatus.NEW_MESSAGE : method.getName().equals("isAsyncMessage") ? false : null);
        ManagedConnectionImpl connection = new ManagedConnectionImpl(cli, true);

        // The async message must be sent first, or listeners stays empty and get(0) below throws.
        connection.sendMessage(asyncMessage);
        connection.close();
        // The completion arrives after close, which is the order this test covers.
        listeners.get(0).asyncMessageEvent(new AsyncMessageEvent(asyncMessage, AsyncMessageEvent.EventType.COMMAND_COMPLETED, ""));

        // The send runs on another thread and is abandoned after five seconds, so a send stuck
        // behind the closed async message fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connection.sendMessage(syncMessage));
        connection.close();
    }
}
