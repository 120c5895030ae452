/*
 * Builds a CPU and memory snapshot for one device from stored SNMP device statistics. The
 * constructor takes the SNMP store and config manager from the services object. getDeviceData
 * delegates to getData, which looks up the device's poll interval, queries device stat records
 * over the last 31 polling intervals, and sorts each record into a CPU or a memory time series.
 * Free and used memory totals are taken from the first memory record the iterator yields.
 * Data-format errors are logged and the DTO is returned with whatever was set before the failure.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.google.common.base.MoreObjects;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Query database for device data such as CPU utilization and Memory utilization.
 */
public class DeviceDataQueryTask2 {

    private static final Logger LOGGER = LogManager.getLogger();
    private final FlowStore snmpStore;
    private DeviceSerial deviceSerial;
    private final SdfConfigManager configManager;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

    /**
     * Each argument is null-checked through ValidationUtils before anything is read from services,
     * so a half-built task is never created.
     */
    public DeviceDataQueryTask2(final QosNodeDataServices services, final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
        this.snmpStore = services.getSnmpStore();
        this.configManager = services.getConfigManager();
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
    }

    public DeviceCpuMemDataDto getDeviceData() {
        return getData();
    }

    private DeviceCpuMemDataDto getData() {
        DeviceCpuMemDataDto deviceDataDto = new DeviceCpuMemDataDto();

        try {

            //query range covers COUNT + 1 polling intervals of the device

            final int COUNT = 30;
            // Uses the device's configured poll interval, or 30000 ms when the device has no
            // settings, so the window scales with how often the device is polled.
            final long POLLING_INTERVAL_MILLIS = getPollingIntervalForSerial(deviceSerial.getSerialString());
            final long END_TIME_MILLIS = System.currentTimeMillis();
            // COUNT + 1 is an int, but multiplying it by the long interval widens the product to
            // long, so long intervals do not overflow int. Example: with a 30000 ms interval the
            // window starts 31 * 30000 = 930000 ms (15.5 minutes) before now.
            final long START_TIME_MILLIS = END_TIME_MILLIS - ((COUNT + 1) * POLLING_INTERVAL_MILLIS);

            List<DataPointDto> memPercent = new ArrayList<DataPointDto>();
            List<DataPointDto> cpuPercent = new ArrayList<DataPointDto>();

            // Try-with-resources closes the store iterator even when reading a field throws.
            try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryDeviceStat(snmpStore, snmpStoreSchemaVersionManager,
                    Arrays.asList(deviceSerial), START_TIME_MILLIS, END_TIME_MILLIS)) {

                boolean first = true;

                while (recordIterator.hasNext()) {
                    DataRecord record = recordIterator.next();

                    // The CPU element is tested first, so a record that carries both CPU and
                    // memory elements only adds a CPU point.
                    if (record.hasInfoElementId((SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId()))) {
                        cpuPercent.add(new DataPointDto(
                                new Double(record.getTimeMillis()),
                                record.readFieldValue(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV).getUnsignedValue()));

                    } else if (record.hasInfoElementId(SnmpInfoElements.CISCO_MEMORY_POOL_FREE.getId())
                            || record.hasInfoElementId(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64.getId())) {

                        //run once
                        if (first) {
                            // firstNonNull turns a null result from the helper into 0 instead of
                            // storing null; the first flag keeps later memory records from
                            // overwriting these totals.
                            deviceDataDto.setMemoryFree(MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryFreeDetails(record), 0L));
                            deviceDataDto.setMemoryUsed(MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryUsedDetails(record), 0L));
                            first = false;
                        }
                        //also populate dataset
                        memPercent.add(new DataPointDto(
                                new Double(record.getTimeMillis()),
                                (Integer) record.readFieldValue(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT)));

                    }

                }
            }
            // The datasets are attached only after the loop finishes. If InvalidDataException or
            // NoSuchFieldException is thrown mid-loop, both lists stay unset on the DTO, although
            // the memory totals may already be set.
            deviceDataDto.setMemoryDataset(memPercent);
            deviceDataDto.setCpuDataset(cpuPercent);

        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("", e);
        }

        return deviceDataDto;

    }

    /**
     * Rebuilds a DeviceSerial from the serial string for the config lookup and returns 30000 ms
     * when getDeviceSettings returns null.
     */
    private long getPollingIntervalForSerial(String deviceSerial) {
        DeviceSettings ds = configManager.getDeviceSettings(new DeviceSerial(deviceSerial));
        if (ds == null) {
            return 30000L;
        }
        return ds.getPollInterval();
    }
}
