/*
 * Wraps a JSON-over-HTTPS management API: the constructor logs in, keeps the returned session id
 * on a shared Vsm7HttpSupport helper, and fixes the URL prefix that every later query uses.
 * Listing methods page through camera and UMS results 100 at a time, build the filter JSON by
 * string concatenation and parse replies with one shared Gson into the Vsm7ApiPojos types.
 * Single-lookup methods pick one camera, recording, catalog entry, token or UMS host name, and
 * most of them return null on a non-SUCCESS status. The clip and thumbnail methods chain these
 * lookups, so a caller first obtains a Device and, for clips, a security token and UMS host, then
 * creates a clip and later downloads it.
 */
package com.melritix.lanet.commons.core.vsom.support;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.BaseRef;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.Device;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.LoginRequest;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.LoginResponse;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.PageResponse;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.SecurityTokenResponse;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos.UmsResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance holds one login session, since logging in happens only in the constructor; a new
 * login or another host needs a new instance.
 */
public class VsomServices {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by every method to serialize requests and parse replies; toJson on a String yields a
     * quoted, escaped JSON string literal, which is how the name filters are embedded.
     */
    private Gson gson = new GsonBuilder().create();
    /**
     * Every request goes through this helper, which also holds the session id set after login; the
     * last argument of httpPost2File is null wherever the method reads the reply back as a string.
     */
    private Vsm7HttpSupport http = new Vsm7HttpSupport();
    private String urlPrefix;

    /**
     * Both an empty login reply and a FAILURE status are thrown as UnsupportedEncodingException,
     * the same type StringEntity declares, so callers handle every login failure by catching that
     * one exception type.
     */
    public VsomServices(String hostName, String username, String password, String domain) throws UnsupportedEncodingException {

        LoginRequest lgReq = new LoginRequest(username, password, domain);
        StringEntity input = new StringEntity(gson.toJson(lgReq));
        // Must be set before the login post, since the login URL is built from it and all later
        // calls reuse it.
        urlPrefix = "https://" + hostName + "/ismserver/json/";
        String jR = http.httpPost2File(urlPrefix + "authentication/login", input, null);

        LoginResponse lgResp = gson.fromJson(jR, LoginResponse.class);
        // Gson returns null for a null or empty reply, which is taken to mean the host does not
        // serve this API.
        if (lgResp == null) {
            throw new UnsupportedEncodingException("[" + hostName + "] is not a VSOM server");
        }
        if (lgResp.status.errorType.equals("FAILURE")) {
            LOGGER.warn("Error: " + lgResp.status.errorType);
            throw new UnsupportedEncodingException("Host [" + hostName + "]\n\t" + lgResp.status.errorMsg);
        }
        // The uid of the login data becomes the session id kept on the shared helper for every
        // later request.
        http.setSid(lgResp.data.uid);
    }

    public String getSid() {
        return http.getSid();
    }

    /**
     * Same paging as getCameras, optionally narrowed by a name substring, but also logs each
     * camera's name, uid, location name and the IP and MAC of every network interface; a
     * non-SUCCESS page returns the cameras gathered so far.
     */
    public List<Device> printCameras(String cameraNameContains) {
        int pageStart = 0;
        int pageLimit = 100;
        List<Device> devices = new ArrayList<>();

        try {
            PageResponse getCameraResponse = null;
            do {
                // The filter object is left open here so the optional byNameContains member can be
                // appended before the closing braces added below.
                String getCameraRequestString = "{\"filter\":{\"pageInfo\":{\"start\":" + pageStart + ",\"limit\":" + pageLimit + "},\"sortCriteria\":{\"name\":\"name\",\"sortOrder\":\"ASC\"}";
                if (cameraNameContains != null) {
                    // gson.toJson quotes and escapes the text, e.g. a"b becomes "a\"b", so the
                    // filter stays valid JSON.
                    getCameraRequestString += ",\"byNameContains\":" + gson.toJson(cameraNameContains);
                }
                getCameraRequestString += "}}";
                String jR = http.httpPost2File(urlPrefix + "camera/v1_0/getCameras", new StringEntity(getCameraRequestString), null);
                getCameraResponse = gson.fromJson(jR, PageResponse.class);

                if (!getCameraResponse.status.errorType.equals("SUCCESS")) {
                    LOGGER.info("Error: " + getCameraResponse.status.errorMsg);
                    return devices;
                }

                if (getCameraResponse.data.totalRows > 0) {
                    for (int i = 0; i < getCameraResponse.data.items.length; i++) {
                        Device cm = getCameraResponse.data.items[i];
                        devices.add(cm);
                        LOGGER.info("Camera Name/UID and location: " + cm.name + "," + cm.uid + "," + cm.locationRef.refName);
                        if (cm.networkConfig.networkInterfaces != null) {
                            for (int j = 0; j < cm.networkConfig.networkInterfaces.length; j++) {
                                LOGGER.info("Interface: " + cm.networkConfig.networkInterfaces[j].ipAddress + ", MAC: " + cm.networkConfig.networkInterfaces[j].macAddress);
                            }
                        }
                        // pageStart advances once per returned item, so the next request starts
                        // after everything seen so far; a full first page of 100 items makes the
                        // second request ask for start 100.
                        pageStart++;
                    }
                }
            } while ((getCameraResponse != null) && (getCameraResponse.data.nextPageExists == true));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return devices;
    }


    /**
     * Collects every camera, unfiltered and sorted by name ascending, by requesting pages of up to
     * 100 until the reply reports no next page; a non-SUCCESS status stops early with the partial
     * list.
     */
    public List<Device> getCameras() {
        int pageStart = 0;
        int pageLimit = 100;
        List<Device> devices = new ArrayList<>();
        try {
            PageResponse getCameraResponse = null;
            do {
                String getCameraRequestString = "{\"filter\":{\"pageInfo\":{\"start\":" + pageStart + ",\"limit\":" + pageLimit + "},\"sortCriteria\":{\"name\":\"name\",\"sortOrder\":\"ASC\"}";

                getCameraRequestString += "}}";
                String jR = http.httpPost2File(urlPrefix + "camera/v1_0/getCameras", new StringEntity(getCameraRequestString), null);
                getCameraResponse = gson.fromJson(jR, PageResponse.class);

                if (!getCameraResponse.status.errorType.equals("SUCCESS")) {
                    return devices;
                }

                if (getCameraResponse.data.totalRows > 0) {
                    for (int i = 0; i < getCameraResponse.data.items.length; i++) {
                        Device cm = getCameraResponse.data.items[i];
                        devices.add(cm);
                        pageStart++;
                    }
                }
            } while ((getCameraResponse != null) && (getCameraResponse.data.nextPageExists == true));
        } catch (UnsupportedEncodingException e) {
            // StringEntity declares this exception; the list gathered before it is still returned.
            LOGGER.error("Failed to get list of devices: " + urlPrefix, e);
        }
        return devices;
    }

    /**
     * Asks for cameras whose name matches exactly and returns the single match; zero matches, more
     * than one match, or a non-SUCCESS status all give null.
     */
    public Device getCameraByExactName(String byExactName) {
        String getCameraRequestString = "{\"filter\":{\"pageInfo\":{\"start\":0,\"limit\":100},\"sortCriteria\":{\"name\":\"name\",\"sortOrder\":\"ASC\"},\"byExactName\":" + gson.toJson(byExactName) + "}}";

        try {
            String jR = http.httpPost2File(urlPrefix + "camera/v1_0/getCameras", new StringEntity(getCameraRequestString), null);
            PageResponse getCameraResponse = gson.fromJson(jR, PageResponse.class);
            if (!getCameraResponse.status.errorType.equals("SUCCESS")) {
                LOGGER.info("Error: " + getCameraResponse.status.errorMsg);
                return null;
            }
            // For example, totalRows 2 yields null rather than picking one, so callers must handle
            // null.
            if (getCameraResponse.data.totalRows != 1) {
                LOGGER.info("Error: cameraNameContains too vague, found: " + getCameraResponse.data.totalRows + " cameras");
                return null;
            }
            Device cm = getCameraResponse.data.items[0];
            LOGGER.info("Camera UID: " + cm.uid);
            return cm;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * Looks up one UMS by the uid and name of the given reference, typed as device_vs_ums, and
     * returns the hostname_ip from its device access data, the form of host the clip methods take
     * as umsHostName.
     */
    public String getUmsHosName(BaseRef ref) {
        try {
            String getUmsString = "{\"umsRef\":{\"refUid\":\"" + ref.refUid + "\",\"refName\":\"" + ref.refName + "\",\"refObjectType\":\"device_vs_ums\"}}";
            String jR = http.httpPost2File(urlPrefix + "mediaserver/v1_0/getUms", new StringEntity(getUmsString), null);
            UmsResponse getUmsResponse = gson.fromJson(jR, UmsResponse.class);
            LOGGER.info("UMS hostname: " + getUmsResponse.data.deviceAccess.hostname_ip);
            return getUmsResponse.data.deviceAccess.hostname_ip;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * Pages through UMS entries like printCameras, optionally filtered by a name substring, and
     * only logs each entry and its interfaces without returning them.
     */
    public void printUmss(String UmsNameContains) {
        int pageStart = 0;
        int pageLimit = 100;

        try {
            PageResponse getUMSsResponse = null;
            do {
                String getUmssRequestString = "{\"filter\":{\"pageInfo\":{\"start\":" + pageStart + ",\"limit\":" + pageLimit + "},\"sortCriteria\":{\"name\":\"name\",\"sortOrder\":\"ASC\"}";
                if (UmsNameContains != null) {
                    getUmssRequestString += ",\"byNameContains\":" + gson.toJson(UmsNameContains);
                }
                getUmssRequestString += "}}";
                String jR = http.httpPost2File(urlPrefix + "mediaserver/v1_0/getUMSs", new StringEntity(getUmssRequestString), null);
                getUMSsResponse = gson.fromJson(jR, PageResponse.class);
                if (!getUMSsResponse.status.errorType.equals("SUCCESS")) {
                    LOGGER.info("Error: " + getUMSsResponse.status.errorMsg);
                    return;
                }
                if (getUMSsResponse.data.totalRows > 0) {
                    for (int i = 0; i < getUMSsResponse.data.items.length; i++) {
                        Device cm = getUMSsResponse.data.items[i];
                        LOGGER.info("UMS Name/UID and location: " + cm.name + "," + cm.uid + "," + cm.locationRef.refName);
                        if (cm.networkConfig.networkInterfaces != null) {
                            for (int j = 0; j < cm.networkConfig.networkInterfaces.length; j++) {
                                LOGGER.info("Interface: " + cm.networkConfig.networkInterfaces[j].ipAddress + ", MAC: " + cm.networkConfig.networkInterfaces[j].macAddress);
                            }
                        }
                        pageStart++;
                    }
                }
            } while ((getUMSsResponse != null) && (getUMSsResponse.data.nextPageExists == true));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Pages like getCameras over UMS entries, optionally filtered by a name substring, but keeps
     * only entries whose network interface array is present.
     */
    public List<Device> getUmss(String UmsNameContains) {
        int pageStart = 0;
        int pageLimit = 100;
        List<Device> devices = new ArrayList<>();
        try {
            PageResponse getUMSsResponse = null;
            do {
                String getUmssRequestString = "{\"filter\":{\"pageInfo\":{\"start\":" + pageStart + ",\"limit\":" + pageLimit + "},\"sortCriteria\":{\"name\":\"name\",\"sortOrder\":\"ASC\"}";
                if (UmsNameContains != null) {
                    getUmssRequestString += ",\"byNameContains\":" + gson.toJson(UmsNameContains);
                }
                getUmssRequestString += "}}";
                String jR = http.httpPost2File(urlPrefix + "mediaserver/v1_0/getUMSs", new StringEntity(getUmssRequestString), null);
                getUMSsResponse = gson.fromJson(jR, PageResponse.class);
                if (!getUMSsResponse.status.errorType.equals("SUCCESS")) {
                    LOGGER.error("Error: " + getUMSsResponse.status.errorMsg);
                    return devices;
                }
                if (getUMSsResponse.data.totalRows > 0) {
                    for (int i = 0; i < getUMSsResponse.data.items.length; i++) {
                        Device cm = getUMSsResponse.data.items[i];
                        if (cm.networkConfig.networkInterfaces != null) {
                            devices.add(cm);
                        }
                        // Skipped entries still advance pageStart, so the offset counts every row
                        // the server returned, not only the kept ones.
                        pageStart++;
                    }
                }
            } while ((getUMSsResponse != null) && (getUMSsResponse.data.nextPageExists == true));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return devices;
    }

    /**
     * Fetches the recordings of a camera and returns the name of the first one; a count other than
     * one is only logged. createClipRequest places this name in its XML.
     */
    public String getCameraRecordings(Device cm) {
        try {
            String getRecordingsString = "{\"deviceRef\":{\"refUid\":\"" + cm.uid + "\",\"refName\":\"" + cm.name + "\",\"refObjectType\":\"device_vs_camera_ip\"}}";
            String jR = http.httpPost2File(urlPrefix + "camera/v1_0/getRecordingsByCamera", new StringEntity(getRecordingsString), null);
            PageResponse getRecordingsResponse = gson.fromJson(jR, PageResponse.class);
            if (!getRecordingsResponse.status.errorType.equals("SUCCESS")) {
                LOGGER.info("Error: " + getRecordingsResponse.status.errorMsg);
                return null;
            }
            if (getRecordingsResponse.data.totalRows != 1) {
                LOGGER.info("Error: There is more than one Recording, found  " + getRecordingsResponse.data.totalRows + " recordings,  will use 1st one,");
            }
            Device recordingStream1 = getRecordingsResponse.data.items[0];
            LOGGER.info("Recording name: " + recordingStream1.name);
            return recordingStream1.name;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * Returns the uid, not the name, of the first recording catalog entry of the camera;
     * getThumbnailForRecording sends it as recordingCatalogEntryUid.
     */
    public String getRecordingCatalogEntries(Device cm) {
        try {
            String getRecordingsString = "{\"cameraRef\":{\"refUid\":\"" + cm.uid + "\",\"refName\":\"" + cm.name + "\",\"refObjectType\":\"device_vs_camera_ip\"}}";
            String jR = http.httpPost2File(urlPrefix + "camera/v1_0/getRecordingCatalogEntries", new StringEntity(getRecordingsString), null);
            PageResponse getResponse = gson.fromJson(jR, PageResponse.class);
            if (!getResponse.status.errorType.equals("SUCCESS")) {
                LOGGER.info("Error: " + getResponse.status.errorMsg);
                return null;
            }

            Device recordingCatalogUid = getResponse.data.items[0];
            LOGGER.info("Recording name: " + recordingCatalogUid.name);
            return recordingCatalogUid.uid;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * Requests a token for the camera that expires after expire seconds, sent as a JSON string,
     * e.g. 3600 becomes "3600"; the object type is taken from the Device itself rather than fixed.
     */
    public String getSecurityToken(Device cm, int expire) {
        try {
            String getSecurityTokenString = "{\"cameraRef\":{\"refUid\":\"" + cm.uid + "\",\"refName\":\"" + cm.name + "\",\"refObjectType\":\"" + cm.objectType + "\"},\"tokenExpiryInSecs\":\"" + expire + "\"}";
            String jR = http.httpPost2File(urlPrefix + "camera/v1_0/getSecurityToken", new StringEntity(getSecurityTokenString), null);
            SecurityTokenResponse getSecurityTokenResponse = gson.fromJson(jR, SecurityTokenResponse.class);
            if (!getSecurityTokenResponse.status.errorType.equals("SUCCESS")) {
                LOGGER.info("Error: " + getSecurityTokenResponse.status.errorMsg);
                return null;
            }
            // URL-encoding lets the token go straight into a query string as the clip methods do
            // with token=; spaces become + and characters such as / and = become %2F and %3D.
            String uriEncodedSecurityToken = URLEncoder.encode(getSecurityTokenResponse.data.toString(), "ISO-8859-1");
            LOGGER.info("Security Token obtained");
            return uriEncodedSecurityToken;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Encoding failed for security token: " + e.getMessage());
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * Requests a single live thumbnail (forRecordings false) at the given resolution and passes
     * filePath so the helper stores the reply there; the helper's return value is not checked.
     */
    public void getThumbnailNow(Device camera, String filePath, String size) {
        String getThumbnailNowString = "{\"request\":{\"cameraRef\":{\"refUid\":\"" + camera.uid + "\",\"refName\":\"" + camera.name + "\",\"refObjectType\":\"" + camera.objectType + "\"},\"numThumbnails\":1,\"forRecordings\":false, \"thumbnailResolution\":\"" + size + "\"}}";
        try {
            http.httpPost2File(urlPrefix + "camera/v1_0/getThumbnails", new StringEntity(getThumbnailNowString), filePath);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Costs two requests: first the catalog entry uid lookup, then the thumbnail request. Start
     * and end time are both timeInMSec, so the thumbnails are asked for at one instant of the
     * recording.
     */
    public void getThumbnailForRecording(Device camera, String filePath, String resolution, int numThubnails, long timeInMSec) {
        String recordingCatalogUid = getRecordingCatalogEntries(camera);
        LOGGER.info("getRecordingCatalogEntries: " + recordingCatalogUid);

        String getThumbnailNowString = "{\"request\":{\"cameraRef\":{\"refUid\":\"" + camera.uid + "\",\"refName\":\"" + camera.name + "\",\"refObjectType\":\"" + camera.objectType + "\"},\"numThumbnails\":" + numThubnails + ",\"forRecordings\":true, \"recordingCatalogEntryUid\":\"" + recordingCatalogUid + "\",\"startTimeInMSec\":" + timeInMSec + ",\"endTimeInMSec\":" + timeInMSec + ",\"thumbnailResolution\":\"" + resolution + "\"}}";
        try {
            http.httpPost2File(urlPrefix + "camera/v1_0/getThumbnails", new StringEntity(getThumbnailNowString), filePath);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Builds an XML clip request from the camera uid, its first recording name, the Base64 clip
     * name and requestor, and start and end in whole seconds with milliseconds fixed at 0. It
     * posts this to the UMS host with the token in the query and maps the reply text to one of
     * four status strings.
     */
    public String createClipRequest(Device camera, String umsHostName, String clipName, String userName, long startTimeSeconds, long endTimeSeconds, String securityToken) {
        String recordingName = getCameraRecordings(camera);
        // getBytes uses the platform default charset; e.g. "ab" encodes to "YWI=". downloadClip
        // encodes the same way, so the same clip name and user name must be passed to both
        // methods.
        String userNameBase64Encoded = new String(Base64.encodeBase64(userName.getBytes()));
        String clipNameBase64Encoded = new String(Base64.encodeBase64(clipName.getBytes()));

        String clipRequest = "<ClipRecordingRequest><ClipRecording><cameraUid>" + camera.uid + "</cameraUid><name>" + clipNameBase64Encoded + "</name><recording>" + recordingName + "</recording><startTime><seconds>" + startTimeSeconds + "</seconds><milliseconds>0</milliseconds></startTime><endTime><seconds>" + endTimeSeconds + "</seconds><milliseconds>0</milliseconds></endTime><type>local</type><local><format>mp4</format><audioRequired>false</audioRequired><requestor>" + userNameBase64Encoded + "</requestor></local></ClipRecording><Asynch><requestId>AXClient</requestId></Asynch></ClipRecordingRequest>";
        try {
            String lcUrl = "https://" + umsHostName + "/ums/Recording/clipping/clip?token=" + securityToken;
            String responseString = http.httpPost2File(lcUrl, new StringEntity(clipRequest), null);
            if (responseString == null) {
                return "ClipCreateFailed";
            }
            // Checks run in this order, so a reply containing both progress and SUCCESS yields
            // ClipInProgress; any other text falls through to ClipCreateFailed.
            if (responseString.contains("progress")) {
                LOGGER.info("-Clip in progress-");
                return "ClipInProgress";
            }
            if (responseString.contains("already exists")) {
                LOGGER.info("-Clip already exists-");
                return "ClipAlreadyExists";
            }
            if (responseString.contains("SUCCESS")) {
                LOGGER.info("-Clip Create issued - Success-");
                return "ClipCreateSuccess";
            }
            LOGGER.info("Clip Create Failed: " + responseString);
            return "ClipCreateFailed";
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        }
        return "ClipCreateFailed";
    }

    /**
     * Fetches a finished clip by its Base64 name into filePath; ClipInProgress means the server
     * reported the clip as not ready, and any other message gives ClipDownloadFailed.
     */
    public String downloadClip(String umsHostName, String clipName, String userName, String securityToken, String filePath) {
        String userNameBase64Encoded = new String(Base64.encodeBase64(userName.getBytes()));
        String clipNameBase64Encoded = new String(Base64.encodeBase64(clipName.getBytes()));

        // The Base64 clip name in the path and the requestor must equal the values
        // createClipRequest sent, e.g. clip "ab" is addressed as .../upload/YWI=.
        String lcUrl = "https://" + umsHostName + "/ums/Recording/clipping/upload/" + clipNameBase64Encoded + "?requestor=" + userNameBase64Encoded + "&token=" + securityToken;
        // a non-null response means the server returned a message instead of the clip file
        String responseString = http.httpGet2File(lcUrl, filePath);
        if (responseString != null) {
            if (responseString.contains("progress")) {
                LOGGER.info("-Clip in progress-");
                return "ClipInProgress";
            } else {
                LOGGER.info("ClipNotExists");
                return "ClipDownloadFailed";
            }
        } else {
            return "ClipDownloadSuccess";
        }
    }
}
