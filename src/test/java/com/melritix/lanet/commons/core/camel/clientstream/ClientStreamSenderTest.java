/*
 * Resolves a typed stream-id token inside a Shiro subject and checks that the resulting
 * ClientStreamId keeps the token's stream id and takes the subject's session id.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import com.melritix.lanet.commons.node.NodeManagerListener;

import java.lang.reflect.Proxy;

import org.apache.camel.ProducerTemplate;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientStreamSenderTest {

    @Test
    void recipientOfAClientTokenIsItsStreamInTheCallersSession() {
        // Every template method returns null, so nothing is actually sent anywhere.
        ProducerTemplate template = (ProducerTemplate) Proxy.newProxyInstance(ProducerTemplate.class.getClassLoader(),
                new Class<?>[] {ProducerTemplate.class}, (proxy, method, args) -> null);
        ClientStreamSender sender = new ClientStreamSender(template, "direct:client");
        Object token = ClientStreamUtils.makeTypedStreamIdContainer(NodeManagerListener.class, 7);
        Subject subject = new Subject.Builder(new DefaultSecurityManager()).buildSubject();

        // execute binds the subject to the thread for the call, so the sender sees it as the
        // caller. getSession() on the next lines returns that subject's session, creating one if
        // there is none.
        ClientStreamId id = subject.execute(() -> sender.getClientStreamId(token));

        assertEquals(7, id.getStreamId());
        assertEquals(subject.getSession().getId(), id.getSessionId());
    }
}
