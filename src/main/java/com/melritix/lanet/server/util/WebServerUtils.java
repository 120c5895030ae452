/*
 * Helpers for the appliance's admin web server: restarting the node, reading its version, saving
 * uploaded configuration files, and running an update. An update takes an API token from a local
 * file, uploads the update package over HTTPS to one of two admin services chosen by
 * isLiveNxAdmin, then polls the same URL until it reports success or failure. For the
 * isLiveNxAdmin service the file holds client credentials, which getBearerToken exchanges for an
 * access token. The other service reads its token from a file, or first registers a freshly
 * generated one through its setup endpoint. Progress is logged through a shared status string that
 * only logs when the status changes.
 */
package com.melritix.lanet.server.util;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.main.LivenxAnalyticsNodeMain;
import com.melritix.lanet.analyticsnode.web.MultipartUtility;
import com.melritix.lanet.node.main.LiveActionNodeMain;
import com.melritix.lanet.server.core.util.ImportConfigurationRestartShutdownHook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServerUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String JIDOTEKI_BASE_URL = "https://%s:8443/api/v1/admin/";
    private static final String JIDOTEKI_SETUP_URL = JIDOTEKI_BASE_URL + "setup";
    private static final String JIDOTEKI_UPDATE_URL = JIDOTEKI_BASE_URL + "update";
    private static final String LIVENX_ADMIN_BASE_URL = "https://%s:8443/";
    private static final String LIVENX_ADMIN_TOKEN_URL = LIVENX_ADMIN_BASE_URL + "oauth/token";
    private static final String LIVENX_ADMIN_UPDATE_URL = LIVENX_ADMIN_BASE_URL + "api/update";
    private static final String JIDOTEKI_TOKEN_FILE_PATH = "/opt/jidoteki/admin/etc/api.token";
    private static final String LIVENX_ADMIN_CLIENT_CREDENTIALS_FILE_PATH = "/data/livenx-admin/oauth/clientCredentials.json";

    private static final String STATUS_KEY = "status";
    private static final String ERROR_MESSAGE_KEY = "error-message";

    private static final String FORM_DATA_CONTENT_TYPE = "multipart/form-data";

    private static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String TOKEN_PARAM_NAME = "access_token";
    private static final String NEW_TOKEN_PARAM_NAME = "newtoken";
    private static final String GRANT_TYPE_PARAM_NAME = "grant_type";
    private static final String GRANT_TYPE_PARAM_VALUE = "client_credentials";

    private static final String CLIENT_ID_PARAM_NAME = "client_id";
    private static final String CLIENT_SECRET_PARAM_NAME = "client_secret";
    private static final String CLIENT_ID = "clientId";
    private static final String CLIENT_SECRET = "clientSecret";

    private static final String CHARSET = "UTF-8";

    /**
     * One shared SecureRandom is reused for every generated token instead of being created per
     * call.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    /**
     * Maps the status strings returned by the update endpoint to constants; NULL stands for both
     * the literal "null" and any unknown value.
     */
    private enum UpdateStatus {
        RUNNING("running"),
        SUCCESS("success"),
        COMPLETE("complete"),
        FAILED("failed"),
        NULL("null");

        private final String jsonValue;
        /**
         * Keyed by each constant's lowercase JSON value; Collectors.toMap would fail class
         * initialisation on a duplicate key, so every jsonValue must be distinct.
         */
        private static final Map<String, UpdateStatus> ALL_STATUS_MAP = Stream.of(UpdateStatus.values()).collect(Collectors.toMap(UpdateStatus::getJsonValue, Function.identity()));

        UpdateStatus(String jsonValue) {
            ValidationUtils.checkEmptyString(jsonValue);
            this.jsonValue = jsonValue;
        }

        public String getJsonValue() {
            return jsonValue;
        }

        /**
         * Lowercases the input before lookup, so "SUCCESS" and "Success" both give SUCCESS; an
         * unknown string returns null rather than throwing.
         */
        public static UpdateStatus getUpdateStatusFromString(String jsonValue) {
            ValidationUtils.checkEmptyString(jsonValue);
            return ALL_STATUS_MAP.get(jsonValue.toLowerCase());
        }
    }

    /**
     * The last status logged, shared across threads and never reset, so it is compared against the
     * next status to suppress repeated log lines; it is null until the first update.
     */
    private static volatile String currentUpdateStatus;

    private WebServerUtils() {
    }

    /**
     * Returns at once; the stop runs 5000 ms later on the shared scheduler. The hook is registered
     * before the node is stopped so that it is in place while shutdown runs.
     */
    public static void restartOvaServer(boolean isAnalyticsServer) throws Exception {
        ThreadManagement.getSharedScheduledExecutorService().schedule(() -> {
            ImportConfigurationRestartShutdownHook.register();
            if (isAnalyticsServer) {
                LivenxAnalyticsNodeMain.stop();
            } else {
                LiveActionNodeMain.stop();
            }
        }, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the whole version file and trims it, so a trailing newline is not part of the version;
     * a missing file raises FileNotFoundException instead of returning null.
     */
    public static String getOvaVersion() throws IOException {
        File ovaVersionFile = new File("/opt/jidoteki/admin/etc/version.txt");
        if (ovaVersionFile.exists()) {
            try (InputStream targetStream = new FileInputStream(ovaVersionFile)) {
                return IOUtils.toString(targetStream, "UTF-8").trim();
            }
        } else {
            throw new FileNotFoundException("Unable to get ova version.");
        }
    }

    /**
     * Uploads either fileInputStream (taking precedence) or encFile as the "update" part, or no
     * part if both are null, then blocks while polling until the update finishes. Returns the
     * success message from pollUpdateStatus; every failure is rethrown as a plain Exception with a
     * user-facing message.
     */
    public static String updateOva(InputStream fileInputStream, File encFile, String fileName, String nodeAddress,
            boolean isLiveNxAdmin) throws Exception {
        ValidationUtils.checkEmptyString(nodeAddress);
        // A stream needs a file name for its part header; with only encFile the name is not
        // needed.
        if (fileInputStream != null && StringUtils.isNullOrEmptyString(fileName)) {
            throw new FileNotFoundException("Filename is empty");
        }

        String token = getTokenFromFile(nodeAddress, isLiveNxAdmin);
        // URL-encoded once here, and the encoded form is what is used for both the upload and
        // every status poll.
        token = StringUtils.urlEncode(token);
        String requestURL = isLiveNxAdmin ? String.format(LIVENX_ADMIN_UPDATE_URL, nodeAddress) : String.format(JIDOTEKI_UPDATE_URL, nodeAddress);

        String message;
        try {
            printStatusOfUpdateProgress("START");
            MultipartUtility.initSslConnection();
            MultipartUtility multipart = new MultipartUtility(requestURL, true, token, FORM_DATA_CONTENT_TYPE,
                                                              !isLiveNxAdmin, isLiveNxAdmin);
            printStatusOfUpdateProgress("UPLOADING");
            if (fileInputStream != null) {
                multipart.addFilePart("update", fileInputStream, fileName);
            } else if (encFile != null) {
                multipart.addFilePart("update", encFile);
            }
            multipart.finish(isLiveNxAdmin);
            // Polling uses the same URL as the upload, so the endpoint answers status requests
            // there.
            message = pollUpdateStatus(requestURL, token, isLiveNxAdmin);
        } catch (FileNotFoundException fnfe) {
            LOGGER.error("Failed to download the enc file.", fnfe);
            throw new Exception("Failed to download the enc file.");
        } catch (OutOfMemoryError e) {
            LOGGER.error("Failed to update OVA due to memory issue.", e);
            throw new Exception("Failed to update OVA due to memory issue. Please reboot the OVA and try again.");
        } catch (IOException e) {
            LOGGER.error("Error encountered while updating the OVA.", e);
            throw new Exception("Error encountered while updating the OVA.");
        } catch (OvaUpdateException e) {
            LOGGER.error("Failed to update OVA.", e);
            throw new Exception(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Failed to update OVA.", e);
            throw new Exception("Failed to update OVA");
        } finally {
            // The encrypted file is deleted whether the update succeeded or failed.
            if (encFile != null) {
                encFile.delete();
            }
        }
        return message;
    }

    /**
     * Loops on status requests until a terminal status. SUCCESS or COMPLETE logs out the current
     * Shiro subject and returns a fixed message instead of the raw response. FAILED throws with
     * the server's error-message, and NULL throws a generic error.
     */
    private static String pollUpdateStatus(String requestURL, String token, boolean isLiveNxAdmin) throws Exception {
        ValidationUtils.checkEmptyString(requestURL);
        ValidationUtils.checkEmptyString(token);

        String response;
        boolean isRunning;
        do {
            response = getStatusUpdate(requestURL, token, isLiveNxAdmin);
            // A response that is not JSON or lacks the status key throws here and ends the loop,
            // rather than being treated as not yet reported.
            String status = retrieveStatusFromResponse(response, STATUS_KEY);
            // No status reported yet: keep polling
            if (StringUtils.isNullOrEmptyString(status) || status.equals("{}")) {
                isRunning = true;
                // In a do-while, continue jumps to the condition check, and isRunning is true, so
                // the next request is sent straight away.
                continue;
            }
            // An unrecognised status string maps to no constant and is treated as NULL, as is the
            // literal "null"; NULL falls to the default branch below.
            UpdateStatus statusEnum = UpdateStatus.getUpdateStatusFromString(status);
            if (statusEnum == null) {
                statusEnum = UpdateStatus.NULL;
            }
            printStatusOfUpdateProgress(statusEnum.getJsonValue());
            switch (statusEnum) {
                case SUCCESS:
                case COMPLETE:
                    SecurityUtils.getSubject().logout();
                    response = "OVA updated successfully. OVA will be rebooted.";
                    isRunning = false;
                    break;
                case RUNNING:
                    isRunning = true;
                    break;
                case FAILED:
                    // If the failed response has no error-message key, retrieveStatusFromResponse
                    // throws its own OvaUpdateException with the manual-check message instead.
                    throw new OvaUpdateException(retrieveStatusFromResponse(response, ERROR_MESSAGE_KEY));
                default:
                    throw new OvaUpdateException("Error while retrieving status update.");
            }
        } while (isRunning);
        return response;
    }

    /**
     * Turns any JSONException, whether from a malformed body or a missing key, into an
     * OvaUpdateException, so callers see only that type.
     */
    private static String retrieveStatusFromResponse(String response, String key) throws OvaUpdateException {
        try {
            JSONObject responseJsonObject = new JSONObject(response);
            return responseJsonObject.getString(key);
        } catch (JSONException e) {
            throw new OvaUpdateException("Failed to retrieve status. Please check manually the status update of OVA.");
        }
    }

    private static String getStatusUpdate(String requestURL, String token, boolean isLiveNxAdmin) throws Exception {
        ValidationUtils.checkEmptyString(requestURL);
        ValidationUtils.checkEmptyString(token);
        // Uses the constructor without a content type, and doGet returns the response body that is
        // parsed for the status.
        MultipartUtility multipartGet = new MultipartUtility(requestURL, token, !isLiveNxAdmin, isLiveNxAdmin);
        return multipartGet.doGet();
    }

    /**
     * Picks the file by service. For the isLiveNxAdmin service the file holds JSON client
     * credentials that are exchanged for a bearer token. For the other service the trimmed file
     * text is the token itself.
     */
    public static String getTokenFromFile(String nodeAddress, boolean isLiveNxAdmin) throws Exception {
        ValidationUtils.checkEmptyString(nodeAddress);
        File tokenFilePath = isLiveNxAdmin ? new File(LIVENX_ADMIN_CLIENT_CREDENTIALS_FILE_PATH) : new File(JIDOTEKI_TOKEN_FILE_PATH);
        if (tokenFilePath.exists()) {
            try (InputStream targetStream = new FileInputStream(tokenFilePath)) {
                String fileContents = IOUtils.toString(targetStream, "UTF-8").trim();
                return isLiveNxAdmin ? getBearerToken(nodeAddress, fileContents) : fileContents;
            } catch (Exception e) {
                String message = "Unable to obtain API Token";
                LOGGER.error(message, e);
                throw new Exception(message);
            }
        } else if (!isLiveNxAdmin) {
            // No token file yet: register a newly generated token through the setup endpoint
            String newToken = generateToken();
            String requestURL = String.format(JIDOTEKI_SETUP_URL, nodeAddress);
            try {
                MultipartUtility.initSslConnection();
                MultipartUtility multipart = new MultipartUtility(requestURL, false, null, FORM_DATA_CONTENT_TYPE,
                                                                  false, false);
                multipart.addFormField(NEW_TOKEN_PARAM_NAME, newToken);
                // The setup request's response is not checked; newToken is returned as long as
                // finish does not throw.
                multipart.finish(false);
                return newToken;
            } catch (Exception e) {
                String message = "Unable to obtain API token.";
                LOGGER.error(message, e);
                throw new Exception(message);
            }
        } else {
            String message = "Unable to obtain API client credentials.";
            LOGGER.error(message);
            throw new Exception(message);
        }
    }

    /**
     * Draws 32 random bytes and writes each as two hex digits, giving a 64-character lowercase
     * token. Masking with 0xff prevents sign extension, so byte -1 becomes "ff" rather than a
     * longer hex string.
     */
    private static String generateToken() {
        byte[] bytes = new byte[32];
        TOKEN_RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Comparison ignores case, so "running" after "RUNNING" logs nothing; the stored value is
     * upper-cased only for the log line.
     */
    public static void printStatusOfUpdateProgress(String newUpdateStatus) {
        ValidationUtils.checkEmptyString(newUpdateStatus);
        if (WebServerUtils.currentUpdateStatus == null || !WebServerUtils.currentUpdateStatus.equalsIgnoreCase(newUpdateStatus)) {
            WebServerUtils.currentUpdateStatus = newUpdateStatus;
            LOGGER.info("[OVA_UPDATE_STATUS] [" + WebServerUtils.currentUpdateStatus.toUpperCase() + "]");
        }
    }

    /**
     * Copies the stream to serverLocation in 1024-byte chunks and returns false rather than
     * throwing on any I/O error. Input with no bytes is reported as an IOException so that it
     * takes the same false path. The caller still owns uploadedInputStream, which is not closed
     * here.
     */
    public static boolean saveConfigurationFile(InputStream uploadedInputStream, File serverLocation) {
        ValidationUtils.checkNull(uploadedInputStream);
        ValidationUtils.checkNull(serverLocation);

        try (OutputStream outputStream = new FileOutputStream(serverLocation)) {
            int read;
            byte[] bytes = new byte[1024];
            boolean isFileEmpty = true;
            while ((read = uploadedInputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
                isFileEmpty = false;
            }
            if (isFileEmpty) {
                throw new IOException("File is empty.");
            }
        } catch (IOException e) {
            LOGGER.error("Error while saving the configuration file", e);
            return false;
        }
        return true;
    }

    /**
     * Performs an OAuth2 client_credentials grant: reads clientId and clientSecret from the JSON
     * text, posts them form-urlencoded to the token URL, and returns the access_token field. A
     * missing key in either the credentials or the response ends in "Unable to parse token."
     */
    public static String getBearerToken(String nodeAddress, String clientCredentials) throws Exception {
        ValidationUtils.checkEmptyString(nodeAddress);
        ValidationUtils.checkEmptyString(clientCredentials);

        String tokenUrl = String.format(LIVENX_ADMIN_TOKEN_URL, nodeAddress);
        try {
            JSONObject clientCredentialsJsonObject = new JSONObject(clientCredentials);
            String clientId = clientCredentialsJsonObject.getString(CLIENT_ID);
            String clientSecret = clientCredentialsJsonObject.getString(CLIENT_SECRET);
            MultipartUtility.initSslConnection();
            MultipartUtility multipart = new MultipartUtility(tokenUrl, false, null, FORM_URL_ENCODED_CONTENT_TYPE,
                                                              false, false);

            Map<String, String> formParametersMap = new HashMap<>();
            formParametersMap.put(GRANT_TYPE_PARAM_NAME, GRANT_TYPE_PARAM_VALUE);
            formParametersMap.put(CLIENT_ID_PARAM_NAME, clientId);
            formParametersMap.put(CLIENT_SECRET_PARAM_NAME, clientSecret);
            multipart.addUrlEncodedFormParameters(formParametersMap);
            String response = multipart.finish(true);

            JSONObject jsonOutput = new JSONObject(response);
            return jsonOutput.getString(TOKEN_PARAM_NAME);

        } catch (IOException ioe) {
            String message = "Unable to obtain API token.";
            LOGGER.error(message, ioe);
            throw new Exception(message);
        } catch (JSONException e) {
            String message = "Unable to parse token.";
            LOGGER.error(message, e);
            throw new Exception(message);
        }
    }
}
