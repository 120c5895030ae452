/*
 * Abstract Swing panel base that shows one or more network topologies of a technology and drives
 * them all from one shared command bar. The constructor pairs each controller's topology with a
 * `BandwidthRepainter` in an unmodifiable, insertion-ordered map. `activateListeners` registers
 * those repainters with the bandwidth service and `close` removes the same instances.
 * `createCommandBar` gathers, for each mode, the action of every topology and merges them into one
 * action that fans out to all of them. It then builds toggle and split buttons wired through the
 * shared synchronizer and restores the last mode from client preferences. The zoom and reset
 * methods likewise forward to each topology in map order.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideToggleButton;
import com.jidesoft.swing.JideToggleSplitButton;
import com.jidesoft.swing.SplitButtonGroup;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bandwidth.BandwidthRepainter;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SystemTopologyPanel extends TechnologyPanel {
    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger();
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
    /**
     * Keys are the topologies in controller order and also serve as the topology list; values are
     * the listeners that `activateListeners` adds and `close` removes. The map is fixed after
     * construction.
     */
    private final Map<NetworkTopology, BandwidthListener> topologiesToBandwidthListeners;
    private final ClientServices services;

    // May be only one topology or more...
    public SystemTopologyPanel(TechnologyType technologyType, Collection<TechnologySystemTopologyController> topologyControllers, ClientServices services) {
        super(technologyType);
        ValidationUtils.checkEmptyCollection(topologyControllers);
        ValidationUtils.checkNull(services);
        this.services = services;

        // `LinkedHashMap` keeps controller order, which later sets the order in which merged
        // actions reach each topology. If two controllers return the same topology, `put` keeps
        // only the later controller's repainter.
        Map<NetworkTopology, BandwidthListener> topologiesToBandwidthListeners = new LinkedHashMap<>();
        for (TechnologySystemTopologyController controller : topologyControllers) {
            NetworkTopology topology = controller.getTopology();
            // One repainter per controller; the same instance is later added and removed, so both
            // calls refer to the same listener.
            BandwidthListener bandwidthListener = new BandwidthRepainter(controller);
            topologiesToBandwidthListeners.put(topology, bandwidthListener);
        }
        // Read-only, so `activateListeners` and `close` always walk the same set of listeners.
        this.topologiesToBandwidthListeners = Collections.unmodifiableMap(topologiesToBandwidthListeners);
    }

    protected ClientServices getServices() {
        return services;
    }

    /**
     * Returns a fresh copy, so changes by the caller do not touch the panel's map.
     */
    public List<NetworkTopology> getTopologies() {
        return new ArrayList<>(topologiesToBandwidthListeners.keySet());
    }

    /**
     * Builds one action that takes its name and icon from the first action in the list. On each
     * event it calls every listed action in list order with the same event. For example, with two
     * topologies the `PAN_ONLY` list holds two actions, and one button drives both. Returns `null`
     * for an empty list, but the only caller skips empty lists.
     */
    private Action consolidateRelatedButtonActions(List<Action> commonButtonActions) {
        if (!commonButtonActions.isEmpty()) {
            Action commonButtonAction = commonButtonActions.get(0);
            String name = (String) commonButtonAction.getValue(Action.NAME);
            Icon icon = (Icon) commonButtonAction.getValue(Action.SMALL_ICON);

            ActionBean buttonAction = new ActionBean();
            buttonAction = buttonAction.setName(name);
            buttonAction = buttonAction.setSmallIcon(icon);
            buttonAction = buttonAction.setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (Action commonButtonAction : commonButtonActions) {
                        commonButtonAction.actionPerformed(e);
                    }
                }
            });
            return buttonAction;
        }
        return null;
    }

    /**
     * Maps each selection whose list is non-empty to its merged action, keeping key order.
     * Selections with empty lists are left out, so a later `get` for them returns `null`. An empty
     * input yields an immutable empty map.
     */
    private Map<SystemTopologyButtonSynchronizer.ButtonSelection, Action> consolidateButtonActionTypes(Map<SystemTopologyButtonSynchronizer.ButtonSelection, List<Action>> buttonActionTypesMap) {
        if (!buttonActionTypesMap.isEmpty()) {
            Map<SystemTopologyButtonSynchronizer.ButtonSelection, Action> buttonActions = new LinkedHashMap<>();
            for (Map.Entry<SystemTopologyButtonSynchronizer.ButtonSelection, List<Action>> entry : buttonActionTypesMap.entrySet()) {
                SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection = entry.getKey();
                List<Action> commonButtonActions = entry.getValue();
                if (!commonButtonActions.isEmpty()) {
                    Action buttonAction = consolidateRelatedButtonActions(commonButtonActions);
                    buttonActions.put(buttonSelection, buttonAction);
                }
            }
            return buttonActions;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Each inner list is one button. A single selection becomes a toggle button and is skipped if
     * it has no action. A longer list becomes a split button holding, in list order, only the
     * members that have actions. Such a group is added even when none of its members has an
     * action, and the split button then has no menu items.
     */
    protected SplitButtonGroup createSplitButtonGroup(List<List<SystemTopologyButtonSynchronizer.ButtonSelection>> buttonGroupConfiguration, Map<SystemTopologyButtonSynchronizer.ButtonSelection, Action> buttonSelectionActionsMap, final SystemTopologyButtonSynchronizer buttonSynchronizer) {
        SplitButtonGroup gp = new SplitButtonGroup();
        for (List<SystemTopologyButtonSynchronizer.ButtonSelection> buttonSelections : buttonGroupConfiguration) {
            if (buttonSelections.size() == 1) {
                SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection = buttonSelections.get(0);
                Action buttonAction = buttonSelectionActionsMap.get(buttonSelection);
                if (buttonAction != null) {
                    JButton button = new SynchronizedJideToggleButton(buttonSynchronizer, buttonSelection, buttonAction);
                    gp.add(button);
                }
            } else {
                Map<SystemTopologyButtonSynchronizer.ButtonSelection, Action> groupedButtonActionsMap = new LinkedHashMap<>();
                for (SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection : buttonSelections) {
                    Action buttonAction = buttonSelectionActionsMap.get(buttonSelection);
                    if (buttonAction != null) {
                        groupedButtonActionsMap.put(buttonSelection, buttonAction);
                    }
                }
                JideToggleSplitButton toggleSplitButton = new SynchronizedJideToggleSplitButton(buttonSynchronizer, groupedButtonActionsMap);
                gp.add(toggleSplitButton);
            }
        }
        return gp;
    }

    protected CommandBar createCommandBar(final SystemTopologyButtonSynchronizer buttonSynchronizer) {
        // Every selection reported by the synchronizer is saved under `systemTopologyMode`, which
        // the end of this method reads back. The listener is registered before `selectButton`
        // runs, so the restored starting mode is also written back.
        final ClientPreferences clientPreferences = services.getClientPreferences();
        SystemTopologyButtonSynchronizer.ButtonSelectionListener buttonSelectionListener = new SystemTopologyButtonSynchronizer.ButtonSelectionListener() {
            @Override
            public void buttonSelected(SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection) {
                clientPreferences.putCustomStringPreference("systemTopologyMode", buttonSelection.name());
            }
        };
        buttonSynchronizer.addListener(buttonSelectionListener);

        // Seeds all ten modes with empty lists; insertion order here sets the order of the
        // consolidated map.
        Map<SystemTopologyButtonSynchronizer.ButtonSelection, List<Action>> buttonSelectionActionsMap = new LinkedHashMap<>();
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_ONLY, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.MULTISELECT, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.CONNECT, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_RECTANGLE, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_ROUNDED_RECTANGLE, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_ELLIPSE, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_TEXT, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN, new ArrayList<Action>());
        buttonSelectionActionsMap.put(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT, new ArrayList<Action>());

        // Every topology must supply an action for all ten modes, or an
        // `UnsupportedOperationException` is thrown. After the loop, each list holds one action
        // per topology, in topology order.
        for (NetworkTopology topology : topologiesToBandwidthListeners.keySet()) {
            for (Map.Entry<SystemTopologyButtonSynchronizer.ButtonSelection, List<Action>> entry : buttonSelectionActionsMap.entrySet()) {
                SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection = entry.getKey();
                List<Action> buttonActions = entry.getValue();
                Action buttonAction = topology.getTopologyAction(buttonSelection);
                if (buttonAction != null) {
                    buttonActions.add(buttonAction);
                } else {
                    throw new UnsupportedOperationException("Button action not found for " + buttonSelection.name());
                }
            }
        }
        // Because every topology fills every list, all ten modes end up with a merged action.
        Map<SystemTopologyButtonSynchronizer.ButtonSelection, Action> cosolidatedButtonSelectionActionsMap = consolidateButtonActionTypes(buttonSelectionActionsMap);
        // Four standalone toggles, then one split button for the four annotation shapes. Zoom in
        // and zoom out are not grouped and are added below as plain buttons.
        List<List<SystemTopologyButtonSynchronizer.ButtonSelection>> buttonGroupConfiguration = new ArrayList<>();
        buttonGroupConfiguration.add(Arrays.asList(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS));
        buttonGroupConfiguration.add(Arrays.asList(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_ONLY));
        buttonGroupConfiguration.add(Arrays.asList(SystemTopologyButtonSynchronizer.ButtonSelection.MULTISELECT));
        buttonGroupConfiguration.add(Arrays.asList(SystemTopologyButtonSynchronizer.ButtonSelection.CONNECT));
        buttonGroupConfiguration.add(Arrays.asList(SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_RECTANGLE, SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_ROUNDED_RECTANGLE, SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_ELLIPSE, SystemTopologyButtonSynchronizer.ButtonSelection.ANNOTATION_TEXT));
        SplitButtonGroup gp = createSplitButtonGroup(buttonGroupConfiguration, cosolidatedButtonSelectionActionsMap, buttonSynchronizer);

        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setMenuBar(true);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(false);

        // The group is used only as an ordered container; its buttons go onto the bar in
        // configuration order.
        Enumeration<AbstractButton> enumeration = gp.getElements();
        while (enumeration.hasMoreElements()) {
            AbstractButton button = enumeration.nextElement();
            commandBar.add(button);
        }
        commandBar.addSeparator();
        // Plain, icon-only buttons with repeat on, so holding one down fires the merged zoom
        // action repeatedly through the shared repeater.
        Action buttonAction = cosolidatedButtonSelectionActionsMap.get(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN);
        commandBar.add(SystemViewUtil.createCommandBarButton(buttonAction, false, true));
        buttonAction = cosolidatedButtonSelectionActionsMap.get(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT);
        commandBar.add(SystemViewUtil.createCommandBarButton(buttonAction, false, true));
        commandBar.addSeparator();

        // Falls back to `PAN_AND_MOVE_OBJECTS` when nothing is stored. If the stored name no
        // longer matches a constant, `valueOf` throws `IllegalArgumentException` and the same
        // default is used.
        String buttonSelectionString = clientPreferences.getCustomStringPreference("systemTopologyMode", SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS.name());
        SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection;
        try {
            buttonSelection = SystemTopologyButtonSynchronizer.ButtonSelection.valueOf(buttonSelectionString);
        } catch (IllegalArgumentException e) {
            // Stored mode is not a known selection
            buttonSelection = null;
        }
        if (buttonSelection == null) {
            buttonSelection = SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS;
        }
        // Runs after all buttons exist, so their listeners are registered. The matching button is
        // marked selected and its merged action runs on every topology.
        buttonSynchronizer.selectButton(buttonSelection);
        return commandBar;
    }

    private void logStatisticsDebugMessage(long startTime, Supplier<String> message) {
        // Performance metrics logging is switched off.
    }

    /**
     * Left to subclasses; `createCommandBar` and `createSplitButtonGroup` are the protected
     * builders available to them.
     */
    public abstract void initCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer);

    @Override
    public void activateListeners() {
        final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Registers each repainter with the bandwidth service; `close` removes exactly these
        // instances.
        for (BandwidthListener bandwidthListener : topologiesToBandwidthListeners.values()) {
            services.getBandwidthService().addBandwidthListener(bandwidthListener);
        }

        logStatisticsDebugMessage(debugStartTime, () -> "activateListeners()");
    }

    @Override
    public void close() {
        final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Removes the same listener instances that `activateListeners` added.
        for (BandwidthListener bandwidthListener : topologiesToBandwidthListeners.values()) {
            services.getBandwidthService().removeBandwidthListener(bandwidthListener);
        }

        logStatisticsDebugMessage(debugStartTime, () -> "close()");
    }

    /**
     * Forwards to each topology in controller order; `zoomOut`, `resetView` and `resetLayout`
     * below follow the same pattern.
     */
    public void zoomIn() {
        for (NetworkTopology topology : topologiesToBandwidthListeners.keySet()) {
            topology.zoomIn();
        }
    }

    public void zoomOut() {
        for (NetworkTopology topology : topologiesToBandwidthListeners.keySet()) {
            topology.zoomOut();
        }
    }

    public void resetView() {
        for (NetworkTopology topology : topologiesToBandwidthListeners.keySet()) {
            topology.resetView();
        }
    }

    public void resetLayout() {
        for (NetworkTopology topology : topologiesToBandwidthListeners.keySet()) {
            topology.resetLayout();
        }
    }

    /**
     * Icon-only toggle for a single mode. A click does not run the action directly; it calls
     * `selectButton`. When the synchronizer reports this button's mode, the listener marks the
     * button selected and runs the action with the mode name as command.
     */
    private static class SynchronizedJideToggleButton extends JideToggleButton {

        public SynchronizedJideToggleButton(final SystemTopologyButtonSynchronizer buttonSynchronizer, final SystemTopologyButtonSynchronizer.ButtonSelection buttonSelectionType, final Action buttonAction) {
            super();
            setText("");
            Object icon = buttonAction.getValue(Action.SMALL_ICON);
            if (icon instanceof Icon) {
                setIcon((Icon) icon);
            }

            SystemTopologyButtonSynchronizer.ButtonSelectionListener buttonSelectionListener = new SystemTopologyButtonSynchronizer.ButtonSelectionListener() {
                @Override
                public void buttonSelected(SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection) {
                    // Enum constants are singletons, so identity comparison is enough here.
                    if (buttonSelection == buttonSelectionType) {
                        SynchronizedJideToggleButton.this.setSelected(true);
                        ActionEvent e = new ActionEvent(SynchronizedJideToggleButton.this, ActionEvent.ACTION_PERFORMED, buttonSelectionType.name());
                        buttonAction.actionPerformed(e);
                    }
                }
            };
            buttonSynchronizer.addListener(buttonSelectionListener);

            // Routes the click through the synchronizer, so every other listener, including the
            // preference writer, sees the change too.
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    buttonSynchronizer.selectButton(buttonSelectionType);
                }
            });
        }



    }

    /**
     * Split button with one menu item per mode. Choosing an item calls `selectButton`. When that
     * mode is reported, the main face adopts the item's selecting action, tooltip and icon, is
     * marked selected, and then the mode's real action runs. For example, choosing
     * `ANNOTATION_ELLIPSE` shows the ellipse icon, and a later click on the face selects the
     * ellipse mode again.
     */
    private static class SynchronizedJideToggleSplitButton extends JideToggleSplitButton {

        public SynchronizedJideToggleSplitButton(final SystemTopologyButtonSynchronizer buttonSynchronizer, Map<SystemTopologyButtonSynchronizer.ButtonSelection, Action> buttonActions) {
            super();
            if (buttonActions != null && !buttonActions.isEmpty()) {
                for (Map.Entry<SystemTopologyButtonSynchronizer.ButtonSelection, Action> entry : buttonActions.entrySet()) {

                    final SystemTopologyButtonSynchronizer.ButtonSelection buttonSelectionType = entry.getKey();
                    final Action buttonAction = entry.getValue();

                    // This action only forwards to the synchronizer, so the menu item and the
                    // adopted face never call the topology action themselves.
                    Action selectionAction = new AbstractAction() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            buttonSynchronizer.selectButton(buttonSelectionType);
                        }
                    };
                    final JMenuItem menuItem = new JMenuItem(selectionAction);

                    // Icon, text and tooltip are copied from the topology action, because the
                    // wrapping action carries none of them.
                    Object icon = buttonAction.getValue(Action.SMALL_ICON);
                    if (icon instanceof Icon) {
                        menuItem.setIcon((Icon) icon);
                    }
                    menuItem.setText((String) buttonAction.getValue(Action.NAME));
                    menuItem.setToolTipText((String) buttonAction.getValue(Action.SHORT_DESCRIPTION));
                    add(menuItem);

                    SystemTopologyButtonSynchronizer.ButtonSelectionListener buttonSelectionListener = new SystemTopologyButtonSynchronizer.ButtonSelectionListener() {
                        @Override
                        public void buttonSelected(SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection) {
                            if (buttonSelection == buttonSelectionType) {
                                // `setAction` reconfigures the button from an action with no name
                                // or icon, so text, tooltip and icon must be set after it, or they
                                // would be cleared.
                                SynchronizedJideToggleSplitButton.this.setAction(menuItem.getAction());
                                SynchronizedJideToggleSplitButton.this.setText("");
                                SynchronizedJideToggleSplitButton.this.setToolTipText(menuItem.getToolTipText());
                                SynchronizedJideToggleSplitButton.this.setIcon(menuItem.getIcon());
                                SynchronizedJideToggleSplitButton.this.setButtonSelected(true);
                                ActionEvent e = new ActionEvent(SynchronizedJideToggleSplitButton.this, ActionEvent.ACTION_PERFORMED, buttonSelectionType.name());
                                buttonAction.actionPerformed(e);
                            }
                        }
                    };
                    buttonSynchronizer.addListener(buttonSelectionListener);
                }
                // By default, select the first action in the split button
                if (getMenuComponentCount() > 0) {
                    // The cast holds because this constructor adds only `JMenuItem` entries.
                    JMenuItem firstItem = (JMenuItem) getMenuComponent(0);
                    setAction(firstItem.getAction());
                    setText("");
                    setToolTipText(firstItem.getToolTipText());
                    setIcon(firstItem.getIcon());
                }
            }

        }
    }
}
