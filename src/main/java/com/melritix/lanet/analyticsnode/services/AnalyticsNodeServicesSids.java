/*
 * Holds the typed service identifiers that the analytics node's activators use to fetch and
 * publish services. Each constant is built by Sid.of from a class object, and its type parameter
 * fixes the type that get returns and register accepts for it. Activators name these constants in
 * their constructor lists and then fetch or register objects under them in doStart. One
 * activator's published sid often becomes another's input, as with file locations feeding the
 * actor system activator.
 */
package com.melritix.lanet.analyticsnode.services;

import akka.actor.Address;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.flowcollector.UploadManager;
import com.melritix.lanet.analyticsnode.main.AnalyticsNodeSettings;
import com.melritix.lanet.analyticsnode.restpoller.RestTaskManager;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeConnectionManager;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.nodeinfo.RemoteNodeInfoService;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeViptelaDpiManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.security.remoting.RemotingCertAnalyticsNodeManager;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;

public final class AnalyticsNodeServicesSids {
    /**
     * Private and empty, so the class only holds constants and cannot be instantiated.
     */
    private AnalyticsNodeServicesSids() {
    }

    /**
     * A new service needs its own constant here before an activator can list it, get it or
     * register it under a typed key.
     */
    public static final Sid<NodeId> NODE_ID_SID = Sid.of(NodeId.class);

    /**
     * The file locations activator registers FILE_LOCATIONS_SID and the actor system activator
     * reads it, so the data directory used for certificates and the local config file comes from
     * that registration.
     */
    public static final Sid<FileLocations> FILE_LOCATIONS_SID = Sid.of(FileLocations.class);
    public static final Sid<AppVersionManager> APP_VERSION_MANAGER_SID = Sid.of(AppVersionManager.class);

    /**
     * ANALYTICS_NODE_SETTINGS_SID supplies the netflow and sflow ports to the flow collector
     * activator, ANALYTICS_NODE_PROPERTIES_SID feeds the dynamic layer of both configs in the
     * actor system activator, and PROP_NODE_STORE_SID is the store handed to the authentication
     * manager.
     */
    public static final Sid<AnalyticsNodeSettings> ANALYTICS_NODE_SETTINGS_SID = Sid.of(AnalyticsNodeSettings.class);
    public static final Sid<AnalyticsNodeProperties> ANALYTICS_NODE_PROPERTIES_SID = Sid.of(AnalyticsNodeProperties.class);
    public static final Sid<PropNodeStore> PROP_NODE_STORE_SID = Sid.of(PropNodeStore.class);

    /**
     * The flow collector activator consumes RECEIVED_PACKET_PROCESSOR_SID, while the error handler
     * activator publishes EXPORTER_PACKET_ERROR_HANDLER_SID.
     */
    public static final Sid<ReceivedPacketProcessor> RECEIVED_PACKET_PROCESSOR_SID = Sid.of(ReceivedPacketProcessor.class);
    public static final Sid<ExporterPacketErrorHandler> EXPORTER_PACKET_ERROR_HANDLER_SID = Sid.of(ExporterPacketErrorHandler.class);
    public static final Sid<UploadManager> UPLOAD_MANAGER_SID = Sid.of(UploadManager.class);

    /**
     * The actor system wrapper, the remoting certificate manager and the node address are all
     * registered by one activator in a single doStart, in the order certificate manager, address,
     * actor system.
     */
    public static final Sid<AnalyticsNodeActorSystem> ANALYTICS_NODE_ACTOR_SYSTEM_SID = Sid.of(AnalyticsNodeActorSystem.class);
    public static final Sid<JobScheduler> ANALYTICS_NODE_JOB_SCHEDULER_SID = Sid.of(JobScheduler.class);
    public static final Sid<RemotingCertAnalyticsNodeManager> ANALYTICS_NODE_REMOTING_CERT_MANAGER_SID = Sid.of(RemotingCertAnalyticsNodeManager.class);
    /**
     * Typed to the generic actor Address class; the registered value carries the transport
     * hostname and port read from the merged node config.
     */
    public static final Sid<Address> ANALYTICS_NODE_NODE_ADDRESS_SID = Sid.of(Address.class);

    public static final Sid<CustomApplicationsManager> ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_SID = Sid.of(CustomApplicationsManager.class);
    public static final Sid<CustomApplicationResolver> ANALYTICS_NODE_CUSTOM_APPLICATION_RESOLVER_SID = Sid.of(CustomApplicationResolver.class);
    public static final Sid<NodeViptelaDpiManager> ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID = Sid.of(NodeViptelaDpiManager.class);
    public static final Sid<DynamicCustomApplicationManager> ANALYTICS_NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID = Sid.of(DynamicCustomApplicationManager.class);
    /**
     * Typed to NodeSdfConfigManager; the error handler activator passes the fetched value where an
     * SdfConfigManager is expected, so it must stay assignable to that type.
     */
    public static final Sid<NodeSdfConfigManager> CONFIG_MANAGER_SID = Sid.of(NodeSdfConfigManager.class);
    public static final Sid<ServerHierarchyMonitorModel> HIERARCHY_MONITOR_MODEL_SID = Sid.of(ServerHierarchyMonitorModel.class);
    public static final Sid<UserDefinedEntityProperties> USER_DEFINED_ENTITY_SID = Sid.of(UserDefinedEntityProperties.class);
    public static final Sid<PortAssignmentsManager> PORT_ASSIGNMENTS_MANAGER_SID = Sid.of(PortAssignmentsManager.class);
    public static final Sid<CountryLookup> COUNTRY_LOOKUP_SID = Sid.of(CountryLookup.class);
    public static final Sid<InterfaceInfoCache> INTERFACE_INFO_CACHE_SID = Sid.of(InterfaceInfoCache.class);
    public static final Sid<SiteResolver> SITE_RESOLVER_SID = Sid.of(SiteResolver.class);
    public static final Sid<WanInterfaceResolver> WAN_INTERFACE_RESOLVER_SID = Sid.of(WanInterfaceResolver.class);

    /**
     * The authentication manager activator publishes ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID,
     * building it from the PROP_NODE_STORE_SID service.
     */
    public static final Sid<AuthenticationManager> ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID = Sid.of(AuthenticationManager.class);
    public static final Sid<AnalyticsNodeNodeConnectionManager> ANALYTICS_NODE_NODE_CONNECTION_MANAGER_SID = Sid.of(AnalyticsNodeNodeConnectionManager.class);
    public static final Sid<AnalyticsNodeNodeInfoService> ANALYTICS_NODE_NODE_INFO_SERVICE_SID = Sid.of(AnalyticsNodeNodeInfoService.class);
    public static final Sid<RemoteNodeInfoService> ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_SID = Sid.of(RemoteNodeInfoService.class);
    public static final Sid<SitesManager> ANALYTICS_NODE_SITES_MANAGER_SID = Sid.of(SitesManager.class);
    public static final Sid<RestTaskManager> ANALYTICS_NODE_REST_POLLER_SID = Sid.of(RestTaskManager.class);

}
