/*
 * Resolves the sampling ratio for a flow record. It turns the record's exporter ID into a device
 * serial, pairs that with the record's sampler ID, and looks the pair up in a caller-supplied map
 * of SamplerRatios. A user-defined ratio wins over the ratio reported by the device. An empty map,
 * an unconvertible exporter ID or a missing map entry all yield null rather than an exception.
 */
package com.melritix.lanet.commons.core.tech.netflow.task;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowSamplerResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private FlowSamplerResolver() {
    }

    public static Integer getSampler(final FlexDataRecord dataRecord, final ImmutableMap<FlowSampler, SamplerRatios> flowSamplerMap) {
        ValidationUtils.checkNull(flowSamplerMap);

        if (flowSamplerMap.isEmpty()) {
            return null;
        }
        final ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_RECORD.extract(dataRecord.getDataRecord());
        DeviceSerial deviceSerial = null;
        // An exporter ID that is not a device serial is logged and leaves deviceSerial null, so
        // the method falls through to return null.
        try {
            deviceSerial = exporterId.toDeviceSerial();
        } catch (final InvalidDataException ide) {
            LOGGER.error("Exception when converting exporter ID to device serial", ide);
        }

        if (deviceSerial != null) {

            Long samplerId = DataRecordExtractors.FLOW_SAMPLER_ID.extract(dataRecord.getDataRecord());

            // A sampler ID of zero is treated like an absent one, so it matches keys built with a
            // null sampler ID. For example, sampler 0 on device D looks up FlowSampler(D, null).
            if (samplerId != null && samplerId.longValue() == 0) {
                samplerId = null;
            }

            final SamplerRatios samplerRatios = flowSamplerMap.get(new FlowSampler(deviceSerial, samplerId));

            if (samplerRatios != null) {
                // The device ratio is returned only when no user ratio is set, and it may itself
                // be null.
                return samplerRatios.hasUserDefinedRatio()
                        ? samplerRatios.getUserDefinedRatio()
                        : samplerRatios.getSamplerRatioFromDevice();
            }
        }

        return null;
    }


    public static final class SamplerRatios {
        private final Integer userDefinedRatio;
        private final Integer samplerRatioFromDevice;

        public SamplerRatios(final Integer userDefinedRatio, final Integer samplerRatioFromDevice) {
            this.userDefinedRatio = userDefinedRatio;
            this.samplerRatioFromDevice = samplerRatioFromDevice;
        }

        public Integer getUserDefinedRatio() {
            return userDefinedRatio;
        }

        public Integer getSamplerRatioFromDevice() {
            return samplerRatioFromDevice;
        }

        public boolean hasUserDefinedRatio() {
            return this.userDefinedRatio != null;
        }
    }
}
