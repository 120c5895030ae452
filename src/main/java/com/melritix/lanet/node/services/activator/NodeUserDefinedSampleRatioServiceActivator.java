/*
 * Builds the node's sample ratio service from the node config store and config manager, registers
 * a read-only wrapper of it for other bundles, and then starts an actor that is handed the
 * writable instance so that server updates reach it. doStart reads all three required services
 * with get, and doStop only drops the field.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.USER_DEFINED_SAMPLE_RATIO_SID;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.settings.AggRxUserDefinedSampleRatioServiceActor;
import com.melritix.lanet.node.settings.UserDefinedSampleRatioServiceImpl;
import com.melritix.lanet.server.core.userdefinedsampleratio.UnmodifiableUserDefinedSampleRatioService;

/**
 * Keeps the per-device sample ratios on the node. The server's AggTxUserDefinedSampleRatioServiceActor
 * writes them through the actor under NODE_USER_DEFINED_SAMPLE_RATIO_AID; other node bundles get a
 * read-only view.
 */
public final class NodeUserDefinedSampleRatioServiceActivator extends AutoBundleActivator {

    /**
     * The writable instance; only the actor started in doStart receives it, while the registry
     * holds the unmodifiable wrapper around it.
     */
    private UserDefinedSampleRatioServiceImpl userDefinedSampleRatioService;

    public NodeUserDefinedSampleRatioServiceActivator() {
        // The first list names the services doStart reads with get, the second the sid it
        // registers.
        super(
                sids(
                        NODE_CONF_PROP_NODE_STORE_SID,
                        CONFIG_MANAGER_SID,
                        NODE_ACTOR_SYSTEM_SID
                ),
                sids(USER_DEFINED_SAMPLE_RATIO_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore configStore = get(NODE_CONF_PROP_NODE_STORE_SID);
        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);

        userDefinedSampleRatioService = new UserDefinedSampleRatioServiceImpl(configStore, configManager);
        // Only the server changes the ratios, so the registry hands out the unmodifiable view.
        register(new UnmodifiableUserDefinedSampleRatioService(userDefinedSampleRatioService), USER_DEFINED_SAMPLE_RATIO_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // Started after registration and given the writable service, so the read-only view is
        // already in the registry when the actor begins to accept server writes.
        nodeActorSystem.startService(
                NodeActorIds.NODE_USER_DEFINED_SAMPLE_RATIO_AID,
                AggRxUserDefinedSampleRatioServiceActor.props(userDefinedSampleRatioService));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The actor started in doStart is not stopped here and the service is not closed; only the
        // reference is released.
        userDefinedSampleRatioService = null;
    }
}
