/*
 * Turns flow-store insertion events into chart updates for one device. For each poll event, unless
 * the manager is closed or the previous query is still running, it submits a job to the shared
 * executor. The job builds an IpslaChartQueryTask2 from the device serial, sample count, config
 * manager and SNMP store, and runs it. It then fires the resulting charts as an
 * IpslaChartDataEvent under this manager's query key. Closing only stops new jobs from being
 * submitted.
 */
package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.AbstractQueryManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaChartQueryManager extends AbstractQueryManager<IpslaChartDataEvent> {

    /** The logger **/
    private static final Logger LOGGER = LogManager.getLogger();

    /** The services **/
    private final QosNodeDataServices services;

    /** The device **/
    private final DeviceSerial serial;

    /** The sample count **/
    private final int sampleCount;

    /** The future **/
    private Future<Void> future;

    /** The closed monitor **/
    private volatile boolean closed;

    public IpslaChartQueryManager(final QosNodeDataServices services, final DeviceSerial serial, final int sampleCount, final String queryKey) {
        super(serial, queryKey);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        this.services = services;
        this.serial = serial;
        this.sampleCount = sampleCount;
    }

    @Override
    public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {
        // Events that arrive while the previous query is unfinished are dropped rather than
        // queued, so frequent polls do not pile up jobs.
        if (closed || (future != null && !future.isDone())) {
            return;
        }
        future = ThreadManagement.getSharedExecutorService().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DeviceSerial deviceSerial = serial;
                int sampleCount2 = sampleCount;
                SdfConfigManager configManager = services.getConfigManager();
                FlowStore snmpStore = services.getSnmpStore();
                IpslaChartQueryTask2 task2 = new IpslaChartQueryTask2(deviceSerial, sampleCount2, configManager, snmpStore);

                IpslaChartsDto chartsDto2;
                try {
                    chartsDto2 = task2.call();
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while querying for the latest IP SLA data", e);
                    chartsDto2 = new IpslaChartsDto();
                }

                IpslaChartDataEvent event = new IpslaChartDataEvent(serial, getQueryKey(), chartsDto2);
                fireDataEvent(event);
                return null;
            };
        });
    }

    @Override
    public void close() {
        // Only later submissions are blocked, so a job already running still finishes and fires
        // its event.
        closed = true;
    }

}
