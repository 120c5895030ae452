/*
 * Reports that a list of users was added or removed in one operation, together with the session
 * and the activity source behind it. The constructor requires type, list and activity source;
 * sessionInfo may be null.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.io.Serializable;
import java.util.List;

public class UserManagerBulkEvent implements Serializable {

    public enum Type {
        USERS_ADDED,
        USERS_REMOVED
    }

    private final Type type;
    private final List<UserInfo> userInfoList;
    private final SessionInfo sessionInfo;
    private final UserActivitySource userActivitySource;

    public UserManagerBulkEvent(final Type type, final List<UserInfo> userInfoList, final SessionInfo sessionInfo,
            final UserActivitySource userActivitySource) {

        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(userInfoList);
        ValidationUtils.checkNull(userActivitySource);

        this.type = type;
        // The list reference is stored and later returned as is, so changes the caller makes to it
        // after construction are visible through getUserInfoList.
        this.userInfoList = userInfoList;
        this.sessionInfo = sessionInfo;
        this.userActivitySource = userActivitySource;
    }

    public Type getType() {
        return type;
    }

    public List<UserInfo> getUserInfoList() {
        return userInfoList;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public UserActivitySource getUserActivitySource() {
        return userActivitySource;
    }
}
