/*
 * Creates a status alert cache on top of the node's alert retrieval manager and subscribes it to
 * three event sources. Those are user status changes, alert DTOs from the registration manager and
 * alert-modified callbacks from the maintenance mode manager. It then registers the cache as the
 * node status alert store. doStop unsubscribes the same instance from the same three sources
 * through the references kept in fields, then drops it, so it depends on doStart having run.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.status.StatusAlertCacheManager;
import com.melritix.lanet.common.core.status.StatusAlertStore;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.alerts2.AlertingMaintenanceModeManager;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.UserStatusChangedPublisher;

public class NodeStatusAlertStoreActivator extends AutoBundleActivator {

    /**
     * The one object that is subscribed three times and registered; each remove call in doStop
     * must receive this same instance.
     */
    private StatusAlertStore statusAlertStore;
    /**
     * Kept so doStop removes the listener from the same publisher it was added to.
     */
    private UserStatusChangedPublisher userStatusChangedPublisher;
    private AlertingMaintenanceModeManager alertingMaintenanceModeManager;
    private NodeAlertingRegistrationManager nodeAlertingRegistrationManager;

    @SuppressWarnings({"unchecked"})
    public NodeStatusAlertStoreActivator() {
        super(
                sids(NodeServicesSids.NODE_ALERT_RETRIEVAL_MANAGER_SID,
                        NodeServicesSids.NODE_USER_STATUS_CHANGED_PUBLISHER_SID,
                        NodeServicesSids.NODE_ALERTING_REGISTRATION_MANAGER_SID,
                        NodeServicesSids.NODE_ALERTING_MAINTENANCE_MODE_MANAGER_SID),
                sids(NodeServicesSids.NODE_STATUS_ALERT_STORE));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {


        AlertRetrievalManager alertRetrievalManager = get(NodeServicesSids.NODE_ALERT_RETRIEVAL_MANAGER_SID);
        // This local shadows the field of the same name; the field is set from it a few lines
        // below.
        UserStatusChangedPublisher userStatusChangedPublisher = get(NodeServicesSids.NODE_USER_STATUS_CHANGED_PUBLISHER_SID);
        nodeAlertingRegistrationManager = get(NodeServicesSids.NODE_ALERTING_REGISTRATION_MANAGER_SID);
        alertingMaintenanceModeManager = get(NodeServicesSids.NODE_ALERTING_MAINTENANCE_MODE_MANAGER_SID);

        // The same cache instance is passed as listener, consumer and callback below, so
        // StatusAlertCacheManager has to satisfy all three parameter types.
        statusAlertStore = new StatusAlertCacheManager(alertRetrievalManager);
        this.userStatusChangedPublisher = userStatusChangedPublisher;

        // hook up statusAlertStore as a UserStatusChangedListener to userStatusChangedPublisher
        this.userStatusChangedPublisher.addUserStatusChangedListener(statusAlertStore);
        // Together with the maintenance mode hook below, this gives the cache two further feeds
        // besides user status changes; doStop must undo both.
        nodeAlertingRegistrationManager.addAlertDtoConsumer(statusAlertStore);
        alertingMaintenanceModeManager.addAlertModifiedCallback(statusAlertStore);

        // Registered only after all three subscriptions are in place.
        register(statusAlertStore, NodeServicesSids.NODE_STATUS_ALERT_STORE);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

        // clean up statusAlertStore as UserStatusChangedListener
        this.userStatusChangedPublisher.removeUserStatusChangedListener(statusAlertStore);
        nodeAlertingRegistrationManager.removeAlertDtoConsumer(statusAlertStore);
        alertingMaintenanceModeManager.removeAlertModifiedCallback(statusAlertStore);

        // Nulled only after the three remove calls above, which need the same instance.
        this.statusAlertStore = null;
        this.userStatusChangedPublisher = null;
    }

}
