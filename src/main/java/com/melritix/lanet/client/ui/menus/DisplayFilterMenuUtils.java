/*
 * Builds the right-click context menus for flows, interfaces, end points and subnets in the
 * NetFlow views, returning each menu as a list of top-level Swing entries for the caller to
 * insert. Every builder reads the view's settings to find the selected display filter and asks the
 * display filter manager whether it is editable. That answer enables or disables the "Add to
 * Current Display Filter" branch. Each leaf item gets a freshly built action listener from the
 * filter action classes, configured by flags, so the menu does nothing until clicked. Device
 * builders use the caller's view id and controller, system builders use the SYSTEM view id, and
 * most end with the shared "No Display Filter" item.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateEndPointFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateFlowFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateInterfaceFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateMergedFlowFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.SystemCreateEndPointFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.SystemCreateFlowFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.SystemCreateInterfaceFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.SystemCreateMergedFlowFilterAction;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.SystemCreateSubnetFilterAction;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.topology.vertex.InterfaceType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Holds only static factory methods. Callers get new, unattached menu objects on every call, so
 * one list can be placed into exactly one popup; the returned JMenu entries are JMenuItem
 * subclasses, which is why a single List<JMenuItem> can hold both submenus and plain items.
 */
public class DisplayFilterMenuUtils {

    /**
     * Private so the class cannot be instantiated; all access goes through the static builders.
     */
    private DisplayFilterMenuUtils() {
    }

    /**
     * Builds the menu for one flow in a device view as three top-level entries in this order:
     * "Create Display Filter" (Show and Hide submenus, five items each), "Add to Current Display
     * Filter" (a Hide submenu of five items) and "No Display Filter". That makes fifteen listeners
     * of DeviceCreateFlowFilterAction, each bound to the same flowId and differing only in its
     * flags and criteria set.
     */
    public static List<JMenuItem> getDeviceRightClickFlowFilterMenuItems(Window parent, ClientServices clientServices, NFController controller,
                                                                         NFViewId viewId, UUID flowId) {
        // Only the three collaborators are passed to ValidationUtils.checkNull; parent and flowId
        // go straight into the listeners without that check.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);

        // The settings for this view supply the UUID of the display filter currently selected in
        // it, which is the input to the editability test below.
        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        // Evaluated once while the menu is built, so the enabled state of the "Add" branch
        // reflects the filter selected at that moment; if the selection changes while the popup is
        // open, the menu is not updated.
        boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

        List<JMenuItem> menuItemList = new ArrayList<>();

        // Outer menu groups the entries that start a new filter; its items pass false as the fifth
        // action argument, in contrast to the "Add" items further down, which pass true.
        JMenu createDisplayFilter = new JMenu("Create Display Filter");
        JMenu show = new JMenu("Show");
        JMenuItem thisFlow = new JMenuItem("Only This Flow");
        // "Only This Flow" matches on all three criteria (DSCP, IP and protocol/application) and
        // is the only Show item whose eighth argument is true; the other non-custom items pass
        // false together with a one-criterion set.
        Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // Argument pattern shared by every device flow listener here: parent window, services,
        // controller, view, add-to-current flag, SHOW or HIDE, the flow, the "this flow only"
        // flag, the criteria set, and a final flag that is true only on the "Custom..." items.
        thisFlow.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, flowId, true, filterOnSet, false));
        JMenuItem sameProtocolPort = new JMenuItem("Flows with the Same Protocol/Port");
        // EnumSet.of returns a new set on every call, so reassigning the local variable leaves the
        // set already handed to the previous listener untouched; each listener keeps its own
        // criteria instance.
        filterOnSet = EnumSet.of(FilterOn.PROTOCOL_APPLICATION);
        sameProtocolPort.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, false));
        JMenuItem sameIps = new JMenuItem("Flows with the Same Src or Dst IP");
        filterOnSet = EnumSet.of(FilterOn.IP);
        sameIps.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, false));
        JMenuItem sameDscp = new JMenuItem("Flows with the Same DSCP");
        filterOnSet = EnumSet.of(FilterOn.DSCP);
        sameDscp.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, false));
        // "Custom..." starts from all three criteria, like "Only This Flow", but passes false for
        // the single-flow flag and true for the last argument; those two flags are the only
        // difference between the pair.
        JMenuItem similarFlows = new JMenuItem("Custom...");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // The last argument set to true appears on exactly one item per submenu, the "Custom..."
        // entry.
        similarFlows.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, true));

        show.add(thisFlow);
        show.add(sameProtocolPort);
        show.add(sameIps);
        show.add(sameDscp);
        show.add(similarFlows);

        // The Hide submenu repeats the Show items one for one with the same criteria and flags,
        // changing only the entry action to FilterEntryAction.HIDE; keep the two lists aligned
        // when adding an item.
        JMenu hide = new JMenu("Hide");
        JMenuItem thisFlow2 = new JMenuItem("Only This Flow");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // Same configuration as the Show "Only This Flow" listener except for HIDE.
        thisFlow2.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, flowId, true, filterOnSet, false));
        JMenuItem sameProtocolPort2 = new JMenuItem("Flows with the Same Protocol/Port");
        filterOnSet = EnumSet.of(FilterOn.PROTOCOL_APPLICATION);
        sameProtocolPort2.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameIps2 = new JMenuItem("Flows with the Same Src or Dst IP");
        filterOnSet = EnumSet.of(FilterOn.IP);
        sameIps2.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameDscp2 = new JMenuItem("Flows with the Same DSCP");
        filterOnSet = EnumSet.of(FilterOn.DSCP);
        sameDscp2.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem similarFlows2 = new JMenuItem("Custom...");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        similarFlows2.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, true));

        hide.add(thisFlow2);
        hide.add(sameProtocolPort2);
        hide.add(sameIps2);
        hide.add(sameDscp2);
        hide.add(similarFlows2);

        // Show is added before Hide, which fixes their order in the popup.
        createDisplayFilter.add(show);
        createDisplayFilter.add(hide);
        menuItemList.add(createDisplayFilter);

        // Offers only a Hide submenu: there is no Show branch for adding to the current filter in
        // any builder of this class. The whole submenu is disabled when the selected filter is not
        // editable, which greys out all five items at once.
        JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
        addToDisplayFilter.setEnabled(isFilterEditable);
        JMenu hide2 = new JMenu("Hide");
        JMenuItem thisFlow3 = new JMenuItem("Only This Flow");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // The fifth argument true is the only difference between these listeners and the Hide
        // listeners under "Create Display Filter".
        thisFlow3.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, flowId, true, filterOnSet, false));
        JMenuItem sameProtocolPort3 = new JMenuItem("Flows with the Same Protocol/Port");
        filterOnSet = EnumSet.of(FilterOn.PROTOCOL_APPLICATION);
        sameProtocolPort3.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameIps3 = new JMenuItem("Flows with the Same Src or Dst IP");
        filterOnSet = EnumSet.of(FilterOn.IP);
        sameIps3.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameDscp3 = new JMenuItem("Flows with the Same DSCP");
        filterOnSet = EnumSet.of(FilterOn.DSCP);
        sameDscp3.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem similarFlows3 = new JMenuItem("Custom...");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // Custom variant of the add-to-current hide branch: add flag true, single-flow flag false,
        // all three criteria, last flag true.
        similarFlows3.addActionListener(new DeviceCreateFlowFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, true));

        hide2.add(thisFlow3);
        hide2.add(sameProtocolPort3);
        hide2.add(sameIps3);
        hide2.add(sameDscp3);
        hide2.add(similarFlows3);
        addToDisplayFilter.add(hide2);

        // Added after "Create Display Filter", so the "Add" submenu sits second in the returned
        // list.
        menuItemList.add(addToDisplayFilter);

        // Always appended last here, so this builder returns three entries whatever the flow id
        // is.
        menuItemList.add(getNoDisplayFilterMenuItem(clientServices, viewId));

        return menuItemList;
    }

    /**
     * Builds the interface menu for a device view. When the interface qualifies, the list has
     * "Create Display Filter" (Show and Hide, three items each), "Add to Current Display Filter"
     * (Hide, three items) and "No Display Filter"; otherwise it contains only "No Display Filter".
     */
    public static List<JMenuItem> getDeviceRightClickInterfaceFilterMenuItems(Window parent, ClientServices clientServices, NFController controller,
                                                                              NFViewId viewId, InterfaceId interfaceId) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        // Unlike the flow builder, the interface id is checked here because its name and type are
        // read before any listener is built.
        ValidationUtils.checkNull(interfaceId);

        List<JMenuItem> menuItemList = new ArrayList<>();

        // Starts true and is cleared only for an AggregateInterfaceId that reports itself as
        // aggregate or whose type is NON_INTERFACE_VLAN; any other InterfaceId implementation
        // keeps the default of true.
        boolean hasInterfaceIndex = true;
        if (interfaceId instanceof AggregateInterfaceId) {
            AggregateInterfaceId aggregateInterface = (AggregateInterfaceId) interfaceId;
            // Example: an AggregateInterfaceId with isAggregateInterface() true, or one of type
            // NON_INTERFACE_VLAN, sets the flag to false, so the block below is skipped and the
            // returned list holds the single "No Display Filter" item.
            if (aggregateInterface.isAggregateInterface() || aggregateInterface.getType() == InterfaceType.NON_INTERFACE_VLAN) {
                hasInterfaceIndex = false;
            }
        }

        // The constant is on the left of equals, so a null interface name does not throw here; an
        // interface named exactly "Other" gets no filter entries, the same outcome as a cleared
        // index flag.
        if (!"Other".equals(interfaceId.getInterfaceName()) && hasInterfaceIndex) {
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            // Looked up only inside the guarded block, so interfaces that get no filter entries
            // never query the view settings or the filter manager here.
            boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

            JMenu createDisplayFilter = new JMenu("Create Display Filter");
            JMenu show = new JMenu("Show");
            // The inbound item has no "Null0" check and stays enabled for every interface that
            // passes the guard above.
            JMenuItem flowsEntering = new JMenuItem("Flows Inbound To This Interface");
            flowsEntering.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, interfaceId, NFFlowInterface.INPUT, false));
            JMenuItem flowsLeaving = new JMenuItem("Flows Outbound From This Interface");
            // Outbound filtering is disabled when the interface name equals "Null0"; the item is
            // still created and still gets its listener, only its enabled state changes. Unlike
            // the guard above, this call dereferences the name directly.
            flowsLeaving.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));
            flowsLeaving.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, interfaceId, NFFlowInterface.OUTPUT, false));
            // INPUT_OR_OUTPUT selects both directions; it follows the same "Null0" rule as the
            // outbound item because it includes the outbound side.
            JMenuItem flowsEnteringAndLeaving = new JMenuItem("Flows Inbound and Outbound From This Interface");
            flowsEnteringAndLeaving.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, interfaceId, NFFlowInterface.INPUT_OR_OUTPUT, false));
            flowsEnteringAndLeaving.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));

            show.add(flowsEntering);
            show.add(flowsLeaving);
            show.add(flowsEnteringAndLeaving);

            createDisplayFilter.add(show);

            // Hide mirrors Show exactly: same three directions and same "Null0" enablement, with
            // FilterEntryAction.HIDE.
            JMenu hide = new JMenu("Hide");
            JMenuItem flowsEntering2 = new JMenuItem("Flows Inbound To This Interface");
            flowsEntering2.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT, false));
            JMenuItem flowsLeaving2 = new JMenuItem("Flows Outbound From This Interface");
            flowsLeaving2.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));
            flowsLeaving2.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.OUTPUT, false));
            JMenuItem flowsEnteringAndLeaving2 = new JMenuItem("Flows Inbound and Outbound From This Interface");
            flowsEnteringAndLeaving2.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT_OR_OUTPUT, false));
            flowsEnteringAndLeaving2.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));

            hide.add(flowsEntering2);
            hide.add(flowsLeaving2);
            hide.add(flowsEnteringAndLeaving2);

            createDisplayFilter.add(hide);
            menuItemList.add(createDisplayFilter);

            // Disabled as a whole when the selected filter cannot be edited; inside it, the
            // outbound and combined items are additionally disabled for "Null0", so both
            // conditions must hold for those to be clickable.
            JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
            addToDisplayFilter.setEnabled(isFilterEditable);
            JMenu hide2 = new JMenu("Hide");
            JMenuItem flowsEntering3 = new JMenuItem("Flows Inbound To This Interface");
            // Fifth argument true marks these three listeners as additions to the current filter
            // rather than new filters.
            flowsEntering3.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT, false));
            JMenuItem flowsLeaving3 = new JMenuItem("Flows Outbound From This Interface");
            flowsLeaving3.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));
            flowsLeaving3.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.OUTPUT, false));
            JMenuItem flowsEnteringAndLeaving3 = new JMenuItem("Flows Inbound and Outbound From This Interface");
            flowsEnteringAndLeaving3.addActionListener(new DeviceCreateInterfaceFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT_OR_OUTPUT, false));
            flowsEnteringAndLeaving3.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));

            hide2.add(flowsEntering3);
            hide2.add(flowsLeaving3);
            hide2.add(flowsEnteringAndLeaving3);

            addToDisplayFilter.add(hide2);

            menuItemList.add(addToDisplayFilter);
        }

        // Appended outside the guard, so even an interface that gets no filter entries still
        // offers a way to clear display filtering.
        menuItemList.add(getNoDisplayFilterMenuItem(clientServices, viewId));

        return menuItemList;
    }

    /**
     * Builds the end-point menu for a device view from the address ranges that make up the end
     * point. An empty list yields an empty list: neither the filter entries nor "No Display
     * Filter" are added, so the caller may end up with nothing to show.
     */
    public static List<JMenuItem> getDeviceRightClickEndPointFilterMenuItems(Window parent, ClientServices clientServices, NFController controller,
                                                                             NFViewId viewId, List<IpAddressRange> ipRangeList) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(ipRangeList);

        List<JMenuItem> menuItemList = new ArrayList<>();

        // Every entry, including "No Display Filter", is built only inside this branch, unlike the
        // interface builders, which append that item unconditionally.
        if (ipRangeList.size() > 0) {
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

            JMenu createDisplayFilter = new JMenu("Create Display Filter");
            JMenu show = new JMenu("Show");
            JMenuItem flowsOriginating = new JMenuItem("Flows Originating At This End Point");
            // The seventh argument pairs with the label: true on the "Originating" items and false
            // on the "Terminating" items in all three submenus; the whole range list is handed to
            // every listener.
            flowsOriginating.addActionListener(new DeviceCreateEndPointFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, true, ipRangeList, false));
            JMenuItem flowsTerminating = new JMenuItem("Flows Terminating At This End Point");
            flowsTerminating.addActionListener(new DeviceCreateEndPointFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, false, ipRangeList, false));

            show.add(flowsOriginating);
            show.add(flowsTerminating);

            // Hide repeats the two Show items with HIDE and the same originating/terminating
            // flags.
            JMenu hide = new JMenu("Hide");
            JMenuItem flowsOriginating2 = new JMenuItem("Flows Originating At This End Point");
            flowsOriginating2.addActionListener(new DeviceCreateEndPointFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, true, ipRangeList, false));
            JMenuItem flowsTerminating2 = new JMenuItem("Flows Terminating At This End Point");
            flowsTerminating2.addActionListener(new DeviceCreateEndPointFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, false, ipRangeList, false));

            hide.add(flowsOriginating2);
            hide.add(flowsTerminating2);

            createDisplayFilter.add(show);
            createDisplayFilter.add(hide);
            menuItemList.add(createDisplayFilter);

            // Two items only, both hide variants with the add-to-current flag set; disabled as a
            // group when the selected filter is not editable.
            JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
            addToDisplayFilter.setEnabled(isFilterEditable);
            JMenu hide2 = new JMenu("Hide");
            JMenuItem flowsOriginating3 = new JMenuItem("Flows Originating At This End Point");
            flowsOriginating3.addActionListener(new DeviceCreateEndPointFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, true, ipRangeList, false));
            JMenuItem flowsTerminating3 = new JMenuItem("Flows Terminating At This End Point");
            flowsTerminating3.addActionListener(new DeviceCreateEndPointFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, false, ipRangeList, false));

            hide2.add(flowsOriginating3);
            hide2.add(flowsTerminating3);

            addToDisplayFilter.add(hide2);

            menuItemList.add(addToDisplayFilter);

            // Last entry of the non-empty case, giving three top-level entries in total.
            menuItemList.add(getNoDisplayFilterMenuItem(clientServices, viewId));
        }

        return menuItemList;
    }

    /**
     * Builds the menu for a selection of flows in a device view. A single selected flow reuses the
     * one-flow menu; any other size, including an empty set, gets the merged-flow menu with
     * Show/Hide entries that cover the whole set.
     */
    public static List<JMenuItem> getDeviceRightClickFlowsFilterMenuItems(Window parent, ClientServices clientServices, NFController controller,
                                                                          NFViewId viewId, Set<UUID> entryIds) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        // Checked before the size test, so a null set never reaches the delegation branch.
        ValidationUtils.checkNull(entryIds);

        // Example: a set holding one UUID delegates with that element and returns the
        // fifteen-listener one-flow menu; a set of three UUIDs skips this and produces the
        // three-entry merged menu below.
        if (entryIds.size() == 1) {
            return getDeviceRightClickFlowFilterMenuItems(parent, clientServices, controller, viewId, entryIds.iterator().next());
        } else {
            // Reached for sizes 0 and 2 or more; the editability check is repeated here because
            // the delegated path performs its own.
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

            List<JMenuItem> menuItemList = new ArrayList<>();

            // Here "Create Display Filter" holds the two items directly rather than Show and Hide
            // submenus, as the merged action offers no per-criterion choices.
            JMenu createDisplayFilter = new JMenu("Create Display Filter");
            JMenuItem showOnlyThese = new JMenuItem("Show Only These Flows");
            // The whole id set goes to each listener, and the last argument is false on every
            // merged-flow item.
            showOnlyThese.addActionListener(new DeviceCreateMergedFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.SHOW, entryIds, false));
            JMenuItem hideOnlyThese = new JMenuItem("Hide Only These Flows");
            hideOnlyThese.addActionListener(new DeviceCreateMergedFlowFilterAction(parent, clientServices, controller, viewId, false, FilterEntryAction.HIDE, entryIds, false));

            createDisplayFilter.add(showOnlyThese);
            createDisplayFilter.add(hideOnlyThese);
            menuItemList.add(createDisplayFilter);

            // Holds only a hide item with the add flag set to true, disabled when the selected
            // filter cannot be edited.
            JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
            addToDisplayFilter.setEnabled(isFilterEditable);
            JMenuItem hideOnlyThese2 = new JMenuItem("Hide Only These Flows");
            hideOnlyThese2.addActionListener(new DeviceCreateMergedFlowFilterAction(parent, clientServices, controller, viewId, true, FilterEntryAction.HIDE, entryIds, false));

            addToDisplayFilter.add(hideOnlyThese2);

            menuItemList.add(addToDisplayFilter);
            // The merged branch always ends with the clear-filter item, giving three entries.
            menuItemList.add(getNoDisplayFilterMenuItem(clientServices, viewId));
            return menuItemList;
        }
    }

    /**
     * System-view counterpart of the device single-flow builder: same three entries and the same
     * fifteen items and flag combinations, but the view id is always the SYSTEM view and the
     * listeners are built from the services alone, without a window, controller or view id.
     */
    public static List<JMenuItem> getSystemRightClickFlowFilterMenuItems(ClientServices clientServices, NFSystemController controller, UUID flowId) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);

        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        // The SYSTEM view id is requested here and again for the "No Display Filter" item, so both
        // the editability test and the clear action refer to the system view's settings.
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));

        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

        List<JMenuItem> menuItemList = new ArrayList<>();

        JMenu createDisplayFilter = new JMenu("Create Display Filter");
        JMenu show = new JMenu("Show");
        JMenuItem thisFlow = new JMenuItem("Only This Flow");
        Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // SystemCreateFlowFilterAction takes the add flag, entry action, flow, single-flow flag,
        // criteria and custom flag in the same relative order as the device action, minus the
        // leading window, controller and view.
        thisFlow.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.SHOW, flowId, true, filterOnSet, false));
        JMenuItem sameProtocolPort = new JMenuItem("Flows with the Same Protocol/Port");
        filterOnSet = EnumSet.of(FilterOn.PROTOCOL_APPLICATION);
        sameProtocolPort.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, false));
        JMenuItem sameIps = new JMenuItem("Flows with the Same Src or Dst IP");
        filterOnSet = EnumSet.of(FilterOn.IP);
        sameIps.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, false));
        JMenuItem sameDscp = new JMenuItem("Flows with the Same DSCP");
        filterOnSet = EnumSet.of(FilterOn.DSCP);
        sameDscp.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, false));
        JMenuItem similarFlows = new JMenuItem("Custom...");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        similarFlows.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.SHOW, flowId, false, filterOnSet, true));

        show.add(thisFlow);
        show.add(sameProtocolPort);
        show.add(sameIps);
        show.add(sameDscp);
        show.add(similarFlows);

        // Mirror of the Show submenu with HIDE; criteria sets and flags match item for item.
        JMenu hide = new JMenu("Hide");
        JMenuItem thisFlow2 = new JMenuItem("Only This Flow");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        thisFlow2.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.HIDE, flowId, true, filterOnSet, false));
        JMenuItem sameProtocolPort2 = new JMenuItem("Flows with the Same Protocol/Port");
        filterOnSet = EnumSet.of(FilterOn.PROTOCOL_APPLICATION);
        sameProtocolPort2.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameIps2 = new JMenuItem("Flows with the Same Src or Dst IP");
        filterOnSet = EnumSet.of(FilterOn.IP);
        sameIps2.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameDscp2 = new JMenuItem("Flows with the Same DSCP");
        filterOnSet = EnumSet.of(FilterOn.DSCP);
        sameDscp2.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem similarFlows2 = new JMenuItem("Custom...");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        similarFlows2.addActionListener(new SystemCreateFlowFilterAction(clientServices, false, FilterEntryAction.HIDE, flowId, false, filterOnSet, true));

        hide.add(thisFlow2);
        hide.add(sameProtocolPort2);
        hide.add(sameIps2);
        hide.add(sameDscp2);
        hide.add(similarFlows2);

        createDisplayFilter.add(show);
        createDisplayFilter.add(hide);
        menuItemList.add(createDisplayFilter);

        // Disabled as a unit when the system view's selected filter is not editable.
        JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
        addToDisplayFilter.setEnabled(isFilterEditable);
        JMenu hide2 = new JMenu("Hide");
        JMenuItem thisFlow3 = new JMenuItem("Only This Flow");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // Add flag true distinguishes these listeners from the matching items under "Create
        // Display Filter".
        thisFlow3.addActionListener(new SystemCreateFlowFilterAction(clientServices, true, FilterEntryAction.HIDE, flowId, true, filterOnSet, false));
        JMenuItem sameProtocolPort3 = new JMenuItem("Flows with the Same Protocol/Port");
        filterOnSet = EnumSet.of(FilterOn.PROTOCOL_APPLICATION);
        sameProtocolPort3.addActionListener(new SystemCreateFlowFilterAction(clientServices, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameIps3 = new JMenuItem("Flows with the Same Src or Dst IP");
        filterOnSet = EnumSet.of(FilterOn.IP);
        sameIps3.addActionListener(new SystemCreateFlowFilterAction(clientServices, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem sameDscp3 = new JMenuItem("Flows with the Same DSCP");
        filterOnSet = EnumSet.of(FilterOn.DSCP);
        sameDscp3.addActionListener(new SystemCreateFlowFilterAction(clientServices, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, false));
        JMenuItem similarFlows3 = new JMenuItem("Custom...");
        filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        similarFlows3.addActionListener(new SystemCreateFlowFilterAction(clientServices, true, FilterEntryAction.HIDE, flowId, false, filterOnSet, true));

        hide2.add(thisFlow3);
        hide2.add(sameProtocolPort3);
        hide2.add(sameIps3);
        hide2.add(sameDscp3);
        hide2.add(similarFlows3);

        addToDisplayFilter.add(hide2);

        menuItemList.add(addToDisplayFilter);

        // Appended unconditionally, so the list always has three entries.
        menuItemList.add(getNoDisplayFilterMenuItem(clientServices, NFViewId.getInstance(NFViewId.Type.SYSTEM)));

        return menuItemList;
    }

    /**
     * System-view interface menu with the same eligibility rules as the device version: ineligible
     * aggregate or NON_INTERFACE_VLAN ids and the name "Other" produce a list containing only "No
     * Display Filter". The parent window is accepted but not passed to the system listeners.
     */
    public static List<JMenuItem> getSystemRightClickInterfaceFilterMenuItems(Window parent, ClientServices clientServices, NFSystemController controller,
                                                                               InterfaceId interfaceId) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(interfaceId);

        List<JMenuItem> menuItemList = new ArrayList<>();

        // Same rule as the device builder: only AggregateInterfaceId instances can clear this
        // flag.
        boolean hasInterfaceIndex = true;
        if (interfaceId instanceof AggregateInterfaceId) {
            AggregateInterfaceId aggregateInterface = (AggregateInterfaceId) interfaceId;
            if (aggregateInterface.isAggregateInterface() || aggregateInterface.getType() == InterfaceType.NON_INTERFACE_VLAN) {
                hasInterfaceIndex = false;
            }
        }

        // An interface named "Other" or lacking an index skips straight to the final clear-filter
        // item.
        if (!"Other".equals(interfaceId.getInterfaceName()) && hasInterfaceIndex) {
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            // Editability is judged against the filter selected in the system view, not any device
            // view.
            boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

            JMenu createDisplayFilter = new JMenu("Create Display Filter");
            JMenu show = new JMenu("Show");
            JMenuItem flowsEntering = new JMenuItem("Flows Inbound To This Interface");
            // System interface listeners take the services, add flag, entry action, interface and
            // direction, then false for the last argument on every item.
            flowsEntering.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, false, FilterEntryAction.SHOW, interfaceId, NFFlowInterface.INPUT, false));
            JMenuItem flowsLeaving = new JMenuItem("Flows Outbound From This Interface");
            // Same "Null0" rule as the device builder: outbound and combined directions disabled,
            // inbound left enabled.
            flowsLeaving.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));
            flowsLeaving.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, false, FilterEntryAction.SHOW, interfaceId, NFFlowInterface.OUTPUT, false));
            JMenuItem flowsEnteringAndLeaving = new JMenuItem("Flows Inbound and Outbound From This Interface");
            flowsEnteringAndLeaving.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, false, FilterEntryAction.SHOW, interfaceId, NFFlowInterface.INPUT_OR_OUTPUT, false));
            flowsEnteringAndLeaving.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));

            show.add(flowsEntering);
            show.add(flowsLeaving);
            show.add(flowsEnteringAndLeaving);

            createDisplayFilter.add(show);

            // Hide submenu mirrors Show with HIDE and identical enablement.
            JMenu hide = new JMenu("Hide");
            JMenuItem flowsEntering2 = new JMenuItem("Flows Inbound To This Interface");
            flowsEntering2.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, false, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT, false));
            JMenuItem flowsLeaving2 = new JMenuItem("Flows Outbound From This Interface");
            flowsLeaving2.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));
            flowsLeaving2.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, false, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.OUTPUT, false));
            JMenuItem flowsEnteringAndLeaving2 = new JMenuItem("Flows Inbound and Outbound From This Interface");
            flowsEnteringAndLeaving2.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, false, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT_OR_OUTPUT, false));
            flowsEnteringAndLeaving2.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));

            hide.add(flowsEntering2);
            hide.add(flowsLeaving2);
            hide.add(flowsEnteringAndLeaving2);

            createDisplayFilter.add(hide);
            menuItemList.add(createDisplayFilter);

            // The add-to-current branch has hide items only; the "Null0" rule applies inside it
            // too.
            JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
            addToDisplayFilter.setEnabled(isFilterEditable);
            JMenu hide2 = new JMenu("Hide");
            JMenuItem flowsEntering3 = new JMenuItem("Flows Inbound To This Interface");
            flowsEntering3.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, true, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT, false));
            JMenuItem flowsLeaving3 = new JMenuItem("Flows Outbound From This Interface");
            flowsLeaving3.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));
            flowsLeaving3.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, true, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.OUTPUT, false));
            JMenuItem flowsEnteringAndLeaving3 = new JMenuItem("Flows Inbound and Outbound From This Interface");
            flowsEnteringAndLeaving3.addActionListener(new SystemCreateInterfaceFilterAction(clientServices, true, FilterEntryAction.HIDE, interfaceId, NFFlowInterface.INPUT_OR_OUTPUT, false));
            flowsEnteringAndLeaving3.setEnabled(!interfaceId.getInterfaceName().equals("Null0"));

            hide2.add(flowsEntering3);
            hide2.add(flowsLeaving3);
            hide2.add(flowsEnteringAndLeaving3);
            addToDisplayFilter.add(hide2);

            menuItemList.add(addToDisplayFilter);
        }

        // Outside the guard, so this builder never returns an empty list.
        menuItemList.add(getNoDisplayFilterMenuItem(clientServices, NFViewId.getInstance(NFViewId.Type.SYSTEM)));

        return menuItemList;
    }

    /**
     * System-view end-point menu. As in the device version, an empty range list returns an empty
     * list, and a non-empty one returns three entries ending with "No Display Filter".
     */
    public static List<JMenuItem> getSystemRightClickEndPointFilterMenuItems(ClientServices clientServices, NFSystemController controller, List<IpAddressRange> ipRangeList) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(ipRangeList);

        List<JMenuItem> menuItemList = new ArrayList<>();

        // All entries, the clear item included, are built only when at least one range is present.
        if (ipRangeList.size() > 0) {
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

            JMenu createDisplayFilter = new JMenu("Create Display Filter");
            JMenu show = new JMenu("Show");
            JMenuItem flowsOriginating = new JMenuItem("Flows Originating At This End Point");
            // The fourth argument plays the originating/terminating role: true beside the
            // "Originating" labels and false beside the "Terminating" ones.
            flowsOriginating.addActionListener(new SystemCreateEndPointFilterAction(clientServices, false, FilterEntryAction.SHOW, true, ipRangeList, false));
            JMenuItem flowsTerminating = new JMenuItem("Flows Terminating At This End Point");
            flowsTerminating.addActionListener(new SystemCreateEndPointFilterAction(clientServices, false, FilterEntryAction.SHOW, false, ipRangeList, false));

            show.add(flowsOriginating);
            show.add(flowsTerminating);

            JMenu hide = new JMenu("Hide");
            JMenuItem flowsOriginating2 = new JMenuItem("Flows Originating At This End Point");
            flowsOriginating2.addActionListener(new SystemCreateEndPointFilterAction(clientServices, false, FilterEntryAction.HIDE, true, ipRangeList, false));
            JMenuItem flowsTerminating2 = new JMenuItem("Flows Terminating At This End Point");
            flowsTerminating2.addActionListener(new SystemCreateEndPointFilterAction(clientServices, false, FilterEntryAction.HIDE, false, ipRangeList, false));

            hide.add(flowsOriginating2);
            hide.add(flowsTerminating2);

            createDisplayFilter.add(show);
            createDisplayFilter.add(hide);
            menuItemList.add(createDisplayFilter);

            // Disabled when the system view's selected filter is not editable; two hide items with
            // the add flag true.
            JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
            addToDisplayFilter.setEnabled(isFilterEditable);
            JMenu hide2 = new JMenu("Hide");
            JMenuItem flowsOriginating3 = new JMenuItem("Flows Originating At This End Point");
            flowsOriginating3.addActionListener(new SystemCreateEndPointFilterAction(clientServices, true, FilterEntryAction.HIDE, true, ipRangeList, false));
            JMenuItem flowsTerminating3 = new JMenuItem("Flows Terminating At This End Point");
            flowsTerminating3.addActionListener(new SystemCreateEndPointFilterAction(clientServices, true, FilterEntryAction.HIDE, false, ipRangeList, false));

            hide2.add(flowsOriginating3);
            hide2.add(flowsTerminating3);
            addToDisplayFilter.add(hide2);

            menuItemList.add(addToDisplayFilter);

            // Inside the size check, matching the device end-point builder.
            menuItemList.add(getNoDisplayFilterMenuItem(clientServices, NFViewId.getInstance(NFViewId.Type.SYSTEM)));
        }

        return menuItemList;
    }

    /**
     * System-view multi-flow menu. A set of exactly one id delegates to the system single-flow
     * builder; any other size, zero included, yields the merged menu with three top-level entries.
     */
    public static List<JMenuItem> getSystemRightClickFlowsFilterMenuItems(ClientServices clientServices, NFSystemController controller, Set<UUID> flowIdList) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(flowIdList);

        // Example: a set containing one id returns the full fifteen-item single-flow menu built
        // for that id.
        if (flowIdList.size() == 1) {
            return getSystemRightClickFlowFilterMenuItems(clientServices, controller, flowIdList.iterator().next());
        } else {
            // Only the merged path needs this check here; the delegated path does its own lookup.
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
            NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
            boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

            List<JMenuItem> menuItemList = new ArrayList<>();

            JMenu createDisplayFilter = new JMenu("Create Display Filter");
            JMenuItem showOnlyThese = new JMenuItem("Show Only These Flows");
            // Every merged listener receives the whole id set; the last argument is false
            // throughout.
            showOnlyThese.addActionListener(new SystemCreateMergedFlowFilterAction(clientServices, false, FilterEntryAction.SHOW, flowIdList, false));
            JMenuItem hideOnlyThese = new JMenuItem("Hide Only These Flows");
            hideOnlyThese.addActionListener(new SystemCreateMergedFlowFilterAction(clientServices, false, FilterEntryAction.HIDE, flowIdList, false));

            createDisplayFilter.add(showOnlyThese);
            createDisplayFilter.add(hideOnlyThese);
            menuItemList.add(createDisplayFilter);

            // The only add-to-current option for a multi-selection is hiding these flows, and it
            // is disabled when the filter cannot be edited.
            JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
            addToDisplayFilter.setEnabled(isFilterEditable);
            JMenuItem hideOnlyThese2 = new JMenuItem("Hide Only These Flows");
            hideOnlyThese2.addActionListener(new SystemCreateMergedFlowFilterAction(clientServices, true, FilterEntryAction.HIDE, flowIdList, false));
            addToDisplayFilter.add(hideOnlyThese2);
            menuItemList.add(addToDisplayFilter);

            menuItemList.add(getNoDisplayFilterMenuItem(clientServices, NFViewId.getInstance(NFViewId.Type.SYSTEM)));
            return menuItemList;
        }
    }

    /**
     * System-view subnet menu. There is no emptiness test, so after the null checks it always
     * returns three entries: "Create Display Filter" with two Show and two Hide items, "Add to
     * Current Display Filter" with two hide items, and "No Display Filter".
     */
    public static List<JMenuItem> getSystemRightClickSubnetFilterMenuItems(ClientServices clientServices, NFSystemController controller, Ipv4Subnet subnet) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(subnet);

        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        // Computed against the system view's selected filter before any item is built.
        boolean isFilterEditable = displayFilterManager.isFilterEditable(viewSettings.getSelectedDisplayFilterUuid());

        List<JMenuItem> menuItemList = new ArrayList<>();

        JMenu createDisplayFilter = new JMenu("Create Display Filter");
        JMenu show = new JMenu("Show");
        JMenuItem flowsOriginating = new JMenuItem("Flows Originating At This Subnet");
        // Listener arguments: services, add flag, entry action, then true for "Originating" and
        // false for "Terminating", then the subnet and a final false on every item.
        flowsOriginating.addActionListener(new SystemCreateSubnetFilterAction(clientServices, false, FilterEntryAction.SHOW, true, subnet, false));
        JMenuItem flowsTerminating = new JMenuItem("Flows Terminating At This Subnet");
        flowsTerminating.addActionListener(new SystemCreateSubnetFilterAction(clientServices, false, FilterEntryAction.SHOW, false, subnet, false));

        show.add(flowsOriginating);
        show.add(flowsTerminating);

        // Hide mirrors Show with HIDE and the same originating/terminating flags.
        JMenu hide = new JMenu("Hide");
        JMenuItem flowsOriginating2 = new JMenuItem("Flows Originating At This Subnet");
        flowsOriginating2.addActionListener(new SystemCreateSubnetFilterAction(clientServices, false, FilterEntryAction.HIDE, true, subnet, false));
        JMenuItem flowsTerminating2 = new JMenuItem("Flows Terminating At This Subnet");
        flowsTerminating2.addActionListener(new SystemCreateSubnetFilterAction(clientServices, false, FilterEntryAction.HIDE, false, subnet, false));

        hide.add(flowsOriginating2);
        hide.add(flowsTerminating2);

        createDisplayFilter.add(show);
        createDisplayFilter.add(hide);
        menuItemList.add(createDisplayFilter);

        // Disabled as a group when the selected filter cannot be edited.
        JMenu addToDisplayFilter = new JMenu("Add to Current Display Filter");
        addToDisplayFilter.setEnabled(isFilterEditable);
        JMenu hide2 = new JMenu("Hide");
        JMenuItem flowsOriginating3 = new JMenuItem("Flows Originating At This Subnet");
        // Add flag true marks these as additions to the current filter.
        flowsOriginating3.addActionListener(new SystemCreateSubnetFilterAction(clientServices, true, FilterEntryAction.HIDE, true, subnet, false));
        JMenuItem flowsTerminating3 = new JMenuItem("Flows Terminating At This Subnet");
        flowsTerminating3.addActionListener(new SystemCreateSubnetFilterAction(clientServices, true, FilterEntryAction.HIDE, false, subnet, false));

        hide2.add(flowsOriginating3);
        hide2.add(flowsTerminating3);

        addToDisplayFilter.add(hide2);

        menuItemList.add(addToDisplayFilter);

        // Last entry of every subnet menu, for the system view.
        menuItemList.add(getNoDisplayFilterMenuItem(clientServices, NFViewId.getInstance(NFViewId.Type.SYSTEM)));

        return menuItemList;
    }


    /**
     * Builds the shared "No Display Filter" item that every other builder appends. Clicking it
     * fires a filter-settings change for the given view that selects NO_DISPLAY_FILTERING_UUID,
     * and the item is disabled when that view already has that UUID selected.
     */
    public static JMenuItem getNoDisplayFilterMenuItem(ClientServices clientServices, NFViewId viewId) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(viewId);

        JMenuItem result = new JMenuItem("No Display Filter");

        // The manager is fetched while the item is built and captured by the listener, so a click
        // uses this instance even if the services later return a different one; viewId is captured
        // the same way as an effectively final parameter.
        final NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The change is published through the manager's filter change manager instead of
                // writing the view settings directly; the last three arguments are null.
                displayFilterManager.getFilterChangeManager().fireFilterSettingsChanged(viewId, NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID, null, null, null);
            }
        });

        // Read at build time, so the enabled state is a snapshot of the selection when the menu
        // was created.
        NFViewSettings viewSettings = clientServices.getNFViewSettingsManager().getViewSettings(viewId);
        // Example: if the view's selected UUID already equals NO_DISPLAY_FILTERING_UUID the item
        // is greyed out; any other selected UUID leaves it enabled.
        result.setEnabled(!viewSettings.getSelectedDisplayFilterUuid().equals(NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID));

        return result;
    }
}
