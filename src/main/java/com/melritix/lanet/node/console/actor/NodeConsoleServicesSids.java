/*
 * Typed service ids keyed by class, used to import services into the node console's service
 * container and to look them up. The registry imports the first two.
 */
package com.melritix.lanet.node.console.actor;

import com.melritix.commons.service.Sid;
import com.melritix.lanet.commons.core.service.FileLocationsAsync;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementService;

public class NodeConsoleServicesSids {
    public static final Sid<FileLocationsAsync> FILE_LOCATIONS_SID = Sid.of(FileLocationsAsync.class);
    public static final Sid<NodeConsoleActorSystem> NODE_CONSOLE_ACTOR_SYSTEM_SID = Sid.of(NodeConsoleActorSystem.class);
    /**
     * Access to the central {@link NodeConsoleManagementService}.
     */
    public static final Sid<NodeConsoleManagementService> NODE_CONSOLE_SERVICE_SID = Sid.of(NodeConsoleManagementService.class);

}
