/*
 * Node-side Layer 2 QoS manager that ties polling to InfluxDB persistence and answers queries from
 * it. The constructor wires processPoll as the poll callback and registers the persistence
 * listener before polling starts. getLayer2QosData queries persistence inside a shutdown guard,
 * and shutdown detaches and stops both parts.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.poller.DevicePollTaskScheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLayer2QosManagerImpl implements Layer2QosManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each query holds this guard between acquire and release, and shutdown calls shutdownAndWait
     * on it before closing anything.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final Layer2QosPollingManager pollingManager;
    private final Layer2QosPersistenceInfluxDbImpl layer2QosPersistence;

    private final String LAYER_2_QOS_MANAGER_CLOSED_MSG = "Node Layer 2 Qos Manager Closed";

    public NodeLayer2QosManagerImpl(final Clock clock,
                                    final SdfConfigManager sdfConfigManager,
                                    final HistoricalDeviceInfoService historicalDeviceInfoService,
                                    final ConnectionSettingsManager connectionSettingsManager,
                                    final SnmpManager snmpManager,
                                    final DevicePollTaskScheduler devicePollTaskScheduler,
                                    final Influx influx,
                                    final InfluxManager influxManager) throws InfluxException {
        ValidationUtils.checkAllNull(clock, sdfConfigManager, historicalDeviceInfoService, connectionSettingsManager, snmpManager, devicePollTaskScheduler, influx, influxManager);
        this.layer2QosPersistence = new Layer2QosPersistenceInfluxDbImpl(historicalDeviceInfoService, influx, influxManager, "livenx");
        // processPoll is handed in as the callback, so each non-null poll result flows into
        // layer2QosPersistence.insertData.
        this.pollingManager = new Layer2QosPollingManager(clock, sdfConfigManager, connectionSettingsManager, snmpManager, devicePollTaskScheduler, this::processPoll);

        // The listener is registered before initPolling, so it is in place for the first poll.
        this.pollingManager.addLayer2QosPollingManagerListener(this.layer2QosPersistence.getListener());
        this.pollingManager.initPolling();
    }

    @Override
    public Recordset getLayer2QosData(final Layer2QosStatsRequest request) throws InfluxException {
        // A failed acquire is reported as IllegalStateException. Release happens in the finally
        // block and only after a successful acquire, so each acquire is paired with exactly one
        // release even when the query throws InfluxException.
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(LAYER_2_QOS_MANAGER_CLOSED_MSG);
        } else {

            try {
                return layer2QosPersistence.query(request.getStartTimeMillis(), request.getEndTimeMillis(), request.getDeviceSerial(), request.getFilter(), request.getDeviceToIfIndexMap());
            } finally {
                shutdownSynchronizer.release();
            }

        }
    }

    @Override
    public void shutdown() {
        // Teardown runs only when shutdownAndWait returns true. Polling is stopped before
        // persistence because processPoll writes into persistence.
        if (shutdownSynchronizer.shutdownAndWait()) {
            pollingManager.removeLayer2QosPollingManagerListener(layer2QosPersistence.getListener());
            pollingManager.shutdown();
            layer2QosPersistence.shutdown();
        }
    }

    /**
     * Null poll data is skipped; the Void result is always null.
     */
    private Void processPoll(QosQueueThresholdData pollData) {
        if (pollData != null) {
            layer2QosPersistence.insertData(pollData);
        }
        return null;
    }

}
