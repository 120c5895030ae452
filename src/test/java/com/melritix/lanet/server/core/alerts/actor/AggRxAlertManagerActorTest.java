/*
 * Checks that AggRxAlertManagerActor relays options-record listeners: a subscriber sends it an
 * addOptionsRecordListener invocation, and the actor passes on to its delegate an invocation
 * carrying a listener proxy. Calling that proxy sends a dispatchOptionsRecords invocation back to
 * the subscriber. Two inboxes stand in for the delegate and the subscriber, so each hop is seen as
 * a message.
 */
package com.melritix.lanet.server.core.alerts.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Inbox;

import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.OptionsRecordListener;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.typesafe.config.ConfigFactory;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import scala.concurrent.duration.FiniteDuration;

class AggRxAlertManagerActorTest {

    /** Configured as the project's drawbridge systems are, so the actor can watch reachability. */
    private final ActorSystem system = ActorSystem.create("AggRxAlertManagerActorTest", ConfigFactory.parseString(
            "akka.actor.provider = \"akka.drawbridge.DrawbridgeActorRefProvider\"\n"
                    + "akka.extensions += \"com.melritix.drawbridge.reachwatch.ReachabilityWatch\"\n"
                    + "drawbridge.transport.hostname = \"" + InetAddress.getLoopbackAddress().getHostAddress() + "\"\n"
                    + "drawbridge.transport.port = 0\n"
                    + "drawbridge.transport.default-transport-provider.enable-ssl = false")
            .withFallback(ConfigFactory.load()).resolve());

    @AfterEach
    void terminate() throws Exception {
        // Terminates the system after each test and waits up to ten seconds; get throws
        // TimeoutException if it has not stopped, failing the test.
        system.terminate();
        system.getWhenTerminated().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /** Options records the delegate passes to the registered proxy reach the actor that subscribed. */
    @Test
    void optionsRecordsReachTheSubscriber() throws Exception {
        Inbox delegate = Inbox.create(system);
        Inbox subscriber = Inbox.create(system);
        // The delegate inbox's ref is the actor's delegate, so whatever the actor forwards arrives
        // there.
        ActorRef actor = system.actorOf(AggRxAlertManagerActor.props(system.deadLetters(), delegate.getRef(), ServerActorIds.SERVER_ALERT_MANAGER_AID));
        FiniteDuration timeout = FiniteDuration.create(5, TimeUnit.SECONDS);
        delegate.receive(timeout); // addAlertListener sent by the constructor

        // The listener argument is null: the reply later reaches the sending inbox, and the actor
        // puts its own proxy in the forwarded call.
        subscriber.send(actor, new InvocationMsg(1, AlertsManager.class.getMethod("addOptionsRecordListener", OptionsRecordListener.class), new Object[]{null}));
        // The forwarded invocation's first argument is the proxy the actor registered with the
        // delegate.
        OptionsRecordListener proxy = (OptionsRecordListener) ((InvocationMsg) delegate.receive(timeout)).getArgs()[0];
        List<DataRecord> records = Collections.emptyList();
        // Calling the proxy on the test thread stands in for the delegate delivering records.
        proxy.dispatchOptionsRecords(records);

        // receive throws TimeoutException after five seconds if nothing arrives.
        InvocationMsg received = (InvocationMsg) subscriber.receive(timeout);
        assertEquals("dispatchOptionsRecords", received.getMethod().getName());
        // The same empty list is expected as the first argument.
        assertEquals(records, received.getArgs()[0]);
    }
}
