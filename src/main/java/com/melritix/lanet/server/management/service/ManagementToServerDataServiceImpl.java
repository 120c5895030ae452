/*
 * Answers management requests from server-side state. getDeviceInfoDetails walks the node devices
 * known to the config manager and checks each node's state once through the node manager. For
 * every device on a started node it collects info, settings, tags and, unless the device is
 * monitor-only, the cached config model into export DTOs. retrieveLogFileFrom asks the log
 * consolidator for a node's logs and writes the returned bytes to a file. The two methods share
 * only the injected collaborators and keep no mutable state between calls.
 */
package com.melritix.lanet.server.management.service;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.ui.exportdeviceinfo.ExportDeviceInfoDto;
import com.melritix.lanet.remote.service.ConfigModelCacheService;
import com.melritix.lanet.server.core.node.services.LogConsolidatorServerActivator;
import com.melritix.lanet.server.log.LogConsolidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManagementToServerDataServiceImpl implements ManagementToServerDataService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NodeManager nodeManager;
    private final SdfConfigManager configManager;
    private final ConfigModelCacheService configModelCache;
    private final UserDefinedEntityProperties userProps;
    private final LogConsolidator logConsolidator;

    public ManagementToServerDataServiceImpl(
            NodeManager nodeManager,
            SdfConfigManager configManager,
            ConfigModelCacheService configModelCache,
            UserDefinedEntityProperties userProps,
            LogConsolidator logConsolidator
    ) {
        // logConsolidator is not checked, so the object builds even when it is null. Only
        // retrieveLogFileFrom uses it.
        ValidationUtils.checkNull(nodeManager, "nodeManager cannot be null");
        ValidationUtils.checkNull(configManager, "Sdf config manager cannot be null!");
        ValidationUtils.checkNull(configModelCache, "configModelCache cannot be null!");
        ValidationUtils.checkNull(userProps, "user defined entity properties cannot be null!");
        this.nodeManager = nodeManager;
        this.configManager = configManager;
        this.configModelCache = configModelCache;
        this.userProps = userProps;
        this.logConsolidator = logConsolidator;
    }

    @Override
    public List<ExportDeviceInfoDto> getDeviceInfoDetails() {

        // The method always returns this list and never returns null. The list is empty when there
        // are no node devices or when none of them sits on a started node.
        List<ExportDeviceInfoDto> dtos = new ArrayList<ExportDeviceInfoDto>();

        // Node verdicts are cached for the current call only, so each NodeId is queried at most
        // once. For example, three devices on a node that is not STARTED cost one getNodeInfo call
        // and add no DTOs.
        Set<NodeId> connectedNodes = new HashSet<>();
        Set<NodeId> downNodes = new HashSet<>();

        List<NodeDevice> nodeDevices = configManager.getNodeDevices();

        // An exception outside the per-device try, such as one from getNodeInfo, ends the loop.
        // The DTOs gathered up to that point are still returned.
        try {
            for (NodeDevice nd : nodeDevices) {
                NodeId nodeId = nd.getNodeId();

                boolean isConfirmedDown = downNodes.contains(nodeId);
                if (isConfirmedDown) {
                    continue;
                }

                boolean isConfirmedUp = connectedNodes.contains(nodeId);
                if (!isConfirmedUp) {
                    NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
                    // Any state other than STARTED counts as down, so later devices on that node
                    // are skipped. A null NodeInfo or state throws here and ends the whole export
                    // through the outer catch.
                    if (nodeInfo.getState().equals(NodeState.STARTED)) {
                        connectedNodes.add(nodeId);
                        isConfirmedUp = true;
                    } else {
                        downNodes.add(nodeId);
                    }
                }

                if (isConfirmedUp) {
                    // A failure for one device is logged and leaves out only that device. The loop
                    // then continues with the next one.
                    try {
                        DeviceSerial serial = nd.getDeviceSerial();
                        DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                        DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
                        Set<EntityTag> deviceTags = userProps.getTagsForEntityId(new DeviceEntityId(serial), true);
                        Map<String, Set<EntityTag>> interfaceToTags = new HashMap<>();
                        ConfigModel configModel = null;
                        // A monitor-only device gets a null config model and an empty
                        // interface-to-tags map, and the cache is not queried for it.
                        if (!(deviceSettings.isMonitorOnly())) {
                            configModel = this.configModelCache.getValue(serial);
                            for (Interface interfac : configModel.getInterfaces()) {
                                Set<EntityTag> tags = userProps.getTagsForEntityId(new InterfaceEntityId(serial, interfac.getName()));
                                // Keys are interface names, so when two interfaces share a name
                                // only the later one's tags are kept.
                                interfaceToTags.put(interfac.getName(), tags);
                            }
                        }
                        ExportDeviceInfoDto dto = new ExportDeviceInfoDto(deviceInfo, deviceSettings, configModel, deviceTags, interfaceToTags);
                        dtos.add(dto);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cancelling exporting of all device info details due to unexpected exception...", e);
        }

        return dtos;
    }

    public void close() {
    }

    @Override
    public void retrieveLogFileFrom(NodeId nodeId, File destFile, String appVersionString) {
        LOGGER.info("Attempting to get remote logs from " + nodeId + " and write it to " + destFile);
        // Only the NODE log selector is requested, and the version string is passed through to the
        // consolidator unchanged. Exceptions from this call or from the write propagate to the
        // caller and skip the final log line.
        ByteBuffer byteBuffer = logConsolidator.retrieveRemoteLogFor(nodeId, appVersionString, Collections.singletonList(LogZipupExporterTask.LogsSelector.NODE));
        LogConsolidatorServerActivator.FileWriterHelper.writeReceivedFileContents(byteBuffer, destFile);
        LOGGER.info("Finished! Logs should be written to " + destFile);
    }
}
