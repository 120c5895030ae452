/*
 * Quartz job that fetches a URL through the HTTP client from the merged job data and zips the
 * response in memory as a single JSON entry. It then uploads the archive with the job's data type.
 * URL, data type and client are checked first. A failed or empty fetch, a zipping error or an
 * upload IOException each ends the run with JobExecutionException, so a bad response is never
 * uploaded.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.analyticsnode.web.AnalyticsHttpClient;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RestPollerJob implements Job {
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String urlString = null;
        String dataType = null;
        // Retrieve data map set for this Job
        JobDataMap jobDataMap = context.getMergedJobDataMap();

        // Pull here required information from Job data map
        urlString = (String) jobDataMap.get(AnalyticsRestPollerJobParams.LIVENX_ENDPOINT_URL.getKeyName());
        // A missing URL stops the job before any HTTP call.
        if (StringUtils.isNullOrEmptyString(urlString)) {
            throw new JobExecutionException("URL String is empty or null. Cannot proceed with polling it");
        }

        dataType = (String) jobDataMap.get(AnalyticsRestPollerJobParams.DATA_TYPE.getKeyName());
        if (StringUtils.isNullOrEmptyString(dataType)) {
            throw new JobExecutionException("Data Type String is empty or null. Cannot proceed with uploading the data");
        }

        AnalyticsHttpClient httpClient = (AnalyticsHttpClient) jobDataMap.get(AnalyticsRestPollerJobParams.ANALYTICS_HTTP_CLIENT.getKeyName());

        if (httpClient == null) {
            // The client is checked before the fetch, so a missing client stops the run without
            // any request.
            throw new JobExecutionException("Anaytics http client is null. Cannot proceed with uploading the data");
        }

        String response = null;
        try {
            response = httpClient.getFromLiveNXEndpoint(urlString);
        } catch (IOException e) {
            // The URL is named in the message so a failing endpoint can be identified.
            throw new JobExecutionException(String.format("Getting data from liveNX Endpoint url %s failed", urlString),
                    e);
        }
        // An empty body counts as a failure, so nothing is uploaded for it.
        if (StringUtils.isNullOrEmptyString(response)) {
            throw new JobExecutionException(String.format("Response from url %s is empty or null. Not Uploading",
                    urlString));
        }


        JobDetail jobDetail = context.getJobDetail();
        // One timestamp serves both names, so the entry and its archive match. For example, time
        // 1234 and job AllDevicesPollingJob give entry "1234-AllDevicesPollingJob.json" inside
        // "1234-AllDevicesPollingJob.zip".
        long time = System.currentTimeMillis();
        //Create a File Name
        String fileName = String.format("%s-%s.%s",
                time, jobDetail.getKey().getName(), "json");
        String zipFileName = String.format("%s-%s.%s",
                time, jobDetail.getKey().getName(), "zip");
        //Zip the data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The resources close in reverse order, archiver then ZipOutputStream. Closing the stream
        // finishes the archive, and baos is read only after this block, so the upload gets the
        // complete zip.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(baos);
             ZipArchiver archiver = new ZipArchiverImpl(zipOutputStream)) {
            // getBytes() encodes with the platform default charset.
            archiver.addStream(new ZipEntry(fileName),
                    new ByteArrayInputStream(response.getBytes()));

        } catch (IOException e) {
            throw new JobExecutionException("Posting data to cloud Endpoint url failed", e);

        }

        //Upload the data to cloud
        try {
            // The whole in-memory archive is sent under the .zip name, tagged with the data type
            // from the job data.
            httpClient.uploadToCloudEndpoint(zipFileName, baos.toByteArray(), dataType);
        } catch (IOException e) {
            throw new JobExecutionException("Posting data to cloud Endpoint url failed", e);
        }

    }

}
