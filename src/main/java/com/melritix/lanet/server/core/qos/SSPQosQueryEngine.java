/*
 * Wraps another QosQueryEngine and adds per-user device scoping, fan-out of live events to client
 * streams, and scheduling of dashboard jobs. Each of the six live event kinds has an inner
 * listener. That listener is registered with the wrapped engine only while at least one client is
 * subscribed, and it caches the latest event and forwards it to a recipient list of client
 * streams. Report calls either run as the session user through the ReportExecutionManager, or, in
 * the Immediately variants, narrow the requested device serials to what the given user may view
 * before calling the wrapped engine. Dashboard listeners are grouped by request key into recipient
 * lists, and each group gets a Quartz job that is scheduled at once and then re-scheduled on a
 * fixed fifteen-minute tick by a single-thread executor until the group empties. The listener
 * add/remove methods are synchronized on this instance, and that monitor guards the counters and
 * dashboard maps they touch.
 */
package com.melritix.lanet.server.core.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.remote.request.HomeDashboardQueryRequest;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.QosDashboardQueryRequest;
import com.melritix.lanet.commons.remote.request.QosQueryRequest;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineBurstableRateSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDataSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDeviceDataSpec;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByInterfaceAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsUtilizationBySiteAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.NxDeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.NxSiteStatusAggregationTask;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.qos.dashboard.job.QosDashboardQueryJob;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerException;

/**
 * Implements the engine interface itself, so callers can hold it in place of the wrapped engine.
 * It also implements QosDashboardService, whose queue, startCancellable and cancel methods the
 * dashboard add/remove methods below call on this same instance.
 */
public class SSPQosQueryEngine implements QosQueryEngine, QosDashboardService {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Log4j template for the periodic re-schedule path: the first placeholder takes the executor's
     * base name and the second the job's request UUID, logged when the scheduler reports the job
     * already exists.
     */
    private static final String DUPLICATE_JOB_MSG = "[{}] Job with ID: {} already scheduled, skipping";

    /**
     * Creates every recipient list used here and maps a listener object to its ClientStreamId,
     * which is what the lists actually store.
     */
    private final ClientStreamSender sender;
    /**
     * The engine doing the real work; listeners for live events are registered on it, and most
     * query methods end in a call on it with a narrowed device set.
     */
    private final QosQueryEngine qosQueryEngine;
    /**
     * Hands out the UUID that names each dashboard job and is itself stored in the job's data map
     * under NFJobParams.SERVER_SERVICES.
     */
    private final ServerNodeDistributionService nodeDistributionService;
    /**
     * Receives dashboard jobs at first start and again on every executor tick, and is asked to
     * cancel them when a dashboard group empties.
     */
    private final JobScheduler jobScheduler;
    /**
     * Maps usernames to UserDeviceAccess, throwing NoSuchUserException for unknown names, and
     * supplies the admin account used when no session is present.
     */
    private final UserAccountManager userAccountManager;
    /**
     * Passed to the aggregation helpers that build the base device, site and interface recordsets
     * merged with query results.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Used with the config manager and entity properties to build device semantics and the
     * all-sites recordset.
     */
    private final SitesManager sitesManager;
    /**
     * Source of every configured device serial, used when an unrestricted user requests no
     * specific serials; also passed to the aggregation helpers.
     */
    private final SdfConfigManager configManager;
    /**
     * Runs report specs synchronously under a user for the three session-based report methods; its
     * failures are caught and logged there.
     */
    private final ReportExecutionManager reportExecutionManager;

    /**
     * Client streams subscribed to bandwidth events. The proxy on the next line is obtained from
     * this list once in the constructor, and every bandwidth event, live or replayed, is sent
     * through that proxy.
     */
    private final ClientStreamSender.RecipientList interfaceBandwidthRecipientList;
    private final QosInterfaceBandwidthListener interfaceBandwidthBeanInvocationSender;

    /**
     * Recipient list and proxy for CPU usage events, built and used the same way as the bandwidth
     * pair.
     */
    private final ClientStreamSender.RecipientList cpuUsageRecipientList;
    private final QosCpuUsageListener cpuUsageBeanInvocationSender;

    /**
     * Recipient list and proxy for memory usage events, same pattern as bandwidth.
     */
    private final ClientStreamSender.RecipientList memoryUsageRecipientList;
    private final QosMemoryUsageListener memoryUsageBeanInvocationSender;

    /**
     * Recipient list and proxy for interface drop events, same pattern as bandwidth.
     */
    private final ClientStreamSender.RecipientList interfaceDropsRecipientList;
    private final QosInterfaceDropsListener interfaceDropsBeanInvocationSender;

    /**
     * Recipient list and proxy for the nbar event kind, same pattern as bandwidth.
     */
    private final ClientStreamSender.RecipientList nbarRecipientList;
    private final QosNbarInfoListener nbarBeanInvocationSender;

    /**
     * Recipient list and proxy for class info events, same pattern as bandwidth.
     */
    private final ClientStreamSender.RecipientList classRecipientList;
    private final QosClassInfoListener classBeanInvocationSender;

    /**
     * Count of subscribed bandwidth clients. The inner listener is registered with the wrapped
     * engine when the count goes from 0 to 1 and removed when it drops back to 0. It is only read
     * and written inside the synchronized add/remove methods.
     */
    @GuardedBy("this")
    private int interfaceBandwidthListenerCount = 0;

    /**
     * Same subscribe counter as for bandwidth, for CPU usage clients.
     */
    @GuardedBy("this")
    private int cpuUsageListenerCount = 0;

    /**
     * Same subscribe counter, for memory usage clients.
     */
    @GuardedBy("this")
    private int memoryUsageListenerCount = 0;

    /**
     * Same subscribe counter, for interface drop clients.
     */
    @GuardedBy("this")
    private int interfaceDropsListenerCount = 0;

    /**
     * Same subscribe counter, for nbar info clients.
     */
    @GuardedBy("this")
    private int nbarInfoListenerCount = 0;

    /**
     * Same subscribe counter, for class info clients.
     */
    @GuardedBy("this")
    private int classListenerCount = 0;

    /**
     * Latest bandwidth event from the wrapped engine, or null before the first one. The inner
     * listener writes it outside the monitor, so it is volatile to make the write visible to the
     * synchronized add method that replays it. It is not cleared when the last client leaves.
     */
    private volatile QosQueryEvent cachedInterfaceBandwidthEvent;
    /**
     * Latest CPU usage event, cached and replayed like the bandwidth event.
     */
    private volatile QosQueryEvent cachedCpuUsageEvent;
    /**
     * Latest memory usage event, cached and replayed like the bandwidth event.
     */
    private volatile QosQueryEvent cachedMemoryUsageEvent;
    /**
     * Latest interface drops event, cached and replayed like the bandwidth event.
     */
    private volatile QosQueryEvent cachedInterfaceDropsEvent;
    /**
     * Latest nbar event, cached and replayed like the bandwidth event.
     */
    private volatile QosQueryEvent cachedNbarEvent;
    /**
     * Latest class info event, cached and replayed like the bandwidth event.
     */
    private volatile QosQueryEvent cachedClassEvent;

    /**
     * Each of the nine collaborators goes through ValidationUtils.checkNull before anything is
     * stored. The inner listener fields further down are initialized by their field initializers
     * before this body runs, so they exist before any add method can use them.
     */
    public SSPQosQueryEngine(ClientStreamSender sender, QosQueryEngine qosQueryEngine, ServerNodeDistributionService nodeDistributionService, JobScheduler jobScheduler, UserAccountManager userAccountManager, UserDefinedEntityProperties userDefinedEntityProperties, SitesManager sitesManager, SdfConfigManager configManager, ReportExecutionManager reportExecutionManager) {
        ValidationUtils.checkNull(qosQueryEngine);
        ValidationUtils.checkNull(sender);
        ValidationUtils.checkNull(nodeDistributionService);
        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(reportExecutionManager);

        this.sender = sender;
        this.qosQueryEngine = qosQueryEngine;
        this.nodeDistributionService = nodeDistributionService;
        this.jobScheduler = jobScheduler;
        this.userAccountManager = userAccountManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sitesManager = sitesManager;
        this.configManager = configManager;
        this.reportExecutionManager = reportExecutionManager;

        //per domain objects
        this.interfaceBandwidthRecipientList = sender.createRecipientList();
        // The proxy is taken from the list once and kept, so membership changes to the list later
        // decide who gets each event, with no need to fetch a new proxy.
        this.interfaceBandwidthBeanInvocationSender = interfaceBandwidthRecipientList.getBeanInvocationSender(QosInterfaceBandwidthListener.class);

        this.cpuUsageRecipientList = sender.createRecipientList();
        this.cpuUsageBeanInvocationSender = cpuUsageRecipientList.getBeanInvocationSender(QosCpuUsageListener.class);

        this.memoryUsageRecipientList = sender.createRecipientList();
        this.memoryUsageBeanInvocationSender = memoryUsageRecipientList.getBeanInvocationSender(QosMemoryUsageListener.class);

        this.interfaceDropsRecipientList = sender.createRecipientList();
        this.interfaceDropsBeanInvocationSender = interfaceDropsRecipientList.getBeanInvocationSender(QosInterfaceDropsListener.class);

        this.nbarRecipientList = sender.createRecipientList();
        this.nbarBeanInvocationSender = nbarRecipientList.getBeanInvocationSender(QosNbarInfoListener.class);

        this.classRecipientList = sender.createRecipientList();
        this.classBeanInvocationSender = classRecipientList.getBeanInvocationSender(QosClassInfoListener.class);

        // Dashboard state is keyed by request objects, so request equality decides which listeners
        // share a recipient list, a job detail and an executor. These are plain HashMaps, filled
        // from the synchronized dashboard methods and the queue, startCancellable and cancel calls
        // those methods make.
        this.homeDashboardRecipientListMap = new HashMap<>();
        this.qosDashboardRecipientListMap = new HashMap<>();
        this.homeJobDetialsMap = new HashMap<>();
        this.qosJobDetialsMap = new HashMap<>();
        this.homeJobSchedulerExecutorMap = new HashMap<>();
        this.qosJobSchedulerExecutorMap = new HashMap<>();
    }

    // QosInterfaceBandwidthListener
    //---------------------------

    @Override
    public synchronized void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
        // A null listener is rejected before any state changes, so the count and the list stay in
        // step.
        ValidationUtils.checkNull(listener);

        // The stream is added before the replay below, so a cached event sent through the list's
        // proxy also reaches the new client.
        this.interfaceBandwidthRecipientList.addRecipient(sender.getClientStreamId(listener));
        // First subscriber: the shared inner listener is registered with the wrapped engine and no
        // replay happens in this branch, even if an event was cached during an earlier
        // subscription period. For a second or later subscriber, the cached event, if any, is sent
        // at once.
        if (this.interfaceBandwidthListenerCount == 0) {
            this.qosQueryEngine.addInterfaceBandwidthListener(this.qosInterfaceBandwidthListener);
        } else if (cachedInterfaceBandwidthEvent != null) {
            //we already have a cached event queued, put right into the listener queue.
            this.interfaceBandwidthBeanInvocationSender.bandwidthChanged(cachedInterfaceBandwidthEvent);
        }
        // Incremented last, so the zero test above sees the count before this client. Example:
        // first add sees 0, registers, count 1; second add sees 1, replays any cached event, count
        // 2.
        this.interfaceBandwidthListenerCount++;
    }

    @Override
    public synchronized void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
        ValidationUtils.checkNull(listener);

        // The stream is removed first, so it gets nothing further even while the wrapped engine is
        // still sending.
        this.interfaceBandwidthRecipientList.removeRecipient(sender.getClientStreamId(listener));
        this.interfaceBandwidthListenerCount--;
        // Only the transition to 0 detaches the inner listener from the wrapped engine. Example:
        // count 2, remove gives 1 and the engine stays attached; the next remove gives 0 and
        // detaches. The cached event is kept.
        if (this.interfaceBandwidthListenerCount == 0) {
            this.qosQueryEngine.removeInterfaceBandwidthListener(this.qosInterfaceBandwidthListener);
        }
    }

    // QosCpuUsageListener
    //---------------------------

    @Override
    public synchronized void addCpuUsageListener(QosCpuUsageListener listener) {
        // CPU usage subscribe follows the bandwidth pattern: add the stream, register the inner
        // listener on the first client, otherwise replay the cached event, then count.
        ValidationUtils.checkNull(listener);

        this.cpuUsageRecipientList.addRecipient(sender.getClientStreamId(listener));
        if (this.cpuUsageListenerCount == 0) {
            this.qosQueryEngine.addCpuUsageListener(this.qosCpuUsageListener);
        } else if (cachedCpuUsageEvent != null) {
            this.cpuUsageBeanInvocationSender.cpuUsageChanged(cachedCpuUsageEvent);
        }
        this.cpuUsageListenerCount++;
    }

    @Override
    public synchronized void removeCpuUsageListener(QosCpuUsageListener listener) {
        // CPU usage unsubscribe: remove the stream, decrement, and detach from the wrapped engine
        // when the count hits 0.
        ValidationUtils.checkNull(listener);

        this.cpuUsageRecipientList.removeRecipient(sender.getClientStreamId(listener));
        this.cpuUsageListenerCount--;
        if (this.cpuUsageListenerCount == 0) {
            this.qosQueryEngine.removeCpuUsageListener(this.qosCpuUsageListener);
        }
    }

    // QosMemoryUsageListener
    //---------------------------

    @Override
    public synchronized void addMemoryUsageListener(QosMemoryUsageListener listener) {
        // Memory usage subscribe, same order of steps as bandwidth.
        ValidationUtils.checkNull(listener);

        this.memoryUsageRecipientList.addRecipient(sender.getClientStreamId(listener));
        if (this.memoryUsageListenerCount == 0) {
            this.qosQueryEngine.addMemoryUsageListener(this.qosMemoryUsageListener);
        } else if (cachedMemoryUsageEvent != null) {
            this.memoryUsageBeanInvocationSender.memoryUsageChanged(cachedMemoryUsageEvent);
        }
        this.memoryUsageListenerCount++;
    }

    @Override
    public synchronized void removeMemoryUsageListener(QosMemoryUsageListener listener) {
        // Memory usage unsubscribe, same as bandwidth.
        ValidationUtils.checkNull(listener);

        this.memoryUsageRecipientList.removeRecipient(sender.getClientStreamId(listener));
        this.memoryUsageListenerCount--;
        if (this.memoryUsageListenerCount == 0) {
            this.qosQueryEngine.removeMemoryUsageListener(this.qosMemoryUsageListener);
        }
    }

    // QosInterfaceDropsListener
    //---------------------------

    @Override
    public synchronized void addInterfaceDropsListener(QosInterfaceDropsListener listener) {
        // Interface drops subscribe, same order of steps as bandwidth.
        ValidationUtils.checkNull(listener);

        this.interfaceDropsRecipientList.addRecipient(sender.getClientStreamId(listener));
        if (this.interfaceDropsListenerCount == 0) {
            this.qosQueryEngine.addInterfaceDropsListener(this.qosInterfaceDropsListener);
        } else if (cachedInterfaceDropsEvent != null) {
            this.interfaceDropsBeanInvocationSender.interfaceDropsChanged(cachedInterfaceDropsEvent);
        }
        this.interfaceDropsListenerCount++;
    }

    @Override
    public synchronized void removeInterfaceDropsListener(QosInterfaceDropsListener listener) {
        // Interface drops unsubscribe, same as bandwidth.
        ValidationUtils.checkNull(listener);

        this.interfaceDropsRecipientList.removeRecipient(sender.getClientStreamId(listener));
        this.interfaceDropsListenerCount--;
        if (this.interfaceDropsListenerCount == 0) {
            this.qosQueryEngine.removeInterfaceDropsListener(this.qosInterfaceDropsListener);
        }
    }

    // QosNbarInfoListener
    //---------------------------

    @Override
    public synchronized void addNbarInfoListener(QosNbarInfoListener listener) {
        // Nbar info subscribe, same order of steps as bandwidth; the inner listener used is
        // qosNbarListener.
        ValidationUtils.checkNull(listener);

        this.nbarRecipientList.addRecipient(sender.getClientStreamId(listener));
        if (this.nbarInfoListenerCount == 0) {
            this.qosQueryEngine.addNbarInfoListener(this.qosNbarListener);
        } else if (cachedNbarEvent != null) {
            this.nbarBeanInvocationSender.nbarInfoChanged(cachedNbarEvent);
        }
        this.nbarInfoListenerCount++;
    }

    @Override
    public synchronized void removeNbarInfoListener(QosNbarInfoListener listener) {
        // Nbar info unsubscribe, same as bandwidth.
        ValidationUtils.checkNull(listener);

        this.nbarRecipientList.removeRecipient(sender.getClientStreamId(listener));
        this.nbarInfoListenerCount--;
        if (this.nbarInfoListenerCount == 0) {
            this.qosQueryEngine.removeNbarInfoListener(this.qosNbarListener);
        }
    }

    /**
     * Registered with the wrapped engine only while bandwidth clients exist. It runs on whatever
     * thread the wrapped engine calls it from, without taking this instance's monitor.
     */
    private class QosInterfaceBandwidthListenerImpl implements QosInterfaceBandwidthListener {

        @Override
        public void bandwidthChanged(final QosQueryEvent event) {
            // The cache is written before forwarding, so an add that runs right after this line
            // already sees the new event for its replay.
            cachedInterfaceBandwidthEvent = event;
            interfaceBandwidthBeanInvocationSender.bandwidthChanged(event);
        }
    }

    /**
     * Inner listener for CPU usage events: caches each event, then forwards it through the CPU
     * recipient list's proxy.
     */
    private class QosCpuUsageListenerImpl implements QosCpuUsageListener {

        @Override
        public void cpuUsageChanged(final QosQueryEvent event) {
            cachedCpuUsageEvent = event;
            cpuUsageBeanInvocationSender.cpuUsageChanged(event);
        }
    }

    /**
     * Inner listener for memory usage events: caches, then forwards through the memory proxy.
     */
    private class QosMemoryUsageListenerImpl implements QosMemoryUsageListener {

        @Override
        public void memoryUsageChanged(final QosQueryEvent event) {
            cachedMemoryUsageEvent = event;
            memoryUsageBeanInvocationSender.memoryUsageChanged(event);
        }
    }

    /**
     * Inner listener for interface drop events: caches, then forwards through the drops proxy.
     */
    private class QosInterfaceDropsListenerImpl implements QosInterfaceDropsListener {

        @Override
        public void interfaceDropsChanged(final QosQueryEvent event) {
            cachedInterfaceDropsEvent = event;
            interfaceDropsBeanInvocationSender.interfaceDropsChanged(event);
        }
    }

    /**
     * Inner listener for nbar info events: caches, then forwards through the nbar proxy.
     */
    private class QosNbarInfoListenerImpl implements QosNbarInfoListener {

        @Override
        public void nbarInfoChanged(final QosQueryEvent event) {
            cachedNbarEvent = event;
            nbarBeanInvocationSender.nbarInfoChanged(event);
        }
    }

    // QosClassInfoListener
    //---------------------------

    @Override
    public synchronized void addClassInfoListener(QosClassInfoListener listener) {
        // Class info subscribe, same order of steps as bandwidth.
        ValidationUtils.checkNull(listener);

        this.classRecipientList.addRecipient(sender.getClientStreamId(listener));
        if (this.classListenerCount == 0) {
            this.qosQueryEngine.addClassInfoListener(this.qosClassListener);
        } else if (cachedClassEvent != null) {
            this.classBeanInvocationSender.classInfoChanged(cachedClassEvent);
        }
        this.classListenerCount++;
    }

    @Override
    public synchronized void removeClassInfoListener(QosClassInfoListener listener) {
        // Class info unsubscribe, same as bandwidth.
        ValidationUtils.checkNull(listener);

        this.classRecipientList.removeRecipient(sender.getClientStreamId(listener));
        this.classListenerCount--;
        if (this.classListenerCount == 0) {
            this.qosQueryEngine.removeClassInfoListener(this.qosClassListener);
        }
    }

    /**
     * Inner listener for class info events: caches, then forwards through the class proxy.
     */
    private class QosClassInfoListenerImpl implements QosClassInfoListener {

        @Override
        public void classInfoChanged(final QosQueryEvent event) {
            cachedClassEvent = event;
            classBeanInvocationSender.classInfoChanged(event);
        }
    }

    /**
     * One inner listener object per kind for the lifetime of this engine; passing the same object
     * to the wrapped engine's add and remove calls lets the removal match the registration.
     */
    private final QosInterfaceBandwidthListenerImpl qosInterfaceBandwidthListener = new QosInterfaceBandwidthListenerImpl();

    private final QosCpuUsageListenerImpl qosCpuUsageListener = new QosCpuUsageListenerImpl();

    private final QosMemoryUsageListenerImpl qosMemoryUsageListener = new QosMemoryUsageListenerImpl();

    private final QosInterfaceDropsListenerImpl qosInterfaceDropsListener = new QosInterfaceDropsListenerImpl();

    private final QosNbarInfoListenerImpl qosNbarListener = new QosNbarInfoListenerImpl();

    private final QosClassInfoListenerImpl qosClassListener = new QosClassInfoListenerImpl();

    /**
     * Resolves access for the current session. The admin account is used only when both the
     * session id and the username are absent; otherwise the username is looked up, and an unknown
     * user is logged and yields null.
     */
    private UserDeviceAccess getUserDeviceAccess() {
        SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        String usernameOrNull = CurrentSession.getUsernameOrNull();
        UserDeviceAccess userDeviceAccess = null;
        // Both values must be missing for the admin fallback; a session with a null username goes
        // to the lookup with null.
        if (sessionIdOrNull == null && usernameOrNull == null) {
            userDeviceAccess = UserAccountManagerUtil.getAdminAccount(userAccountManager);
        } else {
            try {
                userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
            } catch (NoSuchUserException e) {
                LOGGER.error("", e);
            }
        }
        return userDeviceAccess;
    }

    /**
     * Chooses the user that session-based report methods run as. Here either value missing is
     * enough to fall back to the admin account's username, so a partial session runs as admin.
     */
    private LiveActionUser getLiveActionUser() {
        SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        String usernameOrNull = CurrentSession.getUsernameOrNull();

        if (sessionIdOrNull == null || usernameOrNull == null) {
            return new LiveActionUser(UserAccountManagerUtil.getAdminAccount(userAccountManager).getUsername());
        }

        return new LiveActionUser(usernameOrNull);
    }
    /**
     * Looks up the given user's access for the Immediately methods. An unknown user is logged with
     * the username and rethrown, so those methods fail with NoSuchUserException rather than
     * running unscoped.
     */
    private UserDeviceAccess getUserDeviceAccess(LiveActionUser liveActionUser) throws NoSuchUserException {
        ValidationUtils.checkNull(liveActionUser);

        String username = liveActionUser.getUsername();
        try {
            return userAccountManager.getUserDeviceAccess(username);
        } catch (NoSuchUserException e) {
            LOGGER.error("The user {} does not exist", username, e);
            throw e;
        }
    }

    /**
     * Null here means no restriction: it is returned when the user has effective all-view access.
     * Otherwise the user's view devices are returned as a set. Callers below treat null as
     * unrestricted.
     */
    private Set<DeviceSerial> getViewableDeviceSerials(UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(userDeviceAccess);

        Set<DeviceSerial> deviceSerials = null;
        if(!userDeviceAccess.getEffectiveAllViewAccess()) {
            deviceSerials = userDeviceAccess.getViewDevices();
        }

        return deviceSerials;
    }
    /**
     * Always yields a non-null set of serials to query. For an unrestricted user it is the
     * requested set, or every configured serial if none was requested. For a restricted user it is
     * the requested set, or the whole view set if none was requested, intersected with the view
     * set. Example: view {A,B}, requested {B,C} gives {B}; requested null gives {A,B}.
     */
    private Set<DeviceSerial> getPopulatedViewableDeviceSerials(UserDeviceAccess userDeviceAccess, Set<DeviceSerial> deviceSerialsToQueryFor) {
        Set<DeviceSerial> viewDeviceSerials = getViewableDeviceSerials(userDeviceAccess);
        if (viewDeviceSerials == null) {
            if (deviceSerialsToQueryFor != null) {
                // The caller's own set is passed on as is, not copied.
                viewDeviceSerials = deviceSerialsToQueryFor;
            } else {
                // Copied into a new HashSet, so the returned set is separate from the config
                // manager's collection.
                viewDeviceSerials = new HashSet<>(this.configManager.getDeviceSerials());
            }
        } else {
            // No requested serials means all devices the user can view
            Set<DeviceSerial> serialsToQueryFor = new HashSet<>(deviceSerialsToQueryFor != null ? deviceSerialsToQueryFor : viewDeviceSerials);
            // retainAll runs on the fresh copy, so neither the caller's request set nor the user's
            // view set is changed by the intersection.
            serialsToQueryFor.retainAll(viewDeviceSerials);
            viewDeviceSerials = serialsToQueryFor;
        }
        return viewDeviceSerials;
    }

    /**
     * Like the populated variant, but it can return null. With no requested serials, the raw view
     * result is returned: null for an unrestricted user, the view set itself for a restricted one.
     * The wrapped engine then decides what null means. Example: view {A,B}, requested {C} gives an
     * empty set, not null.
     */
    private Set<DeviceSerial> getRequestedViewableDeviceSerials(UserDeviceAccess userDeviceAccess, Set<DeviceSerial> deviceSerialsToQueryFor) {
        Set<DeviceSerial> deviceSerials = getViewableDeviceSerials(userDeviceAccess);
        if (deviceSerialsToQueryFor != null) {
            if (deviceSerials == null) {
                deviceSerials = deviceSerialsToQueryFor;
            } else {
                Set<DeviceSerial> serialsToQueryFor = new HashSet<>(deviceSerialsToQueryFor);
                serialsToQueryFor.retainAll(deviceSerials);
                deviceSerials = serialsToQueryFor;
            }
        }
        return deviceSerials;
    }

    /**
     * Convenience overload that passes null for both the per-device time filters and the
     * time-range map.
     */
    @Override
    public QosQueryEvent getReportDataQuery(String id, String deviceSerial, String flexSearchString,
            Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType,
            long startDate, long endDate, int numResults, boolean includeDefaultClass) {

        return getReportDataQuery(id, deviceSerial, flexSearchString, deviceSerialsToQueryFor, direction,
                queryType, startDate, endDate, numResults, includeDefaultClass,
                null,null);
    }

    @Override
    public QosQueryEvent getReportDataQuery(String id, String deviceSerial, String flexSearchString,
            Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType,
            long startDate, long endDate, int numResults, boolean includeDefaultClass,
            Map<DeviceSerial, TimeFilter> timeFilters,
            Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToDeviceSerials) {

        // Runs as the session user, or admin when the session is incomplete. No device narrowing
        // happens here: the requested serials go into the spec unchanged.
        LiveActionUser liveActionUser = getLiveActionUser();
        QosQueryEvent qosQueryEvent = null;
        try {
            // A fresh execution id per call, so concurrent calls never share an execution.
            ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            ReportExecutionQosQueryEngineReportDataSpec reportExecutionQosQueryEngineReportDataSpec =
                    new ReportExecutionQosQueryEngineReportDataSpec(id, deviceSerial, flexSearchString,
                            deviceSerialsToQueryFor, direction, queryType, startDate, endDate,
                            numResults, includeDefaultClass, timeFilters, timeRangesToDeviceSerials);

            // performSync blocks until the spec completes, under classification UNKNOWN and on
            // behalf of the chosen user.
            qosQueryEvent = reportExecutionManager.performSync(ReportExecutionClassification.UNKNOWN, liveActionUser, reportExecutionId, reportExecutionQosQueryEngineReportDataSpec);
        } catch (ReportExecutionException reportExecutionException) {
            // a failed report execution yields no result
            LOGGER.error("Report execution failed", reportExecutionException);
        }
        // Null when the report execution failed, so callers must handle a null event.
        return qosQueryEvent;
    }

    /**
     * Queries the wrapped QosQueryEngine directly, limited to the devices the given user can view,
     * instead of resolving the user from the CurrentSession.
     */
    @Override
    public QosQueryEvent getReportDataQueryImmediately(LiveActionUser liveActionUser, String id, String deviceSerial,
            String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, InterfaceDirection direction, QosQueryType queryType,
            long startDate, long endDate, int numResults, boolean includeDefaultClass,
            Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToDeviceSerials) throws NoSuchUserException {

        // Uses the user passed in rather than CurrentSession, so this works from threads without a
        // session; an unknown user aborts with NoSuchUserException.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        // Requested serials are cut to the user's view. An unrestricted user with no request
        // passes null through.
        Set<DeviceSerial> viewableSerials = getRequestedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        // Dispatch to the wrapped QosQueryEngine to perform the call synchronously
        return this.qosQueryEngine.getReportDataQuery(id, deviceSerial, flexSearchString, viewableSerials, direction, queryType, startDate,
                endDate, numResults, includeDefaultClass, timeFilters, timeRangesToDeviceSerials);
    }

    /**
     * Queries the wrapped QosQueryEngine directly, limited to the devices the given user can view.
     *
     * @param liveActionUser the user whose device access limits the data
     * @throws NoSuchUserException if the user does not exist
     */
    @Override
    public QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerials, Set<DeviceSerial> viewableSerials,
            Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap, QosQueryType queryType,
            long startDate, long endDate, boolean isInterface,
            String flexSearchString, Duration customBinDuration, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) throws NoSuchUserException {

        // Device access comes from the user argument. An unknown user throws before the wrapped
        // engine is called.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        // The view set passed on is recomputed from this user's access (null when unrestricted)
        // and takes the place of the viewableSerials argument; deviceSerials goes through as
        // given.
        Set<DeviceSerial> viewableDeviceSerials = getViewableDeviceSerials(userDeviceAccess);

        // Dispatch to the wrapped QosQueryEngine to perform the call synchronously
        return this.qosQueryEngine.getReportDeviceInterfaceAvailabilityImmediately(liveActionUser, id, deviceSerials,
                viewableDeviceSerials, deviceSerialToInterfaceNameMap, queryType, startDate,
                endDate, isInterface, flexSearchString, customBinDuration, deviceSerialTimeFilterMap);
    }

    /**
     * Queries the wrapped QosQueryEngine directly, limited to the devices the given user can view.
     *
     * @param liveActionUser the user whose device access limits the data
     * @throws NoSuchUserException if the user does not exist
     */
    @Override
    public SiteAvailabilityDto getSiteAvailabilityDataImmediately(LiveActionUser liveActionUser, String id, String flexSearchString,
            Set<DeviceSerial> viewableSerials, long start, long end,
            Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) throws NoSuchUserException {

        // Same as the interface availability method: the view set handed to the wrapped engine
        // comes from the user's access (null when unrestricted) rather than from the
        // viewableSerials argument.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewableDeviceSerials = getViewableDeviceSerials(userDeviceAccess);

        // Dispatch to the wrapped QosQueryEngine to perform the call synchronously
        return this.qosQueryEngine.getSiteAvailabilityDataImmediately(liveActionUser, id, flexSearchString, viewableDeviceSerials,
                start, end, deviceSerialTimeFilterMap);
    }

    /**
     * Passes through to the wrapped QosQueryEngine unfiltered.
     */
    @Override
    public String generateId() {
        return this.qosQueryEngine.generateId();
    }

    /**
     * Passes through to the wrapped QosQueryEngine unfiltered.
     */
    @Override
    public void cancelRequest(String id) {
        this.qosQueryEngine.cancelRequest(id);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) throws NoSuchUserException {
        // The populated variant guarantees a concrete serial set, so the wrapped engine never gets
        // null here even for an unrestricted user with no request.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        return this.qosQueryEngine.getSiteCountByAlertTypeDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) throws NoSuchUserException {
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        return this.qosQueryEngine.getDeviceCountByAlertTypeDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
    }

    @Override
    public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor) throws NoSuchUserException {
        // The scope is always concrete here, because the padding loop below iterates it.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        // The wrapped engine may return rows for only some devices in scope; the loops below fill
        // in the rest.
        List<NxDeviceStatusAggregation> nxDeviceStatusAggregations = this.qosQueryEngine.
                getCurrentMonitorModelDeviceStatusImmediately(liveActionUser, id, viewDeviceSerials);

        // The capacity hint is the scope size; the list grows past it if the results hold more
        // rows than there are devices in scope.
        List<NxDeviceStatusAggregation> allDeviceStatusAggregations = new ArrayList<>(viewDeviceSerials.size());
        Set<DeviceSerial> remainingDeviceSerials = new HashSet<>(viewDeviceSerials.size());
        remainingDeviceSerials.addAll(viewDeviceSerials);

        for (NxDeviceStatusAggregation nxDeviceStatusAggregation : nxDeviceStatusAggregations) {
            // Aggregations carry the serial as a string, so it is wrapped in a DeviceSerial to
            // match the set's elements; the match depends on DeviceSerial equality.
            remainingDeviceSerials.remove(new DeviceSerial(nxDeviceStatusAggregation.getDeviceSerial()));
            allDeviceStatusAggregations.add(nxDeviceStatusAggregation);
        }
        
        // Every serial in scope that got no row receives an empty status aggregation. Example:
        // scope {A,B,C}, results for A and C: output A, C, then an empty row for B.
        for (DeviceSerial remainingDeviceSerial : remainingDeviceSerials) {
            allDeviceStatusAggregations.add(NxDeviceStatusAggregationTask.createEmptyStatusAggregation(remainingDeviceSerial));
        }
        
        return allDeviceStatusAggregations;
    }

    @Override
    public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor) throws NoSuchUserException {
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        // The scope is narrowed as for the device status method.
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        List<NxSiteStatusAggregation> siteStatusFromAllNodes = 
                this.qosQueryEngine.getCurrentMonitorModelSiteStatusImmediately(liveActionUser, id, viewDeviceSerials);

        // The wrapped engine's list is post-processed by combineNodeResults, and that combined
        // list is what the caller gets.
        return NxSiteStatusAggregationTask.combineNodeResults(siteStatusFromAllNodes);
    }

    @Override
    public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start,
            long end) throws NoSuchUserException {
        // The populated scope feeds both the base recordset and the query, so both cover the same
        // devices.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        // A new semantic generator is built per call from the sites, config and entity property
        // collaborators.
        DeviceSemanticGenerator deviceSemanticGenerator = new DeviceSemanticGenerator(sitesManager, configManager, userDefinedEntityProperties);
        // Base recordset built from every serial in scope, before any query results are known.
        Recordset allDevicesRecordset = DeviceStatusAggregationTask.createAllDevicesRecordset(viewDeviceSerials, deviceSemanticGenerator, configManager);
        Recordset deviceStatusData = this.qosQueryEngine.getDeviceStatusDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
        // The merge takes the base recordset first and the queried data second; the returned
        // recordset is whatever mergeRecordsets produces from them.
        return DeviceStatusAggregationTask.mergeRecordsets(allDevicesRecordset, deviceStatusData);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString) throws NoSuchUserException {
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        return this.qosQueryEngine.getInterfaceStatusDataImmediately(liveActionUser, id, viewDeviceSerials, start, end, flexSearchString);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) throws NoSuchUserException {
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        return this.qosQueryEngine.getAlertsByApplicationDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
    }

    @Override
    public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) throws NoSuchUserException {
        // The populated scope is used for both the query and the all-sites base, so both come from
        // the same device set.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        Recordset queriedResults = this.qosQueryEngine.getAlertsUtilizationBySiteDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
        // The base recordset is built from the scope serials with site, entity property and config
        // data, independent of the query result.
        Recordset allSitesRecordset =
                AlertsUtilizationBySiteAggregationTask.createAllSitesRecordset(viewDeviceSerials, sitesManager, userDefinedEntityProperties, configManager);
        // The merge takes the base recordset first and the queried results second.
        return AlertsUtilizationBySiteAggregationTask.mergeRecordsets(allSitesRecordset, queriedResults);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) throws NoSuchUserException {
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        return this.qosQueryEngine.getAlertsByDeviceDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
    }

    @Override
    public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor,
            long start, long end) throws NoSuchUserException {
        // Same scope handling as the site utilization method; the base here covers the selected
        // interfaces of the devices in scope.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewDeviceSerials = getPopulatedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);
        Recordset allSelectedInterfacesRecordset =
                AlertsByInterfaceAggregationTask.createAllSelectedInterfacesRecordset(viewDeviceSerials, configManager, userDefinedEntityProperties);
        Recordset queriedRecordset = this.qosQueryEngine.getAlertsByInterfaceDataImmediately(liveActionUser, id, viewDeviceSerials, start, end);
        // Merges queried rows into the all-selected-interfaces base, base first.
        return AlertsByInterfaceAggregationTask.mergeRecordsets(allSelectedInterfacesRecordset, queriedRecordset);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(
        LiveActionUser liveActionUser,
        String id,
        Set<DeviceSerial> deviceSerialsToQueryFor,
        long startDate,
        long endDate) throws NoSuchUserException
    {
        // Site alert calls use the requested variant, so an unrestricted user with no requested
        // serials passes null to the wrapped engine.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);

        Set<DeviceSerial> deviceSerials = getRequestedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        return qosQueryEngine.getSiteAlertDataImmediately(liveActionUser, id, deviceSerials, startDate, endDate);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(
        LiveActionUser liveActionUser,
        String id,
        Set<DeviceSerial> deviceSerialsToQueryFor,
        long startDate,
        long endDate) throws NoSuchUserException
    {
        // Same narrowing as the site alert method: null passes through for an unrestricted user
        // with no request.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);

        Set<DeviceSerial> deviceSerials = getRequestedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        return qosQueryEngine.getSiteAlertDetailDataImmediately(liveActionUser, id, deviceSerials, startDate, endDate);
    }

    @Override
    public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long startDate,
        long endDate, String flexSearchString, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) throws NoSuchUserException
    {
        // Same narrowing, and the flex search string and time filter map are passed unchanged.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);

        Set<DeviceSerial> deviceSerials = getRequestedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        return qosQueryEngine.getSiteDataImmediately(liveActionUser, id, deviceSerials, startDate, endDate, flexSearchString, deviceSerialTimeFilterMap);
    }

    @Override
    public InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser liveActionUser, String id, QosQueryType qosQueryType,
            Set<DeviceSerial> deviceSerials, Set<DeviceSerial> viewableSerials,
            Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap, long startDate, long endDate, String flexSearchString,
            Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {

        // No user lookup or narrowing happens here: both serial sets and the interface name map
        // reach the wrapped engine exactly as given, and no NoSuchUserException can arise from
        // this layer.
        return qosQueryEngine.getReportInterfaceSummaryImmediately(liveActionUser, id, qosQueryType,
                deviceSerials, viewableSerials, deviceSerialToInterfaceNameMap, startDate, endDate, flexSearchString, deviceSerialTimeFilterMap);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(QosReportType qosReportType, String id,
            Set<DeviceSerial> deviceSerialsToQueryFor, long startDate, long endDate) {

        // Runs as the session user, or admin, like getReportDataQuery; the requested serials go
        // into the spec unfiltered.
        LiveActionUser liveActionUser = getLiveActionUser();
        Pair<List<FlexDataEntry>, FlexFlowOptionsManager> field = null;
        try {
            ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            ReportExecutionQosQueryEngineReportDeviceDataSpec reportExecutionQosQueryEngineGenericSpec =
                    new ReportExecutionQosQueryEngineReportDeviceDataSpec(qosReportType, id,
                            deviceSerialsToQueryFor, startDate, endDate);

            // performSync blocks until the device data spec completes, under classification
            // UNKNOWN.
            field = reportExecutionManager.performSync(
                ReportExecutionClassification.UNKNOWN, liveActionUser, reportExecutionId, reportExecutionQosQueryEngineGenericSpec);
        } catch (ReportExecutionException reportExecutionException) {
            // a failed report execution yields no result
            LOGGER.error("Report execution failed", reportExecutionException);
        }
        // Null when report execution failed.
        return field;
    }

    @Override
    public List<FlexDataEntry> getBurstableRateData(String id, long startDate, long endDate, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor,
            String directionExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters,
            Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {

        // Runs as the session user, or admin, through the report manager with a burstable rate
        // spec; serials go in unfiltered.
        LiveActionUser liveActionUser = getLiveActionUser();
        List<FlexDataEntry> lstFlexDataEntries = null;
        try {
            ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            ReportExecutionQosQueryEngineBurstableRateSpec reportExecutionQosQueryEngineBurstableRateSpec =
                    new ReportExecutionQosQueryEngineBurstableRateSpec(id, startDate, endDate, flexSearchString, deviceSerialsToQueryFor,
                            directionExpanded, retainInterfacesWithCapacityOnly, timeFilters, timeRanges);

            lstFlexDataEntries = reportExecutionManager.performSync(
                ReportExecutionClassification.UNKNOWN, liveActionUser, reportExecutionId, reportExecutionQosQueryEngineBurstableRateSpec);
        } catch (ReportExecutionException reportExecutionException) {
            LOGGER.error("Report execution failed", reportExecutionException);
            // On failure an empty list is returned instead of null, so callers of this method can
            // iterate the result without a null check.
            lstFlexDataEntries = new ArrayList<>();
        }

        return lstFlexDataEntries;
    }

    /**
     * Queries the wrapped QosQueryEngine directly, limited to the devices the given user can view,
     * instead of resolving the user from the CurrentSession.
     */
    @Override
    public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String id, long startDate, long endDate, String flexSearchString,
            Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded, boolean retainInterfacesWithCapacityOnly,
            Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) throws NoSuchUserException {

        // Access comes from the user argument; an unknown user throws NoSuchUserException. The
        // narrowed serials are then passed to the wrapped engine's plain getBurstableRateData, so
        // null passes through for an unrestricted user with no request.
        UserDeviceAccess userDeviceAccess = getUserDeviceAccess(liveActionUser);
        Set<DeviceSerial> viewableSerials = getRequestedViewableDeviceSerials(userDeviceAccess, deviceSerialsToQueryFor);

        // Dispatch to the wrapped QosQueryEngine to perform the call synchronously
        return qosQueryEngine.getBurstableRateData(id, startDate, endDate, flexSearchString, viewableSerials,
                directionExpanded, retainInterfacesWithCapacityOnly, timeFilters, timeRanges);
    }

    @Override
    public List<FlexDataEntry> getBurstableRateData(String id, long startDate, long endDate,
        Collection<FlexFilterEntity> flexFilterEntities, String directionExpanded, boolean retainInterfacesWithCapacityOnly,
        Map<DeviceSerial, TimeFilter> timeFilters)
    {
        // The filter-entity variant passes straight through, with no user lookup and no device
        // narrowing.
        return this.qosQueryEngine.getBurstableRateData(id, startDate, endDate, flexFilterEntities, directionExpanded, retainInterfacesWithCapacityOnly,
                timeFilters);
    }

    @Override
    public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(String id, Set<InterfaceStatDatasetType> interfaceDatasetTypes,
            Set<AggregatedStatType> aggregatedStatisticTypes, InterfaceStatSortBy sortBy, int maxResults,
            Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap, long startMillis, long endMillis, boolean handleStartStopRecords, ManualBinDuration binDuration,
            Integer truncateField, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap, UtilizationThresholdSettings utilizationThresholdSettings) {
        // Validates only these five arguments: id must be non-empty, the dataset type set must be
        // non-empty, and the three others must be non-null. maxResults, the time range, the bin
        // duration, truncateField, the time filters and the threshold settings reach the wrapped
        // engine unchecked.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
        ValidationUtils.checkNull(aggregatedStatisticTypes);
        ValidationUtils.checkNull(sortBy);
        ValidationUtils.checkNull(deviceInterfacesMap);

        return this.qosQueryEngine.getInterfaceDatasetStatistics(id, interfaceDatasetTypes, aggregatedStatisticTypes, sortBy,
                maxResults, deviceInterfacesMap, startMillis, endMillis, handleStartStopRecords, binDuration, truncateField, 
                deviceSerialTimeFilterMap, utilizationThresholdSettings);
    }

    @Override
    public synchronized void addQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
        // Both the listener and the interval are checked before the session is read.
        ValidationUtils.checkNull(listener);
        ValidationUtils.checkNull(queryInterval);

        SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        String usernameOrNull = CurrentSession.getUsernameOrNull();
        
        // Without both a session id and a username the call returns silently: no recipient, no
        // job, no log line.
        if (sessionIdOrNull == null || usernameOrNull == null) return;

        try {
            UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
            String user = null;
            
            // Users with effective all-view access build the request with a null user, so all of
            // them share one group per interval. Restricted users get a group keyed by their
            // username. Example: two admins on the same interval share one job; two restricted
            // users get two.
            if (! userDeviceAccess.getEffectiveAllViewAccess()) {
                user = userDeviceAccess.getUsername();
            }
            
            // The cast requires the Interval to be a QosQueryInterval; any other Interval type
            // throws ClassCastException.
            QosDashboardQueryRequest qosDashboardQueryRequest = new QosDashboardQueryRequest((QosQueryInterval) queryInterval, user);

             // Look for a list.
            ClientStreamSender.RecipientList recipientList = qosDashboardRecipientListMap.get(qosDashboardQueryRequest);

             // Create if necessary
            if (recipientList == null) {
            	// A new list is created only when no group exists yet for this request key.
            	recipientList = sender.createRecipientList();
            }

            ClientStreamId streamId = sender.getClientStreamId(listener);

            // The listener is stored by its client stream id, so removal must resolve to the same
            // id.
            recipientList.addRecipient(streamId);

            // The put runs even for an existing list; it rebinds the same object. It must happen
            // before queue, because createDetail reads the list from this map.
            qosDashboardRecipientListMap.put(qosDashboardQueryRequest, recipientList);

            // Every add builds a new JobDetail with a new request id and overwrites the stored
            // one, even for an existing group; cancel later uses whichever detail was stored last.
            JobDetail queue = queue(qosDashboardQueryRequest);
            qosJobDetialsMap.put(qosDashboardQueryRequest, queue);
            // The new detail is scheduled once right away. The periodic executor is created only
            // on the first add for a key, so its tick keeps re-scheduling the detail captured
            // then.
            startCancellable(queue);
        } catch (NoSuchUserException e) {
            // An unknown user is only logged; the listener is not added and nothing is scheduled.
            LOGGER.error("User " + usernameOrNull + " not authenticated.");
        }
    }

    @Override
    public synchronized void removeQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
        ValidationUtils.checkNull(listener);
        ValidationUtils.checkNull(queryInterval);

        SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        String usernameOrNull = CurrentSession.getUsernameOrNull();

        // Same silent return as add when the session is incomplete, so a listener added in one
        // session context must be removed in one that resolves to the same key.
        if (sessionIdOrNull == null || usernameOrNull == null) return;

        try {
            UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
            String user = null;
            
            if (! userDeviceAccess.getEffectiveAllViewAccess()) {
                user = userDeviceAccess.getUsername();
            }
            
            // The key must equal the add-time key, meaning the same interval and the same
            // user-or-null, to find the group.
            QosDashboardQueryRequest qosDashboardQueryRequest = new QosDashboardQueryRequest((QosQueryInterval) queryInterval, user);
            // The group is looked up, not created: removal assumes the group was added earlier
            // under this key.
            ClientStreamSender.RecipientList recipientList = qosDashboardRecipientListMap.get(qosDashboardQueryRequest);

            ClientStreamId streamId = sender.getClientStreamId(listener);

            recipientList.removeRecipient(streamId);

             // if we removed the last recipient
             // stop sending the report
            if (recipientList.size() == 0) {
                // Group emptied: the list is dropped first, so a later add for the same key starts
                // a fresh group.
                qosDashboardRecipientListMap.remove(qosDashboardQueryRequest);
                // The last detail stored for the key is the one cancelled; its request object
                // selects the executor to stop.
                JobDetail job = qosJobDetialsMap.get(qosDashboardQueryRequest);
                // cancel removes the executor for this request and shuts it down, so no further
                // fifteen-minute ticks are scheduled for this key.
                cancel(job);
            }
        } catch (NoSuchUserException e) {
            // An unknown user is only logged, and the recipient list is left untouched.
            LOGGER.error("User " + usernameOrNull + " not authenticated.");
        }
    }

    @Override
    public synchronized void addHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
        // Home dashboard add mirrors the QoS dashboard add, but uses the home maps and a
        // HomeDashboardQueryRequest key.
        ValidationUtils.checkNull(listener);
        ValidationUtils.checkNull(queryInterval);

        SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        String usernameOrNull = CurrentSession.getUsernameOrNull();

        // An incomplete session returns silently, as for QoS dashboards.
        if (sessionIdOrNull == null || usernameOrNull == null) return;

        try {
            UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
            
            String user = null;
            
            // The same grouping rule applies: a null user for all-view users, the username for
            // restricted ones.
            if (! userDeviceAccess.getEffectiveAllViewAccess()) {
                user = userDeviceAccess.getUsername();
            }
            
            // The cast again requires a QosQueryInterval.
            HomeDashboardQueryRequest homeDashboardQueryRequest = new HomeDashboardQueryRequest((QosQueryInterval) queryInterval, user);
             // Look for a list.
            ClientStreamSender.RecipientList recipientList = homeDashboardRecipientListMap.get(homeDashboardQueryRequest);

             // Create if necessary
            if (recipientList == null) {
                // A list is created only for a new key; an existing group is reused.
                recipientList = sender.createRecipientList();
            }

            ClientStreamId streamId = sender.getClientStreamId(listener);

            recipientList.addRecipient(streamId);

            // Must precede queue, because createDetail fetches the home list from this map to
            // build the listener proxy.
            homeDashboardRecipientListMap.put(homeDashboardQueryRequest, recipientList);

             // Create the job and schedule it
            JobDetail queue = queue(homeDashboardQueryRequest);
            // Overwrites any earlier detail for this key; cancel uses the stored one.
            homeJobDetialsMap.put(homeDashboardQueryRequest, queue);
            // Schedules now, and starts the executor only if none exists for this key yet.
            startCancellable(queue);
        } catch (NoSuchUserException e) {
            LOGGER.error("User " + usernameOrNull + " not authenticated.");
        }
    }

    @Override
    public synchronized void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
        ValidationUtils.checkNull(listener);
        ValidationUtils.checkNull(queryInterval);

        SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
        String usernameOrNull = CurrentSession.getUsernameOrNull();

        // Home dashboard removal mirrors the QoS removal: silent return on an incomplete session,
        // and the same key rules.
        if (sessionIdOrNull == null || usernameOrNull == null) return;

        try {
            UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
            
            String user = null;
            
            if (! userDeviceAccess.getEffectiveAllViewAccess()) {
                user = userDeviceAccess.getUsername();
            }
            
            // The key must match the add-time key to find the group.
            HomeDashboardQueryRequest homeDashboardQueryRequest = new HomeDashboardQueryRequest((QosQueryInterval) queryInterval, user);
             // Look for a list.
            ClientStreamSender.RecipientList recipientList = homeDashboardRecipientListMap.get(homeDashboardQueryRequest);

            ClientStreamId streamId = sender.getClientStreamId(listener);

            // Removal is by client stream id, matching how add stored the listener.
            recipientList.removeRecipient(streamId);

             // if we removed the last recipient
             // stop sending the report
            if (recipientList.size() == 0) {
                // The group map entry is dropped first, so a later add recreates the list, the job
                // and the executor.
                homeDashboardRecipientListMap.remove(homeDashboardQueryRequest);
                JobDetail job = homeJobDetialsMap.get(homeDashboardQueryRequest);
                // Cancels the last stored detail's Quartz job and stops its executor.
                cancel(job);
            }
        } catch (NoSuchUserException e) {
            LOGGER.error("User " + usernameOrNull + " not authenticated.");
        }
    }

    /**
     * QoS dashboard groups: each request key maps to the recipient list of its client streams.
     */
    private Map<QosDashboardQueryRequest, ClientStreamSender.RecipientList> qosDashboardRecipientListMap;
    /**
     * Last JobDetail built for each QoS key, overwritten on every add and read only when the group
     * empties.
     */
    private Map<QosDashboardQueryRequest, JobDetail> qosJobDetialsMap;
    /**
     * Single-thread executor per QoS key that re-schedules the job each tick; present from the
     * first start until cancel removes it.
     */
    private Map<QosDashboardQueryRequest, ScheduledExecutorService> qosJobSchedulerExecutorMap;

    /**
     * Home dashboard groups, keyed by HomeDashboardQueryRequest.
     */
    private Map<HomeDashboardQueryRequest, ClientStreamSender.RecipientList> homeDashboardRecipientListMap;
    /**
     * Last JobDetail built for each home key.
     */
    private Map<HomeDashboardQueryRequest, JobDetail> homeJobDetialsMap;
    /**
     * Single-thread executor per home key, created by startCancellable and removed by cancel.
     */
    private Map<HomeDashboardQueryRequest, ScheduledExecutorService> homeJobSchedulerExecutorMap;

    /**
     * Builds the job detail without scheduling it. For dashboard requests the group's recipient
     * list must already be in its map.
     */
    @Override
    public JobDetail queue(JobRequest request) {
        ValidationUtils.checkNull(request);

        return createDetail(request);
    }

    /**
     * Builds a Quartz JobDetail for the QosDashboardQueryJob type and fills its data map.
     */
    private JobDetail createDetail(JobRequest request) {
        // Only QosQueryRequest instances are accepted; any other request type ends in
        // IllegalArgumentException.
        if (request instanceof QosQueryRequest) {

            // A fresh UUID per call, so two details for the same request never share a name.
            UUID requestId = nodeDistributionService.generateRequestId();
            String jobName = QosDashboardQueryJob.class + "-" + requestId.toString();

            // The identity is the name built above within one fixed group name. Home and QoS
            // dashboards both use the same job class.
            JobDetail jobDetail =
                JobBuilder.newJob().ofType(QosDashboardQueryJob.class).withIdentity(jobName, "QosDashboardQuery Job").build();

            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // The request, its id and the node service go into the data map under NFJobParams
            // names; startCancellable and cancel read the request back from here.
            jobDataMap.put(NFJobParams.REQUEST.getName(), request);
            jobDataMap.put(NFJobParams.REQUEST_ID.getName(), requestId);
            jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), nodeDistributionService);                                 

            // The group's recipient list is looked up by the request. A request with no group in
            // the map gives a null list and fails on the next line, so the list must be put first.
            if(request instanceof HomeDashboardQueryRequest) {
                // The proxy obtained from the group's list is stored under the key
                // NotifiedListener, one proxy for every client in the group.
                ClientStreamSender.RecipientList recipientList = homeDashboardRecipientListMap.get(request);
                HomeDashboardListener listenerBean = recipientList.getBeanInvocationSender(HomeDashboardListener.class);
                jobDataMap.put("NotifiedListener", listenerBean);
            } else if (request instanceof QosDashboardQueryRequest) {
                // Same proxy setup for QoS dashboard groups, from the QoS map.
                ClientStreamSender.RecipientList recipientList = qosDashboardRecipientListMap.get(request);
                QosDashboardListener listenerBean = recipientList.getBeanInvocationSender(QosDashboardListener.class);
                jobDataMap.put("NotifiedListener", listenerBean);                
            }

            // A QosQueryRequest of neither dashboard type still gets a detail, but without a
            // NotifiedListener entry.
            return jobDetail;

        } else {
            // Thrown for any request that is not a QosQueryRequest.
            throw new IllegalArgumentException("Unsupported request: " + request.getClass());
        }
    }

    @Override
    public void startCancellable(JobDetail jobDetail) {
        // Adds the session and device access to the detail, schedules it once, then starts the
        // periodic executor for the request if none exists.
        ValidationUtils.checkNull(jobDetail);

        JobDataMap jobDataMap = jobDetail.getJobDataMap();

         // Attach the session if any.
        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        // A null session id is stored first and then replaced, so the map ends up holding a
        // SessionId built from an empty string rather than null.
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

         // Retrieve the current active user.
        String usernameOrNull = CurrentSession.getUsernameOrNull();

        // Device access: the admin account only when both the session id and the username are
        // absent; otherwise the username's access.
        if (sessionId == null && usernameOrNull == null) {
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), 
                           UserAccountManagerUtil.getAdminAccount(userAccountManager));
        } else {
            try {
                UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
            } catch (NoSuchUserException e) {
                // An unknown user leaves an explicit null access entry in the map, and the job is
                // still scheduled below.
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);
                LOGGER.error("", e);
            }
        }

         // Actually schedule the job
        try {
            // The first scheduling happens now, on the caller's thread.
            jobScheduler.schedule(jobDetail);
        } catch (SchedulerException e) {
            // Any SchedulerException here, including a duplicate job, is rethrown unchecked to the
            // caller, and in that case no executor is created.
            throw new RuntimeException(e);
        }

        // The request is read back from the data map, so the detail must come from createDetail.
        QosQueryRequest request = (QosQueryRequest)jobDataMap.get(NFJobParams.REQUEST.getName());
        if(request instanceof HomeDashboardQueryRequest) {
            // One executor per request key: this block runs only when none exists, so later starts
            // for the same key schedule their detail once and add no tick.
            ScheduledExecutorService schedulerExecutor = homeJobSchedulerExecutorMap.get(request);
            if (schedulerExecutor == null) {
                final String baseName = "Home Dashboard Query";
                // One thread per executor, so ticks for one key never overlap.
                schedulerExecutor = ThreadManagement.createScheduledExecutorService(1, baseName);
                // Stored before the first tick, so cancel can find and stop the executor at any
                // time afterward.
                homeJobSchedulerExecutorMap.put((HomeDashboardQueryRequest)request, schedulerExecutor);
                // The lambda captures this detail, and every tick re-schedules the same detail.
                // The first run waits until the next multiple of the interval; after that the
                // period is the fifteen-minute interval in milliseconds.
                schedulerExecutor.scheduleAtFixedRate(() -> {
                    try {   
                        jobScheduler.schedule(jobDetail);
                    } catch (SchedulerException e) {
                        // If ObjectAlreadyExistsException is anywhere in the cause chain, the job
                        // from the previous run is still registered: the tick is logged and
                        // skipped, and the executor keeps ticking.
                        if(ExceptionUtils.containsNestedException(e, ObjectAlreadyExistsException.class)) {
                            UUID jobId = (UUID)jobDataMap.get(NFJobParams.REQUEST_ID.getName());
                            LOGGER.warn(DUPLICATE_JOB_MSG, baseName, jobId.toString());
                        } else {
                            // Any other scheduler error is thrown out of the task. A periodic task
                            // that throws gets no further runs, so this group's re-scheduling
                            // stops.
                            throw new RuntimeException(e);
                        }
                    }
                }, delayToNextQuarterHour(), QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval(), TimeUnit.MILLISECONDS);
            }
        } else if (request instanceof QosDashboardQueryRequest) {
            // QoS dashboard branch: same logic as the home branch, with its own executor map and
            // thread name.
            ScheduledExecutorService schedulerExecutor = qosJobSchedulerExecutorMap.get(request);
            if (schedulerExecutor == null) {
                final String baseName = "Qos Dashboard Query";
                schedulerExecutor = ThreadManagement.createScheduledExecutorService(1, baseName);
                qosJobSchedulerExecutorMap.put((QosDashboardQueryRequest)request, schedulerExecutor);
                // Same tick as the home branch: this detail is re-scheduled once per interval, and
                // a duplicate job is only logged.
                schedulerExecutor.scheduleAtFixedRate(() -> {
                    try {   
                        jobScheduler.schedule(jobDetail);
                    } catch (SchedulerException e) {
                        if(ExceptionUtils.containsNestedException(e, ObjectAlreadyExistsException.class)) {
                            UUID jobId = (UUID)jobDataMap.get(NFJobParams.REQUEST_ID.getName());
                            LOGGER.warn(DUPLICATE_JOB_MSG, baseName, jobId.toString());
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }, delayToNextQuarterHour(), QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval(), TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void cancel(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // The request stored by createDetail chooses which executor map to consult.
        QosQueryRequest request = (QosQueryRequest) jobDataMap.get(NFJobParams.REQUEST.getName());
        
        // Requests of neither dashboard type fall through both branches, and nothing is cancelled.
        ScheduledExecutorService schedulerExecutor = null;
        if (request instanceof HomeDashboardQueryRequest) {
            // The executor is removed before cancelling, so a second cancel for the same request
            // finds none and does nothing.
            schedulerExecutor = homeJobSchedulerExecutorMap.remove( (HomeDashboardQueryRequest)request);
            if (schedulerExecutor != null) {
                try {
                    // The Quartz job is cancelled before the executor is shut down. shutdown
                    // accepts no new tasks and does not interrupt a tick that is already running.
                    jobScheduler.cancel(jobDetail);
                    // Reached only if the scheduler cancel succeeds; a SchedulerException skips
                    // the shutdown and is rethrown unchecked.
                    schedulerExecutor.shutdown();
                } catch (SchedulerException e) {
                    throw new RuntimeException(e);
                }
            }
        } else if (request instanceof QosDashboardQueryRequest) {
            // Same removal, cancel and shutdown order for QoS dashboard requests.
            schedulerExecutor = qosJobSchedulerExecutorMap.remove( (QosDashboardQueryRequest)request);
            if (schedulerExecutor != null) {
                try {
                    jobScheduler.cancel(jobDetail);
                    schedulerExecutor.shutdown();
                } catch (SchedulerException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
    /**
     * Milliseconds from now to the next multiple of the interval, counted from the epoch: the
     * interval minus the current remainder. Example with interval 900 and time 2000: the remainder
     * is 200 and the delay 700. Exactly on a boundary the remainder is 0 and the delay is a full
     * interval, never 0.
     */
    private long delayToNextQuarterHour() {
        // The same interval value is used here and as the executor period, so every tick lands on
        // a multiple of it, apart from scheduling drift.
        return QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval() - (System.currentTimeMillis() % QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval());
    }
}
