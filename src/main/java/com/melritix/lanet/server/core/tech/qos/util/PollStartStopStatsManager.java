/*
 * Turns records that carry the start/stop polling field into zero-valued points. Each such record
 * yields a POLL_START or POLL_STOP type. The zero then goes either to the binner as one point, or,
 * when the binner is not binning, into every dataset registered through addDatasetAndLastStat via
 * the injected DatasetPointInjector. Datasets must be registered before records are processed in
 * order to receive points. The only state kept between records is that map and the last start/stop
 * flag.
 */
package com.melritix.lanet.server.core.tech.qos.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.server.core.tech.snmp.DataType;
import com.melritix.lanet.server.core.tech.snmp.SnmpStoreDataBinner;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.HashMap;
import java.util.Map;

public class PollStartStopStatsManager {

    private final InfoElement<Integer> startStopPollInfoElement;
    private final SnmpStoreDataBinner binner;
    private final DatasetPointInjector datasetPointInjector;

    /**
     * Maps each dataset to the time of its last stat, and a null time is allowed and handled in
     * processDataRecord. Nothing here updates or removes entries, and re-adding a dataset replaces
     * its time.
     */
    private final Map<QosDatasetDto, Long> datasetsToLastStatTimeMap = new HashMap<>();

    private boolean prevPollingStarted = false;

    public PollStartStopStatsManager(final InfoElement<Integer> startStopPollInfoElement, final SnmpStoreDataBinner binner,
            final DatasetPointInjector datasetPointInjector) {

        ValidationUtils.checkNull(startStopPollInfoElement);
        ValidationUtils.checkNull(binner);
        ValidationUtils.checkNull(datasetPointInjector);

        this.startStopPollInfoElement = startStopPollInfoElement;
        this.binner = binner;
        this.datasetPointInjector = datasetPointInjector;
    }

    public void addDatasetAndLastStat(final QosDatasetDto dataset, final Long lastStatTime) {
        this.datasetsToLastStatTimeMap.put(dataset, lastStatTime);
    }

    public DataType processDataRecord(final DataRecord dr) throws InvalidDataException,
            com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {

        DataType dataType = null;

        // Records without the start/stop field leave the state untouched and return null.
        if (dr.hasInfoElementId(this.startStopPollInfoElement.getId())) {
            final long time = dr.getTimeMillis();
            final Integer startStopPollValue = dr.readFieldValue(startStopPollInfoElement);

            final boolean pollingStopped = !SnmpStoreCalcUtils.pollingStarted(startStopPollValue);
            dataType = pollingStopped ? DataType.POLL_STOP : DataType.POLL_START;

            // Moves the zero 1 ms away from the event: for a record at 1000, a stop gives 1001 and
            // a start gives 999.
            final long startStopTimeValue = pollingStopped ? (time + 1) : (time - 1);

            final boolean startToStart = prevPollingStarted && !pollingStopped;
            final boolean stopToStart = !prevPollingStarted && !pollingStopped;
            // The two cases together hold for every start record whatever the previous state, so
            // each start adds an extra zero just after every dataset's last stat.
            final boolean shouldAddZeroToLastStat = (startToStart || stopToStart);

            // When binning, only the single binner point is written and the dataset map is not
            // used.
            if (this.binner.shouldBinValues()) {
                binner.insertZeroPoint(startStopTimeValue, dataType);
            } else {
                for (Map.Entry<QosDatasetDto, Long> entry : this.datasetsToLastStatTimeMap.entrySet()) {
                    final QosDatasetDto dataset = entry.getKey();
                    Long lastStatTime = entry.getValue();

                    if (shouldAddZeroToLastStat) {
                        // With no known last stat, time - 2 makes the extra point land at time -
                        // 1, e.g. 998 + 1 = 999, the same time as the start point.
                        if (lastStatTime == null) {
                            lastStatTime = (dr.getTimeMillis() - 2);
                        }
                        this.datasetPointInjector.addPointToDataset(dataset, lastStatTime + 1, 0f, false, dataType);
                    }
                    this.datasetPointInjector.addPointToDataset(dataset, startStopTimeValue, 0f, false, dataType);
                }
            }
            this.prevPollingStarted = !pollingStopped;
        }
        return dataType;
    }

    @FunctionalInterface
    public interface DatasetPointInjector {
        void addPointToDataset(QosDatasetDto dataset, long time, Float value, boolean interpolate, DataType dataType);
    }

}
