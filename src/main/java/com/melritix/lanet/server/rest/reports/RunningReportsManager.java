/*
 * Tracks running report executions under a key made from the user and a caller-chosen ticket
 * string, so a later request from the same user with the same ticket can cancel or drop that
 * execution. add registers an entry, cancel forwards to ReportExecutionManager without removing
 * the entry, and remove takes it out, so cancelling and clearing need both calls. The map is
 * concurrent, so these calls may come from different request threads.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RunningReportsManager {
    private final ConcurrentHashMap<Pair<LiveActionUser, String>, ReportExecutionId> executionIdByTicket = new ConcurrentHashMap<>();
    private final ReportExecutionManager reportExecutionManager;
    /**
     * Equals the 36-character length of a UUID string, so every ticket from generateRandomTicket
     * passes the check in add.
     */
    private static final int MAX_TICKET_LENGTH = 36;

    public RunningReportsManager(ReportExecutionManager reportExecutionManager) {
        this.reportExecutionManager = reportExecutionManager;
    }

    public ReportExecutionId cancel(LiveActionUser user, String ticket) {
        if (user == null || ticket == null) {
            return null;
        }
        Pair<LiveActionUser, String> key = createMapKey(user, ticket);
        ReportExecutionId reportExecutionId = executionIdByTicket.get(key);
        if (reportExecutionId != null) {
            reportExecutionManager.cancel(user, reportExecutionId);
            return reportExecutionId;
        } else {
            return null;
        }
    }

    public ReportExecutionId remove(LiveActionUser user, String ticket) {
        if (user == null || ticket == null) {
            return null;
        }
        Pair<LiveActionUser, String> key = createMapKey(user, ticket);
        ReportExecutionId executionId = executionIdByTicket.remove(key);
        return executionId;
    }

    public void add(LiveActionUser user, String ticket, ReportExecutionId reportExecutionId) throws DuplicateTicketException, InvalidTicketLengthException {
        if (user == null || ticket == null) {
            // A null user or ticket is ignored silently: nothing is stored and no exception is
            // raised.
            return;
        }
        if (ticket.length() > MAX_TICKET_LENGTH) {
            throw new InvalidTicketLengthException();
        }
        Pair<LiveActionUser, String> key = createMapKey(user, ticket);
        // putIfAbsent makes the check and the insert one atomic step, so of two concurrent adds
        // with the same key only the first succeeds and its mapping is kept. A null
        // reportExecutionId makes ConcurrentHashMap throw NullPointerException.
        if (executionIdByTicket.putIfAbsent(key, reportExecutionId) != null) {
            throw new DuplicateTicketException();
        }
    }

    public String generateRandomTicket() {
        return UUID.randomUUID().toString();
    }

    private Pair<LiveActionUser, String> createMapKey(LiveActionUser user, String ticket) {
        return new ImmutablePair<>(user, ticket);
    }


    public class DuplicateTicketException extends Exception {
    }

    public class InvalidTicketLengthException extends Exception {
    }
}
