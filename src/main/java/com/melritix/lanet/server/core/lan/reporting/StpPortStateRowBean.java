/*
 * Turns one spanning-tree port record into a table row and supplies the column values and sort
 * order for a port-state report. The constructor resolves the port, its root bridge and its
 * neighbour into fixed fields. Where a device identity is known it is used; otherwise the code
 * falls back to the raw bridge ID and an "STP Port #n" name. Each ID is wrapped together with a
 * shared comparator that orders device IDs first, then bridge IDs, then unknown zero bridge IDs.
 * StpPortStateRowBeanComparator sorts whole rows on these fields in a fixed priority order.
 */
package com.melritix.lanet.server.core.lan.reporting;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.ComparatorValueWrapper;
import com.melritix.lanet.client.ui.table.TableValueColumnMapper;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.table.LabeledTableColumnEnumMapper;

import java.util.Comparator;

public class StpPortStateRowBean implements TableValueColumnMapper<StpPortStateRowBean.StpPortStateColumn> {

    /**
     * Maps a table model column index to a column enum; only getColumnValue(int) reads it.
     */
    private final LabeledTableColumnEnumMapper<StpPortStateColumn> tableColumns;

    /*
     * Model Values
     */
    private final DeviceOrBridgeIdComparator deviceOrBridgeIdComparator;
    /**
     * Wraps the port's DeviceId when the interface was resolved, otherwise its BridgeId, so the
     * shared comparator can order mixed kinds.
     */
    private final ComparatorValueWrapper deviceName;
    private final int priority;
    /**
     * True when this port's own bridge is the root bridge reported for the port.
     */
    private final boolean isRootBridge;
    /**
     * Wraps the root's DeviceId when known, else the root's BridgeId.
     */
    private final ComparatorValueWrapper rootBridge;
    private final StpPortType portType;
    private final String interfaceName;
    /**
     * Set to invalidBridgeIdWrapper when the port has no connected neighbour.
     */
    private final ComparatorValueWrapper connectedToDeviceName;
    /**
     * Null when the port has no connected neighbour.
     */
    private final String connectedToInterfaceName;

    /**
     * Placeholder built from a zero bridge ID; the comparator treats zero bridge IDs as unknown
     * and orders them after devices and real bridges.
     */
    private final ComparatorValueWrapper invalidBridgeIdWrapper;

    public StpPortStateRowBean(final LabeledTableColumnEnumMapper<StpPortStateColumn> tableColumns,
                               final Comparator<DeviceId> deviceIdComparator,
                               final StpPort stpPort) {
        // Only the connected-to pair may be absent later; the port ID and root bridge pairs are
        // dereferenced without checks.
        ValidationUtils.checkNull(tableColumns);
        ValidationUtils.checkNull(deviceIdComparator);
        ValidationUtils.checkNull(stpPort);

        // Each row wraps the given device comparator, so all wrapped fields in the row share one
        // ordering.
        this.deviceOrBridgeIdComparator = new DeviceOrBridgeIdComparator(deviceIdComparator);
        this.invalidBridgeIdWrapper = new ComparatorValueWrapper(new BridgeId(0), deviceOrBridgeIdComparator);

        this.tableColumns = tableColumns;

        // Construct the model properties from the STP port model
        Pair<BridgePortId, DeviceInterfaceId> port = stpPort.getPortId();
        // May be null for a port with no neighbour; the branch further down handles that case.
        Pair<BridgePortId, DeviceInterfaceId> connectedToPort = stpPort.getConnectedTo();

        // Port ID
        final BridgePortId bridgePortId = port.getFirst();
        priority = bridgePortId.getBridgeId().getRawPriority();

        // Bridge ID
        final Pair<BridgeId, DeviceId> portRootBridge = stpPort.getRootBridge();
        // Compares the root's bridge ID with the bridge owning this port, using BridgeId equality.
        isRootBridge = portRootBridge.getFirst().equals(bridgePortId.getBridgeId());

        // Since we never know ahead of time when comparing, we should always wrap the bridge or device ID as our custom
        // comparable class - so that the proper comparison methods will be used.
        if (portRootBridge.getSecond() != null) {
            rootBridge = new ComparatorValueWrapper(portRootBridge.getSecond(), deviceOrBridgeIdComparator);
        } else {
            // Root device is unknown, so the bridge ID stands in for it in display and sorting.
            rootBridge = new ComparatorValueWrapper(portRootBridge.getFirst(), deviceOrBridgeIdComparator);
        }

        // Port type
        portType = stpPort.getPortType();

        // Source device and interface name
        if (port.getSecond() != null) {
            // Device interface identity was resolved
            DeviceInterfaceId deviceInterfaceId = port.getSecond();
            deviceName = new ComparatorValueWrapper(deviceInterfaceId.getDeviceId(), deviceOrBridgeIdComparator);

            // Spoofed interfaces are indicated by interface index 0.
            if (deviceInterfaceId.getInterfaceIndex() != 0) {
                interfaceName = deviceInterfaceId.getInterfaceName();
            } else {
                // For a spoofed interface, set the interface name to STP Port # so that sorting is also supported
                interfaceName = "STP Port #" + bridgePortId.getPortNumber();
            }
        } else {
            // The device interface identity could not be resolved; use the raw bridge port identity
            deviceName = new ComparatorValueWrapper(bridgePortId.getBridgeId(), deviceOrBridgeIdComparator);
            // For example, port number 3 gives the name "STP Port #3".
            interfaceName = "STP Port #" + bridgePortId.getPortNumber();
        }

        // Connected device and interface name
        if (connectedToPort == null) {
            // Every unconnected row shares the same placeholder wrapper instance.
            connectedToDeviceName = invalidBridgeIdWrapper;
            connectedToInterfaceName = null;
        } else if (connectedToPort.getSecond() != null) {
            // Device interface identity was resolved
            DeviceInterfaceId deviceInterfaceId = connectedToPort.getSecond();
            connectedToDeviceName = new ComparatorValueWrapper(deviceInterfaceId.getDeviceId(), deviceOrBridgeIdComparator);

            // Spoofed interfaces are indicated by interface index 0.
            if (deviceInterfaceId.getInterfaceIndex() != 0) {
                connectedToInterfaceName = deviceInterfaceId.getInterfaceName();
            } else {
                // For a spoofed interface, set the interface name to STP Port # so that sorting is also supported
                connectedToInterfaceName = "STP Port #" + connectedToPort.getFirst().getPortNumber();
            }
        } else {
            // The device interface identity could not be resolved; use the raw bridge port identity
            connectedToDeviceName = new ComparatorValueWrapper(connectedToPort.getFirst().getBridgeId(), deviceOrBridgeIdComparator);
            connectedToInterfaceName = "STP Port #" + connectedToPort.getFirst().getPortNumber();
        }
    }

    @Override
    public Object getColumnValue(StpPortStateColumn columnEnum) {
        // Returns wrapped values for ID columns and plain values for the others; every current
        // enum constant has a case, so the default is reached only if a constant is added without
        // a case.
        switch (columnEnum) {
            case DEVICE_NAME:
                return deviceName;
            case PRIORITY:
                return priority;
            case IS_ROOT_BRIDGE:
                return isRootBridge;
            case ROOT_BRIDGE:
                return rootBridge;
            case PORT_TYPE:
                return portType;
            case INTERFACE_NAME:
                return interfaceName;
            case CONNECTED_TO_DEVICE:
                return connectedToDeviceName;
            case CONNECTED_TO_INTERFACE:
                return connectedToInterfaceName;
            default:
                throw new IllegalArgumentException(columnEnum.name() + " is not a currently supported column");

        }
    }

    @Override
    public Object getColumnValue(int columnModelIndex) {
        // An index with no mapped column yields a null cell value rather than an exception.
        StpPortStateColumn columnEnum = tableColumns.getColumnEnum(columnModelIndex);
        if (columnEnum != null) {
            return getColumnValue(columnEnum);
        } else {
            return null;
        }
    }

    /**
     * Display labels for the report's columns, exposed through Labeled.
     */
    public enum StpPortStateColumn implements Labeled {

        DEVICE_NAME("Device Name"),
        PRIORITY("Priority"),
        IS_ROOT_BRIDGE("Is Root Bridge"),
        ROOT_BRIDGE("Root Bridge"),
        PORT_TYPE("Port Type"),
        INTERFACE_NAME("Interface Name"),
        CONNECTED_TO_DEVICE("Connected To Device"),
        CONNECTED_TO_INTERFACE("Connected To Interface");

        private final String displayName;

        private StpPortStateColumn(final String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Orders a mix of DeviceId, BridgeId, null and ComparatorValueWrapper values: devices first,
     * then bridges, then unknown or null values last.
     */
    private static class DeviceOrBridgeIdComparator implements Comparator<Object> {

        // Device IDs are compared with the passed in device identity comparator.
        private final Comparator<DeviceId> deviceIdComparator;

        public DeviceOrBridgeIdComparator(final Comparator<DeviceId> deviceIdComparator) {
            ValidationUtils.checkNull(deviceIdComparator);

            this.deviceIdComparator = deviceIdComparator;
        }

        @Override
        public int compare(Object o1, Object o2) {

            // Devices go first, followed by bridge IDs, followed by unknown (zero) bridge IDs
            if (o1 instanceof BridgeId &&
                    ((BridgeId)o1).getValue() == 0) {
                // A zero bridge ID is turned into null so that it falls into the null branches and
                // sorts last; for example, comparing BridgeId(0) with any DeviceId returns 1.
                o1 = null;
            }
            if (o2 instanceof BridgeId &&
                    ((BridgeId)o2).getValue() == 0 ) {
                o2 = null;
            }

            // Both null, including two zero bridge IDs, or the same reference, count as equal.
            if (o1 == o2) {
                return 0;
            } else if ((o1 instanceof DeviceId && o2 instanceof BridgeId) || (o1 != null && o2 == null)) {
                // Device before bridge, and any non-null value before a null or zero one.
                return -1;
            } else if ((o1 instanceof BridgeId && o2 instanceof DeviceId) || (o1 == null && o2 != null)) {
                return 1;
            } else if (o1 instanceof BridgeId && o2 instanceof BridgeId) {
                BridgeId b1 = (BridgeId)o1;
                BridgeId b2 = (BridgeId)o2;
                // Two real bridge IDs use BridgeId's natural order.
                return b1.compareTo(b2);
            } else if (o1 instanceof DeviceId && o2 instanceof DeviceId) {
                return deviceIdComparator.compare((DeviceId)o1, (DeviceId)o2);
            } else if (o1 instanceof ComparatorValueWrapper
                    && o2 instanceof ComparatorValueWrapper) {
                // The row comparator passes wrapped fields, so this branch is the one used when
                // rows are sorted; ordering comes from the wrapper's own compareTo.
                return ((ComparatorValueWrapper)o1).compareTo(o2);
            } else {
                // Reached for type pairs not listed above, for example a String compared with a
                // DeviceId.
                String msg = String.format("o1 and/or o2 are invalid comparable types: %s and %s", o1.getClass().toString(), o2.getClass().toString() );
                throw new IllegalArgumentException(msg);
            }
        }
    }

    /**
     * Orders rows by root bridge, then by whether the row is the root itself, device, port type,
     * interface name, connected device and connected interface, stopping at the first key that
     * differs.
     */
    public static class StpPortStateRowBeanComparator implements Comparator<StpPortStateRowBean> {

        // Compares device IDs, bridge IDs and wrapped values of the row beans.
        private final DeviceOrBridgeIdComparator deviceOrBridgeIdComparator;

        public StpPortStateRowBeanComparator(final Comparator<DeviceId> deviceIdComparator) {
            ValidationUtils.checkNull(deviceIdComparator);

            // Wrap the provided device ID comparator so that bridge IDs and wrapped IDs can be compared as well.
            this.deviceOrBridgeIdComparator = new DeviceOrBridgeIdComparator(deviceIdComparator);
        }

        /**
         * Null strings sort after non-null ones, for example ("eth0", null) gives -1; two non-null
         * values are compared by Utils.getPrimaryCollator().
         */
        private int primaryCollatorCompare(Object obj1, Object obj2) {

            if (obj1 == null && obj2 == null) {
                return 0;
            } else if (obj1 == null || obj2 == null) {
                return obj1 != null ? -1 : 1;
            } else {
                return Utils.getPrimaryCollator().compare(obj1, obj2);
            }
        }

        @Override
        public int compare(StpPortStateRowBean o1, StpPortStateRowBean o2) {


            // Groups rows under the same root bridge first, with unknown roots last.
            int compareResult = deviceOrBridgeIdComparator.compare(o1.rootBridge, o2.rootBridge);

            if (compareResult != 0) {
                return compareResult;
            }

            // Within one root group, rows of the root bridge itself come before the others.
            if (o1.isRootBridge != o2.isRootBridge) {
                return o1.isRootBridge ? -1 : 1;
            }

            compareResult = deviceOrBridgeIdComparator.compare(o1.deviceName, o2.deviceName);

            if (compareResult != 0) {
                return compareResult;
            }

            // Enum compareTo follows the declaration order of StpPortType constants.
            compareResult = o1.portType.compareTo(o2.portType);

            if (compareResult != 0) {
                return compareResult;
            }

            // Interface names include the "STP Port #n" fallbacks, so resolved and unresolved
            // ports both sort here.
            compareResult = primaryCollatorCompare(o1.interfaceName, o2.interfaceName);

            if (compareResult != 0) {
                return compareResult;
            }

            // Unconnected rows carry the zero placeholder and therefore sort after connected ones.
            compareResult = deviceOrBridgeIdComparator.compare(o1.connectedToDeviceName, o2.connectedToDeviceName);

            if (compareResult != 0) {
                return compareResult;
            }

            compareResult = primaryCollatorCompare(o1.connectedToInterfaceName, o2.connectedToInterfaceName);

            if (compareResult != 0) {
                return compareResult;
            }

            // All seven keys tie, so the rows are treated as equal.
            return 0;
        }
    }
}
