package com.melritix.lanet.client.topology;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.ui.layout.persistence.SystemTopologyLayoutPersister;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saves the current user's system topology layout on the server at a fixed interval, and once
 * more on request. A layout equal to the one saved last is not sent again.
 */
public class SystemTopologyLayoutPersistorTimer {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final SystemTopologyLayoutPersister persister;

    private ScheduledFuture<?> task;
    private PropNode lastStoredLayout;

    public SystemTopologyLayoutPersistorTimer(ClientServices services, SystemTopologyLayoutPersister persister) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(persister);
        this.services = services;
        this.persister = persister;
    }

    /**
     * Starts saving every intervalMillis, the first time one interval from now. A timer already
     * running is replaced.
     */
    public synchronized void startTimer(long intervalMillis) {
        stopTimer();
        task = ThreadManagement.getSharedScheduledExecutorService().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    executeStoreLayout();
                } catch (RuntimeException e) {
                    // a failed save is retried at the next interval
                    LOGGER.error("failed to store system topology layout", e);
                }
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopTimer() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /**
     * Takes the layout from the topology and saves it for the logged-in user if it changed.
     */
    public void executeStoreLayout() {
        final PropNode layout = persister.getNode();
        synchronized (this) {
            if (layout.equals(lastStoredLayout)) {
                return;
            }
        }
        services.getCSPSystemTopologyLayout().storeLayout(services.getCurrentUserManager().getUsername(), layout);
        synchronized (this) {
            lastStoredLayout = layout;
        }
    }
}
