/*
 * Builds the flow-record pipeline for the analytics node and publishes the packet processor as a
 * service. The constructor lists the fifteen services that doStart fetches with get, plus the one
 * SID it registers. doStart creates a FlowRecordExporter from the upload manager, a target
 * directory under the app data dir, and the lookup and resolver services. It passes that exporter,
 * together with the node id, settings, config manager, hierarchy model and error handler, to a new
 * AnalyticsReceivedPacketProcessor. doStop closes that processor, so it relies on doStart having
 * run first.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsReceivedPacketProcessor;
import com.melritix.lanet.analyticsnode.flowcollector.FlowRecordExporter;
import com.melritix.lanet.analyticsnode.flowcollector.NbarApplicationNameCache;
import com.melritix.lanet.analyticsnode.flowcollector.UploadManager;
import com.melritix.lanet.analyticsnode.main.AnalyticsNodeSettings;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.File;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_RESOLVER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.ANALYTICS_NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.ANALYTICS_NODE_SETTINGS_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.COUNTRY_LOOKUP_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.HIERARCHY_MONITOR_MODEL_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.INTERFACE_INFO_CACHE_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.NODE_ID_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.PORT_ASSIGNMENTS_MANAGER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.RECEIVED_PACKET_PROCESSOR_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.SITE_RESOLVER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.UPLOAD_MANAGER_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.WAN_INTERFACE_RESOLVER_SID;

public final class AnalyticsReceivedPacketProcessorActivator extends AutoBundleActivator
{
    /**
     * Subdirectory name appended to the app data directory to form the exporter's target
     * directory; renaming it changes where the exporter is pointed.
     */
    private static final String FLOW_EXPORTER_DIR_NAME = "parquet";

    /**
     * Set in doStart and cleared in doStop; it is the only state the activator keeps between the
     * two calls.
     */
    private AnalyticsReceivedPacketProcessor receivedPacketProcessor;

    public AnalyticsReceivedPacketProcessorActivator()
    {
        // First list: exactly the SIDs that doStart reads with get. Second list: the single SID it
        // registers. A new get in doStart needs its SID added to the first list too.
        super(sids(FILE_LOCATIONS_SID,
                   UPLOAD_MANAGER_SID,
                   COUNTRY_LOOKUP_SID,
                   INTERFACE_INFO_CACHE_SID,
                   ANALYTICS_NODE_CUSTOM_APPLICATION_RESOLVER_SID,
                   ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID,
                   ANALYTICS_NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID,
                   PORT_ASSIGNMENTS_MANAGER_SID,
                   SITE_RESOLVER_SID,
                   WAN_INTERFACE_RESOLVER_SID,
                   EXPORTER_PACKET_ERROR_HANDLER_SID,
                   ANALYTICS_NODE_SETTINGS_SID,
                   NODE_ID_SID,
                   CONFIG_MANAGER_SID,
                   HIERARCHY_MONITOR_MODEL_SID),
              sids(RECEIVED_PACKET_PROCESSOR_SID));
    }

    @Override
    public void doStart(final BundleContext context)
            throws Exception
    {
        final FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        final UploadManager uploadManager = get(UPLOAD_MANAGER_SID);
        final CountryLookup countryLookup = get(COUNTRY_LOOKUP_SID);
        final InterfaceInfoCache interfaceInfoCache = get(INTERFACE_INFO_CACHE_SID);
        final CustomApplicationResolver customApplicationResolver = get(ANALYTICS_NODE_CUSTOM_APPLICATION_RESOLVER_SID);
        final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver = get(ANALYTICS_NODE_VIPTELA_DPI_MANAGER_SID);
        final DynamicCustomApplicationManager dynamicCustomApplicationManager = get(ANALYTICS_NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);
        final PortAssignmentsManager portAssignmentsManager = get(PORT_ASSIGNMENTS_MANAGER_SID);
        final SiteResolver siteResolver = get(SITE_RESOLVER_SID);
        final WanInterfaceResolver wanInterfaceResolver = get(WAN_INTERFACE_RESOLVER_SID);
        final ExporterPacketErrorHandler exporterPacketErrorHandler = get(EXPORTER_PACKET_ERROR_HANDLER_SID);
        final AnalyticsNodeSettings analyticsNodeSetting = get(ANALYTICS_NODE_SETTINGS_SID);
        final NodeId nodeId = get(NODE_ID_SID);
        final NodeSdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        final ServerHierarchyMonitorModel hierarchyMonitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
        // One cache instance is created here and handed to both the exporter and the processor, so
        // both work on the same application-name state; giving each its own instance would split
        // it.
        NbarApplicationNameCache nbarAppNameCache = new NbarApplicationNameCache();
        // For an app data dir of /data, for example, the target becomes /data/parquet; this method
        // only builds the File and creates no directory.
        final File targetDir = new File(fileLocations.getAppDataDir(), FLOW_EXPORTER_DIR_NAME);
        // The exporter takes the upload manager, the target directory and nine lookup or resolver
        // inputs; the parameters are positional, so this argument order must match its
        // constructor.
        final FlowRecordExporter flowRecordExporter = new FlowRecordExporter(uploadManager,
                                                      targetDir,
                                                countryLookup,
                                   interfaceInfoCache,
                                                         customApplicationResolver,
                                      viptelaDpiApplicationResolver,
                                     dynamicCustomApplicationManager,
                                              portAssignmentsManager,
                                                            nbarAppNameCache,
                                                                 siteResolver,
                                       wanInterfaceResolver);
        // The processor receives the exporter built above and, a second time, the same cache
        // object the exporter already holds.
        receivedPacketProcessor = new AnalyticsReceivedPacketProcessor(nodeId, analyticsNodeSetting, configManager, hierarchyMonitorModel, flowRecordExporter, nbarAppNameCache, exporterPacketErrorHandler);
        // Registration is the last step, so the service is published only after every dependency
        // has been fetched and the processor fully built.
        register(receivedPacketProcessor, RECEIVED_PACKET_PROCESSOR_SID);
    }

    @Override
    public void doStop(final BundleContext context)
            throws Exception
    {
        // Closing the processor is the only shutdown step; the exporter and cache from doStart are
        // not closed here directly. The field is then nulled so the activator no longer holds the
        // stopped instance.
        receivedPacketProcessor.close();
        receivedPacketProcessor = null;
    }
}
