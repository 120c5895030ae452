package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.PropNodeCustomReportParamsImporterExporter;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents parameters to query STP state information.
 */
@Immutable
public class StpStateReportParams implements BaseLanReportParams {

    /**
     * A single shared instance for every caller, obtained through getImporterExporter().
     */
    private static final StpStateReportParamsImporterExporter importerExporter = new StpStateReportParamsImporterExporter();

    /**
     * Importer and exporter between a StpStateReportParams and a PropNode.
     *
     * The importer and exporter should always be used together.
     */
    public static class StpStateReportParamsImporterExporter implements PropNodeCustomReportParamsImporterExporter<StpStateReportParams> {

        /**
         * Import and export must use these same keys, or a round trip loses values.
         */
        private static final String CURRENT_TIME = "currentTime";
        private static final String TIMESTAMP = "timestamp";
        private static final String VLAN_INDEX = "vlanIndex";
        private static final String DEVICE_TO_QUERY = "deviceToQuery";

        /**
         * If STP state information should be pulled from all devices,
         * deviceSerialString (DEVICE_TO_QUERY) will be empty.
         *
         * Use the static getImporterExporter() method inside StpStateReportParams to
         * obtain the shared instance.
         */
        @Override
        public StpStateReportParams importFromNode(PropNode node) throws PropNodeStoreException {
            try {
                // A NoSuchObjectException from any read below is rethrown as a
                // PropNodeStoreException.
                final boolean isCurrentTime = node.getBoolean(CURRENT_TIME);
                final long timestamp = node.getLong(TIMESTAMP);
                final short vlanIndexLocal = node.getShort(VLAN_INDEX);
                final String deviceSerialString = node.getString(DEVICE_TO_QUERY);
                return new StpStateReportParams(isCurrentTime, timestamp, vlanIndexLocal,
                        !deviceSerialString.isEmpty() ? new DeviceSerial(deviceSerialString) : null);
            } catch (NoSuchObjectException nsoe) {
                throw new PropNodeStoreException(nsoe);
            }
        }

        /**
         * This expects DeviceSerial to be null if STP state information should be pulled
         * from all devices; it is then written as an empty string.
         *
         * Use the static getImporterExporter() method inside StpStateReportParams to
         * obtain the shared instance.
         */
        @Override
        public void exportToNode(PropNode node, StpStateReportParams reportParams) {
            node.putBoolean(CURRENT_TIME, reportParams.isCurrentTime());
            node.putLong(TIMESTAMP, reportParams.getTimestamp());
            node.putShort(VLAN_INDEX, reportParams.getVlanIndex());
            node.putString(DEVICE_TO_QUERY,
                    reportParams.getDeviceToQuery() != null ? reportParams.getDeviceToQuery().getSerialString() : "");

        }

    }

    public static PropNodeCustomReportParamsImporterExporter<StpStateReportParams> getImporterExporter() {
        return importerExporter;
    }

    /** Flag that determines whether to query from current STP data. */
    private final boolean isCurrentTime;

    /**
     * Wraps a StpReportParams whose time range holds a single point, the timestamp.
     */
    private final StpReportParams reportParams;

    /**
     * Creates a report params for STP state report type with the current STP
     * instances or an instance at a given time.
     *
     * @param isCurrentTime
     *        true if current STP data, false otherwise
     * @param timestamp
     *        timestamp of STP data
     * @param vlanIndex
     *        VLAN index
     * @param deviceSerial
     *        device serial to query, <code>null</code> if all systems should be queried
     */
    public StpStateReportParams(boolean isCurrentTime, long timestamp, Short vlanIndex, DeviceSerial deviceSerial) {
        // The timestamp is kept even when isCurrentTime is true, and equals still compares it.
        this.isCurrentTime = isCurrentTime;
        // A single-value range, so getTimestamp() returns exactly this timestamp.
        this.reportParams = new StpReportParams(new LongRange(timestamp), vlanIndex, deviceSerial);
    }

    /**
     * Indicates whether current STP data is queried.
     *
     * @return <code>true</code> if current STP data, <code>false</code> otherwise.
     */
    public boolean isCurrentTime() {
        return isCurrentTime;
    }

    /**
     * Gets the timestamp of STP data that is queried.
     *
     * @return timestamp of STP data that is queried
     */
    public long getTimestamp() {
        // Reads back the single value the constructor stored in the range.
        return reportParams.getTimeRange().getValue();
    }

    /**
     * Gets the index of the VLAN to query.
     *
     * @return index of VLAN to query.
     */
    public Short getVlanIndex() {
        return reportParams.getVlanIndex();
    }

    /**
     * Returns true if the data should be returned for all of the devices and false
     * otherwise.
     *
     * @return should data be returned for all devices
     */
    public boolean shouldQueryAllDevices() {
        return reportParams.shouldQueryAllDevices();
    }

    /**
     * Gets the device to query.
     *
     * @return device to query
     */
    @Override
    public DeviceSerial getDeviceToQuery() {
        return reportParams.getDeviceToQuery();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        StpStateReportParams other = (StpStateReportParams) obj;
        // Equal only when the current-time flag, timestamp, VLAN index and device all match.
        return ((isCurrentTime() == other.isCurrentTime()) && (reportParams.equals(other.reportParams)));
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The flag contributes 1 or 0, so with params hash p the result is 43*(43*5 + flag) + p.
        hash = 43 * hash + (isCurrentTime ? 1 : 0);
        hash = 43 * hash + Objects.hashCode(reportParams);
        return hash;
    }

    @Override
    public String toString() {
        return ("StpStateReportParams[isCurrentTime=" + isCurrentTime + ", timestamp=" + getTimestamp()
                + ", vlanIndex=" + getVlanIndex() + ", deviceToQuery=" + getDeviceToQuery() + "]");
    }

    @Override
    public BaseLanReportParams copy() {
        // Rebuilding from the same values gives an object equal to this one.
        return new StpStateReportParams(isCurrentTime, reportParams.getTimeRange().getValue(), reportParams.getVlanIndex(), reportParams.getDeviceToQuery());
    }

}
