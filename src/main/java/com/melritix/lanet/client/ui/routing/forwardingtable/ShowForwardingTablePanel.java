package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;
import com.melritix.commons.ui.ProgressWindow;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.SelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.domain.routing.TypeOfRoute;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowForwardingTablePanel extends JPanel implements SelectionListener<ForwardingTableEntrySelection>, ForwardingTableEventListener
{
    /**
     * One collator-based comparator shared by every panel; the sorting comparator uses it for the
     * text columns (protocol short names, route type text and plain strings), so text order
     * follows the collator rather than raw char codes.
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the last successful results only; failed refreshes leave the earlier value in place.
     * Its entry-to-output-interface map is read by the renderer, by protocol matching and when a
     * user selection is published, and export reads its forwarding table.
     */
    private FilteredForwardingTableResults                filteredForwardingTableResults;
    private ForwardingTableTable                          forwardingTableTable;
    private ForwardingTableTableModel                     forwardingTableModel;
    /**
     * Model row index equals the index in this list; the sortable table converts view rows with
     * getActualRowAt (view to model) and getSortedRowAt (model to view).
     */
    private List<FullForwardingTableEntry>                displayedEntries; // cached entries table currently maps to
    private JTextField                                    routingAlgorithmField;
    private JTextField                                    defaultNextHopField;

    private final DeviceSerial                            deviceSerial;
    /**
     * Kept hidden until the first successful refresh calls updateAndShowStatusLabel.
     */
    private final JLabel                                  statusLabel              = new JLabel();
    private ProgressWindow                                progressWindow;

    private static final String                           refreshErrorString       = "Last refresh unsuccessful.";
    private static final String                           lastUpdatedAtString      = "Last updated at";
    private static final String                           displayDataFromString    = "Displaying data from";
    private static final String                           noRoutesAvailable        = "No routes available.";
    private static final String                           loadingForwardingTableFromSampleBase = "Loading Route Table...";
    private static final String                           monitorOnlyDevice                    = "Device is monitor only";
    private DateFormat                                    dateFormat               = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Stays set after a failed refresh so the status can read "Displaying data from <time>"
     * instead of "No routes available."
     */
    private String                                        lastSuccessfulTimeString;
    private JLabel                                        refreshErrorLabel        = new JLabel(refreshErrorString);
    private JLabel                                        lastUpdateLabel          = new JLabel("");
    private JComponent                                    extraCommandBarItems;
    private boolean                                       showCommandBar           = false;
    private boolean                                       showFullTable            = true;
    /**
     * Loaded from per-device preferences in the constructor, replaced in sortChanged and written
     * back both there and in close(); sortDirection true means ascending, as taken from
     * isAscending.
     */
    private int                                           sortColumn;
    private boolean                                       sortDirection            = true;
    private CommandBar                                    commandBar;

    /**
     * Only set for selections of this device that are not of type NONE.
     */
    private ForwardingTableEntrySelection                 currentSelection;
    private SelectionContext<ForwardingTableEntrySelection> selectionContext;
    /**
     * Off by default, so user row clicks publish nothing until setGenerateSelectionEvents(true) is
     * called.
     */
    private boolean                                       generateSelectionEvents  = false;
    private final ForwardingTableEntrySelection           initialSelection;
    /**
     * Consumed by the first call to refreshForwardingTableView that gets a non-null argument,
     * which then applies initialSelection once.
     */
    private boolean                                       initialRefresh           = true;

    private final ClientServices                               services;
    private final ClientPreferences                            preferences;
    private final RouteFilterSettingsManager                   routeFilterSettingsManager;
    private final ForwardingTableManager                       forwardingTableManager;

    /**
     * Creates form
     */
    public ShowForwardingTablePanel(ClientServices services, DeviceSerial deviceSerial, boolean showCommandBar, 
            boolean showFullTable, ForwardingTableEntrySelection initialSelection)
    {
        // Same as the full constructor with no extra command bar items.
        this(services, deviceSerial, showCommandBar, showFullTable, null, initialSelection);
    }

    /**
     * Creates form
     */
    public ShowForwardingTablePanel(ClientServices services, DeviceSerial deviceSerial, boolean showCommandBar, 
            boolean showFullTable, JComponent extraCommandBarItems, ForwardingTableEntrySelection initialSelection)
    {
        // Both services and deviceSerial are dereferenced below, so they are rejected up front
        // with a clear message.
        if (services == null)
            throw new IllegalArgumentException("services is null");

        if (deviceSerial == null)
            throw new IllegalArgumentException("deviceSerial is null");

        this.services = services;
        this.preferences = services.getClientPreferences();

        this.deviceSerial = deviceSerial;
        this.showCommandBar = showCommandBar;
        this.showFullTable = showFullTable;
        this.extraCommandBarItems = extraCommandBarItems;
        this.routeFilterSettingsManager = services.getRouteFilterSettingsManager();
        this.forwardingTableManager = services.getForwardingTableManager();
        // close() is the only place that removes this registration, so every panel that is
        // discarded should be closed.
        this.forwardingTableManager.addForwardingTableListener(this);
        // Sort settings must be read before createContentPanel runs, because that method applies
        // them to the new table.
        this.sortColumn = preferences.getDeviceIntPreference("routingTableSortColumn",
                deviceSerial);
        this.sortDirection = preferences.getDeviceBooleanPreference("routingTableSortDirection",
                deviceSerial);

        setLayout(new BorderLayout());
        add(createContentPanel());

        // The red error label starts hidden and is shown only after a failed refresh.
        refreshErrorLabel.setForeground(Color.RED);
        refreshErrorLabel.setVisible(false);

        // For a monitor-only device every child component, command bar included, is disabled and
        // the status shows the monitor-only text instead of the loading text.
        if (this.services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial))
        {
            lastUpdateLabel.setText(monitorOnlyDevice);
            UiUtils.disableAllChildComponents(this);
        }
        else
            lastUpdateLabel.setText(loadingForwardingTableFromSampleBase);

        // Assigned last; it is only read on the first refresh, never during construction.
        this.initialSelection = initialSelection;
    }

    // ###################################################################################################################
    // #################################### CREATE CONTENT PANEL ######################################################
    // ###################################################################################################################

    /**
     * Creates the content panel
     * @return the content panel
     */
    public JComponent createContentPanel()
    {
        // Each call builds a new table and command bar and stores them in the forwardingTableTable
        // and commandBar fields, replacing earlier ones.
        final JPanel panel = new JPanel();
        final JPanel forwardingTableInfoPanel = createForwardingRouteInfoPanel();
        final JComponent statusPanel = createStatusPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // The command bar is always built so its menu actions exist; showCommandBar only decides
        // whether it is visible.
        final JComponent commandBar = createCommandBar();
        commandBar.setVisible(showCommandBar);

        forwardingTableTable = new ForwardingTableTable();
        // The saved sort is applied to the empty table here and applied again after each model
        // swap in refreshForwardingTableView.
        forwardingTableTable.sortColumn(sortColumn, true, sortDirection);
        forwardingTableTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Intermediate events while the user drags a selection are skipped so only the
                // final selection is published.
                if (e.getValueIsAdjusting())
                    return;

                // With several rows selected, getSelectedRow gives the lowest selected view row,
                // so only that one entry is published.
                final int tableIndex = forwardingTableTable.getSelectedRow();

                if (tableIndex < 0)
                    return;

                // The view row is mapped back to a model row before indexing displayedEntries; for
                // example with a descending sort view row 0 may be model row 7.
                final int index = forwardingTableTable.getActualRowAt(tableIndex);
                final FullForwardingTableEntry entry = displayedEntries.get(index);

                if (generateSelectionEvents && selectionContext != null)
                {
                    // The selection needs the output interface name; entries with no interface in
                    // the map are logged and not published.
                    final String interfaceName = filteredForwardingTableResults.getEntryToOutputInterfaceMap().get(entry);

                    if (interfaceName == null)
                    {
                        LOGGER.error("cannot determine output interface for table entry: " + entry);
                        return;
                    }

                    selectionContext.select(ForwardingTableEntrySelection.makeEntrySelection(deviceSerial, interfaceName, Arrays.asList(entry)));
                }
            }
        });

        final JScrollPane forwardingTableScrollPane = new JScrollPane(forwardingTableTable);

        final GroupLayout layout = new GroupLayout(panel);

        panel.setLayout(layout);
        // The command bar spans the full width on top, the info panel sits left and the status
        // panel right with a stretchable gap between them, and the table scroll pane fills the
        // rest.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(commandBar)
            .addGroup(layout.createSequentialGroup()
                .addComponent(forwardingTableInfoPanel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addComponent(statusPanel)
            )
            .addComponent(forwardingTableScrollPane)
        );
        // Vertically the command bar is held at its preferred height, the info and status panels
        // share one row, and the scroll pane takes the remaining height.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addComponent(commandBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup()
                .addComponent(forwardingTableInfoPanel)
                .addComponent(statusPanel)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(forwardingTableScrollPane)
        );

        return panel;
    }

    /******************************************************************************************************************
     * Starts the progress indicator and shows it
     */
    private void showProgressWindow()
    {
        // Created lazily and then reused; hideProgressWindow disposes it but keeps the reference,
        // and a later setVisible(true) makes the disposed AWT window displayable again.
        if (progressWindow == null)
            progressWindow = new ProgressWindow(SdfUiUtils.getParentFrame(this), "Refreshing Routes...", null);

        progressWindow.setVisible(true);
    }

    /*******************************************************************************************************************
     * Stops the progress indicator and hides it
     */
    private void hideProgressWindow()
    {
        // Guards the case where a table change arrives before this panel ever requested a refresh.
        if (progressWindow != null)
        {
            progressWindow.setVisible(false);
            progressWindow.dispose();
        }
    }

    /******************************************************************************************************************
     * Creates the command bar
     */
    private JComponent createCommandBar()
    {
        // Assigns the commandBar field; createContentPanel's local variable of the same name holds
        // the same object.
        commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setMenuBar(true);
        commandBar.setPaintBackground(false);
        commandBar.setStretch(true);

        final JideMenu refreshRoutesMenu = new JideMenu("Refresh Routes");

        refreshRoutesMenu.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"));
        refreshRoutesMenu.setToolTipText("Refresh Route Tables");
        refreshRoutesMenu.setMargin(new Insets(5, 5, 5, 5));
        refreshRoutesMenu.setFocusable(false);

        final JMenuItem refreshAllRoutesMenuItem = new JMenuItem("Refresh All Routes");

        // The refresh is only requested here; the progress window stays up until
        // forwardingTableChanged reports a change for this device.
        refreshAllRoutesMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                services.getClientActions().handleRefreshDeviceForwardingTable(deviceSerial);
                showProgressWindow();
            }
        });

        refreshRoutesMenu.add(refreshAllRoutesMenuItem);

        final JMenuItem refreshSpecifiedRoutesMenuItem = new JMenuItem("Refresh Specified Routes");

        refreshSpecifiedRoutesMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A cancelled prompt returns null, in which case no refresh is requested and no
                // progress window is shown.
                final AddressMaskPrefix prefix = getPrefix();
                
                if (prefix != null)
                {
                    services.getClientActions().handleRefreshDeviceAbbreviatedForwardingTable(deviceSerial, prefix);
                    showProgressWindow();
                }
            }
        });

        refreshRoutesMenu.add(refreshSpecifiedRoutesMenuItem);

        final JideButton exportButton = new JideButton("Export Route Table");

        exportButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export_data.png"));
        exportButton.setToolTipText("Export Route Table");
        exportButton.setMargin(new Insets(5, 5, 5, 5));
        exportButton.setFocusable(false);
        exportButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                exportData();
            }
        });

        // Hidden until a successful refresh supplies counts.
        statusLabel.setVisible(false);

        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        commandBar.add(refreshRoutesMenu);
        commandBar.addSeparator();
        commandBar.add(exportButton);
        commandBar.addSeparator();

        // Optional caller-supplied items go after the export button and before the expansion.
        if (extraCommandBarItems != null)
            commandBar.add(extraCommandBarItems);

        // The expansion takes the spare width so the status label sits at the right end of the
        // bar.
        commandBar.add(new CommandBar.Expansion());
        commandBar.add(statusLabel);

        return commandBar;
    }

    /******************************************************************************************************************
     * Creates the status panel
     * @return the status panel
     */
    private JComponent createStatusPanel()
    {
        final JPanel panel = new JPanel();
        final GroupLayout layout = new GroupLayout(panel);

        panel.setLayout(layout);
        // The error label and the last-update label sit side by side at preferred size and are
        // centred on one row.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addComponent(refreshErrorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lastUpdateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(refreshErrorLabel)
                .addComponent(lastUpdateLabel)
                );

        return panel;
    }

    /**
     * Builds the read-only default next hop and routing algorithm fields, which
     * refreshForwardingTableView fills on each successful refresh.
     */
    private JPanel createForwardingRouteInfoPanel()
    {
        final JPanel panel = new JPanel();
        final GroupLayout panelLayout = new GroupLayout(panel);

        panel.setLayout(panelLayout);

        JLabel routingAlgorithmLabel = new JLabel("Routing Algorithm");
        JLabel defaultNextHopLabel = new JLabel("Default Next Hop");

        routingAlgorithmField = new JTextField();
        routingAlgorithmField.setEditable(false);

        defaultNextHopField = new JTextField();
        defaultNextHopField.setEditable(false);

        // Labels and fields are laid out in one row, with a larger unrelated gap between the
        // next-hop pair and the algorithm pair.
        panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup()
                .addComponent(defaultNextHopLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(defaultNextHopField)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(routingAlgorithmLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(routingAlgorithmField)
                );

        panelLayout.setVerticalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(defaultNextHopLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(defaultNextHopField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(routingAlgorithmLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(routingAlgorithmField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                );

        return panel;
    }

    /**
     * Turns on or off publishing of user row selections to the registered selection context.
     */
    public void setGenerateSelectionEvents(boolean generateSelectionEvents)
    {
        this.generateSelectionEvents = generateSelectionEvents;
    }

    // ###################################################################################################################
    // ################################ REFRESH FORWARDING TABLE INFORMATION ############################################
    // ###################################################################################################################

    @Override
    public void forwardingTableChanged(DeviceSerial serial, FullForwardingTableResults results)
    {
        // Only hides the progress window; the table content is updated separately through
        // refreshForwardingTableView. Changes for other devices leave this panel's progress window
        // showing.
        if (serial.equals(deviceSerial))
            hideProgressWindow();
    }

    /**
     * Updates UI to the latest fields received from the server.
     * @param filteredResults
     *            - the latest update from the backend
     */
    void refreshForwardingTableView(FilteredForwardingTableResults filteredResults)
    {
        // if we don't get a response of any sort -- server-side or client-side error
        if (filteredResults == null)
        {
            // On a null response the current table is kept, the error label is shown, and the
            // status falls back to the last successful time or to "No routes available."
            LOGGER.debug("forwarding table not available for device: {}", () -> deviceSerial.getSerialString());

            refreshErrorLabel.setVisible(true);

            if (lastSuccessfulTimeString != null)
                lastUpdateLabel.setText(String.format("%s %s", displayDataFromString, lastSuccessfulTimeString));
            else
                lastUpdateLabel.setText(noRoutesAvailable);

            // This early return skips the initialRefresh step below, so initialSelection waits for
            // a later non-null call.
            return;
        }

        // Results are only taken from a non-errored response; an errored inner result or a missing
        // table is handled like a failure, and the previously shown table stays on screen.
        FullForwardingTableResults results = null;

        if (!filteredResults.isErrored())
            results = filteredResults.getForwardingTableResults();

        if (results == null || results.isErrored() || results.getForwardingTable() == null)
        {
            refreshErrorLabel.setVisible(true);

            if (lastSuccessfulTimeString != null)
                lastUpdateLabel.setText(String.format("%s %s", displayDataFromString, lastSuccessfulTimeString));
            else
                lastUpdateLabel.setText(noRoutesAvailable);
        }
        else
        {
            // save off the filtered results we received from the backend, as well as displayed entries from the forwarding table
            filteredForwardingTableResults = filteredResults;

            // Count of entries that passed the backend filter; it grows by one below when the
            // default route is appended.
            int entryCount = filteredResults.getEntriesAfterFiltering();

            // Copies the array into a mutable list because the default route may be appended to
            // it.
            displayedEntries = new ArrayList<FullForwardingTableEntry>(Arrays.asList(results.getForwardingTable().getEntries()));

            // if filter settings select to show the default route, and the forwarding table doesn't already have it, add it to the table entries
            if (routeFilterSettingsManager.getFilterSettings().isShowDefaultRoute())
            {
                // The default route is added only when the filter settings ask for it and the list
                // does not already contain an equal entry.
                FullForwardingTableEntry defaultRoute = filteredResults.getDefaultRoute();
                if (defaultRoute != null && !displayedEntries.contains(defaultRoute))
                {
                    displayedEntries.add(defaultRoute);
                    entryCount ++;
                }
            }

            // Example: 500 entries in the table, 40 after filtering, 25 returned, and a default
            // route appended gives "Showing 26 of 41 matching routes (500 total)".
            this.updateAndShowStatusLabel(displayedEntries.size(), entryCount, filteredResults.getEntriesInTable());

            // A new model is built on every successful refresh over the same list that
            // displayedEntries refers to.
            forwardingTableModel = new ForwardingTableTableModel(displayedEntries);

            // The comparator casts each cell value by column index, so the types returned by the
            // table model for each column must match these casts or sorting throws
            // ClassCastException.
            final SortableTableModel sortableTableModel = new SortableTableModel(forwardingTableModel)
            {
                @Override
                @SuppressWarnings("unchecked")
                protected int compare(Object o1, Object o2, int column)
                {
                    switch (column)
                    {
                        // Protocols sort by their short display name through the collator, not by
                        // enum order.
                        case 1: // routing protocol
                        {
                            final RoutingProtocol protocol1 = (RoutingProtocol) o1;
                            final RoutingProtocol protocol2 = (RoutingProtocol) o2;

                            return PRIMARY_COLLATOR.compare(RoutingProtocol.getShortDisplayNameForEnum(protocol1), RoutingProtocol.getShortDisplayNameForEnum(protocol2));
                        }
                        // Both address columns use Ipv4Address.compareTo directly, with no null
                        // check, so these columns must never contain null.
                        case 2:
                        case 3:
                        {
                            final Ipv4Address address1 = (Ipv4Address) o1;
                            final Ipv4Address address2 = (Ipv4Address) o2;

                            return address1.compareTo(address2);
                        }
                        // A null next hop sorts before any address in ascending order, and two
                        // nulls are equal.
                        case 4: // next hop
                        {
                            final Ipv4Address nextHopAddress1 = (Ipv4Address) o1;
                            final Ipv4Address nextHopAddress2 = (Ipv4Address) o2;

                            if (nextHopAddress1 == null && nextHopAddress2 == null)
                                return 0;
                            else if (nextHopAddress1 != null && nextHopAddress2 == null)
                                return 1;
                            else if (nextHopAddress1 == null && nextHopAddress2 != null)
                                return -1;

                            return nextHopAddress1.compareTo(nextHopAddress2);
                        }
                        // Distances are compared without a null check, so this column must always
                        // hold an Integer.
                        case 6: // distance
                        {
                            final Integer distance1 = (Integer) o1;
                            final Integer distance2 = (Integer) o2;

                            return distance1.compareTo(distance2);
                        }
                        // As with next hop, a null metric sorts first in ascending order.
                        case 7: // metric
                        {
                            final Long metric1 = (Long) o1;
                            final Long metric2 = (Long) o2;

                            if (metric1 == null && metric2 == null)
                                return 0;

                            else if (metric1 != null && metric2 == null)
                                return 1;

                            else if (metric1 == null && metric2 != null)
                                return -1;

                            return metric1.compareTo(metric2);
                        }
                        // Route types sort by their toString text through the collator, not by
                        // enum order; nulls come first.
                        case 9: // type of route
                        {
                            final TypeOfRoute typeOfRoute1 = (TypeOfRoute) o1;
                            final TypeOfRoute typeOfRoute2 = (TypeOfRoute) o2;

                            if (typeOfRoute1 == null && typeOfRoute2 == null)
                                return 0;

                            else if (typeOfRoute1 != null && typeOfRoute2 == null)
                                return 1;

                            else if (typeOfRoute1 == null && typeOfRoute2 != null)
                                return -1;

                            return PRIMARY_COLLATOR.compare(typeOfRoute1.toString(), typeOfRoute2.toString());
                        }
                        // Text columns compare through the collator with nulls first; for example
                        // null sorts before "eth0".
                        case 0:
                        case 5:
                        case 8:
                        {
                            final String string1 = (String) o1;
                            final String string2 = (String) o2;

                            if (string1 == null && string2 == null)
                                return 0;
                            else if (string1 != null && string2 == null)
                                return 1;
                            else if (string1 == null && string2 != null)
                                return -1;

                            return PRIMARY_COLLATOR.compare(string1, string2);
                        }
                        default:
                            return column;
                    }
                }
            };

            // The saved sort is applied again because the new sortable model starts unsorted.
            forwardingTableTable.setModel(sortableTableModel);
            forwardingTableTable.sortColumn(sortColumn, true, sortDirection);

            // load and process preferences to set table widths before table is shown on-screen
            // this will make it look cleaner in case of a preference corruption issue
            final int[] colWidths = loadTableColumnWidths();
            // Each column gets its own new renderer and its preferred width from the loaded array,
            // indexed by model column.
            for (int i = 0; i < forwardingTableModel.getColumnCount(); i++)
            {
                final TableColumn col = forwardingTableTable.getColumnModel().getColumn(i);
                col.setCellRenderer(new ForwardingTableTableCellRenderer());
                col.setPreferredWidth(colWidths[i]);
            }

            final FullForwardingTable forwardingTable = results.getForwardingTable();

            // The classless flag only decides which of the two words is shown.
            final String routingAlgorithm = forwardingTable.getIsClassless() ? "Classless" : "Classful";
            // A missing default next hop shows as an empty field rather than a placeholder.
            final String defaultNextHop = forwardingTable.getDefaultNextHop() == null ? "" : forwardingTable.getDefaultNextHop().format();

            routingAlgorithmField.setText(routingAlgorithm);
            defaultNextHopField.setText(defaultNextHop);

            // A success hides the error label and records the time that the status uses on later
            // failures.
            refreshErrorLabel.setVisible(false);
            lastSuccessfulTimeString = dateFormat.format(results.getInsertionTime());
            lastUpdateLabel.setText(String.format("%s %s", lastUpdatedAtString, lastSuccessfulTimeString));
        }

        // Runs after both success and failure (but not after a null response); after a failed
        // first refresh the selection helpers find no displayed entries and simply return.
        if (initialRefresh)
        {
            initialRefresh = false;

            if (initialSelection != null)
                selectionChanged(initialSelection);
        }
    }

    /**
     * Sets the text in the status label
     * @param showing count of route entries being displayed
     * @param matching count of route entries matching the current filters
     * @param total count of all entries in the table
     */
    public void updateAndShowStatusLabel(int showing, int matching, int total)
    {
        // Example: updateAndShowStatusLabel(26, 41, 500) shows "Showing 26 of 41 matching routes
        // (500 total)".
        statusLabel.setText(String.format("Showing %s of %s matching routes (%s total)", showing, matching, total));
        statusLabel.setVisible(true);
    }

    /**
     * Undoes the manager and selection context registrations, then writes the final sort settings
     * and column widths.
     */
    public void close()
    {
        forwardingTableManager.removeForwardingTableListener(this);

        if (selectionContext != null)
        {
            selectionContext.removeSelectionListener(this);
            selectionContext = null;
        }

        // sortChanged already saves these on each sort change; writing them here stores the latest
        // values even if no sort change happened.
        preferences.putDeviceIntPreference("routingTableSortColumn",
                deviceSerial,  sortColumn);
        preferences.putDeviceBooleanPreference("routingTableSortDirection",
                deviceSerial, sortDirection);

        saveTableColumnWidths();
    }

    // ###################################################################################################################
    // ############################ PROMPT FOR PREFIX TO REFRESH ########################################################
    // ###################################################################################################################

    private AddressMaskPrefix getPrefix()
    {
        // The dialog is shown centred over the screen, and its value is read after setVisible
        // returns; a cancelled dialog yields null.
        final Window window = SwingUtilities.getWindowAncestor(this);
        final PrefixTextFieldDialog dialog = PrefixTextFieldDialog.makeDialog(window, "Refresh Network", true, preferences);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
        return dialog.isCancelled() ? null : dialog.getValue();
    }

    // ###################################################################################################################
    // ############################ EXPORT BUTTON PRESSED HANDLING ######################################################
    // ###################################################################################################################

    public void exportData()
    {
        // Export uses the last successful results, so after a failed refresh it still exports the
        // earlier data.
        final Frame parentFrame = SdfUiUtils.getParentFrame(this);

        if (filteredForwardingTableResults == null || filteredForwardingTableResults.getForwardingTableResults() == null)
        {
            JOptionPane.showMessageDialog(parentFrame, "No route table data available for export.");
            return;
        }

        // A null file means the user made no choice, and nothing is written.
        final File file = ClientDialogs.promptExportForwardingTableData(preferences, parentFrame);

        if (file != null)
        {
            try
            {
                // The serial string is the fallback name when no device info is known.
                String deviceName = deviceSerial.getSerialString();
                final DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial);

                if (deviceInfo != null)
                    deviceName = deviceInfo.getSystemNameAndAddress();

                // The exported table is the FullForwardingTable from the results; a default route
                // appended only to displayedEntries is not added to it here.
                final FullForwardingTable forwardingTable = filteredForwardingTableResults.getForwardingTableResults().getForwardingTable();

                ExportForwardingTable.exportForwardingTables(file, deviceName, forwardingTable);
            }
            catch (final Exception ex)
            {
                JOptionPane.showMessageDialog(parentFrame, "Error in saving file.\n" + ex.getMessage());
                LOGGER.error("failed to export forwarding table data", ex);
            }
        }
    }

    // ###################################################################################################################
    // ############################ SELECT ENTRIES IN TABLE #############################################################
    // ###################################################################################################################

    /**
     * Selects the given entries in the table and scrolls the table to make them visible.
     * Entries that are not displayed are ignored.
     *
     * @param entries
     *            - the table entries to locate
     */
    public void selectEntryInTable(List<ForwardingTableEntry> entries)
    {
        // A null list is rejected; a non-null list clears the current selection first, even if
        // none of its entries are displayed.
        if (entries == null)
            throw new IllegalArgumentException("entry is null");

        forwardingTableTable.clearSelection();

        if (displayedEntries == null)
            return; // should not happen, but just to be safe

        for (final ForwardingTableEntry entry : entries)
        {
            // Lookup uses equals against the displayed FullForwardingTableEntry objects; entries
            // not found are skipped.
            final int index = displayedEntries.indexOf(entry);

            if (index >= 0)
            {
                // The model index is converted to the current sorted view row before selecting it.
                final int sortedIndex = forwardingTableTable.getSortedRowAt(index);

                forwardingTableTable.getSelectionModel().addSelectionInterval(sortedIndex, sortedIndex);
                // Each match is scrolled to in turn, so the last matching entry ends up visible.
                forwardingTableTable.scrollRowToVisible(sortedIndex);
            }
        }
    }

    /**
     * Unlike the list version, the current selection is cleared only when at least one row
     * matches, so an unknown network leaves the selection unchanged.
     */
    private void selectEntryInTable(Ipv4Subnet network)
    {
        if (network == null)
            throw new IllegalArgumentException("network is null");

        if (displayedEntries == null)
            return; // should not happen, but just to be safe
        
        List<Integer> indices = new ArrayList<Integer>();
        for (int i=0; i<displayedEntries.size(); i++)
        {
            // Calling equals on the given network means entries whose network is null simply do
            // not match.
            if (network.equals(displayedEntries.get(i).getNetwork()))
                indices.add(i);
        }
        
        if (indices.isEmpty())
            return;
        
        forwardingTableTable.clearSelection();
        for (int i : indices)
        {
            final int sortedIndex = forwardingTableTable.getSortedRowAt(i);

            forwardingTableTable.getSelectionModel().addSelectionInterval(sortedIndex, sortedIndex);
            forwardingTableTable.scrollRowToVisible(sortedIndex);
        }
    }
    
    /**
     * Selects every displayed entry with the given protocol whose output interface name equals
     * interfaceName.
     */
    private void selectProtocolInTable(RoutingProtocol protocol, String interfaceName)
    {
        if (protocol == null)
            throw new IllegalArgumentException("protocol is null");
        
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        
        if (displayedEntries == null)
            return; // should not happen, but just to be safe
        
        List<Integer> indices = new ArrayList<Integer>();
        for (int i=0; i<displayedEntries.size(); i++)
        {
            FullForwardingTableEntry entry = displayedEntries.get(i);
            // filteredForwardingTableResults is set together with displayedEntries on success, so
            // it is non-null whenever this loop runs.
            String interName = filteredForwardingTableResults.getEntryToOutputInterfaceMap().get(entry);
            // Protocols are compared by identity; entries with no output interface never match
            // because interfaceName is non-null.
            if (entry.getRoutingProtocol() == protocol && interfaceName.equals(interName))
                indices.add(i);
        }
        
        if (indices.isEmpty())
            return;
        
        // As with networks, the selection is only replaced when some entry matched.
        forwardingTableTable.clearSelection();
        for (int i : indices)
        {
            final int sortedIndex = forwardingTableTable.getSortedRowAt(i);

            forwardingTableTable.getSelectionModel().addSelectionInterval(sortedIndex, sortedIndex);
            forwardingTableTable.scrollRowToVisible(sortedIndex);
        }
    }
    

    // ###################################################################################################################
    // ################################# FORWARDING TABLE INTERFACE INFORMATION #########################################
    // ###################################################################################################################

    /**
     * Returns whether there is a selection and if so, selected entry in the Forwarding Table
     * @return the selected <code>FullForwardingTableEntry</code>, or <code>null</code> if there isn't one
     */
    public FullForwardingTableEntry getForwardingTableSelectedEntry()
    {
        // With several rows selected only the lowest selected view row is used; it is mapped to a
        // model row before reading the entry.
        if (!forwardingTableTable.getSelectionModel().isSelectionEmpty())
        {
            final int selection = forwardingTableTable.getActualRowAt(forwardingTableTable.getSelectedRow());
            final FullForwardingTableEntry entry = forwardingTableModel.getEntryAtIndex(selection);
            return entry;
        }

        return null;
    }

    // #######################################################################################
    // FORWARDING TABLE TABLE
    // #######################################################################################

    private void saveTableColumnWidths()
    {
        // Widths are stored as one comma-separated list, for example "20,75,120", under a general
        // preference shared by all devices.
        final TableColumnModel model = forwardingTableTable.getColumnModel();
        final int colCount = model.getColumnCount();

        StringBuilder widthString = new StringBuilder();

        for (int i = 0; i < colCount;  i++)
        {
            widthString.append(model.getColumn(i).getWidth());
            // A comma goes between values only, so there is none at the end.
            if (i + 1 < colCount)
                widthString.append(",");
        }
        preferences.putGeneralStringPreference("routingTableColumnWidths", widthString.toString());
    }

    private int[] loadTableColumnWidths()
    {
        // Ten default widths: 20 for the first column and 75 for the rest.
        final int[] widthValues = {20, 75, 75, 75, 75, 75, 75, 75, 75, 75 };

        String widthString = preferences.getGeneralStringPreference("routingTableColumnWidths");
        if (widthString != null && !widthString.isEmpty())
        {
            // Example: a stored "30,x,90" parses to 30, 75 (the fallback for "x") and 90, and the
            // remaining columns keep their defaults.
            String[] widths = widthString.split(",");

            // Only as many values are read as both the stored list and the model have columns, so
            // a shorter stored list leaves defaults in place.
            int maxCols = Math.min(forwardingTableModel.getColumnCount(), widths.length);
            for (int i = 0; i < maxCols;  i++)
            {
                try
                {
                    widthValues[i] = Integer.parseInt(widths[i]);
                }
                catch (NumberFormatException nfe)
                {
                    widthValues[i] = 75;
                }
            }
        }
        return widthValues;
    }

    /**
     * One label is reused for every cell, so all colours, tooltip, border and text are set again
     * on each call.
     */
    private class ForwardingTableTableCellRenderer extends JLabel implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected,
                final boolean hasFocus, int row, int column)
        {
            // get the actual row in the table! (if this table uses sorting, we need to do this)
            final int rowIndex = forwardingTableTable.getActualRowAt(row);

            Color bgColor = table.getBackground();
            Color fgColor = table.getForeground();

            final FullForwardingTableEntry entry = forwardingTableModel.getEntryAtIndex(rowIndex);

            // A null interface means the route leaves through an interface the map does not know
            // about.
            final String outputInterface = filteredForwardingTableResults.getEntryToOutputInterfaceMap().get(entry);

            // if the route is going out an interface not in the config (no point in visualizing it), color it orange, otherwise don't color it
            if (outputInterface != null)
            {
                // Known-interface rows use the table's normal colours, or the selection colours
                // when selected, and no tooltip.
                fgColor = table.getForeground();

                if (isSelected)
                {
                    bgColor = table.getSelectionBackground();
                    fgColor = table.getSelectionForeground();
                }

                setToolTipText(null);
            }
            else
            {
                // Unknown-interface rows are drawn in orange with an explanatory tooltip; when
                // selected the selection colours override the orange.
                fgColor = new Color(0xFF, 0x78, 0);

                setToolTipText("<html>Unable to visualize.<br>Next-hop interface cannot be determined.</html>");

                if (isSelected)
                {
                    bgColor = table.getSelectionBackground();
                    fgColor = table.getSelectionForeground();
                }
            }

            setEnabled(true);
            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            setBackground(bgColor);
            setForeground(fgColor);
            setOpaque(true);

            // The shown text comes from the model's string formatting for the model row, not from
            // value.toString(); a null value shows blank.
            if (value != null)
                setText(forwardingTableModel.getStringForValueAt(rowIndex, column));
            else
                setText(null);

            return this;
        }
    }

    /**
     * The base table class for the forwarding table content
     */
    private class ForwardingTableTable extends SortableTable
    {
        /**
         * Header reordering is disabled, so view column indexes stay equal to model indexes, which
         * the comparator's column cases and the saved width order both depend on.
         */
        private ForwardingTableTable()
        {
            setShowSortOrderNumber(false);
            setColumnAutoResizable(true);
            getTableHeader().setReorderingAllowed(false);
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // Every column width change is written straight to preferences through the margin
            // listener; the other events are ignored.
            columnModel.addColumnModelListener(new TableColumnModelListener()
            {
                @Override
                public void columnAdded(TableColumnModelEvent e) {}

                @Override
                public void columnMarginChanged(ChangeEvent e)
                {
                    saveTableColumnWidths();
                }

                @Override
                public void columnMoved(TableColumnModelEvent e) {}

                @Override
                public void columnRemoved(TableColumnModelEvent e) {}

                @Override
                public void columnSelectionChanged(ListSelectionEvent e) {}
            });
        }

        @Override
        public void sortChanged(SortEvent event)
        {
            // Only the first sorting column is remembered; when sorting is cleared the stored sort
            // falls back to column 2, ascending.
            final List<ISortableTableModel.SortItem> sortingColumns = super.getSortableTableModel().getSortingColumns();
            if (!sortingColumns.isEmpty())
            {
                sortColumn = sortingColumns.get(0).getColumn();
                sortDirection = sortingColumns.get(0).isAscending();
            }
            else
            {
                sortColumn = 2;
                sortDirection = true;
            }
 
            // Saved on each change so the sort survives even if close() is never called.
            preferences.putDeviceIntPreference("routingTableSortColumn",
                    deviceSerial,  sortColumn);
            preferences.putDeviceBooleanPreference("routingTableSortDirection",
                    deviceSerial, sortDirection);

            // The panel's fields are updated before the superclass handles the event.
            super.sortChanged(event);
        }
    }

    public DeviceSerial getDeviceSerial()
    {
        return deviceSerial;
    }

    // ###################################################################################################################
    // ############################### SET THE CURRENT INTERFACE SELECTION ###############################################
    // ###################################################################################################################

    /**
     * Registers this panel as a listener on the given selection context, replacing any previously registered context.
     */
    public void registerForSelectionEvents(SelectionContext<ForwardingTableEntrySelection> selectionContext)
    {
        // Registering the same context again does nothing; a different one replaces the old
        // registration. The argument must be non-null.
        if (ShowForwardingTablePanel.this.selectionContext == selectionContext)
            return;
        else if (ShowForwardingTablePanel.this.selectionContext != null)
            ShowForwardingTablePanel.this.selectionContext.removeSelectionListener(this);

        selectionContext.addSelectionListener(this);
        this.selectionContext = selectionContext;
    }

    /**
     * Removes this panel from the given context and clears the stored context, whichever context
     * was registered before.
     */
    public void unregisterForSelectionEents( SelectionContext<ForwardingTableEntrySelection> selectionContext)
    {
        selectionContext.removeSelectionListener(this);
        this.selectionContext = null;
    }

    /**
     * Called when the selection in the registered selection context changes
     */
    @Override
    public void selectionChanged(SelectionEvent<ForwardingTableEntrySelection> e)
    {
        // Handles only the new selection carried by the event.
        selectionChanged(e.getNewSelection());
    }

    private void selectionChanged(ForwardingTableEntrySelection selection)
    {
        // A NONE selection clears the table for any device, before the serial check.
        if (selection.getType() == ForwardingTableEntrySelection.Type.NONE)
        {
            forwardingTableTable.clearSelection();
            return;
        }

        // Selections for other devices are ignored and do not change currentSelection.
        if (!selection.getSerial().equals(deviceSerial))
            return;

        currentSelection = selection;

        switch (currentSelection.getType())
        {
            case ENTRY:
                // The ENTRY case goes through the list version, which clears the selection even
                // when nothing matches.
                selectEntryInTable(currentSelection.getEntry());
                break;

            case NETWORK:
                // The NETWORK case selects all rows whose network equals the selected subnet.
                selectEntryInTable(currentSelection.getNetwork());
                break;

            case PROTOCOL:
                // The PROTOCOL case needs both the protocol and the interface name, and both must
                // be non-null.
                selectProtocolInTable(currentSelection.getProtocol(), currentSelection.getInterfaceName());
                break;

            case DEFAULT_ROUTE:
                // Without successful results there is no default route to look up, so nothing
                // changes.
                if (filteredForwardingTableResults == null)
                    break;

                // The default route reported by the backend is selected through the list path, so
                // it is found only when it is among the displayed entries.
                ForwardingTableEntry defaultEntry = filteredForwardingTableResults.getDefaultRoute();
                selectEntryInTable(Arrays.asList(defaultEntry));
                break;
                
            default:
                // Unknown types are only logged; currentSelection has already been updated by
                // then.
                LOGGER.error("Unhandled selection type: " + currentSelection.getType());
        }
    }
}
