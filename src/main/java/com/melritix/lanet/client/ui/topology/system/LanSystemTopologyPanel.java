/*
 * Shows the layer-2 system topology view with a command bar for choosing one VLAN, choosing what
 * the view draws, and opening the VLAN and IP/MAC search windows. The panel keeps two maps in
 * step: device to VLAN indexes, and VLAN index to devices. Both are filled from the config manager
 * when the command bar is built, then patched by monitor-model callbacks, and the VLAN combo lists
 * the sorted keys of the second map. User choices reach the controller through setOptions with a
 * source tag, and controller option events flow back into the combo selection. initCommandBar must
 * run before initOptions, because the combo builders write the starting choices into initOptions.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.action.CommandBar;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.client.ui.layer2.system.HighlightSystemVlanFrame;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class LanSystemTopologyPanel extends SystemTopologyPanel {
    private volatile HighlightSystemVlanFrame highlightVlanFrame;
    private LanSystemTopologyOptionsListener topologyOptionsListener;

    private final LanSystemTopologyController controller;
    private final ClientServices services;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    /**
     * Reverse index of the map below. Each device's set records which VLAN keys it contributes, so
     * a removal or a config change can drop the device from just those keys.
     */
    private final Map<DeviceSerial, Set<Integer>> deviceToVlanIndexesMap;
    /**
     * Kept as a TreeMap so its key set is ascending, which both the combo builder and the in-place
     * merge in updateVlanComboBox rely on. A VLAN key is removed once its last device leaves it.
     */
    private final Map<Integer, Set<DeviceSerial>> vlanIndexToDevicesMap;

    /**
     * Starting options handed to the controller by initOptions. The VLAN and display combo
     * builders replace this value rather than mutating it, since LanTopologyOptions is immutable.
     */
    private volatile LanTopologyOptions initOptions = new LanTopologyOptions();

    public LanSystemTopologyPanel(final LanSystemTopologyController controller, ClientServices services) {
        super(TechnologyType.LAYER2, Collections.singleton(controller), services);

        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(services);

        this.controller = controller;
        this.services = services;

        configManager = services.getSdfConfigManager();
        this.monitorModel = services.getHierarchyMonitorModel();

        this.setLayout(new BorderLayout());

        deviceToVlanIndexesMap = new LinkedHashMap<DeviceSerial, Set<Integer>>();
        vlanIndexToDevicesMap = new TreeMap<Integer, Set<DeviceSerial>>();
        // Key 0 is the None entry: it sorts first, the IntegerConverter shows it as None, and
        // choosing it sends a null VLAN to the controller. Its value is an unmodifiable empty set.
        vlanIndexToDevicesMap.put(0, Collections.<DeviceSerial>emptySet());

        // ObjectConverterManager is a static JIDE registry, so these registrations are shared
        // rather than per panel. ListExComboBox uses them to render Integer items and the Labeled
        // display-option enum.
        ObjectConverterManager.registerConverter(Integer.class, new IntegerConverter());
        ObjectConverterManager.registerConverter(Labeled.class, new LabeledObjectConverter());

        this.add(controller.getTopology(), BorderLayout.CENTER);
    }

    /**
     * Building the command bar also fills the VLAN maps, registers the monitor and options
     * listeners and sets initOptions; the bar is then docked above the topology.
     */
    @Override
    public void initCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer) {
        ValidationUtils.checkNull(buttonSynchronizer);

        final CommandBar commandBar = createCommandBar(buttonSynchronizer);
        this.add(commandBar, BorderLayout.NORTH);
    }

    /**
     * Sends initOptions with this class's name as the source. Called before initCommandBar, it
     * would send the defaults: no VLAN, no highlight, no spanning tree.
     */
    public void initOptions() {
        controller.setOptions(this.getClass().getName(), initOptions);
    }

    /**
     * Fills both VLAN maps from every configured device whose router model has an interface
     * configuration, then builds the combo from the sorted VLAN keys. It wires three links: combo
     * selection to controller options, monitor-model changes to the maps and combo items, and
     * controller option events back to the combo selection.
     */
    private ListExComboBox createVlanComboBox() {
        // With either service missing, the map keeps only the 0 key, so the combo shows just None
        // and is disabled.
        if (configManager != null && monitorModel != null) {
            for (final DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
                final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                final InterfaceConfiguration ifConfig = (rmm != null) ? rmm.getInterfaceConfiguration() : null;
                if (ifConfig != null) {
                    final Set<Integer> vlanIndexes = new LinkedHashSet<Integer>(ifConfig.getAllVlanIndexes());

                    deviceToVlanIndexesMap.put(deviceSerial, vlanIndexes);
                    for (final Integer vlanIndex : vlanIndexes) {
                        Set<DeviceSerial> vlanDevices = vlanIndexToDevicesMap.get(vlanIndex);
                        if (vlanDevices == null) {
                            vlanDevices = new HashSet<DeviceSerial>();
                            vlanIndexToDevicesMap.put(vlanIndex, vlanDevices);
                        }
                        vlanDevices.add(deviceSerial);
                    }
                }
            }
        }

        // The TreeMap key order gives an ascending list with 0 first; for example VLANs {20, 10}
        // become [0, 10, 20].
        final List<Integer> sortedVlanIndexes = new ArrayList(vlanIndexToDevicesMap.keySet());
        final DefaultComboBoxModel<Integer> comboModel = new DefaultComboBoxModel(new Vector(sortedVlanIndexes));

        final ListExComboBox vlanCombo = new ListExComboBox(comboModel, Integer.class);
        vlanCombo.setEditable(false);
        // A single item means only None is present, so there is nothing to choose.
        vlanCombo.setEnabled(sortedVlanIndexes.size() > 1);

        // Position 1 holds the lowest real VLAN: for [0, 10, 20] this selects 10, while for [0] it
        // stays on None.
        final Integer selectedVlanIndex = (sortedVlanIndexes.size() > 1) ? 1 : 0;
        vlanCombo.setSelectedIndex(selectedVlanIndex);

        // The chosen key is narrowed to short because LanTopologyOptions stores the VLAN as a
        // Short.
        initOptions = initOptions.setSelectedVlanIndex((short) (int) sortedVlanIndexes.get(selectedVlanIndex));

        final ItemListener vlanComboItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Integer vlanIndex = (Integer) vlanCombo.getSelectedItem();
                    // 0 is the None entry and is sent as a null VLAN, meaning no VLAN is selected.
                    if (vlanIndex == 0) {
                        vlanIndex = null;
                    }

                    // The "vlanCombo" source lets the options listener below skip events tagged
                    // with it, so this selection is not written back into the combo.
                    controller.setOptions(
                            "vlanCombo",
                            controller.getOptions().setSelectedVlanIndex(vlanIndex != null ? (short) (int) vlanIndex : null));
                }
            }
        };

        vlanCombo.addItemListener(vlanComboItemListener);

        // Keeps the maps and combo items current as routers disappear or change their interface
        // configuration. Nothing is registered when there is no monitor model.
        if (monitorModel != null) monitorModel.addMonitorModelListener(new MonitorModelAdapter() {
            @Override
            public void routerRemoved(final DeviceSerial serial) {
                // Removing the device entry yields the VLANs it was in. Each of them loses the
                // device, and any VLAN left with no device is dropped. The combo is rebuilt only
                // if the device had VLANs.
                final Set<Integer> deviceVlanIndexes = deviceToVlanIndexesMap.remove(serial);
                if (deviceVlanIndexes != null && !deviceVlanIndexes.isEmpty()) {
                    for (final Integer deviceVlanIndex : deviceVlanIndexes) {
                        final Set<DeviceSerial> vlanDevices = vlanIndexToDevicesMap.get(deviceVlanIndex);
                        if (vlanDevices != null) {
                            vlanDevices.remove(serial);
                            if (vlanDevices.isEmpty()) {
                                vlanIndexToDevicesMap.remove(deviceVlanIndex);
                            }
                        }
                    }

                    updateVlanComboBox(vlanIndexToDevicesMap.keySet());
                }
            }

            @Override
            public void interfaceRouterMonitorModelConfigurationChanged(final RouterMonitorModel router) {
                // Routers without an interface configuration are ignored, so their previous entry
                // stays in place.
                final InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();
                if (ifConfig != null) {
                    final DeviceSerial deviceSerial = router.getSerial();
                    final Set<Integer> deviceVlanIndexes = new HashSet<Integer>(ifConfig.getAllVlanIndexes());
                    final Set<Integer> prevDeviceVlanIndexes = deviceToVlanIndexesMap.put(deviceSerial, deviceVlanIndexes);
                    // Only the difference is applied. With previous {10, 20} and new {20, 30},
                    // VLAN 30 gains the device, 10 loses it, and 20 is untouched. A device seen
                    // for the first time adds all its VLANs and removes none.
                    final Set<Integer> addedIndexes = (prevDeviceVlanIndexes != null) ? CollectionUtils.setDifference(deviceVlanIndexes, prevDeviceVlanIndexes) : deviceVlanIndexes;
                    for (final Integer addedIndex : addedIndexes) {
                        Set<DeviceSerial> vlanDevices = vlanIndexToDevicesMap.get(addedIndex);
                        if (vlanDevices == null) {
                            vlanDevices = new HashSet<DeviceSerial>();
                            vlanIndexToDevicesMap.put(addedIndex, vlanDevices);
                        }
                        vlanDevices.add(deviceSerial);
                    }
                    final Set<Integer> removedIndexes = (prevDeviceVlanIndexes != null) ? CollectionUtils.setDifference(prevDeviceVlanIndexes, deviceVlanIndexes) : Collections.<Integer>emptySet();
                    for (final Integer removedIndex : removedIndexes) {
                        final Set<DeviceSerial> vlanDevices = vlanIndexToDevicesMap.get(removedIndex);
                        if (vlanDevices != null) {
                            vlanDevices.remove(deviceSerial);
                            if (vlanDevices.isEmpty()) {
                                vlanIndexToDevicesMap.remove(removedIndex);
                            }
                        }
                    }

                    updateVlanComboBox(vlanIndexToDevicesMap.keySet());
                }
            }

            // Merges the ascending VLAN keys into the combo in place, then restores the selection
            // by position. Example: items [0, 10, 20, 30] and keys [0, 20, 40]. At position 0 the
            // None item matches; at 1, 10 is removed and 20 matches; at 2, 30 is removed and 40 is
            // inserted at the end. The result is [0, 20, 40].
            private void updateVlanComboBox(final Set<Integer> allVlanIndexes) {
                if (!allVlanIndexes.isEmpty()) {
                    // Saved before the merge. The restore below keeps the position, not the VLAN
                    // value, so after removals the same position can hold a different VLAN.
                    final int selectedIndex = vlanCombo.getSelectedIndex();
                    int index = 0;
                    for (final Iterator<Integer> iterator = allVlanIndexes.iterator(); iterator.hasNext(); ++index) {
                        final Integer newVlanIndex = iterator.next();
                        Integer existingVlanIndex = (Integer) vlanCombo.getItemAt(index);
                        // Drops existing items smaller than the incoming key. Items of 0 or below,
                        // such as None, are never dropped here, and getItemAt returns null past
                        // the end, which stops the loop.
                        while (index < vlanCombo.getItemCount() && existingVlanIndex != null && existingVlanIndex > 0 && newVlanIndex > (int) existingVlanIndex) {
                            vlanCombo.removeItemAt(index);
                            existingVlanIndex = (Integer) vlanCombo.getItemAt(index);
                        }

                        // Null means the end of the list was reached. An equal item is kept as it
                        // is.
                        if (existingVlanIndex == null || newVlanIndex < (int) existingVlanIndex) {
                            vlanCombo.insertItemAt(newVlanIndex, index);
                        }

                        // drop any stale items left after the last new index
                        if (!iterator.hasNext()) {
                            // Anything past the last key's position is stale, for example 30 in
                            // [0, 20, 30] when the keys end at 20.
                            while (vlanCombo.getItemAt(index + 1) != null) {
                                vlanCombo.removeItemAt(index + 1);
                            }
                        }
                    }
                    vlanCombo.setEnabled(true);
                    // An unselected combo (-1) falls back to the first real VLAN at position 1,
                    // and a position past the shortened list moves to the last item; otherwise the
                    // old position is kept. A change of selection here fires the item listener,
                    // which updates the controller's VLAN.
                    if (allVlanIndexes.isEmpty()) {
                        vlanCombo.setSelectedIndex(0);
                    } else if (selectedIndex < 0) {
                        vlanCombo.setSelectedIndex(1);
                    } else if (selectedIndex >= vlanCombo.getItemCount()) {
                        vlanCombo.setSelectedIndex(vlanCombo.getItemCount() - 1);
                    } else {
                        vlanCombo.setSelectedIndex(selectedIndex);
                    }
                    // Same rule as at creation: when only None is present, the combo is disabled.
                    vlanCombo.setEnabled(allVlanIndexes.size() > 1);
                } else {
                    // With no keys left, not even None, the combo is reset to a single None item.
                    vlanCombo.removeAllItems();
                    vlanCombo.addItem(0);
                    vlanCombo.setSelectedIndex(0);
                    vlanCombo.setEnabled(false);
                }
                vlanCombo.invalidate();
            }
        });

        topologyOptionsListener = new LanSystemTopologyOptionsListener() {
            @Override
            public void optionsChanged(final LanTopologyOptionsEvent event) {
                final Runnable runnable = new Runnable() {
                    public void run() {
                        // Changes made by the VLAN combo itself are already shown, so they are
                        // skipped.
                        if (event.getSource().equals("vlanCombo")) {
                            return;
                        }

                        // The item listener is detached while the selection is set, so mirroring
                        // the controller's value does not come back as a new "vlanCombo" change. A
                        // null VLAN selects the None item 0.
                        vlanCombo.removeItemListener(vlanComboItemListener);
                        if (!Objects.equals(event.getOldOptions().getSelectedVlanIndex(), event.getNewOptions().getSelectedVlanIndex())) {
                            final Short selectedVlanIndex = event.getNewOptions().getSelectedVlanIndex();
                            vlanCombo.setSelectedItem(selectedVlanIndex != null ? selectedVlanIndex.intValue() : 0);
                        }
                        vlanCombo.addItemListener(vlanComboItemListener);
                    }
                };

                // Swing components are updated on the event dispatch thread, so events from other
                // threads are posted there.
                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();
                } else {
                    SwingUtilities.invokeLater(runnable);
                }
            }
        };

        controller.addSystemTopologyOptionsListener(topologyOptionsListener);

        return vlanCombo;
    }

    private ListExComboBox createDisplayOptionsComboBox() {
        final DefaultComboBoxModel<LanTopologyDisplayOptions> displayComboModel = new DefaultComboBoxModel<LanTopologyDisplayOptions>(LanTopologyDisplayOptions.values());

        final ListExComboBox displayCombo = new ListExComboBox(displayComboModel, LanTopologyDisplayOptions.class);
        displayCombo.setEditable(false);

        // Each selection sets both view flags at once from the chosen enum value, tagged
        // "displayCombo". The selected VLAN in the controller's current options is carried over.
        displayCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final LanTopologyDisplayOptions displayOptions = (LanTopologyDisplayOptions) displayCombo.getSelectedItem();

                    controller.setOptions(
                            "displayCombo",
                            controller.getOptions().setHighlightSelectedVlan(displayOptions.isHighlightVlan()).setShowSpanningTree(displayOptions.isShowSpanningTree()));
                }
            }
        });

        // A DefaultComboBoxModel built from a non-empty array selects its first element,
        // HIGHLIGHT_VLAN. The starting options therefore highlight the VLAN and hide the spanning
        // tree.
        final LanTopologyDisplayOptions displayOptions = (LanTopologyDisplayOptions) displayCombo.getSelectedItem();

        initOptions = initOptions.setHighlightSelectedVlan(displayOptions.isHighlightVlan()).setShowSpanningTree(displayOptions.isShowSpanningTree());

        return displayCombo;
    }

    /**
     * A single VLAN search window is kept and reused. A new one is made only when none exists or
     * the last one was disposed and is no longer displayable.
     */
    private JideButton createFindVlanButton() {
        return new JideButton(new ActionBean()
                .setName("Find VLAN")
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/search_16x16.png"))
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        HighlightSystemVlanFrame frame = highlightVlanFrame;
                        if (frame == null || !frame.isDisplayable()) {
                            frame = new HighlightSystemVlanFrame(services, controller);
                            highlightVlanFrame = frame;
                        }
                        frame.setVisible(true);
                        // A minimized window is restored before toFront, which alone would not
                        // un-minimize it.
                        if ((frame.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED) {
                            frame.setExtendedState(Frame.NORMAL);
                        }
                        frame.toFront();
                    }
                }));
    }

    /**
     * Opens the IP/MAC search window through the client actions held by services.
     */
    private JideButton createFindIpMacButton() {
        return new JideButton(new ActionBean()
                .setName(MenuStrings.Lan.FIND_IP_MAC)
                .setActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        final LanClientActions lanClientActions = services.getLanClientActions();
                        lanClientActions.showFindIpMacFrame();
                    }
                }));
    }

    @Override
    protected final CommandBar createCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer) {
        // Adds the LAN controls after the base bar's own buttons. Building the VLAN combo and then
        // the display combo sets both parts of initOptions, which initOptions later sends.
        final CommandBar commandBar = super.createCommandBar(buttonSynchronizer);

        commandBar.setStretch(false);

        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.add(new JLabel("Selected VLAN:"));
        commandBar.add(Box.createHorizontalStrut(2));
        commandBar.add(createVlanComboBox());
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.add(createFindVlanButton());

        commandBar.addSeparator();
        commandBar.add(createDisplayOptionsComboBox());

        commandBar.addSeparator();
        commandBar.add(createFindIpMacButton());

        commandBar.addExpansion();

        return commandBar;
    }

    /**
     * Renders VLAN keys for the combo: positive integers as their number, and 0, negatives and
     * non-integers as None. Parsing returns null for blank or non-numeric text instead of
     * throwing.
     */
    private class IntegerConverter implements ObjectConverter {
        @Override
        public Object fromString(String string, ConverterContext context) {
            if (string == null || string.trim().length() == 0) {
                return null;
            }
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public boolean supportFromString(String string, ConverterContext context) {
            return true;
        }

        @Override
        public boolean supportToString(Object obj, ConverterContext context) {
            return true;
        }

        @Override
        public String toString(Object obj, ConverterContext cc) {
            if (obj instanceof Integer) {
                final Integer s = (Integer) obj;
                return (s > 0 ? s.toString() : "None");
            }
            return "None";
        }
    }

    /**
     * Renders Labeled values by their display name and does not parse text back.
     */
    private class LabeledObjectConverter implements ObjectConverter {
        @Override
        public Object fromString(String string, ConverterContext context) {
            return null;
        }

        @Override
        public boolean supportFromString(String string, ConverterContext context) {
            return false;
        }

        @Override
        public boolean supportToString(Object obj, ConverterContext context) {
            return true;
        }

        @Override
        public String toString(Object obj, ConverterContext cc) {
            if (obj instanceof Labeled) {
                final Labeled labeled = (Labeled) obj;
                return labeled.getDisplayName();
            }
            return null;
        }
    }

    /**
     * Display choices for the second combo. Each maps to the two view flags in LanTopologyOptions,
     * and the first constant is the default.
     */
    private static enum LanTopologyDisplayOptions implements Labeled {
        HIGHLIGHT_VLAN("Show VLAN Paths", true, false),
        SHOW_SPANNING_TREE("Show Spanning Tree", false, true),
        ALL("Show VLAN Paths & Spanning Tree", true, true);

        private final String displayName;
        private final boolean highlightVlan;
        private final boolean showSpanningTree;

        LanTopologyDisplayOptions(String displayName, boolean highlightVlan, boolean showSpanningTree) {
            this.displayName = displayName;
            this.highlightVlan = highlightVlan;
            this.showSpanningTree = showSpanningTree;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public boolean isHighlightVlan() {
            return highlightVlan;
        }

        public boolean isShowSpanningTree() {
            return showSpanningTree;
        }
    }

}
