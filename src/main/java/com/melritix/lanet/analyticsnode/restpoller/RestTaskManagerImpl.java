/*
 * Schedules one rest poller job per task type that AnalyticsRestPollerFactory lists, and deletes
 * them again by type name. For each type it builds the job and trigger, puts a fresh
 * AnalyticsHttpClient and a SessionId into the job's data map, and passes both to a
 * RestPollerJobScheduler it owns. The node id, credentials and upload URI are fixed at
 * construction, and only the server host name varies per call.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.web.AnalyticsHttpClient;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

import java.net.URI;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;

public class RestTaskManagerImpl implements RestTaskManager {

	private final RestPollerJobScheduler restPollerJobScheduler;

    private final NodeId nodeId;
    private final UsernamePasswordCredentials credentials;
    private final URI uploadURI;

	
	public RestTaskManagerImpl(final JobScheduler jobScheduler,
			final NodeId nodeId, final UsernamePasswordCredentials credentials,final URI uploadURI) {
        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(credentials);
        ValidationUtils.checkNull(uploadURI);

        // The wrapper is created here and not shared, so all scheduling and deletion from this
        // manager goes through it.
        restPollerJobScheduler = new RestPollerJobScheduler(jobScheduler);
        this.uploadURI = uploadURI;

        this.nodeId = nodeId;
        this.credentials = credentials;
	}

    public void scheduleAllJobs(final String serverHostName) throws Exception{

        if (StringUtils.isNullOrEmptyString(serverHostName))
            throw new IllegalArgumentException("serverHostName is empty or null");


        // Jobs are scheduled one at a time. If one fails, the exception leaves the loop, so jobs
        // for earlier types stay scheduled and later ones are not attempted.
        for (AnalyticsRestPollerFactory.TaskType taskType:AnalyticsRestPollerFactory.getTaskTypes()) {

            RestPollerTask task = AnalyticsRestPollerFactory.createTask(taskType);

            JobDetail jobDetail = task.createJobDetail();
            Trigger jobTrigger = task.createJobTrigger();


            // Each job gets its own client, built from the same node id, credentials, URI and
            // host.
            AnalyticsHttpClient analyticsHttpClient = new AnalyticsHttpClient(
                    nodeId, credentials, uploadURI, serverHostName);

            JobDataMap jobDataMap = jobDetail.getJobDataMap();

            // The session id is built from the job key name, so each job's id matches its own key.
            jobDataMap.put(AnalyticsRestPollerJobParams.SESSION_ID.getKeyName(),
                    new SessionId(jobDetail.getKey().getName()));

            jobDataMap.put(AnalyticsRestPollerJobParams.ANALYTICS_HTTP_CLIENT.getKeyName(), analyticsHttpClient);

            // The data map is filled before this point, so the client and session id travel with
            // the JobDetail when it is handed to the scheduler.
            RestPollerJobSpecification jobSpecification = new RestPollerJobSpecification(jobDetail, jobTrigger);

            restPollerJobScheduler.scheduleJob(jobSpecification);
        }

    }


    public void deleteAllJobs()throws Exception {


        for (AnalyticsRestPollerFactory.TaskType taskType:AnalyticsRestPollerFactory.getTaskTypes()) {

            // The type name is passed as both job name and group, so only jobs keyed that way are
            // matched.
            restPollerJobScheduler.deleteJob(taskType.getTypeName(), taskType.getTypeName());
        }

    }
}
