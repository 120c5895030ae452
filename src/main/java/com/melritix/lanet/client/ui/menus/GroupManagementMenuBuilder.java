/*
 * Builds a Swing "Group Management" menu whose items, labels and enabled states depend on what the
 * user has selected in a topology view and, optionally, on a right-clicked device or group. A
 * constructor records the selection. For a right-click, it also looks up the clicked device's or
 * group's current group through the group service. createGroupManagementMenu then runs
 * analyzeSelection to turn the selection into flags and a set of selected group ids, and each item
 * factory reads those flags to choose its label and enabled state. Most items wrap an action
 * object that receives the group service and either the selection, the group ids or the group in
 * focus. The auto-collapse items look up the system topology controller only when clicked, and the
 * fixed-size item toggles a stored client preference.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.view.ui.SpawnAddEditGroupDialogAction;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.dashboard.DeleteGroupButtonAction;
import com.melritix.lanet.client.ui.topology.groups.actions.AddToExistingGroupAction;
import com.melritix.lanet.client.ui.topology.groups.actions.RemoveMembersFromGroupsAction;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Builds the JMenu object containing the Group Management menu.
 *
 */
public class GroupManagementMenuBuilder {
    /**
     * Set only by the right-click constructor, and only when the clicked object is a device.
     */
    private DeviceSerial deviceSerial;
    /**
     * Editable copy of the group in focus: the right-clicked group, the group holding the
     * right-clicked device, or, after analyzeSelection, the one group the selection touches. It
     * stays null when none applies or the service returns no group.
     */
    private Group2.Builder group;
    /**
     * Objects the menu actions act on. This fresh set is kept only when a right-clicked object is
     * outside the caller's selection, and the menu then acts on that object alone.
     */
    private Set<Object> selectedVertices = new HashSet<Object>();
    private final Container parent;
    private final ObjectWrapper<Controllers> controllers;
    private final ClientGroupService groupService;
    private boolean showGroupExpansion = false;
    /**
     * True when the right-clicked object belongs to the caller's selection. It decides between the
     * "This Device" and "Selected" labels.
     */
    private boolean objectInSelection = false;
    private boolean selectionHasDevices = false;
    /**
     * The starting values of true for the single and multiple flags are replaced by
     * analyzeSelection from the device and group counts before any item reads them.
     */
    private boolean selectionHasSingleDevice = true;
    private boolean selectionHasMultipleDevices = true;
    private boolean selectionHasGroups = false;
    private boolean selectionHasSingleGroup = true;
    private boolean selectionHasMultipleGroups = true;
    private boolean selectionHasCollapsedGroups = false;
    private boolean selectionHasMultipleCollapsedGroups = false;
    private boolean selectionHasExpandedGroups = false;
    private boolean selectionHasMultipleExpandedGroups = false;
    /**
     * True when at least one selected group's collapsed state is not persistent. It lets the
     * persistent expand and collapse items stay enabled for groups already in the target state.
     */
    private boolean selectionHasNonPersistentCollapsedSettings = false;
    private boolean rightClickedOnGroup = false;
    private boolean rightClickedOnDevice = false;
    /**
     * Whether the right-clicked device belongs to a group. It is used instead of the selection
     * flags when that device is outside the selection.
     */
    private boolean deviceHasGroup = false;
    private boolean hasSelection = false;
    /**
     * Ids of groups the selection touches, either selected directly or holding a selected device.
     * Insertion order is kept, and this set is what the expand and collapse actions for the
     * selected groups receive.
     */
    private Set<GroupIdentifier> selectedGroupIds = new LinkedHashSet<GroupIdentifier>();

    private final ClientServices services;

    /**
     * Create a group management context-sensitive menu for the selected items.
     *
     * @param parent
     *            The parent Container
     * @param controllers
     *            For passing to commands
     * @param selectedVertices
     *            the selected vertices
     * @param showGroupExpansion
     *            true if the class should display group expansion/collapsing menu items, false otherwise.
     * @param services
     *            Client services
     */
    public GroupManagementMenuBuilder(Container parent, ObjectWrapper<Controllers> controllers, Set<Object> selectedVertices,
                                      boolean showGroupExpansion, ClientServices services) {
        // The parent container is not checked and is later passed as is to UiUtils.getParentWindow
        // and the edit-all action.
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(selectedVertices);
        ValidationUtils.checkNull(services);

        this.parent = parent;
        this.controllers = controllers;
        this.groupService = services.getGroupService();
        this.showGroupExpansion = showGroupExpansion;
        // The caller's set is stored by reference, so this builder and the caller see each other's
        // later changes to it.
        this.selectedVertices = selectedVertices;
        this.services = services;
    }

    /**
     * Create a group management context-sensitive menu for a right-clicked item.
     *
     * @param parent
     *            The parent Container
     * @param controllers
     *            For passing to commands
     * @param selectedVertices
     *            the selected vertices
     * @param rightClickedObject
     *            the object on which the right mouse button was clicked
     * @param showGroupExpansion
     *            true if the class should display group expansion/collapsing menu items, false otherwise.
     * @param services
     *            Client services
     */
    public GroupManagementMenuBuilder(Container parent, ObjectWrapper<Controllers> controllers, Set<Object> selectedVertices,
                                      Object rightClickedObject, boolean showGroupExpansion, ClientServices services) {
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(selectedVertices);
        ValidationUtils.checkNull(rightClickedObject);
        ValidationUtils.checkNull(services);

        this.parent = parent;
        this.controllers = controllers;
        this.groupService = services.getGroupService();

        // A device right-click records whether the device is in a group and, if so, an editable
        // copy of that group for the Edit item.
        if (rightClickedObject instanceof DeviceSerial) {
            this.deviceSerial = (DeviceSerial) rightClickedObject;
            rightClickedOnDevice = true;
            if (groupService.hasGroupWithMember(deviceSerial)) {
                deviceHasGroup = true;
                Group2 immutableGroup = groupService.getGroupWithMember(deviceSerial);
                // If getGroupWithMember returns null here, group stays null even though
                // deviceHasGroup is true.
                group = immutableGroup != null ? Group2.Builder.toBuilder(immutableGroup) : null;
            } else {
                deviceHasGroup = false;
            }
        } else if (rightClickedObject instanceof TopologyGroup) {
            // A group right-click counts only when the service still resolves the group id;
            // otherwise rightClickedOnGroup stays false and no Delete or Refresh item is added.
            TopologyGroup topologyGroup = (TopologyGroup) rightClickedObject;
            GroupIdentifier groupId = topologyGroup.getId();
            Group2 immutableGroup = groupService.getGroup(groupId);
            group = immutableGroup != null ? Group2.Builder.toBuilder(immutableGroup) : null;
            if (null != this.group) {
                rightClickedOnGroup = true;
            }
        }

        this.showGroupExpansion = showGroupExpansion;
        if (selectedVertices.contains(rightClickedObject)) {
            objectInSelection = true;
        } else {
            objectInSelection = false;
        }

        // Example: devices A and B are selected and the user right-clicks C. C is not in the set,
        // so the menu acts on {C} alone; right-clicking A instead keeps {A, B}.
        if (objectInSelection) {
            this.selectedVertices = selectedVertices;
        } else {
            // Adds to this builder's own initially empty set, not the caller's, so the caller's
            // selection is left unchanged.
            this.selectedVertices.add(rightClickedObject);
        }

        this.services = services;
    }

    /**
     * Creates the JMenu containing the Group Management stuff.
     *
     * @return A JMenu object.
     */
    public JMenu createGroupManagementMenu() {
        // Must run first, because every item factory below reads the flags and group ids it fills.
        // The flags are only ever raised, never cleared, and the id set only grows, so a second
        // call on the same builder keeps what the first found.
        analyzeSelection();
        JMenu menu = new JMenu("Group Management");
        menu.add(createAddToNewGroupMenuItem());
        menu.add(createAddToExistingGroupMenu());
        menu.add(createRemoveFromGroupMenuItem());
        menu.addSeparator();

        // Expand and collapse items for the selected groups appear only when the caller asked for
        // them; the Edit item is always added.
        if (showGroupExpansion) {
            menu.add(createExpandSelectedGroupsMenuItem());
            menu.add(createCollapseSelectedGroupsMenuItem());
            menu.add(createPersistentExpandSelectedGroupsMenuItem());
            menu.add(createPersistentCollapseSelectedGroupsMenuItem());
        }

        menu.add(createEditThisGroupMenuItem());

        // If the user right-clicked on a valid group, add options to delete and refresh that group.
        if (this.rightClickedOnGroup) {
            menu.add(createRemoveThisGroupMenuItem());
            // Refresh is built from the clicked group's id; rightClickedOnGroup is only set once
            // the constructor has resolved that group.
            JMenuItem refreshItem = new JMenuItem(new RefreshGroupDevicesAction(group.getId(), groupService, services.getClientActions()));
            menu.add(refreshItem);
        }

        menu.addSeparator();

        if (showGroupExpansion) {
            menu.add(createExpandAllGroupsMenuItem());
            menu.add(createCollapseAllGroupsMenuItem());
            menu.add(createPersistentExpandAllGroupsMenuItem());
            menu.add(createPersistentCollapseAllGroupsMenuItem());
        }

        menu.add(createEditAllGroupsMenuItem());
        menu.addSeparator();
        menu.add(createSetAutoCollapseMenuItem());
        menu.add(createResetAutoCollapseMenuItem());

        menu.addSeparator();
        menu.add(createDisplayCollapsedGroupsAsFixedSizeMenuItem());

        // The submenu itself is always enabled, even when every item inside it is disabled.
        menu.setEnabled(true);

        return menu;
    }

    /**
     * Called only for a right-clicked group, so group holds that group. The fixed text replaces
     * any name the action gives the item.
     */
    private JMenuItem createRemoveThisGroupMenuItem() {
        JMenuItem item = new JMenuItem(new DeleteGroupButtonAction(UiUtils.getParentWindow(parent), groupService, this.group.getId()));
        item.setText("Delete");

        return item;
    }

    /**
     * Categorize the selection based on a number of attributes.
     */
    private void analyzeSelection() {
        // Counts devices in the loop; groups are counted afterwards from selectedGroupIds, so a
        // group reached through several devices is counted once.
        int deviceCount = 0;
        hasSelection = !selectedVertices.isEmpty();
        for (Object object : selectedVertices) {
            // The ids collected so far are copied on each pass. The inner loops can then add to
            // selectedGroupIds without iterating the same set they change, which would throw
            // ConcurrentModificationException.
            List<GroupIdentifier> copyOfSelectedGroupIds = new ArrayList<GroupIdentifier>(selectedGroupIds);
            if (object instanceof DeviceSerial) {
                selectionHasDevices = true;
                deviceCount++;
                DeviceSerial device = (DeviceSerial) object;
                // A selected device in a group marks the selection as having groups and
                // contributes that group's id, even when no group vertex is selected.
                if (groupService.hasGroupWithMember(device)) {
                    selectionHasGroups = true;
                    GroupIdentifier groupIdContainingDevice = groupService.getGroupIdWithMember(device);
                    if (selectedGroupIds.isEmpty()) {
                        selectedGroupIds.add(groupIdContainingDevice);
                        if (groupService.isCollapsed(groupIdContainingDevice)) {
                            selectionHasCollapsedGroups = true;
                        } else {
                            selectionHasExpandedGroups = true;
                        }
                    } else {
                        for (GroupIdentifier groupIdCopy : copyOfSelectedGroupIds) {
                            // The id is offered once for each already collected id it differs
                            // from. Because selectedGroupIds is a set, it keeps a single copy.
                            if (groupIdCopy != groupIdContainingDevice) {
                                selectedGroupIds.add(groupIdContainingDevice);
                                if (groupService.isCollapsed(groupIdContainingDevice)) {
                                    selectionHasCollapsedGroups = true;
                                } else {
                                    selectionHasExpandedGroups = true;
                                }
                            }
                        }
                    }
                }
            } else if (object instanceof TopologyGroup) {
                TopologyGroup topologyGroup = (TopologyGroup) object;
                selectionHasGroups = true;
                GroupIdentifier selectedGroupId = topologyGroup.getId();
                // A selected group vertex is handled like a grouped device: the first id goes in
                // directly, and later ones go through the same comparison against the snapshot.
                if (selectedGroupIds.isEmpty()) {
                    selectedGroupIds.add(selectedGroupId);
                    if (groupService.isCollapsed(selectedGroupId)) {
                        selectionHasCollapsedGroups = true;
                    } else {
                        selectionHasExpandedGroups = true;
                    }
                } else {
                    for (GroupIdentifier groupIdCopy : copyOfSelectedGroupIds) {
                        if (groupIdCopy != selectedGroupId) {
                            selectedGroupIds.add(selectedGroupId);
                            if (groupService.isCollapsed(selectedGroupId)) {
                                selectionHasCollapsedGroups = true;
                            } else {
                                selectionHasExpandedGroups = true;
                            }
                        }
                    }
                }
            }
        }

        // Example: device A (in collapsed group G1), group vertex G2 (expanded) and device B (no
        // group) give deviceCount 2, so multiple devices. selectedGroupIds becomes {G1, G2}, so
        // groupCount is 2 below, with one collapsed and one expanded.
        if (deviceCount > 1) {
            selectionHasSingleDevice = false;
            selectionHasMultipleDevices = true;
        } else if (deviceCount == 1) {
            selectionHasSingleDevice = true;
            selectionHasMultipleDevices = false;
        } else {
            selectionHasSingleDevice = false;
            selectionHasMultipleDevices = false;
        }

        // Collapsed and expanded counts are recomputed from the service for the collected ids,
        // separately from the flags set in the loop above.
        int groupCount = selectedGroupIds.size();
        int collapsedGroupCount = 0;
        int expandedGroupCount = 0;

        for (GroupIdentifier groupId : selectedGroupIds) {
            if (groupService.isCollapsed(groupId)) {
                collapsedGroupCount++;
            } else {
                expandedGroupCount++;
            }
            // Raised once any selected group, collapsed or expanded, has a non-persistent state.
            selectionHasNonPersistentCollapsedSettings = selectionHasNonPersistentCollapsedSettings
                    || (!groupService.isGroupCollapsedStatePersistent(groupId));
        }

        // With more than one group, group keeps whatever the constructor set.
        if (groupCount > 1) {
            selectionHasSingleGroup = false;
            selectionHasMultipleGroups = true;
        } else if (groupCount == 1) {
            // With exactly one group, group is reloaded from the service, replacing any group set
            // by the constructor. selectionHasSingleGroup then also requires that this lookup
            // succeeded.
            GroupIdentifier groupId = selectedGroupIds.iterator().next();
            Group2 immutableGroup = groupService.getGroup(groupId);
            group = immutableGroup != null ? Group2.Builder.toBuilder(immutableGroup) : null;
            selectionHasSingleGroup = group != null;
            selectionHasMultipleGroups = false;
        } else {
            selectionHasSingleGroup = false;
            selectionHasMultipleGroups = false;
        }

        if (collapsedGroupCount > 1) {
            selectionHasMultipleCollapsedGroups = true;
        }

        if (expandedGroupCount > 1) {
            selectionHasMultipleExpandedGroups = true;
        }
    }

    /**
     * Labels follow what was clicked. A right-clicked device outside the selection is "This
     * Device", a selection is named by its device count, and with no devices the item is disabled.
     * The action gets selectedVertices, so it works on the objects the label describes.
     */
    private JMenuItem createAddToNewGroupMenuItem() {
        final SdfConfigManager configManager = services.getSdfConfigManager();
        final HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        final ClientActions clientActions = services.getClientActions();
        final ClientPreferences clientPreferences = services.getClientPreferences();

        JMenuItem menuItem = new JMenuItem();
        menuItem.setAction(new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions, clientPreferences, groupService,
                services.getCurrentUserManager(), selectedVertices));

        if (rightClickedOnDevice) {
            if (objectInSelection) {
                // When the right-clicked device is in the selection, the count covers the whole
                // selection; for example, three selected devices give "Devices".
                if (selectionHasMultipleDevices) {
                    menuItem.setText("Add Selected Devices to New");
                } else {
                    menuItem.setText("Add Selected Device to New");
                }
            } else {
                menuItem.setText("Add This Device to New");
            }
        } else {
            if (selectionHasDevices) {
                if (selectionHasMultipleDevices) {
                    menuItem.setText("Add Selected Devices to New");
                } else {
                    menuItem.setText("Add Selected Device to New");
                }
            } else {
                menuItem.setText("Add to New");
                menuItem.setEnabled(false);
            }
        }

        return menuItem;
    }

    /**
     * Builds a submenu with one entry per existing group, each wired to add the selection to that
     * group. It is disabled when there are no devices; when enabled with no groups, it shows one
     * disabled "(none)" entry.
     */
    private JMenu createAddToExistingGroupMenu() {
        JMenu menu = new JMenu();

        if (rightClickedOnDevice) {
            if (objectInSelection) {
                if (selectionHasMultipleDevices) {
                    menu.setText("Add Selected Devices to Existing");
                } else {
                    menu.setText("Add Selected Device to Existing");
                }
            } else {
                menu.setText("Add This Device to Existing");
            }
        } else {
            if (selectionHasDevices) {
                if (selectionHasMultipleDevices) {
                    menu.setText("Add Selected Devices to Existing");
                } else {
                    menu.setText("Add Selected Device to Existing");
                }
            } else {
                menu.setText("Add to Existing");
                menu.setEnabled(false);
            }
        }

        // Group entries are built only for an enabled menu, so a disabled menu has no children.
        if (menu.isEnabled()) {
            if (!groupService.hasGroups()) {
                JMenuItem noExistingGroupsItem = new JMenuItem("(none)");
                noExistingGroupsItem.setEnabled(false);
                menu.add(noExistingGroupsItem);
            } else {
                // Sorting a new list by Group2's natural ordering leaves the list from
                // getGroupList in its own order.
                List<Group2> groupList = new ArrayList<Group2>(groupService.getGroupList());
                Collections.sort(groupList);
                for (Group2 group : groupList) {
                    JMenuItem groupMenuItem = new JMenuItem();
                    groupMenuItem.setAction(new AddToExistingGroupAction(UiUtils.getParentWindow(parent), groupService, selectedVertices,
                            group.getId()));
                    // Set after the action, so the group's name replaces any name the action
                    // supplies.
                    groupMenuItem.setText(group.getName());
                    menu.add(groupMenuItem);
                }
            }
        }

        return menu;
    }

    /**
     * Enabled only when the selection has a group. For a right-clicked device outside the
     * selection, deviceHasGroup decides; otherwise selectionHasGroups does, which a selected group
     * vertex also raises. With no devices at all, the item is disabled.
     */
    private JMenuItem createRemoveFromGroupMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        menuItem.setAction(new RemoveMembersFromGroupsAction(UiUtils.getParentWindow(parent), groupService,
                this.selectedVertices));
        if (rightClickedOnDevice) {
            // Default text for the "This Device" case, overwritten below when the device is part
            // of the selection.
            menuItem.setText("Remove This Device From Group");
            if (objectInSelection) {
                if (selectionHasMultipleDevices) {
                    if (!selectionHasGroups) {
                        menuItem.setEnabled(false);
                    }
                    menuItem.setText("Remove Selected Devices From Group");
                } else {
                    if (!selectionHasGroups) {
                        menuItem.setEnabled(false);
                    }
                    menuItem.setText("Remove Selected Device From Group");
                }
            } else {
                if (!deviceHasGroup) {
                    menuItem.setEnabled(false);
                }
            }
        } else {
            if (selectionHasDevices) {
                if (selectionHasMultipleDevices) {
                    menuItem.setText("Remove Selected Devices From Group");
                } else {
                    menuItem.setText("Remove Selected Device From Group");
                }
                if (!selectionHasGroups) {
                    menuItem.setEnabled(false);
                }
            } else {
                menuItem.setText("Remove Selected Devices From Group");
                menuItem.setEnabled(false);
            }
        }

        return menuItem;
    }

    /**
     * Non-persistent collapse of selectedGroupIds, enabled only when at least one of those groups
     * is expanded.
     */
    private JMenuItem createCollapseSelectedGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = false;
        menuItem.setAction(new CollapseGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, selectedGroupIds));

        if (!selectionHasGroups) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(selectionHasExpandedGroups);
        }
        return menuItem;
    }

    /**
     * Example: two selected groups, both collapsed, one with a non-persistent state. No group is
     * expanded, but collapsed plus non-persistent enables the item; if both states were
     * persistent, it would be disabled.
     */
    private JMenuItem createPersistentCollapseSelectedGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = true;
        menuItem.setAction(new CollapseGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, selectedGroupIds));

        if (!selectionHasGroups) {
            menuItem.setEnabled(false);
        } else {
            boolean enabled = selectionHasExpandedGroups
                    || (selectionHasCollapsedGroups && selectionHasNonPersistentCollapsedSettings);
            menuItem.setEnabled(enabled);
        }
        return menuItem;
    }

    /**
     * Counterpart of the collapse item: enabled only when at least one selected group is
     * collapsed.
     */
    private JMenuItem createExpandSelectedGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = false;
        menuItem.setAction(new ExpandGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, selectedGroupIds));

        if (!selectionHasGroups) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(selectionHasCollapsedGroups);
        }
        return menuItem;
    }

    /**
     * Enabled for any collapsed group, or for expanded groups when the non-persistent flag is up.
     * That flag is raised by any selected group, not only an expanded one.
     */
    private JMenuItem createPersistentExpandSelectedGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = true;
        menuItem.setAction(new ExpandGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, selectedGroupIds));

        if (!selectionHasGroups) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(selectionHasCollapsedGroups
                    || (selectionHasExpandedGroups && selectionHasNonPersistentCollapsedSettings));
        }
        return menuItem;
    }

    /**
     * The action is given group as left by the constructor and analyzeSelection. Edit therefore
     * opens the dialog for the clicked group, the clicked device's group, or the single group the
     * selection touches; other cases leave the item disabled and without an action.
     */
    private JMenuItem createEditThisGroupMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        final SdfConfigManager configManager = services.getSdfConfigManager();
        final HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        final ClientActions clientActions = services.getClientActions();
        final ClientPreferences clientPreferences = services.getClientPreferences();

        if (rightClickedOnGroup) {

            menuItem.setAction(new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions, clientPreferences, groupService,
                    services.getCurrentUserManager(), group));
        } else {
            if (rightClickedOnDevice) {
                if (deviceHasGroup) {
                    menuItem.setAction(new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions, clientPreferences, groupService,
                            services.getCurrentUserManager(), group));
                } else {
                    menuItem.setEnabled(false);
                }
            } else {
                if (selectionHasSingleGroup && group != null) {
                    menuItem.setAction(new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions, clientPreferences, groupService,
                            services.getCurrentUserManager(), group));
                    menuItem.setEnabled(true);
                } else if (selectionHasMultipleGroups) {
                    // Multiple groups, no groups, and a single id the service could not resolve
                    // all end disabled.
                    menuItem.setEnabled(false);
                } else if (!selectionHasGroups) {
                    menuItem.setEnabled(false);
                } else {
                    menuItem.setEnabled(false);
                }
            }
        }
        // Set last, so every branch, with or without an action, shows the same label.
        menuItem.setText("Edit");
        return menuItem;
    }

    /**
     * Passes an empty id list instead of selectedGroupIds and is always enabled, so it does not
     * depend on the selection. The other three "all" items differ from it only in persistence and
     * direction.
     */
    private JMenuItem createExpandAllGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = false;
        List<GroupIdentifier> emptyGroups = Collections.emptyList();
        menuItem.setAction(new ExpandGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, emptyGroups));
        boolean enable = true;
        menuItem.setEnabled(enable);

        return menuItem;
    }

    private JMenuItem createPersistentExpandAllGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = true;
        List<GroupIdentifier> emptyGroups = Collections.emptyList();
        menuItem.setAction(new ExpandGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, emptyGroups));
        boolean enable = true;
        menuItem.setEnabled(enable);

        return menuItem;
    }

    /**
     * Collapse counterpart, again with no group ids and always enabled.
     */
    private JMenuItem createCollapseAllGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = false;
        List<GroupIdentifier> emptyGroups = Collections.emptyList();
        menuItem.setAction(new CollapseGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, emptyGroups));
        boolean enable = true;
        menuItem.setEnabled(enable);

        return menuItem;
    }

    private JMenuItem createPersistentCollapseAllGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        boolean isPersistent = true;
        List<GroupIdentifier> emptyGroups = Collections.emptyList();
        menuItem.setAction(new CollapseGroupsAction(UiUtils.getParentWindow(parent), isPersistent, groupService, emptyGroups));
        boolean enable = true;
        menuItem.setEnabled(enable);

        return menuItem;
    }

    /**
     * Always enabled; its action gets the raw parent container and all services rather than the
     * selection.
     */
    private JMenuItem createEditAllGroupsMenuItem() {
        JMenuItem menuItem = new JMenuItem();
        menuItem.setAction(new OpenEditAllGroupsDialogAction(parent, services));

        return menuItem;
    }


    /**
     * The controller is fetched from the shared wrapper on each click, not while building, so the
     * click uses whichever controller is registered then. The cast throws ClassCastException if
     * that entry is another type.
     */
    private JMenuItem createSetAutoCollapseMenuItem() {
        JMenuItem menuItem = new JMenuItem("Set Auto-Collapse/Expand Groups at This Zoom Level");

        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SystemTopologyController systemTopologyController = (SystemTopologyController) GroupManagementMenuBuilder.this.controllers.get(
                        Controllers.COMMON_SYSTEM_TOPOLOGY);
                systemTopologyController.setGroupAutoCollapseThreshold();
            }
        });

        return menuItem;
    }

    /**
     * Same lookup as the set item, but it calls the reset method instead.
     */
    private JMenuItem createResetAutoCollapseMenuItem() {
        JMenuItem menuItem = new JMenuItem("Reset Auto-Collapse/Expand Zoom Level");

        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SystemTopologyController systemTopologyController = (SystemTopologyController) GroupManagementMenuBuilder.this.controllers.get(
                        Controllers.COMMON_SYSTEM_TOPOLOGY);
                systemTopologyController.resetGroupAutoCollapseThreshold();
            }
        });

        return menuItem;
    }

    /**
     * The tick starts from the "useFixedSizeCollapsedGroups" preference as read when the menu is
     * built.
     */
    private JCheckBoxMenuItem createDisplayCollapsedGroupsAsFixedSizeMenuItem() {
        final ClientPreferences clientPreferences = services.getClientPreferences();
        boolean usedFixedSizeCollapsedGroups = clientPreferences
                .getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
        Action menuItemAction = new ActionBean().setName(MenuStrings.Groups.USE_FIXED_SIZE_COLLAPSED_GROUPS).setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Flips the stored value rather than reading the check box, then writes it back
                // and makes the tick match, so the preference decides the state.
                boolean usedFixedSizeCollapsedGroups = !clientPreferences
                        .getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
                clientPreferences
                        .putGeneralBooleanPreference("useFixedSizeCollapsedGroups", usedFixedSizeCollapsedGroups);
                menuItem.setSelected(usedFixedSizeCollapsedGroups);
            }
        });
        menuItem.setAction(menuItemAction);
        // Applied after setAction, so the stored preference decides the initial tick.
        menuItem.setSelected(usedFixedSizeCollapsedGroups);
        return menuItem;
    }
}
