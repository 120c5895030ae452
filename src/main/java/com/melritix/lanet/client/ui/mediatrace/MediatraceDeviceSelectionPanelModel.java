/*
 * Builds the list of devices offered for a Mediatrace run. With a system flow, it gathers the
 * devices of that flow and of the related flows, keeps one entry per serial (preferring one that
 * carries a TTL), sorts by TTL descending and flags the first. With a NetFlow entry, it offers
 * only that entry's device with TTL 0; otherwise the list is empty. Device details are looked up
 * through the client services' SDF config manager.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MediatraceDeviceSelectionPanelModel {

    private final ClientServices clientServices;
    private final SystemFlow systemFlow;
    /**
     * Snapshot of the system flow's devices taken at construction; stays empty when
     * usingSystemFlow is false.
     */
    private final List<DeviceSerial> systemFlowDevices = new ArrayList<DeviceSerial>();
    private final List<SystemFlow> relatedSystemFlows = new ArrayList<SystemFlow>();

    private final boolean usingSystemFlow;

    private final NetFlowEntry entry;

    /**
     * clientServices must be non-null, and relatedSystemFlows must be non-null because it is
     * copied with addAll. systemFlow must be non-null when usingSystemFlow is true.
     */
    MediatraceDeviceSelectionPanelModel(ClientServices clientServices, SystemFlow systemFlow, List<SystemFlow> relatedSystemFlows, boolean usingSystemFlow, NetFlowEntry entry) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        this.systemFlow = systemFlow;
        if (usingSystemFlow) {
            this.systemFlowDevices.addAll(this.systemFlow.getDevices());
        }
        this.relatedSystemFlows.addAll(relatedSystemFlows);
        this.usingSystemFlow = usingSystemFlow;
        this.entry = entry;
    }

    /**
     * Creates new MediatraceDeviceInfo objects on each call, so a highest-TTL flag from an earlier
     * call never carries over.
     */
    List<MediatraceDeviceInfo> getMediatraceDeviceInfoListForSelection() {

        Map<DeviceSerial, MediatraceDeviceInfo> mediatraceDeviceInfoMap = new HashMap<DeviceSerial, MediatraceDeviceInfo>();

        if (usingSystemFlow) {
            ArrayList<MediatraceDeviceInfo> devices = new ArrayList<MediatraceDeviceInfo>();
            for (DeviceSerial deviceSerial : systemFlowDevices) {
                DeviceInfo deviceInfo = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial);
                MediatraceDeviceInfo mtDeviceInfo = new MediatraceDeviceInfo(deviceInfo, systemFlow.getIpTtlForDevice(deviceSerial));
                // An entry that already has a TTL is kept, and one without a TTL is replaced. A
                // serial seen first with null and then with 3 ends with 3; one seen with 3 and
                // then 5 keeps 3.
                MediatraceDeviceInfo mapValue = mediatraceDeviceInfoMap.get(deviceInfo.getSerial());
                if (mapValue != null && mapValue.getIpTtl() != null) {
                    continue;
                }
                mediatraceDeviceInfoMap.put(deviceInfo.getSerial(), mtDeviceInfo);
            }
            // Related flows are merged with the same rule after the main flow, so a TTL from the
            // main flow wins over one from a related flow.
            for (SystemFlow relatedFlow : relatedSystemFlows) {
                for (DeviceSerial deviceSerial : relatedFlow.getDevices()) {
                    DeviceInfo deviceInfo = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial);
                    MediatraceDeviceInfo mtDeviceInfo = new MediatraceDeviceInfo(deviceInfo, relatedFlow.getIpTtlForDevice(deviceSerial));
                    MediatraceDeviceInfo mapValue = mediatraceDeviceInfoMap.get(deviceInfo.getSerial());
                    if (mapValue != null && mapValue.getIpTtl() != null) {
                        continue;
                    }
                    mediatraceDeviceInfoMap.put(deviceInfo.getSerial(), mtDeviceInfo);
                }
            }
            devices.addAll(mediatraceDeviceInfoMap.values());
            List<MediatraceDeviceInfo> mediatraceDeviceInfoListForSelection = new ArrayList<MediatraceDeviceInfo>();
            // HashMap iteration order is arbitrary, so this sort is what orders the list by TTL;
            // devices with equal TTLs have no defined relative order.
            Collections.sort(devices, new MediatraceDeviceInfoComparator());
            for (int i = 0; i < devices.size(); i++) {
                MediatraceDeviceInfo deviceInfo = devices.get(i);
                // Null TTLs sort last, so a null at index 0 means no device has a TTL, and then
                // none is flagged.
                if (i == 0 && deviceInfo.getIpTtl() != null) {
                    deviceInfo.setHighestTtl(true);
                }
                mediatraceDeviceInfoListForSelection.add(deviceInfo);
            }
            return mediatraceDeviceInfoListForSelection;
        } else if (entry != null) {
            DeviceSerial deviceSerial = entry.getDeviceSerial();
            DeviceInfo deviceInfo = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial);
            List<MediatraceDeviceInfo> mediatraceDeviceInfoListForSelection = new ArrayList<MediatraceDeviceInfo>();
            // The entry path has no TTL data, so its single device gets 0 and is never flagged as
            // highest.
            mediatraceDeviceInfoListForSelection.add(new MediatraceDeviceInfo(deviceInfo, (short) 0));
            return mediatraceDeviceInfoListForSelection;
        }

        List<MediatraceDeviceInfo> mediatraceDeviceInfoListForSelection = new ArrayList<MediatraceDeviceInfo>();

        return mediatraceDeviceInfoListForSelection;
    }

}
