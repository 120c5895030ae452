/*
 * Measures client-to-server round-trip time once a minute and reports it through a wrapped
 * ClientToServerRtt. The constructor starts a daemon thread whose first run is aligned to the next
 * whole minute. That thread then loops forever. In each pass it times the delegate's
 * hasReachedServer call and, if the call returns true, sends the elapsed milliseconds through the
 * delegate. This class's own sendRttToServer just forwards to the delegate.
 */
package com.melritix.lanet.client.core.rtt;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.commons.core.client_server_rtt.ClientToServerRtt;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientToServerRttService implements ClientToServerRtt {

    private final static Logger LOGGER = LogManager.getLogger();
    private final ClientToServerRtt clientToServerRtt;

    public ClientToServerRttService(ClientToServerRtt clientToServerRtt) {
        checkNull(clientToServerRtt);
        this.clientToServerRtt = clientToServerRtt;
        // Daemon thread, so the endless loop does not keep the JVM running.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).schedule(() -> {
                    while (true) {
                        // Elapsed time covers only the hasReachedServer call. For example,
                        // before=1000 and after=1042 sends 42. A false result sends nothing for
                        // that pass.
                        long beforeTimeStamp = Instant.now().toEpochMilli();
                        boolean findDiff = clientToServerRtt.hasReachedServer();
                        if(findDiff) {
                            long afterTimeStamp = Instant.now().toEpochMilli();
                            clientToServerRtt.sendRttToServer(afterTimeStamp - beforeTimeStamp);
                        }
                        try {
                            Thread.sleep(60000); //every minute
                        } catch (InterruptedException ie) {
                            // An interrupt is only logged, and the loop continues with the next
                            // pass.
                            LOGGER.error("Interrupted exception", ie);
                        }
                    }
                },
                Instant.now().plusSeconds(60).truncatedTo(ChronoUnit.MINUTES).toEpochMilli() - Instant.now().toEpochMilli(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Always returns false without asking the delegate. The timing loop calls the delegate's
     * method, not this one.
     */
    @Override
    public boolean hasReachedServer() {
        return false;
    }

    @Override
    public void sendRttToServer(long time) {
        clientToServerRtt.sendRttToServer(time);
    }
}
