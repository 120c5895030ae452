/*
 * Maintains a grouped device tree for the dashboard table: one home row holds group rows first, in
 * collated name order, followed by ungrouped device rows, and each group row holds its member
 * device rows. A device is placed by asking the group service which group lists its serial. A
 * delegate model that shares the same home row is consulted first for serial lookups and device
 * expansion. The public add and remove methods pause the filterable table model while they change
 * rows, and many then call refresh, which the ignore-refresh flag can suppress. A nested selection
 * tracker moves the selection to a neighbouring row before a selected group, device, interface or
 * VLAN is removed, so setModelDelegate and setFilterableTableModel must both be called before any
 * of these methods.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.Node;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupTreeTableModelImpl extends DeviceTreeTableModel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Must be consulted before rows are detached, because its lookups rely on parents and siblings
     * that are still linked in the tree.
     */
    private final SelectionTracker selectionTracker = new SelectionTracker();
    /**
     * Orders groups before devices so binary-search insertion keeps the home and group child lists
     * in that layout.
     */
    private final Comparator<BaseExpandableRow> rowComparator = new DeviceTreeNodeComparator();

    /**
     * The tree root, built by the base class and handed to the delegate so both models work on one
     * tree.
     */
    private BaseExpandableRow home;
    private final ClientGroupService groupService;
    private DeviceTreeTableModel modelDelegate;
    private IFilterableTableModel filterableTableModel;
    /**
     * When true, refresh does nothing, so a caller can batch several changes and refresh once at
     * the end.
     */
    private boolean ignoreRefresh = false;

    public GroupTreeTableModelImpl(ClientServices services, ClientGroupService groupService) {
        super(services);
        ValidationUtils.checkNull(groupService);
        // The base rows must exist before the home row is read on the next line.
        makeOriginalRows();
        this.home = getHomeRow();
        this.groupService = groupService;
    }


    /**
     * Shares this model's home row with the delegate so that its lookups and expansions act on the
     * same tree.
     */
    public void setModelDelegate(DeviceTreeTableModel modelDelegate) {
        ValidationUtils.checkNull(modelDelegate);
        this.modelDelegate = modelDelegate;
        this.modelDelegate.setHomeRow(this.home);
    }

    @Override
    public DeviceExpandableRow getRowBySerial(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        DeviceExpandableRow row = modelDelegate.getRowBySerial(serial);
        if (row != null) {
            return row;
        }

        for (Object object : home.getChildren()) {
            if (object instanceof GroupExpandableRow) {
                for (Object child : ((GroupExpandableRow) object).getChildren()) {
                    if (child instanceof DeviceExpandableRow) {
                        DeviceExpandableRow deviceRow = (DeviceExpandableRow) child;

                        if (serial.equals(deviceRow.getSerial())) {
                            return deviceRow;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void addDevice(RouterMonitorModel device) {
        ValidationUtils.checkNull(device);

        DeviceExpandableRow row = createDeviceRow(device);

        // Pauses filtering only if it is not already paused and resumes only what it paused
        // itself, so a caller that already paused keeps control; the same pattern recurs in the
        // other mutators.
        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        // A member reported by hasGroupWithMember can still yield a null group id, in which case
        // the row falls back to home.
        if (groupService.hasGroupWithMember(device.getSerial())) {
            GroupIdentifier groupId = groupService.getGroupIdWithMember(device.getSerial());
            if (groupId != null) {
                addGroupMember(row, groupId);
            }
            else {
                addRowToHome(row);
            }
        }
        else {
            addRowToHome(row);
        }

        DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(device.getSerial());

        if (deviceSettings != null) {
            HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();

            // Copied into a new list before sorting so the settings' own collection is left
            // unchanged; for example, indexes {30, 10, 20} are added as 10, 20, 30.
            List<Integer> sortedVlanIndexes = new ArrayList<>(deviceSettings.getSelectedVlanIndexes());
            Collections.sort(sortedVlanIndexes);

            for (int vlanIndex : sortedVlanIndexes) {
                VlanMonitorModel vlan = monitorModel.getVlan(device.getSerial(), vlanIndex);
                if (vlan != null) {
                    addVlan(device.getSerial(), vlan);
                }
            }
        }

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    @Override
    public void addDevices(Collection<RouterMonitorModel> routers) {
        ValidationUtils.checkNull(routers);

        List<DeviceExpandableRow> routerRows = new ArrayList<>();
        // LinkedHashMap keeps the groups in the order their first member appeared in the input.
        Map<GroupIdentifier, List<DeviceExpandableRow>> groupAddedDevicesMap = new LinkedHashMap<>();

        for (RouterMonitorModel router : routers) {
            GroupIdentifier groupId = groupService.getGroupIdWithMember(router.getSerial());

            if (groupId != null) {
                List<DeviceExpandableRow> groupMemberRows = groupAddedDevicesMap.get(groupId);
                if (groupMemberRows == null) {
                    groupMemberRows = new ArrayList<>();
                    groupAddedDevicesMap.put(groupId, groupMemberRows);
                }

                groupMemberRows.add(createDeviceRow(router));
            }
            else {
                routerRows.add(createDeviceRow(router));
            }
        }

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        GroupTreeComparator groupTreeComparator = new GroupTreeComparator();

        for (Map.Entry<GroupIdentifier, List<DeviceExpandableRow>> entry : groupAddedDevicesMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            List<DeviceExpandableRow> addGroupMemberRows = entry.getValue();

            // Creates the group row when it is absent, so every key in the map has a row to
            // receive its members.
            GroupExpandableRow groupRow = getGroupRow(groupId);
            // Rows go in at the front and the sort that follows puts them in their final order.
            groupRow.addChildren(0, addGroupMemberRows);
            Collections.sort(groupRow.getChildren(), groupTreeComparator);
        }

        if (!routerRows.isEmpty()) {
            home.addChildren(0, routerRows);
            Collections.sort(home.getChildren(), groupTreeComparator);
        }

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    /**
     * Builds a device row carrying the user-defined tags for its serial and, when a site tag
     * exists, the IP ranges of the first site tag the set yields.
     */
    private DeviceExpandableRow createDeviceRow(RouterMonitorModel device) {
        UserDefinedEntityProperties userDefinedEntityProperties = services.getUserDefinedEntityProperties();

        DeviceExpandableRow row = new DeviceExpandableRow(device, services);

        DeviceEntityId deviceEntityId = new DeviceEntityId(device.getSerial());
        Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, true);
        // Tags are applied only when the lookup returns a set; the site tag lookup below is used
        // directly and must return a non-null set.
        if (tags != null) {
            row.setTags(tags);
        }

        Set<EntityTag> siteTag = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.SITE);

        if (!siteTag.isEmpty()) {
            Set<IpAddressRange> siteIpMapping = userDefinedEntityProperties.getIpRangesForSite(siteTag.iterator().next());
            row.setSiteIpMapping(siteIpMapping);
        }
        return row;
    }

    /**
     * Detaches the row only when its parent is a group, then inserts it under home in comparator
     * order and refreshes.
     */
    private void addRowToHome(DeviceExpandableRow row) {
        ValidationUtils.checkNull(row);

        Object parent = row.getParent();

        if (parent instanceof GroupExpandableRow) {
            GroupExpandableRow parentRow = (GroupExpandableRow) parent;
            parentRow.removeChild(row);
        }

        insertDeviceUnderHome(row);

        refresh();
    }

    /**
     * Binary search requires home's children to already be in rowComparator order: groups by name,
     * then devices by name and serial.
     */
    private void insertDeviceUnderHome(DeviceExpandableRow deviceRow) {
        long start = System.currentTimeMillis();
        int index = Collections.binarySearch(home.getChildren(), deviceRow, rowComparator);

        // binarySearch returns -(insertion point) - 1 when the row is not found
        if (index < 0) {
            // For example, a result of -3 means insertion point 2, and abs(-3) - 1 = 2; a
            // non-negative result inserts before the equal row.
            index = Math.abs(index) - 1;
        }

        start = System.currentTimeMillis();

        home.addChild(index, deviceRow);
    }

    /**
     * Creates a tagged group row and inserts it among home's leading group rows in collator order,
     * or returns the existing row when a group with the same name is already there.
     */
    public GroupExpandableRow addGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        UserDefinedEntityProperties userDefinedEntityProperties = services.getUserDefinedEntityProperties();

        GroupExpandableRow newRow = new GroupExpandableRow(groupService, groupId);

        GroupEntityId groupEntityId = new GroupEntityId(groupId);

        Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(groupEntityId);

        newRow.setTags(tags);

        Set<EntityTag> siteTag = userDefinedEntityProperties.getTagsForEntityId(groupEntityId, EntityTag.EntityTagType.SITE);

        if (!siteTag.isEmpty()) {
            Set<IpAddressRange> siteIpMapping = userDefinedEntityProperties.getIpRangesForSite(siteTag.iterator().next());
            newRow.setSiteIpMapping(siteIpMapping);
        }

        List children = home.getChildren();

        // Counts past each existing group that collates at or before the new name. With groups
        // Alpha and Gamma, Beta gets index 1; Zeta gets index 2, before the first device row.
        int insertionIndex = 0;
        for (int i = 0; i < home.getChildrenCount(); i++) {
            Object child = children.get(i);

            // Group rows occupy the front of home's children, so the first non-group row ends the
            // scan.
            if (!(child instanceof GroupExpandableRow)) {
                break;
            }
            GroupExpandableRow row = (GroupExpandableRow) child;
            // The duplicate check compares names exactly, while ordering uses the collator.
            if (row.getName().equals(newRow.getName())) {
                LOGGER.info("Group already added to group tree: " + row.getName());
                return row;
            }

            int compare = PRIMARY_COLLATOR.compare(row.getName(), newRow.getName());

            if (compare > 0) {
                insertionIndex = i;
                break;
            }
            else {
                insertionIndex++;
            }
        }

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        home.addChild(insertionIndex, newRow);

        if (unpauseFiltering) {
            pauseFiltering(false);
        }

        refresh();

        return newRow;
    }

    public void setSelectedRow(BaseExpandableRow selectedRow) {
        selectionTracker.setSelectedRow(selectedRow);
    }

    public BaseExpandableRow getSelectedRow() {
        return selectionTracker.getSelectedRow();
    }

    /**
     * The selection is moved before the base removal because the tracker needs the device row and
     * its parent while they are still in the tree.
     */
    @Override
    public void removeDevice(DeviceSerial serial) {
        selectionTracker.removeDevice(serial);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        super.removeDevice(serial);

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    @Override
    public void removeInterface(DeviceSerial serial, String interfaceName) {
        // Only an exact interface selection on this device (same serial and name) is moved, and it
        // is moved before the row is gone.
        selectionTracker.removeInterface(serial, interfaceName);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        super.removeInterface(serial, interfaceName);

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    @Override
    public void removeVlan(DeviceSerial serial, VlanMonitorModel vlan) {
        // Any selected VLAN of this device moves the selection to the device row, before the base
        // class removes the VLAN row.
        selectionTracker.removeVlanNode(serial);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        super.removeVlan(serial, vlan);

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    /**
     * Moves the group's device rows back under home before deleting the group row, so no device
     * disappears with its group. Does nothing when the group has no row, because the lookup does
     * not create one.
     */
    public void removeGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        GroupExpandableRow row = getGroupRow(groupId, false);

        if (row != null) {
            boolean unpauseFiltering = false;
            if (!filterableTableModel.isFilteringPaused()) {
                unpauseFiltering = true;
                pauseFiltering(true);
            }

            // Run while the group row is still linked, so its siblings can become the new
            // selection.
            selectionTracker.removeGroup(groupId);

            List children = row.getChildren();
            // Iterates over a copy because addRowToHome removes each child from this same list.
            for (Object child : new ArrayList<>(children)) {
                if (child instanceof DeviceExpandableRow) {
                    addRowToHome((DeviceExpandableRow) child);
                }
            }

            getNextInLineGroup(groupId);
            removeRow(row);

            if (unpauseFiltering) {
                pauseFiltering(false);
            }

            refresh();
        }
    }

    /**
     * Detaches the row from whatever parent it has, including home, and inserts it in comparator
     * order under the group's row, creating that row if needed.
     */
    private void addGroupMember(DeviceExpandableRow row, GroupIdentifier groupId) {
        ValidationUtils.checkNull(row);
        ValidationUtils.checkNull(groupId);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        BaseExpandableRow parent = (BaseExpandableRow) row.getParent();
        if (parent != null) {
            parent.removeChild(row);
        }

        GroupExpandableRow groupRow = getGroupRow(groupId);
        insertGroupMemberUnderGroup(groupRow, row);

        if (unpauseFiltering) {
            pauseFiltering(false);
        }

        refresh();
    }

    /**
     * As with home, binary search expects the group's children to be sorted by rowComparator; a
     * negative result is converted to its insertion point.
     */
    private void insertGroupMemberUnderGroup(GroupExpandableRow groupRow, DeviceExpandableRow deviceRow) {
        int index = Collections.binarySearch(groupRow.getChildren(), deviceRow, rowComparator);

        if (index < 0) {
            index = Math.abs(index) - 1;
        }

        groupRow.addChild(index, deviceRow);
    }

    /**
     * Serials that resolve to no device row are skipped. The found rows are detached, added to the
     * group in one batch and sorted once.
     */
    public void addGroupMembers(GroupIdentifier groupId, Collection<DeviceSerial> groupMembers) {
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(groupMembers);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        GroupExpandableRow groupRow = getGroupRow(groupId);

        List<DeviceExpandableRow> addedMemberRows = new ArrayList<>();

        for (DeviceSerial groupMember : groupMembers) {
            Object object = getRowBySerial(groupMember);

            if (object instanceof DeviceExpandableRow) {
                DeviceExpandableRow deviceRow = (DeviceExpandableRow) object;

                BaseExpandableRow parent = (BaseExpandableRow) deviceRow.getParent();
                if (parent != null) {
                    parent.removeChild(deviceRow);
                }

                addedMemberRows.add(deviceRow);
            }
        }

        if (!addedMemberRows.isEmpty()) {
            groupRow.addChildren(0, addedMemberRows);
            Collections.sort(groupRow.getChildren(), new GroupTreeComparator());
        }

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    /**
     * Wraps the private overload in its own pause so the nested pause there leaves filtering
     * alone; unknown serials are ignored.
     */
    public void addGroupMember(DeviceSerial serial, GroupIdentifier groupId) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(groupId);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        Object object = getRowBySerial(serial);

        if (object instanceof DeviceExpandableRow) {
            addGroupMember((DeviceExpandableRow) object, groupId);
        }

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    /**
     * The tracker runs while the row is still under its group, since it reads the group parent and
     * siblings to pick a later selection.
     */
    public void removeGroupMember(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        Object object = getRowBySerial(serial);

        if (object instanceof DeviceExpandableRow) {
            DeviceExpandableRow deviceRow = (DeviceExpandableRow) object;
            // Only records a fallback selection; the selection itself changes when the device is
            // later removed.
            selectionTracker.removeGroupMember(deviceRow);

            addRowToHome(deviceRow);
        }

        if (unpauseFiltering) {
            pauseFiltering(false);
        }
    }

    /**
     * Moves every found row back under home in one batch and re-sorts home's children once, rather
     * than inserting each row separately.
     */
    public void removeGroupMembers(Set<DeviceSerial> groupMembersToRemove) {
        boolean unpauseFiltering = false;
        if (!filterableTableModel.isFilteringPaused()) {
            unpauseFiltering = true;
            pauseFiltering(true);
        }

        List<DeviceExpandableRow> deviceRows = new ArrayList<>();

        for (DeviceSerial groupMemberToRemove : groupMembersToRemove) {
            Object object = getRowBySerial(groupMemberToRemove);

            if (object instanceof DeviceExpandableRow) {
                DeviceExpandableRow deviceRow = (DeviceExpandableRow) object;
                deviceRows.add(deviceRow);
            }
        }

        if (!deviceRows.isEmpty()) {
            for (DeviceExpandableRow deviceRow : deviceRows) {
                BaseExpandableRow parent = (BaseExpandableRow) deviceRow.getParent();
                if (parent != null) {
                    parent.removeChild(deviceRow);
                }

                selectionTracker.removeGroupMember(deviceRow);
            }

            home.addChildren(0, deviceRows);

            // sortTree orders only home's direct children, which is enough because the moved rows
            // all land there.
            sortTree();
        }

        if (unpauseFiltering) {
            pauseFiltering(false);
        }

        refresh();
    }

    /**
     * Linear scan of home's children by group id; a missing group is created through addGroup only
     * when createIfAbsent is true, otherwise null is returned.
     */
    private GroupExpandableRow getGroupRow(GroupIdentifier groupId, boolean createIfAbsent) {
        for (Object child : home.getChildren()) {
            if (child instanceof GroupExpandableRow) {
                GroupExpandableRow groupRow = (GroupExpandableRow) child;
                if (groupRow.getId().equals(groupId)) {
                    return groupRow;
                }
            }
        }

        if (createIfAbsent) {
            return addGroup(groupId);
        }

        return null;
    }

    /**
     * Always returns a row, creating and inserting the group when it is missing.
     */
    public GroupExpandableRow getGroupRow(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        return getGroupRow(groupId, true);
    }

    @Override
    public void setRowExpansion(Object object, boolean expansion) {
        ValidationUtils.checkNull(object);

        if (object instanceof DeviceExpandableRow) {
            DeviceSerial serial = ((DeviceExpandableRow) object).getSerial();
            modelDelegate.expandRow(getRowBySerial(serial), expansion);
            expandParent(serial);
        }
        else if (object instanceof GroupExpandableRow) {
            GroupExpandableRow row = (GroupExpandableRow) object;
            expandRow(getGroupRow(row.getId()), expansion);
        }
        else if (object instanceof BaseExpandableRow && !(object instanceof InterfaceExpandableRow)) {
            expandRow(home, expansion);
        }

        refresh();
    }

    /**
     * Expands the device's group only when the group service reports one; an ungrouped device
     * needs nothing more because it sits directly under home.
     */
    private void expandParent(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        if (groupService.hasGroupWithMember(serial)) {
            GroupExpandableRow row = getGroupRow(groupService.getGroupIdWithMember(serial));
            expandRow(row, true);
        }
    }

    /**
     * Sorts only home's direct children, not the members inside each group.
     */
    public void sortTree() {
        Collections.sort(home.getChildren(), new GroupTreeComparator());
        refresh();
    }

    /**
     * Picks a row to fall back on when a group goes away: the next sibling if it is a group, else
     * the previous sibling if it is a group, else home. With groups A, B and then devices, B
     * yields A and A yields B; a lone group yields home.
     */
    public BaseExpandableRow getNextInLineGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        Node result = null;
        // Uses the creating lookup, so an unknown id adds a group row before its neighbours are
        // inspected.
        BaseExpandableRow row = getGroupRow(groupId);

        BaseExpandableRow nextSibling;

        if (row != null) {
            nextSibling = (BaseExpandableRow) row.getNextSibling();

            if (nextSibling == null || !(nextSibling instanceof GroupExpandableRow)) {
                nextSibling = (BaseExpandableRow) row.getPreviousSibling();

                if (nextSibling == null || !(nextSibling instanceof GroupExpandableRow)) {
                    nextSibling = home;
                }
            }
        }
        else {
            nextSibling = home;
        }

        if (nextSibling != null && nextSibling instanceof BaseExpandableRow) {
            return nextSibling;
        }

        return home;
    }

    public void setFilterableTableModel(IFilterableTableModel filterableTableModel) {
        this.filterableTableModel = filterableTableModel;
    }

    /**
     * Safe to call before a filterable model is set; the call is then ignored.
     */
    public void pauseFiltering(boolean pauseFiltering) {
        if (filterableTableModel != null) {
            filterableTableModel.setFilteringPaused(pauseFiltering);
        }
    }

    /**
     * False until a filterable model is set.
     */
    public boolean isFiltersApplied() {
        return filterableTableModel != null && filterableTableModel.isFiltersApplied();
    }

    public boolean getIgnoreRefresh() {
        return ignoreRefresh;
    }

    public void setIgnoreRefresh(boolean ignoreRefresh) {
        this.ignoreRefresh = ignoreRefresh;
    }

    @Override
    public void refresh() {
        if (!ignoreRefresh)
            super.refresh();
    }

    /**
     * Groups sort before devices and groups compare by collated name. Devices compare by collated
     * name and then by serial string, so two devices named "core" are still ordered by serial.
     * Every other pairing returns 1.
     */
    private static class DeviceTreeNodeComparator implements Comparator<BaseExpandableRow> {

        @Override
        public int compare(BaseExpandableRow o1, BaseExpandableRow o2) {
            if (o1 instanceof GroupExpandableRow && o2 instanceof GroupExpandableRow) {
                return PRIMARY_COLLATOR.compare(o1.getName(), o2.getName());
            }

            if (o1 instanceof DeviceExpandableRow && o2 instanceof DeviceExpandableRow) {
                int result = PRIMARY_COLLATOR.compare(o1.getName(), o2.getName());

                if (result == 0) {
                    DeviceExpandableRow deviceRow1 = (DeviceExpandableRow) o1;
                    DeviceExpandableRow deviceRow2 = (DeviceExpandableRow) o2;

                    return PRIMARY_COLLATOR.compare(deviceRow1.getSerial().getSerialString(), deviceRow2.getSerial().getSerialString());
                }
                else {
                    return result;
                }
            }

            if (o1 instanceof GroupExpandableRow && o2 instanceof DeviceExpandableRow) {
                return -1;
            }

            return 1;
        }
    }

    /**
     * Holds the current selection and moves it to a neighbouring row when the selected row, or the
     * device it belongs to, is about to be removed. specialCaseValues keeps a fallback recorded
     * when the selected device leaves its group: the group id, the device serial and the row to
     * select.
     */
    private class SelectionTracker {
        private BaseExpandableRow selectedRow = null;
        private Triple<GroupIdentifier, DeviceSerial, BaseExpandableRow> specialCaseValues = null;

        public void setSelectedRow(BaseExpandableRow selectedRow) {
            this.selectedRow = selectedRow;
        }

        public BaseExpandableRow getSelectedRow() {
            return selectedRow;
        }

        /**
         * Applies only when the selection belongs to this device (the device row or one of its
         * interface or VLAN rows) and the device sits in a group. The fallback is the next
         * sibling, else the previous one, else the group row, and it is used only if the same
         * device is removed later.
         */
        public void removeGroupMember(DeviceExpandableRow deviceRow) {
            DeviceSerial selectedDeviceSerial = getSelectedDeviceSerial();

            if (deviceRow != null && deviceRow.getParent() instanceof GroupExpandableRow && selectedDeviceSerial != null && selectedDeviceSerial.equals(deviceRow.getSerial())) {
                GroupExpandableRow groupRow = (GroupExpandableRow) deviceRow.getParent();
                GroupIdentifier groupId = groupRow.getId();

                DeviceSerial deviceSerial = deviceRow.getSerial();

                BaseExpandableRow nextSelectedRow = (BaseExpandableRow) deviceRow.getNextSibling();
                if (nextSelectedRow == null) {
                    nextSelectedRow = (BaseExpandableRow) deviceRow.getPreviousSibling();
                    if (nextSelectedRow == null) {
                        nextSelectedRow = groupRow;
                    }
                }

                specialCaseValues = ImmutableTriple.makeTriple(groupId, deviceSerial, nextSelectedRow);
            }
        }

        public void removeGroupMember(GroupIdentifier groupId, DeviceSerial serial, BaseExpandableRow selectedRow) {

        }

        /**
         * Any group removal discards a stored fallback. If the removed group is selected, the
         * selection moves to its next sibling, its previous sibling or home, read before the row
         * is unlinked.
         */
        public void removeGroup(GroupIdentifier groupId) {
            ValidationUtils.checkNull(groupId);
            specialCaseValues = null;

            if (selectedRow instanceof GroupExpandableRow) {
                GroupExpandableRow groupRow = (GroupExpandableRow) selectedRow;
                GroupIdentifier selectedGroupId = groupRow.getId();

                if (selectedGroupId.equals(groupId)) {
                    selectedRow = (BaseExpandableRow) groupRow.getNextSibling();

                    if (selectedRow == null) {
                        selectedRow = (BaseExpandableRow) groupRow.getPreviousSibling();

                        if (selectedRow == null) {
                            selectedRow = getHomeRow();
                        }
                    }
                }
            }
        }

        /**
         * Maps a device, interface or VLAN selection to its device serial; groups, home or no
         * selection give null.
         */
        private DeviceSerial getSelectedDeviceSerial() {
            if (selectedRow instanceof DeviceExpandableRow) {
                DeviceExpandableRow deviceRow = (DeviceExpandableRow) selectedRow;
                return deviceRow.getSerial();
            }
            else if (selectedRow instanceof InterfaceExpandableRow) {
                InterfaceExpandableRow interfaceRow = (InterfaceExpandableRow) selectedRow;
                return interfaceRow.getDeviceSerial();
            }
            else if (selectedRow instanceof VlanExpandableRow) {
                VlanExpandableRow vlanRow = (VlanExpandableRow) selectedRow;
                return vlanRow.getDeviceSerial();
            }

            return null;
        }

        /**
         * Uses the stored fallback when it names this device. Otherwise the selection moves to the
         * device row's current parent, a group or home, and to home when there is no parent; the
         * device row must still be findable by serial here.
         */
        public void removeDevice(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            DeviceSerial selectedDeviceSerial = getSelectedDeviceSerial();

            if (selectedDeviceSerial != null && selectedDeviceSerial.equals(deviceSerial)) {
                if (specialCaseValues != null && specialCaseValues.getSecond().equals(deviceSerial)) {
                    selectedRow = specialCaseValues.getThird();
                    specialCaseValues = null;
                }
                else {
                    specialCaseValues = null;

                    DeviceExpandableRow deviceRow = getRowBySerial(deviceSerial);
                    selectedRow = (BaseExpandableRow) deviceRow.getParent();

                    if (selectedRow == null) {
                        selectedRow = getHomeRow();
                    }

                }
            }
        }

        /**
         * Every interface removal clears the stored fallback, even when the removed interface is
         * not selected.
         */
        public void removeInterface(DeviceSerial deviceSerial, String interfaceName) {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkEmptyString(interfaceName);

            specialCaseValues = null;

            if (selectedRow instanceof InterfaceExpandableRow) {
                InterfaceExpandableRow selectedInterface = (InterfaceExpandableRow) selectedRow;

                if (selectedInterface.getDeviceSerial().equals(deviceSerial) && selectedInterface.getName().equals(interfaceName)) {
                    selectedRow = getRowBySerial(deviceSerial);
                    if (selectedRow == null) {
                        selectedRow = getHomeRow();
                    }
                }
            }
        }

        /**
         * Any VLAN of the given device counts as a match, since only the serial is compared.
         */
        public void removeVlanNode(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            specialCaseValues = null;

            if (selectedRow instanceof VlanExpandableRow) {
                VlanExpandableRow vlanRow = (VlanExpandableRow) selectedRow;

                DeviceSerial selectedDeviceSerial = vlanRow.getDeviceSerial();

                if (selectedDeviceSerial.equals(deviceSerial)) {
                    selectedRow = getRowBySerial(deviceSerial);
                    if (selectedRow == null) {
                        selectedRow = getHomeRow();
                    }
                }
            }
        }
    }
}
