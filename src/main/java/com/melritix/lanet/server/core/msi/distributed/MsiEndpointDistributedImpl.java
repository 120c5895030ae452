/*
 * Keeps the known MSI endpoints and their performance monitors in memory, saves endpoint changes
 * through MsiConfigHelper, and passes each operation to MsiRestService, picking the remote call by
 * the endpoint's protocol version. Many public operations first acquire the ShutdownSynchronizer,
 * throw IllegalStateException when that fails, and release it again before returning. Changes to
 * endpoints, monitors and thresholds go out to the one registered listener of each kind through
 * the fire methods. Incoming HTTP notifications from endpoints are unmarshalled and turned into
 * endpoint updates, listener events or alerts. Mediatrace runs poll a remote session in a loop
 * that a separate cancel call stops through a shared per-flow flag.
 */
package com.melritix.lanet.server.core.msi.distributed;

import cisco.params.xml.ns.yang.medianet_flows.FlowCreated;
import cisco.params.xml.ns.yang.medianet_flows.FlowDestroyed;
import cisco.params.xml.ns.yang.medianet_flows.FlowUpdated;
import cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorCreated;
import cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorDestroyed;
import cisco.params.xml.ns.yang.medianet_sessions.SessionCreated;
import cisco.params.xml.ns.yang.medianet_sessions.SessionDestroyed;
import cisco.params.xml.ns.yang.medianet_sessions.SessionUpdated;
import cisco.params.xml.ns.yang.medianet_thresholds.Threshold;
import cisco.params.xml.ns.yang.medianet_thresholds.Threshold.Hysteresis;
import cisco.params.xml.ns.yang.medianet_thresholds.Threshold.Range;
import cisco.params.xml.ns.yang.medianet_thresholds.Threshold.SingleEdge;
import cisco.params.xml.ns.yang.mediatrace_endpoint.MediatraceReportReady;
import cisco.params.xml.ns.yang.mediatrace_endpoint.MtReport;
import cisco.params.xml.ns.yang.msi_presence.MsiPresent;

import com.google.common.io.Files;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties.AuthenticationType;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpoint.Version;
import com.melritix.lanet.commons.core.msi.MsiEndpointEvent;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerfmonEvent;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdEvent;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.HostStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint.Session;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.MonitorDescriptor;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.msi.MsiWebServer;
import com.melritix.lanet.server.core.msi.connection.MsiRestService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.xml.bind.JAXBException;
import javax.xml.bind.ValidationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the distributed MSI endpoint service and also serves as the HTTP handler and JAXB
 * validation handler for endpoint notifications, since handle and handleEvent are defined here.
 */
public class MsiEndpointDistributedImpl implements MsiEndpointDistributedService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Pause between two mediatrace session polls, in milliseconds, so a trace is checked about
     * every 10 seconds.
     */
    private static final long MEDIATRACE_POLL_INTERVAL = 10000;

    /**
     * Gate for the public operations: a failed acquire means the service is shut down. Nested
     * calls such as getEndpoints from the fire methods acquire it again while the caller still
     * holds it.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Per-flow running flag for mediatrace polling. The polling loops read it each round and
     * cancelMediaTrace writes false into it. The loop blocks in sleep, so a cancel has to come
     * from another thread, which is why the map is synchronized. Lookups are by the flow object,
     * so a cancel must pass a flow equal to the one being traced.
     */
    private final Map<MsiFlow, Boolean> mediatraceRunningMap;
    /**
     * Monitors per endpoint IP string. getPerformanceMonitors replaces an IP's list, the create
     * methods append to it, and deletePerformanceMonitor removes from it. A missing key means no
     * monitors are known for that IP.
     */
    private final Map<String, List<MsiPerformanceMonitor>> perfmonMap;
    /**
     * Each listener list holds at most one entry, because its setter clears the list before
     * adding.
     */
    private final List<MsiEndpointListener> endpointListeners = new ArrayList<>();
    private final List<MsiPerfmonListener> perfmonListeners = new ArrayList<>();
    private final List<MsiThresholdListener> thresholdListeners = new ArrayList<>();
    /**
     * Copy-on-write, so findEndpoint and the fire methods can iterate while addEndpoint or
     * endpointPresent change the list, and each iteration sees a snapshot. getEndpoints hands this
     * same list to callers.
     */
    private final List<MsiEndpoint> msiEndpoints = new CopyOnWriteArrayList<>();
    /**
     * Base directory for certificate files written by addEndpoint. It is also passed to
     * MsiRestService.
     */
    private final File dataDir;

    private final MsiConfigHelper configHelper;
    private final AlertsManager alertsManager;
    /**
     * Stays null unless the notification port property is set, which is why close checks it.
     */
    private MsiWebServer webServer;
    private final MsiRestService msiRestService;

    /**
     * Builds the REST service with a reference to this instance, then loads the saved endpoints. A
     * store failure is only logged, so the service starts with an empty endpoint list rather than
     * failing. The notification web server starts only when the msi.notification.port property is
     * present. A non-numeric value makes Integer.parseInt throw out of the constructor.
     */
    public MsiEndpointDistributedImpl(PropNodeStore configStore, File dataDir, AlertsManager alertsManager) throws Exception {
        mediatraceRunningMap = Collections.synchronizedMap(new HashMap<>());
        perfmonMap = new HashMap<>();
        configHelper = new MsiConfigHelper(configStore);
        this.alertsManager = alertsManager;
        this.dataDir = dataDir;
        msiRestService = new MsiRestService(dataDir, this);

        try {
            msiEndpoints
                    .addAll(configHelper.loadEndpoints());
        } catch (PropNodeStoreException e) {
            LOGGER.error("Unable to load the MSI endpoints", e);
        }
        // Start web server if necessary
        String port = ApplicationProperties.getProperty("msi.notification.port");
        if (port != null) {
            webServer = new MsiWebServer(this, Integer.parseInt(port));
            webServer.start();
        }

    }

    // ------------------------ Listeners ----------------------------
    @Override
    public void setMsiEndpointListener(MsiEndpointListener listener) {
        // Clearing first keeps a single listener, and the immediate fire gives the new listener
        // the current endpoint list without waiting for a change.
        endpointListeners.clear();
        endpointListeners.add(listener);
        fireEndpointUpdatedEvent(); // Guarantee that the listener receives the initial state
    }

    @Override
    public void setMsiPerfmonListener(MsiPerfmonListener listener) {
        // Unlike the endpoint listener, this one gets no initial event. It hears only later
        // monitor changes.
        perfmonListeners.clear();
        perfmonListeners.add(listener);
    }

    @Override
    public void setMsiThresholdListener(MsiThresholdListener listener) {
        // Also replaces any previous threshold listener, and no initial event is sent.
        thresholdListeners.clear();
        thresholdListeners.add(listener);
    }

    // --------------------------- Methods ---------------------------
    @Override
    public List<MsiEndpoint> getEndpoints(NodeId nodeId) {
        // The node id is ignored. Every caller gets the same internal list, so later adds and
        // removes show up in it. Callers that iterate see a snapshot taken when their iteration
        // starts.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("MsiEndpointService is shut down.");
        }

        try {
            return msiEndpoints;
        } finally {
            shutdown.release();
        }
    }

    @Override
    public List<MsiPerformanceMonitor> getMonitors(String ip, NodeId nodeId) {
        // Reads the per-IP cache directly, without the shutdown gate. It returns null for an IP
        // that has no entry and returns the cached list itself, not a copy.
        return perfmonMap.get(ip);
    }

    @Override
    public void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authenticationProperties, byte[] certificate, NodeId nodeId, String nodeName) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("MsiEndpointService is shut down.");
        }

        // Holds the entry that matched both IP and node id, so its monitored flag and detected
        // version carry over to the replacement.
        MsiEndpoint removedEndpoint;
        // check to see if endpoint already exists, if so then remove it, get it's monitor
        try {
            // Removing before adding means a repeated add for the same IP and node replaces the
            // entry instead of duplicating it. The same IP under a different node id is kept as a
            // separate entry.
            removedEndpoint = checkAndRemoveEndpoint(ip, nodeId);
            if (removedEndpoint == null) {
                // If this is a new endpoint, then we can add with default settings,
                msiEndpoints.add(new MsiEndpoint(ip, port, alias, authenticationProperties, MsiEndpoint.Version.UNKNOWN, nodeId, nodeName));
            } else {
                // else, the endpoint previously existed and we can add it
                // with it's previous monitor status
                msiEndpoints.add(new MsiEndpoint(ip, port, alias, removedEndpoint.isMonitored(), authenticationProperties, removedEndpoint.getVersion(), nodeId, nodeName));
            }

            // The certificate path is appended to the data directory path as a plain string with
            // no separator added. For example, "/data" plus "/certs/a.pem" gives
            // "/data/certs/a.pem", so the stored path has to begin with a separator. Any other
            // authentication type, or a null certificate, writes nothing.
            if (authenticationProperties.getAuthenticationType() == AuthenticationType.CERTIFICATE && certificate != null) {
                File file = new File(dataDir.getAbsolutePath() + authenticationProperties.getCertificatePath());
                // Creates the missing parent folders so Guava's Files.write can create the file.
                file.getParentFile().mkdirs();
                Files.write(certificate, file);
            }

            try {
                // Saves the whole endpoint list, not only the added entry. If the certificate
                // write throws IOException, this save is skipped even though the new entry is
                // already in memory.
                configHelper.save(msiEndpoints);
            } catch (PropNodeStoreException e) {
                LOGGER.error("Unable to store the MSI configuration file while adding an endpoint", e);
            }
        } catch (IOException e) {
            LOGGER.error("Unable to write certificate to disk", e);
        } finally {
            // Fires while the shutdown acquisition is still held, because fireEndpointUpdatedEvent
            // calls getEndpoints, which acquires again. Listeners are notified even when saving or
            // the certificate write failed.
            fireEndpointUpdatedEvent();
            shutdown.release();
        }

    }

    @Override
    public void removeEndpoint(String ip, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("MsiEndpointService is shut down.");
        }

        try {
            // A missing IP and node pair removes nothing, but the list is still saved and the
            // listener still notified.
            checkAndRemoveEndpoint(ip, nodeId);
            try {
                configHelper.save(msiEndpoints);
            } catch (PropNodeStoreException e) {
                LOGGER.error("Unable to store the MSI configuration file while removing an endpoint");
            }
        } finally {
            fireEndpointUpdatedEvent();
            shutdown.release();
        }

    }

    @Override
    public boolean ping(String ip, NodeId nodeId) {
        // Only checks that the service is open. The gate is released before the network call, so
        // the ping itself runs outside it.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        shutdown.release();

        try {
            // An IOException from the endpoint counts as unreachable and gives false rather than
            // an exception.
            return msiRestService.ping(ip);
        } catch (IOException e) {
            LOGGER.error("Unable to read MSI html response: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public List<MsiFlow> getFlows(String ip, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        // An IP with no registered endpoint yields an empty list, not null and not an error.
        MsiEndpoint endpoint = findEndpoint(ip);
        if (endpoint == null) {
            shutdown.release();
            return new ArrayList<>();
        }

        // The version is checked again after this call, so the branch below follows whatever
        // version the endpoint reports once the modules query has run. A failed query leaves it
        // UNKNOWN, which ends in an empty list.
        if (endpoint.getVersion() == MsiEndpoint.Version.UNKNOWN) {
            try {
                msiRestService.getModulesAndVersion(endpoint);
            } catch (JAXBException | IOException e) {
                LOGGER.error("Unable to get version updated", e);
            }
        }

        // Version 3.1 endpoints use the getFlows3_1 call, and MSI_4_0 endpoints use the
        // getFlows3_3 call.
        if (endpoint.getVersion() == MsiEndpoint.Version.MSI_3_1) {
            shutdown.release();
            return msiRestService.getFlows3_1(endpoint);
        } else if (endpoint.getVersion() == MsiEndpoint.Version.MSI_4_0) {
            shutdown.release();
            return msiRestService.getFlows3_3(endpoint);
        } else {
            shutdown.release();
            return new ArrayList<>();
        }

    }

    @Override
    public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int duration, boolean isReverse, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        // Start of the duration timeout that the loop checks below.
        long startTime = System.currentTimeMillis();
        MsiEndpoint endpoint = findEndpoint(ip);
        // An IP that is not registered gets a throwaway endpoint with port -1, certificate
        // authentication, UNKNOWN version and a random node id. It is used only for this call and
        // never added to the endpoint list.
        if (endpoint == null) {
            endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
        }

        // Marks the flow as running before the session is created, so a cancelMediaTrace during
        // the setup calls already sets the flag the loop reads.
        mediatraceRunningMap.put(flow, true);

        long mediaTraceSessionIndex = msiRestService.createMediaTrace(endpoint, flow, duration, isReverse);
        Session mediatraceSession = msiRestService.getMediatraceSession(endpoint, mediaTraceSessionIndex);

        // A session that cannot be read back right after creation is treated as an invalid flow.
        // Its running flag is removed here, while the later exits leave the flag in the map.
        if (mediatraceSession == null) {
            shutdown.release();
            mediatraceRunningMap.remove(flow);

            return MediatraceManagerResult.newErrorResult("Error Creating Session: Invalid flow.  Flow may no longer exist or not be mediatrace capable.");
        }

        // start polling
        MediatraceModel mediaTraceReport = null;
        while (mediaTraceReport == null || mediaTraceReport.getHopData().isEmpty()) {
            // cancelMediaTrace sets this flag to false, and the loop sees it on its next round, at
            // most one poll interval later.
            if (!mediatraceRunningMap.get(flow)) {
                shutdown.release();
                return MediatraceManagerResult.newCancelledResult();
            }

            mediatraceSession = msiRestService.getMediatraceSession(endpoint, mediaTraceSessionIndex);
            if (mediatraceSession == null) { // session ended
                shutdown.release();
                return MediatraceManagerResult.newErrorResult("Session no longer exists");
            }
            // if session has a report link yet
            if (!mediatraceSession.getMtReportLink().isEmpty()) {
                mediaTraceReport = msiRestService.getMediaTraceReport(endpoint, mediaTraceSessionIndex, mediatraceSession.getMtReportLink().get(mediatraceSession.getMtReportLink().size() - 1).getHref(), flow.getIpProtocol());

                // Any non-null report ends the run with a valid result, even before its hop data
                // is filled in.
                if (mediatraceSession != null && mediaTraceSessionIndex > 0 && mediaTraceReport != null) {

                    shutdown.release();
                    return MediatraceManagerResult.newValidResult(mediaTraceReport);
                }
            }

            // poll for duration - if it takes too long
            if (System.currentTimeMillis() - startTime > duration * 1000) {
                shutdown.release();
                return MediatraceManagerResult.newErrorResult("No hops discoverd in TTL");
            }

            // wait to poll again
            try {
                Thread.sleep(MEDIATRACE_POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error("Thread interrupted while waiting for next poll");
                // Restores the interrupt status before returning, so the calling code can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt();
                shutdown.release();
                return MediatraceManagerResult.newCancelledResult();
            }
        }

        shutdown.release();
        return MediatraceManagerResult.newErrorResult("No hops discoverd in TTL");
    }

    @Override
    public MediatraceManagerResult refreshMediaTrace(String ip, long sessionIndex, MsiFlow flow, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        MsiEndpoint endpoint = findEndpoint(ip);
        if (endpoint == null) {
            endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
        }

        Session mediatraceSession = msiRestService.getMediatraceSession(endpoint, sessionIndex);

        // The running flag is set after the first session read. A missing session removes it again
        // below.
        mediatraceRunningMap.put(flow, true);
        if (mediatraceSession == null) {
            shutdown.release();
            mediatraceRunningMap.remove(flow);
            return MediatraceManagerResult.newErrorResult("Error Creating Session: Invalid flow.  Flow may no longer exist or not be mediatrace capable.");
        }

        // start polling
        MediatraceModel mediaTraceReport = null;
        while (mediaTraceReport == null || mediaTraceReport.getHopData().isEmpty()) {
            // check to see if mediatrace has been cancelled
            if (!mediatraceRunningMap.get(flow)) {
                shutdown.release();
                return MediatraceManagerResult.newCancelledResult();
            }

            mediatraceSession = msiRestService.getMediatraceSession(endpoint, sessionIndex);
            if (mediatraceSession == null) { // session ended
                shutdown.release();
                return MediatraceManagerResult.newErrorResult("Session no longer exists");
            }

            // if session has a report link yet
            if (!mediatraceSession.getMtReportLink().isEmpty()) {
                mediaTraceReport = msiRestService.getMediaTraceReport(endpoint, sessionIndex, mediatraceSession.getMtReportLink().get(mediatraceSession.getMtReportLink().size() - 1).getHref(), flow.getIpProtocol());
                // Any non-null report leaves the loop and is returned as valid, even if its hop
                // list is empty.
                if (mediaTraceReport != null) {
                    break;
                }
            }

            // wait to poll again
            try {
                Thread.sleep(MEDIATRACE_POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error("Thread interrupted while waiting for next poll");
                Thread.currentThread().interrupt();
                shutdown.release();
                return MediatraceManagerResult.newCancelledResult();
            }
        }

        shutdown.release();
        return MediatraceManagerResult.newValidResult(mediaTraceReport);

    }

    @Override
    public List<MsiPerformanceMonitor> getPerformanceMonitors(String ip, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        MsiEndpoint endpoint = findEndpoint(ip);
        if (endpoint == null) {
            shutdown.release();
            return null;
        }

        // Same version refresh as getFlows. If the version stays UNKNOWN, each descriptor below is
        // null and every id is skipped.
        if (endpoint.getVersion() == MsiEndpoint.Version.UNKNOWN) {
            try {
                msiRestService.getModulesAndVersion(endpoint);
            } catch (JAXBException | IOException e) {
                LOGGER.error("Unable to get version updated", e);
            }
        }

        List<BigInteger> performanceMonitorIds = msiRestService.getPerformanceMonitors(endpoint);
        List<MsiPerformanceMonitor> performanceMonitors = new ArrayList<>();
        if (performanceMonitorIds == null) {
            shutdown.release();
            return null;
        }

        // The cached list is read and then immediately replaced by a new list, so monitors the
        // endpoint no longer reports drop out of the cache when it is stored again.
        List<MsiPerformanceMonitor> list = perfmonMap.get(ip);

        list = new ArrayList<>();

        for (BigInteger id : performanceMonitorIds) {
            try {
                MonitorDescriptor monitorDescriptor = null;
                // Stays empty for 3.1 endpoints, so flow monitors built from 3.1 descriptors carry
                // an empty flow id.
                String flowId = "";
                if (endpoint.getVersion() == MsiEndpoint.Version.MSI_3_1) {
                    monitorDescriptor = msiRestService.getMonitorDescriptor(endpoint, id);
                } else if (endpoint.getVersion() == MsiEndpoint.Version.MSI_4_0) {
                    // Copies the 4.0 descriptor into the 3.1-style MonitorDescriptor, so the code
                    // after this branch handles both versions the same way.
                    cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorDescriptor monitorDescriptor3_3 = msiRestService.getMonitorDescriptor3_3(endpoint, id);
                    monitorDescriptor = new MonitorDescriptor();
                    // Only flow monitors have a flow id. For those, the addresses, ports and
                    // protocol come from a separate flow lookup. A flow stats type of "tcp" maps
                    // to TCP, and any other value maps to RTP.
                    if (monitorDescriptor3_3.getFlowId() != null) {
                        flowId = Long.toString(monitorDescriptor3_3.getFlowId().longValue());
                        MsiFlow flow = msiRestService.getFlow3_3(endpoint, flowId);
                        monitorDescriptor.setDestinationIp(flow.getDestinationIp());
                        monitorDescriptor.setSourceIp(flow.getSourceIp());
                        monitorDescriptor.setDestinationPort(flow.getDstPort());
                        monitorDescriptor.setSourcePort(flow.getSrcPort());
                        monitorDescriptor.setIpProtocol(flow.getIpProtocol());
                        monitorDescriptor.setFlowStatsType(monitorDescriptor3_3.getFlowStatsType().equals("tcp") ? FlowStatsType.TCP : FlowStatsType.RTP);
                    }
                    HostStatsType statsType = null;
                    // Of the host stats types, only NETWORK_STATISTICS is carried over. Anything
                    // else leaves the type null, and the monitor is then handled as a flow monitor
                    // below.
                    if (HostStatsType.NETWORK_STATISTICS.value().equals(monitorDescriptor3_3.getHostStatsType())) {
                        statsType = HostStatsType.NETWORK_STATISTICS;
                    }
                    monitorDescriptor.setHostStatsType(statsType);
                    monitorDescriptor.setMonitorInterval(monitorDescriptor3_3.getMonitorInterval());
                }
                if (monitorDescriptor == null) {
                    continue;
                }

                // if the flow has a hoststatstype, it is a host perfmon
                if (monitorDescriptor.getHostStatsType() != null && monitorDescriptor.getHostStatsType() == HostStatsType.NETWORK_STATISTICS) {
                    boolean exists = false;
                    // Skips an id that is already in the list, so duplicate ids from the endpoint
                    // add only one monitor.
                    for (MsiPerformanceMonitor monitor : list) {
                        if (monitor.getEndpointIp().equals(ip) && monitor.getPerfmonId().equals(id)) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        // The monitor interval string is parsed with Integer.parseInt, so it has
                        // to be a plain decimal number such as "60".
                        list.add(new MsiPerformanceMonitor(endpoint, id, Integer.parseInt(monitorDescriptor.getMonitorInterval())));
                    }
                } else {
                    MsiFlow flow = new MsiFlow(flowId, monitorDescriptor.getSourceIp(), monitorDescriptor.getDestinationIp(),
                            monitorDescriptor.getSourcePort(), monitorDescriptor.getDestinationPort(), monitorDescriptor.getIpProtocol());

                    boolean exists = false;
                    for (MsiPerformanceMonitor monitor : list) {
                        if (monitor.getEndpointIp().equals(ip) && monitor.getPerfmonId().equals(id)) {
                            exists = true;
                        }
                    }

                    if (!exists) {
                        list.add(new MsiPerformanceMonitor(endpoint, id, Integer.parseInt(monitorDescriptor.getMonitorInterval()),
                                monitorDescriptor.getFlowStatsType(), flow));
                    }
                }
            } catch (JAXBException | IOException e) {
                // A descriptor that cannot be read skips only that id. The remaining ids are still
                // processed.
                LOGGER.error("Unable to get monitor description for ip/id: " + ip + "/" + id, e);
            }

        }

        // The map write comes before the release, so the cache is replaced while the gate is held.
        perfmonMap.put(ip, list);
        shutdown.release();

        // Copying into a new list means callers can change the returned list without touching the
        // cached one.
        performanceMonitors.addAll(list);
        return performanceMonitors;
    }

    @Override
    public BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType type, int interval, NodeId nodeId) {

        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        // -1 is the "not created" result returned to callers and compared against below.
        BigInteger perfMonId = new BigInteger("-1");

        try {
            MsiEndpoint endpoint = findEndpoint(ip);

            // An unregistered IP gets a placeholder endpoint with UNKNOWN version. That falls to
            // the default case, so no monitor is created for it.
            if (endpoint == null) {
                endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
            }

            switch (endpoint.getVersion()) {
                case MSI_3_1:
                    perfMonId = msiRestService.createPerfMonMonitor3_1(endpoint, flow, interval, type);
                    break;
                case MSI_4_0:
                    perfMonId = msiRestService.createPerfMonMonitor4_0(endpoint, flow, interval, type);
                    break;
                default:
                    perfMonId = new BigInteger("-1");
                    break;
            }

            // This early return skips the listener events, since nothing changed.
            if (perfMonId.equals(new BigInteger("-1"))) { // no valid version
                shutdown.release();
                return perfMonId;
            }

            // Creates the IP's list on the first monitor, so createMonitorEvent can read
            // perfmonMap.get(ip) without getting null.
            List<MsiPerformanceMonitor> list = perfmonMap.get(ip);
            if (list == null) {
                list = new ArrayList<>();
                perfmonMap.put(ip, list);
            }
            list.add(new MsiPerformanceMonitor(endpoint, perfMonId, interval, type, flow));
            // Marks every endpoint with this IP as monitored and saves the endpoint list.
            createMonitorEvent(ip, list);
        } catch (JAXBException e) {
            LOGGER.error("Unable to parse create monitor response: " + ip);
        }

        // These events also fire after a JAXBException, even though the returned id is then still
        // -1.
        firePerfmonUpdatedEvent(ip);
        fireEndpointUpdatedEvent();
        shutdown.release();
        return perfMonId;
    }

    @Override
    public BigInteger createHostPerformanceMonitor(String ip, int interval, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        BigInteger perfMonId = new BigInteger("-1");
        try {

            MsiEndpoint endpoint = findEndpoint(ip);

            if (endpoint == null) {
                endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
            }

            switch (endpoint.getVersion()) {
                case MSI_3_1:
                    // For MSI_4_0 endpoints the host monitor is created with the
                    // createHostPerfMonMonitor3_3 call.
                    perfMonId = msiRestService.createHostPerfMonMonitor3_1(endpoint, interval);
                    break;
                case MSI_4_0:
                    perfMonId = msiRestService.createHostPerfMonMonitor3_3(endpoint, interval);
                    break;
                default:
                    perfMonId = new BigInteger("-1");
                    break;
            }

            if (perfMonId.equals(new BigInteger("-1"))) { // no valid version
                shutdown.release();
                return perfMonId;
            }

            List<MsiPerformanceMonitor> list = perfmonMap.get(ip);
            if (list == null) {
                list = new ArrayList<>();
                perfmonMap.put(ip, list);
            }
            // The entry is built with the three-argument constructor, the same one
            // getPerformanceMonitors uses for host monitors.
            list.add(new MsiPerformanceMonitor(endpoint, perfMonId, interval));
            createMonitorEvent(ip, list);
        } catch (JAXBException e) {
            LOGGER.error("Unable to parse create monitor request: " + ip);
        }
        firePerfmonUpdatedEvent(ip);
        fireEndpointUpdatedEvent();
        shutdown.release();
        return perfMonId;
    }

    @Override
    public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, MsiThreshold threshold) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {

            BigInteger thresholdId = msiRestService.createThresholdCondition(endpoint, perfMon, threshold);

            // -1 from the REST call means the endpoint refused or did not return an id.
            if (thresholdId.equals(new BigInteger("-1"))) {
                // The finally block still releases the gate on this early return.
                return "Unable to create threshold condition";
            }

            // getThresholds acquires the gate again while this method still holds it, then reads
            // the current list from the endpoint.
            List<MsiThreshold> thresholds = getThresholds(endpoint, perfMon);
            fireThresholdUpdatedEvent(thresholds, perfMon.getPerfmonId());
        } catch (IOException e) {
            LOGGER.error("Unable to create threshold condition", e);
            return "Unable to create threshold condition";
        } finally {
            shutdown.release();
        }

        return "";
    }

    @Override
    public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, BigInteger id) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            msiRestService.deleteThresholdCondition(endpoint, id);

            List<MsiThreshold> thresholds = getThresholds(endpoint, perfMon);
            fireThresholdUpdatedEvent(thresholds, perfMon.getPerfmonId());
        } catch (IOException e) {
            LOGGER.error("Unable to delete threshold condition id: " + id, e);
        }

        shutdown.release();
    }

    @Override
    public void deletePerformanceMonitor(String ip, BigInteger perfmonId, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        try {

            MsiEndpoint endpoint = findEndpoint(ip);

            if (endpoint == null) {
                endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
            }

            switch (endpoint.getVersion()) {
                case MSI_3_1:
                    msiRestService.deletePerfMonMonitor3_1(endpoint, perfmonId);
                    break;
                case MSI_4_0:
                    msiRestService.deletePerfMonMonitor3_3(endpoint, perfmonId);
                    break;
                default:
                    break;
            }

            List<MsiPerformanceMonitor> list = perfmonMap.get(ip);
            // See if monitor exists
            if (list == null) {
                shutdown.release();
                return;
            }

            // Find the monitor to delete
            int deleteMe = -1;
            // The loop does not stop at the first match, so if the same id appears more than once,
            // the last one is removed.
            for (int i = 0; i < list.size(); i++) {
                MsiPerformanceMonitor mon = list.get(i);
                if (mon.getEndpointIp().equals(ip) && mon.getPerfmonId().equals(perfmonId)) {
                    deleteMe = i;
                }
            }

            // Delete the monitored object
            if (deleteMe >= 0) {
                MsiPerformanceMonitor monitor = list.remove(deleteMe);
            }

            // If this removal empties the IP's list, every endpoint with that IP is marked
            // unmonitored. The endpoint list is saved either way.
            deleteMonitorEvent(ip, list);
        } catch (JAXBException e) {
            LOGGER.error("Failed to create perfmon delete request: " + ip);
        }

        firePerfmonUpdatedEvent(ip);
        fireEndpointUpdatedEvent();
        shutdown.release();
    }

    @Override
    public List<Long> getReportIds(String ip, BigInteger perfmonId, NodeId nodeId
    ) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        List<Long> performanceMonitorReports = new ArrayList<>();
        try {

            MsiEndpoint endpoint = findEndpoint(ip);

            if (endpoint == null) {
                endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
            }

            performanceMonitorReports.addAll(msiRestService.getPerformanceMonitorReports(endpoint, perfmonId));
        } catch (IOException | JAXBException e) {
            LOGGER.error("Unable to parse report ids (ip/monId): " + ip + "/" + perfmonId);
        }

        shutdown.release();
        return performanceMonitorReports;
    }

    @Override
    public MsiPerformanceMonitorReportResult getReports(String ip, BigInteger perfmonId, int numResults, NodeId nodeId) {
        MsiPerformanceMonitorReportResult result = new MsiPerformanceMonitorReportResult();
        List<ReportElement> reports = new ArrayList<>();
        List<cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement> reports4_0 = new ArrayList<>();
        List<Long> reportIds = getReportIds(ip, perfmonId, nodeId);
        // Clamps the request to the number of available ids. A numResults of zero or less reads
        // nothing.
        if (reportIds.size() < numResults) {
            numResults = reportIds.size();
        }
        // Takes the first numResults ids and reads them backwards. With ids [5, 6, 7, 8] and
        // numResults 2, report 6 is added before report 5.
        for (int i = numResults - 1; i >= 0; i--) {
            MsiPerformanceMonitorReportResult report = getReport(ip, perfmonId, reportIds.get(i), nodeId);
            if (report != null) {
                // Each report contributes both its version 3 and version 4 results, so a result
                // from either protocol version ends up in the matching list.
                reports.addAll(report.getVersion3Results());
                reports4_0.addAll(report.getVersion4Results());
            }
        }
        result.setVersion3Results(reports);
        result.setVersion4Results(reports4_0);
        return result;
    }

    @Override
    public MsiPerformanceMonitorReportResult getReport(String ip, BigInteger perfmonId, long reportId, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        // On a failed request this empty result is returned instead of null.
        MsiPerformanceMonitorReportResult performanceMonitorReport = new MsiPerformanceMonitorReportResult();
        try {

            MsiEndpoint endpoint = findEndpoint(ip);
            if (endpoint == null) {
                endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
            }
            performanceMonitorReport = msiRestService.getPerformanceMonitorReport(endpoint, perfmonId, reportId);
        } catch (JAXBException | IOException e) {
            LOGGER.error("Failed to create perfmon report request (ip/perfmonId/reportId) : " + ip + "/" + perfmonId + "/" + reportId);
        }

        shutdown.release();
        return performanceMonitorReport;
    }

    @Override
    public void editPerfMonSettings(MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings, NodeId nodeId) {
        // The monitor is removed and added back, so the updated entry moves to the end of the IP's
        // list. This assumes the IP already has a list in perfmonMap.
        List<MsiPerformanceMonitor> list = perfmonMap.get(monitor.getEndpointIp());
        list.remove(monitor);
        monitor.setSettings(settings);
        list.add(monitor);
    }

    @Override
    public List<String> getSupportedModules(String ip, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        List<String> moduleDescriptions = new ArrayList<>();
        try {
            MsiEndpoint endpoint = findEndpoint(ip);

            if (endpoint == null) {
                endpoint = new MsiEndpoint(ip, -1, "", new MsiAuthenticationProperties(ip, "", "", AuthenticationType.CERTIFICATE), Version.UNKNOWN, new NodeId(UUID.randomUUID()), "Unknown");
            }

            moduleDescriptions = msiRestService.getModulesAndVersion(endpoint);
        } catch (JAXBException | IOException e) {
            LOGGER.error("Failed to get modules for ip: " + ip);
        } finally {
            shutdown.release();
        }
        return moduleDescriptions;
    }

    @Override
    public void cancelMediaTrace(MsiFlow flow, NodeId nodeId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            // Only sets the flag. The polling loop of the matching trace sees it on its next round
            // and returns a cancelled result.
            mediatraceRunningMap.put(flow, false);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        // The monitor's threshold list comes straight from the endpoint and is not cached.
        List<MsiThreshold> thresholds = msiRestService.getThresholds(endpoint, perfMon);
        shutdown.release();
        return thresholds;
    }

    @Override
    public void subscribe(MsiEndpoint endpoint) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        MsiEndpoint realEndpoint = findEndpoint(endpoint.getIp());

        if (realEndpoint != null && realEndpoint.getVersion() == Version.MSI_4_0) {
            // A failed subscribe sets the flag to false, but the endpoint listener is still
            // notified below.
            realEndpoint.setIsSubscribed(msiRestService.subscribeAll(realEndpoint));
        }

        fireEndpointUpdatedEvent();
        shutdown.release();
    }

    @Override
    public void unSubscribe(MsiEndpoint endpoint) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        MsiEndpoint realEndpoint = findEndpoint(endpoint.getIp());

        if (realEndpoint != null && realEndpoint.getVersion() == Version.MSI_4_0) {
            // The flag is cleared only when the endpoint confirms the unsubscribe. Otherwise the
            // endpoint stays marked as subscribed.
            if (msiRestService.unsubscribeAll(realEndpoint)) {
                realEndpoint.setIsSubscribed(false);
            }
        }

        fireEndpointUpdatedEvent();
        shutdown.release();
    }

    @Override
    public void handle(HttpExchange he) throws IOException {
        if (he instanceof HttpsExchange) {
            HttpsExchange hes = (HttpsExchange) he;
            SSLSession ses = hes.getSSLSession();
            try {
                // The peer certificates are only counted and logged. An unverified peer is
                // accepted and handled the same way.
                Certificate[] certs = ses.getPeerCertificates();
                LOGGER.info("Number of certs: " + certs.length);
            } catch (SSLPeerUnverifiedException e) {
                // peer presented no certificates
            }
        }
        LOGGER.info("Remote Address is: " + he.getRemoteAddress());
        LOGGER.info("Operation is: " + he.getRequestMethod());
        String ip = he.getRemoteAddress().getAddress().getHostAddress();

        String res = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<rpc-response>"
                + "OK"
                + "</rpc-response>";

        // A HEAD request gets a 200 with length -1, which tells HttpExchange that no body follows.
        // Nothing is unmarshalled.
        if (he.getRequestMethod().equalsIgnoreCase("HEAD")) {
            he.sendResponseHeaders(200, -1);
            return;
        }

        Object o;

        try (InputStream is = he.getRequestBody()) {
            // Unmarshalling happens before the reply is sent, so an exception here ends the
            // request without the OK response.
            o = msiRestService.unmarshalStream(is);
        }

        // The reply is plain ASCII, so its character count equals its byte length, as
        // sendResponseHeaders needs.
        he.sendResponseHeaders(200, res.length());
        try (PrintWriter out = new PrintWriter(he.getResponseBody())) {
            out.print(res);
        }

        // The exchange is closed before the notification is processed, so the sender does not wait
        // on follow-up REST calls or alert generation.
        he.close();

        if (o instanceof MsiPresent) {

            MsiPresent notif = (MsiPresent) o;
            notif.getPlatform().getHardwareDescription();

            String msiVersion = notif.getMsiVersion();

            // Uses the first address of the first management interface in the presence notice as
            // the endpoint's IP.
            InetAddress ipAddress = InetAddress.getByName(notif.getManagementAddresses().getInterface().get(0).getIpAddress().get(0));

            Version version = Version.MSI_3_1;

            // The version is chosen by prefix, so "3.1.2" maps to MSI_3_1, "4.0" to MSI_4_0, and
            // anything else to UNKNOWN.
            if (msiVersion.startsWith("3.1")) {
                version = Version.MSI_3_1;
            } else if (msiVersion.startsWith("4.0")) {
                version = Version.MSI_4_0;
            } else {
                version = Version.UNKNOWN;
            }

            // The resolved host name becomes the alias. The endpoint gets certificate
            // authentication with empty credentials and a random node id.
            MsiEndpoint d = new MsiEndpoint(ipAddress.getHostAddress(), notif.getManagementAddresses().getPort(), ipAddress.getHostName(), new MsiAuthenticationProperties(ipAddress.getHostAddress(), "", "", AuthenticationType.CERTIFICATE), version, new NodeId(UUID.randomUUID()), "Unknown");
            endpointPresent(d);
        } else if (o instanceof FlowCreated) {
            FlowCreated notif = (FlowCreated) o;
            String flowId = notif.getFlowId().toString();
            String sourceIp = notif.getFlowDescriptor().getSourceIp();
            int sourcePort = notif.getFlowDescriptor().getSourcePort();
            String destinationIp = notif.getFlowDescriptor().getDestinationIp();
            notif.getFlowDescriptor().getDestinationPort();
            int destinationPort = notif.getFlowDescriptor().getDestinationPort();
            IpProtocol protocol = null;

            // Any protocol other than TCP is treated as UDP.
            if (cisco.params.xml.ns.yang.medianet_base.IpProtocol.TCP == notif.getFlowDescriptor().getIpProtocol()) {
                protocol = IpProtocol.TCP;
            } else {
                protocol = IpProtocol.UDP;
            }

            MsiFlow f = new MsiFlow(flowId, sourceIp, destinationIp, sourcePort, destinationPort, protocol);
            flowCreated(f);
        } else if (o instanceof FlowDestroyed) {
            FlowDestroyed notif = (FlowDestroyed) o;
            String flowId = notif.getFlowId().toString();
            String sourceIp = notif.getFlowDescriptor().getSourceIp();
            int sourcePort = notif.getFlowDescriptor().getSourcePort();
            String destinationIp = notif.getFlowDescriptor().getDestinationIp();
            notif.getFlowDescriptor().getDestinationPort();
            int destinationPort = notif.getFlowDescriptor().getDestinationPort();
            IpProtocol protocol = null;

            if (cisco.params.xml.ns.yang.medianet_base.IpProtocol.TCP == notif.getFlowDescriptor().getIpProtocol()) {
                protocol = IpProtocol.TCP;
            } else {
                protocol = IpProtocol.UDP;
            }

            MsiFlow f = new MsiFlow(flowId, sourceIp, destinationIp, sourcePort, destinationPort, protocol);
            flowDestroyed(f);
        }
        // This check starts a new if chain. The types tested in both chains differ, so at most one
        // branch acts on each notification.
        if (o instanceof FlowUpdated) {
            FlowUpdated notif = (FlowUpdated) o;
            String flowId = notif.getFlowId().toString();
            String sourceIp = notif.getFlowDescriptor().getSourceIp();
            int sourcePort = notif.getFlowDescriptor().getSourcePort();
            String destinationIp = notif.getFlowDescriptor().getDestinationIp();
            notif.getFlowDescriptor().getDestinationPort();
            int destinationPort = notif.getFlowDescriptor().getDestinationPort();
            IpProtocol protocol = null;

            if (cisco.params.xml.ns.yang.medianet_base.IpProtocol.TCP == notif.getFlowDescriptor().getIpProtocol()) {
                protocol = IpProtocol.TCP;
            } else {
                protocol = IpProtocol.UDP;
            }

            MsiFlow f = new MsiFlow(flowId, sourceIp, destinationIp, sourcePort, destinationPort, protocol);
            flowUpdated(f);
        } else if (o instanceof SessionCreated) {
            SessionCreated created = (SessionCreated) o;
        } else if (o instanceof SessionDestroyed) {
            SessionDestroyed destroyed = (SessionDestroyed) o;
        } else if (o instanceof SessionUpdated) {
            SessionUpdated updated = (SessionUpdated) o;
        } else if (o instanceof MonitorCreated) {
            MonitorCreated notif = (MonitorCreated) o;
            BigInteger id = notif.getMonitorId();
            int interval = Integer.parseInt(notif.getMonitorDescriptor().getMonitorInterval());

            FlowStatsType type = null;
            // A host monitor has no flow stats type, so type stays null. Otherwise "tcp" maps to
            // TCP and any other value maps to RTP.
            if (notif.getMonitorDescriptor().getHostStatsType() != null) {
                type = null;
            } else if (notif.getMonitorDescriptor().getFlowStatsType().equals("tcp")) {
                type = FlowStatsType.TCP;
            } else {
                type = FlowStatsType.RTP;
            }

            MsiFlow flow = notif.getMonitorDescriptor().getFlowId() != null ? new MsiFlow(notif.getMonitorDescriptor().getFlowId().toString()) : null;

            // The monitor is built from the sender's IP and is assumed to be MSI_4_0. It is passed
            // to monitorCreated only to name the IP whose listeners are notified, and is not added
            // to perfmonMap.
            MsiPerformanceMonitor m = new MsiPerformanceMonitor(ip, Version.MSI_4_0, id, interval, type, flow);
            monitorCreated(m);
        } else if (o instanceof MonitorDestroyed) {
            MonitorDestroyed notif = (MonitorDestroyed) o;
            BigInteger id = notif.getMonitorId();
            MsiFlow flow = notif.getFlowId() != null ? new MsiFlow(notif.getFlowId().toString()) : null;

            // Interval 0 and a null type are fine here, since monitorDestroyed uses only the
            // endpoint IP.
            MsiPerformanceMonitor m = new MsiPerformanceMonitor(ip, Version.MSI_4_0, id, 0, null, flow);
            monitorDestroyed(m);
        } else if (o instanceof Threshold) {
            Threshold notif = (Threshold) o;
            // Alerts are raised only when an AlertsManager was given to the constructor. Otherwise
            // threshold notifications are dropped.
            if (alertsManager != null) {
                String id = notif.getThresholdId().toString();
                String status = notif.getStatus();
                String value = notif.getValue().toString();
                String type = "Unknown";
                String variable = notif.getVariable();
                IpAddress ipAddress = null;

                try {
                    // The alert's address is the sender's socket address, not a value from the
                    // notification.
                    ipAddress = IpAddress.parse(ip);
                } catch (ParseException e) {
                    LOGGER.error("Unable to parse ip", e);
                }

                String parameters = "";

                Hysteresis hysteresis = notif.getHysteresis();
                SingleEdge singleEdge = notif.getSingleEdge();
                Range range = notif.getRange();

                // The first non-null threshold shape sets type and parameters. A hysteresis with
                // clearing value 10 and threshold value 50 gives "[10/50]". With none of the three
                // present, type stays "Unknown" and parameters stay empty.
                if (hysteresis != null) {
                    type = "Hysteresis";
                    parameters = "[" + hysteresis.getClearingVal().longValue() + "/" + hysteresis.getThresholdVal().longValue() + "]";
                } else if (singleEdge != null) {
                    type = "Single Edge";
                    parameters = "[" + singleEdge.getThresholdVal() + "/" + singleEdge.getDirection() + "]";
                } else if (range != null) {
                    type = "Range";
                    parameters = "[" + range.getLowVal() + "/" + range.getHighVal() + "]";
                }

                // find direction
                AlertDirection direction = AlertDirection.NONE;
                // Only the status "triggered" raises an UP alert. Every other status raises DOWN.
                if (status.equals("triggered")) {
                    direction = AlertDirection.UP;
                } else {
                    direction = AlertDirection.DOWN;
                }

                DataRecord alertRecord = AlertFlexRecordHelper.generateMsiRecord(direction, id, ipAddress.format(),
                        type, variable, parameters, value);
                // The same values go into the alert's flex record and its argument array, in the
                // order id, address, type, variable, parameters, value.
                alertsManager.generateAlert(new AlertDataImpl(Triggers.MSI_THRESHOLD_ALERT.getId(), direction, alertRecord, new Object[]{id, ipAddress, type, variable, parameters, value}));
            }

        } else if (o instanceof MediatraceReportReady) {
            MediatraceReportReady notif = (MediatraceReportReady) o;
            URL url = new URL(notif.getMtReportUri());
            // The report URL comes from the notification body, so it is fetched only if it points
            // back at the sender or at a registered endpoint.
            if (!isEndpointUrl(url, ip)) {
                LOGGER.warn("Ignoring mediatrace report location not served by an MSI endpoint: " + url);
                return;
            }
            Object o2 = msiRestService.get(url);
            // Responses that are not an MtReport are ignored.
            if (o2 instanceof MtReport) {
                mediatraceReportReady((MtReport) o2);
            }
        }

    }

    @Override
    public boolean handleEvent(ValidationEvent event) {
        // Returning true tells JAXB to keep unmarshalling after logging the validation problem.
        LOGGER.error("Validaiton event for MSI notification server", event.getLinkedException());
        return true;
    }

    /**
     * Accepts only http or https URLs with a host. The host is resolved, which may need a DNS
     * lookup, and the result must equal the sender's IP or belong to a registered endpoint. An
     * unresolvable host is rejected.
     */
    private boolean isEndpointUrl(URL url, String senderIp) {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return false;
        }
        String host = url.getHost();
        if (host == null || host.isEmpty()) {
            return false;
        }
        String address;
        try {
            address = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return false;
        }
        return address.equals(senderIp) || findEndpoint(address) != null;
    }

    /**
     * Removes the first entry that matches both IP and node id and returns it, or returns null
     * when none matches. An entry with the same IP but a different node is left alone.
     */
    private MsiEndpoint checkAndRemoveEndpoint(String ip, NodeId nodeId) {
        int markedIndex = -1;

        for (int i = 0; i < msiEndpoints.size(); i++) {
            if (msiEndpoints.get(i).getIp().equals(ip) && msiEndpoints.get(i).getNodeId().equals(nodeId)) {
                markedIndex = i;
                break;
            }
        }

        if (markedIndex >= 0) {
            return msiEndpoints.remove(markedIndex);
        }
        return null;
    }

    public void endpointPresent(MsiEndpoint endpoint) {
        // Duplicate presence notices are dropped according to MsiEndpoint's equals. A newly seen
        // endpoint is added and announced, but not saved to the configuration store.
        if (!msiEndpoints.contains(endpoint)) {
            msiEndpoints.add(endpoint);
            fireEndpointUpdatedEvent();
        }
    }

    public void flowCreated(MsiFlow f) {
    }

    public void flowDestroyed(MsiFlow f) {
    }

    public void flowUpdated(MsiFlow f) {
    }

    /**
     * Refreshes listeners from the current perfmonMap entry for the IP, which this notification
     * does not change.
     */
    public void monitorCreated(MsiPerformanceMonitor m) {
        firePerfmonUpdatedEvent(m.getEndpointIp());
        fireEndpointUpdatedEvent();
    }

    public void monitorDestroyed(MsiPerformanceMonitor m) {
        firePerfmonUpdatedEvent(m.getEndpointIp());
        fireEndpointUpdatedEvent();
    }

    public void mediatraceReportReady(MtReport report) {

    }

    private void fireEndpointUpdatedEvent() {
        // Every listener gets a separate event with its own timestamp, all carrying the same live
        // endpoint list. getEndpoints throws if the service is shut down and no caller holds the
        // gate.
        List<MsiEndpoint> endpoints = getEndpoints(null);
        for (MsiEndpointListener listener : endpointListeners) {
            listener.endpointsChanged(new MsiEndpointEvent(endpoints, System
                    .currentTimeMillis()));
        }
    }

    private void firePerfmonUpdatedEvent(String ip) {
        // May pass a null monitor list when the IP has no entry, and a null endpoint when the IP
        // is not registered.
        List<MsiPerformanceMonitor> monitors = getMonitors(ip, null);
        for (MsiPerfmonListener listener : perfmonListeners) {
            listener.perfmonChanged(new MsiPerfmonEvent(findEndpoint(ip), monitors, System.currentTimeMillis()));
        }
    }

    private void fireThresholdUpdatedEvent(List<MsiThreshold> thresholds, BigInteger perfMonId) {
        for (MsiThresholdListener listener : thresholdListeners) {
            listener.thresholdsChanged(new MsiThresholdEvent(thresholds, perfMonId, System.currentTimeMillis()));
        }
    }

    /**
     * Matches by IP alone and returns the first entry. When the same IP is registered under
     * several node ids, the others are never found here.
     */
    private MsiEndpoint findEndpoint(String ipAddress) {
        for (MsiEndpoint endpoint : msiEndpoints) {
            if (endpoint.getIp().equals(ipAddress)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Reads perfmonMap again instead of using the list argument, so the IP must already have a
     * list, which the create methods ensure. Every endpoint entry with that IP is marked, whatever
     * its node id.
     */
    private void createMonitorEvent(String ip, List<MsiPerformanceMonitor> list) {
        // mark the endpoint as monitored once it has monitors
        if (!perfmonMap.get(ip).isEmpty()) {
            for (int i = 0; i < msiEndpoints.size(); i++) {
                MsiEndpoint endpoint = msiEndpoints.get(i);
                if (endpoint.getIp().equals(ip)) {
                    endpoint.setIsMonitored(true);
                }
            }
        }

        try {
            configHelper.save(msiEndpoints);
        } catch (PropNodeStoreException e) {
            LOGGER.error("Unable to store the MSI configuration file while adding an endpoint");
        }
    }

    /**
     * An IP whose monitor list is now empty is marked unmonitored on all its entries. The endpoint
     * list is saved whether or not a flag changed.
     */
    private void deleteMonitorEvent(String ip, List<MsiPerformanceMonitor> list) {
        // mark the endpoint as unmonitored once it has no monitors left
        if (perfmonMap.get(ip).isEmpty()) {
            for (int i = 0; i < msiEndpoints.size(); i++) {
                MsiEndpoint endpoint = msiEndpoints.get(i);
                if (endpoint.getIp().equals(ip)) {
                    endpoint.setIsMonitored(false);
                }
            }
        }

        try {
            configHelper.save(msiEndpoints);
        } catch (PropNodeStoreException e) {
            LOGGER.error("Unable to store the MSI configuration file while adding an endpoint");
        }
    }

    @Override
    public void close() {
        // Stops the notification web server if the constructor started one. The shutdown gate is
        // not touched here.
        if (webServer != null) {
            webServer.stop();
        }
    }

    @Override
    public void setEndpoints(List<MsiEndpoint> endpoints) {
        msiEndpoints.clear();
        msiEndpoints.addAll(endpoints);

        try {
            configHelper.save(msiEndpoints);
        } catch (PropNodeStoreException e) {
            LOGGER.error("Unable to store the MSI configuration file while adding an endpoint");
        }
    }

}
