/*
 * Checks that SnmpRetrievalSerialExecutor does not hang when shutdown is requested while a task is
 * still running and that task then fails with UnableToConnectException: waitForShutdown must
 * return within five seconds.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.UnableToConnectException;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.server.core.snmp.LiveActionSnmp;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpV2Target;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.snmp4j.MessageDispatcherImpl;

class SnmpRetrievalSerialExecutorTest {

    @Test
    void shutdownQueuedBehindAConnectionFailureStillCompletes() {
        // Target at loopback port 161 with community public; the task below never uses its target.
        SnmpTarget target = new SnmpV2Target(new LiveActionSnmp(new MessageDispatcherImpl(), null),
                new Snmp2ConnectionInfo(new Ipv4Address(InetAddress.getLoopbackAddress().getAddress()), 161, "public"));
        SnmpRetrievalSerialExecutor executor = new SnmpRetrievalSerialExecutor("test", target);
        CountDownLatch proceed = new CountDownLatch(1);
        // Blocks on the latch, so the task is still running when shutdown is requested, then fails
        // with a connection error.
        executor.execute(new SnmpRetrieveTask<Void>(null) {
            @Override
            public void run(SnmpTarget target) throws Exception {
                proceed.await();
                throw new UnableToConnectException("no response");
            }
        });

        // Shutdown is requested before the task is released; this order is what the test
        // exercises.
        executor.shutdown();
        proceed.countDown();

        // Runs waitForShutdown on another thread and fails after five seconds instead of blocking
        // the run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), executor::waitForShutdown);
    }
}
