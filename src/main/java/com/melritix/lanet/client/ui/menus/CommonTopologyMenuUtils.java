/*
 * Builds the Swing menu items shared by the topology views: view actions such as saving an image,
 * fitting or resetting the view, resetting the layout and the master layout actions, plus check
 * boxes bound to client preferences and the global subnet override setting. Actions ask the
 * TopologyResolver for the topology each time they run, not when the menu is built. When asked,
 * the preference and subnet items register listeners that keep each check box in step with changes
 * made elsewhere. The returned lists hold null entries between groups of items, and any consumer
 * has to allow for them. A separate item creates a network object or merges subnet clouds, and two
 * lookups map a technology or its display title to a topology controller.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.CSPSystemTopologyLayout;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.gno.GenericNetworkObjectDialog;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.client.ui.util.SDFScreenCaptureUtil;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonTopologyMenuUtils {

    /**
     * Used only to log failures while restoring the master layout.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds only static methods, so it cannot be instantiated.
     */
    private CommonTopologyMenuUtils() {
        // Intentionally blank
    }

    /**
     * Passes its arguments straight through to the two builders below and joins their results in
     * order.
     */
    public static List<JMenuItem> getStandardMenuItems(final Window parent,
                                                       final ClientServices clientServices,
                                                       final SystemTopologyController systemTopologyController,
                                                       final TopologyResolver topologyResolver,
                                                       final boolean showMasterLayout,
                                                       final boolean registerMenuItemStateListeners) {
        final List<JMenuItem> result = new ArrayList<>();

        result.addAll(getViewMenuItems(clientServices, systemTopologyController, topologyResolver, showMasterLayout));
        // This null divides the view group from the preference group in the combined list.
        result.add(null);
        result.addAll(getPreferenceMenuItems(parent, clientServices, topologyResolver, registerMenuItemStateListeners));

        return result;
    }

    /**
     * Always returns seven entries: four view actions, a null, then the two master layout items.
     * The master layout items are present even when showMasterLayout is false, but then they are
     * disabled and have no listener.
     */
    public static List<JMenuItem> getViewMenuItems(final ClientServices clientServices,
                                                   final SystemTopologyController systemTopologyController,
                                                   final TopologyResolver topologyResolver,
                                                   final boolean showMasterLayout) {
        final List<JMenuItem> result = new ArrayList<>();

        JMenuItem menuItem = new JMenuItem(MenuStrings.View.SAVE_IMAGE);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The topology is resolved at click time, so this item follows whichever topology
                // the resolver currently reports.
                SDFScreenCaptureUtil.saveImage(topologyResolver.getTopology());
            }
        });

        result.add(menuItem);

        menuItem = new JMenuItem(MenuStrings.View.FIT_TO_VIEW);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                topologyResolver.getTopology().fitToView();
            }
        });

        result.add(menuItem);

        menuItem = new JMenuItem("Reset View");
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                topologyResolver.getTopology().resetView();
            }
        });

        result.add(menuItem);

        menuItem = new JMenuItem(MenuStrings.View.RESET_LAYOUT);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // OK_OPTION and YES_OPTION share the value 0, so pressing OK passes the check
                // below. Cancel or closing the dialog returns another value and leaves the layout
                // unchanged.
                final int confirmation = JOptionPane.showConfirmDialog(SdfUiUtils.getParentWindow(topologyResolver.getTopology()), "This action will reset the devices and interfaces to their default positions. Would you like to continue?", "Reset Layout", JOptionPane.OK_CANCEL_OPTION);

                if (confirmation == JOptionPane.YES_OPTION) {
                    topologyResolver.getTopology().resetLayout();
                }
            }
        });

        result.add(menuItem);

        result.add(null);

        menuItem = new JMenuItem(MenuStrings.View.SYNC_TO_MASTER_LAYOUT);
        // The listener is attached only when master layouts are shown. The item is still added,
        // and it is disabled further down.
        if (showMasterLayout) {
            menuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    final int confirmation = JOptionPane.showConfirmDialog(SdfUiUtils.getParentWindow(topologyResolver.getTopology()),
                                                                           "This action will sync the current layout with the master layout.  Would you like to continue?",
                                                                           "Sync to Master Layout", JOptionPane.OK_CANCEL_OPTION);

                    if (confirmation == JOptionPane.YES_OPTION) {
                        final Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                // The master layout is read inside the progress-window task,
                                // before any restore work is handed to the event thread.
                                final PropNode masterLayout = clientServices.getCSPSystemTopologyLayout().getMasterLayout();

                                try {
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                clientServices.getSystemTopologyLayoutPersister().restore(masterLayout);
                                            } catch (final PropNodePersistenceException e) {
                                                LOGGER.error("An error occurred while attempting to restore the master layout", e);
                                            }
                                        }
                                    };

                                    // invokeAndWait runs the restore on the Swing event thread and
                                    // blocks until it ends, so the bounds update below always sees
                                    // the restored layout.
                                    SwingUtilities.invokeAndWait(runnable);
                                } catch (InterruptedException | InvocationTargetException e) {
                                    LOGGER.error("An error occurred while attempting to restore the master layout", e);
                                }

                                // This runs whether or not the restore succeeded, after control
                                // returns from the event thread.
                                systemTopologyController.updateAllDeviceBounds();
                            }
                        };

                        // The whole sync runs under a progress window owned by the main frame,
                        // with the given message shown.
                        UiUtils.runWithProgressWindow(runnable, clientServices.getClientActions().getMainFrame(), "Syncing to Master Layout...");
                    }
                }
            });
        }
        result.add(menuItem);
        menuItem.setEnabled(showMasterLayout);

        menuItem = new JMenuItem(MenuStrings.View.SAVE_AS_MASTER_LAYOUT);

        if (showMasterLayout) {
            menuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    final CSPSystemTopologyLayout cspSystemTopologyLayout = clientServices.getCSPSystemTopologyLayout();

                    // The master layout is only stored when the user holds the master layout
                    // management capability. Otherwise the click does nothing further.
                    if (clientServices.getClientActions().requireCapabilities(UiUtils.getParentWindow(null), Capability.MASTER_TOPOLOGY_LAYOUT_MANAGEMENT)) {
                        final Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                // The persister's current node, which is the layout on screen,
                                // becomes the new master layout.
                                cspSystemTopologyLayout.storeMasterLayout(clientServices.getSystemTopologyLayoutPersister().getNode());
                            }
                        };

                        // The store runs through the thread manager under this name, off the event
                        // thread.
                        clientServices.getThreadManager().performInThread(runnable, "Store Master Layout");
                    }
                }
            });
        }
        result.add(menuItem);
        menuItem.setEnabled(showMasterLayout);

        return result;
    }

    /**
     * Each check box starts from a general boolean preference and writes that preference back when
     * clicked. With registerMenuItemStateListeners set, a listener also moves the check box when
     * the same key changes elsewhere. Playback topologies get only the legend, name-scaling and
     * subnet override items, without bandwidth or ACL.
     */
    public static List<JMenuItem> getPreferenceMenuItems(final Window parent,
                                                         final ClientServices clientServices,
                                                         final TopologyResolver topologyResolver,
                                                         final boolean registerMenuItemStateListeners) {
        final ClientPreferences preferences = clientServices.getClientPreferences();

        final List<JMenuItem> result = new ArrayList<>();

        // Bandwidth and ACL badges are left out for playback topologies.
        if (!topologyResolver.isPlaybackTopology()) {
            final JCheckBoxMenuItem bandwidthMenuItem = new JCheckBoxMenuItem(MenuStrings.View.SHOW_BANDWIDTHS);

            final boolean showBandwidths = preferences.getGeneralBooleanPreference("showBw");
            bandwidthMenuItem.setSelected(showBandwidths);

            bandwidthMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The preference is written first and the topology is then repainted, so the
                    // bandwidth labels appear or disappear at once.
                    preferences.putGeneralBooleanPreference("showBw", bandwidthMenuItem.isSelected());
                    topologyResolver.getTopology().repaint();
                }
            });

            if (registerMenuItemStateListeners) {
                final PreferenceChangeListener showBwListener = new PreferenceChangeListener() {
                    @Override
                    public void preferenceChange(final PreferenceChangeEvent evt) {
                        // The event key is checked again, so only changes to showBw move this
                        // check box.
                        if ("showBw".equals(evt.getKey())) {
                            // Boolean.valueOf gives true only for "true" in any letter case. A
                            // null new value, as for a removed key, unchecks the item.
                            final boolean show = Boolean.valueOf(evt.getNewValue());

                            // The update is moved onto the Swing event thread because the listener
                            // may be called from another thread. setSelected fires no ActionEvent,
                            // so it does not write the preference back.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    bandwidthMenuItem.setSelected(show);
                                }
                            });
                        }
                    }
                };

                preferences.addGeneralPreferencesListener(showBwListener, "showBw");
            }

            result.add(bandwidthMenuItem);

            final JCheckBoxMenuItem aclMenuItem = new JCheckBoxMenuItem(MenuStrings.View.SHOW_ACLS);

            final boolean showAcls = preferences.getGeneralBooleanPreference("showAclBadge");
            aclMenuItem.setSelected(showAcls);

            aclMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Like the bandwidth item, this writes the preference and then repaints the
                    // topology.
                    preferences.putGeneralBooleanPreference("showAclBadge", aclMenuItem.isSelected());
                    topologyResolver.getTopology().repaint();
                }
            });

            if (registerMenuItemStateListeners) {
                final PreferenceChangeListener showAclsListener = new PreferenceChangeListener() {
                    @Override
                    public void preferenceChange(final PreferenceChangeEvent evt) {
                        if ("showAclBadge".equals(evt.getKey())) {
                            final boolean show = Boolean.valueOf(evt.getNewValue());

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    aclMenuItem.setSelected(show);
                                }
                            });
                        }
                    }
                };

                preferences.addGeneralPreferencesListener(showAclsListener, "showAclBadge");
            }

            result.add(aclMenuItem);
        }

        final JCheckBoxMenuItem legendCheckBoxMenuItem = new JCheckBoxMenuItem(MenuStrings.View.SHOW_LEGENDS);

        final boolean showLegend = preferences.getGeneralBooleanPreference("showTopLegend");
        legendCheckBoxMenuItem.setSelected(showLegend);

        legendCheckBoxMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Only the preference is written here. This item does not trigger a repaint
                // itself.
                preferences.putGeneralBooleanPreference("showTopLegend", legendCheckBoxMenuItem.isSelected());
            }
        });

        if (registerMenuItemStateListeners) {
            final PreferenceChangeListener showLegendsListener = new PreferenceChangeListener() {
                @Override
                public void preferenceChange(final PreferenceChangeEvent evt) {
                    if ("showTopLegend".equals(evt.getKey())) {
                        final boolean show = Boolean.valueOf(evt.getNewValue());

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                legendCheckBoxMenuItem.setSelected(show);
                            }
                        });
                    }
                }
            };

            preferences.addGeneralPreferencesListener(showLegendsListener, "showTopLegend");
        }

        result.add(legendCheckBoxMenuItem);

        final JCheckBoxMenuItem scaleNamesCheckBoxMenuItem = new JCheckBoxMenuItem(MenuStrings.View.SCALE_NAMES);

        final boolean scaleNames = preferences.getGeneralBooleanPreference("scaleNameSize");
        scaleNamesCheckBoxMenuItem.setSelected(scaleNames);

        scaleNamesCheckBoxMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The name-scaling item also only writes its preference, with no repaint.
                preferences.putGeneralBooleanPreference("scaleNameSize", scaleNamesCheckBoxMenuItem.isSelected());
            }
        });

        if (registerMenuItemStateListeners) {
            final PreferenceChangeListener scaleNamesListener = new PreferenceChangeListener() {
                @Override
                public void preferenceChange(final PreferenceChangeEvent evt) {
                    if ("scaleNameSize".equals(evt.getKey())) {
                        final boolean show = Boolean.valueOf(evt.getNewValue());

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                scaleNamesCheckBoxMenuItem.setSelected(show);
                            }
                        });
                    }
                }
            };

            preferences.addGeneralPreferencesListener(scaleNamesListener, "scaleNameSize");
        }

        result.add(scaleNamesCheckBoxMenuItem);

        final SdfConfigManager configManager = clientServices.getSdfConfigManager();
        final ThreadManager threadManager = clientServices.getThreadManager();
        final ClientActions clientActions = clientServices.getClientActions();
        // The check box starts from the global override flag as read when the menu is built.
        final SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();

        final JCheckBoxMenuItem subnetOverrideMenuItem = new JCheckBoxMenuItem("Force Subnet Display for All Interfaces");
        subnetOverrideMenuItem.setSelected(subnetOverrideSettings.isGlobalSubnetOverrideEnabled());
        subnetOverrideMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Without the capability, nothing is stored. If it is granted, the new state is
                // saved on a worker thread, and the item's state is read when that task runs.
                if (clientActions.requireCapabilities(parent, Capability.OVERRIDE_TOPOLOGY_SUBNETS)) {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            configManager.setGlobalSubnetOverride(subnetOverrideMenuItem.isSelected());
                        }
                    };
                    threadManager.performInThread(runnable, "Subnet override settings change operation");
                } else {
                    // Swing has already toggled the check box before this listener runs, so a
                    // denied request flips it back to its previous state.
                    subnetOverrideMenuItem.setSelected(!subnetOverrideMenuItem.isSelected());
                }
            }
        });

        if (registerMenuItemStateListeners) {
            final SdfConfigListener configManagerListener = new SdfConfigAdapter() {
                @Override
                public void subnetOverrideInterfaceEvent(final SubnetOverrideInterfaceEvent event) {
                    // Only changes to the global setting move the check box. Per-interface
                    // override events are ignored.
                    if (event.isGlobalSettingChanged()) {
                        final SubnetOverrideSettings subnetOverrideSettings = event.getSubnetOverrideSettings();

                        // Unlike the preference listeners, this sets the state directly rather
                        // than through invokeLater.
                        subnetOverrideMenuItem.setSelected(subnetOverrideSettings.isGlobalSubnetOverrideEnabled());
                    }
                }
            };

            configManager.addSdfConfigListener(configManagerListener);
        }

        result.add(subnetOverrideMenuItem);

        return result;
    }

    /**
     * Supplies the topology when an action runs and says whether it is a playback topology. The
     * playback flag decides which preference items are built.
     */
    public interface TopologyResolver {
        boolean isPlaybackTopology();

        NetworkTopology getTopology();
    }

    /**
     * Returns true as soon as any element is an Ipv4Subnet. For example, {device, subnet} gives
     * true and {device} gives false. An empty set returns false before the loop.
     */
    private static boolean areAnySelectedVerticesSubnets(final Set<Object> selectedVertices) {
        if (selectedVertices.isEmpty()) {
            return false;
        }

        for (final Object selectedVertex : selectedVertices) {
            if (selectedVertex instanceof Ipv4Subnet) {
                return true;
            }
        }

        return false;
    }

    /**
     * The label and the merge decision are fixed when the menu is built, from the selection and
     * the right-clicked element at that moment.
     */
    public static JMenuItem getSystemCreateNetworkObjectMenuItem(final Container parent,
                                                                 final JungMouseContext<Object, Object> context,
                                                                 final NetworkTopology topology,
                                                                 final SelectionManager selectionManager,
                                                                 final TechnologyTabSelectionManager techTabSelectionManager,
                                                                 final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout,
                                                                 final ClientServices clientServices) {
        // The selection is read once here, and the action later uses this same set rather than
        // asking the topology again.
        final Set<Object> selectedVertices = topology.getSelectedVertices();
        final Object rightClickVertex = context.getGraphElementObject();
        // Right-clicking a device while one subnet is selected still counts as a merge context, so
        // the item reads "Merge Clouds".
        final boolean isMergeCloudsContext = areAnySelectedVerticesSubnets(selectedVertices) || (rightClickVertex instanceof Ipv4Subnet);

        final String menuLabel = isMergeCloudsContext ? "Merge Clouds" : "Create Network Object";
        final JMenuItem result = new JMenuItem(menuLabel);
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                final ClientActions clientActions = clientServices.getClientActions();
                final JFrame parent = clientActions.getMainFrame();

                // Without the manage capability, no object is created and no dialog opens.
                if (clientActions.requireCapabilities(parent, Capability.MANAGE_GNO)) {
                    GenericNetworkObject genericNetworkObject = new GenericNetworkObject();

                    if (isMergeCloudsContext) {
                        // The LinkedHashSet keeps insertion order and drops duplicates. A
                        // right-clicked subnet that is also selected appears once, first in the
                        // set.
                        final Set<Ipv4Subnet> subnets = new LinkedHashSet<>();

                        if (rightClickVertex instanceof Ipv4Subnet) {
                            subnets.add((Ipv4Subnet) rightClickVertex);
                        }

                        for (final Object selectedVertex : selectedVertices) {
                            if (selectedVertex instanceof Ipv4Subnet) {
                                subnets.add((Ipv4Subnet) selectedVertex);
                            }
                        }

                        // Each setter's return value is kept, so the changes build up on the
                        // object that is returned.
                        genericNetworkObject = genericNetworkObject.setType(GenericNetworkObjectType.MERGED_CLOUDS);
                        genericNetworkObject = genericNetworkObject.setShapeType(GenericNetworkObjectType.MERGED_CLOUDS.getDefaultShapeType());
                        genericNetworkObject = genericNetworkObject.setSubnets(subnets);
                        genericNetworkObject = genericNetworkObject.setScaleFactor(5.0);
                    }

                    // A plain new object, or the merged-clouds object, is added to the local
                    // config manager. Its layout position is then set to the clicked location
                    // before the dialog opens on it.
                    final Point2D location = context.getLayoutLocation();
                    final SdfConfigManager configManager = clientServices.getSdfConfigManager().getLocalConfigManager();
                    configManager.addGenericNetworkObject(genericNetworkObject);
                    // The object's id is the key into the network object layout.
                    genericNetworkObjectLayout.setPosition(genericNetworkObject.getId(), Vector2D.fromPoint(location));
                    GenericNetworkObjectDialog.showDialog(parent, genericNetworkObject, false, false, clientServices, topology, selectionManager, techTabSelectionManager);
                }
            }
        });

        return result;
    }

    /**
     * Six technologies are mapped to controllers, and any other value throws. A null technology
     * throws NullPointerException from the switch.
     */
    public static Controllers getActiveTopologyController(final TechnologyType technology) {
        switch (technology) {
            case QOS:
                return Controllers.QOS_SYSTEM_TOPOLOGY;
            case NETFLOW:
                return Controllers.NETFLOW_SYSTEM_TOPOLOGY;
            case NEXT_HOP_ROUTING:
                return Controllers.ROUTING_NEXT_HOP_TOPOLOGY;
            case ROUTING:
                return Controllers.ROUTING_PROTOCOL_TOPOLOGY;
            case IPSLA:
                return Controllers.IPSLA_TOPOLOGY;
            case LAYER2:
                return Controllers.LAN_SYSTEM_TOPOLOGY;
            default:
                throw new IllegalArgumentException(technology + " is not currently supported");
        }
    }

    /**
     * Matches the title against each supported technology's display name in turn. An unmatched or
     * null title ends in the IllegalArgumentException.
     */
    public static Controllers getActiveTopologyController(final String activeTitle) {
        if (TechnologyType.QOS.getDisplayName().equals(activeTitle)) {
            return Controllers.QOS_SYSTEM_TOPOLOGY;
        } else if (TechnologyType.NETFLOW.getDisplayName().equals(activeTitle)) {
            return Controllers.NETFLOW_SYSTEM_TOPOLOGY;
        } else if (TechnologyType.NEXT_HOP_ROUTING.getDisplayName().equals(activeTitle)) {
            return Controllers.ROUTING_NEXT_HOP_TOPOLOGY;
        } else if (TechnologyType.ROUTING.getDisplayName().equals(activeTitle)) {
            return Controllers.ROUTING_PROTOCOL_TOPOLOGY;
        } else if (TechnologyType.IPSLA.getDisplayName().equals(activeTitle)) {
            return Controllers.IPSLA_TOPOLOGY;
        } else if (TechnologyType.LAYER2.getDisplayName().equals(activeTitle)) {
            return Controllers.LAN_SYSTEM_TOPOLOGY;
        }

        throw new IllegalArgumentException(activeTitle + " is not currently supported");
    }
}
