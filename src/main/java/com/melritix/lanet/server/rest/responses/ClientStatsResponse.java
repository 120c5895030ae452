/*
 * Turns one user's client statistics into a JSON-ready row and orders such rows for display.
 * Construction normalizes a zero login time to null and pre-renders each epoch value through
 * ResponseUtils.convertToStandardTime, so every timestamp exists both as a raw Long and as a
 * formatted string. compareTo then sorts rows using the active flag and the normalized login time.
 * The second constructor copies every field out of a ClientStatisticsService.ClientStats and
 * passes them to the main constructor, which performs the checks and the conversion.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements raw Comparable, so compareTo accepts any Object and must test the type itself.
 */
public class ClientStatsResponse implements Comparable {
    private final String userName;
    private final Role role;
    @JsonIgnore
    private final Long lastLoginTime;
    @JsonProperty("lastLoginTime")
    private final String lastLoginTimeInstant;
    @JsonIgnore
    private final Long logoutTime;
    @JsonProperty("logoutTime")
    private final String logoutTimeInstant;
    private final Long idleDuration;
    private final boolean isActive;
    @JsonIgnore
    private final Long lastMasterTopologySaveTime;
    @JsonProperty("lastMasterTopologySaveTime")
    private final String lastMasterTopologySaveTimeInstant;
    private final String sessionId;
    private final Long loggedOnDuration;
    private final Long clientToServerRtt;
    private final SessionInfo.SessionType sessionType;
    private final String connectionId;
    @JsonProperty("userOtherActiveSessions")
    private final Map<String, UserOtherActiveSession> userOtherActiveSessions;


    /**
     * Only userName, role and userOtherActiveSessions are checked. All other values may be null
     * and are stored or converted as given.
     */
    public ClientStatsResponse(@JsonProperty("userName") String userName,
                               @JsonProperty("role") Role role,
                               Long lastLoginTime,
                               Long logoutTime,
                               @JsonProperty("loggedOnDuration") Long loggedOnDuration,
                               @JsonProperty("idleDuration") Long idleDuration,
                               @JsonProperty("isActive") boolean isActive,
                               Long lastMasterTopologySaveTime,
                               @JsonProperty("clientToServerRtt") Long clientToServerRtt,
                               @JsonProperty("sessionId") String sessionId,
                               @JsonProperty("sessionType") SessionInfo.SessionType sessionType,
                               @JsonProperty("connectionId") String connectionId,
                               Map<String, UserOtherActiveSession> userOtherActiveSessions) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(role);
        // The map must be non-null because the forEach below walks it. An empty map yields an
        // empty copy.
        ValidationUtils.checkNull(userOtherActiveSessions);
        this.userName = userName;
        this.role = role;
        // A login time of 0 is treated as "never logged in". For example, 0L becomes null and its
        // formatted string is null as well, while 1500L is kept and passed to
        // convertToStandardTime. The null produced here is what later places the row at the bottom
        // in compareTo.
        this.lastLoginTime = (lastLoginTime != null && lastLoginTime == 0) ? null : lastLoginTime;
        this.lastLoginTimeInstant = this.lastLoginTime != null ? ResponseUtils.convertToStandardTime(this.lastLoginTime) : null;
        this.logoutTime = logoutTime;
        // Unlike the login time, a logout time of 0 is kept and converted. Only null skips the
        // conversion.
        this.logoutTimeInstant = logoutTime != null ? ResponseUtils.convertToStandardTime(logoutTime) : null;
        this.loggedOnDuration = loggedOnDuration;
        this.idleDuration = idleDuration;
        this.isActive = isActive;
        this.lastMasterTopologySaveTime = lastMasterTopologySaveTime;
        this.lastMasterTopologySaveTimeInstant = lastMasterTopologySaveTime != null
                ? ResponseUtils.convertToStandardTime(lastMasterTopologySaveTime) : null;
        this.clientToServerRtt = clientToServerRtt;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.connectionId = connectionId;

        // The entries are rebuilt into a new HashMap, so the stored map is not the caller's
        // instance and its values are not the caller's objects.
        Map<String, UserOtherActiveSession> userOtherActiveSessionMap = new HashMap<>();
        userOtherActiveSessions.forEach((sessionIdString, otherActiveSession) -> {
            userOtherActiveSessionMap.put(sessionIdString, new UserOtherActiveSession(otherActiveSession));
        });
        this.userOtherActiveSessions = userOtherActiveSessionMap;
    }

    /**
     * Every value comes from clientStats, so the checks and the zero-login normalization apply to
     * it exactly as they would to direct arguments.
     */
    public ClientStatsResponse(String userName, ClientStatisticsService.ClientStats clientStats) {
        this(userName,
                clientStats.getRole(),
                clientStats.getLastLoginTime(),
                clientStats.getLogoutTime(),
                clientStats.getLoggedOnDuration(),
                clientStats.getIdleDuration(),
                clientStats.isActive(),
                clientStats.getLastMasterTopologySaveTime(),
                clientStats.getClientToServerRtt(),
                clientStats.getSessionId(),
                clientStats.getSessionType(),
                clientStats.getConnectionId(),
                clientStats.getUserOtherActiveSessions());
    }

    public Role getRole() {
        return this.role;
    }

    public Long getLastLoginTime() {
        return this.lastLoginTime;
    }

    public String getLastLoginTimeInstant() {
        return this.lastLoginTimeInstant;
    }

    public Long getLogoutTime() {
        return this.logoutTime;
    }

    public String getLogoutTimeInstant() {
        return this.logoutTimeInstant;
    }

    public Long getLoggedOnDuration() {
        return this.loggedOnDuration;
    }

    /**
     * The getter is named getIsActive, so Jackson exposes the property as "isActive", which
     * matches the creator parameter name.
     */
    public boolean getIsActive() {
        return this.isActive;
    }

    public Long getLastMasterTopologySaveTime() {
        return this.lastMasterTopologySaveTime;
    }

    public String getLastMasterTopologySaveTimeInstant() {
        return this.lastMasterTopologySaveTimeInstant;
    }

    public String getUserName() {
        return this.userName;
    }

    public Long getIdleDuration() {
        return this.idleDuration;
    }

    public Long getClientToServerRtt() {
        return this.clientToServerRtt;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public SessionInfo.SessionType getSessionType() {
        return sessionType;
    }

    public Map<String, UserOtherActiveSession> getUserOtherActiveSessions() {
        return userOtherActiveSessions;
    }

    public String getConnectionId() {
        return this.connectionId;
    }

    /**
     * Active connection should be on the top of the list.
     * Connections with later login time should be on top of older login time.
     * Same logic applies to non-active connections.
     */
    @Override
    public int compareTo(Object obj) {
        // Any object that is not a ClientStatsResponse compares as equal (0).
        if (obj instanceof ClientStatsResponse) {
            ClientStatsResponse other = (ClientStatsResponse) obj;
            if (this.getIsActive()) {
                if (other.getIsActive()) {
                    // The comparison is descending by login time. For example, if this row logged
                    // in at 200 and the other at 100, Long.compare(100, 200) returns -1, so this
                    // row sorts first.
                    return Long.compare(other.getLastLoginTime(), this.getLastLoginTime());
                }
                return -1;
            } else {
                if (other.getIsActive()) {
                    return 1;
                }
                // Among inactive rows, a null login time (including one normalized from 0) sorts
                // after any real time. Two nulls compare equal.
                if (this.getLastLoginTime() == null) {
                    if (other.getLastLoginTime() == null) {
                        return 0;
                    }
                    return 1;
                } else if (other.getLastLoginTime() == null) {
                    return -1;
                }
                return Long.compare(other.getLastLoginTime(), this.getLastLoginTime());
            }
        } else {
            return 0;
        }
    }
}
