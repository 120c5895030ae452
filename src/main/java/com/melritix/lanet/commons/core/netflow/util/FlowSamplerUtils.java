/*
 * Merges device-reported sampler ratios with user-set ratios per device serial into one immutable
 * map of SamplerRatios. Each device entry gets its device ratio plus any user ratio for its
 * serial. Each user entry then adds a key built from the serial with a null second field, carrying
 * only the user ratio. Either input map may be null.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;

import java.util.Map;

public class FlowSamplerUtils {

    private FlowSamplerUtils() {
    }

    public static ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> getFlowSamplerMap(ImmutableMap<FlowSampler, Integer> flowSamplerMapFromDevice,
                                                                             ImmutableMap<DeviceSerial, Integer> userDefinedSamplerRatioSettingsMap) {
        ImmutableMapBuilder<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap = new ImmutableMapBuilder<>();
        if (flowSamplerMapFromDevice != null) { // Let's check things from the device:
            for (Map.Entry<FlowSampler, Integer> deviceEntry : flowSamplerMapFromDevice.entrySet()) {
                FlowSampler flowSampler = deviceEntry.getKey();
                DeviceSerial deviceSerial = flowSampler.getDeviceSerial();
                Integer samplerRatio = deviceEntry.getValue();
                // The user ratio is null when the user map is missing or has no entry for this
                // serial.
                Integer userSampleRatio = userDefinedSamplerRatioSettingsMap != null ? userDefinedSamplerRatioSettingsMap.get(deviceSerial) : null;
                flowSamplerMap.put(flowSampler, new FlowSamplerResolver.SamplerRatios(userSampleRatio, samplerRatio));
            }
        }
        if (userDefinedSamplerRatioSettingsMap != null) { // Let's check things from the user:
            for (Map.Entry<DeviceSerial, Integer> deviceEntry : userDefinedSamplerRatioSettingsMap.entrySet()) {
                DeviceSerial deviceSerial = deviceEntry.getKey();
                Integer userSampleRatio = deviceEntry.getValue();
                // Added for every user entry, whether or not the device map had a sampler with
                // this serial.
                flowSamplerMap.put(new FlowSampler(deviceSerial, null), new FlowSamplerResolver.SamplerRatios(userSampleRatio, null));
            }
        }
        return flowSamplerMap.freeze();
    }
}
