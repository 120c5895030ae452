/*
 * Holds a status summary for one entity type: a list of per-entity entries, each with id, status,
 * last-updated time and free-form metadata, plus counts by status category. Small nested holders
 * for site, device and interface metadata sit alongside. No constructor here checks its arguments,
 * so any field may be null, and lists are stored and returned by reference.
 */
package com.melritix.lanet.server.rest.responses.status;

import com.melritix.lanet.server.rest.status.StatusEntityIdPojo;

import java.util.List;

public class SummaryEntityStatusResponse {
    private final String entityType;
    private final List<SingleEntityStatusSummary> entities;
    private final CountSummary counts;

    public SummaryEntityStatusResponse(
            final String entityType,
            final List<SingleEntityStatusSummary> entities,
            final CountSummary counts
    ) {
        this.entityType = entityType;
        this.entities = entities;
        this.counts = counts;
    }

    public String getEntityType() {
        return entityType;
    }

    public List<SingleEntityStatusSummary> getEntities() {
        return entities;
    }

    public CountSummary getCounts() {
        return counts;
    }

    /**
     * One entity's row in the summary; lastUpdatedTime is kept as a String, so any formatting is
     * done before construction.
     */
    public static class SingleEntityStatusSummary {
        private final StatusEntityIdPojo entityId;
        private final String status;
        private final String lastUpdatedTime;
        /**
         * Typed Object, so any value can be stored, and how it serializes depends on its runtime
         * class.
         */
        private final Object meta;

        public SingleEntityStatusSummary(
                final StatusEntityIdPojo entityId,
                final String status,
                final String lastUpdatedTime,
                final Object meta
        ) {
            this.entityId = entityId;
            this.status = status;
            this.lastUpdatedTime = lastUpdatedTime;
            this.meta = meta;
        }

        public StatusEntityIdPojo getEntityId() {
            return entityId;
        }

        public String getStatus() {
            return status;
        }

        public String getLastUpdatedTime() {
            return lastUpdatedTime;
        }

        public Object getMeta() {
            return meta;
        }
    }

    /**
     * Per-category totals held as longs. Arguments come in the order total, critical, warning,
     * good, pollingDisabled, notApplicable, and since all six are long, swapping two still
     * compiles.
     */
    public static class CountSummary {
        /**
         * Not computed from the other counts, and nothing checks that the categories add up to it:
         * total 10 with categories 2, 3, 4, 0, 0 is accepted.
         */
        private final long total;
        private final long critical;
        private final long warning;
        private final long good;
        private final long pollingDisabled;
        private final long notApplicable;

        public CountSummary(
                final long total,
                final long critical,
                final long warning,
                final long good,
                final long pollingDisabled,
                final long notApplicable
        ) {
            this.total = total;
            this.critical = critical;
            this.warning = warning;
            this.good = good;
            this.pollingDisabled = pollingDisabled;
            this.notApplicable = notApplicable;
        }

        public long getTotal() {
            return total;
        }

        public long getCritical() {
            return critical;
        }

        public long getWarning() {
            return warning;
        }

        public long getGood() {
            return good;
        }

        public long getPollingDisabled() {
            return pollingDisabled;
        }

        public long getNotApplicable() {
            return notApplicable;
        }
    }

    public static class SiteMetadata {
        private final String siteName;

        public SiteMetadata(
                final String siteName
        ) {
            this.siteName = siteName;
        }

        public String getSiteName() {
            return siteName;
        }
    }

    /**
     * Either name may be null, since the constructor stores both unchecked.
     */
    public static class DeviceMetadata {
        private final String systemName;
        private final String hostName;

        public DeviceMetadata(
                final String systemName,
                final String hostName
        ) {
            this.systemName = systemName;
            this.hostName = hostName;
        }

        public String getSystemName() {
            return systemName;
        }

        public String getHostName() {
            return hostName;
        }
    }

    /**
     * Repeats systemName and hostName as its own fields rather than holding a DeviceMetadata, then
     * adds interfaceName.
     */
    public static class InterfaceMetadata {
        private final String systemName;
        private final String hostName;
        private final String interfaceName;

        public InterfaceMetadata(
                final String systemName,
                final String hostName,
                final String interfaceName
        ) {
            this.systemName = systemName;
            this.hostName = hostName;
            this.interfaceName = interfaceName;
        }

        public String getSystemName() {
            return systemName;
        }

        public String getHostName() {
            return hostName;
        }

        public String getInterfaceName() {
            return interfaceName;
        }
    }
}
