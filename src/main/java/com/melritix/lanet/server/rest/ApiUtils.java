package com.melritix.lanet.server.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;

import java.io.File;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

/**
 * REST API utility class containing common tasks that need
 * to be performed in our REST APIs.
 *
 */
public class ApiUtils {

  private static final String CONTENT_TYPE_ZIP_FILE = "application/zip";

  /**
   * Private since this is a utility class. Not instantiable.
   */
  private ApiUtils() {
  }

  /**
   * Checks if the current user has the given capabilities.
   *
   * @param securityContext
   *          JAX-RS security context
   * @param capabilities
   *          Required capabilities
   * @return true if the current user has at least one capability of the given list, false otherwise.
   */
  public static boolean hasCapabilitiesAllowed(SecurityContext securityContext, Capability[] capabilities) {
    ValidationUtils.checkNull(securityContext);

    // A context that is not secure is denied before any role lookup.
    if (!securityContext.isSecure()) {
      return false;
    } else if (capabilities != null) {
      Role currentRole = null;
      // Only the first role in Role.VALUES order that the user holds is used. A user with several
      // roles is judged by that one role's capabilities alone, so the order of Role.VALUES
      // matters.
      for (Role role : Role.VALUES) {
        if (securityContext.isUserInRole(SessionUtils.getRoleString(role))) {
          currentRole = role;
          break;
        }
      }
      // A user holding none of the known roles is denied.
      return currentRole != null ? currentRole.hasAnyCapabilities(capabilities) : false;
    }
    return false;
  }

  /**
   * Checks if the current user has one of the given role.
   *
   * @param securityContext
   *          JAX-RS security context
   * @param roles
   *          Required roles
   * @return true if the current user has at least one of the given roles, false otherwise.
   */
  public static boolean hasRolesAllowed(SecurityContext securityContext, Role[] roles) {
    ValidationUtils.checkNull(securityContext);

    if (!securityContext.isSecure()) {
      return false;
    } else {
      // We check if any of the role is in the security context.
      for (Role role : roles) {
        if (securityContext.isUserInRole(SessionUtils.getRoleString(role))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * This method creates a new {@link JsonRestApiException} with the given
   * status and the given message and uriInfo. This method can be used when a
   * REST service needs to throw an exception to return a Response with the
   * given status code.
   *
   *
   * @param status
   *          Status of the HTTP Response that will be created when this
   *          exception will be thrown.
   * @param message
   *          the message of the exception, that will be set in the HTTP header.
   * @param uriInfo
   *          The UriInfo object representing the uri that didn't succeed to be
   *          queried. This object is used to add the absolute path of the
   *          request to the response.
   * @return {code}JsonRestApiException{code} with the given status and the
   *         given message and uriInfo.
   */
  public static JsonRestApiException createRestApiException(Response.Status status, String message, UriInfo uriInfo) {
    // uriInfo must be non-null. The request's absolute path is carried in the exception.
    return new JsonRestApiException(status, message, uriInfo.getAbsolutePath().toString());
  }

  /**
   * Creates a {@link JsonRestApiException} with all the requested fields.
   *
   * This version creates an exception that can be thrown to send a user
   * message. `userMessage` is used both as the developer facing message
   * and as the user facing message.
   *
   * @param HTTPStatus
   *          The HTTP status code the response will contain
   * @param userMessage
   *          The user facing message (English)
   * @param uriInfo
   *          Information regarding the current request from whence comes the exception being thrown
   * @return the created {@link JsonRestApiException}
   */
  public static JsonRestApiException createUserMessageException(Response.Status HTTPStatus, String userMessage, UriInfo uriInfo) {
    // The same text fills both the developer-facing and the user-facing message slots.
    return new JsonRestApiException(HTTPStatus,
                                    userMessage,
                                    userMessage,
                                    uriInfo.getAbsolutePath().toString());
  }

  /**
   * Creates a Response for the download of a file.
   *
   * @param file
   *          File to download
   * @param contentType
   *          Downloaded file MIME type.
   * @return Response for the download of the file.
   */
  public static Response createDownloadResponse(File file, String contentType) {
    ValidationUtils.checkNull(file);
    ValidationUtils.checkNull(contentType);

    // The file's own name is used as the name the user sees.
    return createDownloadResponse(file, file.getName(), contentType);
  }

  /**
   * Creates a Response for the download of a file.
   *
   * @param sourceFile
   *          Actual source of the downloaded file.
   * @param suggestedFilename
   *          Filename the user will see when downloading the file.
   * @param contentType
   *          Downloaded file MIME type.
   * @return Response for the download of the file.
   */
  public static Response createDownloadResponse(File sourceFile, String suggestedFilename, String contentType) {
    ValidationUtils.checkNull(sourceFile);
    ValidationUtils.checkNull(suggestedFilename);
    ValidationUtils.checkNull(contentType);

    // Content-Length is the file's size at the time the response is built.
    return Response.ok(sourceFile)
                   .type(contentType)
                   .header(HttpHeaders.CONTENT_LENGTH, sourceFile.length())
                   // Note: 'inline' means we display the file, 'attachment' means it is downloaded.
                   .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename= " + suggestedFilename)
                   .build();
  }

  /**
   * Creates a Response for showing a file.
   *
   * @param streamingOutput
   *          Actual source file.
   * @param filename
   *          Filename the user will see when viewing the file.
   * @param contentType
   *          Displayed file MIME type.
   * @return Response for displaying the file.
   */
  public static Response createInlineResponse(StreamingOutput streamingOutput, String filename, String contentType) {
    ValidationUtils.checkNull(streamingOutput);
    ValidationUtils.checkNull(filename);
    ValidationUtils.checkNull(contentType);

    // No Content-Length is set here, because a StreamingOutput's size is not known until it is
    // written.
    return Response.ok(streamingOutput)
                   .type(contentType)
                   // Note: 'inline' means we display the file, 'attachment' means it is downloaded.
                   .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=" + filename)
                   .build();
  }

  /**
   * Creates a Response for the download of a zip file.
   *
   * Note: it is responsability of the user of this method to make sure the file in parameter is a zip file.
   *
   * @param file
   *          Zip file to download.
   * @return Response for the download of the zip file.
   */
  public static Response createZipDownloadResponse(File file) {
    ValidationUtils.checkNull(file);
    // Only the content type is set to zip. The file's contents are not checked.
    return createDownloadResponse(file, CONTENT_TYPE_ZIP_FILE);
  }
}
