/*
 * Immutable description of one session shown in the session table. user, role and sessionId are
 * checked to be non-null. connectionId may be null, and SessionTableModel displays that as "None".
 */
package com.melritix.lanet.server.management.ui.session;

import com.melritix.commons.util.ValidationUtils;

public class SessionInfoBean {

    private final String user;
    private final String role;
    private final String sessionId;
    private final String connectionId;

    /**
     * connectionId comes before sessionId in the parameter order, so callers must pass them in
     * that order.
     */
    public SessionInfoBean(final String user, final String role, final String connectionId, final String sessionId) {
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(role);
        ValidationUtils.checkNull(sessionId);
        this.user = user;
        this.role = role;
        this.connectionId = connectionId;
        this.sessionId = sessionId;
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Prints connectionId rather than sessionId, as "null" when absent, matching the table's
        // ID column except for the "None" text.
        return "User=" + user + ", Role=" + role + ", ID=" + connectionId;
    }

}
