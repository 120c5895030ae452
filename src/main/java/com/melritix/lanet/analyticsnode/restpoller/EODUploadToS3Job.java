/*
 * Quartz job that reads the data type and HTTP client from the merged job data, builds a
 * timestamped file name from the job name, and passes it to the client's cloud upload. Any missing
 * input or upload IOException becomes a JobExecutionException and nothing further runs.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.analyticsnode.web.AnalyticsHttpClient;

import java.io.IOException;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class EODUploadToS3Job implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String dataType = null;
        // Retrieve data map set for this Job
        JobDataMap jobDataMap = context.getMergedJobDataMap();

        // Pull here required information from Job data map
        dataType = (String) jobDataMap.get(AnalyticsRestPollerJobParams.DATA_TYPE.getKeyName());
        // A null or empty data type stops the job before any upload.
        if (StringUtils.isNullOrEmptyString(dataType)) {
            throw new JobExecutionException("Data Type String is empty or null. Cannot proceed with uploading the data");
        }

        // The client comes from the merged map, so it may be supplied on the job or the trigger; a
        // value of another type fails the cast.
        AnalyticsHttpClient httpClient = (AnalyticsHttpClient) jobDataMap.get(AnalyticsRestPollerJobParams.ANALYTICS_HTTP_CLIENT.getKeyName());

        if (httpClient == null) {
            throw new JobExecutionException("Anaytics http client is null. Cannot proceed with uploading the data");
        }
        JobDetail jobDetail = context.getJobDetail();
        long time = System.currentTimeMillis();
        //Create a File Name
        String fileName = String.format("%s-%s.%s",
                time, jobDetail.getKey().getName(), "json");

        try {
            httpClient.uploadToCloudEndpoint(fileName,new byte[5],dataType);
        } catch (IOException e) {
            // The IOException is kept as the cause so Quartz reports the upload failure.
            throw new JobExecutionException("Posting data to cloud Endpoint url failed", e);
        }
    }
}
