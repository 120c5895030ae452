/*
 * Builds the Swing panel that shows IP SLA test status: a command bar with stat-type radio
 * buttons, run and stop split buttons, manage, export, a quick filter and help, placed above a
 * tabbed pane of test tables. Most actions fetch the selected tab, cast it to
 * IpslaTestStatusTableScrollPane and delegate to it. The selected tab index and stat type are read
 * from client preferences at construction and written back in close(). Topology selections come in
 * through TopologySelectionListener and are pushed to every tab, while updateControllerSelection
 * sends a selection back to the topology controller. Capability access is reserved in the
 * constructor and released in close().
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaTestStatusPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fixed prefix of the frame title that updateParentTitle completes with the tab's test type
     * and the stat type.
     */
    private final String TITLE = "IP SLA Test Status";

    private JFrame parent;
    private ClientServices services;

    private final ClientPreferences preferences;
    private IpslaSystemTopologyController topologyController;
    private final TopologySelectionListener topologySelectionListener;

    private IpslaTestStatusTabbedPane tabs;

    private JideSplitButton startButton;
    private JideSplitButton stopButton;
    private JideButton manageButton;

    /**
     * Index of the tab whose selection listener is active; the tab change listener reads it as the
     * previous tab before overwriting it, and close() saves it as the "ipslaTabIndex" preference.
     */
    private int currentSelectedIndex = 0;
    /**
     * Stat type shared by every tab; it is changed only through updateStatType and saved by name
     * in close().
     */
    private IpslaStatType currentStatType;

    private QuickTableFilterField filterField;

    /**
     * Capabilities granted by requireCapabilityAccess in the constructor; close() releases them
     * only when the set is non-empty.
     */
    private final Set<Capability> access;
    /**
     * True only when the granted set holds CONFIGURE_REMOTE_DEVICE_ADVANCED; it gates the run and
     * stop menu items, both when they are enabled and when they are clicked.
     */
    private final boolean haveCapabilityAccess;

    // IP SLA test options
    private static final int SELECTED_TEST_INDEX = 0;
    /**
     * These indices match the order of the option arrays in createStartButton and createStopButton
     * and the item positions used by updateButtons, so all three must change together.
     */
    private static final int SELECTED_GROUP_INDEX = 1;
    private static final int ALL_DEVICE_TEST_INDEX = 2;
    private static final int ALL_TESTS_INDEX = 3;

    public IpslaTestStatusPanel(final JFrame parent, final ClientServices services, final IpslaSystemTopologyController topologyController) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topologyController);

        this.parent = parent;
        this.services = services;
        this.topologyController = topologyController;

        preferences = services.getClientPreferences();
        // Saved tab index that is passed to the tabbed pane as its initial selection and becomes
        // the tab whose listener is activated below.
        final int index = preferences.getGeneralIntPreference("ipslaTabIndex");
        currentSelectedIndex = index;
        final String pref = preferences.getGeneralStringPreference("ipslaStatType");
        // The stat type is stored by enum name, so getEnumForName turns the saved string back into
        // the constant.
        this.currentStatType = IpslaStatType.getEnumForName(pref);

        setLayout(new BorderLayout());
        // The command bar is built before the tabbed pane because createCommandBar creates
        // filterField, which createTabbedPane passes into the tabs.
        add(createCommandBar(), BorderLayout.NORTH);
        add(createTabbedPane(), BorderLayout.CENTER);
        updateParentTitle();
        activateListSelectionListener(currentSelectedIndex);
        topologySelectionListener = new TopologySelectionListener();
        topologyController.addIpSlaSegmentSelectionListener(topologySelectionListener);
        updateButtons();
        // The second argument is false; haveCapabilityAccess then checks whether the returned set
        // actually holds the required capability.
        final Capability requiredCapability = Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED;
        this.access = services.getClientActions().requireCapabilityAccess(parent, false, requiredCapability);
        this.haveCapabilityAccess = access.contains(requiredCapability);
    }

    private CommandBar createCommandBar() {
        // command bar
        final CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(true);

        // ip sla stat type radio buttons
        final ButtonGroup group = new ButtonGroup();
        // One radio button per stat type, labelled with its name(); the listener maps the label
        // back through getEnumForName, so label and enum name must stay equal.
        for (final IpslaStatType type : IpslaStatType.values()) {
            final JRadioButton radio = new JRadioButton(type.name());
            radio.setOpaque(false);
            if (type == currentStatType) {
                radio.setSelected(true);
            }
            radio.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    final JRadioButton button = (JRadioButton) e.getSource();
                    // A ChangeListener also fires on rollover, press and arm, and on the button
                    // losing selection, so only the selected button's event changes the type, and
                    // updateStatType ignores a repeat of the current type.
                    if (button.isSelected()) {
                        final String name = button.getText();
                        updateStatType(IpslaStatType.getEnumForName(name));
                    }
                }
            });
            group.add(radio);
            commandBar.add(radio);
        }

        // start button
        commandBar.add(createStartButton());

        // stop button
        commandBar.add(createStopButton());

        commandBar.addSeparator();

        // manage ipsla tests button
        manageButton = new JideButton(new AbstractAction("Manage Tests") {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Manage Tests always acts on whichever tab is selected when it is clicked.
                final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(tabs.getSelectedIndex());
                tab.manageTests();
            }
        });
        manageButton.setToolTipText("Manage IP SLA tests on device");
        manageButton.setEnabled(false);
        commandBar.add(manageButton);

        commandBar.addSeparator();

        // export
        final JideButton exportButton = new JideButton(new AbstractAction("Export") {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                final File file = ClientDialogs.promptExportIpSlaData(preferences, JideSwingUtilities.getFrame(IpslaTestStatusPanel.this));
                // A null file means the export prompt was cancelled, so nothing is written.
                if (file != null) {
                    exportData(file);
                }
            }
        });
        commandBar.add(exportButton);

        // expansion space
        commandBar.addExpansion();

        // quick filter field
        filterField = new QuickTableFilterField();
        filterField.setHintText("Type here to filter tests");
        commandBar.add(filterField);

        // The filter field sits between two expansion gaps, with the help button after the second
        // one.
        commandBar.addExpansion();

        // help button
        final JideButton helpButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/help_16x16.png"));
        helpButton.setToolTipText("Help");
        helpButton.setMargin(new Insets(5, 5, 5, 5));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("Show_Test_Status");
            }
        });
        commandBar.add(helpButton);
        return commandBar;
    }

    private JideSplitButton createStartButton() {
        // Order matters: the position of each label is the index used in the switch below and in
        // updateButtons, for example "Run All Tests on Selected Devices" is 2, which is
        // ALL_DEVICE_TEST_INDEX.
        final String[] startTestOptions = {"Run Selected Tests", "Run Selected Groups", "Run All Tests on Selected Devices",
                "Run All Tests"};
        final String[] toolTips = {"Run selected tests", "Run selected groups", "Run all tests on selected devices",
                "Run all tests"};
        startButton = new JideSplitButton("Run Tests");
        startButton.setToolTipText("Start(schedule) tests");
        startButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/scheduled.png"));
        for (final String s : startTestOptions) {
            startButton.add(new AbstractAction(s) {
                @Override
                public void actionPerformed(final ActionEvent ae) {
                    // Two checks run on each click: the client-wide capability check (null
                    // parent), then the access reserved in the constructor, with a message shown
                    // when the reservation lacks the capability.
                    if (!services.getClientActions().requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                        return;
                    }
                    if (!haveCapabilityAccess) {
                        JOptionPane.showMessageDialog(parent, "You are not authorized to do that.");
                        return;
                    }
                    final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(tabs.getSelectedIndex());
                    // The index is recovered by finding the item's label in the array, for example
                    // "Run Selected Groups" gives 1 and calls startSelectedGroups; the split
                    // button's tooltip is then set to the option just used.
                    final int index = Arrays.asList(startTestOptions).indexOf(s);
                    startButton.setToolTipText(toolTips[index]);
                    switch (index) {
                        case SELECTED_TEST_INDEX:
                            tab.startSelectedTests();
                            break;
                        case SELECTED_GROUP_INDEX:
                            tab.startSelectedGroups();
                            break;
                        case ALL_DEVICE_TEST_INDEX:
                            tab.startAllTestsOnSelectedDevices();
                            break;
                        case ALL_TESTS_INDEX:
                            tab.startAllTests();
                            break;
                    }
                }
            });
        }
        // With always-dropdown set, clicking the main part of the split button also opens the
        // option menu.
        startButton.setAlwaysDropdown(true);
        return startButton;
    }

    private JideSplitButton createStopButton() {
        String[] stopTestOptions = {"Stop Selected Tests", "Stop Selected Groups", "Stop All Tests on Selected Devices",
                "Stop All Tests"};
        final String[] toolTips = {"Stop selected tests", "Stop selected groups", "Stop all tests on selected devices",
                "Stop all tests"};
        stopButton = new JideSplitButton("Stop Tests");
        stopButton.setToolTipText("Stop(unschedule) tests");
        stopButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/not_scheduled.png"));
        // Same index scheme as the start button: the label's position in stopTestOptions selects
        // the stop call and the tooltip.
        for (final String s : stopTestOptions) {
            stopButton.add(new AbstractAction(s) {
                @Override
                public void actionPerformed(final ActionEvent ae) {
                    if (!services.getClientActions().requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                        return;
                    }
                    if (!haveCapabilityAccess) {
                        JOptionPane.showMessageDialog(parent, "You are not authorized to do that.");
                        return;
                    }
                    final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(tabs.getSelectedIndex());
                    final int index = Arrays.asList(stopTestOptions).indexOf(s);
                    stopButton.setToolTipText(toolTips[index]);
                    switch (index) {
                        case SELECTED_TEST_INDEX:
                            tab.stopSelectedTests();
                            break;
                        case SELECTED_GROUP_INDEX:
                            tab.stopSelectedGroups();
                            break;
                        case ALL_DEVICE_TEST_INDEX:
                            tab.stopAllTestsOnSelectedDevices();
                            break;
                        case ALL_TESTS_INDEX:
                            tab.stopAllTests();
                            break;
                    }
                }
            });
        }
        stopButton.setAlwaysDropdown(true);
        return stopButton;
    }

    /**
     * Enables menu items from the selected tab's state, and only when that tab is showing;
     * otherwise the current states are left as they are. With a row selected, every run and stop
     * item follows haveCapabilityAccess, except the group items, which also need a selected group;
     * Manage Tests is enabled whatever the capability. With no row selected, only the "All Tests"
     * items can be enabled.
     */
    public void updateButtons() {
        final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(tabs.getSelectedIndex());
        if (tab.isShowing()) {
            // run or stop buttons
            if (tab.isRowSelected()) {
                startButton.getItem(SELECTED_TEST_INDEX).setEnabled(haveCapabilityAccess);
                startButton.getItem(ALL_DEVICE_TEST_INDEX).setEnabled(haveCapabilityAccess);
                startButton.getItem(ALL_TESTS_INDEX).setEnabled(haveCapabilityAccess);
                stopButton.getItem(SELECTED_TEST_INDEX).setEnabled(haveCapabilityAccess);
                stopButton.getItem(ALL_DEVICE_TEST_INDEX).setEnabled(haveCapabilityAccess);
                stopButton.getItem(ALL_TESTS_INDEX).setEnabled(haveCapabilityAccess);
                manageButton.setEnabled(true);
                if (tab.isGroupSelected()) {
                    startButton.getItem(SELECTED_GROUP_INDEX).setEnabled(haveCapabilityAccess);
                    stopButton.getItem(SELECTED_GROUP_INDEX).setEnabled(haveCapabilityAccess);
                } else {
                    startButton.getItem(SELECTED_GROUP_INDEX).setEnabled(false);
                    stopButton.getItem(SELECTED_GROUP_INDEX).setEnabled(false);
                }
            } else {
                startButton.getItem(SELECTED_TEST_INDEX).setEnabled(false);
                startButton.getItem(SELECTED_GROUP_INDEX).setEnabled(false);
                startButton.getItem(ALL_DEVICE_TEST_INDEX).setEnabled(false);
                startButton.getItem(ALL_TESTS_INDEX).setEnabled(haveCapabilityAccess);
                stopButton.getItem(SELECTED_TEST_INDEX).setEnabled(false);
                stopButton.getItem(SELECTED_GROUP_INDEX).setEnabled(false);
                stopButton.getItem(ALL_DEVICE_TEST_INDEX).setEnabled(false);
                stopButton.getItem(ALL_TESTS_INDEX).setEnabled(haveCapabilityAccess);
                manageButton.setEnabled(false);
            }
        }
    }

    /**
     * Every tab gets the new type, not only the selected one, so switching tabs later shows the
     * same type; the title is rebuilt because it includes the type name.
     */
    private void updateStatType(final IpslaStatType statType) {
        if (currentStatType != statType) {
            currentStatType = statType;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(i);
                tab.updateStatType(currentStatType);
            }
            updateParentTitle();
        }
    }

    /**
     * Only the selected tab's data is written; try-with-resources closes the writer, and an
     * IOException from opening or writing is shown in an error dialog and logged.
     */
    public void exportData(final File file) {
        try (final FileWriter out = new FileWriter(file)) {
            writeOutIpSlaTableData(out);
        } catch (final IOException ex) {
            JOptionPane.showMessageDialog(this, "An exception has occurred.\n" + ex, "Export Data", JOptionPane.ERROR_MESSAGE);
            LOGGER.error("Error exporting data.", ex);
        }
    }

    private void writeOutIpSlaTableData(final FileWriter out) throws IOException {
        final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(tabs.getSelectedIndex());
        tab.writeOutIpSlaTableData(out);
    }

    /**
     * A tab without a test type shows as all tests, for example "IP SLA Test Status: All Tests "
     * followed by the stat type name.
     */
    private void updateParentTitle() {
        final IpslaTestStatusTableScrollPane<?> tab = (IpslaTestStatusTableScrollPane<?>) tabs.getComponentAt(tabs.getSelectedIndex());
        if (tab.getTestType() != null) {
            parent.setTitle(TITLE + ": " + tab.getTestType().getDisplayName() + " " + currentStatType.name());
        }
        else {
            parent.setTitle(TITLE + ": All Tests " + currentStatType.name());
        }
    }

    /**
     * Only the selected tab's list selection listener is active; the tab change listener pairs
     * this with deactivateListSelectionListener on the previous index.
     */
    private void activateListSelectionListener(final int index) {
        final Component tab = tabs.getComponentAt(index);
        final IpslaTestStatusTableScrollPane<?> ipslaTablePane = (IpslaTestStatusTableScrollPane<?>) tab;
        ipslaTablePane.activateListSelectionListener();
    }

    private void deactivateListSelectionListener(
            final int index) {
        final Component tab = tabs.getComponentAt(index);
        final IpslaTestStatusTableScrollPane<?> ipslaTablePane = (IpslaTestStatusTableScrollPane<?>) tab;
        ipslaTablePane.deactivateListSelectionListener();
    }

    public void updateControllerSelection(Set<Pair<DeviceSerial, String>> segments) {
        // The segment set is passed to the topology controller as an immutable set.
        topologyController.selectIpSlaSegment(CollectionUtils.toImmutableSet(segments));
    }

    private JComponent createTabbedPane() {
        tabs = new IpslaTestStatusTabbedPane(this, services, filterField, currentSelectedIndex, currentStatType);
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(
                    final ChangeEvent evt) {
                // The steps run in order: deactivate the old tab while currentSelectedIndex still
                // holds it, activate the new one, update title and buttons, clear and refresh the
                // new tab, and only then store the new index. Storing it earlier would leave the
                // old tab's listener active.
                final int selectedIndex = tabs.getSelectedIndex();
                deactivateListSelectionListener(currentSelectedIndex);
                activateListSelectionListener(selectedIndex);
                updateParentTitle();
                updateButtons();
                refresh(selectedIndex);
                currentSelectedIndex = selectedIndex;
            }
        });
        return tabs;
    }

    private void refresh(final int index) {
        final Component tab = tabs.getComponentAt(index);
        final IpslaTestStatusTableScrollPane scrollPane = (IpslaTestStatusTableScrollPane) tab;
        // The selection is cleared before the reload, so the new tab starts with nothing selected
        // and updateButtons has already disabled the selection-based items.
        scrollPane.clearSelection();
        scrollPane.refresh();
    }

    /**
     * Saves the tab index and stat type as preferences, closes the tabs and deactivates the
     * current tab's listener; reserved access is released on a background thread through
     * ThreadManagement, and only when something was granted.
     */
    public void close() {
        preferences.putGeneralIntPreference("ipslaTabIndex", currentSelectedIndex);
        preferences.putGeneralStringPreference("ipslaStatType", currentStatType.name());
        tabs.close();
        deactivateListSelectionListener(currentSelectedIndex);
        if (access.size() > 0) {
            ThreadManagement.performInThread(new Runnable() {
                @Override
                public void run() {
                    services.getCapabilityAccessService().releaseAccess(access);
                }
            }, "Releasing capability access...");
        }
    }

    /**
     * Receives topology segment selections (device serial and name pairs) and passes the new
     * selection to every tab, not only the visible one.
     */
    class TopologySelectionListener implements SelectionListener<Set<Pair<DeviceSerial, String>>> {
        @Override
        public void selectionChanged(final SelectionEvent<Set<Pair<DeviceSerial, String>>> event) {
            final Set<Pair<DeviceSerial, String>> set = event.getNewSelection();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                final Component tab = tabs.getComponentAt(i);
                final IpslaTestStatusTableScrollPane scrollPane = (IpslaTestStatusTableScrollPane) tab;
                scrollPane.setSelectedTests(set);
            }
        }
    }
}
