/*
 * Schedules REST polling jobs for the analytics node against the server hostname, and reschedules
 * them when that hostname changes. doStart builds a RestTaskManagerImpl from the job scheduler,
 * node id, upload URI and credentials. If a hostname is already known it schedules at once. It
 * then adds a listener that shares the serverHostName field and reacts to later changes.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.restpoller.RestTaskManager;
import com.melritix.lanet.analyticsnode.restpoller.RestTaskManagerImpl;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.nodeinfo.RemoteNodeInfoListener;
import com.melritix.lanet.node.nodeinfo.RemoteNodeInfoService;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

import java.net.URI;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeRestPollerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();
    private RestTaskManager taskManager;
    private RemoteNodeInfoService remoteNodeInfoService;
    private String serverHostName;
    private ServerHostNameListener listener;

    public AnalyticsNodeRestPollerActivator() {
        // The first set lists the services read with get in doStart; the second names the task
        // manager registered at its end.
        super(sids(ANALYTICS_NODE_JOB_SCHEDULER_SID, NODE_ID_SID, ANALYTICS_NODE_PROPERTIES_SID,
                ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_SID),
                sids(ANALYTICS_NODE_REST_POLLER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        //Initiate services
        JobScheduler jobScheduler = get(ANALYTICS_NODE_JOB_SCHEDULER_SID);
        NodeId nodeId = get(NODE_ID_SID);
        AnalyticsNodeProperties properties = get(ANALYTICS_NODE_PROPERTIES_SID);
        remoteNodeInfoService = get(ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_SID);
        //Initiate config variables
        URI uploadUri = new URI(properties.getRequiredProperty("analytics-node.upload-uri"));
        String username = properties.getRequiredProperty("analytics-node.upload-username");
        String password = properties.getRequiredProperty("analytics-node.upload-password");
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        // Create rest poller
        taskManager = new RestTaskManagerImpl(jobScheduler, nodeId, credentials, uploadUri);

        // Get hostname
        serverHostName = remoteNodeInfoService.getServerHostname();

        // Schedule all jobs if hostname is set
        if (!StringUtils.isNullOrEmptyString(serverHostName)) {
            // A null or empty hostname skips scheduling here, and the jobs then wait for the
            // listener to report one.
            taskManager.scheduleAllJobs(serverHostName);
        }

        // Setup listener
        listener = new ServerHostNameListener();
        remoteNodeInfoService.addRemoteNodeInfoListener(listener);

        register(taskManager, ANALYTICS_NODE_REST_POLLER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Removing the listener first keeps a late hostname change from scheduling jobs again
        // after they are deleted.
        remoteNodeInfoService.removeRemoteNodeInfoListener(listener);
        taskManager.deleteAllJobs();
        listener = null;
        remoteNodeInfoService = null;
        taskManager = null;
    }

    private class ServerHostNameListener implements RemoteNodeInfoListener {
        @Override
        public void serverHostnameChanged(String serverHostname) {
            try {
                // Ignores empty reports and repeats: with "a" stored, a second "a" does nothing,
                // while "b" replaces it and reschedules.
                if (!StringUtils.isNullOrEmptyString(serverHostname) && !serverHostname.equals(serverHostName)) {
                    serverHostName = serverHostname;
                    // The old jobs are deleted first, so jobs for the previous hostname are not
                    // left running beside the new ones.
                    taskManager.deleteAllJobs();
                    taskManager.scheduleAllJobs(serverHostName);
                }
            } catch (Exception e) {
                // The stored hostname was already updated before the failure, so a repeat of the
                // same name will not retry the scheduling.
                LOGGER.error("Unable to schedule or delete jobs", e);
            }
        }
    }
}
