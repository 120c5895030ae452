/*
 * Shows QoS bandwidth for one site at a time. A command bar holds a site combo box, filled from
 * the SITE entity tags and sorted case-insensitively, plus direction and WAN split buttons above a
 * QosDestinationBandwidthChartPanel. Each user choice pushes the site, direction or WAN filter
 * into the chart panel, refreshes its table model and rebuilds the title. When no sites exist the
 * combo holds the single placeholder "No sites defined.", and hasNoDestinations makes every
 * handler ignore it. The config listener is added in the constructor, while startPolling adds the
 * site-label and data listeners; dispose removes all of them.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.action.CommandBar;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.SiteGadget;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.dashboard.DashboardConstants;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.listener.DataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;

/**
 * Acts as both a data listener (only to refresh its update message) and a site gadget whose
 * settings can be restored through setSettings.
 */
public class QosSiteGadget extends CollapsiblePaneGadget implements DataListener<QosChartDataEvent>, SiteGadget {

    // Data members for caching services
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final QosChartDataControllerImpl qosChartDataController;

    private QosDestinationBandwidthChartPanel qosDestinationChartPanel;

    // UI Components
    private final CommandBar commandBar = new CommandBar();
    private final JComboBox<String> siteComboBox = new JComboBox<>();
    /**
     * Last set of SITE tags read by getSiteNames; it is replaced by the store's set on every
     * refresh of the combo box.
     */
    private Set<EntityTag> siteTags;
    /**
     * Site name currently fed to the chart panel; the combo handler compares against it so
     * reselecting the same site does nothing.
     */
    private String selectedDestination;
    /**
     * Kept as a single instance so dispose can remove exactly what the constructor registered; the
     * wrapper built with async().onEdt() is what gets registered.
     */
    private final SdfConfigListener pollingIntervalChangeListener = ExecutorProxy.wrap(
            new PollingIntervalChangeListener()).async().onEdt();

    // Mode selection
    private final JideSplitButton directionButton = new JideSplitButton();
    private final JideSplitButton wanButton = new JideSplitButton();

    // internal model
    private QosChartType chartType;
    /**
     * True while the WAN-only filter is active; each WAN action runs only when it flips this flag.
     */
    private boolean isWan;
    /**
     * Stays false when the gadget is built with only the placeholder, so updateGadget adds the
     * panel once a real site appears.
     */
    private boolean isChartPanelAdded = false;

    /**
     * Added in startPolling and removed in dispose.
     */
    private final UserDefinedEntityPropertiesChangeListener siteLabelistener =
            new DestinationLabelChangeListener();

    public QosSiteGadget(Gadget gadget, ClientServices services) {
        super(gadget, services);
        qosChartDataController = this.services.getQosChartDataController();
        configManager = this.services.getSdfConfigManager();
        userDefinedEntityProperties = services.getUserDefinedEntityProperties();

        // Runs before the direction menu exists, so the title it sets has an empty direction; the
        // constructor sets the title again further down.
        populateSiteComboBox();

        // Construct the command bar.
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.add(siteComboBox);
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.addSeparator();

        commandBar.add(Box.createHorizontalStrut(4));
        // Must run before the chart panel is built, because it sets chartType to OUT_INTERFACE,
        // which is passed to the panel's constructor.
        populateDirectionMenu();
        commandBar.add(directionButton);

        populateWanMenu();
        commandBar.add(wanButton);

        qosDestinationChartPanel = new QosDestinationBandwidthChartPanel(this.services,
                chartType, "", "", "Avg Kbps", selectedDestination);
        // Initialises the table for the outbound direction, matching the default set by
        // populateDirectionMenu.
        if (siteComboBox.getItemCount() > 0) {
            qosDestinationChartPanel.updateTableModel(siteComboBox.getSelectedItem().toString(),
                    DashboardConstants.OUTBOUND);
        }

        qosDestinationChartPanel.setTimes();

        // Add listener for device settings change (i.e. polling interval, etc)
        configManager.addSdfConfigListener(pollingIntervalChangeListener);

        // Use layout manager.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(commandBar, BorderLayout.NORTH);

        // Add the chart panel.
        qosDestinationChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        qosDestinationChartPanel.setBackground(Color.WHITE);

        // The chart is only placed in the pane for real sites; with just the placeholder it waits
        // for updateGadget.
        if (siteComboBox.getItemCount() > 0 &&
                !siteComboBox.getItemAt(0).equals("No sites defined.")) {
            getContentPane().add(qosDestinationChartPanel, BorderLayout.CENTER);
            isChartPanelAdded = true;
        }
        getContentPane().setPreferredSize(new Dimension(775, 335));
        qosDestinationChartPanel.getSplitPane().setResizeWeight(0.75);
        if (siteComboBox.getItemCount() > 0) {
            siteComboBox.setSelectedIndex(0);
            selectedDestination = siteComboBox.getItemAt(0).toString();
            // With a site "Main" this gives "Main (Outbound) - All interfaces"; with the
            // placeholder the title is built from the placeholder text.
            setTitle();
        } else {
            siteComboBox.addItem("No sites defined.");
            siteComboBox.setSelectedIndex(0);
        }

    }

    /**
     * Populate the WAN menu and create listener for selected item.
     */

    private void populateWanMenu() {
        // Each WAN action works the same way: flag, button label, panel filter, data recompute for
        // the new filter, redraw, table refresh, title, in that order.
        wanButton.add(new AbstractAction("All interfaces") {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!hasNoDestinations() && isWan) {
                    isWan = false;
                    wanButton.setText("All interfaces");
                    qosDestinationChartPanel.setWanOnly(false);
                    qosDestinationChartPanel.updateDataForWan();
                    qosDestinationChartPanel.updateChartPanel();

                    // The table model receives the WAN mode label here, whereas the direction
                    // actions pass the direction label.
                    qosDestinationChartPanel.updateTableModel(siteComboBox.getSelectedItem().toString(),
                            "All interfaces");
                    setTitle();
                }
            }
        });
        wanButton.add(new AbstractAction("WAN only") {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!hasNoDestinations() && !isWan) {
                    isWan = true;
                    wanButton.setText("WAN only");
                    qosDestinationChartPanel.setWanOnly(true);
                    qosDestinationChartPanel.updateDataForWan();
                    qosDestinationChartPanel.updateChartPanel();
                    qosDestinationChartPanel.updateTableModel(siteComboBox.getSelectedItem().toString(),
                            "WAN only");
                    setTitle();
                }
            }
        });
        // Default label matches isWan starting as false.
        wanButton.setText("All interfaces");
    }

    /**
     * Populate the direction menu and create listener for selected item.
     */
    private void populateDirectionMenu() {

        // Each direction action sets the button label, chartType and the panel's chart type, then
        // switches the panel's dataset map before redrawing, refreshing the table and the title.
        directionButton.add(new AbstractAction(DashboardConstants.INBOUND) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Skips the work when inbound is already shown or only the placeholder exists.
                if (!hasNoDestinations() && !chartType.equals(QosChartType.IN_INTERFACE)) {
                    directionButton.setText(DashboardConstants.INBOUND);
                    QosSiteGadget.this.chartType = QosChartType.IN_INTERFACE;
                    qosDestinationChartPanel.setChartType(chartType);
                    qosDestinationChartPanel.setInboundDatasetMap();
                    qosDestinationChartPanel.updateChartPanel();
                    qosDestinationChartPanel.updateTableModel(siteComboBox.getSelectedItem().toString(),
                            DashboardConstants.INBOUND);
                    setTitle();
                }
            }
        });

        directionButton.add(new AbstractAction(DashboardConstants.OUTBOUND) {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!hasNoDestinations() && !chartType.equals(QosChartType.OUT_INTERFACE)) {
                    directionButton.setText(DashboardConstants.OUTBOUND);
                    QosSiteGadget.this.chartType = QosChartType.OUT_INTERFACE;
                    qosDestinationChartPanel.setChartType(chartType);
                    qosDestinationChartPanel.setOutboundDatasetMap();
                    qosDestinationChartPanel.updateChartPanel();

                    qosDestinationChartPanel.updateTableModel(siteComboBox.getSelectedItem().toString(),
                            DashboardConstants.OUTBOUND);
                    setTitle();
                }
            }
        });

        // Set the default direction type
        chartType = QosChartType.OUT_INTERFACE;
        directionButton.setText(DashboardConstants.OUTBOUND);
    }

    private boolean hasNoDestinations() {
        // True only when the placeholder is the sole entry; an empty combo box returns false.
        return (siteComboBox.getItemCount() == 1) &&
                siteComboBox.getItemAt(0).equals("No sites defined.");
    }

    /**
     * Set the title of the gadget, includes site name and direction.
     */
    @Override
    public void setTitle() {
        // Reads the current button labels, so callers update the labels before calling this.
        StringBuilder title = new StringBuilder(siteComboBox.getSelectedItem().toString());
        title.append(" (").append(directionButton.getText()).append(")");
        title.append(" - ").append(wanButton.getText());
        setTitle(title.toString());
    }

    /**
     * Keeps the chart panel's per-device intervals in step with device settings changes.
     */
    public class PollingIntervalChangeListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {

            if (DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED == event.getType()) {
                // The polling interval is scaled by 30 and stored per device serial; a poll
                // interval of 5 becomes 150.
                long newInterval = event.getDeviceSettings().getPollInterval() * 30L;
                qosDestinationChartPanel.getIntervalsMap().put(event.getSerial(), newInterval);
                // A single event always redraws, even when the interval is unchanged.
                qosDestinationChartPanel.setTimes();
                qosDestinationChartPanel.updateChartPanel();
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {


            if (DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED == event.getType()) {
                boolean needsUpdate = false;
                for (DeviceConfigEvent e : event.getSingleDeviceConfigEvents()) {

                    long newInterval = e.getDeviceSettings().getPollInterval() * 30L;
                    // put returns the previous value, which is null for a serial not seen before.
                    Long oldInterval = qosDestinationChartPanel.getIntervalsMap().
                            put(e.getSerial(), newInterval);

                    // Objects.equals handles the null previous value, so a new serial counts as a
                    // change.
                    if (!Objects.equals(oldInterval, newInterval)) {
                        needsUpdate = true;
                    }
                }

                // Redraws at most once per bulk event, and only if some interval actually changed.
                if (needsUpdate) {
                    qosDestinationChartPanel.setTimes();
                    qosDestinationChartPanel.updateChartPanel();
                }
            }
        }
    }

    /**
     * Adds the panel on first use, drops the old streams, then adds streams and redraws for the
     * site currently selected.
     */
    public void updateGadget() {
        if (!isChartPanelAdded) {
            getContentPane().add(qosDestinationChartPanel, BorderLayout.CENTER);
            isChartPanelAdded = true;
        }

        // Old streams are removed before the selection is read, so the previous site's streams
        // never stay attached.
        qosDestinationChartPanel.removeDataStreams();
        if (siteComboBox.getSelectedItem() != null) {
            selectedDestination = siteComboBox.getSelectedItem().toString();
            qosDestinationChartPanel.setSelectedDestination(selectedDestination);
            qosDestinationChartPanel.addDataStreams();
            qosDestinationChartPanel.updateDataForWan();
            qosDestinationChartPanel.updateChartPanel();
        } else {
            qosDestinationChartPanel.clearPanel();
        }
    }

    @Override
    public void dispose() {
        // Undoes the registrations made in the constructor and in startPolling.
        qosDestinationChartPanel.disposePanel();
        qosChartDataController.removeListener(this);
        userDefinedEntityProperties.removeChangeListener(siteLabelistener);
        configManager.removeSdfConfigListener(pollingIntervalChangeListener);
    }

    /**
     * Rebuilds the site list; the selected site and title are reset to the first entry.
     */
    private void populateSiteComboBox() {
        siteComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // Detaches every action listener first so the item changes below do not reach the
        // site-change handler and handlers do not pile up across rebuilds.
        for (ActionListener actionListener : siteComboBox.getActionListeners()) {
            siteComboBox.removeActionListener(actionListener);
        }
        siteComboBox.removeAllItems();

        Set<String> siteNames = getSiteNames();

        // With no sites only the placeholder is added and no action listener is attached.
        if (siteNames.size() == 0) {
            siteComboBox.addItem("No sites defined.");
            siteComboBox.setSelectedIndex(0);
        } else {
            List<String> siteList = new ArrayList<>(siteNames);
            // Case-insensitive order, e.g. "alpha", "Beta", "gamma" instead of "Beta", "alpha",
            // "gamma".
            Collections.sort(siteList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            for (String site : siteList) {
                siteComboBox.addItem(site);
            }
            // Selected before the listener is attached, so this selection triggers no chart
            // update.
            siteComboBox.setSelectedIndex(0);

            // (Re-)Add the action listener.
            siteComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String newDestination = siteComboBox.getSelectedItem().toString();
                    // Ignores the placeholder and a reselection of the site already shown.
                    if (!hasNoDestinations() && !newDestination.equals(selectedDestination)) {
                        // The selected destination has changed.
                        // change the charts and tables accordingly
                        qosDestinationChartPanel.updateTableModel(newDestination,
                                directionButton.getText());
                        updateGadget();
                        setTitle();
                        setUpdateMessage();
                    }
                }
            });

            // Resets the tracked site to the first entry, matching the selection made above.
            selectedDestination = siteComboBox.getItemAt(0).toString();
            setTitle();
        }
    }

    /**
     * Get the site names from the user defined entity properties store
     *
     * @return the site names
     */
    private Set<String> getSiteNames() {
        // A set, so several tags with the same name yield one combo entry.
        Set<String> ret = new HashSet<>();
        if (siteTags == null) {
            siteTags = new HashSet<>();
        } else {
            siteTags.clear();
        }
        // The field now refers to the set returned by the store.
        siteTags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);
        for (EntityTag siteTag : siteTags) {
            ret.add(siteTag.getName());
        }
        return ret;
    }

    @Override
    public PropNode export(PropNode parentNode, int childNodeId) {
        // Saves the gadget name, the selected site and the direction label; the WAN mode is not
        // saved.
        PropNode node = super.export(parentNode, childNodeId);
        node.putString("gadgetName", "QosSiteGadget");

        if (siteComboBox.getItemCount() > 0) {
            node.putString("destination", siteComboBox.getSelectedItem().toString());
        }

        node.putString("direction", directionButton.getText());
        return node;
    }

    @Override
    public void dataFired(QosChartDataEvent event) {
        setUpdateMessage();
    }

    @Override
    public String getGadgetName() {
        return "QosSiteGadget";
    }


    @Override
    public void setSettings(String settingsTarget, String direction) {
        // A target missing from the list leaves the current selection as it is; selecting a real
        // site fires the combo handler, which moves the chart to that site.
        qosDestinationChartPanel.setTimes();

        // Find the requested destination in the combo box, or select the first one
        // when no sites are defined.
        if (!settingsTarget.equals("No sites defined.")) {
            for (int i = 0; i < siteComboBox.getItemCount(); i++) {
                if (siteComboBox.getItemAt(i).equals(settingsTarget)) {
                    siteComboBox.setSelectedIndex(i);
                    break;
                }
            }
        } else if (siteComboBox.getItemCount() > 0) {
            siteComboBox.setSelectedIndex(0);
        }

        // Determine the option to select, based on inbound or outbound.
        if ("Inbound".equals(direction)) {
            selectItem(directionButton, InterfaceDirection.INPUT.getDisplayName());
        } else if ("Outbound".equals(direction)) {
            selectItem(directionButton, InterfaceDirection.OUTPUT.getDisplayName());
        }

    }

    @Override
    public void startPolling() {
        // Reselects the tracked site, which the combo handler ignores because it equals
        // selectedDestination, then reattaches the panel's streams.
        userDefinedEntityProperties.addChangeListener(siteLabelistener);
        if (selectedDestination != null && !hasNoDestinations()) {
            siteComboBox.setSelectedItem(selectedDestination);
            qosDestinationChartPanel.addDataStreams();
        }

        // The panel is registered before the gadget with the data controller.
        qosChartDataController.addListener(qosDestinationChartPanel);
        qosChartDataController.addListener(this);
    }

    /**
     * Rebuilds the site list on any entity-property change, keeping the previous selection when
     * that site still exists.
     */
    class DestinationLabelChangeListener implements UserDefinedEntityPropertiesChangeListener {

        @Override
        public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
            // Local that shadows the field, holding the selection from before the rebuild.
            String selectedDestination = "";

            if (siteComboBox.getItemCount() > 0) {
                // Select "No sites defined." if no site exists
                if (siteComboBox.getItemAt(0).equals("No sites defined.")) {
                    selectedDestination = siteComboBox.getItemAt(0).toString();
                } else {
                    selectedDestination = siteComboBox.getSelectedItem().toString();
                }
            }
            // Resets the selection to the first site, so reselecting a different previous site
            // below fires the combo handler.
            populateSiteComboBox();

            // Three outcomes follow: real sites exist, the list is empty, or only the placeholder
            // remains.
            if (siteComboBox.getItemCount() > 0 && !hasNoDestinations()) {
                boolean foundDest = false;
                for (int i = 0; i < siteComboBox.getItemCount() &&
                        !foundDest; i++) {
                    if (siteComboBox.getItemAt(i).equals(selectedDestination)) {
                        siteComboBox.setSelectedIndex(i);
                        foundDest = true;
                    }
                }
                if (!foundDest) {
                    // Can't find the previous selected destination because
                    // the site was deleted.  Select the first site.
                    siteComboBox.setSelectedIndex(0);
                    // The combo handler does not fire here because the rebuild already selected
                    // this first site, so the table is refreshed directly.
                    qosDestinationChartPanel.updateTableModel(siteComboBox.getItemAt(0),
                            directionButton.getText());
                }
                qosDestinationChartPanel.setTimes();
                // Runs even if the combo handler already updated, so the panel is placed and
                // streamed for the final selection.
                updateGadget();
            } else if (siteComboBox.getItemCount() == 0) {
                // All sites are deleted. Re-add the "No sites defined."
                // notification text.
                siteComboBox.addItem("No sites defined.");
                siteComboBox.setSelectedIndex(0);
            } else {
                // All sites are deleted and only the placeholder is shown, so no streams are kept.
                qosDestinationChartPanel.removeDataStreams();
                qosDestinationChartPanel.clearPanel();
                setTitle();
            }
            setUpdateMessage();
        }
    }
}
