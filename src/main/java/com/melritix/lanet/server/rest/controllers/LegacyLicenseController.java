/*
 * Exposes the server's older license management operations as an authenticated JSON REST resource,
 * passing each request to the injected LegacyLicenseManagementService. Every endpoint wraps its
 * work in a Callable and hands it to invokeCallable, which maps license operation exceptions to
 * HTTP status codes and logs unexpected failures using a per-operation description. Operations
 * that return license check results turn each result into a LegacyLicenseStatusResponse; each one
 * also carries freshly fetched offline activation and deactivation info. Uploaded license files
 * come in as Base64 text and are decoded first. A standalone main method produces that Base64 text
 * from a license file on disk.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.license.LicenseContactInfo;
import com.melritix.lanet.commons.core.license.LicenseModeCheckResult;
import com.melritix.lanet.commons.core.license.jprotection.IllegalArgumentLicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseActivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperation;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;
import com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.UnsupportedLicenseOperationException;
import com.melritix.lanet.server.core.license.LegacyLicenseManagementService;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.LicenseResourceUtils;
import com.melritix.lanet.server.rest.license.requests.LegacyLicenseContactInfoRequest;
import com.melritix.lanet.server.rest.license.requests.LegacyLicenseInstallRequest;
import com.melritix.lanet.server.rest.license.requests.LegacyLicenseOfflineActivateRequest;
import com.melritix.lanet.server.rest.license.responses.LegacyLicenseContactInfoResponse;
import com.melritix.lanet.server.rest.license.responses.LegacyLicenseStatusResponse;
import com.melritix.lanet.server.rest.resources.LiveActionLicenseResource;

import io.swagger.annotations.ApiParam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every endpoint sits under the legacyLicense path and requires authentication; the Authorization
 * header and the service are injected per request rather than passed to each method.
 */
@Path(value = "/legacyLicense")
@AuthenticationRequired
public class LegacyLicenseController {

  /**
   * Shared by the decoder, the exception mapper and main.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Only read by the framework and documented in the API description; no method in this class uses
   * the token directly.
   */
  @ApiParam(value = "The bearer token for this request",
      required = true)
  @HeaderParam("Authorization")
  String authorization;

  /**
   * Every endpoint and toLicenseStatusResponse delegate to this service.
   */
  @Context
  LegacyLicenseManagementService legacyLicenseManagementService;

  @Path(value = "status")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> getLicenseStatus(@Context UriInfo uriInfo) {
    // The service returns one check result per license mode, and each becomes one response entry,
    // so a service result of two entries yields a JSON array of two status objects.
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.getLicenseStatus();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, LicenseOperation.GET_LICENSE_STATUS);
  }

  @Path(value = "apply")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> applyLicense(@Context UriInfo uriInfo) {
    // The operation is kept in a local so the lambda and the error mapping use the same value; it
    // only shapes the log message when an unexpected exception occurs.
    final LicenseOperation licenseOperation = LicenseOperation.APPLY;
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.applyStagedLicense();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  /**
   * Despite the handler name, it calls the service's general deleteLicense; the error log text for
   * DELETE speaks of the staged license file.
   */
  @Path(value = "delete")
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> deleteStagedLicense(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.DELETE;
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.deleteLicense();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  @Path(value = "install")
  @POST
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> installLicense(@Context UriInfo uriInfo,
                                                          LegacyLicenseInstallRequest request) {
    final LicenseOperation licenseOperation = LicenseOperation.INSTALL;
    return invokeCallable(() -> {
      // A missing or empty Base64 field decodes to an empty byte array, not an error, so the
      // service decides how to handle an empty license.
      byte[] licenseBytes = decodeLicenseBytes(licenseOperation, request.getBase64EncodedLicenseBytes());
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.installLicense(licenseBytes);
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  /**
   * Takes no request body; the service installs a license it already has.
   */
  @Path(value = "installBundledTrial")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> installBundledTrialLicense(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.INSTALL_BUNDLED_TRIAL;
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.installBundledLicense();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  @Path(value = "contact")
  @POST
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces(MediaType.APPLICATION_JSON)
  public Response saveContactInfo(@Context UriInfo uriInfo,
                                  LegacyLicenseContactInfoRequest request) {
    final LicenseOperation licenseOperation = LicenseOperation.SAVE_CONTACT_INFO;
    return invokeCallable(() -> {
      // The contact info is always echoed back with the validation issues, whether or not saving
      // succeeded.
      LicenseContactInfo.ValidationIssues validationIssues = legacyLicenseManagementService.saveLicenseContactInfo(request.getLicenseContactInfo());
      LegacyLicenseContactInfoResponse responseEntity = new LegacyLicenseContactInfoResponse(request.getLicenseContactInfo(), validationIssues);
      // Validation issues do not throw; they produce a 400 whose body still lists the issues, and
      // a clean save returns 200 with the same body shape.
      Response.Status status = !validationIssues.hasValidationIssues() ? Response.Status.OK : Response.Status.BAD_REQUEST;
      return Response.status(status)
          .entity(responseEntity)
          .build();
    }, uriInfo, licenseOperation);
  }

  @Path(value = "activate/offline")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public LicenseActivationInfo getOfflineActivationInfo(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.GET_OFFLINE_ACTIVATION_INFO;
    // Passes false, whereas toLicenseStatusResponse passes true when embedding the same info in
    // status responses.
    return invokeCallable(() -> legacyLicenseManagementService.getOfflineActivationInfo(false), uriInfo, licenseOperation);
  }

  @Path(value = "activate/offline")
  @POST
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> offlineActivate(@Context UriInfo uriInfo,
                                                           LegacyLicenseOfflineActivateRequest request) {
    final LicenseOperation licenseOperation = LicenseOperation.OFFLINE_ACTIVATE;
    return invokeCallable(() -> {
      // Uses the same decoding as install, so bad Base64 is reported as a 400 before the service
      // is called.
      byte[] licenseBytes = decodeLicenseBytes(licenseOperation, request.getBase64EncodedLicenseBytes());
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.offlineActivate(licenseBytes);
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  /**
   * No body is needed; the service performs the activation itself and the new status list is
   * returned.
   */
  @Path(value = "activate/online")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> onlineActivate(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.ONLINE_ACTIVATE;
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.onlineActivate();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  @Path(value = "deactivate/offline")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public LicenseDeactivationReactivationInfo getOfflineDeactivationInfo(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.GET_OFFLINE_DEACTIVATION_INFO;
    // Shares its path with offlineDeactivate; GET only fetches the info, while POST performs the
    // deactivation.
    return invokeCallable(() -> legacyLicenseManagementService.getOfflineDeactivationInfo(false), uriInfo, licenseOperation);
  }

  /**
   * No request body is consumed here, unlike offline activation, which needs uploaded license
   * bytes.
   */
  @Path(value = "deactivate/offline")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> offlineDeactivate(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.OFFLINE_DEACTIVATE;
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.offlineDeactivate();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  /**
   * Same flow as online activation, ending with the updated status list.
   */
  @Path(value = "deactivate/online")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public List<LegacyLicenseStatusResponse> onlineDeactivate(@Context UriInfo uriInfo) {
    final LicenseOperation licenseOperation = LicenseOperation.ONLINE_DEACTIVATE;
    return invokeCallable(() -> {
      List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatusResults = legacyLicenseManagementService.onlineDeactivate();
      return licenseStatusResults.stream()
          .map(this::toLicenseStatusResponse)
          .collect(Collectors.toList());
    }, uriInfo, licenseOperation);
  }

  /**
   * Turns the Base64 text from a request into raw license bytes; only a decoding failure is
   * treated as a client error.
   */
  private byte[] decodeLicenseBytes(LicenseOperation licenseOperation, String base64EncodedLicenseBytes) throws IllegalArgumentLicenseOperationException {
    // Null and "" are both treated as "no license data" and yield a zero-length array.
    if (base64EncodedLicenseBytes == null || base64EncodedLicenseBytes.isEmpty()) {
      return new byte[0];
    }
    try {
      // Any exception from the decoder is caught, so malformed input always becomes the argument
      // exception that invokeCallable maps to 400.
      return StringUtils.decodeBase64(base64EncodedLicenseBytes);
    } catch (Exception e) {
      String message = "Unable to decode the traditional license file contents. The file might be corrupt.";
      LOGGER.error(message, e);
      throw new IllegalArgumentLicenseOperationException(licenseOperation, message, e);
    }
  }

  /**
   * Flattens one license check result into the response DTO by copying fields from a generated
   * license resource and adding offline activation info, deactivation info and the staged flag.
   */
  private LegacyLicenseStatusResponse toLicenseStatusResponse(LicenseModeCheckResult<JProtectionStateProperty> licenseStatusResult) {
    LiveActionLicenseResource licenseResource = LicenseResourceUtils.generateLiveActionLicenseResource(licenseStatusResult);
    LicenseActivationInfo activationInfo;
    // These lookups run once per result, so a status list of N entries makes 2N extra service
    // calls; each passes true, unlike the GET endpoints.
    try {
      activationInfo = legacyLicenseManagementService.getOfflineActivationInfo(true);
    } catch (LicenseOperationException e) {
      // If activation info cannot be produced in the current state, the field is sent as null
      // instead of failing the whole status request.
      activationInfo = null;
    }
    LicenseDeactivationReactivationInfo deactivationInfo;
    // Handled the same way as activation info: a LicenseOperationException leaves the field null.
    try {
      deactivationInfo = legacyLicenseManagementService.getOfflineDeactivationInfo(true);
    } catch (LicenseOperationException e) {
      deactivationInfo = null;
    }

    // Arguments are positional, so their order must match the LegacyLicenseStatusResponse
    // constructor exactly; reordering getters with the same type would compile and silently swap
    // values.
    return new LegacyLicenseStatusResponse(
        licenseResource.getLicenseNumber(),
        licenseResource.getLicenseType(),
        licenseResource.getMaxDeviceCount(),
        licenseResource.getMaxAgentCount(),
        licenseResource.getMaxHistoricalData(),
        licenseResource.getTechnologyModules(),
        licenseResource.getCompatibleVersions(),

        licenseResource.getIssueDate(),

        licenseResource.getExpirationDate(),
        licenseResource.getActualExpirationDate(),
        licenseResource.getMaintenanceExpirationDate(),
        licenseResource.getLicenseCheckFailureCauses(),
        licenseResource.getLicenseOkWarnings(),

        licenseResource.isActivated(),
        licenseResource.isCloudLicense(),
        licenseResource.isUsingProductionServer(),
        licenseResource.isMaintenanceExpired(),

        licenseResource.getLicenseExpirationWarningPeriodDays(),
        licenseResource.getLicenseExpirationWarningDays(),
        licenseResource.getMaintenanceExpirationWarningDays(),
        licenseResource.getActivationGracePeriodWarningDays(),
        licenseResource.getLicenseServerConnectionFailureWarningDays(),

        activationInfo,
        deactivationInfo,

        licenseStatusResult.isStagedLicense()
    );
  }

  /**
   * Runs the endpoint body and turns any exception into a JsonRestApiException carrying the
   * status, the exception message and the request path.
   */
  private <T> T invokeCallable(Callable<T> callable, UriInfo uriInfo, LicenseOperation licenseOperation) {
    try {
      return callable.call();
    } catch (IllegalArgumentLicenseOperationException e) {
      // Bad client input, such as undecodable license bytes, becomes 400.
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getPath());
    } catch (LicenseOperationUnavailableException | NoLicenseOperationException | UnsupportedLicenseOperationException e) {
      // An operation that is unavailable, not present or unsupported in the current license state
      // becomes 409, since the request conflicts with that state rather than being malformed.
      throw new JsonRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo.getPath());
    } catch (LicenseOperationException e) {
      // Catch clauses are tried in order, so this covers only license operation exceptions not
      // matched above; they become 500 and, unlike the next clause, are not logged here.
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo.getPath());
    } catch (Exception e) {
      // Only unexpected exceptions are logged, with a message built from the operation, for
      // example "Unable to install the traditional license." for INSTALL.
      LOGGER.error(String.format("Unable to %s.", getLicenseOperationDescriptionFragment(licenseOperation)), e);
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo.getPath());
    }
  }

  /**
   * Returns the verb phrase used in the error log for each operation; some operations listed here
   * have no endpoint in this class.
   */
  private static String getLicenseOperationDescriptionFragment(LicenseOperation licenseOperation) {
    switch (licenseOperation) {
      case GET_LICENSE_STATUS:
        return "get the traditional license status";
      case GET_OFFLINE_ACTIVATION_INFO:
        return "get the traditional license offline activation information";
      case GET_OFFLINE_DEACTIVATION_INFO:
        return "get the traditional license offline deactivation information";
      case INSTALL:
        return "install the traditional license";
      case INSTALL_BUNDLED_TRIAL:
        return "install the bundled traditional trial license";
      case APPLY:
        return "apply the license file";
      case DELETE:
        return "delete the staged license file";
      case ONLINE_ACTIVATE:
        return "online activate the traditional license";
      case OFFLINE_ACTIVATE:
        return "offline activate the traditional license";
      case ONLINE_DEACTIVATE:
        return "online deactivate the traditional license";
      case OFFLINE_DEACTIVATE:
        return "offline deactivate the traditional license";
      case SWITCH_MODE:
        return "switch license modes";
      case GET_CONTACT_INFO:
        return "get the license contact information";
      case SAVE_CONTACT_INFO:
        return "save the license contact information";
      // An operation added to LicenseOperation but not listed here throws
      // IllegalArgumentException, and because this runs inside invokeCallable's catch block, that
      // exception replaces the intended JsonRestApiException.
      default:
        throw new IllegalArgumentException(String.format("%s is not a currently supported license operation.",
            licenseOperation.name()));
    }
  }

  /**
   * Command-line helper that reads a license file and writes its contents as Base64 text, the
   * format the install and offline activation endpoints expect.
   */
  public static void main(String[] args) {
    Log4jUtils.configureConsoleAppender();

    java.nio.file.Path licenseFile;
    java.nio.file.Path outputFile;
    // Exactly two non-empty arguments give the input and output paths; any other argument list
    // falls back to a fixed input file.
    if (args.length == 2 && !"".equals(args[0]) && !"".equals(args[1])) {
      licenseFile = FileSystems.getDefault().getPath(args[0]);
      outputFile = FileSystems.getDefault().getPath(args[1]);
    } else {
      licenseFile = FileSystems.getDefault().getPath("C:\\dev\\git\\sdf\\modules\\lanet\\licenses\\evalLicense.key");
      // The fallback output goes in the same directory, with ".txt" added to the full file name,
      // so "evalLicense.key" becomes "evalLicense.key.txt".
      outputFile = FileSystems.getDefault().getPath(licenseFile.getParent().toString(), licenseFile.getFileName().toString() + ".txt");
    }

    // The output is created if missing and truncated if present, so an earlier run's text is fully
    // replaced; try-with-resources closes all four streams.
    try (InputStream in = Files.newInputStream(licenseFile, StandardOpenOption.READ);
         BufferedInputStream buffIn = new BufferedInputStream(in);
         OutputStream out = Files.newOutputStream(outputFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
         BufferedOutputStream buffOut = new BufferedOutputStream(out)) {
      // The writer wraps the buffered output stream and writes the Base64 text as UTF-8.
      OutputStreamWriter outWriter = new OutputStreamWriter(buffOut, "utf-8");

      List<Byte> licenseBytes = new ArrayList<>();
      // Reads one byte at a time until read returns -1 at end of file; the int is cast back to a
      // signed byte for storage.
      for (int licenseByteRead = buffIn.read(); licenseByteRead > -1; licenseByteRead = buffIn.read()) {
        licenseBytes.add((byte) licenseByteRead);
      }
      // Copies the boxed bytes into a primitive array of the exact size read, since the encoder
      // takes a byte array.
      byte[] licenseBytesArray = new byte[licenseBytes.size()];
      int i = 0;
      for (byte licenseByte : licenseBytes) {
        licenseBytesArray[i++] = licenseByte;
      }
      String licenseBytesEncoded = StringUtils.encodeBase64(licenseBytesArray);
      outWriter.write(licenseBytesEncoded);
      // The flush is needed because the writer buffers text of its own; it pushes that text into
      // the streams before they are closed.
      outWriter.flush();
    } catch (IOException ioe) {
      // I/O failures, such as a missing input file, are only logged with an empty message, so the
      // method returns normally without writing output.
      LOGGER.error("", ioe);
    }
  }

}
