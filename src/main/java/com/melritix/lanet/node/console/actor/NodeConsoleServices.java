/*
 * Read-only view of the services the node console needs: management, version information, server
 * properties, file locations and remoting certificates. The factory's inner implementation returns
 * fixed instances for each one.
 */
package com.melritix.lanet.node.console.actor;

import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.service.FileLocationsAsync;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementService;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.management.controller.ServerPropertyController;

public interface NodeConsoleServices {
    NodeConsoleManagementService getNodeConsoleManagementService();
    AppVersionManager getAppVersionManager();
    ServerPropertyController getPropertyController();

    FileLocationsAsync getFileLocationsAsync();
    RemotingCertNodeManager getCertsManager();
}
