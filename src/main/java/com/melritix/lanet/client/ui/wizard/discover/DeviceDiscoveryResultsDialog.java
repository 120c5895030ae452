/*
 * Runs a network device discovery on a background thread, either next-hop discovery from a seed
 * address or identification of every address in a list of IP ranges, and shows the devices found
 * in a filterable checkbox table inside a modal dialog. From that table the user adds the checked
 * devices to the configuration. Only one such dialog exists at a time; it is held in a static
 * field that showDialog fills and the close paths clear. Discovery listener callbacks put each
 * device into a concurrent map keyed by address and post a table row to the Swing thread, while a
 * CancellableRunner listener switches buttons and the progress bar as the task starts, is asked to
 * cancel, and finishes. When the request returns, handleFinishedResult merges the final result
 * with what the listeners reported, and the Add action checks capability and the license limit
 * before adding configurations in bulk.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.status.MainStatusBarProxy;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryResultsDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceBean;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.AuthorizationException;

/**
 * The dialog listens to its own table model, so each added row, removed row or checkbox edit
 * refreshes the selected, discovered and license labels and can swap in the no-results view.
 */
public class DeviceDiscoveryResultsDialog extends StandardDialog implements TableModelListener {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Read once from UI resources with the given fallback; it restores the discovered-count label
     * after that label was painted red for an empty search.
     */
    private static final Color DEFAULT_LABEL_COLOR = UiResources.getColor("Label.foreground", Color.BLACK);
    /**
     * Background for the no-results label, so the panel that replaces the table in the scroll pane
     * looks like an empty table area.
     */
    private static final Color TABLE_BACKGROUND_COLOR = UiResources.getColor("Table.background", Color.WHITE);

    /**
     * The single live dialog. showDialog refuses to build a second one while this is non-null.
     * Window closing, Close, Advanced Add and the Close choice after a node error set it back to
     * null. The static show and hide methods act on it.
     */
    private static DeviceDiscoveryResultsDialog deviceDiscoveryResultsDialog;
    private final ClientServices clientServices;
    private final NodeManager nodeManager;
    private final SdfConfigManager configManager;
    private final DiscoveryModel discoveryModel;
    private final AddDeviceWizardUtils wizardUtils;
    /**
     * True for next-hop discovery from a seed address, false for identifying the bulk address
     * list. Fixed at construction, it picks the discovery method, decides which renderers show
     * N/A, and keeps Pause disabled for seeded runs.
     */
    private final boolean seededSearch;
    private final Window parent;
    private JScrollPane deviceResultsTableScroll;
    private JTable deviceResultsTable;
    private DiscoveryResultsTableModel deviceTableModel;
    private JPanel noResultsPanel;
    /**
     * Latches to true once the table has held any row, so the red no-results state is not shown
     * later just because added devices were removed from the table.
     */
    private boolean everHadResults;
    /**
     * Distinguishes a pause from a stop, so the cancel-requested callback shows Pausing... rather
     * than Stopping...; Stop and Resume reset it to false.
     */
    private boolean isPauseRequest;
    private JButton pauseButton;

    // ACTION BEANS
    private Action cancelAction;
    private Action addAction;
    private Action extendedAddAction;
    private Action closeAction;

    private JProgressBar progressBar;
    private JButton runInBgBtn;
    private JLabel filterByLabel;
    private JTextField filterByTextBox;
    private JButton filterByButton;
    private JButton clearFilterButton;
    private JButton okBtn;
    private JButton extendedAddBtn;

    private JLabel selectedDeviceCountLabel;
    private JLabel discoveredDeviceCountLabel;
    private JLabel licenseMaxDeviceCountLabel;

    /**
     * Mirrors of the model's row count and checked count, recomputed in tableChanged on every
     * model event.
     */
    private int discoveredDeviceCount = 0;
    private int selectedDeviceCount = 0;
    /**
     * License cap captured at construction for the footer label only; isMaxDeviceReached reads the
     * limit again when devices are added.
     */
    private final int licenseMaxDeviceCount;

    /**
     * Bound to one model, so loadDeviceTable creates a new sorter with each model. The filter and
     * all view-to-model row conversions go through it.
     */
    private TableRowSorter<DiscoveryResultsTableModel> rowSorter = null;
    /**
     * Volatile because discovery callbacks on worker threads read it and the cancel callback
     * writes it. While it is true, updateAddDeviceButton leaves the add actions alone and
     * tableChanged won't show the no-results panel. init clears the initial true, and each
     * discovery start sets it true again.
     */
    private volatile boolean searchInProgress = true;
    /**
     * Runs the current discovery task and tells registered listeners when it starts, is asked to
     * cancel, and finishes. Pause, Stop and both close paths cancel through it.
     */
    private final CancellableRunner cancellableRunner = new CancellableRunner();

    /**
     * Keyed by device address, so repeated events for one device add only one table row. It is
     * concurrent because discovery callbacks insert from a worker thread while the Swing thread
     * reads it when adding devices.
     */
    private final Map<IpAddress, DeviceModel> discoveredDevices = new ConcurrentHashMap<>();
    /**
     * Addresses whose identification failed, gathered in handleFinishedResult. A resumed bulk run
     * removes them from the pending list, and bulk progress counts them as done.
     */
    private final List<IpAddress> failedIpAddresses = new ArrayList<>();

    /**
     * The ranges copied from the model; every range discovery request is given this list.
     */
    private final List<SiteIpRangesResource> bulkIpRangeDiscoverList = new ArrayList<>();
    /**
     * Single addresses expanded from the ranges. Its size sets the bulk progress maximum, and each
     * bulk run first removes addresses already discovered or failed.
     */
    private final List<IpAddress> bulkIpAddressDiscoverList = new ArrayList<>();

    private MainStatusBarProxy mainStatusProxy;

    /**
     * Copies the bulk ranges and their expanded addresses out of the model, then builds the
     * components in init. Discovery is not started here; showDialog starts it after packing. The
     * title lookup expects the node manager to know the model's node.
     */
    private DeviceDiscoveryResultsDialog(DiscoveryModel discoveryModel, ClientServices clientServices, MainStatusBarProxy mainStatusProxy, Window parent, boolean modal) {
        super(parent);
        this.setModal(modal);
        this.parent = parent;
        this.discoveryModel = discoveryModel;
        this.clientServices = clientServices;
        nodeManager = clientServices.getNodeManager();
        configManager = clientServices.getSdfConfigManager();
        wizardUtils = new AddDeviceWizardUtils(clientServices);
        licenseMaxDeviceCount = this.clientServices.getClientLicensePropertiesService().getLicenseFeatures().getMaxNumberOfDevices();
        this.mainStatusProxy = mainStatusProxy;

        NodeId nodeId = discoveryModel.getNodeId();
        NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
        setTitle("Device Discovery on " + nodeInfo.getName());
        // Fixed for the dialog's lifetime and read by init, so it must be set before init runs.
        seededSearch = this.discoveryModel.getDiscoveryModelState().isSeededSerach();
        this.bulkIpRangeDiscoverList.addAll(this.discoveryModel.getBulkIdentifyList());
        this.bulkIpAddressDiscoverList.addAll(DeviceDiscoveryUtils.getIndividualIpAddressList(this.bulkIpRangeDiscoverList));

        init();
    }

    /**
     * Builds, sizes and centres the single dialog, starts the chosen discovery, then shows it.
     * Discovery starts before setVisible because the dialog is modal and setVisible(true) blocks
     * the caller until the dialog is hidden or disposed. If a dialog already exists, no new
     * discovery starts.
     */
    public static void showDialog(Window parent, DiscoveryModel model, ClientServices services, MainStatusBarProxy mainStatusProxy) {
        if (deviceDiscoveryResultsDialog != null) {
            // OK hides the status-bar progress and shows the existing dialog again. Cancel leaves
            // the running discovery in the background and returns.
            int answer = JOptionPane.showConfirmDialog(parent, "Device discovery is already running. Bring progress to front?", "Device Discovery", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.OK_OPTION) {
                mainStatusProxy.hideDiscoveryProgress();
                showInProgressDialog();
            }
            return;
        }

        deviceDiscoveryResultsDialog = new DeviceDiscoveryResultsDialog(model, services, mainStatusProxy, parent, true);
        deviceDiscoveryResultsDialog.pack();
        // Pinning the minimum size to the packed size stops the user from shrinking the window
        // below the layout GroupLayout computed.
        deviceDiscoveryResultsDialog.setMinimumSize(new Dimension(deviceDiscoveryResultsDialog.getWidth(), deviceDiscoveryResultsDialog.getHeight()));
        UiUtils.centerWindow(deviceDiscoveryResultsDialog);

        if (deviceDiscoveryResultsDialog.seededSearch) {
            deviceDiscoveryResultsDialog.doSeededDiscovery();
        } else {
            deviceDiscoveryResultsDialog.doBulkIdentify();
        }

        deviceDiscoveryResultsDialog.setVisible(true);
    }

    /**
     * Creates the table, filter controls, Pause button and progress widgets, then registers the
     * runner listener that drives button state. That listener uses addAction, extendedAddAction,
     * cancelAction and closeAction, which exist only after createButtonPanel has run, so its
     * callbacks rely on the button panel having been built.
     */
    private void init() {
        deviceResultsTableScroll = new JScrollPane();
        deviceResultsTable = new JTable();

        // Closing from the title bar does not hide the dialog by itself. The listener below
        // decides, so a running task can be cancelled first.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                LOGGER.debug("is current task running? {}", () -> cancellableRunner.isCurrentTaskRunning());
                // With a task running, disposal waits for the runner's finished notification, so
                // the dialog is not torn down while the discovery thread is still posting updates.
                // The close itself happens in that callback after cancelCurrentTask.
                if (cancellableRunner.isCurrentTaskRunning()) {
                    CancellableRunnerListener specialClosingListener = new CancellableRunnerListener() {
                        @Override
                        public void taskStarted() {}

                        @Override
                        public void taskCanceledRequested() {}

                        @Override
                        public void taskFinished() {
                            setVisible(false);
                            dispose();
                            deviceDiscoveryResultsDialog = null;
                        }
                    };
                    cancellableRunner.addListener(specialClosingListener);
                    cancellableRunner.cancelCurrentTask();
                } else {
                    setVisible(false);
                    dispose();
                    deviceDiscoveryResultsDialog = null;
                }
            }
        });

        this.selectedDeviceCountLabel = new JLabel();
        this.licenseMaxDeviceCountLabel = new JLabel();
        this.discoveredDeviceCountLabel = new JLabel();

        filterByLabel = new JLabel("Filter by:");
        // The label has no height before layout, so this only fixes its preferred width;
        // GroupLayout below sets the real bounds.
        filterByLabel.setPreferredSize(new Dimension(40, filterByLabel.getHeight()));
        filterByTextBox = new JTextField();
        filterByTextBox.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter applies the filter like the Filter button. The add actions are then
                // recomputed because selection is checked only across the rows the filter leaves
                // visible.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    filterDeviceTable();
                    updateAddDeviceButton();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {

            }
        });


        filterByButton = new JButton("Filter");
        filterByButton.setPreferredSize(new Dimension(80, filterByButton.getHeight()));
        filterByButton.addActionListener(e -> {
            filterDeviceTable();
            updateAddDeviceButton();
        });
        filterByButton.setEnabled(true);

        clearFilterButton = new JButton("Clear");
        clearFilterButton.setPreferredSize(new Dimension(80, clearFilterButton.getHeight()));
        clearFilterButton.addActionListener(e -> {
            // With empty text, filterDeviceTable removes the row filter, showing every row again.
            filterByTextBox.setText("");
            filterDeviceTable();
            updateAddDeviceButton();
        });
        clearFilterButton.setEnabled(true);

        String buttonString = "Pause";
        pauseButton = new JButton(buttonString);
        // Seeded runs keep this button disabled, so the bulk branch is the one normally reached.
        // In bulk mode it toggles: a running task is cancelled and the label becomes Resume;
        // otherwise doBulkIdentify starts a new request for the addresses still pending.
        pauseButton.addActionListener(e -> {
            if (seededSearch) {
                if (cancellableRunner.isCurrentTaskRunning()) {
                    searchInProgress = false;
                    cancellableRunner.cancelCurrentTask();
                }
            } else {
                LOGGER.debug("cancellableRunner.isCurrentTaskRunning(): {}", () -> cancellableRunner.isCurrentTaskRunning());
                LOGGER.debug("searchInProgress: {}", searchInProgress);
                if (cancellableRunner.isCurrentTaskRunning()) {
                    // Cleared before cancelling, so callbacks that arrive during cancellation stop
                    // adding live rows and stop moving the progress bar.
                    searchInProgress = false;
                    cancellableRunner.cancelCurrentTask();
                    pauseButton.setText("Resume");
                    isPauseRequest = true;
                } else {
                    // Resume starts a request with a fresh id. doBulkIdentify first drops
                    // discovered and failed addresses from the pending list, and it also sets
                    // searchInProgress itself.
                    doBulkIdentify();
                    searchInProgress = true;
                    pauseButton.setText("Pause");
                    isPauseRequest = false;
                }
            }
        });
        if (seededSearch) {
            pauseButton.setEnabled(false);
        }

        this.progressBar = new JProgressBar();
        // Starts indeterminate. doBulkIdentify switches it to one step per address, while seeded
        // discovery stays indeterminate.
        this.progressBar.setIndeterminate(true);
        this.progressBar.setVisible(false);
        this.progressBar.setStringPainted(true);

        // Hiding also clears modality, which releases whoever was blocked in setVisible while the
        // discovery thread keeps running and reports progress to the main status bar.
        this.runInBgBtn = new JButton(new ActionBean().setName("Run in background")
                .setActionListener(e -> {
                    hideInProgressDialog();
                    mainStatusProxy.showDiscoveryProgress();
                }));
        this.runInBgBtn.setVisible(false);

        // Installs an empty model and a sorter first, because the column setup below reads columns
        // from the model.
        loadDeviceTable(new ArrayList<>());
        deviceResultsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deviceResultsTable.getTableHeader().setReorderingAllowed(false);
        deviceResultsTable.setShowGrid(true);

        // Grows rows by a quarter using integer division: 16 becomes 16 + 16/4 = 20, and 18
        // becomes 18 + 4 = 22. A height of zero or less is left unchanged.
        if (deviceResultsTable.getRowHeight() > 0) {
            int newRowHeight = deviceResultsTable.getRowHeight() + (deviceResultsTable.getRowHeight() / 4);
            deviceResultsTable.setRowHeight(newRowHeight);
        }

        // Shown in place of the table by tableChanged when a search ends without ever having
        // produced a row.
        noResultsPanel = new JPanel(new BorderLayout());
        JLabel noResultsLabel = new JLabel("No devices discovered");
        noResultsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noResultsLabel.setForeground(Color.RED);
        noResultsLabel.setBackground(TABLE_BACKGROUND_COLOR);
        noResultsLabel.setOpaque(true);
        noResultsPanel.add(noResultsLabel, BorderLayout.CENTER);

        deviceResultsTableScroll.setViewportView(deviceResultsTable);
        deviceResultsTable.getTableHeader().setReorderingAllowed(false);
        TableColumnModel columnModel = deviceResultsTable.getColumnModel();

        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.SELECT.getIndex()).setMinWidth(45);
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.SELECT.getIndex()).setPreferredWidth(50);
        // The view row is converted through the sorter because sorting and filtering reorder rows.
        // In bulk mode an unidentified device shows centred N/A text instead of a checkbox; in
        // every other case the table's Boolean renderer draws the checkbox.
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.SELECT.getIndex()).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                int modelIndex = rowSorter.convertRowIndexToModel(row);
                DeviceBean deviceBean = deviceTableModel.getDeviceBeanAtRow(modelIndex);
                if (!deviceBean.isIdentified() && !seededSearch) {
                    // Item was not identified, set label text to N/A and center the value
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    label.setText("N/A");
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    return label;
                } else {
                    // Item was identified, get a Swing renderer to use
                    return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            }
        });

        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.DEVICE_IP.getIndex()).setPreferredWidth(100);
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.DEVICE_IP.getIndex()).setMinWidth(70);

        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.DEVICE_NAME.getIndex()).setPreferredWidth(200);
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.DEVICE_NAME.getIndex()).setMinWidth(100);

        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.HOP.getIndex()).setPreferredWidth(40);
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.HOP.getIndex()).setMinWidth(40);
        // Values that are not Strings count as empty text. In a seeded search a hop of "0" is
        // shown as centred N/A; every other value uses the table's default String renderer.
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.HOP.getIndex()).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                String labelValue = "";
                if (value instanceof String) {
                    labelValue = (String) value;
                }

                if (seededSearch && labelValue.equals("0")) {
                    // Hop count of 0 in a seeded search, set label text to N/A and center the value
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    label.setText("N/A");
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    return label;
                } else {
                    // Otherwise use the table's default String renderer
                    return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            }
        });

        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.VENDOR.getIndex()).setPreferredWidth(80);
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.VENDOR.getIndex()).setMinWidth(50);

        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.MODEL.getIndex()).setPreferredWidth(150);
        columnModel.getColumn(DiscoveryResultsTableModel.ColumnTitle.MODEL.getIndex()).setMinWidth(45);

        // Popup triggers are checked on both press and release because platforms differ in which
        // event carries them. The add actions are recomputed either way, since the click may have
        // toggled a checkbox.
        deviceResultsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                showPopup(me);
                updateAddDeviceButton();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                showPopup(me);
                updateAddDeviceButton();
            }
        });

        // Leaves the widgets idle until a discovery starts; doSeededDiscovery or doBulkIdentify,
        // called from showDialog, sets the flag again.
        searchInProgress = false;
        // The runner may call back from a discovery thread, so every widget change below is posted
        // to the Swing thread with invokeLater.
        cancellableRunner.addListener(new CancellableRunnerListener() {
            @Override
            public void taskStarted() {
                // While a task runs, both add actions are disabled, Stop and Run in background are
                // enabled, and the progress bar shows; Pause is enabled only for bulk
                // identification. The status bar starts at 0 percent.
                SwingUtilities.invokeLater(() -> {
                    addAction.setEnabled(false);
                    extendedAddAction.setEnabled(false);
                    cancelAction.setEnabled(true);
                    progressBar.setVisible(true);
                    runInBgBtn.setVisible(true);
                    runInBgBtn.setEnabled(true);
                    String progressBarString = seededSearch ? "Discovering Devices" : "Identifying Devices";
                    progressBar.setString(progressBarString);
                    mainStatusProxy.discoveryProgress(progressBarString, 0);
                    if (!seededSearch) {
                        pauseButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void taskFinished() {
                // Hides the progress widgets, reports 100 to the status bar, disables Stop,
                // enables Close and recomputes the add actions. The TableModelEvent goes straight
                // to the JTable to repaint the view; it does not pass through the model's
                // listeners.
                SwingUtilities.invokeLater(() -> {
                    LOGGER.debug("task is finished");
                    progressBar.setVisible(false);
                    runInBgBtn.setEnabled(false);
                    runInBgBtn.setVisible(false);
                    mainStatusProxy.discoveryProgress("task is finished", 100);
                    cancelAction.setEnabled(false);
                    closeAction.setEnabled(true);
                    updateAddDeviceButton();
                    deviceResultsTable.tableChanged(new TableModelEvent(deviceTableModel));
                });
            }

            @Override
            public void taskCanceledRequested() {
                searchInProgress = false;
                SwingUtilities.invokeLater(() -> {
                    cancelAction.setEnabled(false);
                    runInBgBtn.setEnabled(false);
                    progressBar.setValue(0);
                    if (isPauseRequest) {
                        progressBar.setString("Pausing...");
                    } else {
                        progressBar.setString("Stopping...");
                    }
                });
            }
        });
    }

    /**
     * Wraps the text in a case-insensitive match-anywhere regex tried against every column. Typing
     * 10.1 gives (?i).*10.1.*, where each dot matches any character, so 1001 also matches. Text
     * that is not a valid pattern, such as an unmatched [, is logged and the previous filter
     * stays.
     */
    private void filterDeviceTable() {
        String text = filterByTextBox.getText();
        if (text.length() == 0) {
            rowSorter.setRowFilter(null);
        } else {
            try {
                rowSorter.setRowFilter(RowFilter.regexFilter("(?i).*" + text + ".*"));
            } catch (PatternSyntaxException pse) {
                LOGGER.warn("Bad regex pattern");
            }
        }
    }

    /**
     * Starts next-hop discovery from the model's seed address, up to the model's hop limit, on a
     * new thread. It runs through cancellableRunner so Stop, Pause and window closing can cancel
     * it by request id. Devices appear as events arrive; when the call returns, the result is
     * merged and a completed run shows the dialog again in case it was sent to the background.
     */
    private void doSeededDiscovery() {
        searchInProgress = true;
        this.progressBar.setIndeterminate(true);
        // Maximum 0 with indeterminate mode: seeded runs keep no per-device count on the bar.
        this.progressBar.setMaximum(0);

        // A new id for each run. The listener compares event ids against it, and cancel() passes
        // it back so only this request is cancelled.
        final UUID requestId = this.clientServices.getDiscoveryManager().generateRequestId();
        final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener = new DeviceDiscoveryProcessListener() {
            @Override
            public void deviceDiscoveredEvent(UUID eventId, DeviceDiscoveredEvent deviceDiscoveryEvent) {
                // An event is dropped only when it both carries another request's id and has an
                // error message. Events with this run's id, and error-free events with any id, go
                // into the cache and the table.
                if (!eventId.equals(requestId) && deviceDiscoveryEvent.getDeviceModel().hasErrorMessage()) {
                    // Ignore events: 1) not belonging to this sequence
                    // but 2) it is an error message as opposed to a valid device
                    return;
                }
                addDeviceToCacheAndTableModel(deviceDiscoveryEvent);
            }

            @Override
            public void deviceStartDiscoveryEvent(UUID eventId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
                // Do nothing
            }
        };

        // The blocking discovery call runs off the Swing thread, wrapped in a Cancellable so the
        // runner can cancel it from the UI.
        final Thread thread = ThreadManagement.createThread(() -> {

            final Cancellable<DiscoveryManagerResult> cancellable = new Cancellable<DiscoveryManagerResult>() {
                @Override
                public DiscoveryManagerResult call() throws Exception {
                    // Effective SNMP settings are resolved from the model's global spec inside
                    // call(), so on the worker thread each time the task runs, including a Retry.
                    final SnmpConnectionSettings effectiveConnectionSettings = DeviceDiscoveryResultsDialog.this.clientServices.getConnectionSettingsManager().getEffectiveSnmpConnectionSettings(DeviceDiscoveryResultsDialog.this.discoveryModel.getGlobalSnmpConnectionSettingsSpec());
                    return DeviceDiscoveryResultsDialog.this.clientServices.getDiscoveryManager().nextHopDiscovery(requestId, new DiscoveryManager.NextHopDiscoveryParams(DeviceDiscoveryResultsDialog.this.discoveryModel.getNodeId(), DeviceDiscoveryResultsDialog.this.discoveryModel.getSeedIpAddress(), DeviceDiscoveryResultsDialog.this.discoveryModel.getMaxHops(), Collections.singletonList(effectiveConnectionSettings)), deviceDiscoveryProcessListener);
                }

                @Override
                public void cancel() {
                    DeviceDiscoveryResultsDialog.this.clientServices.getDiscoveryManagerAsync().cancelRequest(requestId, null);
                }
            };
            try {
                final DiscoveryManagerResult discoveryManagerResult = cancellableRunner.runCurrentTask(cancellable);
                // A null result is skipped. Otherwise the final device list is merged on the
                // worker thread first; then, on the Swing thread, a completed result finishes the
                // UI state and shows the dialog again.
                if (discoveryManagerResult != null) {
                    handleFinishedResult(discoveryManagerResult);
                    SwingUtilities.invokeLater(() -> {
                        if (discoveryManagerResult.isCompleted()) {
                            updateProcessCompleted();
                            showInProgressDialog();
                        }
                    });
                }
            } catch (NodeUnavailableException nue) {
                // The node name is used when the node manager still knows the node; otherwise the
                // message falls back to the node id.
                String nodeName = null;
                NodeId nodeId = this.discoveryModel.getNodeId();
                NodeInfo nodeInfo = this.clientServices.getNodeManager().getNodeInfo(nodeId);
                if (nodeInfo != null) {
                    nodeName = nodeInfo.getName();
                }

                final String errorMessage = "Node service unavailable for " + (nodeName == null ? nodeId.toString() : "node " + nodeName);
                SwingUtilities.invokeLater(() -> {
                    // Retry starts a new seeded run and shows the dialog. View results finishes
                    // the UI with what was already collected. Close disposes the dialog and clears
                    // the single-instance field. Dismissing the prompt without a choice matches
                    // none of these and changes nothing.
                    Object[] options = {"Retry", "View results", "Close"};
                    JOptionPane prompt = new JOptionPane(errorMessage,
                            JOptionPane.QUESTION_MESSAGE,
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            null,
                            options,
                            options[2]);
                    JDialog dialog = prompt.createDialog(this, "Error discovering devices");
                    dialog.setModal(true);
                    dialog.setVisible(true);
                    if (options[0].equals(prompt.getValue())) {
                        doSeededDiscovery();
                        showInProgressDialog();
                    } else if (options[1].equals(prompt.getValue())) {
                        // View results
                        updateProcessCompleted();
                        showInProgressDialog();
                    } else if (options[2].equals(prompt.getValue())) {
                        dispose();
                        deviceDiscoveryResultsDialog = null;
                    }
                });
            } catch (Exception e) {
                // Any other failure is logged with its stack trace, and the user sees a generic
                // error message.
                LOGGER.error("unexpected error", e);
                JOptionPane.showMessageDialog(this, "Unexpected error during device discovery.", "Error discovering devices",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        thread.start();
    }

    /**
     * Identifies every address in the bulk ranges through one range discovery request on a new
     * thread. It serves both the first run and Resume after a pause, so it first drops addresses
     * already discovered or failed from the pending list; progress counts those as done.
     */
    private void doBulkIdentify() {
        searchInProgress = true;
        this.progressBar.setIndeterminate(false);
        // The maximum is taken from the pending list before this call prunes it. A first run over
        // 20 addresses gives a maximum of 20, and each address started or finished moves the bar
        // one step.
        this.progressBar.setMaximum(bulkIpAddressDiscoverList.size());

        final UUID requestId = this.clientServices.getDiscoveryManager().generateRequestId();

        // Clear discover list of already discovered and remove failed ones (in case of a pause/restart sequence)
        for (IpAddress discoveredIpAddress : discoveredDevices.keySet()) {
            bulkIpAddressDiscoverList.remove(discoveredIpAddress);
        }
        for (IpAddress failedIp : this.failedIpAddresses) {
            bulkIpAddressDiscoverList.remove(failedIp);
        }

        // Addresses reported as started but not yet identified. Together with the discovered and
        // failed counts, it gives the progress value. Only this run's listener holds it, so each
        // Resume starts with an empty list.
        final List<String> startedDevices = new ArrayList<>();
        final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener = new DeviceDiscoveryProcessListener() {
            @Override
            public void deviceDiscoveredEvent(UUID eventId, DeviceDiscoveredEvent deviceDiscoveryEvent) {
                // In bulk mode, events from any other request id are ignored, with or without an
                // error.
                if (!eventId.equals(requestId)) {
                    // Ignore events not belonging to this sequence
                    return;
                }

                DeviceModel deviceModel = deviceDiscoveryEvent.getDeviceModel();
                Ipv4Address ipAddress = deviceModel.getDeviceInfoModel().getAddress();
                if (ipAddress != null) {
                    final String ipAddressString = ipAddress.format();
                    final String deviceIdentifiedMessage = "Device identified: " + ipAddressString;
                    LOGGER.info(deviceIdentifiedMessage);
                    // Error results are not shown live; handleFinishedResult records them as
                    // failed. After a pause or stop, successful events are not shown live either,
                    // but they can still arrive through the final result.
                    if (deviceModel.hasErrorMessage()) {
                        // do nothing
                    } else if (searchInProgress) {
                        // Removed from the started list before caching, so the device is counted
                        // once, through discoveredDevices, rather than twice in the progress sum.
                        startedDevices.remove(ipAddressString);
                        progressBar.setString(deviceIdentifiedMessage);
                        addDeviceToCacheAndTableModel(deviceDiscoveryEvent);
                    }
                } else {
                    LOGGER.warn("IPAddress is null in the deviceDiscoveredEvent");
                }
            }

            @Override
            public void deviceStartDiscoveryEvent(UUID eventId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
                if (!eventId.equals(requestId)) {
                    // Ignore events not belonging to this sequence
                    return;
                }

                // Each started address adds one to the progress sum, which also includes
                // discovered and failed addresses.
                String ipAddress = deviceStartDiscoveryEvent.getIpAddress().format();
                LOGGER.info("Identifying device: " + ipAddress);
                if (searchInProgress) {
                    String progressBarString = seededSearch ? "Discovering Devices" : "Identifying Devices";
                    progressBarString = progressBarString + ": " + ipAddress;
                    progressBar.setString(progressBarString);
                    startedDevices.add(ipAddress);
                    // The sum is a double so the percentage is not integer division. For example,
                    // 3 discovered, 1 failed and 2 started with a maximum of 12 sets the bar to 6
                    // and reports (6 / 12) * 100 = 50 percent to the status bar.
                    double progress = discoveredDevices.size() + failedIpAddresses.size() + startedDevices.size();
                    progressBar.setValue((int) progress);
                    progress = (progress / progressBar.getMaximum()) * 100;
                    mainStatusProxy.discoveryProgress(progressBarString, (int) progress);
                }
            }
        };

        final Thread thread = ThreadManagement.createThread(() -> {
            final Cancellable<DiscoveryManagerResult> cancellable = new Cancellable<DiscoveryManagerResult>() {
                @Override
                public DiscoveryManagerResult call() throws Exception {
                    // As in seeded discovery, SNMP settings are resolved on the worker thread from
                    // the model's global spec each time the task runs.
                    final SnmpConnectionSettings snmpConnectionSettings = DeviceDiscoveryResultsDialog.this.clientServices.getConnectionSettingsManager().getEffectiveSnmpConnectionSettings(DeviceDiscoveryResultsDialog.this.discoveryModel.getGlobalSnmpConnectionSettingsSpec());
                    return DeviceDiscoveryResultsDialog.this.clientServices.getDiscoveryManager().rangeDiscovery(requestId, null, new DiscoveryManager.RangeDiscoveryParams(DeviceDiscoveryResultsDialog.this.discoveryModel.getNodeId(), Collections.singletonList(snmpConnectionSettings), DeviceDiscoveryResultsDialog.this.bulkIpRangeDiscoverList, DiscoveryManager.DeviceIdentificationType.DISCOVERY), deviceDiscoveryProcessListener);
                }

                @Override
                public void cancel() {
                    DeviceDiscoveryResultsDialog.this.clientServices.getDiscoveryManagerAsync().cancelRequest(requestId, null);
                }
            };

            try {
                final DiscoveryManagerResult discoveryManagerResult = cancellableRunner.runCurrentTask(cancellable);
                // After merging, a completed run fills the bar to its maximum and reports 100
                // before finishing the UI. A result that is not complete leaves the bar and the
                // Pause/Resume state as they are.
                if (discoveryManagerResult != null) {
                    handleFinishedResult(discoveryManagerResult);
                    SwingUtilities.invokeLater(() -> {
                        LOGGER.info("Discovery completed");
                        if (discoveryManagerResult.isCompleted()) {
                            progressBar.setValue(progressBar.getMaximum());
                            mainStatusProxy.discoveryProgress("Completed", 100);
                            updateProcessCompleted();
                            showInProgressDialog();
                        }
                    });
                }
            } catch (NodeUnavailableException nue) {
                // Same node-unavailable handling as seeded discovery, except that Retry calls
                // doBulkIdentify, which prunes already handled addresses before the new request.
                String nodeName = null;
                NodeId nodeId = this.discoveryModel.getNodeId();
                NodeInfo nodeInfo = this.clientServices.getNodeManager().getNodeInfo(nodeId);
                if (nodeInfo != null) {
                    nodeName = nodeInfo.getName();
                }

                final String errorMessage = "Node service unavailable for " + (nodeName == null ? nodeId.toString() : "node " + nodeName);
                SwingUtilities.invokeLater(() -> {
                    Object[] options = {"Retry", "View results", "Close"};
                    JOptionPane prompt = new JOptionPane(errorMessage,
                            JOptionPane.QUESTION_MESSAGE,
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            null,
                            options,
                            options[2]);
                    JDialog dialog = prompt.createDialog(this, "Error discovering devices");
                    dialog.setModal(true);
                    dialog.setVisible(true);
                    if (options[0].equals(prompt.getValue())) {
                        doBulkIdentify();
                        showInProgressDialog();
                    } else if (options[1].equals(prompt.getValue())) {
                        // View results
                        updateProcessCompleted();
                        showInProgressDialog();
                    } else if (options[2].equals(prompt.getValue())) {
                        dispose();
                        deviceDiscoveryResultsDialog = null;
                    }
                });
            } catch (AuthorizationException ae) {
                JOptionPane.showMessageDialog(this, ae.getMessage(), "Error discovering devices", JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                LOGGER.error("unexpected error", e);
                JOptionPane.showMessageDialog(this, "Unexpected error during device discovery.\n" + e.getMessage(), "Error discovering devices",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        thread.start();
    }

    /**
     * Takes the address, model and ready-made bean that the event carries.
     */
    private void addDeviceToCacheAndTableModel(DeviceDiscoveredEvent deviceDiscoveryEvent) {
        ValidationUtils.checkNull(deviceDiscoveryEvent);
        addDeviceToCacheAndTableModel((deviceDiscoveryEvent.getDeviceModel().getDeviceInfoModel().getAddress()), deviceDiscoveryEvent.getDeviceModel(), deviceDiscoveryEvent.getDeviceBean());
    }

    /**
     * Used when merging final results, where no event bean exists, so the bean is built from the
     * model.
     */
    private void addDeviceToCacheAndTableModel(DeviceModel deviceModel) {
        ValidationUtils.checkNull(deviceModel);
        addDeviceToCacheAndTableModel((deviceModel.getDeviceInfoModel().getAddress()), deviceModel, DeviceBean.fromDeviceModel(deviceModel));
    }

    /**
     * put returns the previous entry, so only the first model for an address schedules a table
     * row; a repeat replaces the cached model but adds no row. The row is added on the Swing
     * thread, and the table scrolls to the cell at the last row index.
     */
    private void addDeviceToCacheAndTableModel(IpAddress address, DeviceModel deviceModel, DeviceBean deviceBean) {
        ValidationUtils.checkNull(address);
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(deviceBean);
        if (this.discoveredDevices.put(address, deviceModel) == null) {
            SwingUtilities.invokeLater(() -> {
                deviceTableModel.addDevice(deviceBean);
                deviceTableModel.fireTableDataChanged();
                deviceResultsTable.scrollRectToVisible(deviceResultsTable.getCellRect(deviceTableModel.getRowCount() - 1, 0, false));
            });
        }
    }

    /**
     * Runs on the worker thread after the request returns. Devices in the final result that no
     * listener reported are cached and shown if error-free, or recorded as failed. Every
     * error-free cached model is then pushed into the discovery model, error models are recorded
     * as failed, and finally the result's own failed addresses are appended.
     */
    private void handleFinishedResult(DiscoveryManagerResult discoveryManagerResult) {
        ValidationUtils.checkNull(discoveryManagerResult);
        List<DeviceModel> missingDeviceModels = discoveryManagerResult.getDiscoveredDevices().stream()
                .filter(finalDeviceModel ->
                    !this.discoveredDevices.containsKey(finalDeviceModel.getDeviceInfoModel().getAddress()))
                .collect(Collectors.toList());

        for (DeviceModel deviceModel : missingDeviceModels) {
            if (!deviceModel.hasErrorMessage()) {
                addDeviceToCacheAndTableModel(deviceModel);
            } else {
                this.failedIpAddresses.add(deviceModel.getDeviceInfoModel().getAddress());
            }
        }

        for (DeviceModel deviceModel : this.discoveredDevices.values()) {
            if (!deviceModel.hasErrorMessage()) {
                this.discoveryModel.addToAllDeviceModels(deviceModel);
            } else {
                this.failedIpAddresses.add(deviceModel.getDeviceInfoModel().getAddress());
            }
        }
        this.failedIpAddresses.addAll(discoveryManagerResult.getFailedIpAddresses());
    }

    /**
     * Does nothing while a search runs; taskStarted has already disabled both add actions.
     * Otherwise Add is enabled when any row left visible by the filter is checked, and Advanced
     * Add when any row is visible at all. A checked row hidden by the filter does not count. Focus
     * moves to Add when it is usable.
     */
    private void updateAddDeviceButton() {
        if (!this.searchInProgress) {
            boolean hasSelectedDevices = false;
            int visibleRows = this.rowSorter.getViewRowCount();
            for (int index = 0; index < visibleRows; index++) {
                int modelIndex = deviceResultsTable.convertRowIndexToModel(index);
                DeviceBean deviceBean = deviceTableModel.getDeviceBeanAtRow(modelIndex);
                if (deviceBean.isSelected()) {
                    hasSelectedDevices = true;
                    break;
                }
            }
            addAction.setEnabled(hasSelectedDevices);
            extendedAddAction.setEnabled(visibleRows > 0);

            if (hasSelectedDevices) {
                okBtn.requestFocusInWindow();
            }
        }
    }

    /**
     * Puts the UI in its finished state. Callers reach it on the Swing thread, through invokeLater
     * or from the error prompt.
     */
    private void updateProcessCompleted() {
        searchInProgress = false;
        // The flag is cleared first, so the model event fired here reaches tableChanged with the
        // search over and can show the no-results panel when nothing was found.
        deviceTableModel.fireTableDataChanged();
        progressBar.setString("Discovery completed");
        // searchInProgress is false at this point, so this disables Run in background.
        runInBgBtn.setEnabled(searchInProgress);
        if (!seededSearch) {
            pauseButton.setEnabled(false);
        }
        deviceResultsTable.tableChanged(new TableModelEvent(deviceTableModel));
        updateAddDeviceButton();
    }

    /**
     * Builds a fresh model, registers this dialog as its listener and replaces the sorter, because
     * a TableRowSorter is tied to one model. init calls it once with an empty list.
     */
    private void loadDeviceTable(final List<DeviceBean> deviceBeanList) {
        this.deviceTableModel = new DiscoveryResultsTableModel(deviceBeanList);
        if (seededSearch) {
            // Switched to the seeded form before the table and sorter see the model.
            this.deviceTableModel.setSeededResultsTable();
        }
        this.deviceTableModel.addTableModelListener(this);
        this.deviceResultsTable.setModel(this.deviceTableModel);

        this.rowSorter = new TableRowSorter<>(this.deviceTableModel);
        this.deviceResultsTable.setRowSorter(rowSorter);
        deviceResultsTable.tableChanged(new TableModelEvent(this.deviceTableModel));
    }

    /**
     * Makes the existing dialog modal again and shows it if hidden. Nothing happens when there is
     * no dialog or it is already visible. Because it is modal, the call blocks until the dialog is
     * hidden or disposed.
     */
    public static void showInProgressDialog() {
        if (deviceDiscoveryResultsDialog != null && !deviceDiscoveryResultsDialog.isVisible()) {
            deviceDiscoveryResultsDialog.setModal(true);
            deviceDiscoveryResultsDialog.setVisible(true);
        }
    }

    /**
     * Clears modality before hiding, so the code that showed the dialog stops blocking while
     * discovery continues; showInProgressDialog restores both.
     */
    public static void hideInProgressDialog() {
        if (deviceDiscoveryResultsDialog != null) {
            deviceDiscoveryResultsDialog.setModal(false);
            deviceDiscoveryResultsDialog.setVisible(false);
        }
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Stacks four rows: the filter controls, the results table (the only row given extra height),
     * the progress bar with Run in background, and the three count labels. Every widget placed
     * here was created in init.
     */
    @Override
    public JComponent createContentPanel() {
        JPanel contentPanel = new JPanel();

        GroupLayout layout = new GroupLayout(contentPanel);
        contentPanel.setLayout(layout);
        // Horizontal Layout
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap(10, 16)
                        .addComponent(filterByLabel, GroupLayout.PREFERRED_SIZE, 30, 50)
                        .addContainerGap(14, 14)
                        .addComponent(filterByTextBox, GroupLayout.PREFERRED_SIZE, 200, 360)
                        .addContainerGap(14, 14)
                        .addComponent(filterByButton, GroupLayout.PREFERRED_SIZE, 60, 80)
                        .addContainerGap(14, 14)
                        .addComponent(clearFilterButton, GroupLayout.PREFERRED_SIZE, 60, 80)
                        .addContainerGap()
                )
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(deviceResultsTableScroll, GroupLayout.DEFAULT_SIZE, 944, Short.MAX_VALUE)
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 560, 944)
                        .addContainerGap(14, 14)
                        .addComponent(runInBgBtn, GroupLayout.PREFERRED_SIZE, 150, 200)
                        .addContainerGap()
                )
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap(14, 30)
                        .addComponent(selectedDeviceCountLabel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(discoveredDeviceCountLabel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(licenseMaxDeviceCountLabel, GroupLayout.PREFERRED_SIZE, 320, GroupLayout.PREFERRED_SIZE)
                )

        );
        // Vertical Layout
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(filterByLabel)
                                .addComponent(filterByTextBox)
                                .addComponent(filterByButton)
                                .addComponent(clearFilterButton)
                        )

                        .addContainerGap(14, 14)

                        .addComponent(deviceResultsTableScroll, GroupLayout.PREFERRED_SIZE, 353, Short.MAX_VALUE)
                        .addContainerGap(14, 14)

                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(progressBar)
                                .addComponent(runInBgBtn)
                        )

                        .addContainerGap(30, 30)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(selectedDeviceCountLabel)
                                .addComponent(discoveredDeviceCountLabel)
                                .addComponent(licenseMaxDeviceCountLabel)
                        )
                        .addContainerGap(14, 14)
                )
        );

        return contentPanel;
    }

    /**
     * Creates the four actions that init's runner listener and updateAddDeviceButton use, adds the
     * buttons, and makes Close the dialog's default cancel action.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        this.okBtn = new JButton(this.addAction = new ActionBean().setName("Add Devices")
            .setActionListener(event -> {
                // A disabled table means the results cannot be acted on, so Add does nothing.
                if (!deviceResultsTable.isEnabled()) {
                    return;
                }

                // Collects only checked rows that are visible under the current filter and have a
                // cached model, marking each as finished. Only manageable devices count toward the
                // license check: 3 checked devices of which 2 are manageable pass 2 to
                // isMaxDeviceReached.
                int totalNumberOfManagableDevices = 0;
                List<DeviceModel> deviceModelsToAdd = new ArrayList<>();
                int visibleRows = rowSorter.getViewRowCount();
                for (int index = 0; index < visibleRows; index++) {
                    int modelIndex = deviceResultsTable.convertRowIndexToModel(index);
                    DeviceBean deviceBean = deviceTableModel.getDeviceBeanAtRow(modelIndex);
                    DeviceModel deviceModel = this.discoveredDevices.get(deviceBean.getIpAddress());
                    if (deviceBean.isSelected() && deviceModel != null) {
                        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsFinished(true));
                        deviceModelsToAdd.add(deviceModel);
                        if (deviceModel.isManageable()) {
                            totalNumberOfManagableDevices++;
                        }
                    }
                }
                // An empty selection only warns. When the limit would be exceeded,
                // isMaxDeviceReached has already warned and nothing is added.
                if (deviceModelsToAdd.isEmpty()) {
                    JOptionPane.showMessageDialog(this.parent, "Select a device(s) to add.", "No Device(s) selected to add", JOptionPane.WARNING_MESSAGE);
                } else if (!isMaxDeviceReached(totalNumberOfManagableDevices)) {
                    addDevices(deviceModelsToAdd);
                }

                // addDevices removes the added rows from the model, so the visible count is read
                // again. If the filter now leaves no rows, the dialog goes through doCloseAction;
                // otherwise the add actions are recomputed.
                visibleRows = this.rowSorter.getViewRowCount();
                if (visibleRows > 0) {
                    updateAddDeviceButton();
                } else {
                    doCloseAction();
                }
            }));
        // Hides, disposes and clears the single-instance field before opening the advanced dialog
        // on the same discovery model. The action can only be enabled when no search is in
        // progress.
        this.extendedAddBtn = new JButton(this.extendedAddAction = new ActionBean().setName("Advanced Add...").setActionListener(e -> {
            DeviceDiscoveryResultsDialog.deviceDiscoveryResultsDialog.setVisible(false);
            DeviceDiscoveryResultsDialog.deviceDiscoveryResultsDialog.dispose();
            DeviceDiscoveryResultsDialog.deviceDiscoveryResultsDialog = null;
            StandardDialog dialog = new ExtendedDiscoveryResultsDialog(this.parent, this.clientServices, this.discoveryModel);
            dialog.pack();
            dialog.setLocationRelativeTo(this.parent);
            dialog.setVisible(true);
        }));

        // Marks the model state as cancelled, disables Pause and asks the runner to cancel. The
        // cancel-requested text is set in a queued invokeLater, which runs after this handler
        // ends, so it reads isPauseRequest already reset to false and shows Stopping...
        JButton cancelBtn = new JButton(this.cancelAction =
                new ActionBean().setName("Stop").setActionListener(e -> {
                    this.discoveryModel.getDiscoveryModelState().setCancelled(true);
                    this.pauseButton.setEnabled(false);
                    this.cancellableRunner.cancelCurrentTask();
                    isPauseRequest = false;
                }));

        JButton closeBtn = new JButton(this.closeAction = new ActionBean().setName("Close").setActionListener(e -> doCloseAction()));

        // A fixed size keeps Pause from resizing when its text switches between Pause and Resume.
        final Dimension btnDimension = new Dimension(110, 23);
        this.pauseButton.setPreferredSize(btnDimension);
        this.okBtn.setPreferredSize(btnDimension);
        cancelBtn.setPreferredSize(btnDimension);
        closeBtn.setPreferredSize(btnDimension);

        panel.add(this.okBtn, "AFFIRMATIVE");
        panel.add(this.extendedAddBtn, "ALTERNATIVE");
        panel.add(this.pauseButton, "ALTERNATIVE");
        panel.add(cancelBtn, "ALTERNATIVE");
        panel.add(closeBtn, "ALTERNATIVE");
        setDefaultCancelAction(this.closeAction);

        // Add, Advanced Add and Close stay disabled until taskFinished or updateAddDeviceButton
        // enables them after a run.
        this.addAction.setEnabled(false);
        this.extendedAddAction.setEnabled(false);
        this.closeAction.setEnabled(false);
        return panel;
    }

    /**
     * Asks for confirmation only when the enabled table still has rows, counting rows hidden by
     * the filter. An empty or disabled table closes at once.
     */
    private void doCloseAction() {
        if (deviceResultsTable.isEnabled() && deviceTableModel.getRowCount() > 0) {
            int result = JOptionPane.showConfirmDialog(parent, "Discovery results will be lost. \nAre you sure you want to close the dialog?", "Close Discovery Results?",
                    JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                handleCloseDialog();
            }
        } else {
            handleCloseDialog();
        }
    }

    /**
     * Cancels a running task, then hides and disposes the dialog and clears the single-instance
     * field without waiting for the task to finish.
     */
    private void handleCloseDialog() {
        if (cancellableRunner.isCurrentTaskRunning()) {
            cancellableRunner.cancelCurrentTask();
        }
        deviceDiscoveryResultsDialog.setVisible(false);
        deviceDiscoveryResultsDialog.dispose();
        deviceDiscoveryResultsDialog = null;
    }

    /**
     * Compares the configured device count plus the new manageable devices with the license limit,
     * read fresh here. With 8 configured, a limit of 10 and 3 new: 11 > 10, so it warns to limit
     * the selection to 10 - 8 = 2 and returns true. Adding exactly 2 is allowed.
     */
    private boolean isMaxDeviceReached(int numOfNewDevices) {
        int currentTotals = this.configManager.getDeviceSerials().size();
        int maxDevicesSupportedByApp = this.clientServices.getClientLicensePropertiesService().getLicenseFeatures().getMaxNumberOfDevices();
        if (numOfNewDevices + currentTotals > maxDevicesSupportedByApp) {
            JOptionPane.showMessageDialog(parent, "The devices selected will cause you to exceed \nthe maximum number of supported devices. " +
                            "\nLimit device selection to " + (maxDevicesSupportedByApp - currentTotals) +
                            ".\n\nMaximum supported devices: " + maxDevicesSupportedByApp + "\nCurrently supporting: " + currentTotals +
                            " devices\nRequesting to add devices: " + numOfNewDevices + " devices\n",
                    "Maximum Device Limit Reached", JOptionPane.WARNING_MESSAGE);
            return true;
        }
        return false;
    }


    /**
     * Requires the add/edit/remove capability, which the finally block releases. Unmanageable
     * models are skipped without a message. Each manageable model is sorted into one of three
     * groups: already configured (checked by serial, address and node); a duplicate serial of one
     * added earlier in this batch; or a new configuration from the wizard utils. New
     * configurations are added in one bulk call, skipped devices are reported, and the user may be
     * offered further configuration.
     */
    private void addDevices(List<DeviceModel> selectedDeviceList) {
        final Set<Capability> access = this.clientServices.getClientActions().requireCapabilityAccessWithErrorDialog(this.parent, Capability.ADD_EDIT_REMOVE_DEVICE);
        // Without the capability, nothing is added and the table is left untouched.
        if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE)) {
            return;
        }

        boolean addError = false;
        List<String> existingDeviceList = new ArrayList<String>();
        Map<String, List<String>> duplicateSerialsInDiscovery = new HashMap<String, List<String>>();
        int numTotalDuplicate = 0;
        Map<DeviceSerial, DeviceModel> addedDeviceList = new HashMap<DeviceSerial, DeviceModel>();
        List<IpAddress> addedIpAddressList = new ArrayList<IpAddress>();
        List<DeviceSerial> configurableDeviceSerialList = new ArrayList<DeviceSerial>();
        List<DeviceConfig> newDeviceConfigList = new ArrayList<DeviceConfig>();
        for (DeviceModel deviceModel : selectedDeviceList) {
            if (deviceModel.isManageable()) {
                DeviceSerial serial = deviceModel.getDeviceInfoModel().getSerial();
                NodeId nodeId = this.discoveryModel.getNodeId();
                Ipv4Address ipAddress = deviceModel.getDeviceInfoModel().getAddress();
                if (DiscoveryManagerUtils.isExistingDevice(this.configManager, serial, ipAddress, nodeId)) {
                    final String systemNameAndAddress = DiscoveryManagerUtils.getSystemNameAndAddress(deviceModel);
                    existingDeviceList.add(systemNameAndAddress);
                } else {
                    DeviceModel inAddedDeviceList = addedDeviceList.get(serial);
                    // The first model for each serial wins. Later ones with the same serial are
                    // grouped under a label built from the first one's name, address and serial,
                    // for the report below.
                    if (addedDeviceList.get(serial) == null) {
                        DeviceConfig deviceConfig = this.wizardUtils.processDevice(this.discoveryModel, deviceModel);
                        // A null configuration sets addError. That error message appears only if
                        // neither configuration prompt is shown at the end.
                        if (deviceConfig != null) {
                            // Configurations whose vendor name matches this string, ignoring case,
                            // are collected for the optional multi-device configuration prompt.
                            if ("Cisco".equalsIgnoreCase(deviceConfig.getDeviceInfo().getVendorProduct().getVendor().getVendorName())) {
                                configurableDeviceSerialList.add(deviceConfig.getDeviceInfo().getSerial());
                            }
                            newDeviceConfigList.add(deviceConfig);
                            addedDeviceList.put(serial, deviceModel);
                            addedIpAddressList.add(deviceModel.getIpAddress());
                        } else {
                            addError = true;
                        }
                    } else {
                        String existing = inAddedDeviceList.getDeviceInfoModel().getSystemName()
                                + " (" + inAddedDeviceList.getDeviceInfoModel().getAddress().format() + "): "
                                + serial.getSerialString();
                        List<String> list = duplicateSerialsInDiscovery.get(existing);
                        if (list == null) {
                            list = new ArrayList<String>();
                        }
                        String systemName = deviceModel.getDeviceInfoModel().getSystemName();
                        list.add(systemName + " (" + ipAddress.format() + ")");
                        duplicateSerialsInDiscovery.put(existing, list);
                        numTotalDuplicate++;
                    }
                }
            }
        }
        try {
            // Only devices that got a new configuration lose their table rows. Existing, duplicate
            // and failed devices stay listed and can still be checked.
            this.deviceTableModel.removeDevices(addedIpAddressList);
            // The bulk add runs behind a progress window owned by the parent; the cast selects the
            // Runnable overload for the lambda.
            UiUtils.runWithProgressWindow((Runnable) () -> {
                this.configManager.addDeviceBulk(this.discoveryModel.getNodeId(), newDeviceConfigList);
            }, this.parent, "Adding devices");
            StringBuilder messageString = new StringBuilder();
            if (!existingDeviceList.isEmpty()) {
                // Wording follows the count: 1 gives "device was", 2 or more give "devices were".
                final String devStringLowCase = existingDeviceList.size() > 1 ? "devices were " : "device was ";
                messageString.append("The following ").append(devStringLowCase).append("not added because the device already exists within the application:\n");
                for (final String existingDevice : existingDeviceList) {
                    messageString.append("\n").append(existingDevice);
                }
                messageString.append("\n");
            }
            // Grouped by the first device of each serial, with its later duplicates indented
            // beneath.
            if (numTotalDuplicate > 0) {
                String devStringLowCase = numTotalDuplicate > 1 ? "devices were " : "device was ";
                messageString.append("\nThe following ").append(devStringLowCase).append("not added because a device of the same serial was discovered and added:\n");
                for (String existingName : duplicateSerialsInDiscovery.keySet()) {
                    messageString.append("\nSame as " + existingName);
                    for (String duplicate : duplicateSerialsInDiscovery.get(existingName)) {
                        messageString.append("\n  " + duplicate);
                    }
                }
                messageString.append("\n");
            }
            // The report appears, in a scrolling read-only text area, only when some device was
            // skipped.
            if (!messageString.toString().isEmpty()) {
                final JTextArea messageTextArea = new JTextArea(messageString.toString());
                messageTextArea.setColumns(60);
                messageTextArea.setRows(10);
                messageTextArea.setEditable(false);
                messageTextArea.setOpaque(false);
                JOptionPane.showMessageDialog(this.parent, new JScrollPane(messageTextArea), "Device(s) not added", JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            // The capability is released whether or not the bulk add or the report throws.
            this.clientServices.getClientActions().releaseCapabilityAccess(access);
        }

        String question = "Do you want to configure QoS, Flow, Routing, IP SLA, or ";
        question += "LAN for the added devices?";
        // A single new configuration from the matched vendor gets the single-device prompt for
        // that serial and name.
        if (newDeviceConfigList.size() == 1 && "Cisco".equalsIgnoreCase(newDeviceConfigList.get(0).getDeviceInfo().getVendorProduct().getVendor().getVendorName())) {
            final String message = "1 configurable device added to the application.\n" + question;
            int response = JOptionPane.showConfirmDialog(this.parent, message, "Configure Device", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (response == JOptionPane.YES_OPTION) {
                this.clientServices.getAddDeviceClientActions().handleAdvanceDeviceSettings(this.parent, newDeviceConfigList.get(0).getDeviceInfo().getSerial(), newDeviceConfigList.get(0).getDeviceInfo().getSystemNameAndAddress());
            }
        } else if (configurableDeviceSerialList.size() > 1) {
            // Two or more matched devices get the multi-device prompt with their count, e.g. "2
            // configurable devices added to the application."
            String message = String.format("%s configurable devices added to the application.\n" + question, configurableDeviceSerialList.size());
            int response = JOptionPane.showConfirmDialog(this.parent, message, "Configure Devices", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (response == JOptionPane.YES_OPTION) {
                this.clientServices.getAddDeviceClientActions().handleMultiDeviceAdvanceDeviceSettings(this.parent, configurableDeviceSerialList);
            }
        } else if (addError) {
            // Shown only when neither configuration prompt applied and at least one configuration
            // came back null.
            JOptionPane.showMessageDialog(this.parent, "An error occurred when adding the devices.", "Add devices", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * The menu opens only for a popup trigger over the select column. Select all and Select none
     * write through the table, which maps view rows to model rows, so rows hidden by the filter
     * keep their checkbox state.
     */
    private void showPopup(MouseEvent me) {
        if (!deviceResultsTable.isEnabled()) {
            return;
        }
        if (me.isPopupTrigger()) {
            int col = deviceResultsTable.columnAtPoint(me.getPoint());
            String colName = deviceResultsTable.getColumnName(col);
            if (!DiscoveryResultsTableModel.ColumnTitle.SELECT.getName().equals(colName)) {
                return;
            }
            JPopupMenu popup = new JPopupMenu();
            popup.add(new AbstractAction("Select all") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    for (int row = 0; row < deviceResultsTable.getRowCount(); row++) {
                        deviceResultsTable.setValueAt(true, row, col);
                    }
                    updateAddDeviceButton();
                }
            });

            popup.add(new AbstractAction("Select none") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    for (int row = 0; row < deviceResultsTable.getRowCount(); row++) {
                        deviceResultsTable.setValueAt(false, row, col);
                    }
                    updateAddDeviceButton();
                }
            });

            popup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * Called for every model change, including each added device and each checkbox edit.
     * Recomputes both counts and the license line. The no-results panel replaces the table only
     * when no search is running and the table has never had a row.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        discoveredDeviceCount = deviceTableModel.getRowCount();
        selectedDeviceCount = deviceTableModel.getSelectDeviceCount();

        selectedDeviceCountLabel.setText("Selected: " + NumberFormat.getInstance().format((long) selectedDeviceCount));
        discoveredDeviceCountLabel.setText("Discovered: " + NumberFormat.getInstance().format((long) discoveredDeviceCount));
        // Once true it stays true, so a table emptied by adding every device is not painted as a
        // failed search.
        everHadResults |= discoveredDeviceCount > 0;
        final boolean noResults = !searchInProgress && !everHadResults;

        discoveredDeviceCountLabel.setForeground(noResults ? Color.RED : DEFAULT_LABEL_COLOR);

        if (noResults) {
            deviceResultsTableScroll.setViewportView(noResultsPanel);
        }

        // The active count comes from the configuration manager on each change, so devices just
        // added raise it in the label.
        int active = configManager.getDeviceSerials().size();
        licenseMaxDeviceCountLabel.setText("Device Limit: " + NumberFormat.getInstance().format((long) licenseMaxDeviceCount) +
                " (" + NumberFormat.getInstance().format((long) active) + " active devices)");
    }
}
