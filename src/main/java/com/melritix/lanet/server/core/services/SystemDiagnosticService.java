/*
 * Builds server diagnostics, runs log upload traffic and can restart or shut down the server.
 * requestServerLog zips the selected logs under a lock and returns them as a download.
 * getAwsSignedUrl, sendUploadFileMetaDataToSlm and getUploadedLogFiles call the remote API through
 * cloudLicenseFramework in the same way: a hand-built JSON body, a fresh access token, the base
 * URI plus a path, and "message" from the body (or a fixed text) on any non-200 status. uploadLogs
 * hands the transfer to a LogUploadTask thread. A single LogUploadStatus instance holds upload
 * progress; it is reset in place, so the reference getLogUploadStatus returns always shows the
 * current values.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.SlmRestApiException;
import com.melritix.lanet.server.core.util.ImportConfigurationRestartShutdownHook;
import com.melritix.lanet.server.log.LogConsolidator;
import com.melritix.lanet.server.main.LiveActionServerMain;
import com.melritix.lanet.server.rest.ApiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/*
 * Perform diagnostics on the application environment.
 */
public class SystemDiagnosticService {

    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Each path below is appended to getSLMBaseUri() by one of the three remote calls.
     */
    private static final String LOG_AWS_SIGNED_URL = "/logs/awsSignedUrl";
    private static final String LOG_FILE_UPLOAD_INFO_URL = "/logs/fileUploadInfo";
    private static final String UPLOAD_LOG_FILES_URL= "/logs/listByLicenseKeys";

    private final LogConsolidator logConsolidator;
    private final AppVersionManager appVersionManager;

    private final FileLocations fileLocations;
    private final ShutdownService shutdownService;
    /**
     * Guards requestServerLog, so only one log archive is built at a time.
     */
    private final Object systemDiagnosticLock = new Object();
    private final CloudLicenseFramework cloudLicenseFramework;
    /**
     * The reference is final; resetLogUploadStatus rewrites its fields rather than replacing it,
     * so holders of the object keep seeing updates.
     */
    private final LogUploadStatus logUploadStatus;

    public SystemDiagnosticService(LogConsolidator logConsolidator, AppVersionManager appVersionManager, FileLocations fileLocations,
                                   ShutdownService shutdownService, CloudLicenseFramework cloudLicenseFramework) {
        checkNull(logConsolidator);
        checkNull(fileLocations);
        checkNull(appVersionManager);
        checkNull(shutdownService);
        checkNull(cloudLicenseFramework);

        this.logConsolidator = logConsolidator;
        this.appVersionManager = appVersionManager;
        this.fileLocations = fileLocations;
        this.shutdownService = shutdownService;
        this.cloudLicenseFramework=cloudLicenseFramework;
        // Starts as IDLE with progress -1 and no type or link, the same values
        // resetLogUploadStatus restores.
        this.logUploadStatus = new LogUploadStatus(UploadStatus.IDLE,-1,null,null);
    }

    /**
     * Returns as soon as the thread is created; the caller does not wait for the server to stop.
     */
    public void restartOvaServer() throws Exception {

            // The thread is named after this class, e.g. "SystemDiagnosticService.restartTask".
            ThreadManagement.performInThread(() -> {
                // Registered before stop() is called, so the hook exists by the time the server
                // shuts down.
                ImportConfigurationRestartShutdownHook.register();
                LiveActionServerMain.stop();
            }, getClass().getSimpleName() + ".restartTask");
    }

    /**
     * Server shutdown through the shutdown service.
     */
    public void shutdownServer() {
        LOGGER.info(String.format("Shutting down server in %s", getClass().getName()));
        shutdownService.shutdownOrKill("");
    }

    /**
     * Download the selected server logs as a zip archive.
     *
     * @return Response
     * @throws IOException if the archive can't be created
     */
    public Response requestServerLog(List<LogZipupExporterTask.LogsSelector> logsSelectors) throws IOException {
        checkNull(logsSelectors);

        // The archive is built and the response created inside the lock, so a concurrent request
        // cannot interleave its archive creation.
        synchronized (systemDiagnosticLock) {
            final File zipFile;
            zipFile = LargeFileUtils.getServerLogs(appVersionManager, fileLocations, logsSelectors, null);
            // Both a null result and a path missing on disk turn into FileNotFoundException, which
            // callers receive as an IOException.
            if (zipFile == null || !zipFile.exists()) {
                throw new FileNotFoundException();
            }
            return ApiUtils.createZipDownloadResponse(zipFile);
        }
    }

    /**
     * Request Aws Signed Url from SLM Cloud
     *
     * @param fileName name of the file to upload
     * @return the signed url
     */
    public String getAwsSignedUrl(String fileName) throws SlmRestApiException {
        // Null or empty names fail here, before any token is fetched or request sent.
        checkEmptyString(fileName," fileName is null or empty");

        try {
            // JSONObject.quote adds the surrounding quotes to fileName and escapes it; key and
            // secret are inserted between literal quotes.
            String bodyString = "{" +
                    "  \"key\": \"" + cloudLicenseFramework.getKey() + "\"," +
                    "  \"secret\": \"" + cloudLicenseFramework.getSecret() + "\"," +
                    "  \"fileName\": " + JSONObject.quote(fileName) +
                    "}";

            HttpResponse response = cloudLicenseFramework.executeSlmApi(bodyString,cloudLicenseFramework.getApiToken().getAccessToken(),
                    cloudLicenseFramework.getSLMBaseUri() + LOG_AWS_SIGNED_URL);

            // The body is read before the status check so the error branch can parse the server's
            // message from it.
            String responseString = EntityUtils.toString(response.getEntity());

            // Only 200 counts as success; for example a 403 with {"message":"denied"} becomes
            // SlmRestApiException("denied", FORBIDDEN), and a 403 with an empty body gets the
            // fixed text instead.
            if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {

                if (responseString != null && !responseString.isEmpty()) {
                    JSONObject errorResponse = new JSONObject(responseString);
                    Response.Status status = Response.Status.fromStatusCode(
                            (response.getStatusLine().getStatusCode())
                    );
                    // If the error body lacks "message" or is not JSON, the JSONException falls to
                    // the generic catch and the status becomes INTERNAL_SERVER_ERROR.
                    throw new SlmRestApiException(errorResponse.getString("message"), status);
                } else {
                    throw new SlmRestApiException("Unable to authenticate license", Response.Status.fromStatusCode(
                            (response.getStatusLine().getStatusCode())
                    ));
                }
            }

            JSONObject responseJsonObject = new JSONObject(responseString);
            // A 200 body without a string "url" also ends as INTERNAL_SERVER_ERROR through the
            // generic catch.
            return responseJsonObject.getString("url");
        } catch (SlmRestApiException e) {
            // Rethrown unchanged so the HTTP status chosen above is not replaced by the generic
            // 500 wrapping below.
            throw e;
        } catch (Exception e) {
            // Any other failure reaches callers as INTERNAL_SERVER_ERROR, and only the message
            // survives.
            throw new SlmRestApiException(e.getMessage(),Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Upload logs to the signed url in a background thread.
     *
     * @param awsSignedUrl url to upload to
     * @param file file to upload
     * @param logType Type of the log being uploaded.
     */
    public void uploadLogs(String awsSignedUrl, File file, String logType) {
        checkNull(awsSignedUrl, "awsSignedUrl is null");
        checkNull(file, "upload file is null");
        checkNull(logType,"logType is null");

        // Returns right after starting the thread; the task receives this service, and failures in
        // the thread do not reach the caller.
        Thread thread = ThreadManagement.createThread(new LogUploadTask(awsSignedUrl, file, logType, this));
        thread.start();
    }

    /**
     * Inner class holding upload state: status, percentage, log type and download link, each
     * changeable through its setter.
     */
    public class LogUploadStatus implements Serializable {
        private UploadStatus uploadStatus;
        private int progressPerc;
        private String logType;
        private String downloadLink;

        public LogUploadStatus(UploadStatus uploadStatus, int percentage, String logType, String downloadLink) {
            checkNull(uploadStatus, "uploadStatus is null");
            checkNull(percentage, "progress percentage is null");

            this.uploadStatus = uploadStatus;
            progressPerc = percentage;
            this.logType = logType;
            this.downloadLink = downloadLink;
        }

        public void setUploadStatus(UploadStatus uploadStatus) {
            this.uploadStatus = uploadStatus;
        }

        public UploadStatus getUploadStatus() {
            return this.uploadStatus;
        }

        public void setProgressPerc(int perc) {
            this.progressPerc = perc;
        }

        public int getProgressPerc() {
            return this.progressPerc;
        }

        public void setLogType(String logType) {
            this.logType = logType;
        }

        public String getLogType() {
            return this.logType;
        }

        public void setDownloadLink(String downloadLink) {
            this.downloadLink = downloadLink;
        }

        public String getDownloadLink() {
            return this.downloadLink;
        }
    }

    /**
     * Each state carries the display text returned through Labeled.getDisplayName.
     */
    public enum UploadStatus implements Labeled {
        IDLE("Idle"),
        LOG_ZIP_CREATION_IN_PROGRESS("Log archive creation in progress"),
        LOG_ZIP_CREATION_COMPLETED("Log archive creation completed"),
        LOG_ZIP_UPLOAD_STARTED("Log archive upload started"),
        LOG_ZIP_UPLOAD_IN_PROGRESS("Log archive upload is in progress"),
        LOG_ZIP_UPLOAD_COMPLETED("Log archive upload completed"),
        LOG_ZIP_UPLOAD_FAILED("Log archive upload failed"),
        LOG_ZIP_UPLOAD_DOWNLOAD_URL_FAILED("Failed to get the donwload link for uploaded zip");

        private final String displayName;

        UploadStatus(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    public LogUploadStatus getLogUploadStatus() {
        return this.logUploadStatus;
    }

    /**
     * Mutates the shared instance instead of creating a new one, so references already handed out
     * also read IDLE afterwards.
     */
    public void resetLogUploadStatus() {
        this.logUploadStatus.setUploadStatus(UploadStatus.IDLE);
        this.logUploadStatus.setProgressPerc(-1);
        this.logUploadStatus.setLogType(null);
        this.logUploadStatus.setDownloadLink(null);
    }

    /**
     * Unlike getAwsSignedUrl this reports failures only in the log and returns null, so callers
     * must check for null; an empty or null fileName still throws, because that check runs before
     * the try.
     */
    public String sendUploadFileMetaDataToSlm(String fileName) {
        checkEmptyString(fileName, "fileName is null or empty");

        try {
            // The body carries the quoted file name and the license key, but no secret.
            String bodyString = "{" +
                    "  \"fileName\": " + JSONObject.quote(fileName) + "," +
                    "  \"key\": \"" + cloudLicenseFramework.getKey() + "\"" +
                    "}";

            HttpResponse response = cloudLicenseFramework.executeSlmApi(bodyString, cloudLicenseFramework.getApiToken().getAccessToken(),
                    cloudLicenseFramework.getSLMBaseUri() + LOG_FILE_UPLOAD_INFO_URL);

            String responseString = EntityUtils.toString(response.getEntity());

            if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                if (responseString != null && !responseString.isEmpty()) {
                    JSONObject errorResponse = new JSONObject(responseString);
                    Response.Status status = Response.Status.fromStatusCode(
                            (response.getStatusLine().getStatusCode())
                    );
                    throw new SlmRestApiException(errorResponse.getString("message"), status);
                } else {
                    throw new SlmRestApiException("Unable to authenticate license", Response.Status.fromStatusCode(
                            (response.getStatusLine().getStatusCode())
                    ));
                }
            }

            LOGGER.info("Upload file meta data sent to slm successfully");
            JSONObject responseJsonObject = new JSONObject(responseString);
            // get(...).toString() accepts any JSON type, so a numeric link comes back as its text;
            // a missing "link" is caught below and yields null.
            return responseJsonObject.get("link").toString();
        }
        catch (SlmRestApiException srae) {
            LOGGER.error(" SlmRestApiException occurred in sending upload file info to slm : " + srae);
        }catch (IOException ioe){
            LOGGER.error(" IOException occurred in sending upload file info to slm : " + ioe);
        }
        catch (Exception e){
            LOGGER.error(" Exception occurred in sending upload file info to slm : " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns an empty list when the server answers with an empty array, but null on any failure,
     * so null and "no files" are distinct results.
     */
    public List<LogFileInfo> getUploadedLogFiles() {
         List<LogFileInfo>  uploadFileInfoList = new ArrayList<>();
         LogFileInfo uploadFileInfo;
         // Requests files for a single license: a one-element licenseKeys array holding this
         // server's key.
         String bodyString = "{\"licenseKeys\":[\"" + cloudLicenseFramework.getKey() + "\"]}";

        try {
            HttpResponse response = cloudLicenseFramework.executeSlmApi(bodyString,
                    cloudLicenseFramework.getApiToken().getAccessToken(),
                    cloudLicenseFramework.getSLMBaseUri() + UPLOAD_LOG_FILES_URL);

            String responseString = EntityUtils.toString(response.getEntity());

            if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {

                if (responseString != null && !responseString.isEmpty()) {
                    JSONObject errorResponse = new JSONObject(responseString);
                    Response.Status status = Response.Status.fromStatusCode(
                            (response.getStatusLine().getStatusCode())
                    );
                    throw new SlmRestApiException(errorResponse.getString("message"), status);
                } else {
                    throw new SlmRestApiException("Unable to authenticate license", Response.Status.fromStatusCode(
                            (response.getStatusLine().getStatusCode())
                    ));
                }
            }

            // A 200 body must be a JSON array; an object here throws and the method returns null.
            JSONArray responseJsonArray = new JSONArray(responseString);

            for (int loopIndex = 0 ; loopIndex <  responseJsonArray.length() ; loopIndex++ ) {
                JSONObject jsonObject = responseJsonArray.getJSONObject(loopIndex);
                String fileName = jsonObject.getString("fileName");
                String awsKey = jsonObject.getString("awsKey");
                String uploadDate = jsonObject.getString("uploadDate");
                String licenseKey = jsonObject.getString("licenseKey");
                // Each element needs all five fields, with size as an integer; one malformed
                // element fails the whole call.
                int size = jsonObject.getInt("size");
                uploadFileInfo = new LogFileInfo(fileName, awsKey, uploadDate,licenseKey, size);
                uploadFileInfoList.add(uploadFileInfo);
            }

            LOGGER.info("Logs List returned successfully from SLM : " + uploadFileInfoList.size());
            return uploadFileInfoList;

        } catch (Exception e) {
            // Entries parsed before the failure are discarded along with the list.
            LOGGER.error(" Exception occurred in getting list of logs from slm : ",e);
            return null;
        }

    }
}
