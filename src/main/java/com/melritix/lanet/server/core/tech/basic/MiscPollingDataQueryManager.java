/*
 * Turns flow-store insertion events into chart updates for one device and one misc polling id.
 * Each event, if the manager is open and no earlier query is still running, submits a
 * MiscPollingQueryTask to the shared executor for the 12 minutes ending at the event's time. The
 * task wraps the result with the device, id and query key and fires it to listeners. Events that
 * arrive while a query is running are dropped, not queued, so at most one query per manager runs
 * at a time.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.misc.MiscMibPollingChartDto;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.AbstractQueryManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MiscPollingDataQueryManager extends AbstractQueryManager<MiscPollingChartDataEvent> {
    private static final Logger LOGGER = LogManager.getLogger();

    private DeviceSerial serial;
   
    private QosNodeDataServices services;

    /**
     * Holds the last submitted query; it is checked before each new submission.
     */
    private Future<Void> future;

    private String miscPollingId;
    
    /**
     * Volatile so a close() on another thread is seen by the event thread.
     */
    private volatile boolean closed;

    /**
     * Constructeur. Prédispose à la surveillance des données temps-réel d'un
     * équipement.
     * @param services services d'accès aux données des équipements
     * @param serial série de l'équipement
     * @param miscPollingId identifiant interne du type et de l'index de traffic concerné côté serveur
     */
    public MiscPollingDataQueryManager(QosNodeDataServices services, DeviceSerial serial, String miscPollingId) {
        super(serial, miscPollingId);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(miscPollingId);
        ValidationUtils.checkEmptyString(miscPollingId);
        this.services = services;
        this.serial = serial;
        this.miscPollingId = miscPollingId;
    }

    @Override
    public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {
        if (!closed) {
            // A null future means no query was ever submitted; a done future, including one that
            // failed, allows the next one.
            if (future == null || future.isDone()) {
                future = ThreadManagement.getSharedExecutorService().submit(new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        try {
                            // The polling id is passed as the task's OID.
                            MiscPollingQueryTask task = new MiscPollingQueryTask(services.getSnmpStore(), serial, miscPollingId);
                            // getChartData returns null when a record cannot be read, and that
                            // null is placed into the event as is.
                            MiscMibPollingChartDto chartsDto = task.getChartData(pollEvent.getTimeInMillis());
                            MiscPollingChartDataEvent event = new MiscPollingChartDataEvent(serial, miscPollingId, getQueryKey(), chartsDto);
                            fireDataEvent(event);
                            return null;
                        } catch (Exception e) {
                            LOGGER.error("Misc polling query {} {} failed", serial, miscPollingId, e);
                            // The rethrown exception is kept in the future, which then counts as
                            // done for the next event.
                            throw e;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void close() {
        // Only stops new submissions; a query already running still completes and fires its event.
        closed = true;
    }
}
