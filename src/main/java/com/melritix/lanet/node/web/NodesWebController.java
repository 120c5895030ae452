/*
 * Serves the node's web UI and REST endpoints: the index page, configuration import, root log
 * level, property updates, restarts, appliance updates (offline upload, or an online download that
 * is polled for progress and then applied), a release check, password change, general properties,
 * log export and heap dump management. The container injects collaborators into the @Context
 * fields, and failures are reported by throwing the JsonRestApiException built by newException.
 * The online update steps find their file by the last path segment of one shared URL:
 * update-file-length, then download-update, polled by downloaded-file-length, then update-ova.
 * Several changes end by restarting the appliance and logging the current subject out.
 */
package com.melritix.lanet.node.web;

import com.google.common.base.Strings;
import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.analyticsnode.web.MultipartUtility;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.AppVersionUtils;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.appliance.LiveNxApplianceType;
import com.melritix.lanet.commons.appliance.LiveNxApplianceUtils;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.services.NodePropertiesService;
import com.melritix.lanet.node.web.views.NodeLoginPage;
import com.melritix.lanet.node.web.views.NodeRootPage;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.core.util.SystemConfigUtils;
import com.melritix.lanet.server.management.PropertyNotFoundException;
import com.melritix.lanet.server.management.nodeini.TransferNodeConnManager;
import com.melritix.lanet.server.management.service.ManagementDebugServiceImpl;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.MultiplePropertiesRequest;
import com.melritix.lanet.server.rest.responses.HeapDumpInfoResponse;
import com.melritix.lanet.server.rest.responses.LogLevelResponse;
import com.melritix.lanet.server.rest.responses.MultipleHeapDumpInfoResponse;
import com.melritix.lanet.server.rest.responses.MultiplePropertiesResponse;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.ServerPropertyResponse;
import com.melritix.lanet.server.rest.responses.StringResponse;
import com.melritix.lanet.server.util.WebServerUtils;

import freemarker.template.Configuration;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.shiro.SecurityUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;

@Path("/")
public class NodesWebController {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Name of the file in the app data directory that an uploaded configuration is written to
     * before its password is checked and it is imported; every import uses this same path.
     */
    private static final String EXPORT_FILENAME = "node-config.nodeconn";
    /**
     * Name reported for the running version in the general properties list; unlike the two keys
     * below it is never looked up in ApplicationProperties.
     */
    private static final String NODE_VERSION = "nodeVersion";
    /**
     * Key both read from ApplicationProperties and reported as the property name in the general
     * properties list.
     */
    public static final String REMOTING_NODE_NAME = "remoting.node.name";
    private static final String REMOTING_NODE_ID = "remoting.node.id";

    @Context
    FileLocations fileLocations;

    @Context
    Configuration freeMarkerConfig;

    /**
     * Passed to the root page when it is rendered for an authenticated subject.
     */
    @Context
    Boolean secure;

    @Context
    UriInfo uriInfo;

    @Context
    Request request;

    @Context
    HttpServletRequest servletRequest;

    /**
     * Writes the properties sent to the properties endpoint; its IOException and
     * PropertyNotFoundException map to 500 and 404.
     */
    @Context
    NodePropertiesService nodePropertiesService;

    /**
     * Performs password changes for the logged-in principal.
     */
    @Context
    AuthenticationManager nodeAuthenticationManager;

    /**
     * Passed to the root page so it can render license information.
     */
    @Context
    NodeWebLicenseService nodeWebLicenseService;

    /**
     * Builds the zip returned by the node log export.
     */
    @Context
    NodeLogsService nodeLogsService;


    /**
     * Returns HTML for the root page when the subject is authenticated, otherwise for the login
     * page. The session-expired flag on NodeLoginResource is static state shared across requests.
     * It is cleared as soon as it is read, so the timeout message appears only on the first login
     * page served after the flag was set.
     */
    @GET
    public String getIndex() {
        String sessionTimeoutMsg = "";

        if (SecurityUtils.getSubject().isAuthenticated()) {
            NodeRootPage page = new NodeRootPage(freeMarkerConfig, secure, nodeWebLicenseService);
            return page.generatePage();
        } else {
            if (NodeLoginResource.isExpired()) {
                NodeLoginResource.setExpired(false);
                sessionTimeoutMsg = "Your session has expired! Please Login again.";
            }
            NodeLoginPage page = new NodeLoginPage(freeMarkerConfig, sessionTimeoutMsg);
            return page.generatePage();
        }
    }

    @POST
    @Path("/configurations")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Imports the node configuration",
            notes = "It will import the node configuration",
            response = String.class)
    public Response importConfigurations(@FormDataParam("importFile") InputStream fileInputStream,
                                         @FormDataParam("password") String password) {

        // A missing upload part arrives as a null stream; rejecting it here keeps an empty file
        // from being written over the import path.
        if (fileInputStream == null) {
            throw newException(Response.Status.BAD_REQUEST, "File is empty.");
        }

        // The restart notice is appended only after every step below has succeeded.
        String message = "Configuration imported successfully.";
        File importFile = new File(fileLocations.getAppDataDir(), EXPORT_FILENAME);

        // Write to file
        if (WebServerUtils.saveConfigurationFile(fileInputStream, importFile)) {
            // The password check runs before any import work. A ZipException from it is reported
            // as a wrong password (400), a password rule failure passes its own message back as
            // 400, and read or decompression failures become a logged 500.
            try {
                SystemConfigUtils.isValidPassword(importFile, password);
            } catch (ZipException ze) {
                throw newException(Response.Status.BAD_REQUEST, "Wrong Password");
            } catch (IOException | DataFormatException e) {
                LOGGER.error("Unable to import node configuration", e);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to import node configuration");
            } catch (InvalidPasswordException e) {
                throw newException(Response.Status.BAD_REQUEST, e.getMessage());
            }

            // The certificate manager and the import both use the app data directory, the same
            // directory the uploaded file was saved in.
            RemotingCertNodeManager certManager = new RemotingCertNodeManagerImpl(fileLocations.getAppDataDir());
            TransferNodeConnManager transferNodeConnManager = new TransferNodeConnManager();
            // Any failure while validating or importing becomes a 500 carrying the underlying
            // message, and the restart below is then never reached.
            try {
                transferNodeConnManager.validateAndImportNodeConn(null, importFile, password, certManager, fileLocations.getAppDataDir());
            } catch (Exception e) {
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            }

            // The restart and the logout share one try, so if the restart throws, the subject
            // stays logged in and the caller gets a 500.
            try {
                WebServerUtils.restartOvaServer(false);
                SecurityUtils.getSubject().logout();
            } catch (Exception e) {
                LOGGER.error("Failed to restart OVA", e);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to restart OVA");
            }
            message += " OVA will be rebooted.";
            return ResponseUtils.okPlainTextResponse(message);
        } else {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Error while saving configuration file.");
        }
    }

    /**
     * Reports the root logger's current level by its name, for example INFO.
     */
    @GET
    @Path("serverLogs/level")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the server root log level",
            notes = "It will return current server root log level",
            response = LogLevelResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public LogLevelResponse getRemoteLogLevel() {
        return new LogLevelResponse(LogManager.getRootLogger().getLevel().toString());
    }

    /**
     * Changes the root log level at runtime and echoes back the level name exactly as the caller
     * sent it.
     */
    @POST
    @Path("serverLogs/level")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Update the server root log level",
            notes = "It will update server root log level")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public String setRemoteLogLevel(@ApiParam(value = "The data to use for updating the log level", required = true) LogLevelResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        // SDFLoggerUtil resolves the name to a Level and returns null for a name it does not know;
        // that null is turned into a 400 before anything is changed.
        Level logLevel = SDFLoggerUtil.getLogLevelFromName(request.getLogLevel());
        if (logLevel == null) {
            throw newException(Response.Status.BAD_REQUEST, request.getLogLevel() + " is not valid log level");
        }

        SDFLoggerUtil.setLogLevel(logLevel);
        return request.getLogLevel();
    }


    /**
     * Writes the given properties and then restarts the appliance so they take effect, logging the
     * subject out. The response echoes the request's own property list, not values read back after
     * the write.
     */
    @PUT
    @Path("properties")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Updates system properties",
            notes = "Update the system properties of server",
            response = MultiplePropertiesResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultiplePropertiesResponse updateSystemProperties(@ApiParam(value = "The system properties to be updated", required = true) MultiplePropertiesRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        // A request whose property list is empty is rejected before anything is written or
        // restarted.
        if (request.getServerProperties().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Server properties is null");
        }
        try {
            nodePropertiesService.updateProperties(request.getServerProperties());
            // A JsonRestApiException thrown by this inner catch is not caught by the outer
            // catches, which handle only IOException and PropertyNotFoundException from the
            // update. So a failed restart reaches the caller as 500, while the properties have
            // already been written.
            try {
                WebServerUtils.restartOvaServer(false);
                SecurityUtils.getSubject().logout();
            } catch (Exception e) {
                LOGGER.error("Failed to restart OVA", e);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to restart OVA");
            }
        } catch (IOException ie) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to update system properties");
        } catch (PropertyNotFoundException pnfe) {
            throw newException(Response.Status.NOT_FOUND, pnfe.getMessage());
        }

        return new MultiplePropertiesResponse(request.getServerProperties(), false);
    }


    /**
     * Restarts the appliance only when the body's response field is exactly the string restart
     * (case-sensitive). On success the subject is logged out and the login page HTML is returned
     * as plain text, so the caller can show the login form directly.
     */
    @POST
    @Path("status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Restart the Node OVA",
            notes = "Restart the Node OVA",
            response = String.class)
    public Response restartOvaServer(StringResponse stringResponse) {
        String errorMessage = "Invalid request for restart the OVA";
        if (stringResponse == null) {
            throw newException(Response.Status.BAD_REQUEST, errorMessage);
        }
        // The null-or-empty test keeps equals from being called on null; a null or empty value
        // falls through to the 400 branch.
        if (!Strings.isNullOrEmpty(stringResponse.getResponse()) && stringResponse.getResponse().equals("restart")) {
            try {
                WebServerUtils.restartOvaServer(false);
            } catch (Exception e) {
                LOGGER.error("Failed to restart ova.", e);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to restart ova.");
            }
            SecurityUtils.getSubject().logout();
            NodeLoginPage page = new NodeLoginPage(freeMarkerConfig, "");
            return ResponseUtils.okPlainTextResponse(page.generatePage());
        } else {
            throw newException(Response.Status.BAD_REQUEST, errorMessage);
        }
    }

    /**
     * Applies an uploaded update package. The uploaded stream is handed to
     * WebServerUtils.updateOva with no file argument, together with the original filename, the
     * node hostname and the appliance flag.
     */
    @POST
    @Path("ova/status/offline")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Updates the  node ova offline",
            notes = "It will update the  node ova offline",
            response = String.class)
    public Response updateOffline(@FormDataParam("filename") String filename,
                                  @FormDataParam("update") InputStream fileInputStream) {

        if (fileInputStream == null) {
            throw newException(Response.Status.BAD_REQUEST, "File is empty.");
        }
        if (StringUtils.isNullOrEmptyString(filename)) {
            throw newException(Response.Status.BAD_REQUEST, "Filename is empty.");
        }
        // The node hostname must be configured; without it the update cannot be addressed and a
        // 500 is returned before the upload is processed.
        String nodeAddress = ApplicationProperties.getProperty("remoting.node.hostname");
        if (nodeAddress == null) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, " Node Address is null");
        }
        LiveNxApplianceType liveNxApplianceType = LiveNxApplianceUtils.getLiveNxAppliance();
        // Cloud and unrecognised appliance types are refused with 400; every other type continues.
        if (liveNxApplianceType == LiveNxApplianceType.CLOUD_APPLIANCE || liveNxApplianceType == LiveNxApplianceType.OTHER) {
            throw newException(Response.Status.BAD_REQUEST, "Invalid LiveNx Appliance.");
        }
        // The flag is true only for the Ubuntu appliance type and false for every other type that
        // gets past the check above.
        boolean isLiveNxAdmin = liveNxApplianceType == LiveNxApplianceType.UBUNTU_APPLIANCE;
        try {
            return ResponseUtils.okPlainTextResponse(WebServerUtils.updateOva(fileInputStream, null, filename, nodeAddress, isLiveNxAdmin));
        } catch (FileNotFoundException fnfe) {
            throw newException(Response.Status.BAD_REQUEST, fnfe.getMessage());
        } catch (Exception e) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Downloads an update package from an http or https URL into the system temp directory, stored
     * under the URL's last path segment. For example, a URL whose last segment is pkg.zip is saved
     * as pkg.zip. The request blocks until the copy finishes, so progress is read by separate
     * calls to downloaded-file-length, which measure the same file while it grows.
     */
    @POST
    @Path("ova/status/online/download-update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Update the node ova online",
            notes = "It will download the .enc or .zip from provided url ",
            response = String.class)
    public Response updateOnline1(@FormDataParam("updateUrl") String updateUrl) {
        if (StringUtils.isNullOrEmptyString(updateUrl)) {
            throw newException(Response.Status.BAD_REQUEST, "Url is null");
        }
        // The scheme check also guarantees the URL contains a slash, so lastIndexOf below never
        // returns -1.
        if (!updateUrl.startsWith("http://") && !updateUrl.startsWith("https://")) {
            throw newException(Response.Status.BAD_REQUEST, "Url is not http or https.");
        }
        File systemTempDir = FileUtils.getSystemTempDir();
        String updateFileName = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
        File updateFilePath = new File(systemTempDir, updateFileName);
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try {
            // Removing any earlier copy ensures the size seen by progress polling comes only from
            // this download.
            if (updateFilePath.exists()) {
                //New update file is downloaded can delete the existing one.
                updateFilePath.delete();
            }
            if (updateUrl.startsWith("https")) {
                MultipartUtility.initSslConnection();
            }
            URL website = new URL(updateUrl);
            rbc = Channels.newChannel(website.openStream());
            fos = new FileOutputStream(updateFilePath);
            // Passing Long.MAX_VALUE as the count makes this single call copy the whole stream,
            // starting at file position 0.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        } catch (Exception e) {
            LOGGER.error("Failed to download file.", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to download file.");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    LOGGER.error(ioe.getMessage());
                }
            }
            if (rbc != null) {
                try {
                    rbc.close();
                } catch (IOException ioe) {
                    LOGGER.error(ioe.getMessage());
                }
            }
        }
        return ResponseUtils.okPlainTextResponse("Update file downloaded successfully !");
    }

    /**
     * Applies the package that download-update saved earlier. The file path is derived from the
     * URL exactly as it was during the download, so the caller must send the same URL. No stream
     * or filename is passed to WebServerUtils.updateOva, only the temp file.
     */
    @POST
    @Path("ova/status/online/update-ova")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Update the node ova online",
            notes = "It will update the node ova online",
            response = String.class)
    public Response updateOva(@FormDataParam("updateUrl") String updateUrl) {

        if (StringUtils.isNullOrEmptyString(updateUrl)) {
            throw newException(Response.Status.BAD_REQUEST, "Url is null");
        }

        String nodeAddress = ApplicationProperties.getProperty("remoting.node.hostname");
        if (nodeAddress == null) {
            throw newException(Response.Status.BAD_REQUEST, "Node address is null");
        }

        LiveNxApplianceType liveNxApplianceType = LiveNxApplianceUtils.getLiveNxAppliance();
        if (liveNxApplianceType == LiveNxApplianceType.CLOUD_APPLIANCE || liveNxApplianceType == LiveNxApplianceType.OTHER) {
            throw newException(Response.Status.BAD_REQUEST, "Invalid LiveNx Appliance.");
        }
        // Same appliance gating and flag as the offline update, so both update paths accept the
        // same set of appliance types.
        boolean isLiveNxAdmin = liveNxApplianceType == LiveNxApplianceType.UBUNTU_APPLIANCE;

        File systemTempDir = FileUtils.getSystemTempDir();
        String updateFileName = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
        File updateFilePath = new File(systemTempDir, updateFileName);
        try {
            return ResponseUtils.okPlainTextResponse(WebServerUtils.updateOva(null, updateFilePath, null, nodeAddress, isLiveNxAdmin));
        } catch (FileNotFoundException fnfe) {
            throw newException(Response.Status.BAD_REQUEST, fnfe.getMessage());
        } catch (Exception e) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the remote package size in whole mebibytes, as plain text, without downloading it.
     * Any earlier temp copy is deleted first, so a later progress poll starts from zero.
     */
    @POST
    @Path("ova/status/online/update-file-length")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Update the node ova online",
            notes = "It will return the full length of .enc or .zip file with specified url",
            response = Long.class)
    public Response getFileLength(@FormDataParam("updateUrl") String updateUrl) {

        if (StringUtils.isNullOrEmptyString(updateUrl)) {
            throw newException(Response.Status.BAD_REQUEST, "Url is null");
        }
        if (!updateUrl.startsWith("http://") && !updateUrl.startsWith("https://")) {
            throw newException(Response.Status.BAD_REQUEST, "Url is not http or https.");
        }
        File systemTempDir = FileUtils.getSystemTempDir();
        String updateFileName = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
        File updateFile = new File(systemTempDir, updateFileName);
        // Deleted before the remote check, so the old copy is gone even if the URL later turns out
        // to be unreachable.
        if (updateFile.exists()) {
            //New update file is downloaded can delete the existing one.
            updateFile.delete();
        }
        URLConnection conn = null;
        try {
            if (updateUrl.startsWith("https")) {
                MultipartUtility.initSslConnection();
            }
            URL url = new URL(updateUrl);
            conn = url.openConnection();
            // For HTTP connections a HEAD request fetches only the headers; other URL connection
            // types keep their default behaviour.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("HEAD");
            }
            // Reading the input stream is what actually sends the request, so connection and HTTP
            // errors surface here; an HTTP 404 comes back as FileNotFoundException.
            conn.getInputStream();
            // Integer division floors the result: 157286400 bytes becomes 150, and anything under
            // 1048576 bytes becomes 0. An unknown length of -1 also gives 0, because Java division
            // truncates toward zero.
            long updateFileSize = conn.getContentLengthLong() / 1024 / 1024;
            return ResponseUtils.okPlainTextResponse(Long.toString(updateFileSize));
        } catch (UnknownHostException uhe) {
            LOGGER.error("Unable to resolve host name.", uhe);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to resolve host name.");
        } catch (ConnectException conEx) {
            LOGGER.error("Connection timed out. ", conEx);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Connection timed out.");
        } catch (FileNotFoundException fnfe) {
            LOGGER.debug("Url not found " + updateUrl, fnfe);
            throw newException(Response.Status.BAD_REQUEST, "Url not found.");
        } catch (IOException ioe) {
            LOGGER.error("Failed to get file length.", ioe);
            throw newException(Response.Status.BAD_REQUEST, "No valid file associated with Url.");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to process Url.");
        } finally {
            // Disconnect runs on success and on failure, so the HEAD connection is never left
            // open.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    /**
     * Reports how much of the download exists on disk, in whole mebibytes floored the same way as
     * update-file-length. For example, 52428800 bytes gives 50. If no file exists yet, the result
     * is 0, so callers can poll this before the download begins.
     */
    @POST
    @Path("ova/status/online/downloaded-file-length")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Update the node ova online",
            notes = "It will return the downloaded percentage of .enc or .zip file with specified url",
            response = Long.class)
    public Response getCurrentDownlodedFileLength(@FormDataParam("updateUrl") String updateUrl) {

        if (StringUtils.isNullOrEmptyString(updateUrl)) {
            throw newException(Response.Status.BAD_REQUEST, "Url is null");
        }
        File systemTempDir = FileUtils.getSystemTempDir();
        String updateFileName = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
        File updateFilePath = new File(systemTempDir, updateFileName);
        long downloadeFileSize = 0L;
        try {
            if (updateFilePath.exists()) {
                downloadeFileSize = updateFilePath.length() / 1024 / 1024;
                return ResponseUtils.okPlainTextResponse(Long.toString(downloadeFileSize));
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to get file length.", ex);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        return ResponseUtils.okPlainTextResponse(Long.toString(downloadeFileSize));
    }

    /**
     * Fetches the latest release document and compares its version field with the running release
     * version. If the remote version is newer, it returns a sentence with the first five
     * characters of the current version string and the new version; otherwise it returns Up to
     * date.
     */
    @GET
    @Path("/ova/version")
    @Produces({MediaType.TEXT_PLAIN})
    @ApiOperation(value = "Gets version update of ova",
            notes = "Get version update of ova",
            response = String.class)
    public String getVersionUpdate() {
        try {
            try(InputStream inputStream = new URL("https://updates.vendor.example/Dev/latest").openStream()) {
                String line;
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))){
                    // Lines are concatenated without separators; that is harmless for the JSON
                    // parsing that follows.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    // A body that is not JSON, or that lacks a version field, throws here and ends
                    // in the generic 500 below, as does any network failure.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String newVersionString = jsonObject.getString("version");
                    AppVersionManager appVersionManager = new AppVersionManagerImpl();
                    return AppVersionUtils.createReleaseVersionFromAppVersionString(newVersionString).isGreaterThan(appVersionManager.getReleaseVersion())
                            ? "Current version: " + appVersionManager.getVersionString().substring(0, 5) +
                            ", New version: " + newVersionString
                            : "Up to date";
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get version.", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get version.");
        }
    }

    /**
     * Changes the password of the currently logged-in user. Missing form fields default to empty
     * strings, so password rules, not null checks, reject them.
     */
    @POST
    @Path("/user")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @ApiOperation(value = "User Password Change",
            notes = "Change a user's password by providing the current password and new password",
            response = Response.class)
    public Response changePassword(@ApiParam(value = "The current password for the user name provided", required = true)
                                   @FormDataParam("oldPassword") @DefaultValue("") String oldPassword,
                                   @ApiParam(value = "The new password for the user name provided", required = true)
                                   @FormDataParam("newPassword") @DefaultValue("") String newPassword)
            throws OAuthSystemException {

        if (!SecurityUtils.getSubject().isAuthenticated()) {
            throw newException(Response.Status.UNAUTHORIZED, "No authenticated user found");
        }

        try {
            // The principal is lower-cased before use, so the user is looked up by the lower-case
            // form of the logged-in name.
            nodeAuthenticationManager.changePassword(SecurityUtils.getSubject().getPrincipal().toString().toLowerCase(), oldPassword, newPassword);
        } catch (PasswordConstraintsException | SameOldNewPasswordException | InvalidPasswordException e) {
            throw newException(Response.Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Failed to change password.", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to change password.");
        }
        return ResponseUtils.okPlainTextResponse("Password changed successfully.");
    }

    /**
     * Returns the version, node name, node id and appliance version assembled by
     * getNodeGeneralPropertiesResponse.
     */
    @GET
    @Path("/general")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets node general properties",
            notes = "This will return the node general properties",
            response = MultiplePropertiesResponse.class)
    public MultiplePropertiesResponse getNodeGeneralProperties() {
        return new MultiplePropertiesResponse(getNodeGeneralPropertiesResponse(), true);
    }

    /**
     * Builds and returns a zip containing only the node logs.
     */
    @GET
    @Path("nodeLogs")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Gets Server logs",
            notes = "System logs for server")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response exportServerLogs() {
        try {
            File nodeLogsZip = nodeLogsService.requestAndGetNodeLogs(Collections.singletonList(LogZipupExporterTask.LogsSelector.NODE));

            // A null or missing zip is turned into a FileNotFoundException here, so it is reported
            // by the clause below as a 500 with that message.
            if (nodeLogsZip == null || !nodeLogsZip.exists()) {
                throw new FileNotFoundException("Unable to find node logs directory");
            }
            return ApiUtils.createZipDownloadResponse(nodeLogsZip);
        } catch (FileNotFoundException fnfe) {
            LOGGER.error("Unable to find node logs directory");
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, fnfe.getMessage());
        } catch (JsonRestApiException jrae) {
            LOGGER.error(jrae.getMessage(), jrae);
            throw jrae;
        } catch (Exception e) {
            LOGGER.error("Unable to create node log zip", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to create node log zip");
        }
    }

    /**
     * Lists the sanitized heap dumps, newest first, ordered by last-modified time descending.
     */
    @GET
    @Path("heapDumps/results")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the list of heap dump files", notes = "This will return the list of heap dump files",
            response = MultipleHeapDumpInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleHeapDumpInfoResponse getAllHeapDumps() {
        try {
            List<File> heapDumpFiles = HeapDumpUtils.getSanitizedHeapDumpFiles();
            return new MultipleHeapDumpInfoResponse(
                    heapDumpFiles.stream().sorted(
                            Comparator.comparing(File::lastModified, Comparator.reverseOrder()))
                            .map(
                                    file -> new HeapDumpInfoResponse(file.getAbsolutePath(), file.getName(),
                                            file.lastModified(), file.length(), true, null, null)
                            ).collect(Collectors.toList())
            );
        } catch (Exception e) {
            LOGGER.error("Failed to get the heap dump files ", e.getMessage());
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get the heap dump files " + e.getMessage());
        }
    }

    /**
     * Downloads a heap dump as a zip. The path parameter is only compared with the names of files
     * returned by getSanitizedHeapDumpFiles and is never used to build a path, so only listed
     * files can be returned. An unmatched name gives 400.
     */
    @GET
    @Path("heapDumps/results/{filename}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Exports the selected heap dump file", notes = "This will download the selected heap dump file", response = Response.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response exportHeapDumpFile(@PathParam("filename") String filename) {
        if (filename != null && !filename.isEmpty()) {
            try {
                List<File> heapDumpFiles = HeapDumpUtils.getSanitizedHeapDumpFiles();
                File sourceFile = null;
                for (File heapDumpFile : heapDumpFiles) {
                    if (filename.equals(heapDumpFile.getName())) {
                        sourceFile = heapDumpFile;
                        break;
                    }
                }
                if (sourceFile == null) {
                    throw newException(Response.Status.BAD_REQUEST, "Unable to find heap dump file " + filename);
                }
                // Each failed file check is a 400 thrown inside the try. The JsonRestApiException
                // clause below passes them through rather than letting the generic clause turn
                // them into 500s.
                if (!sourceFile.isFile()) {
                    throw newException(Response.Status.BAD_REQUEST, sourceFile.getAbsoluteFile() + " is not valid file.");
                }
                if (!sourceFile.exists()) {
                    throw newException(Response.Status.BAD_REQUEST, sourceFile.getAbsoluteFile() + " does not exist.");
                }
                if (!sourceFile.canRead()) {
                    throw newException(Response.Status.BAD_REQUEST, "The selected source file is not readable: " + sourceFile);
                }
                return ApiUtils.createZipDownloadResponse(sourceFile);
            } catch (JsonRestApiException jrae) {
                throw jrae;
            } catch (Exception e) {
                LOGGER.error("Failed to get the heap dump files ", e.getMessage());
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get the heap dump files " + e.getMessage());
            }
        } else {
            throw newException(Response.Status.BAD_REQUEST, "Filename is not valid");
        }
    }

    /**
     * Deletes one listed heap dump, matched by exact name the same way as the download. The
     * response echoes the requested name with a zero timestamp, because the file no longer exists
     * to be read.
     */
    @DELETE
    @Path("heapDumps/results/{filename}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the existing heap dump file from server",
            notes = "It will delete the existing heap dump file from node",
            response = HeapDumpInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public HeapDumpInfoResponse deleteHeapDump(@PathParam("filename") String filename) {

        if (filename != null && !filename.isEmpty()) {
            try {
                List<File> heapDumpFiles = HeapDumpUtils.getSanitizedHeapDumpFiles();
                File sourceFile = null;
                for (File heapDumpFile : heapDumpFiles) {
                    if (filename.equals(heapDumpFile.getName())) {
                        sourceFile = heapDumpFile;
                        break;
                    }
                }

                if (sourceFile == null) {
                    throw newException(Response.Status.BAD_REQUEST, "Unable to find heap dump file " + filename);
                }
                if (!sourceFile.isFile()) {
                    throw newException(Response.Status.BAD_REQUEST, sourceFile.getAbsoluteFile() + " is not valid file.");
                }
                if (!sourceFile.exists()) {
                    throw newException(Response.Status.BAD_REQUEST, sourceFile.getAbsoluteFile() + " does not exist.");
                }
                // Write permission is checked before deleting, so an unwritable file gives a 400
                // with its path instead of a failed delete.
                if (!sourceFile.canWrite()) {
                    throw newException(Response.Status.BAD_REQUEST, "The selected source file is not writable: " + sourceFile);
                }
                // File.delete reports failure by returning false rather than throwing, so its
                // result must be checked here.
                if (!sourceFile.delete()) {
                    throw newException(Response.Status.INTERNAL_SERVER_ERROR, "failed to delete heap dump file");
                }
            } catch (JsonRestApiException jrae) {
                throw jrae;
            } catch (Exception e) {
                LOGGER.error("failed to delete heap dump file", e);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "failed to delete heap dump file");
            }
            return new HeapDumpInfoResponse(null, filename, 0L, null, true, null, null);

        } else {
            throw newException(Response.Status.BAD_REQUEST, "Filename is not valid");
        }
    }

    /**
     * Creates a new sanitized heap dump and returns its path, name, time and size; any failure,
     * including a missing dump directory, is reported as a 500.
     */
    @POST
    @Path("heapDumps")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Generate sanitize the heap dump",
            notes = "It will generate sanitize the heap dump",
            response = HeapDumpInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public HeapDumpInfoResponse generateSanitizeHeapDump() {

        try {
            File file = createSanitizeHeapDump();
            return new HeapDumpInfoResponse(file.getAbsolutePath(), file.getName(), file.lastModified(),
                    file.length(), true, null, null);
        } catch (Exception e) {
            LOGGER.error("failed to generate sanitize heap dump", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to generate sanitize heap dump");
        }
    }

    /**
     * Fails with IOException when the heap dump directory does not exist. Otherwise it writes a
     * sanitized dump under a freshly generated unique name and returns the file
     * ManagementDebugServiceImpl produced.
     */
    public File createSanitizeHeapDump() throws Exception {

        File heapDir = HeapDumpUtils.getHeapDumpDirectory();
        if (!heapDir.exists()) {
            throw new IOException("Heap Dump Directory does not exists");
        }
        return new ManagementDebugServiceImpl().sanitizedHeapDump(HeapDumpUtils.generateUniqueHeapDumpFileName());
    }


    /**
     * Builds four name and value entries: the version, the node name, the node id and ova.version,
     * which is set only on the TINYCORE_OVA appliance type and is null otherwise. If reading that
     * version fails, the entry is still added with a null value, so the list always holds all four
     * names.
     */
    private List<ServerPropertyResponse> getNodeGeneralPropertiesResponse() {

        AppVersionManager appVersionManager = new AppVersionManagerImpl();
        List<ServerPropertyResponse> properties = new ArrayList<>();
        properties.add(new ServerPropertyResponse(NODE_VERSION, appVersionManager.getVersionString()));
        properties.add(new ServerPropertyResponse(REMOTING_NODE_NAME, ApplicationProperties.getProperty(REMOTING_NODE_NAME)));
        properties.add(new ServerPropertyResponse(REMOTING_NODE_ID, ApplicationProperties.getProperty(REMOTING_NODE_ID)));
        try {
            LiveNxApplianceType applianceType = LiveNxApplianceUtils.getLiveNxAppliance();
            properties.add(new ServerPropertyResponse("ova.version", applianceType == LiveNxApplianceType.TINYCORE_OVA ? WebServerUtils.getOvaVersion() : null));
        } catch (FileNotFoundException e) {
            LOGGER.error("Unable to get ova version", e);
            properties.add(new ServerPropertyResponse("ova.version", null));
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            properties.add(new ServerPropertyResponse("ova.version", null));
        }
        // The final order comes from ServerPropertyResponse's natural ordering, not from the order
        // in which entries were added.
        Collections.sort(properties);
        return properties;
    }



    /**
     * Builds the exception rather than throwing it, so every caller writes throw newException. The
     * URI is the request's base URI joined with this class's path. It reads the injected UriInfo,
     * so it works only while a request is being served.
     */
    private JsonRestApiException newException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(NodesWebController.class).build().getPath())
                .build();

        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
