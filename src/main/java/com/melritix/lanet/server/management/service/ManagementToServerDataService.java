/*
 * Declares what the management side can ask of the server: device details for export, and a node's
 * log file written to a local destination.
 */
package com.melritix.lanet.server.management.service;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.ui.exportdeviceinfo.ExportDeviceInfoDto;

import java.io.File;
import java.util.List;

public interface ManagementToServerDataService {

    List<ExportDeviceInfoDto> getDeviceInfoDetails();

    void retrieveLogFileFrom(NodeId nodeId, File destFile, String appVersionString);

}
