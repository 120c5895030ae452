/*
 * Builds chart data for one device's misc SNMP values under one OID across the 12 minutes ending
 * at a given time. Each stored record becomes an (x = timestamp, y = value) point, in the order
 * the store query returns them. A record whose value cannot be read is logged and plotted as 0, so
 * one bad record does not stop the rest of the chart.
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

public class MiscPollingChartSetupQueryTask {

    /**
     * 720,000 ms is 12 minutes.
     */
    private final static long QUERY_PERIOD = 720_000;

    private static final Logger LOGGER = LogManager.getLogger();

    private DeviceSerial deviceSerial;

    private String oid;

    private final FlowStore snmpStore;
    
    public MiscPollingChartSetupQueryTask(FlowStore snmpStore, DeviceSerial deviceSerial, String oid) {
        this(snmpStore, deviceSerial, oid, 30);
    }

    public MiscPollingChartSetupQueryTask(FlowStore snmpStore, DeviceSerial deviceSerial, String oid, int sampleCount) {
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(oid);
        // The OID is used as the query filter and as the dataset name, so it must be non-empty.
        ValidationUtils.checkEmptyString(oid);
        this.deviceSerial = deviceSerial;
        this.oid = oid;
        this.snmpStore = snmpStore;
    }

    public MiscMibPollingChartDto getChartData(long endTime) {
        
        MiscMibPollingChartDto miscPollingChartDto = new MiscMibPollingChartDto();
        
        List<DataPointDto> dataset = new ArrayList<>();

        long time = 0L;
        double value = 0;

        // For endTime 1,000,000 the query covers 280,000 to 1,000,000; try-with-resources closes
        // the iterator even if reading throws.
        try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryMiscOidData(snmpStore, Arrays.asList(deviceSerial), Arrays.asList(oid), endTime - QUERY_PERIOD,
                endTime)) {
            while (iterator.hasNext()) {
                DataRecord dr = iterator.next();
                try {
                    value = dr.readFieldValue(SnmpInfoElements.MISC_VALUE).doubleValue();
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.warn("Invalid misc data point", e);
                    value = 0;
                }
                time = dr.getTimeMillis();
                DataPointDto<Double,Double> dataPoint = new DataPointDto<>();
                // The time is cast to double so both axes share the point's Double type.
                dataPoint.setValue((double)time,  value);
                dataset.add(dataPoint);
            }
        }

        // With no records the dataset is empty, but a chart DTO is still returned.
        MiscPollingDatasetDto mpds = new MiscPollingDatasetDto(oid);
        mpds.setDataset(dataset);
        miscPollingChartDto.setDataSetDto(mpds);
        
        return miscPollingChartDto;
    }
}
