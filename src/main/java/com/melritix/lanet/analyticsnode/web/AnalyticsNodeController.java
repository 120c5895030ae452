/*
 * JAX-RS resource mounted at the root path that serves the analytics node's own web interface:
 * HTML pages rendered through FreeMarker, chosen by the Shiro login state, plus JSON and
 * plain-text endpoints that import a node connection file, read, validate and update node
 * properties, change the password, restart the OVA and update it offline or online. Every handler
 * reads and writes the shared `analyticsNodeProperties` store injected through `@Context`. The
 * online update is a call sequence that shares one temp file named by `getEncFile`:
 * `enc-file-length` clears any old file and reports the remote size, `download-enc` writes the
 * file, `downloaded-file-length` reports its growing size, and `update-ova` applies it. Every
 * failure is raised as the `JsonRestApiException` built by `newException`.
 */
package com.melritix.lanet.analyticsnode.web;

import com.google.common.base.Strings;
import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.flowcollector.UploadManagerImpl;
import com.melritix.lanet.analyticsnode.main.ImportAnalyticsNodeConnectionFile;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.analyticsnode.web.views.AnalyticsNodeChangePassword;
import com.melritix.lanet.analyticsnode.web.views.AnalyticsNodeLoginPage;
import com.melritix.lanet.analyticsnode.web.views.AnalyticsNodeRootPage;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.AppVersionUtils;
import com.melritix.lanet.commons.appliance.LiveNxApplianceType;
import com.melritix.lanet.commons.appliance.LiveNxApplianceUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.server.core.util.SystemConfigUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AnalyticsNodeCloudPropertiesRequest;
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
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.shiro.SecurityUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;

/**
 * Defines the root resource of the analytics node web interface.
 */
@Path("/")
public class AnalyticsNodeController
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed name under the app data dir where an uploaded configuration is saved before its
	 * password is checked and it is imported.
	 */
	private static final String EXPORT_FILENAME = "analytics-node.conn";
	/**
	 * Property keys; the same strings are used as names in the property responses, and
	 * `updateProperties` stores whatever names the client sends back.
	 */
	private static final String REMOTING_NODE_NAME = "remoting.node.name";
	private static final String REMOTING_NODE_HOST_NAME = "remoting.node.hostname";
	private static final String REMOTING_NODE_PORT = "remoting.node.port";
	private static final String REMOTING_NODE_ID = "remoting.node.id";
	private static final String ANALYTICS_NODE_UPLOAD_URI = "analytics-node.upload-uri";
	private static final String ANALYTICS_NODE_UPLOAD_USERNAME = "analytics-node.upload-username";
	private static final String ANALYTICS_NODE_UPLOAD_PASSWORD = "analytics-node.upload-password";
	private static final String ANALYTICS_NODE_CONNECTION_STATUS = "nodeConnectionStatus";
	private static final String ANALYTICS_NODE_VERSION = "analyticsNodeVersion";
	private static final String ANALYTICS_NODE_HTTPS_SERVER_PORT = "analytics-node.https-server.port";
	private static final String ANALYTICS_NODE_CACHE_APPLICATION_ENABLED = "cache.application.enabled";
	private static final String REMOTING_ANALYTICS_NODE_PORT_PROP = "remoting.analytics-node.port";
	private static final String REMOTING_ANALYTICS_NODE_HOSTNAME_PROP = "remoting.analytics-node.hostname";
	/**
	 * Format string whose `%s` is filled with a host name; the port 8443 and the admin API path
	 * are fixed, and the two constants below append a path segment to it.
	 */
	private final static String JIDOTEKI_BASE_URL = "https://%s:8443/api/v1/admin/";
	private final static String JIDOTEKI_SETUP_URL = JIDOTEKI_BASE_URL + "setup";
	private final static String JIDOTEKI_UPDATE_URL = JIDOTEKI_BASE_URL + "update";

	@Context
	FileLocations fileLocations;

	@Context
	Configuration freeMarkerConfig;

	/**
	 * Passed unchanged to the root page when it is rendered for an authenticated user.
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
	 * Shared node configuration: read by the getters and page rendering, rewritten by the import
	 * and update endpoints.
	 */
	@Context
	AnalyticsNodeProperties analyticsNodeProperties;

	@Context
	AuthenticationManager analyticsNodeAuthenticationManager;

	/**
	 * May be null, or may return no node info; `getAnalyticsNodeGeneralPropertiesResponse` checks
	 * both cases before using it.
	 */
	@Context
	AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService;

	/**
	 * Chooses the page by Shiro login state: the root page with node properties and node info for
	 * an authenticated subject, otherwise the login page.
	 */
	@GET
	public String getIndex()
	{
		if (SecurityUtils.getSubject().isAuthenticated())
		{
			AnalyticsNodeRootPage page = new AnalyticsNodeRootPage(this.freeMarkerConfig, this.secure,
					analyticsNodeProperties, analyticsNodeNodeInfoService);
			return page.generatePage();
		}
		else
		{
			AnalyticsNodeLoginPage page = new AnalyticsNodeLoginPage(this.freeMarkerConfig);
			return page.generatePage();
		}
	}

	/**
	 * Renders the change-password form without checking login; the POST to the same path does the
	 * authentication check.
	 */
	@GET
	@Path("/user")
	public String getChangePasswordPage()
	{
		AnalyticsNodeChangePassword page = new AnalyticsNodeChangePassword(this.freeMarkerConfig);
		return page.generatePage();
	}

	/**
	 * Makes the same choice as `getIndex`, so a POST to the root renders the same page a GET
	 * would.
	 */
	@POST
	public String getPostBack()
	{
		if (SecurityUtils.getSubject().isAuthenticated())
		{
			AnalyticsNodeRootPage page = new AnalyticsNodeRootPage(this.freeMarkerConfig, this.secure,
					analyticsNodeProperties, analyticsNodeNodeInfoService);
			return page.generatePage();
		}
		else
		{
			AnalyticsNodeLoginPage page = new AnalyticsNodeLoginPage(this.freeMarkerConfig);
			return page.generatePage();
		}
	}


	@POST
	@Path("/configurations")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(
	{ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@ApiOperation(
			value = "Imports the analytics node configuration",
			notes = "It will import the analytics node configuration",
			response = String.class)
	public Response importConfigurations(
			@FormDataParam("importFile")
			InputStream fileInputStream,
			@FormDataParam("password")
			String password
			)
	{
		// A missing `importFile` form part arrives as a null stream and is rejected before
		// anything is written.
		if (fileInputStream == null)
		{
			throw newException(Status.BAD_REQUEST, "File is empty.");
		}
		String message = "Configuration imported successfully.";

		File importFile = new File(this.fileLocations.getAppDataDir(), EXPORT_FILENAME);
		// Every later step reads the saved copy, so a failed save stops the import with a 500.
		if (WebServerUtils.saveConfigurationFile(fileInputStream, importFile))
		{
			try
			{
				// Checks the password against the saved file; a `ZipException` from the check is
				// reported as a wrong password (400), I/O and data-format errors become a logged
				// 500, and an `InvalidPasswordException` passes its own message back as a 400.
				SystemConfigUtils.isValidPassword(importFile, password);

			}
			catch (ZipException ze)
			{
				throw newException(Status.BAD_REQUEST, "Wrong Password");
			}
			catch (IOException | DataFormatException e)
			{
				LOGGER.error("Unable to import analytics node configuration", e);
				throw newException(Status.INTERNAL_SERVER_ERROR, "Unable to import analytics node configuration");
			}
			catch (InvalidPasswordException e)
			{
				throw newException(Status.BAD_REQUEST, e.getMessage());
			}

			File resourceDir = FileUtils.getWorkDir();
			// Imports the saved connection file from the app data dir using the work dir and the
			// same password; a false result becomes a 500.
			if (!ImportAnalyticsNodeConnectionFile.importConnectionFile(resourceDir, this.fileLocations.getAppDataDir(), password))
			{
				throw newException(Status.INTERNAL_SERVER_ERROR, "Failed to import the configuration.");
			}

			// Reloading the analytics node props if this is first time startup.
			if (this.analyticsNodeProperties.getProperty(REMOTING_NODE_ID) == null)
		    {
		        this.analyticsNodeProperties.loadPropertiesFromFile();
		    }
		    else
		    {
		    	try
                {
                    WebServerUtils.restartOvaServer(true);
                    // The logout runs only after the restart call returns, so the session is still
                    // ended when the restart is merely scheduled.
                    SecurityUtils.getSubject().logout();
                }
                catch (Exception e)
                {
                    LOGGER.error("Failed to restart OVA", e);
                    throw newException(Status.INTERNAL_SERVER_ERROR, "Failed to restart OVA");
                }
		    	message += " OVA will be rebooted.";
		    }
		}
		else
		{
			throw newException(Status.INTERNAL_SERVER_ERROR, "Error while saving configuration file.");
		}

		return ResponseUtils.okPlainTextResponse(message);
	}

	@PUT
	@Path("/properties")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(
	{ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@ApiOperation(
			value = "Updates analytics node properties",
			notes = "Update the analytics node properties",
			response = String.class)
	public Response updateSystemProperties(
			@ApiParam(
					value = "The data to use for updating analytics node properties",
					required = true)
			MultiplePropertiesResponse request )
	{
		// Checks run in order and the first failure throws, so nothing is written for a null body
		// or an empty property list.
		if (request == null)
		{
			throw newException(Status.BAD_REQUEST, "request is null");
		}
		if (request.getServerProperties().isEmpty())
		{
			throw newException(Status.BAD_REQUEST, "Server properties is null");
		}

		try
		{
			// `updateProperties` writes the values to disk and clears the applied flag; an I/O
			// failure here stops the request before any restart.
			this.updateProperties(request.getServerProperties());
		}
		catch (IOException e)
		{
			LOGGER.error("Failed to update analytics node properties.", e);
			throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to update analytics node properties.");
		}

		try
        {
            // The restart runs only after the write succeeds, so the node comes back up with the
            // new values; the session is logged out afterwards.
            WebServerUtils.restartOvaServer(true);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to restart ova.", e);
            throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to restart ova.");
        }
		SecurityUtils.getSubject().logout();

		return ResponseUtils.okPlainTextResponse("Properties updated successfully. OVA will be rebooted.");
	}

	@POST
	@Path("/properties/validate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(
	{ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@ApiOperation(
			value = "Updates analytics node properties",
			notes = "Update the analytics node properties",
			response =	Response.class)
	public Response validateAnalyticsNodeProperties(
	        @ApiParam(
	                value = "The data to use for updating analytics node properties",
	                required = true)
	        AnalyticsNodeCloudPropertiesRequest request )
	{
	    // Runs the port check before the cloud check; each throws on its first failure, and a 200
	    // with no body means both passed or their flags were off.
	    if (request == null)
        {
            throw newException(Status.BAD_REQUEST, "request is null");
        }

	    this.validateAnalyticsNodeHttpsPortProperty(request);

        this.validateAnalyticsNodeCloudProperties(request);

		return Response.ok().build();
	}

	@GET
	@Path("/properties")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Gets analytics node properties",
			notes = "Get the analytics node properties",
			response = MultiplePropertiesResponse.class)
	public MultiplePropertiesResponse getSystemProperties()
	{
		try
        {
            // Pairs the sorted property list with the store's applied flag; any failure while
            // building it becomes a logged 500.
            return new MultiplePropertiesResponse(this.getAnalyticsNodePropertiesResponse(), this.analyticsNodeProperties.isApplied());
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to retrieve analytics node properties.", e);
            throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to retrieve analytics node properties.");
        }
	}

	@GET
	@Path("/general")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Gets analytics node general properties",
			notes = "This will return the analytics node general properties",
			response = MultiplePropertiesResponse.class)
	public MultiplePropertiesResponse getAnalyticsNodeGeneralProperties()
	{
		// Same response shape as `getSystemProperties`, but holds status, version and identity
		// entries rather than editable settings.
		return new MultiplePropertiesResponse(this.getAnalyticsNodeGeneralPropertiesResponse(), this.analyticsNodeProperties.isApplied());
	}

	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(
	{ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@ApiOperation(
			value = "User Password Change",
			notes = "Change a user's password by providing the current password and new password",
			response = Response.class)
	@Path("/user")
	public Response changePassword(
	        @ApiParam(
	                value = "The current password for the user name provided",
	                required = true)
	        @DefaultValue("")
	        @FormDataParam("oldPassword")
	        String oldPassword,
	        @ApiParam(
	                value = "The new password for the user name provided",
	                required = true)
	        @DefaultValue("")
	        @FormDataParam("newPassword")
            String newPassword ) throws OAuthSystemException
	{
        // Check if there is a user authenticated
        if (!SecurityUtils.getSubject().isAuthenticated())
        {
            // `@DefaultValue("")` means missing form fields arrive as empty strings, so only
            // authentication is checked here and password rules are left to the authentication
            // manager.
            throw newException(Status.UNAUTHORIZED, "No authenticated user found");
        }

        try
        {
            // The principal is lowercased before lookup, so the account name is always passed in
            // lower case; constraint, same-password and invalid-password errors become 400 with
            // their own message, and anything else a logged 500.
            this.analyticsNodeAuthenticationManager.changePassword(
                    SecurityUtils.getSubject().getPrincipal().toString().toLowerCase(),
                    oldPassword, newPassword);
        }
        catch (PasswordConstraintsException | SameOldNewPasswordException | InvalidPasswordException e)
        {
            throw newException(Status.BAD_REQUEST, e.getMessage());
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to change password.", e);
            throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to change password.");

        }

        return Response.ok().entity("Password changed successfully.").build();
	}

	@POST
    @Path("/status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(
    { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @ApiOperation(
            value = "Restart the Analytics node OVA",
            notes = "Restart the Analytics node OVA",
            response = String.class)
	public Response restartOvaServer(StringResponse statusRequest)
    {
	    // Only the exact, case-sensitive body value `restart` triggers a restart; null, empty or
	    // any other value gets the same 400.
	    String errorMessage = "Invalid request for restart the OVA";
        if (statusRequest == null)
        {
            throw newException(Status.BAD_REQUEST, errorMessage);
        }

        if ((!Strings.isNullOrEmpty(statusRequest.getResponse()) && statusRequest.getResponse().equals("restart")))
        {
        	try
            {
        		WebServerUtils.restartOvaServer(true);
            }
            catch (Exception e)
            {
                LOGGER.error("Failed to restart ova.", e);
                throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to restart ova.");
            }
            // After the restart call the session is ended and the login page HTML is returned as
            // plain text, so the client can show it in place.
            SecurityUtils.getSubject().logout();

            AnalyticsNodeLoginPage page = new AnalyticsNodeLoginPage(this.freeMarkerConfig);
            return ResponseUtils.okPlainTextResponse(page.generatePage());
        }
        else
        {
        	throw newException(Status.BAD_REQUEST, errorMessage);
        }
    }

	/**
	 * Updates the analytics node OVA from an uploaded .enc file.
	 * @param filename : .enc file name
	 * @param fileInputStream : contains .enc file
	 * @return result of the update as plain text.
	 */
	@POST
    @Path("ova/status/offline")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(
    { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @ApiOperation(
            value = "Update the analytics node ova offline",
            notes = "It will update the analytics node ova offline",
            response = String.class)
	public Response updateOffline(
	        @FormDataParam("filename") String filename,
            @FormDataParam("update") InputStream fileInputStream)
    {
	    // Both the uploaded stream and its file name are required, and the node's own hostname
	    // property must be set, before the update starts.
	    if (fileInputStream == null)
        {
            throw newException(Status.BAD_REQUEST, "File is empty.");
        }
        if(StringUtils.isNullOrEmptyString(filename))
        {
            throw newException(Status.BAD_REQUEST, "Filename is empty.");
        }
        String analyticsNodeAddress = analyticsNodeProperties.getProperty(REMOTING_ANALYTICS_NODE_HOSTNAME_PROP);
        if(analyticsNodeAddress == null)
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, "Analytics Node Address is null");
        }
        try
        {
            // The offline update passes the stream and name with no file; a
            // `FileNotFoundException` becomes 400 and any other error a 500 carrying its message.
            return ResponseUtils.okPlainTextResponse
                    (WebServerUtils.updateOva(fileInputStream, null,filename, analyticsNodeAddress, false));
        }
        catch(FileNotFoundException fnfe)
        {
            throw newException(Status.BAD_REQUEST, fnfe.getMessage());
        }
        catch (Exception e)
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

	/**
	 * The API will download .enc file for online update and saves it to server's temp dir.
	 * @param updateUrl : contains url to download the .enc file
	 * @return confirmation message once the download is complete
	 */
	@POST
    @Path("ova/status/online/download-enc")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(
    { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @ApiOperation(
            value = "Update the analytics node ova online",
            notes = "It will download the .enc from provided url ",
            response = String.class)
    public Response updateOnline(
            @FormDataParam("updateUrl") String updateUrl)
    {
        if(StringUtils.isNullOrEmptyString(updateUrl))
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, "Url is null");
        }

        if(!updateUrl.startsWith("http://") && !updateUrl.startsWith("https://"))
        {
            throw newException(Status.BAD_REQUEST, "Url is not http or https.");
        }

        // The target is the temp-dir file named after the URL's last segment, the same file
        // `update-ova` and the progress endpoint later derive from the same URL.
        File encFilePath = this.getEncFile(updateUrl);
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try
        {
            // Removing an old copy first means the progress endpoint reports zero until the new
            // file is opened, rather than a stale size.
            if (encFilePath.exists())
            {
                encFilePath.delete();
            }

            if(updateUrl.startsWith("https"))
            {
                // Called before any https stream is opened here; plain http skips it.
                MultipartUtility.initSslConnection();
            }
            URL website = new URL(updateUrl);
            rbc = Channels.newChannel(website.openStream());
            fos = new FileOutputStream(encFilePath);
            // On a blocking source `transferFrom` keeps copying until the stream ends, so one call
            // writes the whole file; the request returns only after the download finishes, and the
            // progress endpoint is polled meanwhile.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to download file.", e);
            throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to download file.");
        }
        finally
        {
            // Both closes are attempted separately and their errors only logged, so a close
            // failure never changes the response or skips the other close.
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException ioe)
                {
                    LOGGER.error(ioe.getMessage());
                }
            }
            
            if (rbc != null)
            {
                try
                {
                    rbc.close();
                }
                catch (IOException ioe)
                {
                    LOGGER.error(ioe.getMessage());
                }
            }
        }

        return ResponseUtils.okPlainTextResponse("Enc file downloaded successfully !");
    }

    /**
	 * Updates the analytics node OVA from the .enc file previously downloaded
	 * to the server's temp dir for the given url.
	 * @param updateUrl : url the .enc file was downloaded from
	 * @return result of the update as plain text.
	 */
    @POST
    @Path("ova/status/online/update-ova")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(
    { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @ApiOperation(
            value = "Update the analytics node ova online",
            notes = "It will update the analytics node ova online",
            response = String.class)
    public Response updateOva(
            @FormDataParam("updateUrl") String updateUrl)
    {
        // The URL must be the one given to `download-enc`, because only its last segment is used
        // to find the downloaded file.
        if(StringUtils.isNullOrEmptyString(updateUrl))
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, "Url is null");
        }

        String analyticsNodeAddress = analyticsNodeProperties.getProperty(REMOTING_ANALYTICS_NODE_HOSTNAME_PROP);
        if(analyticsNodeAddress == null)
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, "Analytics node address is null");
        }

        File encFilePath = this.getEncFile(updateUrl);

        try
        {
            // Passes the downloaded file with no stream or name, the reverse of the offline
            // update; a `FileNotFoundException` becomes 400 and other errors a 500 with their
            // message.
            return ResponseUtils.okPlainTextResponse
                    (WebServerUtils.updateOva(null, encFilePath,null, analyticsNodeAddress, false));
        }
        catch(FileNotFoundException fnfe)
        {
            throw newException(Status.BAD_REQUEST, fnfe.getMessage());
        }
        catch (Exception e)
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * The API will take url and returns the size of the .enc file behind it so that front end rest call can get
     * progress details for download progress bar.
     * @param updateUrl : contains url to download .enc file
     * @return Size of enc file in MB
     */
    @POST
    @Path("ova/status/online/enc-file-length")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(
    { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @ApiOperation(
            value = "Update the analytics node ova online",
            notes = "It will return the full length of .enc file with specified url",
            response = Long.class)
    public Response getFileLength(
            @FormDataParam("updateUrl") String updateUrl)
    {
        if(StringUtils.isNullOrEmptyString(updateUrl))
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, "Url is null");
        }

        if(!updateUrl.startsWith("http://") && !updateUrl.startsWith("https://"))
        {
            throw newException(Status.BAD_REQUEST, "Url is not http or https.");
        }

        // Deletes any earlier download under the same name, so calling this first in the sequence
        // clears a stale file before `download-enc` runs.
        File encFile = this.getEncFile(updateUrl);
        if(encFile.exists())
        {
            encFile.delete();
        }
        URLConnection conn = null;

        try
        {
            if(updateUrl.startsWith("https"))
            {
                MultipartUtility.initSslConnection();
            }
            URL url = new URL(updateUrl);
            conn = url.openConnection();
            // For the http and https URLs let through above the connection is an
            // `HttpURLConnection` (https extends it), so only headers are requested.
            if ( conn instanceof HttpURLConnection )
            {
                ((HttpURLConnection) conn).setRequestMethod("HEAD");
            }
            // Reading the stream forces the request, so an unreachable host, a refused connection
            // or a missing resource surfaces here as the exceptions caught below.
            conn.getInputStream();

            // Bytes are integer-divided into whole megabytes: 1,572,864,000 bytes gives 1500, a
            // file under 1 MB gives 0, and an unknown length of -1 also gives 0.
            long encFileSize = conn.getContentLengthLong()/1024/1024;
            return ResponseUtils.okPlainTextResponse(Long.toString(encFileSize));
        }
        catch ( UnknownHostException uhe )
        {
            LOGGER.error("Unable to resolve host name." , uhe);
            throw newException(Status.INTERNAL_SERVER_ERROR, "Unable to resolve host name.");
        }
        catch (ConnectException conEx)
        {
            LOGGER.error("Connection timed out. ",conEx);
            throw newException(Status.INTERNAL_SERVER_ERROR, "Connection timed out.");
        }
        catch (FileNotFoundException fnfe)
        {
            LOGGER.debug("Url not found " + updateUrl, fnfe);
            throw newException(Status.BAD_REQUEST, "Url not found.");
        }
        catch ( IOException ioe)
        {
            LOGGER.error("Failed to get file length." ,ioe);
            throw newException(Status.BAD_REQUEST, "No valid file associated with Url.");
        }
        catch(Exception ex)
        {
            LOGGER.error(ex.getMessage());
            throw newException(Status.INTERNAL_SERVER_ERROR, "Failed to process Url.");
        }
        finally
        {
            // Runs on success and on every failure, so the HTTP connection is always released.
            if (conn instanceof HttpURLConnection)
            {
                ((HttpURLConnection)conn).disconnect();
            }
        }
    }

    @POST
    @Path("ova/status/online/downloaded-file-length")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(
    { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @ApiOperation(
            value = "Update the analytics node ova online",
            notes = "It will return the downloaded percentage of .enc file with specified url",
            response = Long.class)
    public Response getCurrentDownlodedFileLength(
            @FormDataParam("updateUrl") String updateUrl)
    {
        if(StringUtils.isNullOrEmptyString(updateUrl))
        {
            throw newException(Status.INTERNAL_SERVER_ERROR, "Url is null");
        }
        
        // Reports the current size of the temp file in whole megabytes, for example 734,003,200
        // bytes gives 700, so a client can compare it with `enc-file-length`; a missing file
        // reports 0.
        File encFilePath = this.getEncFile(updateUrl);
        long downloadeFileSize = 0; 
        try
        {
            if (encFilePath.exists())
            {
                downloadeFileSize = encFilePath.length() / 1024 / 1024 ;
                return ResponseUtils.okPlainTextResponse(Long.toString(downloadeFileSize));
            }
        }
        catch (Exception ex)
        {
            LOGGER.error("Failed to get file length." ,ex);
            throw newException(Status.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        
        return ResponseUtils.okPlainTextResponse(Long.toString(downloadeFileSize));
    }
    
	@GET
	@Path("/ova/version")
	@Produces(MediaType.TEXT_PLAIN)
	@ApiOperation(
			value = "Gets version update of ova",
			notes = "Get version update of ova",
			response = String.class)
	public String getVersionUpdate()
	{
		
		StringBuilder response = new StringBuilder();
		try
		{
			// Reads the whole response into one string before parsing it as JSON and taking its
			// `version` field; try-with-resources closes the reader and the stream.
			try (InputStream is = new URL("https://updates.product.example/Dev/latest").openStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));) {
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
	
					// Parse the JSON data
					JSONObject jsonObject = new JSONObject(response.toString());
					String newVersionString = jsonObject.getString("version");
	
					AppVersionManager appVersionManager = new AppVersionManagerImpl();
	
					// An update is reported only when the remote release version is strictly
					// greater; an equal or older version yields `Up to date`.
					if (AppVersionUtils.createReleaseVersionFromAppVersionString(newVersionString).isGreaterThan(appVersionManager.getReleaseVersion()))
					{
						// Shows only the first five characters of the current version string; a
						// shorter string would throw here and, like any parse or network error,
						// become a 500.
						return "Current version: " + appVersionManager.getVersionString().substring(0, 5) + ", New version: " + newVersionString;
					}
	
					return "Up to date";
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to get version.", e);
			throw newException(Status.INTERNAL_SERVER_ERROR, "Failed to get version.");
		}

	}
	
	private List<ServerPropertyResponse> getAnalyticsNodePropertiesResponse()
	{
	    // A missing HTTPS port defaults to 8095 in the response.
	    int httpsServerPort = this.analyticsNodeProperties.getIntProperty(ANALYTICS_NODE_HTTPS_SERVER_PORT, 8095);
		// A missing cache flag counts as enabled; a present value is read with `parseBoolean`, so
		// only a case-insensitive `true` enables it.
		boolean cacheApplicationEnabled = this.analyticsNodeProperties.getProperty(ANALYTICS_NODE_CACHE_APPLICATION_ENABLED) == null
                || Boolean.parseBoolean(this.analyticsNodeProperties.getProperty(ANALYTICS_NODE_CACHE_APPLICATION_ENABLED));

		List<ServerPropertyResponse> properties = new ArrayList<>();
		// Values are read with literal keys equal to the constants used as names, so each response
		// entry names the property it holds.
		properties.add(new ServerPropertyResponse(REMOTING_NODE_HOST_NAME, this.analyticsNodeProperties.getProperty("remoting.node.hostname")));
		properties.add(new ServerPropertyResponse(REMOTING_NODE_PORT, this.analyticsNodeProperties.getProperty("remoting.node.port")));
		properties.add(new ServerPropertyResponse(REMOTING_NODE_NAME, this.analyticsNodeProperties.getProperty("remoting.node.name")));
		properties.add(new ServerPropertyResponse(REMOTING_NODE_ID, this.analyticsNodeProperties.getProperty("remoting.node.id")));
		properties.add(new ServerPropertyResponse(ANALYTICS_NODE_UPLOAD_URI, this.analyticsNodeProperties.getProperty("analytics-node.upload-uri")));
		properties.add(new ServerPropertyResponse(ANALYTICS_NODE_UPLOAD_USERNAME, this.analyticsNodeProperties.getProperty("analytics-node.upload-username")));
		properties.add(new ServerPropertyResponse(ANALYTICS_NODE_UPLOAD_PASSWORD, this.analyticsNodeProperties.getProperty("analytics-node.upload-password")));
		properties.add(new ServerPropertyResponse(ANALYTICS_NODE_HTTPS_SERVER_PORT, String.valueOf(httpsServerPort)));
		properties.add(new ServerPropertyResponse(ANALYTICS_NODE_CACHE_APPLICATION_ENABLED, cacheApplicationEnabled));
		properties.add(new ServerPropertyResponse(REMOTING_ANALYTICS_NODE_PORT_PROP,
		        this.analyticsNodeProperties.getProperty(REMOTING_ANALYTICS_NODE_PORT_PROP)));
        properties.add(new ServerPropertyResponse(REMOTING_ANALYTICS_NODE_HOSTNAME_PROP,
                this.analyticsNodeProperties.getProperty(REMOTING_ANALYTICS_NODE_HOSTNAME_PROP)));

		// Sorted by `ServerPropertyResponse`'s own ordering, so entry order does not depend on
		// insertion order.
		Collections.sort(properties);
		return properties;
	}

	private List<ServerPropertyResponse> getAnalyticsNodeGeneralPropertiesResponse()
	{
		AppVersionManager appVersionManager = new AppVersionManagerImpl();
		List<ServerPropertyResponse> properties = new ArrayList<>();

		// With node info, the entry holds the connection state's display name; without it, a
		// warning is added instead, chosen by whether a node id exists yet.
		if (this.analyticsNodeNodeInfoService != null
		        && this.analyticsNodeNodeInfoService.getAnalyticsNodeNodeInfo() != null)
		{
			properties.add(new ServerPropertyResponse(ANALYTICS_NODE_CONNECTION_STATUS,
			        this.analyticsNodeNodeInfoService.getAnalyticsNodeNodeInfo()
			                .getAnalyticsNodeConnectionState().getDisplayName()));
		}
		else
		{
		    String warningMessage = analyticsNodeProperties.getProperty(REMOTING_NODE_ID) == null
		            ? "NOTE : Import the node connection file to setup the Analytics Node."
		            : "NOTE : Please restart the analytics node to complete the setup.";
		    properties.add(new ServerPropertyResponse("warning.message", warningMessage));
			// The status key is still added with a null value, so clients always find the entry.
			properties.add(new ServerPropertyResponse(ANALYTICS_NODE_CONNECTION_STATUS, null));
		}

		properties.add(new ServerPropertyResponse(ANALYTICS_NODE_VERSION, appVersionManager.getVersionString()));
		properties.add(new ServerPropertyResponse("about.remoting.node.name", this.analyticsNodeProperties.getProperty("remoting.node.name")));
		properties.add(new ServerPropertyResponse("about.remoting.node.hostname", this.analyticsNodeProperties.getProperty("remoting.node.hostname")));

		try
		{
			// Only a `TINYCORE_OVA` appliance reports an OVA version; other appliance types and
			// read failures give a null `ova.version` entry.
			LiveNxApplianceType applianceType = LiveNxApplianceUtils.getLiveNxAppliance();

			properties.add(new ServerPropertyResponse("ova.version",
					(applianceType == LiveNxApplianceType.TINYCORE_OVA ? WebServerUtils.getOvaVersion() : null)));
		}
		catch (FileNotFoundException e)
		{
			LOGGER.error("Unable to get ova version", e);
			properties.add(new ServerPropertyResponse("ova.version", null));
		}
		catch (IOException e)
		{
			LOGGER.error(e.getMessage());
			properties.add(new ServerPropertyResponse("ova.version", null));
		}

		Collections.sort(properties);
		return properties;
	}

	private void updateProperties(List<ServerPropertyResponse> serverProperties) throws IOException
	{
		// `Properties` is a `Hashtable`, so a null name or value throws `NullPointerException`,
		// and a name sent twice keeps its last value.
		Properties properties = new Properties();
		for (ServerPropertyResponse serverProperty: serverProperties)
		{
			properties.put(serverProperty.getName(), serverProperty.getValue());
		}

		this.analyticsNodeProperties.updateAnalyticsNodePropertiesAndWriteToDisk(properties);
		// Writes first, then marks the store unapplied, and the getters report that flag with
		// every property list.
		this.analyticsNodeProperties.setApplied(false);
	}

	private void validateAnalyticsNodeCloudProperties(AnalyticsNodeCloudPropertiesRequest request)
	{
	    ValidationUtils.checkNull(request);
	    // The cloud check runs only when the request asks for it; URI, user name and password must
	    // each be non-empty, checked in that order.
	    if (request.isValidateCloudProperties())
	    {
            if (Strings.isNullOrEmpty(request.getUploadUri())) {
                throw this.newException(Status.BAD_REQUEST, "Upload URI is empty");
            }
            if (Strings.isNullOrEmpty(request.getUserName())) {
                throw this.newException(Status.BAD_REQUEST, "userName is empty");
            }
            if (Strings.isNullOrEmpty(request.getPassword())) {
                throw this.newException(Status.BAD_REQUEST, "password is empty");
            }

            URI uploadUri;
            try
            {
                // The URI is trimmed and parsed as a URL and then a URI, so surrounding spaces are
                // accepted but a malformed address is a 400 before any contact is made.
                uploadUri = new URL(request.getUploadUri().trim()).toURI();
            }
            catch (MalformedURLException | URISyntaxException e)
            {
                throw this.newException(Status.BAD_REQUEST, "Invalid Url syntax found for Analytics node cloud server.");
            }

			try
            {
                // A failed check against the cloud server is logged and reported as a 500, not a
                // 400.
                UploadManagerImpl.verifyAnalyticsNodeCloudServer(uploadUri, request.getUserName(), request.getPassword());
            }
            catch (Exception e)
            {
                LOGGER.error("Failed to verify analytics node cloud properties.", e);
                throw this.newException(Status.INTERNAL_SERVER_ERROR, "Failed to verify analytics node cloud properties.");
            }
	    }
	}

	/**
	 * This method will validate whether requested port is already in use or not.
	 * If the method fails to bind to this port it means port is already used and we need to throw exception else do nothing
	 * @param request - contains analytics node https port
	 */
	private void validateAnalyticsNodeHttpsPortProperty(AnalyticsNodeCloudPropertiesRequest request)
    {
        ValidationUtils.checkNull(request);
        if (request.isValidateAnalyticsNodePort())
        {
            if (request.getAnalyticsNodePort() == null)
            {
                throw this.newException(Status.BAD_REQUEST, "analytics node https port is empty");
            }

            try
            {
                // The port is bound briefly and released at once; a `BindException` means
                // something already listens there. Port 0 binds any free port, so it passes.
                ServerSocket ignored = new ServerSocket(request.getAnalyticsNodePort());
                ignored.close();
            }
            catch (BindException e)
            {
                throw this.newException(Status.INTERNAL_SERVER_ERROR, String.format("Invalid https port [%s] for analytics node due to %s", request.getAnalyticsNodePort(), e.getMessage()));
            }
            catch (IOException e)
            {
                throw this.newException(Status.INTERNAL_SERVER_ERROR, "Invalid https port[%s] for analytics node");
            }
        }
    }

    /**
     * Returns the file in the server's temp dir named after the last segment of the given url.
     */
    private File getEncFile(String updateUrl)
    {
        File systemTempDir = FileUtils.getSystemTempDir();
        String encFileName = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
        File encFile = new File(systemTempDir, encFileName);
        try
        {
            File baseDir = systemTempDir.getCanonicalFile();
            File target = encFile.getCanonicalFile();
            // Compares canonical paths, so a name such as `..` that resolves outside the temp dir
            // is rejected, and a URL ending in `/` gives an empty name that resolves to the temp
            // dir itself and is rejected too.
            if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir))
            {
                throw newException(Status.BAD_REQUEST, "Invalid file name.");
            }
        }
        catch (IOException e)
        {
            throw newException(Status.BAD_REQUEST, "Invalid file name.");
        }
        return encFile;
    }

    private JsonRestApiException newException(Status status, String message)
	{
		// Builds the base URI plus this resource's path, which is sent back with the status and
		// message; callers throw the returned exception themselves.
		URI baseAggregationsUri = this.uriInfo.getBaseUriBuilder()
				.path(UriBuilder.fromResource(AnalyticsNodeController.class).build().getPath()).build();

		return new JsonRestApiException(status, message, baseAggregationsUri.toString());
	}
}
