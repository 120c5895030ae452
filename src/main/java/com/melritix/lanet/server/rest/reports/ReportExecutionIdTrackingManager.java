/*
 * Counts, per report execution id, how many times each token has asked for it, so an id stays
 * tracked while any token still holds a claim. trackId raises the count for an (id, token) pair.
 * stopTrackingId lowers it, removes the token when it reaches zero, and removes the id once no
 * tokens remain. removeId drops an id and all its counts at once. The state is a plain HashMap and
 * the class is marked not thread-safe, so callers must serialize access themselves.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
class ReportExecutionIdTrackingManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * key is a report execution id
     * val is another map with key -> token, val -> how many times requested
     */
    private final Map<ReportExecutionId, Map<String, Integer>> idToTokenRequestCounter;

    public ReportExecutionIdTrackingManager() {
        idToTokenRequestCounter = new HashMap<>();
    }

    public void trackId(ReportExecutionId id, String token) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(token);
        // The inner map is created on the first use of an id; calling trackId twice with token "a"
        // leaves {a=2} for that id.
        Map<String, Integer> tokenRequestCounter = idToTokenRequestCounter.computeIfAbsent(id, currentId -> new HashMap<>());
        Integer requestCounter = tokenRequestCounter.getOrDefault(token, 0);
        tokenRequestCounter.put(token, requestCounter + 1);
    }

    public void removeId(ReportExecutionId id) {
        ValidationUtils.checkNull(id);
        idToTokenRequestCounter.remove(id);
    }

    public boolean isTrackingId(ReportExecutionId id) {
        ValidationUtils.checkNull(id);
        return idToTokenRequestCounter.containsKey(id);
    }

    /**
     * Returns true exactly when the id is no longer tracked after the call, including when it was
     * never tracked; false means some token still holds the id.
     */
    public boolean stopTrackingId(ReportExecutionId id, String token) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(token);
        Map<String, Integer> tokenToRequestCounters = idToTokenRequestCounter.get(id);
        if (tokenToRequestCounters != null) {
            Integer requestCounter = tokenToRequestCounters.get(token);
            if (requestCounter != null) {
                // A count of 2 becomes 1, which is stored back below; a count of 1 becomes 0, and
                // the token is removed.
                requestCounter--;
                if (requestCounter < 1) {
                    tokenToRequestCounters.remove(token);
                    // if the reference counter is empty
                    if (tokenToRequestCounters.isEmpty()) {
                        idToTokenRequestCounter.remove(id);
                        return true;
                    }
                    return false;
                }
                tokenToRequestCounters.put(token, requestCounter);
                return false;
            }
            // Reached when the token was never counted for this id; the id is dropped only if its
            // map holds no tokens at all.
            if (tokenToRequestCounters.isEmpty()) {
                // this should never happen;
                LOGGER.warn("An empty reference counter was found for " + id);
                idToTokenRequestCounter.remove(id);
                return true;
            }
            return false;
        }
        return true;
    }

}
