package com.melritix.lanet.client.ui.layer2.system;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.ListToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.LanController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.actions.ZoomToDeviceAction;
import com.melritix.lanet.client.ui.layer2.utils.FullInterfaceIdDeviceNameToStringParser;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.table.ComparatorValueWrapper;
import com.melritix.lanet.client.ui.table.DefinedSortableTable;
import com.melritix.lanet.client.ui.table.DefinedTableColumnDefinitions;
import com.melritix.lanet.client.ui.table.SortableTableColumnSettings;
import com.melritix.lanet.client.ui.table.TableColumnDefinition;
import com.melritix.lanet.client.ui.table.TableValueColumnMapper;
import com.melritix.lanet.client.ui.table.ToStringParserObjectComparator;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRendererImpl;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressToStringParser;
import com.melritix.lanet.commons.core.lan.IpMacPortResult;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.MacIpPortResult;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddressToStringParser;
import com.melritix.lanet.commons.remote.request.LanIpParams;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanMacParams;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;
import com.melritix.lanet.remote.lan.LanSyncServiceInvoker;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This frame resolves a single typed IP or MAC address to the ports where it was found. Results go
 * in one of two tables, shown as cards, and the frame only hides when closed.
 */
public class ResolveIpMacAddressFrame extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger();


    private static final String IP_RESULTS = "IP Results";

    private static final String MAC_RESULTS = "MAC Results";


    private final LanController controller;

    private final ClientPreferences preferences;

    private final SdfConfigManager configManager;

    /**
     * This is volatile because setSystemTopology may replace it while the mouse listeners read it.
     */
    private volatile NetworkTopology systemTopology;

    private final ClientGroupService groupService;
    private final AnimationController animationController;

    private JTextField entryField;

    /**
     * This holds an IpAddress, a MacAddress or null. It is written on every edit and read by the
     * resolve action to choose the request and the result table.
     */
    private volatile Object entryFieldValue;

    private JButton resolveButton;

    private DefinedSortableTable<IpMacPortsColumn, IpMacPortsRowBean> ipResultsTable;

    private DefinedSortableTable<MacIpPortsColumn, MacIpPortsRowBean> macResultsTable;

    private JPanel resultPanel;


    public ResolveIpMacAddressFrame(ClientServices services, NetworkTopology systemTopology) {
        super("Resolve IP and MAC Addresses");

        ValidationUtils.checkNull(services);

        controller = services.getLanController();

        preferences = services.getClientPreferences();

        configManager = services.getSdfConfigManager();

        this.systemTopology = systemTopology;

        groupService = services.getGroupService();

        animationController = services.getAnimationController();

        // Set the window icon image
        setIconImage(services.getClientActions().getMainFrame().getIconImage());

        // Hide the frame on close
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // Setup an instance of a preference change listener that resizes the IP results table columns when the
        // 'useDeviceName' preference is changed by the user
        PreferenceChangeListener deviceNamePreferenceChangeListener = new PreferenceChangeListener() {
            // The device name column text depends on the 'useDeviceName' preference, so a change
            // can alter cell widths. This is why the IP table is resized here.
            public void preferenceChange(PreferenceChangeEvent evt) {
                TableUtils.autoResizeAllColumns(ipResultsTable.getTable(), true);
                ipResultsTable.getTable().invalidate();
            }
        };

        // Add the 'useDeviceName' preference change listener
        preferences.addGeneralPreferencesListener(deviceNamePreferenceChangeListener, "useDeviceName");


        // Setup a window listener for the following events:
        // windowClosing - Hides the window when the user selects the close (X) button
        // windowClosed  - Disposes the frame and any resources used by it when the frame is actually closed; also
        //                 removes the 'useDeviceName' preference listener
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }

            // This fires only once the frame is disposed; the hide-on-close policy never triggers
            // it. Only then is the preference listener removed. While the frame is merely hidden,
            // the listener stays registered.
            public void windowClosed(WindowEvent e) {
                // Remove the 'useDeviceName' preference listener
                preferences.removeGeneralPreferencesListener(deviceNamePreferenceChangeListener, "useDeviceName");

                // Remove this window listener
                removeWindowListener(this);

                // Dispose the frame and release any used resources
                dispose();
            }
        });

        // Initialize the user interface
        initComponents();

        // Initialize this frame's preferences
        initFramePreferences();
    }

    /**
     * Every hide saves the window preferences first. This covers the close button, which calls
     * setVisible(false) from windowClosing, as well as hides done in code.
     */
    public void setVisible(boolean b) {
        if (!b) {
            // Persist the window preferences
            ClientPreferencesUtils.saveWindowPreference(preferences, this);
        }

        // Call the super method
        super.setVisible(b);
    }

    private void initEntryField() {
        String entryFieldInitialValue = "Type in a single IP or MAC address";

        // Create the text field with the initial value
        entryField = new JTextField(entryFieldInitialValue, 39);
        // The resolve button must exist before the first edit, because this listener enables and
        // disables it.
        entryField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                // Get the entered text
                String entryText = entryField.getText().trim();

                // This runs after every document edit. If the trimmed text has characters that
                // none of the IPv4, IPv6 or MAC checks accept, the edit is undone and the previous
                // text stays. In that case entryFieldValue, the button state and the colour are
                // left as they were.
                if (!NFDisplayFilterParsers.validateIpv4TextFieldCharacters(entryText)
                        && !NFDisplayFilterParsers.validateIpv6TextFieldCharacters(entryText)
                        && !NFDisplayFilterParsers.validateMacAddressTextFieldCharacters(entryText)) {
                    // Undo the edit event
                    e.getEdit().undo();
                } else {
                    // IP is tried before MAC, so text that parses as both becomes an IpAddress and
                    // gets an IP-to-ports lookup. The field ends up holding an IpAddress, a
                    // MacAddress or null. The resolve action uses only that value, not the text.
                    try {
                        // Try and parse the value as an IP address; if a parse exception occurs set the 'entryFieldValue'
                        // to null
                        entryFieldValue = IpAddress.parse(entryText);
                    } catch (ParseException pe) {
                        // The previous value is cleared before trying MAC, because a failed parse
                        // leaves the field unchanged. Without this, a stale IpAddress from an
                        // earlier edit could survive a failed IP parse. That would send a request
                        // for text the user no longer sees.
                        entryFieldValue = null;

                        try {
                            // Try and parse the value as a MAC address; if a parse exception occurs set the 'entryFieldValue'
                            // to null
                            entryFieldValue = MacAddress.parse(entryText);
                        } catch (ParseException pe2) {
                            entryFieldValue = null;
                        }
                    }

                    // Enable the resolve button if the entry field's value was successfully parsed as an IP or MAC
                    // address; otherwise disable the resolve button
                    resolveButton.setEnabled(entryFieldValue != null);

                    // Check if the value was not parsed successfully AND the contents of the entry field is not
                    // set to the initial entry field value
                    if (entryFieldValue == null && !entryText.equals("Type in a single IP or MAC address")) {
                        // Set the text color of the entry field to RED to alert the user
                        entryField.setForeground(Color.RED);
                    } else {
                        // Set the text color of the entry field to BLACK (default)
                        entryField.setForeground(Color.BLACK);
                    }
                }
            }
        });

        // Setup the auto text selection for the entry field
        SdfUiUtils.setupAutoTextSelection(entryField);
    }

    private void initResolveButton() {
        // Create the resolve button
        resolveButton = new JButton("Resolve");

        // Add an action listener which resolves the entered IP or MAC address to ports
        resolveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Get the card layout
                final CardLayout layout = (CardLayout)resultPanel.getLayout();

                // Get the controller's invoker
                final LanSyncServiceInvoker invoker = controller.getInvoker();

                // Every request carries an empty device-serial list. Only the address in the
                // params differs between the IP and MAC cases.
                final List<DeviceSerial> placeholderDeviceSerials = Collections.emptyList();

                // No job request initially created because need different object type for generics
                final LanRequest<?> request;

                // Check if the user entered in an IP address
                if (entryFieldValue instanceof IpAddress) {
                    // The old IP rows are cleared before the card is shown. On an error, the table
                    // then stays empty instead of showing results for the previous address.
                    List<IpMacPortsRowBean> emptyResults = Collections.emptyList();
                    ipResultsTable.getDefinedTableModel().setRowDataList(emptyResults);

                    // Show the 'IP Results' card
                    layout.show(resultPanel, IP_RESULTS);

                    // Initialize the request for IP to ports lookup
                    final LanJobType jobType = LanJobType.RESOLVE_IP_ADDRESS_TO_PORTS;
                    LanIpParams params = new LanIpParams((IpAddress)entryFieldValue);
                    // The request is tagged with this class's name. Its type argument matches the
                    // result type that the cast expects after the job.
                    request = new LanRequest<LanIpParams>(ResolveIpMacAddressFrame.this.getClass().getName(),
                            jobType, placeholderDeviceSerials, params);
                } else if (entryFieldValue instanceof MacAddress) {
                    List<MacIpPortsRowBean> emptyResults = Collections.emptyList();
                    macResultsTable.getDefinedTableModel().setRowDataList(emptyResults);

                    // Show the 'MAC Results' card
                    layout.show(resultPanel, MAC_RESULTS);

                    // Initialize the request for MAC to ports lookup
                    final LanJobType jobType = LanJobType.RESOLVE_MAC_ADDRESS_TO_PORTS;
                    LanMacParams params = new LanMacParams((MacAddress)entryFieldValue);
                    request = new LanRequest<LanMacParams>(ResolveIpMacAddressFrame.this.getClass().getName(),
                            jobType, placeholderDeviceSerials, params);
                } else {
                    // Nothing is sent when the field holds neither address. The button is disabled
                    // in that state, so this only guards the action itself.
                    return;
                }

                // Create the resolve job task
                Cancellable<LanJobListResult<?>> jobTask = new Cancellable<LanJobListResult<?>>() {
                    public LanJobListResult<?> call() throws Exception {
                        return (LanJobListResult<?>) invoker.getRemote(request);
                    }

                    // The progress window can cancel the job, and that cancel goes to the
                    // controller's invoker.
                    public void cancel() {
                        invoker.cancel();
                    }
                };

                // Execute the job task with a progress window
                LanJobListResult<?> jobResult;
                try {
                    // The result comes back from this call, so everything below runs only once the
                    // job has finished or been cancelled. Any exception is logged and wrapped in
                    // an error result with the request. That way every failure goes through the
                    // same error dialog.
                    jobResult = (LanJobListResult<?>) UiUtils.runWithProgressWindow(jobTask,
                            ResolveIpMacAddressFrame.this, "Resolving . . .");
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                    jobResult = new LanJobListResult<>(request, ex);
                }

                // Check if the job task was not successful
                if (jobResult.isErrorResult()) {
                    // Declare the title, message, detail and icon strings
                    String title = "Unexpected Error";
                    // The message uses the current trimmed field text, not the parsed value.
                    String message = "An unexpected error occurred while resolving " + entryField.getText().trim();
                    String detail;

                    // Create a string writer with a single print writer
                    StringWriter detailBuffer = new StringWriter();
                    // The stack trace is written into a string, so the dialog can show it in its
                    // expandable detail area.
                    PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);

                    // Write the exception to the print writer
                    jobResult.getThrowable().printStackTrace(detailPrintWriter);

                    // Close the print writer which also closes the string writer, then get the detail string from the string writer
                    detailPrintWriter.close();
                    detail = detailBuffer.toString();

                    // Create the error icon
                    Icon icon = Severity.getIcon(Severity.ERROR);

                    // Show the details dialog with the unexpected error message
                    ExpandableDetailsDialog.showDetailsDlg(ResolveIpMacAddressFrame.this, title, message, detail, icon);
                } else {
                    // entryFieldValue is read again here after the job, not reused from the branch
                    // that built the request. The casts below rely on it still being the same kind
                    // of address that picked the job type.
                    final JTable table;

                    // Check if the user entered in an IP address
                    if (entryFieldValue instanceof IpAddress) {
                        // Get the updated list of table rows and set the row data in 'ipResultsTable' table model
                        List<IpMacPortsRowBean> results = getIpResultTableRows((LanJobListResult<IpMacPortResult>)jobResult);
                        ipResultsTable.getDefinedTableModel().setRowDataList(results);
                        table = ipResultsTable.getTable();
                    } else {
                        // Get the updated list of table rows; and set the row data in the 'macResultsTable' table model
                        List<MacIpPortsRowBean> results = getMacResultTableRows((LanJobListResult<MacIpPortResult>)jobResult);

                        macResultsTable.getDefinedTableModel().setRowDataList(results);

                        table = macResultsTable.getTable();
                    }

                    // Resize the columns to conform to the data
                    TableUtils.autoResizeAllColumns(table, true);
                }
            }
        });

        // Disable the resolve button - enabled after the entry field value is successfully parsed
        resolveButton.setEnabled(false);

        // Set the resolve button to be the root pane's default button
        getRootPane().setDefaultButton(resolveButton);
    }

    private void initIpResultsTable() {
        // Declare and initialize the list of table column definitions for the 'IP to ports results' table
        List<TableColumnDefinition<IpMacPortsColumn>> columnDefinitionsList = new ArrayList<TableColumnDefinition<IpMacPortsColumn>>();
        // Every column shows "--" for a missing value. The device name text follows the
        // 'useDeviceName' preference.
        columnDefinitionsList.add(new TableColumnDefinition<IpMacPortsColumn>(IpMacPortsColumn.DEVICE_NAME,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(FullInterfaceId.class,
                        new FullInterfaceIdDeviceNameToStringParser(preferences, "--")),
                "--",
                false));
        columnDefinitionsList.add(new TableColumnDefinition<IpMacPortsColumn>(IpMacPortsColumn.INTERFACE_NAME,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(String.class,
                        new DefaultToStringParser("--")),
                "--",
                false));
        columnDefinitionsList.add(new TableColumnDefinition<IpMacPortsColumn>(IpMacPortsColumn.MAC_ADDRESSES,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(ArrayList.class,
                        (ToStringParser) new ListToStringParser<MacAddress>(5,
                                new MacAddressToStringParser(MacAddress.Format.DOT, "--"),
                                ", ")),
                "--",
                false));
        columnDefinitionsList.add(new TableColumnDefinition<IpMacPortsColumn>(IpMacPortsColumn.VLAN_INDEX,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(
                        Short.class,
                        new DefaultToStringParser("--")),
                "--",
                false));

        // Create an instance table column definitions to represent the list of table column definitions
        DefinedTableColumnDefinitions<IpMacPortsColumn> columnDefinitions =
                new DefinedTableColumnDefinitions<IpMacPortsColumn>(true, columnDefinitionsList);

        // Create the IP-to-ports result table
        ipResultsTable = new DefinedSortableTable<IpMacPortsColumn, IpMacPortsRowBean>(columnDefinitions);

        // Set the auto resize mode to 'subsequent columns' to ensure that the view doesn't have horizontal scrolling
        ipResultsTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Declare and initialize the initial sortable table column definitions
        List<SortableTableColumnSettings> sortableTableColumnSettings = new ArrayList<SortableTableColumnSettings>();
        // The first argument runs 0 to 3, in the same order the column definitions were added
        // above.
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                0,
                IpMacPortsColumn.DEVICE_NAME,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                1));
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                1,
                IpMacPortsColumn.INTERFACE_NAME,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                2));
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                2,
                IpMacPortsColumn.MAC_ADDRESSES,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                0));
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                3,
                IpMacPortsColumn.VLAN_INDEX,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                3));

        // Set the initial sortable table column definitions in the IP-to-ports results table
        ipResultsTable.setSortableTableColumnSettings(sortableTableColumnSettings);

        // Setup a mouse listener which will create and display a 'Zoom to Device' menu item that invokes the
        // ZoomToDeviceAction when the user right clicks on a row in the 'IP to Ports' table.
        ipResultsTable.getTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Check if the right mouse button was clicked and the system topology was set
                if (SwingUtilities.isRightMouseButton(e) && systemTopology != null) {
                    // Get the IP-to-ports results table instance
                    SortableTable table = ipResultsTable.getTable();

                    // Get the row at the selected point and then get the actual row index (i.e. not sorted)
                    int rowIndex = table.rowAtPoint(e.getPoint());
                    // The view row is converted to a model row because the table may be sorted.
                    // rowAtPoint gives -1 when the click falls below the last row. The index is
                    // checked to be non-negative before it is used.
                    rowIndex = table.getActualRowAt(rowIndex);

                    // If the mouse was clicked on a valid row, display the zoom to device popup menu
                    if (rowIndex >= 0) {
                        // Get the IP-to-port service result row list and get the result row at the given row index
                        List<IpMacPortsRowBean> rows = ipResultsTable.getDefinedTableModel().getRowDataList();
                        IpMacPortsRowBean row = rows.get(rowIndex);

                        // Check if the result row object reference exists
                        if (row != null) {
                            // Get the full interface id represented by the result row
                            ComparatorValueWrapper value = (ComparatorValueWrapper)row.getColumnValue(
                                    IpMacPortsColumn.DEVICE_NAME);
                            // The DEVICE_NAME value is the ComparatorValueWrapper built in
                            // getIpResultTableRows around the row's FullInterfaceId. The casts
                            // depend on that.
                            DeviceSerial deviceSerial = ((FullInterfaceId)value.getValue()).getDeviceSerial();

                            // Check if the SDF config manager contains the device serial
                            if (configManager.getDeviceSerials().contains(deviceSerial)) {
                                // Create the popup menu and add a 'zoom to device' menu item
                                JPopupMenu popup = new JPopupMenu();
                                popup.add(new ZoomToDeviceAction(deviceSerial, systemTopology, groupService,
                                        animationController));

                                // Show the 'Zoom to devices' popup menu near the mouse's click point
                                popup.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
                    }
                }
            }
        });
    }

    private void initMacResultsTable() {
        // Declare and initialize the list of table column definitions for the 'MAC to ports results' table
        List<TableColumnDefinition<MacIpPortsColumn>> columnDefinitionsList = new ArrayList<TableColumnDefinition<MacIpPortsColumn>>();
        columnDefinitionsList.add(new TableColumnDefinition<MacIpPortsColumn>(MacIpPortsColumn.DEVICE_NAME,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(FullInterfaceId.class,
                        new FullInterfaceIdDeviceNameToStringParser(preferences, "--")),
                "--",
                false));
        columnDefinitionsList.add(new TableColumnDefinition<MacIpPortsColumn>(MacIpPortsColumn.INTERFACE_NAME,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(String.class,
                        new DefaultToStringParser("--")),
                "--",
                false));
        columnDefinitionsList.add(new TableColumnDefinition<MacIpPortsColumn>(MacIpPortsColumn.IP_ADDRESSES,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(ArrayList.class,
                        (ToStringParser) new ListToStringParser<IpAddress>(5,
                                new IpAddressToStringParser(Ipv6Address.FormatStyle.COMPRESS_ZEROS, "--"),
                                ", ")),
                "--",
                false));
        columnDefinitionsList.add(new TableColumnDefinition<MacIpPortsColumn>(MacIpPortsColumn.VLAN_INDEX,
                TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(
                        Short.class,
                        new DefaultToStringParser("--")),
                "--",
                false));

        // Create an instance table column definitions to represent the list of table column definitions
        DefinedTableColumnDefinitions<MacIpPortsColumn> columnDefinitions =
                new DefinedTableColumnDefinitions<MacIpPortsColumn>(true, columnDefinitionsList);

        // Create the MAC-to-ports result table
        macResultsTable = new DefinedSortableTable<MacIpPortsColumn, MacIpPortsRowBean>(columnDefinitions);

        // Set the auto resize mode to 'subsequent columns' to ensure that the view doesn't have horizontal scrolling
        macResultsTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Declare and initialize the initial sortable table column definitions
        List<SortableTableColumnSettings> sortableTableColumnSettings = new ArrayList<SortableTableColumnSettings>();
        // The first argument runs 0 to 3, in the same order the MAC column definitions were added.
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                0,
                MacIpPortsColumn.DEVICE_NAME,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                1));
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                1,
                MacIpPortsColumn.INTERFACE_NAME,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                2));
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                2,
                MacIpPortsColumn.IP_ADDRESSES,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                0));
        sortableTableColumnSettings.add(new SortableTableColumnSettings(
                3,
                MacIpPortsColumn.VLAN_INDEX,
                0,
                SortableTableColumnSettings.SortMode.ASCENDING,
                3));

        // Set the initial sortable table column definitions in the MAC-to-ports results table
        macResultsTable.setSortableTableColumnSettings(sortableTableColumnSettings);

        // Setup a mouse listener which will create and display a 'Zoom to Device' menu item that invokes the
        // ZoomToDeviceAction when the user right clicks on a row in the 'MAC to Ports' table.
        macResultsTable.getTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Check if the right mouse button was clicked and the system topology was set
                if (SwingUtilities.isRightMouseButton(e) && systemTopology != null) {
                    // Get the MAC-to-ports results table instance
                    SortableTable table = macResultsTable.getTable();

                    // Get the row at the selected point and then get the actual row index (i.e. not sorted)
                    int rowIndex = table.rowAtPoint(e.getPoint());
                    rowIndex = table.getActualRowAt(rowIndex);

                    // If the mouse was clicked on a valid row, display the zoom to device popup menu
                    if (rowIndex >= 0) {
                        // Get the MAC-to-port service result row list and get the result row at the given row index
                        List<MacIpPortsRowBean> rows = macResultsTable.getDefinedTableModel().getRowDataList();
                        MacIpPortsRowBean row = rows.get(rowIndex);

                        // Check if the result row object reference exists
                        if (row != null) {
                            // Get the full interface id represented by the result row
                            ComparatorValueWrapper value = (ComparatorValueWrapper)row.getColumnValue(
                                    MacIpPortsColumn.DEVICE_NAME);
                            // This has the same cast rules as the IP table: the DEVICE_NAME value
                            // wraps a FullInterfaceId.
                            DeviceSerial deviceSerial = ((FullInterfaceId)value.getValue()).getDeviceSerial();

                            // Check if the SDF config manager contains the device serial
                            if (configManager.getDeviceSerials().contains(deviceSerial)) {
                                // Create the popup menu and add a 'zoom to device' menu item
                                JPopupMenu popup = new JPopupMenu();
                                popup.add(new ZoomToDeviceAction(deviceSerial, systemTopology, groupService,
                                        animationController));

                                // Show the 'Zoom to devices' popup menu near the mouse's click point
                                popup.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The white viewport background also fills the area below the last row. Both scroll bars
     * appear only when needed.
     */
    private void initScrollPane(JScrollPane scrollPane, JTable table) {
        // Add the table to the scroll pane
        scrollPane.setViewportView(table);

        // Enforce setting the scroll pane viewport background color to white
        scrollPane.getViewport().setBackground(Color.WHITE);

        // Set the horizontal and vertical scroll policies appropriately
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    }


    /**
     * The card names must match the ones passed to layout.show in the resolve action. The IP card
     * is added first, so it shows until a MAC is resolved.
     */
    private void initTableScrollPane() {
        // Create the card layout result panel for the IP to ports and MAC to ports tables
        resultPanel = new JPanel(new CardLayout());

        // Initialize the IP-to-ports results table
        initIpResultsTable();

        // Create and initialize the scroll pane for the 'IP to Ports' table
        JScrollPane ipScrollPane = new JScrollPane();
        initScrollPane(ipScrollPane, ipResultsTable.getTable());

        // Initialize the MAC-to-ports results table
        initMacResultsTable();

        // Create and initialize the scroll pane for the 'MAC to Ports' table
        JScrollPane macScrollPane = new JScrollPane();
        initScrollPane(macScrollPane, macResultsTable.getTable());

        // Add the IP and MAC table scroll panes to the result panel
        resultPanel.add(ipScrollPane, IP_RESULTS);
        resultPanel.add(macScrollPane, MAC_RESULTS);
    }

    /**
     * The results panel must exist before any resolve. The entry field fills the first row with
     * the button fixed beside it. The results panel spans both columns and takes all the extra
     * space.
     */
    private void initComponents() {
        // Set the layout to GridBag layout
        setLayout(new GridBagLayout());

        // Initialize the entry field
        initEntryField();

        // Initialize the resolve button
        initResolveButton();

        initTableScrollPane();

        // Initialize the layout constraints for the entry field
        GridBagConstraints entryFieldConstraints = new GridBagConstraints(
                0, 0, 1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(8, 8, 8, 8),
                0, 0);

        // Add the constrained entry field to the frame
        add(entryField, entryFieldConstraints);

        // Initialize the layout constraints for the resolve button
        GridBagConstraints buttonConstraints = new GridBagConstraints(
                1, 0, 1, 1,
                0.0, 0.0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(8, 0, 8, 8),
                0, 0);

        // Add the constrained resolve button to the frame
        add(resolveButton, buttonConstraints);

        // Initialize the layout constraints for the result panel
        GridBagConstraints resultPanelConstraints = new GridBagConstraints(
                0, 1, 2, 1,
                1.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 8, 8, 8),
                0, 0);

        // Add the constrained result panel to the frame
        add(resultPanel, resultPanelConstraints);
    }

    /**
     * The frame is packed first, so the default width is the packed preferred width. The height
     * defaults to 300 instead. Stored sizes larger than the usable screen area are clamped and
     * written back before loadWindowPreferences applies them. For example, a saved width of 2500
     * on a 1920-pixel-wide usable area is stored and loaded as 1920.
     */
    private void initFramePreferences() {
        // Set the minimum size of the frame
        setMinimumSize(new Dimension(300, 200));

        // Pack the frame to ensure all components are sized properly before attempting to set and store the frame's
        // saved bounds
        pack();

        // Get the name of this class
        String name = getClass().getName();

        // Get the width; ensure the width is not larger than the max allowable window bounds
        int width = preferences.getWindowPreference(name, "windowWidth", getWidth());
        // getMaximumWindowBounds is the screen area minus taskbars, so the frame cannot reopen
        // wider than what is visible.
        if(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth() < width) {
            // Set the width to the maximum allowable window bounds
            width = (int)GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth();
        }
        preferences.putWindowPreference(name, "windowWidth", width);

        // Get the height; ensure the height is not larger than the max allowable window bounds
        int height = preferences.getWindowPreference(name, "windowHeight", 300);
        if(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight() < height) {
            // Set the height to the maximum allowable window bounds
            height = (int)GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
        }
        preferences.putWindowPreference(name, "windowHeight", height);

        // Load the preferences associated with this frame
        ClientPreferencesUtils.loadWindowPreferences(preferences, this);
    }

    /**
     * This takes effect on the next right click, because the listeners read the field each time.
     */
    public void setSystemTopology(NetworkTopology systemTopology) {
        this.systemTopology = systemTopology;
    }

    /**
     * This builds one row per result, in result order. An error result gives an empty list. Each
     * row's device cell wraps the interface id in a comparator that uses the same
     * preference-driven name as the renderer, so sorting matches what is displayed.
     */
    private List<IpMacPortsRowBean> getIpResultTableRows(LanJobListResult<IpMacPortResult> jobResult) {
        // Declare a new result table rows list
        List<IpMacPortsRowBean> rows = new ArrayList<IpMacPortsRowBean>();

        // If a job error result occurred, do not do anything
        if (!jobResult.isErrorResult()) {
            // Job completed successfully
            for (IpMacPortResult resultRow : jobResult.getResultsList()) {
                // Create a new row for the arp data
                IpMacPortsRowBean newRow = new IpMacPortsRowBean(
                        ipResultsTable.getTableColumnDefinitions(),
                        new ComparatorValueWrapper(
                                resultRow.getInterfaceId(),
                                new ToStringParserObjectComparator<FullInterfaceId>(
                                        FullInterfaceId.class,
                                        new FullInterfaceIdDeviceNameToStringParser(preferences, "--"))),
                        resultRow.getInterfaceId().getInterfaceName(),
                        resultRow.getArpMacAddresses(),
                        resultRow.getVlanIndex());

                // Add the row to the temporary row list
                rows.add(newRow);
            }
        }

        // Return the updated list of results table rows
        return rows;
    }

    /**
     * This matches getIpResultTableRows but is for MAC lookups. Each row's address column holds
     * the ARP IP addresses.
     */
    private List<MacIpPortsRowBean> getMacResultTableRows(LanJobListResult<MacIpPortResult> jobResult) {
        // Declare a new result table rows list
        List<MacIpPortsRowBean> rows = new ArrayList<MacIpPortsRowBean>();

        // If a job error result occurred, do not do anything
        if (!jobResult.isErrorResult()) {
            // Job completed successfully
            for (MacIpPortResult resultRow : jobResult.getResultsList()) {
                // Create a new row for the arp data
                MacIpPortsRowBean newRow = new MacIpPortsRowBean(
                        macResultsTable.getTableColumnDefinitions(),
                        new ComparatorValueWrapper(
                                resultRow.getInterfaceId(),
                                new ToStringParserObjectComparator<FullInterfaceId>(
                                        FullInterfaceId.class,
                                        new FullInterfaceIdDeviceNameToStringParser(preferences, "--"))),
                        resultRow.getInterfaceId().getInterfaceName(),
                        resultRow.getArpIpAddresses(),
                        resultRow.getVlanIndex());

                // Add the row to the temporary row list
                rows.add(newRow);
            }
        }

        // Return the updated list of results table rows
        return rows;
    }

    /**
     * Represents a table row of data used by the 'IP to Ports' results table.
     */
    public static class IpMacPortsRowBean implements TableValueColumnMapper<IpMacPortsColumn> {

        private final DefinedTableColumnDefinitions<IpMacPortsColumn> columnDefinitions;

        private final ComparatorValueWrapper deviceName;

        private final String interfaceName;

        private final List<MacAddress> macAddresses;

        private final Short vlanIndex;


        /**
         * The interface name goes through checkEmptyString, while vlanIndex is not checked and may
         * be null. The address list is always copied and sorted from low to high.
         */
        public IpMacPortsRowBean(DefinedTableColumnDefinitions<IpMacPortsColumn> columnDefinitions,
                ComparatorValueWrapper deviceName,
                String interfaceName,
                Collection<MacAddress> macAddresses,
                Short vlanIndex) {
            ValidationUtils.checkNull(columnDefinitions);
            ValidationUtils.checkNull(deviceName);
            ValidationUtils.checkEmptyString(interfaceName);
            ValidationUtils.checkNull(macAddresses);

            this.columnDefinitions = columnDefinitions;

            this.deviceName = deviceName;

            this.interfaceName = interfaceName;

            // The collection is copied before sorting, so the caller's collection is never
            // reordered. The stored value is therefore always an ArrayList, which matches the
            // ArrayList.class renderer of the address column. The elements must be mutually
            // comparable, or the sort throws.
            this.macAddresses = new ArrayList<MacAddress>(macAddresses);

            // The list of MAC addresses are sorted from low to high
            Collections.sort(this.macAddresses);

            this.vlanIndex = vlanIndex;
        }

        /**
         * The default case throws for any constant added to IpMacPortsColumn that has no case
         * here.
         */
        public Object getColumnValue(IpMacPortsColumn columnEnum) {
            ValidationUtils.checkNull(columnEnum);

            switch (columnEnum) {
                case DEVICE_NAME:
                    return deviceName;
                case INTERFACE_NAME:
                    return interfaceName;
                case MAC_ADDRESSES:
                    return macAddresses;
                case VLAN_INDEX:
                    return vlanIndex;
                default:
                    throw new IllegalArgumentException(columnEnum
                            + " is not a currently supported enumeration value");
            }
        }

        /**
         * The model column index is mapped to its enum through the same definitions the table was
         * built with.
         */
        public Object getColumnValue(int columnModelIndex) {
            return getColumnValue(columnDefinitions.getColumnEnum(columnModelIndex));
        }
    }

    /**
     * Represents the column types used by the 'IP to Ports' results table.
     */
    public enum IpMacPortsColumn implements Labeled {
        /**
         * The constant order here matches the column definitions in initIpResultsTable. The
         * display names come through Labeled.
         */
        DEVICE_NAME("Device Name"),
        INTERFACE_NAME("Interface Name"),
        MAC_ADDRESSES("MAC Address(es)"),
        VLAN_INDEX("VLAN Index");

        private final String displayName;


        IpMacPortsColumn(String displayName) {
            this.displayName = displayName;
        }


        /**
         * Get the display name.
         *
         * @return The display name
         */
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Represents a table row of data used by the 'MAC to Ports' results table.
     */
    public static class MacIpPortsRowBean implements TableValueColumnMapper<MacIpPortsColumn> {

        private final DefinedTableColumnDefinitions<MacIpPortsColumn> columnDefinitions;

        private final ComparatorValueWrapper deviceName;

        private final String interfaceName;

        private final List<IpAddress> ipAddresses;

        private final Short vlanIndex;


        /**
         * This matches the IpMacPortsRowBean constructor. The IP list is copied and sorted, so the
         * stored value is an ArrayList for the renderer.
         */
        public MacIpPortsRowBean(DefinedTableColumnDefinitions<MacIpPortsColumn> columnDefinitions,
                ComparatorValueWrapper deviceName,
                String interfaceName,
                Collection<IpAddress> ipAddresses,
                Short vlanIndex) {
            ValidationUtils.checkNull(columnDefinitions);
            ValidationUtils.checkNull(deviceName);
            ValidationUtils.checkEmptyString(interfaceName);
            ValidationUtils.checkNull(ipAddresses);

            this.columnDefinitions = columnDefinitions;

            this.deviceName = deviceName;

            this.interfaceName = interfaceName;

            this.ipAddresses = new ArrayList<IpAddress>(ipAddresses);

            // The list of IP addresses are sorted from low to high
            Collections.sort(this.ipAddresses);

            this.vlanIndex = vlanIndex;
        }

        /**
         * The default case throws for any constant added to MacIpPortsColumn that has no case
         * here.
         */
        public Object getColumnValue(MacIpPortsColumn columnEnum) {
            ValidationUtils.checkNull(columnEnum);

            switch (columnEnum) {
                case DEVICE_NAME:
                    return deviceName;
                case INTERFACE_NAME:
                    return interfaceName;
                case IP_ADDRESSES:
                    return ipAddresses;
                case VLAN_INDEX:
                    return vlanIndex;
                default:
                    throw new IllegalArgumentException(columnEnum
                            + " is not a currently supported enumeration value");
            }
        }

        public Object getColumnValue(int columnModelIndex) {
            return getColumnValue(columnDefinitions.getColumnEnum(columnModelIndex));
        }
    }

    /**
     * Represents the column types used by the 'MAC to Ports' results table.
     */
    public enum MacIpPortsColumn implements Labeled {
        DEVICE_NAME("Device Name"),
        INTERFACE_NAME("Interface Name"),
        IP_ADDRESSES("IP Address(es)"),
        VLAN_INDEX("VLAN Index");

        private final String displayName;


        MacIpPortsColumn(String displayName) {
            this.displayName = displayName;
        }


        /**
         * Get the display name.
         *
         * @return The display name
         */
        public String getDisplayName() {
            return displayName;
        }
    }
}
