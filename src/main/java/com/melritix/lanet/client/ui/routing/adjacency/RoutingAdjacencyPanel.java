/*
 * Shows routing adjacency neighbors as a command bar (export, quick filter, help) above a tabbed
 * pane of neighbor tables, and keeps the parent frame's title in step with the selected tab's
 * protocol. Selection flows both ways: topology selections reach every tab through
 * TopologySelectionListener, and updateControllerSelection forwards a set of neighbor links to the
 * topology controller. Only the selected tab has its list-selection listener active; the tab
 * change listener moves activation from the old index to the new one. The command bar must be
 * built before the tabbed pane because it creates the shared filter field. close() saves the tab
 * index and protocol and shuts down the tabs.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyController;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoutingAdjacencyPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fixed prefix of the frame title; updateParentTitle appends the selected tab's protocol name
     * or "All Protocols ".
     */
    private final String TITLE = "Adjacency Neighbors";

    private JFrame parent;
    private ClientServices services;
    private final ClientPreferences preferences;
    private RoutingSystemTopologyController topologyController;
    /**
     * Held in a field so that the same instance stays registered with the topology controller for
     * the panel's lifetime.
     */
    private final TopologySelectionListener topologySelectionListener;

    private RoutingAdjacencyTabbedPane tabs;
    /**
     * Index of the tab whose list-selection listener is currently active. It starts at 0 and is
     * passed to the tabbed pane as its initial selection, so both agree at startup. The tab change
     * handler reads it to deactivate the old tab, and close() saves it.
     */
    private int currentSelectedIndex = 0;

    /**
     * Starts as EIGRP and changes only through updateRoutingProtocol; close() saves its enum name
     * as a preference.
     */
    private RoutingProtocol currentRoutingProtocol;
    private QuickTableFilterField filterField;

    private static final int SELECTED_TEST_INDEX = 0;
    private static final int SELECTED_GROUP_INDEX = 1;
    private static final int ALL_DEVICE_TEST_INDEX = 2;
    private static final int ALL_TESTS_INDEX = 3;

    public RoutingAdjacencyPanel(JFrame parent, ClientServices services, RoutingSystemTopologyController topologyController) {

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topologyController);

        this.parent = parent;
        this.services = services;
        this.topologyController = topologyController;

        this.preferences = services.getClientPreferences();

        currentRoutingProtocol = RoutingProtocol.EIGRP;

        setLayout(new BorderLayout());

        // The command bar must be created first: it creates filterField, which createTabbedPane
        // hands to the tabbed pane, and that constructor rejects null.
        add(this.createCommandBar(), BorderLayout.NORTH);
        add(createTabbedPane(), BorderLayout.CENTER);

        // Both calls read tabs, so they can only run after createTabbedPane has set it.
        updateParentTitle();
        activateListSelectionListener(currentSelectedIndex);

        topologySelectionListener = new TopologySelectionListener();
        topologyController.addRoutingNeibhorLinkSelectionListener(topologySelectionListener);

        updateButtons();
    }

    private CommandBar createCommandBar() {

        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(true);

        ButtonGroup scopeChoiceGroup = new ButtonGroup();

        commandBar.addSeparator();

        // The export dialog returns null on cancel, and then nothing is written.
        AbstractAction exportAction = new AbstractAction("Export") {
            public void actionPerformed(final ActionEvent ae) {

                File file = ClientDialogs.promptExportAdjacencyData(preferences, JideSwingUtilities.getFrame(RoutingAdjacencyPanel.this));
                if (file == null) {
                    return;
                }

                exportData(file);
            }
        };

        JideButton exportButton = new JideButton(exportAction);
        commandBar.add(exportButton);

        // Expansions on both sides let the filter field take the free space between the export and
        // help buttons.
        commandBar.addExpansion();

        filterField = new QuickTableFilterField();
        filterField.setHintText("Type here to filter neighbors");
        commandBar.add(filterField);

        commandBar.addExpansion();

        JideButton helpButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/help_16x16.png"));
        helpButton.setToolTipText("Help");
        helpButton.setMargin(new Insets(5, 5, 5, 5));

        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("LiveAction_Routing_Module");
            }
        });
        commandBar.add(helpButton);

        return commandBar;
    }

    /**
     * Writes the selected tab's table to the file. Try-with-resources closes the writer whether or
     * not writing succeeds; an IOException is shown in an error dialog and logged, not rethrown.
     */
    public void exportData(File file) {
        try (FileWriter out = new FileWriter(file)) {
            writeOutAdjacencyTableData(out);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "An exception has occurred.\n" + ex, "Export Data", JOptionPane.ERROR_MESSAGE);
            LOGGER.error("Error exporting data.", ex);
        }
    }

    private void writeOutAdjacencyTableData(FileWriter out) throws IOException {
        // Every tab added by RoutingAdjacencyTabbedPane is a RoutingAdjacencyTableScrollPane, so
        // the cast holds. Only the selected tab is exported.
        RoutingAdjacencyTableScrollPane<?> tab = (RoutingAdjacencyTableScrollPane<?>) tabs
                .getComponentAt(tabs.getSelectedIndex());
        tab.writeOutTableData(out);
    }

    public void updateButtons() {
        RoutingAdjacencyTableScrollPane<?> tab = (RoutingAdjacencyTableScrollPane<?>) tabs
                .getComponentAt(tabs.getSelectedIndex());

        if (tab.isShowing() && tab.isRowSelected()) {
            // Set enabled value here if needed.
        }
    }

    private void updateRoutingProtocol(RoutingProtocol protocol) {

        // If the protocol has not changed, nothing happens; otherwise every tab, shown or not,
        // receives the new protocol before the title is updated.
        if (this.currentRoutingProtocol != protocol) {

            this.currentRoutingProtocol = protocol;

            for (int i = 0; i < tabs.getTabCount(); i++) {
                RoutingAdjacencyTableScrollPane<?> tab = (RoutingAdjacencyTableScrollPane<?>) tabs
                        .getComponentAt(i);

                tab.updateRoutingProtocol(this.currentRoutingProtocol);
            }

            updateParentTitle();
        }
    }

    private void updateParentTitle() {
        RoutingAdjacencyTableScrollPane<?> tab = (RoutingAdjacencyTableScrollPane<?>) tabs
                .getComponentAt(tabs.getSelectedIndex());

        // A null protocol marks the All Neighbors tab. For example, selecting the OSPF tab gives
        // "Adjacency Neighbors: " followed by OSPF's short display name.
        if (tab.getRoutingProtocol() != null) {
            parent.setTitle(TITLE + ": " + tab.getRoutingProtocol().getShortDisplayName());
        } else {
            parent.setTitle(TITLE + ": " + "All Protocols ");
        }
    }

    /**
     * Keeps exactly one tab's list-selection listener live, so table selection events come only
     * from the visible table.
     */
    private void activateListSelectionListener(int index) {
        Component tab = tabs.getComponentAt(index);
        RoutingAdjacencyTableScrollPane<?> adjacencyTablePane = (RoutingAdjacencyTableScrollPane<?>) tab;
        adjacencyTablePane.activateListSelectionListener();
    }

    private void deactivateListSelectionListener(int index) {
        Component tab = tabs.getComponentAt(index);
        RoutingAdjacencyTableScrollPane<?> adjacencyTablePane = (RoutingAdjacencyTableScrollPane<?>) tab;
        adjacencyTablePane.deactivateListSelectionListener();
    }

    /**
     * Forwards device serial and name pairs to the topology controller so that it highlights the
     * matching neighbor links.
     */
    public void updateControllerSelection(Set<Pair<DeviceSerial, String>> links) {
        this.topologyController.selectRoutingNeighborLink(links);
    }

    private JComponent createTabbedPane() {

        tabs = new RoutingAdjacencyTabbedPane(this, services, filterField, currentSelectedIndex, currentRoutingProtocol);
        // On a tab switch, activation moves from the old tab to the new one, and then the title,
        // buttons and new tab's data are refreshed.
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                int selectedIndex = tabs.getSelectedIndex();

                // Uses currentSelectedIndex, which still holds the previous tab, so it must run
                // before that field is updated.
                deactivateListSelectionListener(currentSelectedIndex);
                activateListSelectionListener(selectedIndex);

                updateParentTitle();
                updateButtons();

                refresh(selectedIndex);

                // Updated last, because the steps above need the old index.
                currentSelectedIndex = selectedIndex;
            }
        });
        return tabs;
    }

    private void refresh(int index) {
        Component tab = tabs.getComponentAt(index);
        RoutingAdjacencyTableScrollPane<?> scrollPane = (RoutingAdjacencyTableScrollPane<?>) tab;
        scrollPane.refresh();
    }

    public void close() {
        // Stores the selected tab index and the protocol name under general preference keys before
        // tearing down.
        preferences.putGeneralIntPreference("adjacencyTabIndex", currentSelectedIndex);
        preferences.putGeneralStringPreference("adjacencyProtocol", currentRoutingProtocol.name());

        // Unregisters the tabbed pane's service and monitor-model listeners, then switches off the
        // last active tab's list-selection listener.
        tabs.close();
        deactivateListSelectionListener(currentSelectedIndex);
    }

    /**
     * Receives topology selection changes and pushes the new set of (device serial, name) pairs to
     * every tab, including hidden ones, so a tab shows the current selection when it is switched
     * to.
     */
    class TopologySelectionListener implements SelectionListener<Set<Pair<DeviceSerial, String>>> {
        @Override
        public void selectionChanged(SelectionEvent<Set<Pair<DeviceSerial, String>>> event) {
            Set<Pair<DeviceSerial, String>> set = event.getNewSelection();

            for (int i = 0; i < tabs.getTabCount(); i++) {
                Component tab = tabs.getComponentAt(i);
                RoutingAdjacencyTableScrollPane<?> scrollPane = (RoutingAdjacencyTableScrollPane<?>) tab;
                scrollPane.setSelectedNeighbors(set);
            }
        }
    }
}
