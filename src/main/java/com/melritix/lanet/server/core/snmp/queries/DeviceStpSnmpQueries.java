/*
 * Reads spanning-tree bridge data from a device over SNMP, one VLAN context at a time, and packs
 * it into immutable value objects. Each query sets the VLAN's context string (the pair's second
 * element) on the shared SnmpTarget, issues its requests, and clears the context in a finally
 * block so the target is left without it even when a request throws. getStpDeviceData loops over
 * the VLAN contexts and calls getStpVlanData for each. getStpVlanData reads four bridge scalars,
 * then the base-port map, then the port table built by getStpPortTable, and wraps them in
 * StpVlanData. The per-VLAN results are gathered into StpDeviceData keyed by VLAN index (the
 * pair's first element).
 */
package com.melritix.lanet.server.core.snmp.queries;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVar;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceStpSnmpQueries
{
    /**
     * Parse failures on single table values are logged as warnings and per-VLAN query failures as
     * errors, so one bad value or one bad VLAN does not stop the whole read.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds only static queries and nested value types, so it is never instantiated.
     */
    private DeviceStpSnmpQueries() { }

    /**
     * Returns the time since the last topology change in milliseconds, or null when the agent
     * returns no value; only the pair's context string is used here.
     */
    public static Long getMillisSinceLastStpTopologyChange(
        final SnmpTarget target, final Pair<Short, String> vlanContext
    ) throws SnmpException {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(vlanContext);
        Long result = null;
        try {
            target.setContext(vlanContext.getSecond());
            // The ".0" suffix addresses the scalar instance directly, so a plain GET is enough.
            target.setOid(SnmpValues.dot1dStpTimeSinceTopologyChange.getOid().append(0));
            final SnmpVarBind varBind = target.getVarBind();
            if (varBind.getVariable() != null) {
                // Example: an agent value of 4520 hundredths becomes 45200 ms, that is 45.2
                // seconds.
                final Long lastTopologyChange = varBind.getVariable().toLong();
                // value is in hundredths of a second
                if (lastTopologyChange != null)
                    result = lastTopologyChange * 10;
            }
        }
        finally {
            // Clearing the context in finally keeps the VLAN context from carrying over into later
            // queries on the same target when getVarBind throws.
            target.setContext("");
        }
        return result;
    }

    /**
     * Returns the designated root bridge seen in the VLAN context, or null when the response holds
     * no variable; the raw bytes go straight to BridgeId.
     */
    public static BridgeId getRootBridgeId(final SnmpTarget target, final Pair<Short, String> vlanContext) throws SnmpException {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(vlanContext);
        BridgeId result = null;
        try {
            target.setContext(vlanContext.getSecond());
            target.setOid(SnmpValues.dot1dStpDesignatedRoot.getOid());
            // The OID has no ".0", so GETNEXT is used to step to the first instance under the
            // object.
            final SnmpVarBind varBind = target.getNextVarBind();
            if (varBind.getVariable() != null) {
                final SnmpVar var = varBind.getVariable();
                result = new BridgeId(var.toByteArray());
            }
        }
        finally {
            target.setContext("");
        }
        return result;
    }

    /**
     * Builds one row per STP port by reading four columns of the port table and joining them on
     * the port index. Each column is walked on its own, turned into an index-to-value map, and the
     * maps are then joined; rootBridgeId is copied unchanged into every row.
     */
    public static List<Dot1dStpPortTableRow> getStpPortTable(
        final SnmpTarget target, final Pair<Short, String> vlanContext, final BridgeId rootBridgeId
    ) throws SnmpException {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(vlanContext);
        ValidationUtils.checkNull(rootBridgeId);
        final List<Dot1dStpPortTableRow> stpPortTable = new ArrayList<>();

        try {
            target.setContext(vlanContext.getSecond());

            // These are four separate walks, so a port that shows up in some columns but not
            // others is dropped by the join further down.
            final List<SnmpVarBind> stpPortPriorityColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dStpPortPriority.getOid());
            final List<SnmpVarBind> stpPortStateColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dStpPortState.getOid());
            final List<SnmpVarBind> designatedBridgeIdColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dStpPortDesignatedBridge.getOid());
            final List<SnmpVarBind> designatedPortNumberColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dStpPortDesignatedPort.getOid());

            final Map<Integer, Short> stpPortPriorityColumnMap = new HashMap<>();
            for (final SnmpVarBind varBind : stpPortPriorityColumn) {
                if (varBind.getVariable() != null) {
                    // The index is what remains of the result OID after the column OID prefix is
                    // removed; for example, a result of <column>.12 gives the one-part key 12, and
                    // multi-part or empty suffixes are skipped.
                    final Oid oidKeyValue = SnmpQueryUtils.getOidKeyValue(SnmpValues.dot1dStpPortPriority.getOid(), varBind.getOid());
                    if (oidKeyValue.size() == 1) {
                        final int keyValue = oidKeyValue.last();
                        try {
                            // The value is parsed from its text form; a non-numeric or
                            // out-of-range value is logged and that port simply gets no priority.
                            stpPortPriorityColumnMap.put(keyValue, Short.parseShort(varBind.getVariableString()));
                        }
                        catch (NumberFormatException nfe) {
                            LOGGER.warn("Unable to parse " + varBind.getVariableString() + " into a short");
                        }
                    }
                }
            }

            final Map<Integer, StpPortState> stpPortStateColumnMap = new HashMap<>();
            for (final SnmpVarBind varBind : stpPortStateColumn) {
                if (varBind.getVariable() != null) {
                    final Oid oidKeyValue = SnmpQueryUtils.getOidKeyValue(SnmpValues.dot1dStpPortState.getOid(), varBind.getOid());
                    if (oidKeyValue.size() == 1) {
                        final int keyValue = oidKeyValue.last();
                        try {
                            // The state number is parsed from text into a byte and then mapped; a
                            // number with no matching StpPortState is logged and skipped, which
                            // leaves the port out of the join.
                            final byte mibValue = Byte.parseByte(varBind.getVariableString());
                            final StpPortState portState = StpPortState.getEnumFromMibValue(mibValue);
                            if (portState != null)
                                stpPortStateColumnMap.put(keyValue, portState);
                            else
                                LOGGER.warn("Unable to parse " + mibValue + " into an StpPortState");
                        }
                        catch (NumberFormatException nfe) {
                            LOGGER.warn("Unable to parse " + varBind.getVariableString() + " into a byte");
                        }
                    }
                }
            }

            final Map<Integer, BridgeId> designatedBridgeIdColumnMap = new HashMap<>();
            for (final SnmpVarBind varBind : designatedBridgeIdColumn) {
                if (varBind.getVariable() != null) {
                    final Oid oidKeyValue = SnmpQueryUtils.getOidKeyValue(SnmpValues.dot1dStpPortDesignatedBridge.getOid(), varBind.getOid());
                    if (oidKeyValue.size() == 1) {
                        final int keyValue = oidKeyValue.last();
                        final SnmpVar var = varBind.getVariable();
                        // Designated bridge values are taken as raw bytes rather than text.
                        final BridgeId designatedBridgeId = new BridgeId(var.toByteArray());
                        designatedBridgeIdColumnMap.put(keyValue, designatedBridgeId);
                    }
                }
            }

            final Map<Integer, Integer> designatedPortNumberColumnMap = new HashMap<>();
            for (final SnmpVarBind varBind : designatedPortNumberColumn) {
                if (varBind.getVariable() != null) {
                    final Oid oidKeyValue = SnmpQueryUtils.getOidKeyValue(SnmpValues.dot1dStpPortDesignatedPort.getOid(), varBind.getOid());
                    if (oidKeyValue.size() == 1) {
                        final int keyValue = oidKeyValue.last();
                        try {
                            // two colon-separated hex bytes; the second one is the port number
                            final String[] portParts = varBind.getVariableString().split(":");
                            // Example: "80:0c" splits into two parts and Integer.decode("0x0c")
                            // gives 12, while the first part is discarded; a value without exactly
                            // one colon is logged and skipped.
                            if (portParts.length == 2)
                                designatedPortNumberColumnMap.put(keyValue, Integer.decode("0x" + portParts[1]));
                            else
                                LOGGER.warn("Designated port not in expected format--undable to parse: " + varBind.getVariableString());
                        }
                        catch (NumberFormatException nfe) {
                            LOGGER.warn("Unable to parse " + varBind.getVariableString() + " into an int");
                        }
                    }
                }
            }

            // Ports are drawn from the priority map, so a port missing there is dropped even when
            // the other columns have it, and a port missing from any other column is dropped as
            // well. Row order follows HashMap key order, not port number.
            for (final Integer keyValue : stpPortPriorityColumnMap.keySet()) {
                final Integer stpPortNumber = keyValue;
                final Short stpPortPriority = stpPortPriorityColumnMap.get(keyValue);
                final StpPortState stpPortState = stpPortStateColumnMap.get(keyValue);
                final BridgeId designatedBridgeId = designatedBridgeIdColumnMap.get(keyValue);
                final Integer stpDesignatedPortNumber = designatedPortNumberColumnMap.get(keyValue);

                if ((stpPortPriority != null) &&
                    (stpPortState != null) &&
                    (rootBridgeId != null) &&
                    (designatedBridgeId != null) &&
                    (stpDesignatedPortNumber != null)
                )
                    stpPortTable.add(new Dot1dStpPortTableRow(stpPortNumber, stpPortPriority, stpPortState, rootBridgeId, designatedBridgeId, stpDesignatedPortNumber));
            }
        }
        finally {
            target.setContext("");
        }
        // The list may be empty when no port has all four values; getStpVlanData treats that as no
        // STP data for the VLAN.
        return stpPortTable;
    }

    /**
     * Returns this bridge's STP view of one VLAN, or null when a required value is missing or a
     * query inside the inner try fails. Only exceptions from setting up and sending the
     * four-scalar request propagate to the caller as SnmpException; everything after that is
     * caught and turned into null.
     */
    public static StpVlanData getStpVlanData(final SnmpTarget target, final Pair<Short, String> vlanContext) throws SnmpException {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(vlanContext);
        final StpVlanData data;

        try {
            target.setContext(vlanContext.getSecond());

            // The replies are read by position with get(0) to get(3) below, so this list order and
            // those indices must change together.
            final List<Oid> oids = new ArrayList<>();
            oids.add(SnmpValues.dot1dBaseBridgeAddress.getOid().append(0));
            oids.add(SnmpValues.dot1dStpPriority.getOid().append(0));
            oids.add(SnmpValues.dot1dStpDesignatedRoot.getOid().append(0));
            oids.add(SnmpValues.dot1dStpRootPort.getOid().append(0));

            target.setOids(oids);
            final List<SnmpVarBind> varBinds = target.getVarBinds();
            // A reply without exactly four bindings cannot be matched by position, so the VLAN is
            // skipped.
            if (varBinds.size() != 4)
                return null;

            final short vlanIndex = vlanContext.getFirst();
            try {
                final SnmpVar bridgeAddress = varBinds.get(0).getVariable();
                final SnmpVar stpPriority = varBinds.get(1).getVariable();
                // The bridge address must be 6 bytes, the length of a MAC address, before it is
                // combined with the priority into a bridge id.
                if ((bridgeAddress == null) ||
                    (bridgeAddress.toByteArray().length != 6) ||
                    (stpPriority == null)
                ) {
                    // The message is built in a supplier, so the concatenation only runs when
                    // debug logging is enabled.
                    LOGGER.debug(() -> "Unable to get bridge address (" + bridgeAddress + ") or STP priority value (" + stpPriority + ") for VLAN index " + vlanIndex + " on " + target.getDestinationAddress());
                    return null;
                }
                final MacAddress bridgeMac = new MacAddress(bridgeAddress.toByteArray());
                // This bridge's own id combines its numeric STP priority with its 6 MAC bytes.
                final BridgeId bridgeId = new BridgeId(stpPriority.toLong().intValue(), bridgeMac.getValue());

                final BridgeId rootBridgeId;
                final SnmpVar rootBridgeAddress = varBinds.get(2).getVariable();
                // The designated root must be exactly 8 bytes; any other value falls back to
                // BridgeId.getEmptyInstance(), so StpVlanData and every port row always get a
                // non-null root id.
                if ((rootBridgeAddress != null) && (rootBridgeAddress.toByteArray().length == 8))
                    rootBridgeId = new BridgeId(rootBridgeAddress.toByteArray());
                else
                    rootBridgeId = BridgeId.getEmptyInstance();

                // A missing root port number ends this VLAN with a warning and a null result.
                final SnmpVar stpRootPortNumber = varBinds.get(3).getVariable();
                if ((bridgeAddress == null) ||
                    (stpPriority == null) ||
                    (stpRootPortNumber == null)
                ) {
                    LOGGER.warn("Unable to obtain VLAN " + vlanContext.getFirst() + " STP data for " + target.getDestinationAddress());
                    return null;
                }

                // This read runs while the VLAN context is still set on the target.
                final Map<Long, Long> basePortToIfIndexMap = DeviceIpMacAddressSnmpQueries.getBasePortToIfIndexMap(target, vlanContext);

                // This must stay the last query in the block, because getStpPortTable clears the
                // context in its own finally, and any query placed after it would run without the
                // VLAN context. An empty table returns null, since StpVlanData rejects an empty
                // port list.
                final List<Dot1dStpPortTableRow> stpPorts = getStpPortTable(target, vlanContext, rootBridgeId);
                if (stpPorts.isEmpty())
                    return null;

                data = new StpVlanData(vlanIndex, bridgeId, rootBridgeId, stpRootPortNumber.toLong(), basePortToIfIndexMap, stpPorts);
            }
            catch (final Exception e) {
                // Timeouts are logged with their message only, while other exceptions are logged
                // with a full stack trace; both give null so the caller moves on to the next VLAN.
                if (e instanceof SnmpTimeoutException) {
                    LOGGER.error("Unable to retrieve spanning tree data for VLAN " + vlanContext.getFirst() + " on " + target.getDestinationAddress() + ": " + e.getMessage());
                    return null;
                }
                LOGGER.error("An exception occurred while querying for spanning tree data for VLAN " + vlanContext.getFirst() + " on " + target.getDestinationAddress(), e);
                return null;
            }
        }
        finally {
            target.setContext("");
        }
        return data;
    }

    /**
     * Collects STP data for every VLAN context of one device, querying them one after another
     * against the same target. VLANs whose query returns null are left out, so the result may hold
     * no VLANs at all.
     */
    public static StpDeviceData getStpDeviceData(
        final DeviceSerial deviceSerial, final SnmpTarget target, final List<Pair<Short, String>> vlanContexts
    ) throws SnmpException {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(vlanContexts);

        final List<StpVlanData> vlanDataList = new ArrayList<>();
        for (final Pair<Short, String> vlanContext : vlanContexts) {
            final StpVlanData vlanData = getStpVlanData(target, vlanContext);
            if (vlanData != null)
                vlanDataList.add(vlanData);
        }
        return new StpDeviceData(deviceSerial, vlanDataList);
    }

    /**
     * One port row of a VLAN's STP port table, with value equality over all six fields.
     */
    @Immutable
    public static class Dot1dStpPortTableRow
    {
        /**
         * The bridge port index, taken from the one-part OID suffix of the table row.
         */
        private final long basePortNumber;
        private final short stpPortPriority;
        private final StpPortState stpPortState;
        private final BridgeId rootBridgeId;
        private final BridgeId designatedBridgeId;
        /**
         * The port number decoded from the second hex part of the designated port value.
         */
        private final long designatedBridgePortNumber;

        public Dot1dStpPortTableRow(
            final long basePortNumber,
            final short stpPortPriority,
            final StpPortState stpPortState,
            final BridgeId rootBridgeId,
            final BridgeId designatedBridgeId,
            final long designatedBridgePortNumber
        ) {
            // Priority and the port numbers are primitives and need no check, but the three
            // references must be non-null.
            ValidationUtils.checkNull(stpPortState);
            ValidationUtils.checkNull(rootBridgeId);
            ValidationUtils.checkNull(designatedBridgeId);
            this.basePortNumber = basePortNumber;
            this.stpPortPriority = stpPortPriority;
            this.stpPortState = stpPortState;
            this.rootBridgeId = rootBridgeId;
            this.designatedBridgeId = designatedBridgeId;
            this.designatedBridgePortNumber = designatedBridgePortNumber;
        }

        public BridgeId getDesignatedBridgeId() {
            return designatedBridgeId;
        }

        public BridgeId getRootBridgeId() {
            return rootBridgeId;
        }

        public long getDesignatedBridgePortNumber() {
            return designatedBridgePortNumber;
        }

        public long getBasePortNumber() {
            return basePortNumber;
        }

        public short getStpPortPriority() {
            return stpPortPriority;
        }

        public StpPortState getStpPortState() {
            return stpPortState;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if ((obj == null) || (getClass() != obj.getClass()))
                return false;

            final Dot1dStpPortTableRow other = (Dot1dStpPortTableRow)obj;
            return (getBasePortNumber() == other.getBasePortNumber()) &&
                   (getStpPortPriority() == other.getStpPortPriority()) &&
                   (getStpPortState() == other.getStpPortState()) &&
                   getRootBridgeId().equals(other.getRootBridgeId()) &&
                   getDesignatedBridgeId().equals(other.getDesignatedBridgeId()) &&
                   (getDesignatedBridgePortNumber() == other.getDesignatedBridgePortNumber());
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Each long is folded into an int by XOR-ing its high and low 32 bits; for example, 5
            // gives 5, and 2^32 gives 1.
            hash = 97 * hash + (int)(basePortNumber ^ (basePortNumber >>> 32));
            hash = 97 * hash + stpPortPriority;
            hash = 97 * hash + ((stpPortState != null) ? stpPortState.hashCode() : 0);
            hash = 97 * hash + Objects.hashCode(rootBridgeId);
            hash = 97 * hash + Objects.hashCode(designatedBridgeId);
            hash = 97 * hash + (int)(designatedBridgePortNumber ^ (designatedBridgePortNumber >>> 32));
            return hash;
        }

        @Override
        public String toString() {
            return "Dot1dStpPortTableRow[" +
                "basePortNumber=" + basePortNumber + ", " +
                "stpPortPriority=" + stpPortPriority + ", " +
                "stpPortState=" + stpPortState + ", " +
                "rootBridgeId=" + rootBridgeId + ", " +
                "designatedBridgeId=" + designatedBridgeId + ", " +
                "designatedBridgePortNumber=" + designatedBridgePortNumber + "]";
        }
    }

    /**
     * STP data for one VLAN: this bridge's id, the root's id, the root port, the base-port to
     * interface map and the port rows.
     */
    @Immutable
    public static class StpVlanData
    {
        private final short vlanIndex;
        private final BridgeId bridgeId;
        private final BridgeId rootBridgeId;
        /**
         * The root port number exactly as the agent reports it.
         */
        private final long stpRootPortNumber;
        /**
         * Maps bridge base port numbers to interface indices, as returned by
         * getBasePortToIfIndexMap.
         */
        private final Map<Long, Long> basePortToIfMap;
        private final List<Dot1dStpPortTableRow> stpPorts;

        public StpVlanData(
            final short vlanIndex,
            final BridgeId bridgeId,
            final BridgeId rootBridgeId,
            final long stpRootPortNumber,
            final Map<Long, Long> basePortToIfMap,
            final List<Dot1dStpPortTableRow> stpPorts
        ) {
            ValidationUtils.checkNull(bridgeId);
            ValidationUtils.checkNull(rootBridgeId);
            ValidationUtils.checkNull(basePortToIfMap);
            ValidationUtils.checkNull(stpPorts);
            // A VLAN with no STP port rows cannot be stored here; getStpVlanData returns null
            // before reaching this constructor in that case.
            ValidationUtils.checkEmptyCollection(stpPorts);

            this.vlanIndex = vlanIndex;
            this.bridgeId = bridgeId;
            this.rootBridgeId = rootBridgeId;
            this.stpRootPortNumber = stpRootPortNumber;
            // Copies are taken so later changes to the caller's map or list do not show up here,
            // and the getters hand out read-only views.
            this.basePortToIfMap = Collections.unmodifiableMap(new HashMap<>(basePortToIfMap));
            this.stpPorts = Collections.unmodifiableList(new ArrayList<>(stpPorts));
        }

        public short getVlanIndex() {
            return vlanIndex;
        }

        public BridgeId getBridgeId() {
            return bridgeId;
        }

        public BridgeId getRootBridgeId() {
            return rootBridgeId;
        }

        public long getStpRootPortNumber() {
            return stpRootPortNumber;
        }

        public Map<Long, Long> getBasePortToIfMap() {
            return basePortToIfMap;
        }

        public List<Dot1dStpPortTableRow> getStpPorts() {
            return stpPorts;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if ((obj == null) || (getClass() != obj.getClass()))
                return false;

            final StpVlanData other = (StpVlanData)obj;
            // stpPorts is compared as a list, so row order counts toward equality.
            return (getVlanIndex() == other.getVlanIndex()) &&
                   getBridgeId().equals(other.getBridgeId()) &&
                   getRootBridgeId().equals(other.getRootBridgeId()) &&
                   (getStpRootPortNumber() == other.getStpRootPortNumber()) &&
                   getBasePortToIfMap().equals(other.getBasePortToIfMap()) &&
                   getStpPorts().equals(other.getStpPorts());
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 37 * hash + vlanIndex;
            hash = 37 * hash + Objects.hashCode(bridgeId);
            hash = 37 * hash + Objects.hashCode(rootBridgeId);
            hash = 37 * hash + (int)(stpRootPortNumber ^ (stpRootPortNumber >>> 32));
            hash = 37 * hash + Objects.hashCode(basePortToIfMap);
            hash = 37 * hash + Objects.hashCode(stpPorts);
            return hash;
        }

        @Override
        public String toString() {
            final StringBuilder string = new StringBuilder();
            string.append("StpVlanData[")
                .append("vlanIndex=").append(vlanIndex).append(", ")
                .append("bridgeId=").append(bridgeId).append(", ")
                .append("rootBridgeId=").append(rootBridgeId).append(", ")
                .append("stpRootPortNumber=").append(stpRootPortNumber).append(", ")
                .append("basePortToIfMap=[");
            // Map entries print as key=value pairs separated by commas, in the map's iteration
            // order.
            final Iterator<Map.Entry<Long, Long>> iterator = basePortToIfMap.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Long, Long> entry = iterator.next();
                string.append(entry.getKey()).append("=").append(entry.getValue());
                if (iterator.hasNext())
                    string.append(", ");
            }
            string.append("], stpPorts[");
            final ListIterator<Dot1dStpPortTableRow> iterator2 = stpPorts.listIterator();
            while (iterator2.hasNext()) {
                final Dot1dStpPortTableRow row = iterator2.next();
                string.append(row);
                if (iterator2.hasNext())
                    string.append(", ");
            }
            string.append("]]");
            return string.toString();
        }
    }

    /**
     * STP data for one device: its serial and its per-VLAN results, keyed by VLAN index.
     */
    @Immutable
    public static class StpDeviceData
    {
        private final DeviceSerial deviceSerial;
        private final Map<Short, StpVlanData> vlanDataMap;

        public StpDeviceData(final DeviceSerial deviceSerial, final List<StpVlanData> vlanDataList) {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(vlanDataList);

            this.deviceSerial = deviceSerial;
            final Map<Short, StpVlanData> vlanDataMapLocal = new HashMap<>();
            // When two entries share a VLAN index, the later one in the list replaces the earlier.
            for (StpVlanData stpVlanData : vlanDataList)
                vlanDataMapLocal.put(stpVlanData.getVlanIndex(), stpVlanData);
            this.vlanDataMap = Collections.unmodifiableMap(vlanDataMapLocal);
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * The short parameter boxes to Short, which matches the key type, whereas a lookup with an
         * Integer would never match; the result is null for a VLAN that has no data.
         */
        public StpVlanData getVlanData(final short vlanIndex) {
            return vlanDataMap.get(vlanIndex);
        }

        public Map<Short, StpVlanData> getVlanDataMap() {
            return vlanDataMap;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if ((obj == null) || (getClass() != obj.getClass()))
                return false;

            final StpDeviceData other = (StpDeviceData)obj;
            return getDeviceSerial().equals(other.getDeviceSerial()) &&
                   getVlanDataMap().equals(other.getVlanDataMap());
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 53 * hash + Objects.hashCode(deviceSerial);
            hash = 53 * hash + Objects.hashCode(vlanDataMap);
            return hash;
        }

        @Override
        public String toString() {
            final StringBuilder string = new StringBuilder();
            string.append("StpDeviceData[")
                .append("deviceSerial=").append(deviceSerial).append(", ")
                .append("vlanData=[");
            // VLANs print in HashMap order, not sorted by index.
            final Iterator<StpVlanData> iterator = vlanDataMap.values().iterator();
            while (iterator.hasNext()) {
                final StpVlanData vlanData = iterator.next();
                string.append(vlanData);
                if (iterator.hasNext())
                    string.append(", ");
            }
            string.append("]]");
            return string.toString();
        }
    }
}
