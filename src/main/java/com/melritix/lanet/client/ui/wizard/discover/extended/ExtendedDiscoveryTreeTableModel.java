/*
 * Builds a JIDE tree-table model from an extended discovery model. The top level holds group rows,
 * each with its member devices as children, followed by devices that no group claimed; every
 * device row carries its interface rows and then its VLAN rows. Site details come from the site
 * models, and a group's site overrides the per-device lookup for its members. The columns come
 * from DevicesCsvUtils.COLUMNS, whose entries are ColumnTitle values. The row classes turn a
 * column index into a ColumnTitle through getEnumForIndex and decide editability and cell values
 * per title. All rows are built once, in the constructor.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.server.model.DevicesCsvUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ExtendedDiscoveryTreeTableModel extends TreeTableModel<DefaultExpandableRow> {

    /**
     * Source of all rows; createDeviceRow also reads it for the sorted interface and VLAN models,
     * so it must be set before createTableRows runs.
     */
    private ExtendedDiscoveryModel extDiscoveryModel;

    public ExtendedDiscoveryTreeTableModel(ExtendedDiscoveryModel extendedDiscoveryModel) {
        this.extDiscoveryModel = extendedDiscoveryModel;
        // The field assignment must come first, because row building reads extDiscoveryModel.
        createTableRows();
    }

    /**
     * Builds every row and adds them in two sorted blocks: groups first, then ungrouped devices.
     * Devices are claimed with Map.remove on the device map, so a serial listed in two groups
     * appears only under the group that comes first in the group map's key iteration order. It
     * never appears again in the leftover pass.
     */
    private void createTableRows() {
        Map<String, ExtendedGroupModel> extendedGroupModels = extDiscoveryModel.getExtendedGroupModels();
        Map<String, ExtendedSiteModel> extendedSiteModels = extDiscoveryModel.getExtendedSiteModels();
        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extendedDeviceModelMap = extDiscoveryModel.getExtendedDeviceModelMap();//intially contains all devices, those without a specified group will be left behind after processing

        List<ExtendedGroupRow> groupRows = new ArrayList<>();
        List<ExtendedDeviceDiscoveryRow> deviceRows = new ArrayList<>();

        for (String groupName : extendedGroupModels.keySet()) {

            ExtendedGroupModel extendedGroupModel = extendedGroupModels.get(groupName);
            ExtendedGroupRow groupRow = new ExtendedGroupRow(extendedGroupModel);

            // A non-null group site is copied onto the group row and onto every member device, so
            // member devices skip their own site lookup.
            Site groupSite = getSiteForGroup(groupName, extendedSiteModels);
            if (groupSite != null) {
                groupRow.setSite(groupSite.getSiteName());
                groupRow.setSiteIpRanges(AutoSemanticUtils.getIpRangesString(groupSite.getIpRanges()));
                groupRow.setIsDataCenter(groupSite.getIsDataCenter());
            }

            List<ExtendedDeviceDiscoveryRow> childRows = new ArrayList<>();
            for (DeviceSerial deviceSerial : extendedGroupModel.getGroupMembers()) {
                Site deviceSite = null;
                // Removing rather than getting marks the device as placed, which keeps it out of
                // the leftover loop below.
                ExtendedDeviceDiscoveryModel extDeviceModel = extendedDeviceModelMap.remove(deviceSerial);
                if (extDeviceModel != null) {//skip group members without a device model
                    if (groupSite == null) {//use site associated with the current device if not already set by its group
                        deviceSite = getSiteForDevice(deviceSerial, extendedSiteModels);
                    }
                    else {
                        deviceSite = groupSite;
                    }

                    ExtendedDeviceDiscoveryRow deviceRow = createDeviceRow(extDeviceModel, deviceSite);
                    childRows.add(deviceRow);
                }

            }
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(childRows, (d1, d2)->d1.getName().compareTo(d2.getName()));
            groupRow.setChildren(childRows);
            groupRows.add(groupRow);
        }

        // Whatever remains was never named by any group, so it becomes a top-level row and looks
        // up its own site by serial.
        for (ExtendedDeviceDiscoveryModel extDeviceModel : extendedDeviceModelMap.values()) {//left over
            Site deviceSite = getSiteForDevice(extDeviceModel.getSerial(), extendedSiteModels);

            ExtendedDeviceDiscoveryRow row = createDeviceRow(extDeviceModel, deviceSite);
            deviceRows.add(row);
        }

        //add rows to table
        Collections.sort(groupRows, (g1, g2)->g1.getName().compareTo(g2.getName()));
        // Groups are added before ungrouped devices, so all group rows sit above the standalone
        // device rows.
        groupRows.forEach(groupRow -> addRow(groupRow));
        Collections.sort(deviceRows, (d1, d2)->d1.getName().compareTo(d2.getName()));
        deviceRows.forEach(deviceRow -> addRow(deviceRow));
    }

    /**
     * Linear scan that returns the first site whose group-member keys contain the name, in the
     * site map's iteration order. It returns null when no site lists the group.
     */
    private Site getSiteForGroup(String groupName, Map<String, ExtendedSiteModel> extendedSiteModels) {
        for (Map.Entry<String, ExtendedSiteModel> entry : extendedSiteModels.entrySet()) {
            ExtendedSiteModel extendedSiteModel = entry.getValue();

            if (extendedSiteModel.getGroupMembers().keySet().contains(groupName)) {
                return extendedSiteModel.getSite();
            }
        }

        return null;
    }

    /**
     * Same first-match scan as getSiteForGroup, but it tests the site's device-member collection
     * for the serial. It returns null when no site contains the serial.
     */
    private Site getSiteForDevice(DeviceSerial serial, Map<String, ExtendedSiteModel> extendedSiteModels) {
        for (Map.Entry<String, ExtendedSiteModel> entry : extendedSiteModels.entrySet()) {
            ExtendedSiteModel extendedSiteModel = entry.getValue();

            if (extendedSiteModel.getDeviceMembers().contains(serial)) {
                return extendedSiteModel.getSite();
            }
        }

        return null;
    }

    /**
     * Site columns are filled only for a non-null site, so a device without a site keeps the row's
     * defaults. Children are all interfaces, then all VLANs, each block in the order the discovery
     * model's sorted getters return.
     */
    private ExtendedDeviceDiscoveryRow createDeviceRow(ExtendedDeviceDiscoveryModel extDeviceModel, Site site) {
        ExtendedDeviceDiscoveryRow row = new ExtendedDeviceDiscoveryRow(extDeviceModel);
        if (site != null) {
            row.setSite(site.getSiteName());
            row.setSiteIpRanges(AutoSemanticUtils.getIpRangesString(site.getIpRanges()));
            row.setIsDataCenter(site.getIsDataCenter());
        }

        DeviceModel deviceModel = extDeviceModel.getDeviceModel();

        //add interfaces
        List<ExtendedDiscoveryRow> children = new ArrayList<>();

        List<ExtendedInterfaceDiscoveryModel> sortedExtInterfaceModels = extDiscoveryModel.getSortedExtInterfaceDiscoveryModels(deviceModel);
        for (ExtendedInterfaceDiscoveryModel extInterfaceModel : sortedExtInterfaceModels) {
            children.add(new ExtendedInterfaceDiscoveryRow(extInterfaceModel));
        }

        //add vlans
        List<ExtendedVlanDiscoveryModel> sortedExtVlanModels = extDiscoveryModel.getSortedExtVlanDiscoveryModels(deviceModel);
        for (ExtendedVlanDiscoveryModel extVlanModel : sortedExtVlanModels) {
            children.add(new ExtendedVlanDiscoveryRow(extVlanModel));
        }


        row.setChildren(children);
        return row;
    }

    /**
     * Indexes below 5, negative ones included, give type 1; every other index gives 0.
     */
    public int getColumnType(int columnIndex) {
        return (columnIndex < 5) ? 1 : 0;
    }

    @Override
    public int getColumnCount() {
        // The count follows the COLUMNS list rather than the enum, so only titles in that list
        // become table columns.
        return DevicesCsvUtils.COLUMNS.size();
    }

    /**
     * Returns null for an index outside COLUMNS instead of throwing, and the row classes rely on
     * that.
     */
    public static ColumnTitle getEnumForIndex(int index) {
        if (index <= -1 || index >= DevicesCsvUtils.COLUMNS.size()) {
            return null;
        }
        return DevicesCsvUtils.COLUMNS.get(index);
    }

    @Override
    public String getColumnName(int column) {
        // This calls COLUMNS.get directly, so an out-of-range index throws here instead of
        // yielding "" as getEnumForIndex would. The null check only covers a null entry stored in
        // the list.
        ColumnTitle columnTitle = DevicesCsvUtils.COLUMNS.get(column);
        return (columnTitle == null) ? "" : columnTitle.getDisplayName();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Each row class decides editability itself from the column's title.
        DefaultExpandableRow rowAt = getRowAt(rowIndex);
        return rowAt.isCellEditable(columnIndex);
    }

    /**
     * enumeration of columns in the table that represent UI columns
     * Column title only, not how the title is displayed. This is used for setting and getting data relative to the column.
     */
    public enum ColumnTitle implements Labeled {
        /**
         * After the value class, the booleans are: editable for device rows, for interface rows
         * and for VLAN rows; the column width comes last. SELECT is editable for all three kinds
         * of row.
         */
        SELECT("ADD/UPDATE", "Add/Update", "", Boolean.class, true, true, true, 60),
        GROUP("GROUP", "Group", String.class, true, false, false, 60),
        NAME("NAME", "Name", String.class, false, false, false, 150),
        TYPE("TYPE", "Type", String.class, false, false, false, 60),
        SERIAL("DEVICE SERIAL", "Device Serial", String.class, false, false, false, 90),
        IP("IP ADDRESS", "IP Address", String.class, false, false, false, 90),
        VENDOR("VENDOR", "Vendor", String.class, false, false, false, 60),
        MODEL("MODEL", "Model", String.class, false, false, false, 80),
        IOS("IOS VERSION", "IOS Version", String.class, false, false, false, 80),
        DESCRIPTION("DESCRIPTION", "Description", String.class, false, false, false, 150),
        /**
         * A non-empty unit is appended to the display name, giving "Line Rate (Kbps)".
         */
        SPEED("LINE RATE", "Line Rate", "Kbps", Long.class, false, false, false, 80),
        NODE("NODE", "Node", String.class, false, false, false, 60),
        SITE("SITE", "Site", String.class, true, false, false, 60),
        SITE_IP("SITE CIDR", "Site CIDR", String.class, true, false, false, 90),
        DATA_CENTER("DATA CENTER", "Data Center", Boolean.class, true, false, false, 60),
        WAN("WAN", "WAN", Boolean.class, false, true, false, 60),
        XCON("XCon", "XCon", Boolean.class, false, true, false, 60),
        SERVICE_PROVIDER("SERVICE PROVIDER", "Service Provider", String.class, false, true, false, 60),
        TAGS("TAGS", "Tags", String.class, true, true, false, 80),
        CAPACITY("CAPACITY", "Capacity", "Kbps", Long.class, false, true, false, 80),
        INTERFACE_INDEX("INTERFACE INDEX", "Interface Index", Integer.class, false, false, false, 60),
        SUBNET_MASK("SUBNET MASK", "Subnet Mask", String.class, false, false, false, 60),
        INPUT_CAPACITY("INPUT CAPACITY", "Input Capacity", "Kbps", Long.class, false, true, false, 80),
        OUTPUT_CAPACITY("OUTPUT CAPACITY", "Output Capacity", "Kbps", Long.class, false, true, false, 80),
        LABEL("LABEL", "Label", String.class, false, true, false, 80),

        /**
         * Every poll column is editable only on device rows.
         */
        POLL("POLL", "Poll", Boolean.class, true, false, false, 60),
        POLL_QOS("POLL QOS", "Poll QoS", Boolean.class, true, false, false, 60),
        POLL_FLOW("POLL FLOW", "Poll Flow", Boolean.class, true, false, false, 60),
        POLL_IPSLA("POLL IP SLA", "Poll IP SLA", Boolean.class, true, false, false, 60),
        POLL_ROUTING("POLL ROUTING", "Poll Routing", Boolean.class, true, false, false, 60),
        POLL_LAN("POLL LAN", "Poll LAN", Boolean.class, true, false, false, 60),
        POLL_INTERVAL("POLL INTERVAL", "Poll Interval", "Msec", Long.class, true, false, false, 80);

        /**
         * Keyed by getDisplayName, which includes the unit, so SPEED is stored under "Line Rate
         * (Kbps)" and not under "Line Rate".
         */
        private static final ImmutableMap<String, ColumnTitle> DISPLAY_NAME_TO_ENUM_MAP =
                Arrays.stream(values())
                        .collect(ImmutableCollectors.toImmutableMap(ColumnTitle::getDisplayName, Function.identity()));

        /**
         * This upper-case key is what toString and getName return, and it differs from the
         * constant's enum name: SERIAL gives "DEVICE SERIAL".
         */
        private String name;
        private String displayName;
        /**
         * Empty for constants built with the seven-argument constructor.
         */
        private String unit;
        private Class<?> columnClass;
        private boolean isEditableForDevice;
        private boolean isEditableForInterface;
        private boolean isEditableForVlan;
        private int columnWidth;

        /**
         * Delegates with an empty unit, so getDisplayName adds no suffix.
         */
        ColumnTitle(String name, String displayName, Class<?> columnClass, boolean isEditableForDevice, boolean isEditableForInterface, boolean isEditableForVlan, int columnWidth) {
            this(name, displayName, "", columnClass, isEditableForDevice, isEditableForInterface, isEditableForVlan, columnWidth);
        }

        ColumnTitle(String name, String displayName, String unit, Class<?> columnClass, boolean isEditableForDevice, boolean isEditableForInterface, boolean isEditableForVlan, int columnWidth) {
            this.name = name;
            this.displayName = displayName;
            this.unit = unit;
            this.columnClass = columnClass;
            this.isEditableForDevice = isEditableForDevice;
            this.isEditableForInterface = isEditableForInterface;
            this.isEditableForVlan = isEditableForVlan;
            this.columnWidth = columnWidth;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public String getName() {
            return this.name;
        }

        public String getUnit() {
            return unit;
        }

        public Class<?> getColumnClass() {
            return columnClass;
        }

        @Override
        public String getDisplayName() {
            // NAME gives "Name", while POLL_INTERVAL gives "Poll Interval (Msec)"; a null unit is
            // treated like an empty one.
            return unit == null || unit.isEmpty() ? displayName : displayName + " (" + unit + ")";
        }

        public boolean isEditableForDevice() {
            return isEditableForDevice;
        }

        public boolean isEditableForInterface() {
            return isEditableForInterface;
        }

        public boolean isEditableForVlan() {
            return isEditableForVlan;
        }

        public int getColumnWidth() {
            return columnWidth;
        }

        /**
         * Case-insensitive lookup that, for each constant in declaration order, tries the key, the
         * bare display name and then the display name with its unit. "line rate", "LINE RATE" and
         * "line rate (kbps)" all give SPEED. A null or unmatched input returns null.
         */
        public static ColumnTitle getEnumForString(String name) {
            for (ColumnTitle column : ColumnTitle.values()) {
                if (column.name.equalsIgnoreCase(name)) {
                    return column;
                } else if (column.displayName.equalsIgnoreCase(name)) {
                    return column;
                } else if (column.getDisplayName().equalsIgnoreCase(name)) {
                    return column;
                }
            }
            return null;
        }

        /**
         * Exact, case-sensitive match on the full display name, so "Line Rate" without its unit
         * returns null.
         */
        public static ColumnTitle getEnumFromDisplayName(final String displayName) {
            return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
        }
    }
}
