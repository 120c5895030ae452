/*
 * Describes a user session for JSON output: its login time as a formatted string, its logged-on
 * and idle durations, client-to-server round-trip time, session type and connection id. The raw id
 * and login time are kept for Java callers but hidden from JSON by @JsonIgnore. The formatted
 * login time is computed from the raw value once, in each constructor. Only the durations and
 * round-trip time can change after creation, through their setters.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionInfo;

public class UserOtherActiveSession {

    @JsonIgnore
    private final String id;
    @JsonIgnore
    private final long loginTime;
    /**
     * Filled by ResponseUtils.convertToStandardTime from the raw login time, so the JSON key
     * loginTime carries this string rather than the number.
     */
    @JsonProperty("loginTime")
    private final String loginTimeInstant;
    @JsonProperty("idleDuration")
    private Long idleDuration;
    @JsonProperty("loggedOnDuration")
    private long loggedOnDuration;
    @JsonProperty("clientToServerRtt")
    private Long clientToServerRtt;
    @JsonProperty("sessionType")
    private final SessionInfo.SessionType sessionType;
    @JsonProperty("connectionId")
    private final String connectionId;

    /**
     * loginTime, loggedOnDuration and sessionType pass through checkNull. The first two are
     * unboxed into primitive fields, so a null for either would throw NullPointerException at the
     * assignment in any case.
     */
    public UserOtherActiveSession(String id, Long loginTime, Long loggedOnDuration, Long idleDuration, Long clientToServerRtt,
            SessionInfo.SessionType sessionType, String connectionId) {
        ValidationUtils.checkNull(loginTime);
        ValidationUtils.checkNull(loggedOnDuration);
        ValidationUtils.checkNull(sessionType);
        this.id = id;
        this.loginTime = loginTime;
        this.loginTimeInstant = ResponseUtils.convertToStandardTime(loginTime);
        this.loggedOnDuration = loggedOnDuration;
        this.idleDuration = idleDuration;
        this.clientToServerRtt = clientToServerRtt;
        this.sessionType = sessionType;
        this.connectionId = connectionId;
    }

    /**
     * Copies every field from the given instance, but recomputes the formatted login time from the
     * raw value instead of copying the string.
     */
    public UserOtherActiveSession(UserOtherActiveSession otherActiveSession) {
        ValidationUtils
                .checkAllNull(otherActiveSession, otherActiveSession.getId(), otherActiveSession.getLoginTime(), otherActiveSession.getLoggedOnDuration(),
                        otherActiveSession.getSessionType());

        this.id = otherActiveSession.getId();
        this.loginTime = otherActiveSession.getLoginTime();
        this.loginTimeInstant = ResponseUtils.convertToStandardTime(loginTime);
        this.loggedOnDuration = otherActiveSession.getLoggedOnDuration();
        this.idleDuration = otherActiveSession.getIdleDuration();
        this.clientToServerRtt = otherActiveSession.getClientToServerRtt();
        this.sessionType = otherActiveSession.getSessionType();
        this.connectionId = otherActiveSession.getConnectionId();
    }

    public String getId() {
        return id;
    }

    public Long getLoginTime() {
        return loginTime;
    }

    public String getLoginTimeInstant() {
        return loginTimeInstant;
    }

    public Long getLoggedOnDuration() {
        return loggedOnDuration;
    }

    public Long getIdleDuration() {
        return idleDuration;
    }

    public Long getClientToServerRtt() {
        return clientToServerRtt;
    }

    public SessionInfo.SessionType getSessionType() {
        return sessionType;
    }

    public void setClientToServerRtt(Long clientToServerRtt) {
        this.clientToServerRtt = clientToServerRtt;
    }

    public void setIdleDuration(Long idleDuration) {
        this.idleDuration = idleDuration;
    }

    /**
     * Takes a boxed Long but stores it in a primitive field, so passing null throws
     * NullPointerException when it is unboxed.
     */
    public void setLoggedOnDuration(Long loggedOnDuration) {
        this.loggedOnDuration = loggedOnDuration;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
