/*
 * Declares twenty service ids that it reads in doStart and registers the server long-term flow
 * report configuration service. doStart gets every dependency through get and starts a dashboard
 * query actor around the aggregation helper actor. It then builds and starts a Quartz scheduler
 * from the long-term report scheduler properties and passes that scheduler, with the other
 * services, to the implementation before registering it. It then starts an invocation actor around
 * the implementation and a report configuration service actor in front of that invoker. doStop
 * stops the three actors kept in the actors field, shuts the implementation down, then shuts the
 * scheduler down.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.distribution.flow.AggTxFlowDashboardExecuteQueryActor;
import com.melritix.lanet.node.distribution.flow.AggTxFlowLongTermReportConfigServiceActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.scheduler.JobSchedulerUtils;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigServiceImpl;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.InputStream;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

@SuppressWarnings({"PMD.FinalFieldCouldBeStatic"})
public final class ServerFlowLongTermReportConfigServiceActivator extends AutoBundleActivator {

  // Created in doStart after the scheduler; doStop calls shutdown on it, so doStop relies on
  // doStart having reached this assignment.
  private ServerFlowLongTermReportConfigServiceImpl serverFlowLongTermReportConfigService;
  // Stays null until the Quartz factory returns a scheduler, which is why doStop checks it before
  // shutting it down.
  private Scheduler scheduler = null;
  // The actors started in doStart, stopped in doStop so a later doStart can start them again.
  private ActorRef[] actors;

  // The first array lists the services doStart reads through get, and the second lists the one
  // service this activator registers.
  public ServerFlowLongTermReportConfigServiceActivator() {
    super(sids(new Sid<?>[]{
        ServerServicesSids.NODE_MANAGER_SID,
        ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
        ServerServicesSids.CONFIG_MANAGER_SID,
        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
        ServerServicesSids.FILE_LOCATIONS_SID,
        ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
        ServerServicesSids.APP_PROP_NODE_STORE_SID,
        ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID,
        ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID,
        ServerServicesSids.TIME_SERVICE_SID,
        ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID,
        ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID,
        ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID,
        ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID,
        ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
        ServerServicesSids.GROUP_SERVICE_SID,
        ServerServicesSids.USER_ID_MANAGER_SID,
        ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID,
        ServerServicesSids.FLEX_FILTER_EVALUATOR_SID,
    }),
        sids(new Sid<?>[]{
            ServerServicesSids.SERVER_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID
        }));
  }

  // The steps run in a fixed order: the scheduler is created and started before the implementation
  // receives it, and the implementation exists before it is registered and handed to the
  // invocation actor.
  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
    UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
    SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
    HierarchyMonitorModel hierarchyModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
    NFDisplayFilterServerManager displayFilterManager = get(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
    IpAddressNameResolver ipAddressNameResolver = get(ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID);
    PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
    NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
    TimeService timeService = get(ServerServicesSids.TIME_SERVICE_SID);
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
    KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = get(ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);
    ServerNodeDistributionService serverNodeDistributionService = get(ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID);
    CustomApplicationResolver customApplicationResolver = get(ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID);
    PortAssignmentsManager portAssignmentsManager = get(ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
    GroupService groupService = get(ServerServicesSids.GROUP_SERVICE_SID);
    UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);
    PxGridSessionStorageManager pxGridSessionStorageManager = get(ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID);
    FlexFilterEvaluator flexFilterEvaluator = get(ServerServicesSids.FLEX_FILTER_EVALUATOR_SID);

    // The aggregation helper actor is looked up here, not started; it goes to the dashboard query
    // actor together with the node-side dashboard execute actor id.
    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);

    // Started under the server dashboard execute query service id and kept in the actors array so
    // doStop can stop it.
    final ActorRef dashboardQueryActor = serverActorSystem.startService(
        ServerActorIds.SERVER_FLOW_DASHBOARD_EXECUTE_QUERY_SERVICE_AID,
        AggTxFlowDashboardExecuteQueryActor.props(
            aggTxHelper,
            NodeActorIds.NODE_FLOW_DASHBOARD_EXECUTE_SERVICE_AID));

    // Quartz Job Scheduler
    StdSchedulerFactory stdSchedulerFactory = new StdSchedulerFactory();
    // try-with-resources closes the properties stream once the factory has read it; any failure
    // while loading, initializing or starting is rethrown, so doStart ends before the
    // implementation is built or registered.
    try (InputStream config = JobSchedulerUtils.getLongTermReportSchedulerProperties()) {
      stdSchedulerFactory.initialize(config);
      scheduler = stdSchedulerFactory.getScheduler();
      scheduler.start();
    } catch (Exception e) {
      throw e;
    }

    // The scheduler passed here is the same instance doStop shuts down, and doStop does so only
    // after calling shutdown on this implementation.
    serverFlowLongTermReportConfigService = new ServerFlowLongTermReportConfigServiceImpl(
        false,
        propNodeStore,
        configManager,
        userDefinedEntityProperties,
        hierarchyModel,
        historicalDeviceInfoService,
        displayFilterManager,
        ipAddressNameResolver,
        nodeManager,
        scheduler,
        timeService,
        serverNodeDistributionService,
        appGroupProperties,
        customApplicationResolver,
        portAssignmentsManager,
        userAccountManager,
        groupService,
        userIdManager,
        pxGridSessionStorageManager,
        flexFilterEvaluator);

    register(serverFlowLongTermReportConfigService, ServerServicesSids.SERVER_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID);

    // Started with the implementation as its props argument, under a fixed actor name rather than
    // a service id.
    final ActorRef flowLongTermReportConfigServiceInvoker = serverActorSystem.startActor(
        InvocationActor.props(serverFlowLongTermReportConfigService),
        "InvocationActor.ServerFlowLongTermReportConfigServiceImpl");
    // This actor receives only the invoker reference, not the implementation, so it reaches the
    // service through that invoker.
    final ActorRef reportConfigServiceActor = serverActorSystem.startService(
        ServerActorIds.SERVER_NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID,
        AggTxFlowLongTermReportConfigServiceActor.props(
            flowLongTermReportConfigServiceInvoker));
    // doStop stops the actors in array order: the service actor, then the invoker it holds, then
    // the dashboard query actor.
    actors = new ActorRef[] {reportConfigServiceActor, flowLongTermReportConfigServiceInvoker, dashboardQueryActor};
  }

  // Actors are stopped before the implementation and scheduler are shut down, and the array is
  // cleared afterwards so the stopped references are not kept.
  @Override
  public void doStop(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    for (ActorRef actor : actors) {
      serverActorSystem.stop(actor);
    }
    actors = null;
    serverFlowLongTermReportConfigService.shutdown();

    // Skips shutdown when doStart never assigned a scheduler.
    if (scheduler != null) {
      this.scheduler.shutdown();
    }
  }
}
