/*
 * Final-field holder pairing one status entity id and its status string with a list of alert
 * responses and a separate total alert count. The constructor passes the three object arguments to
 * ValidationUtils.checkNull before storing them, and the getters return the stored references as
 * given.
 */
package com.melritix.lanet.server.rest.responses.status;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.alerting.AlertResponse;
import com.melritix.lanet.server.rest.status.StatusEntityIdPojo;

import java.util.List;

public class EntityStatusDetailedResultResponse {
    private final StatusEntityIdPojo entityId;
    private final String status;
    private final List<AlertResponse> alerts;
    /**
     * Stored as given, not derived from alerts, so it can differ from alerts.size(): for example,
     * 3 listed alerts with a total of 40.
     */
    private final long totalAlertCount;

    public EntityStatusDetailedResultResponse(
            final StatusEntityIdPojo entityId,
            final String status,
            final List<AlertResponse> alerts,
            final long totalAlertCount
    ) {
        ValidationUtils.checkNull(entityId);
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(alerts);
        this.entityId = entityId;
        this.status = status;
        this.alerts = alerts;
        this.totalAlertCount = totalAlertCount;
    }

    public StatusEntityIdPojo getEntityId() {
        return entityId;
    }

    public String getStatus() {
        return status;
    }

    public List<AlertResponse> getAlerts() {
        return alerts;
    }

    public long getTotalAlertCount() {
        return totalAlertCount;
    }
}
