/*
 * Sets up and runs the analytics node's service registry. init imports the node id, version
 * manager, settings and properties into a new ServiceContainer, then installs a registry logger
 * and the auto bundles kept by a StartLevelResolver. Which bundles stay depends on role and
 * configuration: without a node id, services depending on it and the remoting certificate manager
 * are dropped, and without all three upload properties the upload manager and rest poller are
 * dropped. init must run once before start and stop, which only delegate to the registry. Fields
 * are volatile or atomic, so values set in init by one thread are visible to others.
 */
package com.melritix.lanet.analyticsnode.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.service.registry.bundles.RegistryLoggerActivator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.main.AnalyticsNodeSettings;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsExporterPacketErrorHandlerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsFileLocationsActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsFlowCollectorManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeActorSystemActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeAuthenticationManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeConfActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeConfigManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeConnectionActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeCountryLookupActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeCustomApplicationManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeCustomApplicationResolverActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeDynamicCustomApplicationManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeHttpBundleActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeJobSchedulerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeNodeConnectionManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeNodeInfoServiceActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodePortAssignmentsManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeRealmActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeRemoteNodeInfoServiceActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeRestPollerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeSiteResolverActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeSitesManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeStatusEngineActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeUserDefinedEntityPropertiesActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeViptelaDpiManagerActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsNodeWanInterfaceResolverActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsReceivedPacketProcessorActivator;
import com.melritix.lanet.analyticsnode.services.activator.AnalyticsUploadManagerActivator;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.common.service.ServiceContainer;
import com.melritix.lanet.common.service.StartLevelResolver;
import com.melritix.lanet.commons.node.NodeId;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class AnalyticsNodeServices {

  /**
   * Import, target and export start levels, passed to the ServiceContainer constructor in that
   * order; imports use 2, and both target and export use 100.
   */
  private static final int IMPORT_START_LEVEL = 2;
  private static final int TARGET_START_LEVEL = 100;
  private static final int EXPORT_START_LEVEL = 100;

  private volatile ServiceContainer registry;
  /**
   * Guards init so it can succeed only once; compareAndSet lets just one caller flip it from false
   * to true.
   */
  private final AtomicBoolean inited = new AtomicBoolean();

  /**
   * Kept so installBundles can read the upload properties from it.
   */
  private volatile AnalyticsNodeProperties analyticsNodeProperties;

  /** Constructor */
  public AnalyticsNodeServices() {}

  public void init(NodeId nodeId,
                   AppVersionManager appVersionManager,
                   AnalyticsNodeSettings analyticsNodeSettings,
                   AnalyticsNodeProperties analyticsNodeProperties) throws BundleException
  {
    // nodeId is not checked here, because a null node id is allowed and only changes which bundles
    // are installed. These checks run before the flag is set, so an argument they reject does not
    // use up the single init.
    ValidationUtils.checkNull(appVersionManager);
    ValidationUtils.checkNull(analyticsNodeSettings);
    ValidationUtils.checkNull(analyticsNodeProperties);
    // The flag is set before the registry is built, so a failure later in init still leaves it set
    // and a second call is refused.
    if (!inited.compareAndSet(false, true)) {
      throw new IllegalStateException("init() already called");
    }
    registry = new ServiceContainer(IMPORT_START_LEVEL, TARGET_START_LEVEL, EXPORT_START_LEVEL);
    // A null node id is simply not imported.
    if (nodeId != null) {
      registry.importService(NodeId.class, nodeId);
    }
    registry.importService(AppVersionManager.class, appVersionManager);
    registry.importService(AnalyticsNodeSettings.class, analyticsNodeSettings);
    registry.importService(AnalyticsNodeProperties.class, analyticsNodeProperties);
    // Assigned before installBundles runs, since that method reads this field rather than a
    // parameter.
    this.analyticsNodeProperties = analyticsNodeProperties;

    installBundles(nodeId);
  }

  private void installBundles(NodeId nodeId) throws BundleException {
    // Always install the registry logger
    registry.installBundle(
        RegistryLoggerActivator.class, "RegistryLogger", 1,
        ImmutablePair.makePair("registryEvent.logLevel", "2"),
        ImmutablePair.makePair("bundleEvent.logLevel", "1"),
        ImmutablePair.makePair("serviceEvent.logLevel", "0"));

    // The resolver collects the imported services and the auto bundles, prunes them by role and
    // configuration, then installs what is left.
    StartLevelResolver resolver = new StartLevelResolver();
    // Registers the four imported service ids as implicit services, matching the importService
    // calls in init. NODE_ID_SID is added even when no node id was imported, and its dependents
    // are removed below in that case.
    for (Sid<?> sid : getImportedServiceSids()) {
      resolver.addImplicitService(sid);
    }
    for (Class<? extends AutoBundleActivator> activator : getAutoBundles()) {
      resolver.add(activator);
    }

    //remove services according to the role of this node
    if (nodeId == null) {
      // With no node id, everything depending on NODE_ID_SID is removed, along with the remoting
      // certificate manager service.
      resolver.removeByDependee(AnalyticsNodeServicesSids.NODE_ID_SID);
      resolver.removeByService(AnalyticsNodeServicesSids.ANALYTICS_NODE_REMOTING_CERT_MANAGER_SID);
    }

    //remove the upload-manager and the rest poller services if the upload is not enabled.
    if (analyticsNodeProperties.getProperty("analytics-node.upload-uri") == null
            || analyticsNodeProperties.getProperty("analytics-node.upload-username") == null
            || analyticsNodeProperties.getProperty("analytics-node.upload-password") == null) {

      // Any one of upload-uri, upload-username or upload-password being unset is enough: for
      // example, a URI and user name with no password still drops both services.
      resolver.removeByService(AnalyticsNodeServicesSids.UPLOAD_MANAGER_SID);
      resolver.removeByService(AnalyticsNodeServicesSids.ANALYTICS_NODE_REST_POLLER_SID);

    }

    // Runs after every removal, so only the pruned set reaches the registry.
    resolver.install(registry, 3);
  }

  private static List<Sid<?>> getImportedServiceSids() {
    // Must list the same four service types that init imports.
    return Arrays.asList(
        AnalyticsNodeServicesSids.NODE_ID_SID,
        AnalyticsNodeServicesSids.APP_VERSION_MANAGER_SID,
        AnalyticsNodeServicesSids.ANALYTICS_NODE_SETTINGS_SID,
        AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID
    );
  }

  /**
   * Arrays.asList over Class objects of a generic type creates a generic varargs array, which the
   * compiler flags as unchecked; this annotation silences that warning.
   */
  @SuppressWarnings("unchecked")
  private static List<Class<? extends AutoBundleActivator>> getAutoBundles() {
    // Every activator listed here is added to the resolver. The upload manager, rest poller and
    // node-id dependents may still be removed afterwards, depending on configuration.
    return Arrays.asList(
        AnalyticsFileLocationsActivator.class,
        AnalyticsNodeConfActivator.class,
        AnalyticsFlowCollectorManagerActivator.class,
        AnalyticsExporterPacketErrorHandlerActivator.class,
        AnalyticsReceivedPacketProcessorActivator.class,
        AnalyticsNodeActorSystemActivator.class,
        AnalyticsNodeConnectionActivator.class,
        AnalyticsNodeCustomApplicationManagerActivator.class,
        AnalyticsNodeConfigManagerActivator.class,
        AnalyticsNodeJobSchedulerActivator.class,
        AnalyticsNodeRestPollerActivator.class,
        AnalyticsNodeStatusEngineActivator.class,
        AnalyticsNodeSitesManagerActivator.class,
        AnalyticsNodeUserDefinedEntityPropertiesActivator.class,
        AnalyticsNodePortAssignmentsManagerActivator.class,
        AnalyticsNodeCountryLookupActivator.class,
        AnalyticsNodeCustomApplicationResolverActivator.class,
        AnalyticsNodeViptelaDpiManagerActivator.class,
        AnalyticsNodeDynamicCustomApplicationManagerActivator.class,
        AnalyticsNodeSiteResolverActivator.class,
        AnalyticsNodeWanInterfaceResolverActivator.class,
        AnalyticsUploadManagerActivator.class,
        AnalyticsNodeRealmActivator.class,
        AnalyticsNodeAuthenticationManagerActivator.class,
    AnalyticsNodeHttpBundleActivator.class,
    AnalyticsNodeNodeConnectionManagerActivator.class,
    AnalyticsNodeRemoteNodeInfoServiceActivator.class,
    AnalyticsNodeNodeInfoServiceActivator.class
     );
  }

  public void start() throws Exception {
    // registry is assigned only in init, so start and stop require init to have run first.
    registry.start();
  }

  public void stop() throws Exception {
    // Delegates to the registry created in init.
    registry.stop();
  }
}
