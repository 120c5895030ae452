/*
 * Polls one device's QoS queue threshold data over SNMP on its own thread and hands each round's
 * data to the polling listeners until cancelled. The call method only starts that thread and
 * returns at once. The cancel method sets a flag that the loop checks before each round, so
 * polling stops only after the current query, event and sleep finish. One QosQueueThresholdData
 * instance gathers data across all rounds and is sent with every event.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingEvent;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerListener;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.queries.DeviceTableSnmpQueries;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class LanDetailedPollingExecutionTask implements Cancellable<String> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This flag is shared between the thread that cancels and the polling thread, and it is only
     * ever set from false to true.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    private final DeviceSerial deviceSerial;
    private final String systemName;
    private final SnmpTarget snmpTarget;
    /**
     * The interval is in milliseconds, because it is compared with currentTimeMillis differences
     * and passed to Thread.sleep.
     */
    private final long pollingInterval;
    private final DeviceTableSnmpQueries deviceTableSnmpQueries = new DeviceTableSnmpQueries();
    private final EventDispatcher<LanDetailedPollingManagerListener> pollingListeners;

    /**
     * The same instance is updated in place every round, so listeners keep getting the same
     * object.
     */
    private final QosQueueThresholdData qosQueueThresholdData;

    LanDetailedPollingExecutionTask(String systemName, DeviceSerial deviceSerial,
                                    SnmpTarget snmpTarget, long pollingInterval, EventDispatcher<LanDetailedPollingManagerListener> pollingListeners) {
        ValidationUtils.checkNull(systemName);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(snmpTarget);
        ValidationUtils.checkNull(pollingListeners);

        this.deviceSerial = deviceSerial;
        this.systemName = systemName;
        this.snmpTarget = snmpTarget;
        this.pollingInterval = pollingInterval;
        this.pollingListeners = pollingListeners;
        this.qosQueueThresholdData = new QosQueueThresholdData(deviceSerial);
    }

    @Override
    public void cancel() {
        cancel.set(true);
    }

    @Override
    public String call() throws Exception {
        Thread thread = ThreadManagement.createThread(() -> {
            LanDetailedPollingSnmpQuery query = new LanDetailedPollingSnmpQuery(deviceTableSnmpQueries);
            while (!cancel.get()) {
                long queryStartTime = System.currentTimeMillis();
                try {
                    LOGGER.debug("qosQueueThresholdData.size(): {}", new Supplier[]{() -> qosQueueThresholdData.size()});

                    // Each round queries with a temporary instance built from the device and the
                    // current data, then merges the query output back and copies the temporary
                    // instance's type onto the shared data.
                    QosQueueThresholdData tempData = new QosQueueThresholdData(deviceSerial, qosQueueThresholdData);

                    qosQueueThresholdData.putAll(query.query(snmpTarget, tempData));

                    long queryTime = System.currentTimeMillis();
                    qosQueueThresholdData.setQueryTime(queryTime);
                    qosQueueThresholdData.setDataType(tempData.getType());
                } catch (SnmpException e) {
                    LOGGER.error("error polling LanDetailedPollingSnmpQuery", e);
                }

                // The end time is taken before the listeners are called, so dispatch time is not
                // subtracted from the sleep. With an interval of 10000 and a query taking 3000,
                // the sleep is 7000 plus dispatch time. A query taking 12000 gives no sleep at
                // all, as does an interval of zero or less.
                long queryEndTime = System.currentTimeMillis();
                pollingListeners.getDispatchingProxy().firePollingData(new LanDetailedPollingEvent(deviceSerial, qosQueueThresholdData));

                LOGGER.debug(() -> "finished polling Lan Details " + systemName + ", " + deviceSerial.getSerialString());

                try {
                    long queryTime = queryEndTime - queryStartTime;
                    if (pollingInterval > queryTime) {
                        Thread.sleep(pollingInterval - queryTime);
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("sleeping was interrupted in the LanDetailedPolling", e);
                }
            }
            LOGGER.debug(() -> "detailed polling stopped " + systemName + ", " + deviceSerial.getSerialString());
        }, "Lan Detailed Polling for " + deviceSerial.getSerialString());
        thread.start();
        // The empty string carries no data, since the polling runs on after call has returned.
        return "";
    }

    public static void main(String[] args) {
        Log4jUtils.configureConsoleAppender();
        DeviceSerial deviceSerial = new DeviceSerial("TEST");
        LanDetailedPollingExecutionTask task = new LanDetailedPollingExecutionTask("test", deviceSerial, null, 10000, null);
        try {
            task.call();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        try {
            Thread.sleep(50000);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }
        task.cancel();
    }
}
