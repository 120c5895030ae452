/*
 * Builds the set of services the node console uses: a management service backed by an actor, a
 * property controller loaded from the configuration directory, and a certificate manager rooted in
 * the app data directory. createNodeConsoleServices looks up the management actor in the given
 * actor system and wraps it with the factory's AsyncActorBridge. It then reads the properties file
 * and passes everything, along with the caller's file locations and version manager, to
 * NodeConsoleServiceImpl, which just hands back what it was given. Both directories come from
 * FileManagement's static getters, so they match whatever those return at call time.
 */
package com.melritix.lanet.node.console.actor;

import akka.actor.ActorRef;

import com.melritix.commons.io.FileManagement;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.service.FileLocationsAsync;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.node.console.services.managementservice.NCSPNodeConsoleManagementServiceImpl;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementService;
import com.melritix.lanet.server.akka.util.bridge.AsyncActorBridge;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.management.controller.ServerPropertyController;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;

public class NodeConsoleServiceFactory {
    /**
     * Shared by every service set this factory creates. Each management service wrapper built here
     * sends its requests to the actor through this bridge.
     */
    private final AsyncActorBridge asyncActorBridge;

    public NodeConsoleServiceFactory(AsyncActorBridge asyncActorBridge) {
        this.asyncActorBridge = asyncActorBridge;
    }

    /**
     * Each call builds new management, property and certificate objects; the file locations and
     * version manager pass through unchanged. If the actor lookup, the property read or file
     * access fails, the exception leaves through the declared throws clause, so no partly built
     * service set is ever returned.
     */
    public NodeConsoleServiceImpl createNodeConsoleServices(NodeConsoleActorSystem nodeConsoleActorSystem,
                                                            FileLocationsAsync fileLocationsAsync,
                                                            AppVersionManager appVersionManager)
            throws ServiceUnavailableException,
            UnexpectedResponseException,
            ConfigurationException,
            IOException {

        // The actor is found by its fixed id. If the lookup throws, nothing after it is built.
        ActorRef nodeConsoleMgmtActor = nodeConsoleActorSystem.lookupService(
                NodeConsoleActorIds.NODE_CONSOLE_MANAGEMENT_SERVICE_AID);
        NCSPNodeConsoleManagementServiceImpl nodeConsoleManagementServiceImpl =
                new NCSPNodeConsoleManagementServiceImpl(nodeConsoleMgmtActor, asyncActorBridge);

        File appDataDir = FileManagement.getAppDataDir();
        // The controller reads "application.properties" from the configuration directory and is
        // also given the app data directory.
        ServerPropertyController propertyController = new ServerPropertyController(new File(FileManagement.getConfigDir(), "application.properties"),
                                                                                  appDataDir);
        // Reading happens here, so callers get a controller that already holds the file's
        // contents. A failed read surfaces through this method's declared exceptions.
        propertyController.readFile();
        // Uses the same app data directory as the property controller, so both work against one
        // data location.
        RemotingCertNodeManager certsManager = new RemotingCertNodeManagerImpl(appDataDir);

        return new NodeConsoleServiceImpl(nodeConsoleManagementServiceImpl,
                                          propertyController,
                                          certsManager,
                                          fileLocationsAsync,
                                          appVersionManager);
    }

    /**
     * Plain holder: every getter returns the instance passed to the constructor, and nothing is
     * created lazily. All callers therefore share one instance of each service per factory call.
     */
    class NodeConsoleServiceImpl implements NodeConsoleServices {
        private final NCSPNodeConsoleManagementServiceImpl nodeConsoleManagementService;
        private final FileLocationsAsync fileLocationsAsync;
        private final ServerPropertyController propertyController;
        private final RemotingCertNodeManager certsManager;
        private final AppVersionManager appVersionManager;

        public NodeConsoleServiceImpl(NCSPNodeConsoleManagementServiceImpl nodeConsoleManagementService,
                                      ServerPropertyController propertyController,
                                      RemotingCertNodeManager certsManager,
                                      FileLocationsAsync fileLocationsAsync,
                                      AppVersionManager appVersionManager) {
            this.nodeConsoleManagementService = nodeConsoleManagementService;
            this.propertyController = propertyController;
            this.certsManager = certsManager;
            this.fileLocationsAsync = fileLocationsAsync;
            this.appVersionManager = appVersionManager;
        }

        @Override
        public NodeConsoleManagementService getNodeConsoleManagementService() {
            return nodeConsoleManagementService;
        }

        /**
         * Returns the same object as getNodeConsoleManagementService, typed as the concrete class
         * for callers that need more than the interface offers.
         */
        public NCSPNodeConsoleManagementServiceImpl getNodeConsoleManagementServiceImpl() {
            return nodeConsoleManagementService;
        }

        @Override
        public ServerPropertyController getPropertyController() {
            return propertyController;
        }

        @Override
        public FileLocationsAsync getFileLocationsAsync() {
            return fileLocationsAsync;
        }

        @Override
        public RemotingCertNodeManager getCertsManager() {
            return certsManager;
        }

        @Override
        public AppVersionManager getAppVersionManager() {
            return appVersionManager;
        }
    }
}
