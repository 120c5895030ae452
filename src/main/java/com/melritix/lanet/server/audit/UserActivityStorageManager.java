/*
 * Contract for persisting and querying user activity documents. It inserts documents one by one or
 * in bulk, updates session duration and logout details by session id string, and looks up a single
 * activity or session. It can list activity DTOs of one activity type filtered by user names, a
 * time range or both, and fetch the last session per user name.
 */
package com.melritix.lanet.server.audit;

import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.audit.pojo.UserActivityDto;
import com.melritix.lanet.server.audit.pojo.UserSessionDto;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public interface UserActivityStorageManager {

    UserActivityDocument getActivityById(String activityId);

    /**
     * The single-document insert is the only method that declares MongoDuplicateKeyException. The
     * exception's id names the clashing record.
     */
    void insertUserActivity(UserActivityDocument userActivityDocument) throws MongoDuplicateKeyException;

    void updateLoggedOnDuration(String sessionId, long millis);

    /**
     * Writes the logout details for the given session: logout time, total logged-on duration,
     * logout source and client address.
     */
    void updateLogoutEntry(String sessionId, Instant logoutTime, long loggedOnDuration, LogoutSource logoutSource, String clientAddress);

    void insertManyUserActivities(List<UserActivityDocument> userActivityDocumentList);

    UserSessionDto getSessionBySessionId(SessionId sessionId);

    List<UserActivityDto<?>> getAllUserActivities(ActivityType activityType);

    List<UserActivityDto<?>> getUserActivitiesByUsers(ActivityType activityType, List<String> userNames);

    List<UserActivityDto<?>> getUserActivitiesByTimeRange(ActivityType activityType, Instant startTime, Instant endTime);

    List<UserActivityDto<?>> getUserActivitiesByUsersAndTimeRange(ActivityType activityType, List<String> userNames, Instant startTime, Instant endTime);

    /**
     * Result is keyed by user name.
     */
    Map<String, UserSessionDto> getLastSessions(List<String> userNames);
}
