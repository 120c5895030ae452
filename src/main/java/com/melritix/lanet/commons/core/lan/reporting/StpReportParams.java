package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.PropNodeCustomReportParamsImporterExporter;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents parameters to query STP information.
 */
@Immutable
public class StpReportParams implements BaseLanReportParams {

    /**
     * A single shared instance for every caller, obtained through getImporterExporter().
     */
    private static final StpReportParamsImporterExporter importerExporter = new StpReportParamsImporterExporter();

    /**
     * Importer and exporter between a StpReportParams and a PropNode.
     *
     * The importer and exporter should always be used together.
     */
    public static class StpReportParamsImporterExporter implements PropNodeCustomReportParamsImporterExporter<StpReportParams> {

        /**
         * Import and export must use these same keys, or a round trip loses values.
         */
        private static final String START_TIME = "startTime", END_TIME = "endTime", VLAN_INDEX = "vlanIndex", DEVICE_TO_QUERY = "deviceToQuery";

        /**
         * If STP information should be pulled from all devices, deviceSerialString
         * (DEVICE_TO_QUERY) will be null.
         *
         * Use StpReportParams.getImporterExporter() to obtain the shared instance.
         */
        @Override
        public StpReportParams importFromNode(PropNode node) throws PropNodeStoreException {
            try {
                Long startTime = node.getLong(START_TIME);
                Long endTime = node.getLong(END_TIME);
                short vlanIndexLocal = node.getShort(VLAN_INDEX);
                // A missing serial string becomes a null device, which means query all devices.
                String deviceSerialString = node.getString(DEVICE_TO_QUERY);
                return new StpReportParams(new LongRange(startTime, endTime), vlanIndexLocal,
                        (deviceSerialString != null) ? new DeviceSerial(deviceSerialString) : null);
            } catch (NoSuchObjectException nsoe) {
                throw new PropNodeStoreException(nsoe);
            }
        }

        /**
         * This expects DeviceSerial to be null if STP information should be pulled from
         * all devices.
         *
         * Use StpReportParams.getImporterExporter() to obtain the shared instance.
         */
        @Override
        public void exportToNode(PropNode node, StpReportParams reportParams) {
            node.putLong(START_TIME, reportParams.getTimeRange().getStart());
            node.putLong(END_TIME, reportParams.getTimeRange().getEnd());
            node.putShort(VLAN_INDEX, reportParams.getVlanIndex());
            // A null device is written as a null string, unlike StpStateReportParams, which writes
            // "".
            node.putString(DEVICE_TO_QUERY,
                    (reportParams.getDeviceToQuery() != null) ? reportParams.getDeviceToQuery().getSerialString() : null);
        }

    }

    public static PropNodeCustomReportParamsImporterExporter<StpReportParams> getImporterExporter() {
        return importerExporter;
    }

    private final LongRange timeRange;
    private final Short vlanIndex;
    private final DeviceSerial deviceToQuery;

    /**
     * The time range is required. The VLAN index and device may be null, and a null device means
     * all devices.
     */
    public StpReportParams(LongRange timeRange, Short vlanIndex, DeviceSerial deviceToQuery) {
        ValidationUtils.checkNull(timeRange);

        this.timeRange = timeRange;
        this.vlanIndex = vlanIndex;
        this.deviceToQuery = deviceToQuery;
    }

    /**
     * Gets the time range to query STP information.
     *
     * @return time range to query STP information
     */
    public LongRange getTimeRange() {
        return timeRange;
    }

    /**
     * Gets the index of the VLAN to query STP information.
     *
     * @return index of VLAN to query STP information
     */
    public Short getVlanIndex() {
        return vlanIndex;
    }

    /**
     * Returns true if the data should be returned for all of the devices and false
     * otherwise.
     *
     * @return should data be returned for all devices
     */
    public boolean shouldQueryAllDevices() {
        return deviceToQuery == null;
    }

    @Override
    public DeviceSerial getDeviceToQuery() {
        return deviceToQuery;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        StpReportParams other = (StpReportParams) obj;
        // The time range is never null after construction, so it is compared directly.
        return (getTimeRange().equals(other.getTimeRange()) && Objects.equals(getVlanIndex(), other.getVlanIndex())
                && Objects.equals(getDeviceToQuery(), other.getDeviceToQuery()));
    }

    @Override
    public int hashCode() {
        // With the time range hashing to r, VLAN v and device d, the hash is 71*(71*(71*7 + r) +
        // v) + d.
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(timeRange);
        hash = 71 * hash + Objects.hashCode(vlanIndex);
        hash = 71 * hash + Objects.hashCode(deviceToQuery);
        return hash;
    }

    @Override
    public String toString() {
        return ("StpReportParams[timeRange=" + getTimeRange().toString()
                + ", vlanIndex=" + getVlanIndex() + ", deviceToQuery=" + getDeviceToQuery() + "]");
    }

    @Override
    public BaseLanReportParams copy() {
        // Copies the field references. No field is reassigned after construction.
        return new StpReportParams(timeRange, vlanIndex, deviceToQuery);
    }
}
