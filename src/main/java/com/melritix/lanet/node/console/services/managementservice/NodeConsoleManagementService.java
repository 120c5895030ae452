package com.melritix.lanet.node.console.services.managementservice;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.core.service.LogLevelManager;
import com.melritix.lanet.node.console.NodeConnectionPublisher;
import com.melritix.lanet.node.console.NodeConnectionState;

/**
 * This contract is implemented both on the console side, which sends messages, and on the node
 * side, which acts directly. Methods that take an AsyncCallback deliver their result later instead
 * of returning it.
 */
public interface NodeConsoleManagementService extends NodeConnectionPublisher, LogLevelManager {

    /**
     * Shutdown the node.
     */
    void shutdown();

    /**
     * Restart the node.
     */
    void restart();

    /**
     * Return the current node connection state
     */
    void getNodeConnectionState(AsyncCallback<NodeConnectionState> callback);

    /**
     * Return the license properties set.
     */
    void getLicensePropertiesSet(AsyncCallback<LicensePropertiesSet> callback);

    /**
     * Reset admin password.
     *
     * @param userName the user name
     * @param password the new password
     */
    public void resetAdminPassword(String userName, String password);

}
