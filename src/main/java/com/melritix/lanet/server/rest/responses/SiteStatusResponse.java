/*
 * Describes the status of one site: its id wrapped in an EntityId, a SiteStatus value, a state
 * string and a list of status indicators. The constructor checks every argument and copies the
 * indicators, and the getter hands out only a read-only view of them.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.alerts.task.NxStatusIndicator;
import com.melritix.lanet.commons.domain.SiteStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SiteStatusResponse {

    private final EntityId entityId;
    private final SiteStatus status;
    private final String state;
    private final List<NxStatusIndicator> statusIndicators = new ArrayList<>();


    /**
     * Keeps only the values of statusIndicators, in the map's iteration order, and drops the keys.
     */
    public SiteStatusResponse(String siteId, SiteStatus status, String state, Map<String, NxStatusIndicator> statusIndicators) {
        ValidationUtils.checkNull(siteId);
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(statusIndicators);
        this.entityId = new EntityId(siteId);
        this.status = status;
        this.state = state;
        this.statusIndicators.addAll(statusIndicators.values());
    }



    public EntityId getEntityId() {
        return entityId;
    }

    public SiteStatus getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns an unmodifiable view of the internal list, so callers cannot add or remove
     * indicators through it.
     */
    public List<NxStatusIndicator> getStatusIndicators() {
        return Collections.unmodifiableList(this.statusIndicators);
    }

    public static class EntityId {
        private final String siteId;

        public EntityId(String id){
            this.siteId = id;
        }


        public String getSiteId() {
            return this.siteId;
        }
    }

    /**
     * Puts the site id first, then each remaining field after a carriage return and a tab.
     */
    @Override
    public String toString() {
        return entityId.getSiteId() +
                "\r\tsiteStatus:" + status +
                "\r\tstate:" + state +
                "\r\tstatusIndicators:" + statusIndicators;
    }
}
