/*
 * Serves the /clients REST resource. It reports per-user login statistics, ends sessions, lists
 * audit activity type names and exports audit records as CSV downloads. Ending a session works two
 * ways: by an explicit session id, which needs an account-management capability, or by the
 * caller's own bearer token. An export validates the request and picks one of four storage
 * queries, depending on whether a time range and user names are given. It then dispatches on the
 * activity type to one of four writers. Each writer creates a temp file, writes a header row from
 * a fixed column list, then writes one record per activity and puts "-" in missing cells. Request
 * errors are built by newException and thrown by the caller.
 */
package com.melritix.lanet.server.rest.controllers;

import com.google.common.base.Strings;
import com.melritix.commons.io.CsvWriter;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.audit.UserActivityStorageManager;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.DeviceActivitySource;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivityDto;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivityType;
import com.melritix.lanet.server.audit.pojo.UserActivityDto;
import com.melritix.lanet.server.audit.pojo.UserActivityType;
import com.melritix.lanet.server.audit.pojo.UserDeviceActivityDto;
import com.melritix.lanet.server.audit.pojo.UserManagementActivityDto;
import com.melritix.lanet.server.audit.pojo.UserSessionDto;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.UserAuditRequest;
import com.melritix.lanet.server.rest.responses.ClientStatsResponse;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;
import com.melritix.lanet.server.rest.responses.MultipleClientStatsResponse;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.SessionInfoResponse;
import com.melritix.lanet.server.rest.responses.StringResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Extends AuthenticatedController, whose getUsername supplies the caller name in the logout reply.
 */
@Api(value = "/clients", description = "Client Statistics")
@Path("/clients")
public class ClientStatisticsController extends AuthenticatedController {

  @Context
  ClientStatisticsService clientStatisticsService;

  /**
   * Used by both logout endpoints, to look up a session by id and to stop it.
   */
  @Context
  ReplicableSessionManager sessionManager;

  /**
   * Read only by newException, to build the base URI attached to every error it creates.
   */
  @Context
  UriInfo uriInfo;

  /**
   * Backs the four activity queries chosen in exportUserAuditLogs.
   */
  @Context
  UserActivityStorageManager userActivityStorageManager;

  /**
   * The header order in each of these lists must match the order of the writeField calls in the
   * matching CSV writer below. A new column needs a field write at the same position, or every
   * later cell shifts under the wrong header.
   */
  private final List<String> SESSION_CSV_COLUMN_NAMES = Arrays.asList("User Name", "Active Status", "Session ID", "Login Time(UTC)", "Logout Time(UTC)", "Logged On Duration(Mins)", "Connection ID", "Session Type", "Role", "Logout Source", "Logout Description");
  private final List<String> DEVICE_CSV_COLUMN_NAMES = Arrays.asList("Activity Time(UTC)", "User Name", "Session ID", "Connection ID", "Role", "Device Activity Source", "Device Serial", "Device Name", "Device Address", "Node ID", "Activity Description");
  private final List<String> USER_CSV_COLUMN_NAMES = Arrays.asList("Activity Time(UTC)", "Activity Type", "Current User Name", "Session ID", "User Activity Source", "User Activity Description", "User Name", "User Directory");
  private final List<String> SYSTEM_CONF_CSV_COLUMN_NAMES = Arrays.asList("Activity Time(UTC)", "Activity Type", "User Name", "Session ID", "Activity Description");

  /**
   * Name under which getActivityList wraps its collection in the JSON response.
   */
  private final String ACTIVITIES = "activities";
  /**
   * Written into a CSV cell wherever the source value is null, so every record keeps the same
   * number of fields.
   */
  private final String DEFAULT_VALUE_STRING = "-";

  /**
   * Suffix passed to File.createTempFile for every audit export.
   */
  private final String AUDIT_FILE_EXTENSION = ".csv";


  @GET
  @Path("/statistics/user")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Get the given number of client statistics order by active user and login time",
          notes = "the given number of client statistics order by active user and login time",
          response = MultipleClientStatsResponse.class)
  public MultipleClientStatsResponse getClientStatistics(@ApiParam(value = "If present, specifies the number of users to get statistics for. Otherwise, the client statistics for all the users will be returned.") @QueryParam("lastNByLoginTime") Integer lastNByLoginTime) {
    // Sorts in place by ClientStatsResponse's own natural ordering; the reply takes its first N
    // entries from this order.
    List<ClientStatsResponse> clientStatistics = clientStatisticsService.getClientStats();
    Collections.sort(clientStatistics);

    // Clamps the count. A missing count, or one larger than the list, returns every entry: asking
    // for 10 with 4 entries returns 4. Zero or a negative count is rejected with 400, and this
    // also happens when the list is empty.
    if(lastNByLoginTime == null || lastNByLoginTime > clientStatistics.size()) {
      lastNByLoginTime = clientStatistics.size();
    }
    else if (lastNByLoginTime <= 0) {
      throw newException(Response.Status.BAD_REQUEST, "User count must be greater than 0");
    }

    // The session id is null when the request has no current session; the response then carries
    // null in that slot.
    SessionId sessionId = CurrentSession.getSessionIdOrNull();
    // subList returns a view of the sorted list; with lastNByLoginTime 3 it holds indexes 0, 1 and
    // 2.
    return new MultipleClientStatsResponse(sessionId != null ? sessionId.getSessionIdString() : null, clientStatistics.subList(0, lastNByLoginTime));
  }

  @POST
  @Path("/user/logout")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Logout the given session ID",
          notes = "the given valid session id will be logged out",
          response = SessionInfoResponse.class)
  @CapabilitiesAllowed(Capability.MANAGE_OTHER_USER_ACCOUNTS)
  public SessionInfoResponse logoutSession(@ApiParam(value = "the session ID to be logged out", required = true) String sessionId) {
    // The request body is the raw session id string; null or empty is rejected before any lookup.
    if (Strings.isNullOrEmpty(sessionId)) {
      throw newException(Response.Status.BAD_REQUEST, "Empty Session id is not allowed.");
    }
    // The description names the acting user when one is known: with a current user "admin" it
    // reads "User has been logged out from other user admin".
    String userName = CurrentSession.getUsername();
    LogoutSource logoutSource       = LogoutSource.OTHER_USER;
    StringBuilder logoutDescription = new StringBuilder("User has been logged out from other user");
    if (userName != null) {
      logoutDescription.append(String.format(" %s", userName));
    }
    SessionId    userSessionId = new SessionId(sessionId);
    // Looked up before stopping, so the reply can still report the session's user, role, type and
    // connection after it ends. An unknown id gives 400 instead of a failure inside stopSession.
    SessionInfo sessionInfo    = sessionManager.getSessionInfo(userSessionId);
    if (sessionInfo == null) {
      throw newException(Response.Status.BAD_REQUEST, "Session ID not found.");
    }
    try {
      // Any exception from stopping the session becomes a 500 that carries the exception's
      // message.
      sessionManager.stopSession(new SessionId(sessionId), logoutSource, logoutDescription.toString());
      // The last access time is the one captured by the lookup above, before the session was
      // stopped.
      return new SessionInfoResponse(sessionInfo.getSessionId().getSessionIdString(),
                                     sessionInfo.getUsername(),
                                     sessionInfo.getRole(),
                                     sessionInfo.getLastAccessTime(),
                                     sessionInfo.getSessionType().getDisplayName(),
                                     sessionInfo.getConnectionId(),
                                     logoutSource,
                                     logoutDescription.toString());
    } catch (Exception e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  @POST
  @Path("/logout")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Logout the session associated with provided token",
          notes = "The session associated with provided token will be logged out",
          response = StringResponse.class)
  public StringResponse logout(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", defaultValue = "Bearer 123XYZ", required = true) @HeaderParam("Authorization") String authorizationToken) {
    // A missing Authorization header reaches this method as null and is rejected with 400.
    if (Strings.isNullOrEmpty(authorizationToken)) {
      throw newException(Response.Status.BAD_REQUEST, "Empty authorization token is not allowed.");
    }
    // Remove the "Bearer " from start of string before gathering the id
    try {
      // Trims the header, then drops its first seven characters, the length of "Bearer ", and
      // trims again: "  Bearer abc " yields "abc". A trimmed value shorter than seven characters
      // makes substring throw inside this try, and that is reported as a 500.
      sessionManager.stopSession(authorizationToken.trim().substring(7).trim());
    } catch (Exception e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
    // The user name comes from the base class and is read after the session has been stopped.
    return new StringResponse("User " + getUsername() + " is successfully logged out.");
  }

  @GET
  @Path("activity")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the list of User Tracking Activities")
  @CapabilitiesAllowed(Capability.USER_AUDIT)
  public CollectionResponseWrapper<String> getActivityList() {
    // One display name per ActivityType constant, in declaration order.
    List<String> activities = Arrays.stream(ActivityType.values())
                                    .map(ActivityType::getDisplayName)
                                    .collect(Collectors.toList());
    return new CollectionResponseWrapper<>(activities, ACTIVITIES);

  }

  @POST
  @Path("activity")
  @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
  @Consumes(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Export CSV of client activities")
  @CapabilitiesAllowed(Capability.USER_AUDIT)
  public Response exportUserAuditLogs(@ApiParam(value = "the User audit request", required = true) UserAuditRequest userAuditRequest) {
    // A missing JSON body is rejected before any field is read.
    if (userAuditRequest == null) {
      throw newException(Response.Status.BAD_REQUEST, "User audit request is null");
    }

    if (userAuditRequest.getActivityType() == null) {
      throw newException(Response.Status.BAD_REQUEST, "Activity type is mandatory");
    }

    // Converts the request's string to an ActivityType; a null result means no match, and the 400
    // echoes the string that was sent.
    ActivityType activityType = ActivityType.getEnumFromString(userAuditRequest.getActivityType());
    if (activityType == null) {
      throw newException(Response.Status.BAD_REQUEST, String.format("Invalid activity type found %s", userAuditRequest.getActivityType()));
    }

    // Start and end times are epoch milliseconds; they are converted with Instant.ofEpochMilli
    // below.
    Long startTime       = userAuditRequest.getStartTime();
    Long endTime         = userAuditRequest.getEndTime();
    List<String> userNames = userAuditRequest.getUserNames();

    List<UserActivityDto<?>> userActivityDtos;
    // The time range is used only when both bounds are present; if one bound is missing, the query
    // runs without any time limit.
    if (startTime != null && endTime != null) {
      // Equal bounds are rejected too: start 1000 and end 1000 gives 400.
      if (startTime >= endTime) {
        throw newException(Response.Status.BAD_REQUEST, "Start time must be less than end time.");
      }
      // A null or empty user list means every user. The same rule holds in the branch without a
      // time range.
      if (userNames != null && !userNames.isEmpty()) {
        userActivityDtos = userActivityStorageManager.getUserActivitiesByUsersAndTimeRange(activityType, userNames, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime));
      } else {
        userActivityDtos = userActivityStorageManager.getUserActivitiesByTimeRange(activityType, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime));
      }
    } else {
      if (userNames != null && !userNames.isEmpty()) {
        userActivityDtos = userActivityStorageManager.getUserActivitiesByUsers(activityType, userNames);
      } else {
        userActivityDtos = userActivityStorageManager.getAllUserActivities(activityType);
      }
    }


    // An empty result is thrown as a NO_CONTENT exception, not returned as an empty file.
    if (userActivityDtos.isEmpty()) {
      throw newException(Response.Status.NO_CONTENT, "Unable to find any requested data");
    }

    File activityFile = null;
    // Each activity type has its own writer, because each stores a different DTO class with
    // different columns. The default branch leaves the file null, so an activity type without a
    // writer ends in the 500 below.
    switch (activityType) {
      case SESSION:
        activityFile = getUserSessionAuditCsvFile(userActivityDtos);
        break;
      case DEVICE:
        activityFile = getUserDeviceActivityAuditCsvFile(userActivityDtos);
        break;
      case USER:
        activityFile = getUserManagementActivityAuditCsvFile(userActivityDtos);
        break;
      case SYSTEM_CONFIGURATION:
        activityFile = getSystemConfigurationActivityAuditCsvFile(userActivityDtos);
        break;
      default:
        break;
    }
    if (activityFile == null) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to write audit CSV");
    }
    try {
      // Deletion is deferred to JVM exit, so the file stays on disk while the download response
      // reads it.
      activityFile.deleteOnExit();
      // The download name is the same for every activity type; only the temp file prefix differs.
      return ApiUtils.createDownloadResponse(activityFile, "UserActivityAudit.csv", "text/csv");
    } catch (Exception e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to export User Activity Audit CSV file");
    }
  }

  private File getUserSessionAuditCsvFile(List<UserActivityDto<?>> userActivityDtos) {
    // The list must not be null; callers only pass lists already checked to be non-empty.
    ValidationUtils.checkNull(userActivityDtos);

    try {
      // Created in the default temp directory with a generated unique name, prefix plus random
      // part plus ".csv".
      File        activityFile = File.createTempFile("UserSessionAudit", AUDIT_FILE_EXTENSION);
      // Try-with-resources closes the writer even when a write fails. The IOException then reaches
      // the outer catch and becomes a 500.
      try (CsvWriter csvWriter = new CsvWriter(new FileOutputStream(activityFile))) {
        for (String columnName : SESSION_CSV_COLUMN_NAMES) {
          csvWriter.writeField(columnName);
        }
        csvWriter.endRecord();

        for (UserActivityDto<?> userActivityDto : userActivityDtos) {
          // The cast assumes every record from a SESSION query wraps a UserSessionDto; any other
          // type throws ClassCastException.
          UserSessionDto userSessionDto = (UserSessionDto) userActivityDto.getUserActivityDto();

          Long loggedOnDuration = userSessionDto.getLoggedOnDuration();
          String logoutDescription = DEFAULT_VALUE_STRING;
          String logoutSource = DEFAULT_VALUE_STRING;
          String logoutTime = DEFAULT_VALUE_STRING;
          String activeStatus = "Online";
          // A logout time marks the session as ended. Only then are the logout columns filled and
          // the status set to Offline, and the logout source is expected to be non-null in that
          // case.
          if(userSessionDto.getLogoutTime() != null){
            logoutTime = ResponseUtils.convertToStandardTime(userSessionDto.getLogoutTime());
            logoutSource = userSessionDto.getLogoutSource().getDisplayName();
            logoutDescription = userSessionDto.getLogoutDescription();
            activeStatus = "Offline";
          }

          csvWriter.writeField(userSessionDto.getUserName());
          csvWriter.writeField(activeStatus);
          csvWriter.writeField(userSessionDto.getSessionId().getSessionIdString());
          csvWriter.writeField(ResponseUtils.convertToStandardTime(userSessionDto.getLoginTime()));
          csvWriter.writeField(logoutTime);
          // Duration is in milliseconds, and integer division truncates it to whole minutes:
          // 150000 ms becomes 2.
          csvWriter.writeField(loggedOnDuration != null ? String.valueOf(loggedOnDuration / (60 * 1000)) : DEFAULT_VALUE_STRING);
          csvWriter.writeField(userSessionDto.getConnectionId());
          csvWriter.writeField(userSessionDto.getSessionType().getDisplayName());
          csvWriter.writeField(userSessionDto.getRole().getDisplayName());
          csvWriter.writeField(logoutSource);
          csvWriter.writeField(logoutDescription);
          csvWriter.endRecord();
        }
      }

      return activityFile;
    } catch (IOException e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to write session activity CSV file.");
    }
  }

  private File getUserDeviceActivityAuditCsvFile(List<UserActivityDto<?>> userActivityDtos) {
    ValidationUtils.checkNull(userActivityDtos);

    try {
      File        activityFile = File.createTempFile("UserDeviceAudit", AUDIT_FILE_EXTENSION);
      try (CsvWriter csvWriter = new CsvWriter(new FileOutputStream(activityFile))) {
        for (String columnName : DEVICE_CSV_COLUMN_NAMES) {
          csvWriter.writeField(columnName);
        }
        csvWriter.endRecord();

        for (UserActivityDto<?> userActivityDto : userActivityDtos) {
          // The cast assumes every record from a DEVICE query wraps a UserDeviceActivityDto.
          UserDeviceActivityDto userDeviceActivityDto = (UserDeviceActivityDto) userActivityDto.getUserActivityDto();
          Instant activityTime = userDeviceActivityDto.getActivityTime();
          String userName = userDeviceActivityDto.getUserName();
          SessionId sessionId = userDeviceActivityDto.getSessionId();
          String connectionId = userDeviceActivityDto.getConnectionId();
          Role   role   = userDeviceActivityDto.getRole();
          DeviceActivitySource deviceActivitySource = userDeviceActivityDto.getDeviceActivitySource();
          String deviceSerial = userDeviceActivityDto.getDeviceSerial();
          String deviceName = userDeviceActivityDto.getDeviceName();
          String deviceAddress = userDeviceActivityDto.getDeviceAddress();
          NodeId nodeId = userDeviceActivityDto.getNodeId();
          String activityDesc = userDeviceActivityDto.getActivityDescription();

          // The activity time is converted without a null fallback; every other column in this
          // record falls back to "-".
          csvWriter.writeField(ResponseUtils.convertToStandardTime(activityTime));
          csvWriter.writeField(getDefaultOrValueString(userName));
          csvWriter.writeField(sessionId != null ? sessionId.getSessionIdString() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(connectionId));
          csvWriter.writeField(role != null ? role.getDisplayName() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(deviceActivitySource != null ? deviceActivitySource.getDisplayName() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(deviceSerial));
          csvWriter.writeField(getDefaultOrValueString(deviceName));
          csvWriter.writeField(getDefaultOrValueString(deviceAddress));
          csvWriter.writeField(nodeId != null ? nodeId.toString() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(activityDesc));
          csvWriter.endRecord();
        }
      }

      return activityFile;
    } catch (IOException e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to write device activity CSV file.");
    }
  }

  private File getUserManagementActivityAuditCsvFile(List<UserActivityDto<?>> userActivityDtos) {
    ValidationUtils.checkNull(userActivityDtos);

    try {
      File        activityFile = File.createTempFile("UserManagementAudit", AUDIT_FILE_EXTENSION);
      try (CsvWriter csvWriter = new CsvWriter(new FileOutputStream(activityFile))) {
        for (String columnName : USER_CSV_COLUMN_NAMES) {
          csvWriter.writeField(columnName);
        }
        csvWriter.endRecord();

        for (UserActivityDto<?> userActivityDto : userActivityDtos) {
          // The cast assumes every record from a USER query wraps a UserManagementActivityDto.
          UserManagementActivityDto userManagementActivityDto = (UserManagementActivityDto) userActivityDto.getUserActivityDto();

          Instant activityTime = userManagementActivityDto.getTimestamp();
          UserActivityType userActivityType = userManagementActivityDto.getUserActivityType();
          String currentUserName = userManagementActivityDto.getCurrentUsername();
          SessionId sessionId = userManagementActivityDto.getSessionId();
          String activitySource = userManagementActivityDto.getActivitySource();
          String activityDescription = userManagementActivityDto.getActivityDescription();
          String username = userManagementActivityDto.getUsername();
          UserDirectory userDirectory = userManagementActivityDto.getUserDirectory();


          // Fields are written in the same order as USER_CSV_COLUMN_NAMES. The current user name
          // comes before the session id, and the affected user name comes near the end.
          csvWriter.writeField(ResponseUtils.convertToStandardTime(activityTime));
          csvWriter.writeField(userActivityType != null ? userActivityType.getDisplayName() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(currentUserName));
          csvWriter.writeField(sessionId != null ? sessionId.getSessionIdString() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(activitySource));
          csvWriter.writeField(getDefaultOrValueString(activityDescription));
          csvWriter.writeField(getDefaultOrValueString(username));
          csvWriter.writeField(userDirectory != null ? userDirectory.getDisplayName() : DEFAULT_VALUE_STRING);
          csvWriter.endRecord();

        }
      }

      return activityFile;
    } catch (IOException e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to write user management activity CSV file.");
    }
  }

  private File getSystemConfigurationActivityAuditCsvFile(List<UserActivityDto<?>> userActivityDtos) {
    ValidationUtils.checkNull(userActivityDtos);

    try {
      File        activityFile = File.createTempFile("SystemConfigurationAudit", AUDIT_FILE_EXTENSION);
      try (CsvWriter csvWriter = new CsvWriter(new FileOutputStream(activityFile))) {
        for (String columnName : SYSTEM_CONF_CSV_COLUMN_NAMES) {
          csvWriter.writeField(columnName);
        }
        csvWriter.endRecord();

        for (UserActivityDto<?> userActivityDto : userActivityDtos) {
          // The cast assumes every record from a SYSTEM_CONFIGURATION query wraps a
          // SystemConfigurationActivityDto.
          SystemConfigurationActivityDto systemConfigurationActivityDto = (SystemConfigurationActivityDto) userActivityDto.getUserActivityDto();
          Instant activityTime = systemConfigurationActivityDto.getTimestamp();
          SystemConfigurationActivityType activityType = systemConfigurationActivityDto.getActivityType();
          String username = systemConfigurationActivityDto.getUsername();
          SessionId sessionId = systemConfigurationActivityDto.getSessionId();
          String activityDescription = systemConfigurationActivityDto.getActivityDescription();

          csvWriter.writeField(ResponseUtils.convertToStandardTime(activityTime));
          // Null-valued enums and ids become "-", the same as in the other writers, so the column
          // count never varies.
          csvWriter.writeField(activityType != null ? activityType.getDisplayName()  :DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(username));
          csvWriter.writeField(sessionId != null ? sessionId.getSessionIdString() : DEFAULT_VALUE_STRING);
          csvWriter.writeField(getDefaultOrValueString(activityDescription));
          csvWriter.endRecord();
        }
      }

      return activityFile;
    } catch (IOException e) {
      throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to write user management activity CSV file.");
    }
  }

  private JsonRestApiException newException(Response.Status status, String message) {
    // Appends this class's @Path value ("/clients") to the application's base URI, so every error
    // points at the resource root, whatever endpoint failed.
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(ClientStatisticsController.class).build().getPath()).build();

    // Returns the exception instead of throwing it; each caller writes "throw newException(...)"
    // so the compiler sees the branch end.
    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }

  private String getDefaultOrValueString(String value) {
    // Only null is replaced; an empty string is written as an empty cell.
    return value == null ? DEFAULT_VALUE_STRING : value;
  }

}
