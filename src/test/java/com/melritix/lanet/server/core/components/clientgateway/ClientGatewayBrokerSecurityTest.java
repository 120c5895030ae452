/*
 * Starts an embedded, non-persistent ActiveMQ broker with the client gateway's authentication
 * users and authorization map. It then connects over the in-VM transport as the client user and
 * checks what that user may consume. Consumers on its stream queue and on a reply queue are
 * created, while a consumer on the queue advisory topic is refused with a security exception.
 */
package com.melritix.lanet.server.core.components.clientgateway;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthorizationPlugin;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.jupiter.api.Test;

class ClientGatewayBrokerSecurityTest {

    /**
     * The destination advisories name every client's stream and reply queues, so a client may
     * read its own queues but not those advisories.
     */
    @Test
    void aClientReadsItsOwnQueuesButNotTheQueueAdvisories() throws Exception {
        final BrokerService broker = new BrokerService();
        broker.setBrokerName("client-gateway-security-test");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Without a shutdown hook, the finally block alone stops the broker.
        broker.setUseShutdownHook(false);
        final SimpleAuthenticationPlugin authentication = new SimpleAuthenticationPlugin();
        authentication.setUsers(ClientGatewayBrokerSecurity.getAuthenticationUsers());
        broker.setPlugins(new BrokerPlugin[] { authentication, new AuthorizationPlugin(ClientGatewayBrokerSecurity.getActivemqAuthorizationMap()) });
        broker.start();
        try {
            // create=false makes the vm URL join the broker started above instead of starting a
            // new one, and the user logs in with name and password client.
            final Connection client = new ActiveMQConnectionFactory("client", "client", "vm://client-gateway-security-test?create=false").createConnection();
            client.start();
            final Session session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);

            // The stream queue name comes from the gateway's own factory, so the test follows any
            // change in that naming.
            assertNotNull(session.createConsumer(session.createQueue(ClientGatewayBrokerSecurity.getClientStreamQueueNameFactory().get())));
            assertNotNull(session.createConsumer(session.createQueue("ReplyQueue.OWNREPLYQUEUE0001")));
            // Subscribing is what is refused here, so the failure surfaces as JMSSecurityException
            // from createConsumer.
            assertThrows(JMSSecurityException.class, () -> session.createConsumer(session.createTopic("ActiveMQ.Advisory.Queue")));
            client.close();
        } finally {
            broker.stop();
        }
    }
}
