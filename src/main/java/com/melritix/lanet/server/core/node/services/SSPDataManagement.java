/*
 * Turns data-management requests into Quartz jobs, runs them for a session, and passes store
 * sample-base settings and node configs through to SdfConfigManager. A caller first calls queue,
 * which builds a JobDetail whose JobDataMap already holds the request. It then passes that
 * JobDetail to startCancellable, which adds the server services and a session id to the same map
 * and blocks in the scheduler until a DataManagementResult comes back. cancel takes the same
 * JobDetail, so the caller must keep the instance that queue returned. The dashboard store's
 * setting is kept in the config manager's long-term flow store slot.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStoreResetRequest;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.server.core.datamanagement.AlertStoreBackupJob;
import com.melritix.lanet.server.core.datamanagement.AlertStorePurgeJob;
import com.melritix.lanet.server.core.datamanagement.AlertStoreResetJob;
import com.melritix.lanet.server.core.datamanagement.DashboardStoreBackupJob;
import com.melritix.lanet.server.core.datamanagement.DashboardStorePurgeJob;
import com.melritix.lanet.server.core.datamanagement.DashboardStoreResetJob;
import com.melritix.lanet.server.core.datamanagement.DataStorePropertiesJob;
import com.melritix.lanet.server.core.datamanagement.FlowStoreBackupJob;
import com.melritix.lanet.server.core.datamanagement.FlowStorePurgeJob;
import com.melritix.lanet.server.core.datamanagement.FlowStoreResetJob;
import com.melritix.lanet.server.core.datamanagement.SnmpStoreBackupJob;
import com.melritix.lanet.server.core.datamanagement.SnmpStorePurgeJob;
import com.melritix.lanet.server.core.datamanagement.SnmpStoreResetJob;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

import java.util.Map;
import java.util.UUID;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPDataManagement implements DataManagementService, DataManagementJobService, RecipientListCallback {
    /**
     * Every config getter and setter below reads or writes this manager directly. Nothing is
     * cached here, so each call sees the manager's current state.
     */
    private final SdfConfigManager configManager;
    private final JobScheduler jobScheduler;
    /**
     * Put into every started job's JobDataMap, and also the source of jobScheduler in the
     * constructor.
     */
    private final DataManagementServerServices dataManagementServices;
    private final SSPJobService jobService;

    public SSPDataManagement(DataManagementServerServices dataManagementServices, SdfConfigManager configManager, ClientStreamSender sender) {
        this.dataManagementServices = dataManagementServices;
        this.configManager = configManager;
        this.jobScheduler = dataManagementServices.getJobScheduler();
        this.jobService = new SSPJobService(sender);
    }

    @Override
    public SampleBaseConfig getFlowStoreSampleBaseConfig() {
        return this.configManager.getFlowStoreConfig();
    }

    @Override
    public SampleBaseConfig getSnmpStoreSampleBaseConfig() {
        return this.configManager.getSnmpStoreConfig();
    }

    @Override
    public void setFlowStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        this.configManager.setFlowStoreConfig(sampleBaseConfig);
    }

    @Override
    public void setSnmpStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        this.configManager.setSnmpStoreConfig(sampleBaseConfig);
    }

    @Override
    public SampleBaseConfig getAlertStoreSampleBaseConfig() {
        return this.configManager.getAlertStoreConfig();
    }

    @Override
    public void setAlertStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        this.configManager.setAlertStoreConfig(sampleBaseConfig);
    }

    /**
     * Both dashboard accessors map to the long-term flow store config, not to a config of their
     * own. A change made through either name is seen through the other.
     */
    @Override
    public SampleBaseConfig getDashboardStoreSampleBaseConfig() {
        return this.configManager.getLongTermFlowStoreConfig();
    }

    @Override
    public void setDashboardStoreSampleBaseConfig(SampleBaseConfig sampleBaseConfig) {
        this.configManager.setLongTermFlowStoreConfig(sampleBaseConfig);
    }

    public void recipientRemoved(RecipientRemovedEvent event) {
    }

    @Override
    public JobDetail queue(DataManagementRequest request) {
        ValidationUtils.checkNull(request);

        return createDetail(request);

    }

    @Override
    public DataManagementResult startCancellable(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        return startCancellable(jobDetail, CurrentSession.getSessionId());
    }

    /**
     * Changes the caller's JobDetail in place. The job later finds three entries in its
     * JobDataMap, all keyed by NFJobParams names: REQUEST from createDetail, and SERVER_SERVICES
     * and SESSION_ID from here. Starting the same JobDetail again overwrites these two keys with
     * the new values.
     */
    public DataManagementResult startCancellable(JobDetail jobDetail, SessionId sessionId) {
        ValidationUtils.checkNull(jobDetail);
        ValidationUtils.checkNull(sessionId);

        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), this.dataManagementServices);
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);

        try {
            // Blocks the calling thread until the scheduled job produces its result, cast to
            // DataManagementResult.
            return jobScheduler.scheduleAndWait(jobDetail, DataManagementResult.class);
        } catch (SchedulerException e) {
            // SchedulerException is checked, so it is rethrown inside an unchecked
            // RuntimeException that keeps it as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * The scheduler is told which job to stop through this JobDetail, so pass the same object that
     * was queued and started.
     */
    public void cancel(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        try {
            this.jobScheduler.cancel(jobDetail);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The instanceof tests run in order, and the first match picks the job class and the group
     * name. A request whose class matches none of them ends in IllegalArgumentException naming
     * that class. Every branch either assigns jobDetail or throws, so it is never null after the
     * chain.
     */
    private JobDetail createDetail(DataManagementRequest request) {
        JobDetail jobDetail = null;

        //noinspection IfCanBeSwitch
        if (request instanceof DataManagementDataStorePropertiesRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = SnmpStoreBackupJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(DataStorePropertiesJob.class)
                    .withIdentity(jobName, "Data store properties")
                    .build();
        } else if (request instanceof DataManagementSnmpStoreBackupRequest) {
            // Concatenating a Class gives its toString, so the name looks like "class
            // com.melritix...SnmpStoreBackupJob-" followed by a random UUID. The random part keeps
            // repeated requests of the same kind from clashing on identity, since identity is name
            // plus group.
            @SuppressWarnings("ConstantConditions") String jobName = SnmpStoreBackupJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(SnmpStoreBackupJob.class)
                    .withIdentity(jobName, "SnmpStore Backup Job")
                    .build();
        } else if (request instanceof DataManagementSnmpStorePurgeRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = SnmpStorePurgeJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(SnmpStorePurgeJob.class)
                    .withIdentity(jobName, "SnmpStore Purge Job")
                    .build();
        } else if (request instanceof DataManagementSnmpStoreResetRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = SnmpStoreResetJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(SnmpStoreResetJob.class)
                    .withIdentity(jobName, "SnmpStore Reset Job")
                    .build();
        } else if (request instanceof DataManagementFlowStorePurgeRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = FlowStorePurgeJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(FlowStorePurgeJob.class)
                    .withIdentity(jobName, "FlowStore Purge Job")
                    .build();
        } else if (request instanceof DataManagementFlowStoreResetRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = FlowStoreResetJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(FlowStoreResetJob.class)
                    .withIdentity(jobName, "FlowStore Reset Job")
                    .build();
        } else if (request instanceof DataManagementFlowStoreBackupRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = FlowStoreBackupJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(FlowStoreBackupJob.class)
                    .withIdentity(jobName, "FlowStore Back up Job")
                    .build();
        } else if (request instanceof DataManagementAlertStorePurgeRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = AlertStorePurgeJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(AlertStorePurgeJob.class)
                    .withIdentity(jobName, "AlertStore Purge Job")
                    .build();
        } else if (request instanceof DataManagementAlertStoreResetRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = AlertStoreResetJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(AlertStoreResetJob.class)
                    .withIdentity(jobName, "AlertStore Reset Job")
                    .build();
        } else if (request instanceof DataManagementAlertStoreBackupRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = AlertStoreBackupJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(AlertStoreBackupJob.class)
                    .withIdentity(jobName, "AlertStore Back up Job")
                    .build();
        } else if (request instanceof DataManagementDashboardStorePurgeRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = FlowStorePurgeJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(DashboardStorePurgeJob.class)
                    .withIdentity(jobName, "DashboardStore Purge Job")
                    .build();
        } else if (request instanceof DataManagementDashboardStoreResetRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = FlowStoreResetJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(DashboardStoreResetJob.class)
                    .withIdentity(jobName, "DashboardStore Reset Job")
                    .build();
        } else if (request instanceof DataManagementDashboardStoreBackupRequest) {
            @SuppressWarnings("ConstantConditions") String jobName = FlowStoreBackupJob.class + "-" + UUID.randomUUID().toString();
            jobDetail = JobBuilder.newJob(DashboardStoreBackupJob.class)
                    .withIdentity(jobName, "DashboardStore Back up Job")
                    .build();
        } else {
            throw new IllegalArgumentException("Unsupported request: " + request.getClass());
        }

        // The request is stored after the chain so that every job type receives it under the same
        // REQUEST key.
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        jobDataMap.put(NFJobParams.REQUEST.getName(), request);

        return jobDetail;
    }

    @Override
    public NodeConfigsMapWrapper getNodeConfigs() {
        return configManager.getNodeConfigs();
    }

    @Override
    public NodeConfig getNodeConfig(NodeId nodeId) {
        // Each call fetches the whole wrapper from the config manager and then looks up one node's
        // entry in its configs.
        return configManager.getNodeConfigs().getConfigs().get(nodeId);
    }

    @Override
    public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {
        configManager.setNodeConfigs(nodeConfigs);
    }
}
