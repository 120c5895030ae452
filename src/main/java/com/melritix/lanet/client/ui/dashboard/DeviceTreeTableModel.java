/*
 * Keeps a JIDE tree table of monitored devices under a single "Home" root row: devices sit under
 * Home directly or inside group rows, and each device row holds interface rows plus one aggregate
 * "VLANs" row. Every lookup walks down from home, so makeOriginalRows or setHomeRow must run
 * before any lookup or update, or dereferencing home fails. Tag, site and capacity data come from
 * the user-defined entity properties. Edits to interface cells are written back there as tag
 * change operations. VLAN row descriptions come from an AggregateVlanDetailsTracker listening on
 * the hierarchy monitor model. Every row update becomes a full refresh, queued on a serial
 * executor and run on the Swing EDT with a pause after each one.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses decide where device rows go through addDevice and addDevices; everything else here
 * assumes the layout Home, then optional group, then device, then interface or VLANs row.
 */
@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
abstract public class DeviceTreeTableModel extends TreeTableModel implements StyleModel {

    public static final boolean TESTING = false;

    // identifies the "VLANs" row
    public static final String VLANS_NODE_NAME = "VLANs";

    // Root of every lookup; makeOriginalRows creates it, and setHomeRow can replace it.
    private BaseExpandableRow home;
    // Orders interface and VLAN rows by name during insertion; a compare result of 0 is treated as
    // a row that already exists.
    protected static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();
    private static final Logger LOGGER = LogManager.getLogger();

    // Registered as a monitor-model listener in the constructor; it supplies the VLANs row
    // description, and removeVlan keeps the VLANs row while it still holds data for the device.
    protected final AggregateVlanDetailsTracker aggregateVlansDetailsTracker;

    protected final ClientServices services;

    // Taken from services once at construction; several methods below fetch the same object from
    // services again instead of using this field.
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    // Runs the refresh tasks built in refresh() one after another, so two refreshes of the tree
    // never overlap.
    private final SerialExecutor refreshExecutor;

    // isCellEditable and setValueAt find columns by comparing these names against COLUMN_NAMES,
    // not by index.
    public static final String WAN_TYPE_COLUMN_NAME = "WAN/XCon";
    public static final String SP_COLUMN_NAME = "Service Provider";
    public static final String SITE_COLUMN_NAME = "Site";
    public static final String LABEL_COLUMN_NAME = "Label";
    public static final String INPUT_CAPACITY_COLUMN_NAME = "Input Capacity";
    public static final String OUTPUT_CAPACITY_COLUMN_NAME = "Output Capacity";
    public static final String TAGS_COLUMN_NAME = "Tags";
    public static final String SITE_IP_COLUMN_NAME = "Site IP";
    public static final String CHANGED_COLUMN_NAME = "Date Changed";

    // Array order sets the column indices: getColumnCount and getColumnName read this array, and
    // getColumnClass hard-codes the same positions (index 4 is "Input Capacity", mapped to Long).
    // Reordering names here means updating that switch as well.
    private static final String[] COLUMN_NAMES = new String[]{
            "Name", "IP Address", "Node",
            LABEL_COLUMN_NAME, INPUT_CAPACITY_COLUMN_NAME, OUTPUT_CAPACITY_COLUMN_NAME, WAN_TYPE_COLUMN_NAME, SP_COLUMN_NAME, SITE_COLUMN_NAME,
            SITE_IP_COLUMN_NAME, TAGS_COLUMN_NAME, "Description",
            "Polling", "CPU", "Memory", "Interface drop", "Class drop", CHANGED_COLUMN_NAME
    };

    // Rejects a null services object, then wires the VLAN tracker into the hierarchy monitor
    // model; home is still unset after construction.
    public DeviceTreeTableModel(final ClientServices services) {
        super();
        ValidationUtils.checkNull(services);

        this.services = services;
        userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        aggregateVlansDetailsTracker = new AggregateVlanDetailsTracker(this.services.getHierarchyMonitorModel());
        this.services.getHierarchyMonitorModel().addMonitorModelListener(aggregateVlansDetailsTracker);
        // The executor is named after the concrete subclass, so a subclass named FooModel gets
        // "FooModel Refresh Executor".
        refreshExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Refresh Executor");
    }

    public void setHomeRow(BaseExpandableRow row) {
        // Only changes the lookup root; unlike makeOriginalRows, this does not pass the row to
        // setOriginalRows.
        ValidationUtils.checkNull(row);
        home = row;
    }

    public BaseExpandableRow getHomeRow() {
        return home;
    }

    protected void makeOriginalRows() {
        // Home starts expanded and becomes the only original row, so groups and devices are added
        // as its children.
        home = new BaseExpandableRow("Home");
        home.setExpanded(true);
        setOriginalRows(Arrays.asList(home));
    }

    /**
     * Gets the row for an interface of a device, if it exists.
     */
    public InterfaceExpandableRow getRowBySerialAndInterfaceName(final DeviceSerial serial, final String interfaceName) {
        // Unlike getDeviceChildRowBySerialAndName, the name match here is case-sensitive, and it
        // has no fallback to the VLANs row; updateTags reaches interface rows through this method.
        ValidationUtils.checkNull(serial);
        final DeviceExpandableRow deviceRow = getRowBySerial(serial);
        if (deviceRow != null) {
            for (final Object interfaceChild : deviceRow.getChildren()) {
                if (interfaceChild instanceof InterfaceExpandableRow) {
                    final InterfaceExpandableRow interfaceRow = (InterfaceExpandableRow) interfaceChild;
                    if (interfaceName.equals(interfaceRow.getName())) {
                        return interfaceRow;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the row for a device, if it exists.
     */
    public DeviceExpandableRow getRowBySerial(final DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        // Scans only two levels: devices directly under home, and devices one level down inside
        // group rows. The cost is linear in the number of devices.
        for (final Object object : home.getChildren()) {
            if (object instanceof GroupExpandableRow) {
                final GroupExpandableRow groupRow = (GroupExpandableRow) object;
                for (final Object child : groupRow.getChildren()) {
                    // Every child of a group row must be a device row; any other row type under a
                    // group makes this cast throw ClassCastException.
                    final DeviceExpandableRow deviceRow = (DeviceExpandableRow) child;
                    if (serial.equals(deviceRow.getSerial())) {
                        return deviceRow;
                    }
                }
            } else if (object instanceof DeviceExpandableRow) {
                final DeviceExpandableRow row = (DeviceExpandableRow) object;
                if (serial.equals(row.getSerial())) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Gets the row for a group, if it exists.
     */
    public GroupExpandableRow getRowByGroupId(final GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        // Only groups directly under home are found.
        for (final Object object : home.getChildren()) {
            if (object instanceof GroupExpandableRow) {
                final GroupExpandableRow row = (GroupExpandableRow) object;
                if (groupId.equals(row.getId())) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * @return The corresponding row, or null if none exist.
     */
    public BaseExpandableRow getDeviceChildRowBySerialAndName(final DeviceSerial serial, final String name) {
        ValidationUtils.checkNull(serial);
        // The name passes checkEmptyString before matching, and matching ignores case, so "gi0/1"
        // finds a row named "Gi0/1".
        ValidationUtils.checkEmptyString(name);
        final BaseExpandableRow row = getRowBySerial(serial);
        if (row != null) {
            for (final Object child : row.getChildren()) {
                if (child instanceof BaseExpandableRow) {
                    final BaseExpandableRow childRow = (BaseExpandableRow) child;
                    if (name.equalsIgnoreCase(childRow.getName())) {
                        return childRow;
                    }
                }
            }

            //One last check: Convert the name to a vlanIndex.  If
            // so, then just return the VLANs row
            final Integer vlanIndex = Layer2Utils.parseVlanIndexFromName(name);
            if (vlanIndex != null) {
                return getDeviceChildRowBySerialAndName(serial, VLANS_NODE_NAME);
            }
        }
        return null;
    }

    // Implemented by subclasses, which choose whether a device goes under home or under a group
    // row.
    public abstract void addDevice(RouterMonitorModel deviceMonitorModel);

    public abstract void addDevices(Collection<RouterMonitorModel> routerModels);

    public void removeDevice(DeviceSerial serial) {
        // Does nothing when no row exists for the serial.
        ValidationUtils.checkNull(serial);
        BaseExpandableRow row = getRowBySerial(serial);
        if (row != null) {
            removeRow(row);
        }
    }

    /**
     * Gets the router below, or above.
     */
    public BaseExpandableRow getNextInLineRouter(DeviceSerial serial) {
        // Picks the next sibling when it is a device row; otherwise the previous sibling of any
        // row type, then the parent. An unknown serial or a non-BaseExpandableRow result falls
        // back to home. Example: devices A, B, C in a group: for C the next sibling is null, so B
        // is returned; for a lone device in a group the group row is returned.
        ValidationUtils.checkNull(serial);
        Node result = null;

        BaseExpandableRow row = getRowBySerial(serial);
        if (row != null) {
            result = row.getNextSibling();
            if (result == null || !(result instanceof DeviceExpandableRow)) {
                result = row.getPreviousSibling();
                if (result == null) {
                    result = row.getParent();
                }
            }
        } else {
            result = home;
        }

        if (result == null || !(result instanceof BaseExpandableRow)) {
            result = home;
        }

        return (BaseExpandableRow) result;
    }

    public void addInterface(DeviceSerial serial, InterfaceMonitorModel interfaceModel) {
        // A device with no row only gets a debug log; the interface is not kept anywhere for
        // later.
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceModel);
        final DeviceExpandableRow row = getRowBySerial(serial);
        if (row != null) {
            final InterfaceExpandableRow newInterface = new InterfaceExpandableRow(interfaceModel);

            final String interfaceName = interfaceModel.getName();
            final InterfaceEntityId entityId = new InterfaceEntityId(serial, interfaceName);
            // Tags are attached before the row is inserted, so the row shows them from its first
            // display.
            final Set<EntityTag> tags = services.getUserDefinedEntityProperties().getTagsForEntityId(entityId, true);
            newInterface.setTags(tags);

            //Finds the alpha location that this child should be inserted
            int index = 0;
            for (final Object child : row.getChildren()) {
                if (child instanceof BaseExpandableRow) {
                    final BaseExpandableRow childRow = (BaseExpandableRow) child;
                    int i = PRIMARY_COLLATOR.compare(interfaceName, childRow.getName());
                    if (i == 0) {
                        // An equal name under the collator counts as a duplicate, so the call
                        // returns without adding a row.
                        LOGGER.info("Interface already added: " + serial + " " + interfaceName);
                        return;
                    } else if (i < 0) {
                        break; //not found
                    }
                }
                // Children that are not BaseExpandableRow rows still advance the index, so their
                // positions are kept.
                index++;
            }
            row.addChild(index, newInterface);
        } else {
            LOGGER.debug("row for {} is null", () -> serial.getSerialString());
        }
    }

    // Unlike addInterface there is no duplicate check: a name that already has a row gets a second
    // row.
    public void addInterfaces(DeviceSerial serial, List<InterfaceMonitorModel> interfaceModels) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceModels);
        final DeviceExpandableRow row = getRowBySerial(serial);
        if (row != null) {
            List<InterfaceExpandableRow> addedInterfaces = new ArrayList<>();
            for (InterfaceMonitorModel interfaceModel : interfaceModels) {
                final InterfaceExpandableRow newInterface = new InterfaceExpandableRow(interfaceModel);
                final String interfaceName = interfaceModel.getName();
                final InterfaceEntityId entityId = new InterfaceEntityId(serial, interfaceName);
                final Set<EntityTag> tags = services.getUserDefinedEntityProperties().getTagsForEntityId(entityId, true);
                newInterface.setTags(tags);

                addedInterfaces.add(newInterface);
            }
            if (!addedInterfaces.isEmpty()) {
                // All new rows are added at the front, and then the whole child list, including
                // any VLANs row, is re-sorted once with GroupTreeComparator instead of placing
                // rows one at a time.
                row.addChildren(0, addedInterfaces);
                Collections.sort(row.getChildren(), new GroupTreeComparator());
            }
        } else {
            LOGGER.debug("row for {} is null", () -> serial.getSerialString());
        }
    }


    public void removeInterface(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        // The lookup ignores case; the instanceof check keeps this from removing a device child
        // that is not an interface row.
        final BaseExpandableRow row = getDeviceChildRowBySerialAndName(serial, interfaceName);
        if (row != null && row instanceof InterfaceExpandableRow) {
            removeRow(row);
        }
    }

    private void addVlanRow(DeviceSerial deviceSerial, VlanExpandableRow vlanRow) {
        // The device row must exist: the result is used without a null check, so an unknown serial
        // throws NullPointerException.
        final DeviceExpandableRow row = getRowBySerial(deviceSerial);

        // Uses the same ordered insertion and duplicate rule as addInterface, here applied to the
        // VLANs row name.
        int index = 0;
        for (final Object child : row.getChildren()) {
            if (child instanceof BaseExpandableRow) {
                final BaseExpandableRow childRow = (BaseExpandableRow) child;
                int i = PRIMARY_COLLATOR.compare(vlanRow.getName(), childRow.getName());
                if (i == 0) {
                    LOGGER.info("VLAN already added: " + deviceSerial.getSerialString() + " " + vlanRow.getName());
                    return;
                } else if (i < 0) {
                    break; //not found
                }
            }
            index++;
        }
        row.addChild(index, vlanRow);
    }

    public void addVlan(final DeviceSerial serial, final VlanMonitorModel vlan) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(vlan);

        // Tags are looked up as an interface entity named by the VLAN's standard name. They are
        // applied only when the aggregate row is first created.
        final InterfaceEntityId entityId = new InterfaceEntityId(serial, vlan.getStandardVlanName());
        final Set<EntityTag> tags = services.getUserDefinedEntityProperties().getTagsForEntityId(entityId, true);

        // Existence is checked with vlan.getDeviceSerial(), but the row is created for serial, so
        // both are expected to name the same device. The first VLAN creates the VLANs row; later
        // ones only refresh it.
        if (getDeviceChildRowBySerialAndName(vlan.getDeviceSerial(), VLANS_NODE_NAME) == null) {
            final VlanExpandableRow newRow = createAggregateVlanRow(serial);
            if (tags != null) {
                newRow.setTags(tags);
            }

            addVlanRow(serial, newRow);
        } else {
            updateAggregateVlanRow(serial);
        }
    }

    public void removeVlan(DeviceSerial serial, VlanMonitorModel vlan) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(vlan);

        BaseExpandableRow row = null;
        row = getDeviceChildRowBySerialAndName(serial, VLANS_NODE_NAME);

        // The row is removed only once the tracker has no aggregate data left for the device;
        // while it still has data the row stays. The vlan argument is only null-checked.
        if (row != null && (row instanceof VlanExpandableRow)) {
            if (aggregateVlansDetailsTracker.getAggregateVlanData(serial) == null) {
                removeRow(row);
            }
        }
    }

    /**
     * Update a device base on a device model.
     */
    public void updateDevice(RouterMonitorModel routerModel) {
        // A null routerModel throws here. After the device row is updated, the VLANs row is
        // recomputed too, because its status depends on the router status.
        final DeviceExpandableRow row = getRowBySerial(routerModel.getSerial());
        if (row != null) {
            row.updateDevice(routerModel);
            int index = getRowIndex(row);
            // Only an index inside the current row range fires an update; that update then becomes
            // a full refresh through the override below.
            if (index >= 0 && index < getRowCount()) {
                fireTableRowsUpdated(index, index);
            }
            updateAggregateVlanRow(routerModel.getSerial());
        }
    }

    /**
     * Update an interface base on an interface model.
     */
    public void updateInterface(InterfaceMonitorModel interModel) {
        DeviceSerial serial = interModel.getDeviceSerial();
        String interfaceName = interModel.getName();
        // Lookup by name ignores case, and only interface rows are updated.
        final BaseExpandableRow row = getDeviceChildRowBySerialAndName(serial, interfaceName);
        if (row != null && row instanceof InterfaceExpandableRow) {
            ((InterfaceExpandableRow) row).updateInterface(interModel);
            int index = getRowIndex(row);
            if (index >= 0 && index < getRowCount()) {
                fireTableRowsUpdated(index, index);
            }
        }
    }

    private VlanExpandableRow createAggregateVlanRow(DeviceSerial serial) {
        // The router must be known to the hierarchy monitor model; a null router throws on the
        // next line.
        final RouterMonitorModel router = services.getHierarchyMonitorModel().getRouter(serial);

        // VLAN drops make the row CONGESTED. Otherwise INACTIVE and LOADING are copied from the
        // router, and any other router status gives NORMAL. Example: a DOWN router without drops
        // gets NORMAL here; updateAggregateVlanRow then replaces that with DOWN.
        QosNodeStatus status = QosNodeStatus.NORMAL;
        if (router.hasVlanDrops()) {
            status = QosNodeStatus.CONGESTED;
        } else {
            switch (router.getTrueStatus()) {
                case INACTIVE:
                case LOADING:
                    status = router.getTrueStatus();
                    break;
            }
        }


        final DeviceSerial deviceSerial = router.getSerial();
        String description;
        // With no tracker data the description is empty rather than null.
        AggregateVlanRowBean rowBean = aggregateVlansDetailsTracker.getAggregateVlanData(deviceSerial);
        if (rowBean != null) {
            description = rowBean.getDescription();
        } else {
            description = "";
        }
        // The aggregate row carries no IP address, which is why its address is always null.
        return new VlanExpandableRow(router.getSerial(), VLANS_NODE_NAME, description, null, status, router.hasVlanDrops());
    }

    private void updateVlanRow(DeviceSerial deviceSerial, String name, String description, IpAddress ipAddress, QosNodeStatus status, boolean hasDrops) {
        final HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        // Nothing is updated when there is no monitor model or the router currently has no VLANs;
        // the list is only checked for emptiness.
        if (monitorModel != null) {
            List<VlanMonitorModel> vmms = monitorModel.getVlansForRouter(deviceSerial);
            if (!vmms.isEmpty()) {
                BaseExpandableRow row = getDeviceChildRowBySerialAndName(deviceSerial, name);
                // A null lookup result fails the instanceof test, so a missing VLANs row is
                // skipped rather than added.
                if (row instanceof VlanExpandableRow) {
                    ((VlanExpandableRow) row).updateVlan(description, ipAddress, status, hasDrops);
                    int index = getRowIndex(row);
                    if (index >= 0 && index < getRowCount()) {
                        fireTableRowsUpdated(index, index);
                    }
                }
            }
        }
    }

    /**
     * Updates the aggregate VLANs row for the specified device
     *
     * @param serial
     */
    public void updateAggregateVlanRow(DeviceSerial serial) {
        // Builds a temporary row through createAggregateVlanRow only to reuse its description,
        // status and drop flag; that row is never inserted.
        final RouterMonitorModel router = services.getHierarchyMonitorModel().getRouter(serial);

        VlanExpandableRow vlanRow = createAggregateVlanRow(serial);

        // INACTIVE, LOADING and DOWN router states win over the drop-based status. Example: a DOWN
        // router with VLAN drops is first computed as CONGESTED, and the row gets DOWN. An active
        // router with drops stays CONGESTED. hasDrops is passed through either way.
        QosNodeStatus vlansStatus;
        switch (router.getTrueStatus()) {
            case INACTIVE:
            case LOADING:
            case DOWN:
                vlansStatus = router.getTrueStatus();
                break;
            default:
                vlansStatus = vlanRow.getStatus();
        }

        updateVlanRow(router.getSerial(), VLANS_NODE_NAME, vlanRow.getDescription(), null, vlansStatus, vlanRow.hasDrops());
    }


    /**
     * Updates the aggregate VLANs row for the specified device.
     */
    public void updateVlan(DeviceSerial serial, VlanMonitorModel vmm) {
        // vmm is not read: the VLANs row is always recomputed from the router as a whole.
        ValidationUtils.checkNull(serial);
        updateAggregateVlanRow(serial);
    }


    /**
     * Updates tags on an entity. Also updates site IP mappings for a device or group, and tags for the devices of a
     * group.
     *
     * @param changedIds
     */
    public void updateTags(List<EntityId> changedIds) {
        // Ids with no row in the tree are skipped; a null list throws.
        for (EntityId id : changedIds) {
            final BaseExpandableRow row = getExpandableRowById(id);

            if (row != null) {
                // Replaces the row's whole tag set with the current stored tags.
                Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(id, false);
                row.setTags(tags);

                if (row instanceof GroupExpandableRow || row instanceof DeviceExpandableRow) {
                    //update site IP for the devices
                    Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(id, EntityTag.EntityTagType.SITE);
                    if (!sites.isEmpty()) {
                        // Besides this row, every row tagged with the same site gets the site's IP
                        // ranges.
                        updateSiteIpMapping(sites.iterator().next());
                    } else {
                        row.setSiteIpMapping(new HashSet<>());
                    }

                    //update subcomponents if this is a group
                    if (row instanceof GroupExpandableRow) {
                        // Only device rows directly in the group are collected. The recursive call
                        // gives each device its own tags and site mapping, and it goes one level
                        // deep because devices never match the group branch.
                        List<EntityId> childEntities = new ArrayList<>();
                        final List children = row.getChildren();
                        for (Object child : children) {
                            if (child instanceof DeviceExpandableRow) {
                                final DeviceSerial serial = ((DeviceExpandableRow)child).getSerial();
                                childEntities.add(new DeviceEntityId(serial));
                            }
                        }
                        updateTags(childEntities);
                    }
                }
            }
        }

    }

    private void updateSiteIpMapping(EntityTag site) {
        // Every entity tagged with the site gets the same range set object, not a copy per row.
        Set<IpAddressRange> siteIpMapping = userDefinedEntityProperties.getIpRangesForSite(site);
        Set<EntityId> affectedEntities = userDefinedEntityProperties.getEntityIdsForTag(site, false);
        for (EntityId entityId : affectedEntities) {
            final BaseExpandableRow row = getExpandableRowById(entityId);
            if (row != null) {
                row.setSiteIpMapping(siteIpMapping);
            }
        }
    }

    // Maps interface, device and group ids onto the three lookup methods; any other EntityId type
    // gives null.
    private BaseExpandableRow getExpandableRowById(EntityId entityId) {
        if (entityId instanceof InterfaceEntityId) {
            final DeviceSerial serial = ((InterfaceEntityId)entityId).getDeviceSerial();
            final String interfaceName = ((InterfaceEntityId)entityId).getInterfaceName();
            return getRowBySerialAndInterfaceName(serial, interfaceName);
        } else if (entityId instanceof DeviceEntityId) {
            final DeviceSerial serial = ((DeviceEntityId)entityId).getDeviceSerial();
            return getRowBySerial(serial);
        } else if (entityId instanceof GroupEntityId) {
            final GroupIdentifier groupId = ((GroupEntityId)entityId).getGroupId();
            return getRowByGroupId(groupId);
        }
        return null;
    }

    public void updateDeviceSetting(DeviceSerial serial, DeviceSettings settings, boolean isMonitorOnly) {
        // Only the monitor-only flag is applied, and only when it changes; settings and serial are
        // not validated and settings is not read.
        final DeviceExpandableRow row = getRowBySerial(serial);
        if (row != null && row.isMonitorOnly() != isMonitorOnly) {
            row.updateDeviceMonitorOnly(isMonitorOnly);
            int index = getRowIndex(row);
            if (index >= 0 && index < getRowCount()) {
                fireTableRowsUpdated(index, index);
            }
        }
    }

    /**
     * Sets the expansion of a row in the tree.
     */
    public void setRowExpansion(Object object, boolean expansion) {
        ValidationUtils.checkNull(object);
        // A device row is looked up again by serial, so the row currently in the tree is the one
        // expanded.
        if (object instanceof DeviceExpandableRow) {
            DeviceExpandableRow row = (DeviceExpandableRow) object;
            expandRow(getRowBySerial(row.getSerial()), expansion);
        } else if (object instanceof BaseExpandableRow &&
                !(object instanceof InterfaceExpandableRow) &&
                !(object instanceof VlanExpandableRow)) {
            expandRow(home, expansion);
        }
        // Refresh runs even when nothing was expanded, for example when an interface row is
        // passed.
        refresh();
    }

    // TreeTableModel overrides
    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMN_NAMES[columnIndex];
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class getColumnClass(int columnIndex) {
        // Indices match COLUMN_NAMES: 6 to 10 are WAN/XCon, Service Provider, Site, Site IP and
        // Tags. The capacity columns are Long, which setValueAt relies on when it casts edited
        // values. An index outside this range goes to the superclass.
        switch (columnIndex) {
            case 0:
                return BaseExpandableRow.class;
            case 1: // IP Address
            case 2: // Node
            case 3: // Label
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: // Description
            case 12: // Polling
                return String.class;
            case 4:
            case 5:
                return Long.class;
            case 13: // CPU
            case 14: // Memory
            case 15: // Interface drop
            case 16: // Class drop
                return Icon.class;
            case 17: // Date Changed
                return DeviceExpandableRow.ConfigStatus.class;
            default:
                return super.getColumnClass(columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only users whose role has MANAGE_TAGGING can edit, and then only the Label and the two
        // capacity cells of interface rows; every other cell is read-only.
        Role role = services.getCurrentUserManager().getRole();
        if (role.hasCapabilities(Capability.MANAGE_TAGGING)) {
            String columnName = COLUMN_NAMES[columnIndex];
            Row checkRow = this.getRowAt(rowIndex);
            if (checkRow instanceof InterfaceExpandableRow) {
                return columnName.equals(LABEL_COLUMN_NAME)
                        || columnName.equals(INPUT_CAPACITY_COLUMN_NAME)
                        || columnName.equals(OUTPUT_CAPACITY_COLUMN_NAME);
            }
        }
        return false;
    }

    @Override
    public CellStyle getCellStyleAt(int row, int column) {
        // A new style object is built on each call. Editable cells get a light cyan background and
        // an edit tooltip, so the tint follows the same role check as editing.
        final CellStyle cellStyle = new CellStyle();
        if (isCellEditable(row, column) && (!getColumnClass(column).equals(Boolean.class))) {
            cellStyle.setBackground(new Color(240, 255, 255));
            cellStyle.setToolTipText("double-click to edit");
        }
        return cellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
        // Returning true makes JIDE consult getCellStyleAt for every cell.
        return true;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        String columnName = COLUMN_NAMES[col];
        // Relies on column 0 returning the row object itself, matching the BaseExpandableRow class
        // declared for that column.
        Object object = getValueAt(row, 0);
        if (object instanceof InterfaceExpandableRow) {
            if (columnName.equals(SP_COLUMN_NAME)
                    || columnName.equals(LABEL_COLUMN_NAME)
                    || columnName.equals(INPUT_CAPACITY_COLUMN_NAME)
                    || columnName.equals(OUTPUT_CAPACITY_COLUMN_NAME)) {

                List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<UserDefinedEntityPropertyChangeOp>();

                InterfaceExpandableRow ier = (InterfaceExpandableRow) object;
                // Interface rows sit directly under device rows, which this cast requires.
                DeviceExpandableRow rer = (DeviceExpandableRow) ier.getParent();
                EntityId entityId = new InterfaceEntityId(rer.getSerial(), ier.getName());

                if (columnName.equals(SP_COLUMN_NAME)) {
                    // Each branch replaces a value. It removes every existing tag of that type
                    // (count -1), then adds the new one (count 1) if there is one. Example:
                    // entering "  ISP-A  " removes the old provider tag and adds "ISP-A"; entering
                    // blank text only removes the old tag.
                    Set<EntityTag> oldSpName = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.SERVICE_PROVIDER);

                    if (!oldSpName.isEmpty()) {
                        UserDefinedEntityPropertyChangeOp changeOpRemove = new EntityTagChangeOp(entityId, oldSpName, -1);
                        changeOps.add(changeOpRemove);
                    }
                    String spName = (String) value; //service provider name

                    if (!spName.trim().isEmpty()) {
                        EntityTag spNameTag = EntityTag.newServiceProviderInstance(spName.trim());

                        UserDefinedEntityPropertyChangeOp changeOpAdd = new EntityTagChangeOp(entityId, spNameTag, 1);
                        changeOps.add(changeOpAdd);
                    }
                } else if (columnName.equals(LABEL_COLUMN_NAME)) {
                    Set<EntityTag> oldLabel = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.LABEL);
                    if (!oldLabel.isEmpty()) {
                        UserDefinedEntityPropertyChangeOp changeOpRemove = new EntityTagChangeOp(entityId, oldLabel, -1);
                        changeOps.add(changeOpRemove);
                    }
                    // A null value throws on trim(); an empty string clears the label.
                    String label = (String) value;
                    if (!label.trim().isEmpty()) {
                        EntityTag labelTag = EntityTag.newLabelInstance(label.trim());
                        UserDefinedEntityPropertyChangeOp changeOpAdd = new EntityTagChangeOp(entityId, labelTag, 1);
                        changeOps.add(changeOpAdd);
                    }
                } else if (columnName.equals(INPUT_CAPACITY_COLUMN_NAME)) {
                    Set<EntityTag> oldInputLabel = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.INPUT_CAPACITY);
                    if (!oldInputLabel.isEmpty()) {
                        changeOps.add(new EntityTagChangeOp(entityId, oldInputLabel, -1));
                    }
                    // A null capacity clears the tag instead of adding one; the Long cast matches
                    // the Long column class.
                    Long capacity = (Long) value;
                    if (capacity != null) {
                        EntityTag inputCapacityTag = EntityTag.newInputCapacityInstance(capacity);
                        changeOps.add(new EntityTagChangeOp(entityId, inputCapacityTag, 1));
                    }
                } else if (columnName.equals(OUTPUT_CAPACITY_COLUMN_NAME)) {
                    Set<EntityTag> oldOutputLabel = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.OUTPUT_CAPACITY);
                    if (!oldOutputLabel.isEmpty()) {
                        changeOps.add(new EntityTagChangeOp(entityId, oldOutputLabel, -1));
                    }
                    Long capacity = (Long) value;
                    if (capacity != null) {
                        EntityTag outputCapacityTag = EntityTag.newOutputCapacityInstance(capacity);
                        changeOps.add(new EntityTagChangeOp(entityId, outputCapacityTag, 1));
                    }
                }

                try {
                    // All operations go through one call, so a clear-and-set is submitted
                    // together. With nothing old and a blank new value, the list is empty.
                    userDefinedEntityProperties.performChanges(changeOps);
                    fireTableCellUpdated(row, col);
                } catch (InvalidChangeException e) {
                    JOptionPane.showMessageDialog(
                            services.getClientActions().getMainFrame(),
                            "Some tagging changes might not been applied: " + e.getMessage(),
                            "Invalid Change",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    // The row range is ignored: updates from updateDevice, updateInterface, updateVlanRow and
    // updateDeviceSetting all become one full refresh.
    @Override
    public void fireTableRowsUpdated(final int firstRow, final int lastRow) {
        // Row updates are handled by a throttled full refresh.
        refresh();
    }

    /**
     * Refresh in the Swing EDT thread.
     * <p/>
     * Refreshes are queued on a skip-to-last serial executor, and each refresh is followed by a pause
     * to limit the refresh rate.
     */
    @Override
    public void refresh() {
        // Runs on the executor's thread, not the caller's, so refresh returns to the caller before
        // the tree has been refreshed.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A mutable holder is needed because the inner runnable cannot assign a captured
                // local variable.
                final MutableSingleton<Long> duration = new MutableSingleton<>(0L);
                final Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final long start = System.currentTimeMillis();
                        // The qualified super call reaches the TreeTableModel refresh; a plain
                        // refresh() here would call this override again and queue another task
                        // without end.
                        DeviceTreeTableModel.super.refresh();
                        duration.set(System.currentTimeMillis() - start);
                    }
                };
                // The duration is read right after this call, so it relies on the call returning
                // only after the EDT has run refreshRunnable.
                ThreadUtils.invokeOnEdtUninterruptibly(refreshRunnable);
                // Prevent the runnable from executing again too quickly.
                final long delay = Math.max(250, duration.get() * 2);
                ThreadUtils.sleepUninterruptibly(delay);
            }
        };
        refreshExecutor.execute(runnable);
    }
}
