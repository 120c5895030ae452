/*
 * Starts the hierarchy monitor model actor and exposes it through a ServerHierarchyMonitorModel
 * proxy. It then builds an interface info cache on top of that proxy, backed by a file in the app
 * data directory. Both services are registered only after both objects exist. A nested listener,
 * attached through the proxy, logs interface additions and removals to the config logger. doStop
 * closes the cache and does no cleanup for the proxy or the actor.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;
import static com.melritix.lanet.server.node.actor.ServerActorIds.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.tech.basic.actor.AggTxHierarchyMonitorModelServiceActor;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class StatusEngineActivator extends AutoBundleActivator {

  /**
   * Bare file name. doStart resolves it against the app data directory.
   */
  private static final String INTERFACE_INFO_CACHE_FILENAME = "InterfaceInfoCache.xml";

  /**
   * Config logger that the nested listener writes model changes to.
   */
  private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

  private InterfaceInfoCacheImpl interfaceInfoCache;

  public StatusEngineActivator() {
    super(sids(FILE_LOCATIONS_SID, SERVER_ACTOR_SYSTEM_SID, CONFIG_MANAGER_SID), sids(HIERARCHY_MONITOR_MODEL_SID, INTERFACE_INFO_CACHE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
    SdfConfigManager configManager = get(CONFIG_MANAGER_SID);

    //
    // HierarchyMonitorModel
    //

    // Start ActorSystem service
    ActorRef aggTxHelper = serverActorSystem.getService(SERVER_AGG_TX_HELPER_AID);
    // The actor receives the agg-tx helper and the config manager, and its ref is the target of
    // the proxy built below.
    ActorRef hierarchyMonitorModelServiceActor = serverActorSystem.startService(SERVER_HIERARCHY_MONITOR_MODEL_AID,
            AggTxHierarchyMonitorModelServiceActor.props(aggTxHelper, configManager));

    // Add a MonitorModelListener in order to log
    ServerHierarchyMonitorModel hierarchyMonitorModel = new InvocationSender<>(serverActorSystem.getActorSystem(),
            hierarchyMonitorModelServiceActor, ServerHierarchyMonitorModel.class).getSenderProxy();
    // The listener is added through the proxy, so the registration call goes to the actor rather
    // than to a local object.
    hierarchyMonitorModel.addMonitorModelListener(new MonitorModelListener());

    //
    // InterfaceInfoCache
    //

    FileLocations fileLocations = get(FILE_LOCATIONS_SID);
    // For example, with an app data dir of appData this yields appData/InterfaceInfoCache.xml.
    File interfaceInfoCacheFile = new File(fileLocations.getAppDataDir(), INTERFACE_INFO_CACHE_FILENAME);
    // The cache is given the model proxy, not the actor ref, so it uses the same interface that is
    // registered below.
    interfaceInfoCache = new InterfaceInfoCacheImpl(interfaceInfoCacheFile, hierarchyMonitorModel);

    //
    // Register services
    //

    register(hierarchyMonitorModel, HIERARCHY_MONITOR_MODEL_SID);
    register(interfaceInfoCache, INTERFACE_INFO_CACHE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Closed before the field is cleared. The field is used without a null check, so doStop
    // expects doStart to have completed.
    interfaceInfoCache.close();
    interfaceInfoCache = null;
  }

  /**
   * Listener for logging changes in the MonitorModel
   */
  private static class MonitorModelListener extends MonitorModelAdapter {

    @Override
    public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
      // Each argument is a log4j Supplier, so the serial, count and joined names are computed only
      // when INFO is enabled for this logger. For interfaces eth0 and eth1 the message reads
      // interfaceAdded(serial, [2 items][eth0, eth1]).
      CONFIG_LOGGER.info("interfaceAdded({}, [{} items]{})", () -> serial.getSerialString(),
              () -> addedInterfaces.size(),
              () -> addedInterfaces.stream().map(event -> event.getInterface().getName()).collect(Collectors.joining(", ", "[", "]")));
    }

    @Override
    public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
      // A removal event carries a single interface name, so no list is joined here.
      CONFIG_LOGGER.info("interfaceRemoved({}, {})", () -> serial.getSerialString(), () -> interfaceName);
    }

  }

}
