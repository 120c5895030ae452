/*
 * Builds the send-telemetry job and runs it on the job scheduler, either through a cron schedule
 * or at once. The constructor assembles one parameter map holding the manager, an HTTP client with
 * license and version headers, and the logger. The same map is handed to the cron scheduler and
 * copied into each immediate job's data map. Each immediate run first writes a new SessionId into
 * that shared map.
 */
package com.melritix.lanet.server.telemetry;

import static org.quartz.JobBuilder.newJob;

import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.telemetry.configuration.TelemetryAwsHttpConfiguration;
import com.melritix.lanet.server.telemetry.configuration.TelemetryHttpConfiguration;
import com.melritix.lanet.server.telemetry.logging.TelemetryLogger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class TelemetryTaskManager {

    private static final String JOB_NAME = "Send Telemetry Execution";
    private static final String GROUP_NAME = "Telemetry";
    private static final String SESSION_ID = "SessionId";
    private final TelemetryCronScheduler telemetryScheduler;
    /**
     * Shared and mutable: the same instance goes to the cron scheduler, and each executeNow call
     * writes a new SessionId into it.
     */
    private final Map<String,Object> jobParameters;
    private final JobScheduler jobScheduler;

    public TelemetryTaskManager(TelemetryManager telemetryManager, JobScheduler jobScheduler, ServerLicensePropertiesService licensePropertiesService,
                                InternetProxyManager proxyConfigManger, TelemetryLogger telemetryLogger) {
        // Built before the cron scheduler because that scheduler is given this map.
        jobParameters = createJobParameters(telemetryManager, licensePropertiesService, proxyConfigManger, telemetryLogger);
        telemetryScheduler = new TelemetryCronScheduler(jobScheduler, SendTelemetryJob.class, jobParameters);
        this.jobScheduler = jobScheduler;
    }

    public void schedule() throws ParseException, SchedulerException {
        telemetryScheduler.schedule();
    }

    public void unschedule() throws SchedulerException {
        telemetryScheduler.unschedule();
    }

    public void executeNow() throws SchedulerException {
        // Every immediate run uses the fixed identity Send Telemetry Execution in group Telemetry.
        JobDetail jobDetail = newJob(SendTelemetryJob.class).withIdentity(JOB_NAME, GROUP_NAME).build();

        JobDataMap dataMap = jobDetail.getJobDataMap();
        // A new SessionId replaces the previous one under the SessionId key, so each run carries a
        // fresh session.
        jobParameters.put(SESSION_ID, new SessionId(GROUP_NAME));
        jobParameters.entrySet().forEach(parameter -> {
            dataMap.put(parameter.getKey(), parameter.getValue());
        });

        jobScheduler.schedule(jobDetail);
    }

    public void executeNow(Map<String,Object> jobParameters) throws SchedulerException {
        JobDetail jobDetail = newJob(SendTelemetryJob.class).withIdentity(JOB_NAME, GROUP_NAME).build();

        JobDataMap dataMap = jobDetail.getJobDataMap();
        this.jobParameters.put(SESSION_ID, new SessionId(GROUP_NAME));
        this.jobParameters.entrySet().forEach(parameter -> {
            dataMap.put(parameter.getKey(), parameter.getValue());
        });
        // Example: a caller map that holds SessionId overrides the fresh SessionId copied just
        // before.
        dataMap.putAll(jobParameters);

        jobScheduler.schedule(jobDetail);
    }

    private Map<String, Object> createJobParameters(TelemetryManager telemetryManager, ServerLicensePropertiesService serverLicensePropertiesService,
                                                    InternetProxyManager proxyConfigManger, TelemetryLogger telemetryLogger) {
        // The header values are read once, when this object is constructed, and handed to the HTTP
        // client as one map.
        Map<String, String> commonHeaders = new HashMap<>();
        commonHeaders.put("license-number", telemetryManager.getLicenseNumber());
        commonHeaders.put("nx-version", telemetryManager.getNxVersion());

        TelemetryHttpConfiguration telemetryConf = new TelemetryAwsHttpConfiguration(serverLicensePropertiesService);
        TelemetryHttpClient httpClient = new TelemetryHttpClient(telemetryConf, proxyConfigManger, commonHeaders);
        Map<String, Object> parameters = new HashMap<>();
        // In immediate runs these entries are copied into the job data map under these exact keys.
        parameters.put("Telemetry Manager", telemetryManager);
        parameters.put("Telemetry Http Client", httpClient);
        parameters.put("Telemetry Logger", telemetryLogger);

        return parameters;
    }
}
