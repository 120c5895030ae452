/*
 * Runs a background CPU and memory query for one device each time a flow store insertion event
 * arrives, unless the manager is closed or the previous query is still running. Each run builds a
 * new DeviceDataQueryTask2, wraps its result in a DeviceCpuMemDataEvent with this manager's query
 * key, and hands it to fireDataEvent.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.AbstractQueryManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDataQueryManager extends AbstractQueryManager<DeviceCpuMemDataEvent> {
    private static final Logger LOGGER = LogManager.getLogger();
    
    private DeviceSerial serial;
    
    private QosNodeDataServices services;
    
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    
    /**
     * Holds the most recently submitted query. It is checked on each event so that a new query is
     * not started while this one is running.
     */
    private Future<Void> future;
    
    /**
     * Volatile so that a close call from another thread is seen by the thread delivering poll
     * events.
     */
    private volatile boolean closed;
    
    
    public DeviceDataQueryManager(QosNodeDataServices services, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                  DeviceSerial serial, String key) {
        super(serial, key);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        
        this.services = services;
        this.serial = serial;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
    }
    
    
    @Override
    public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {
        // An event that arrives while the previous query is still running is skipped, not queued,
        // and the first event after that query finishes starts a new one.
        if (!(closed || (future != null && !future.isDone()))) {
            future = ThreadManagement.getSharedExecutorService().submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        // A new task is created for each event, so no query state carries over
                        // from one run to the next.
                        DeviceDataQueryTask2 task = new DeviceDataQueryTask2(services, snmpStoreSchemaVersionManager, serial);
                        DeviceCpuMemDataDto deviceDataDto = task.getDeviceData();
                        DeviceCpuMemDataEvent event = new DeviceCpuMemDataEvent(serial, DeviceDataQueryManager.this.getQueryKey(),
                                                                                deviceDataDto);
                        LOGGER.trace("firing data event: {}", event);
                        fireDataEvent(event);
                    
                        return null;
                    } catch (Exception e) {
                        LOGGER.error("Device data query {} failed", serial, e);
                        throw e;
                    }
                }
            });
        }
    }
    
    
    @Override
    public void close() {
        // Closing only stops new submissions, so a query that is already running still finishes
        // and fires its event.
        closed = true;
    }
}
