/*
 * Carries out management actions inside the node itself rather than sending messages. Shutdown
 * goes to ShutdownService. Restart sends a warning advisory to all users and then asks the slave
 * process controller to restart. License data is read from NodeLicenseService and wrapped in a
 * serializable container. Password resets go to the authentication manager. The listener and
 * connection-state methods throw UnsupportedOperationException, and the log-level methods and the
 * callback form of the license query do no work.
 */
package com.melritix.lanet.node.console.services.managementservice;

import akka.actor.ActorRef;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.controller.SlaveProcessController;
import com.melritix.lanet.common.main.controller.SlaveProcessControllerContainer;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.console.NodeConnectionListener;
import com.melritix.lanet.node.console.NodeConnectionState;
import com.melritix.lanet.server.akka.util.bridge.AsyncActorBridge;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;
import com.melritix.lanet.server.core.license.NodeLicenseService;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeConsoleManagementServiceImpl implements NodeConsoleManagementService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NodeId nodeId;
    private final String nodeName;
    private final NodeLicenseService nodeLicenseService;
    private final AdvisoryForwarder advisoryForwarder;
    private final ShutdownService shutdownService;
    private final SlaveProcessController slaveProcessController;
    private final AuthenticationManager nodeAuthenticationManager;
    private final AsyncActorBridge asyncActorBridge;
    private ActorRef aggRxActor;

    /**
     * Only shutdownService and nodeAuthenticationManager are null-checked; the container is
     * dereferenced at once, so it must be non-null, while the controller it returns may be null
     * and restart allows for that.
     */
    public NodeConsoleManagementServiceImpl(NodeId nodeId, String nodeName, NodeLicenseService nodeLicenseService, AdvisoryForwarder advisoryForwarder,
                                            ShutdownService shutdownService, SlaveProcessControllerContainer slaveProcessControllerContainer,
                                            AsyncActorBridge asyncActorBridge, AuthenticationManager nodeAuthenticationManager) {
        ValidationUtils.checkNull(shutdownService, "shutdownService cannot be null");
        ValidationUtils.checkNull(nodeAuthenticationManager, "nodeAuthenticationManager cannot be null");
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.shutdownService = shutdownService;
        this.slaveProcessController = slaveProcessControllerContainer.getSlaveProcessController();
        this.advisoryForwarder = advisoryForwarder;
        this.nodeLicenseService = nodeLicenseService;
        this.asyncActorBridge = asyncActorBridge;
        this.nodeAuthenticationManager = nodeAuthenticationManager;
    }

    @Override
    public void shutdown() {
        LOGGER.warn("Shutdown has been initiated");
        // Without a node name the message simply omits it, for example "Node is shutting down"
        // instead of "Node [n1] is shutting down.".
        final String msg = nodeName != null ? String.format("Node [%s] is shutting down.", nodeName) : "Node is shutting down";
        // Passes the whole shutdown, including any forced kill, to ShutdownService; this method
        // only builds the message.
        shutdownService.shutdownOrKill(msg);
    }

    @Override
    public void addNodeConnectionListener(NodeConnectionListener listener) {
        // Listeners exist only on the console side, where NCSPNodeConsoleManagementServiceImpl
        // keeps them; here the call fails fast.
        throw new UnsupportedOperationException("'addNodeConnectionListener' is a node-console side only method.");
    }

    @Override
    public void removeNodeConnectionListener(NodeConnectionListener listener) {
        throw new UnsupportedOperationException("'removeNodeConnectionListener' is a node-console side only method.");
    }

    @Override
    public void getNodeConnectionState(AsyncCallback<NodeConnectionState> callback) {
        throw new UnsupportedOperationException("'getNodeConnectionState' is a node-console side only method.");
    }

    @Override
    public void getRemoteLogLevel(AsyncCallback<Level> callback) {
        // Unimplemented
    }

    @Override
    public Level getRemoteLogLevel() {
        return null;
    }

    @Override
    public void setRemoteLogLevel(Level newRootLogLevel) {
        // Unimplemented
    }

    /** Internal purpose */
    public void setAggRxActor(ActorRef aggRxActor) {
        this.aggRxActor = aggRxActor;
    }

    @Override
    public void restart() {
        // With no slave process controller the restart does nothing, not even log or advise.
        if (slaveProcessController != null) {
            if (advisoryForwarder != null) {
                // The advisory goes out before requestRestart so that users are told while the
                // node can still forward it; a null forwarder just skips the notice.
                AdvisoryParams params = new AdvisoryParams(DeliveryMode.IMMEDIATE, 0L, Severity.WARNING,
                        String.format("Node Restarting [%s]", this.nodeName),
                        String.format("Node [%s] is restarting", this.nodeName), null, this.nodeId);
                this.advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            }
            LOGGER.warn("Restart has been initiated");
            slaveProcessController.requestRestart();
        }
    }

    @Override
    public void getLicensePropertiesSet(AsyncCallback<LicensePropertiesSet> callback) {
        // Unimplemented
    }

    /**
     * Synchronous form used on the node side; each call builds a new container from the service's
     * current features and misc properties.
     */
    public LicensePropertiesSet getLicensePropertiesSetRequest() {
        return new LicensePropertiesSetContainer(nodeLicenseService.getLicenseFeatures(), nodeLicenseService.getMiscProperties());
    }

    /*******************************************************************************************************************
     * Internal Stuff *
     *******************************************************************************************************************/

    public static class LicensePropertiesSetContainer implements LicensePropertiesSet, Serializable {

        /**
         * Holds the two license parts as given, with no null checks; both are only ever read
         * through the LicensePropertiesSet getters.
         */
        private final LicenseFeatures licenseFeatures;
        private final LicenseMiscProperties licenseMiscProperties;

        public LicensePropertiesSetContainer(LicenseFeatures licenseFeatures, LicenseMiscProperties licenseMiscProperties) {
            this.licenseFeatures = licenseFeatures;
            this.licenseMiscProperties = licenseMiscProperties;
        }

        @Override
        public LicenseFeatures getLicenseFeatures() {
            return licenseFeatures;
        }

        @Override
        public LicenseMiscProperties getMiscProperties() {
            return licenseMiscProperties;
        }
    }

    @Override
    public void resetAdminPassword(String userName, String password) {
        // Failures are logged and rethrown, so the caller learns when the reset did not
        // succeed.
        try {
            // Any exception, checked or not, reaches the catch below and comes out as
            // IllegalStateException.
            nodeAuthenticationManager.resetAdminPassword(userName, password);
        } catch (Exception e) {
            LOGGER.error("Error while reset node admin password", e);
            throw new IllegalStateException("Error while reset node admin password", e);
        }
    }

}
