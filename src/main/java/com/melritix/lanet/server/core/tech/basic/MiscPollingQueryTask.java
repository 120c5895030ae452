/*
 * Queries one device's misc SNMP values under one OID for the 12 minutes ending at a given time
 * and turns each record into an (x = timestamp, y = value) chart point. Reading is strict: the
 * first record whose value cannot be read ends the query. The public method then logs the failure
 * and returns null instead of a partial chart.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.misc.MiscMibPollingChartDto;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingDatasetDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MiscPollingQueryTask {

    /**
     * 720,000 ms is 12 minutes, so the window for endTime 1,000,000 starts at 280,000.
     */
    private final static long QUERY_PERIOD = 720_000;

    private static final Logger LOGGER = LogManager.getLogger();

    private DeviceSerial deviceSerial;

    private String oid;

    private final FlowStore snmpStore;
    
    /**
     * Constructor.
     */
    public MiscPollingQueryTask(FlowStore snmpStore, DeviceSerial deviceSerial, String oid) {

        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkEmptyString(oid);
        this.deviceSerial = deviceSerial;
        this.oid = oid;
        this.snmpStore = snmpStore;
    }

    /**
     * Returns null, not an empty chart, when any record's value cannot be read.
     */
    public MiscMibPollingChartDto getChartData(long endTime) {

        try {
            return getData(endTime);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Data Access Exception " + deviceSerial, e);
            return null;
        }
    }

    private MiscMibPollingChartDto getData(long endTime) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {

        MiscMibPollingChartDto miscPollingChartDto = new MiscMibPollingChartDto();
        List<DataPointDto> dataset = new ArrayList<>();

        long time = 0L;
        double value = 0;

        // try-with-resources closes the iterator before a read exception reaches getChartData.
        try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryMiscOidData(snmpStore, Arrays.asList(deviceSerial), Arrays.asList(oid), endTime - QUERY_PERIOD,
                endTime)) {
            while (iterator.hasNext()) {
                DataRecord dr = iterator.next();
                // A failed read throws out of the loop here, so points gathered so far are
                // discarded.
                value = dr.readFieldValue(SnmpInfoElements.MISC_VALUE).doubleValue();
                time = dr.getTimeMillis();
                DataPointDto dataPoint = new DataPointDto<Double,Double>();
                // The time is cast to double so both axes share the point's Double type.
                dataPoint.setValue((double)time,  value);
                dataset.add(dataPoint);
            }
        }

        // The dataset is named by the OID; with no records it is empty, but the chart DTO is still
        // returned.
        MiscPollingDatasetDto mpds = new MiscPollingDatasetDto(oid);
        mpds.setDataset(dataset);
        miscPollingChartDto.setDataSetDto(mpds);
        
        return miscPollingChartDto;
    }
}
