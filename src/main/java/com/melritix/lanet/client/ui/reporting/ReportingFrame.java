/*
 * Builds a docking window for browsing and running reports: a left-docked tree with canned and
 * custom reports under two fixed parent nodes, a column of action buttons, an advisories list that
 * starts hidden, and a central scroll pane showing the panel of the chosen report. Callers fill
 * the tree through addCannedReports and addCustomReports and attach button behaviour through the
 * set*Action methods. addCannedReports casts the tree model to FilterableTreeModel, so
 * configureSearchField must run before it. The reportPanel field is the shared state: selectReport
 * swaps it through the panel factory, and the scheduling, printing, selection and window-closing
 * code all read it.
 */
package com.melritix.lanet.client.ui.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.Workspace;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.qos.reporting.InterfaceBandwidthUtilizationReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosBurstableRateReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosCpuMemoryTimeseriesPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosWanReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.SiteAlertDetailReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.SiteAlertReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.TopNReport;
import com.melritix.lanet.client.ui.reporting.schedule.SingleReportSchedulerDialog;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Docking window behind ReportFrame; the no-arg constructor lays out the frames, and the two-arg
 * constructor adds the services, renderer and listeners that most methods rely on.
 */
public class ReportingFrame extends DefaultDockableHolder implements ReportFrame {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Creates and closes report panels; assigned only by the two-arg constructor, so selectReport
     * needs that constructor to have been used.
     */
    private ReportPanelFactory reportPanelFactory;
    /**
     * One string serves three purposes: it is the advisories DockableFrame's key, the name used to
     * toggle that frame's availability, and the heading label shown above the list.
     */
    private String reportAdvisoryFrameKey = "Advisories";
    private JList<ReportAdvisory> reportAdvisoryList;
    /**
     * Panel currently shown in the workspace; null until the first selectReport, then replaced on
     * each later selection.
     */
    private ReportPanel<?> reportPanel;
    private JScrollPane reportScrollPane;
    private JideButton saveButton;
    /**
     * Canned reports are appended here in the order given; getNodeWithName never searches this
     * branch.
     */
    private DefaultMutableTreeNode reportsNode = new DefaultMutableTreeNode("Reports");
    /**
     * Custom reports are kept here in case-insensitive name order; lookups by name only scan this
     * node's direct children.
     */
    private DefaultMutableTreeNode customReportsNode = new DefaultMutableTreeNode("Custom Reports");
    private JTree reportsTree;
    private JideButton saveAsButton;
    private JideButton deleteButton;
    private CustomReportQuickTreeFilterField searchField;
    private JScrollPane scrollPane;
    private JideButton printButton;
    private JideButton exportButton;
    /**
     * Stays null after the no-arg constructor; the mouse listener, renderers and capability checks
     * read it only later, at event time.
     */
    private ClientServices services;
    private JideButton scheduleButton;
    /**
     * Kept in a field so the window-closing handler can unregister the same instance it
     * registered.
     */
    private ReportConfigListener configListener;

    /**
     * createReportListFrame assigns reportsTree, so it has to run before the mouse listener below
     * is attached to the tree.
     */
    public ReportingFrame() {
        setBounds(100, 100, 1204, 766);

        setIconImage(SDFIconsFactory.getImageIcon(
                "/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // Frames are registered before the workspace is filled and before loadLayoutData, so the
        // layout load sees every frame.
        getDockingManager().setInitSplitPriority(0);
        getDockingManager().addFrame(createReportListFrame());
        getDockingManager().addFrame(createReportActionsFrame());
        getDockingManager().addFrame(createReportAdvisoryFrame());

    
        reportScrollPane = new JScrollPane();
        // Scrolls 16 pixels per arrow click or wheel notch rather than the default single pixel.
        reportScrollPane.getVerticalScrollBar().setUnitIncrement(16);

        Workspace workspace = getDockingManager().getWorkspace();
        workspace.setLayout(new BorderLayout());
        workspace.add(reportScrollPane, BorderLayout.CENTER);
        // Applies the saved or default docking layout now that all three frames and the workspace
        // content exist.
        getDockingManager().loadLayoutData();

        // Right-click menu for scheduling: it returns early unless the right button was used, the
        // user holds SCHEDULE_REPORTS, the click is on a node label, and the node holds a
        // non-canned custom report.
        reportsTree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e))
                    return;

                // services is read when the mouse is pressed, not when the listener is added, so
                // it relies on the two-arg constructor having set it by then.
                if (!services.getCurrentUserManager().hasCapabilities(Capability.SCHEDULE_REPORTS))
                    return;

                TreePath path = reportsTree.getPathForLocation(e.getX(), e.getY());
                if (path == null)
                    return;

                Object o = path.getLastPathComponent();
                if (!(o instanceof DefaultMutableTreeNode))
                    return;

                // The path bounds also position the popup just below the clicked row.
                Rectangle pathBounds = reportsTree.getUI().getPathBounds(reportsTree, path);
                if (pathBounds != null && pathBounds.contains(e.getX(), e.getY())) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
                    o = node.getUserObject();

                    if (!(o instanceof CustomReport))
                        return;
                    CustomReport report = (CustomReport) o;
                    // isSchedulingSupported shows an information dialog for comparison QoS
                    // reports, so right-clicking such a report shows that message and no menu.
                    if (!report.isCannedReport() && isSchedulingSupported(report)) {

                                // CUSTOM REPORT
                                if (!services.getReportManager().hasCustomReport(report.getName())) {
                                    // the custom report has been deleted
                                    return;
                                } else {
                                    // check if the report is already scheduled
                                    // get list of existing report schedules
                                    ReportSchedule reportSchedule = services.getReportManager()
                                            .getReportSchedule();

                                    // get all custom reports that may be already present in schedule
                                    List<CustomReport> custReports = new ArrayList<>();
                                    // Gathers the reports from all four schedule periods into one
                                    // list; membership is decided by exact, case-sensitive name
                                    // equality.
                                    custReports.addAll(new ArrayList<>(reportSchedule
                                            .getHourlyReports()));
                                    custReports.addAll(new ArrayList<>(
                                            reportSchedule.getDailyReports()));
                                    custReports.addAll(new ArrayList<>(reportSchedule
                                            .getWeeklyReports()));
                                    custReports.addAll(new ArrayList<>(reportSchedule
                                            .getMonthlyReports()));
                                    boolean isScheduled = false;
                                    for (CustomReport scheduledReport : custReports) {
                                        if (report.getName().equals(scheduledReport.getName())) {
                                            isScheduled = true;
                                            break;
                                        }
                                    }

                                    // The dialog is given the manager's stored report for this
                                    // name, not the object held by the tree node.
                                    final CustomReport customReport = services.getReportManager()
                                            .getCustomReport(report.getName());
                                    JMenuItem item;

                                    // Only the menu label differs; both branches open the same
                                    // scheduler dialog.
                                    if (isScheduled) {
                                        // Custom report is already scheduled,
                                        // so we need to edit it

                                        item = new JMenuItem("Edit schedule");
                                    } else {
                                        // Custom report is not scheduled, so we create a
                                        // new schedule
                                        item = new JMenuItem("Add to schedule");

                                    }
                                    item.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent event) {
                                            ReportingFrame parent = ReportingFrame.this;
                                            // An empty set ends the action; otherwise the finally
                                            // block hands the set back even if the dialog or the
                                            // name check throws.
                                            final Set<Capability> access = services
                                                    .getClientActions()
                                                    .requireCapabilityAccess(
                                                            parent,
                                                            true,
                                                            Capability.SCHEDULE_REPORTS);
                                            if (access.isEmpty()) {
                                                return;
                                            }
                                            try {
                                                // The dialog opens only when
                                                // CustomReportUtils.hasScheduledReportWithSameNameButDifferentCase
                                                // returns false for this report.
                                                boolean canSchedule = !CustomReportUtils
                                                        .hasScheduledReportWithSameNameButDifferentCase(
                                                                parent,
                                                                services,
                                                                customReport);
                                                if (canSchedule) {

                                                    SingleReportSchedulerDialog frame = new SingleReportSchedulerDialog(
                                                            parent,
                                                            services,
                                                            customReport);
                                                    frame.pack();
                                                    frame.setLocationRelativeTo(ReportingFrame.this);

                                                    frame.setVisible(true);
                                                }
                                            } finally {
                                                services.getClientActions()
                                                        .releaseCapabilityAccess(access);
                                            }
                                        }
                                    });
                                    final JPopupMenu menu = new JPopupMenu();
                                    menu.add(item);
                                    // Anchors the menu at the node's left edge, directly under its
                                    // row.
                                    menu.show(reportsTree, pathBounds.x, pathBounds.y
                                            + pathBounds.height);
                                }
                            }
                        }
            }
        });

        // Replaces the 1204x766 size set by setBounds with 1280x800 and keeps the (100, 100)
        // location.
        setSize(new Dimension(1280, 800));
        repaint();
    }

    /**
     * Builds the left frame and assigns the scrollPane, searchField and reportsTree fields. The
     * tree starts on a plain model whose hidden root holds reportsNode and customReportsNode;
     * configureSearchField later swaps in the filtered model.
     */
    private DockableFrame createReportListFrame() {
        DockableFrame frame = new DockableFrame("Reports");
        frame.setPreferredSize(new Dimension(200, 400));
        frame.getContext().setInitMode(4);
        frame.getContext().setInitSide(8);
        frame.setShowTitleBar(false);

        JPanel leftPanel = new JPanel();
        // One column at least 74 px wide that grows and fills; the first row takes 75% of the
        // height and grows.
        leftPanel.setLayout(new MigLayout("", "[74px,grow,fill]", "[75%,grow][]"));

        scrollPane = new JScrollPane();
        searchField = new CustomReportQuickTreeFilterField();
        searchField.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        searchField.setVisible(true);
        // The search field and the tree share cell 0 0; docking the field north places it above
        // the scroll pane.
        leftPanel.add(searchField, "cell 0 0, dock north");
        leftPanel.add(scrollPane, "cell 0 0,alignx left,growy,aligny top");
        scrollPane.setMinimumSize(new Dimension(200, 23));
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        root.add(reportsNode);
        root.add(customReportsNode);

        reportsTree = new JTree(root);
        reportsTree.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportsTree.setRootVisible(false);
        reportsTree.setShowsRootHandles(true);
        reportsTree.expandPath(reportsTree.getPathForRow(0));
        scrollPane.setViewportView(reportsTree);

        frame.add(leftPanel);
        return frame;
    }

    /**
     * Stacks one button per row. Save, Save As, Delete, Print and Export get their behaviour later
     * through the set*Action methods; only Schedule and Help are wired here.
     */
    private DockableFrame createReportActionsFrame() {
        DockableFrame frame = new DockableFrame("Actions");
        frame.setPreferredSize(new Dimension(200, 200));
        frame.getContext().setInitMode(4);
        frame.getContext().setInitSide(8);
        frame.getContext().setInitIndex(1);
        frame.setShowTitleBar(false);

        JPanel reportActionsPanel = new JPanel(new MigLayout("", "[grow,fill]",
                "[][][][][][][]"));

        StyledLabel actionLabel = new StyledLabel("Report Actions");
        actionLabel.setFont(new Font("Verdana", Font.BOLD, 12));
        actionLabel.addStyleRange(new StyleRange(1, Color.BLACK, 8,
                Color.BLACK));

        reportActionsPanel.add(actionLabel, "cell 0 0");
        reportActionsPanel.setBorder(new LineBorder(Color.GRAY));
        reportActionsPanel.setBackground(Color.WHITE);

        // setSaveAction replaces this button's action, and Swing then takes the button text from
        // the action's name.
        saveButton = new JideButton("Save");
        saveButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        saveButton.setButtonStyle(3);
        saveButton.setHorizontalAlignment(2);
        reportActionsPanel.add(saveButton, "cell 0 1");

        saveAsButton = new JideButton("Save As");
        saveAsButton.setButtonStyle(3);
        saveAsButton.setHorizontalAlignment(2);
        saveAsButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportActionsPanel.add(saveAsButton, "cell 0 2");

        deleteButton = new JideButton("Delete");
        deleteButton.setButtonStyle(3);
        deleteButton.setHorizontalAlignment(2);
        deleteButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportActionsPanel.add(deleteButton, "cell 0 3");

        scheduleButton = new JideButton("Schedule Reports");
        scheduleButton.setButtonStyle(3);
        scheduleButton.setHorizontalAlignment(2);
        scheduleButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // Setting an action makes Swing take the button text from the action, so this button reads
        // "Schedule" and not "Schedule Reports".
        scheduleButton.setAction(new AbstractAction("Schedule") {
            public void actionPerformed(ActionEvent e) {
                handleScheduleReports();
            }
        });
        // Capability checks for scheduling happen inside handleScheduleReports, not through the
        // enabled state here.
        scheduleButton.setEnabled(true);
        reportActionsPanel.add(scheduleButton, "cell 0 4");

        printButton = new JideButton("Print");
        printButton.setButtonStyle(3);
        printButton.setHorizontalAlignment(2);
        printButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportActionsPanel.add(printButton, "cell 0 5");

        exportButton = new JideButton("Export to CSV");
        exportButton.setHorizontalAlignment(2);

        exportButton.setButtonStyle(3);
        exportButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportActionsPanel.add(exportButton, "cell 0 6");

        JideButton helpButton = new JideButton("Help");
        helpButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        helpButton.setButtonStyle(3);
        helpButton.setHorizontalAlignment(2);
        // The ActionBean is passed as the listener; the inner listener it wraps opens the help
        // topic keyed "Help" through SdfHelpUtil.
        helpButton.addActionListener(new ActionBean().setName("Help").setActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SdfHelpUtil.getInstance().showHelp(
                                "Help");
                    }
                }));

        reportActionsPanel.add(helpButton, "cell 0 7");

        frame.add(reportActionsPanel);
        return frame;
    }

    /**
     * Builds the bottom advisories frame and marks it unavailable; updateReportAdvisoryFrame and
     * selectReport are the only places that toggle it.
     */
    private DockableFrame createReportAdvisoryFrame() {
        DockableFrame frame = new DockableFrame(reportAdvisoryFrameKey);
        frame.getContext().setInitMode(4);
        frame.getContext().setInitSide(2);
        // Fixes the docked height at 100 pixels so the advisories strip stays short under the
        // report.
        frame.getContext().setDockedHeight(100);
        frame.setShowTitleBar(false);
        frame.setAvailable(false); //Don't show it initially

        reportAdvisoryList = new JList<>();
        // A new opaque JLabel is built per cell; a severity icon scaled to 12x12 and a message of
        // the form "<severity> on node <name>: <message>" make up its content.
        reportAdvisoryList.setCellRenderer(new ListCellRenderer<ReportAdvisory>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends ReportAdvisory> list, ReportAdvisory value, int index, boolean isSelected, boolean cellHasFocus) {
                final int ICON_SIZE = 12;
                JLabel label = new JLabel();
                label.setOpaque(true);
                Severity severity = value.getSeverity();
                Icon icon = severity.getIcon();
                Icon scaledIcon = UiUtils.scaleIcon(icon, ICON_SIZE, ICON_SIZE);
                // When scaleIcon returns null, the label shows text only.
                if (scaledIcon != null) label.setIcon(scaledIcon);

                //Render message of ReportAdvisory.
                NodeId nodeId = value.getNodeId();
                // The severity's string form starts the message; the node part is added only when
                // the advisory carries a NodeId.
                String message = "" + severity;
                if (nodeId != null) {
                    String nodeNameForId = getNodeNameForId(nodeId);
                    // Falls back to the NodeId's own string when the node manager has no info for
                    // it.
                    if (nodeNameForId == null) {
                        message += " on node " + nodeId;
                    } else {
                        message += " on node " + nodeNameForId;
                    }
                }
                message += ": " + value.getMessage();
                label.setText(message);
                // The list's own colours are copied so selected rows look like normal list
                // selection; setOpaque above is what makes the background paint.
                label.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                return label;
            }
        });

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 4, 5));
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel(reportAdvisoryFrameKey), BorderLayout.NORTH);
        panel.add(new JScrollPane(reportAdvisoryList), BorderLayout.CENTER);
        frame.add(panel);
        return frame;
    }

    /**
     * Returns null when the node manager has no NodeInfo for the id.
     */
    private String getNodeNameForId(NodeId nodeId) {
        NodeInfo nodeInfo = services.getNodeManager().getNodeInfo(nodeId);
        return nodeInfo != null ? nodeInfo.getName() : null;
    }

    /**
     * A non-empty list replaces the list contents and shows the frame. An empty list only hides
     * the frame and leaves the old entries in the list model. The argument must not be null.
     */
    public void updateReportAdvisoryFrame(List<ReportAdvisory> reportAdvisories) {
        if (reportAdvisories.size() > 0) {
            // The array is sized exactly, so toArray fills it in place.
            ReportAdvisory[] advisories = new ReportAdvisory[reportAdvisories.size()];
            reportAdvisoryList.setListData(reportAdvisories.toArray(advisories));
            getDockingManager().setFrameAvailable(reportAdvisoryFrameKey);
        } else {
            getDockingManager().setFrameUnavailable(reportAdvisoryFrameKey);
        }
    }

    /**
     * Returns false only for QoS reports whose type is a comparison, and in that case also shows
     * an information dialog. Every other report, QoS or not, returns true.
     */
    private boolean isSchedulingSupported(CustomReport report) {
        checkNull(report);
        if (report instanceof QosReport) {
            QosReportType reportType = ((QosReport) report).getReportType();
            if (reportType.isComparison()) {
                String msg = String.format(
                        "Scheduling is currently not supported for %s reports.",
                        reportType.getDisplayName());
                JOptionPane.showMessageDialog(this, msg, "Message",
                        JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the no-arg constructor first so the tree and buttons exist, then stores the
     * collaborators, installs the renderer and subscribes to configuration events.
     */
    public ReportingFrame(ClientServices services, ReportPanelFactory reportPanelFactory) {
        this();

        checkNull(reportPanelFactory);
        checkNull(services);

        this.services = services;
        this.reportPanelFactory = reportPanelFactory;

        CustomReportTreeRenderer treeRenderer = new CustomReportTreeRenderer(services);
        reportsTree.setCellRenderer(treeRenderer);

        // The listener forces the tree to re-render whenever a report schedule event arrives.
        configListener = new ReportConfigListener(reportsTree);
        this.services.getSdfConfigManager().addSdfConfigListener(configListener);
        // On close, the config listener is unregistered and the current panel is closed directly,
        // rather than through reportPanelFactory.closeReportPanel as selectReport does.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (configListener != null) {
                    ReportingFrame.this.services.getSdfConfigManager().removeSdfConfigListener(configListener);
                }
                
                if (reportPanel != null) {
                    reportPanel.close();
                }

            }
        });

    }

    @Override
    public void addCannedReports(Collection<CustomReport> reports) {
        for (CustomReport report : reports) {
            MutableTreeNode reportNode = new DefaultMutableTreeNode(report);

            // get the mutable version of the reports tree
            FilterableTreeModel filterableTreeModel = (FilterableTreeModel) reportsTree
            		.getModel();
            DefaultTreeModel model = (DefaultTreeModel) filterableTreeModel
            		.getActualModel();
            model.insertNodeInto(reportNode, reportsNode,
                    reportsNode.getChildCount());
        }
    }

    @Override
    public void addCustomReport(CustomReport report) {
        checkNull(report);
        addCustomReports(Arrays.asList(report));
    }

    @Override
    public void addCustomReports(Collection<CustomReport> reports) {
        for (CustomReport report : reports) {
            // skip device-specific reports whose device this user may not view
            if (report instanceof QosReport) {
                QosReport qosReport = (QosReport) report;
                DeviceSerial deviceSerial = qosReport.getQosReportParams()
                        .getDeviceSerial();
                // For QoS reports an empty serial string marks the report as not tied to a device,
                // so it is always shown. The other report kinds below use a null serial for that.
                if (deviceSerial.getSerialString().equals("")
                        || UserDeviceUtils.getViewableDeviceSerials(services).contains(
                                deviceSerial)) {
                    // switch serial belongs to the account of a lanet user
                } else {
                    // switch serial doesn't belong to the account of this lanet user
                    continue;
                }
            } else if (report instanceof RoutingReport) {
                RoutingReport routingReport = (RoutingReport) report;
                DeviceSerial deviceSerial = routingReport.getRoutingReportParams()
                        .getDeviceSerial();
                if ((deviceSerial == null)
                        || UserDeviceUtils.getViewableDeviceSerials(services).contains(deviceSerial)) {
                    // switch serial belongs to the account of a lanet user
                } else {
                    // switch serial doesn't belong to the account of this lanet user
                    continue;
                }
            } else if (report instanceof IpslaReport) {
                IpslaReport ipslaReport = (IpslaReport) report;
                DeviceSerial deviceSerial = ipslaReport.getReportParams().getDeviceSerial();
                if ((deviceSerial == null)
                        || UserDeviceUtils.getViewableDeviceSerials(services).contains(deviceSerial)) {
                    // switch serial belongs to the account of a lanet user
                } else {
                    // switch serial doesn't belong to the account of this lanet user
                    continue;
                }
            } else if (report instanceof AbstractLanReport) {
                AbstractLanReport lanReport = (AbstractLanReport) report;
                DeviceSerial deviceSerial = lanReport.getReportParams().getDeviceToQuery();
                if ((deviceSerial == null)
                        || UserDeviceUtils.getViewableDeviceSerials(services).contains(deviceSerial)) {
                    // switch serial belongs to the account of a lanet user
                } else {
                    // switch serial doesn't belong to the account of this lanet user
                    continue;
                }
            }

            MutableTreeNode reportNode = new DefaultMutableTreeNode(report);
            DefaultTreeModel model = null;
            // Handles the model both before and after configureSearchField wraps it, always
            // inserting into the underlying DefaultTreeModel.
            if (reportsTree.getModel() instanceof FilterableTreeModel) {          
                
                // get the mutable version of the reports tree
                FilterableTreeModel filterableTreeModel = (FilterableTreeModel) reportsTree
                		.getModel();
                model = (DefaultTreeModel) filterableTreeModel.getActualModel();
            } else {
                
                // get the mutable version of the reports tree
                model = (DefaultTreeModel) reportsTree.getModel();
            }
            // A report whose name already exists is dropped here; updateCustomReport or
            // editCustomReport replace an existing entry instead.
            if (getNodeWithName(report) == null) {
                // keep custom reports sorted by name, ignoring case
                int pos = customReportsNode.getChildCount();
                for (int index = 0; index < customReportsNode.getChildCount(); index++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) customReportsNode
                            .getChildAt(index);
                    CustomReport r = (CustomReport) node.getUserObject();
                    if (report.getName().compareToIgnoreCase(r.getName()) <= 0) {
                        pos = index;
                        break;
                    }
                }
                model.insertNodeInto(reportNode, customReportsNode, pos);
            }
        }
    }

    @Override
    public void updateCustomReport(CustomReport report) {
        checkNull(report);

        DefaultMutableTreeNode node = getNodeWithName(report);
        node.setUserObject(report);
    }

    @Override
    public void removeCustomReport(CustomReport report) {
        checkNull(report);

        DefaultMutableTreeNode node = getNodeWithName(report);
        if (node != null) {
           
            // get the mutable version of the reports tree
            DefaultTreeModel model = null;
            if (reportsTree.getModel() instanceof FilterableTreeModel) {
                FilterableTreeModel filterableTreeModel = (FilterableTreeModel) reportsTree
                		.getModel();
                model = (DefaultTreeModel) filterableTreeModel.getActualModel();
                // The index of the preceding sibling is taken before removal. Removing child 3
                // gives 2, while removing child 0 gives -1 and triggers the canned-report
                // fallback.
                int previousNodeIndex = model.getIndexOfChild(customReportsNode, node) - 1;
                model.removeNodeFromParent(node);

                // refresh the model of the reports tree
                Enumeration<TreePath> expansionPath = TreeUtils
                        .saveExpansionStateByTreePath(reportsTree);
                filterableTreeModel.refresh();
                TreeUtils.loadExpansionStateByTreePath(reportsTree, expansionPath);

                // Removing a later sibling does not shift earlier ones, so the preceding node is
                // still at previousNodeIndex.
                if (previousNodeIndex >= 0) {
                    DefaultMutableTreeNode previousNode = (DefaultMutableTreeNode) model
                            .getChild(customReportsNode, previousNodeIndex);
                    selectReport((CustomReport) previousNode.getUserObject());
                } else {
                    // If reportsNode's first child is a String-labelled grouping node, the code
                    // descends one level and selects that group's first report; reportsNode must
                    // have at least one child.
                    DefaultMutableTreeNode firstNode = (DefaultMutableTreeNode) model.getChild(
                            reportsNode, 0);
                    if (firstNode.getUserObject() instanceof String) {
                        firstNode = (DefaultMutableTreeNode) model.getChild(firstNode, 0);
                    }
                    selectReport((CustomReport) firstNode.getUserObject());
                }
            }
        }
    }

    @Override
    public void selectReport(CustomReport report) {
        checkNull(report);
        //Make sure we don't have any Advisories displayed since they're hooked into a previous report
        getDockingManager().setFrameUnavailable(reportAdvisoryFrameKey);

        if (reportPanel != null) {
            reportPanelFactory.closeReportPanel(reportPanel);
        }

        // reportPanel is replaced before the tree selection changes, so the selection listener
        // compares the node's report against the new panel's report. When they are equal, the
        // listener does not call selectReport again.
        reportPanel = reportPanelFactory.getReportPanel(report);
        reportPanel.setParent(this);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) TreeUtils.findTreeNode(reportsTree,
                report);
        // If the report is not found in the displayed tree, for example because it is filtered
        // out, the tree selection is left as it was.
        if (node != null)
            reportsTree.setSelectionPath(new TreePath(node.getPath()));

        reportScrollPane.setViewportView((JComponent) reportPanel);

            // Only users holding MANAGE_REPORTS have Delete toggled here; for everyone else it
            // keeps the disabled state set by setRemoveAction.
            if (services.getCurrentUserManager().hasCapabilities(
                    Capability.MANAGE_REPORTS)) {
                if (report.isCannedReport()) {
                    deleteButton.setEnabled(false);
                } else {
                    deleteButton.setEnabled(true);
                }
            }

            // activate the export when QOS timeSeries/Top N is displayed
            if (report instanceof QosReport) {
                ReportPanel<?> panel = getReportPanel();
				// TopNReport panels qualify unless they are also QosCpuMemoryTimeseriesPanel; the
				// other five panel types listed qualify directly.
				if( (panel instanceof TopNReport && !(panel instanceof QosCpuMemoryTimeseriesPanel)) 
						|| (panel instanceof InterfaceBandwidthUtilizationReportPanel) 
						|| (panel instanceof QosWanReportPanel) 
						|| (panel instanceof SiteAlertReportPanel)
						|| (panel instanceof SiteAlertDetailReportPanel) 
						|| (panel instanceof QosBurstableRateReportPanel)
					) {
                    exportButton.setEnabled(true);
                } else {
                    exportButton.setEnabled(false);
                }
            }

    }

    @Override
    public JTree getReportsTree() {
        return reportsTree;
    }

    public DefaultMutableTreeNode getReportsNode() {
        return reportsNode;
    }

    @Override
    public CustomReport getSelectedReport() {
        if (reportPanel != null)
            return reportPanel.getReport().copy();
        else
            return null;
    }

    @Override
    public ReportPrintBean getPrintReport() {
        if (reportPanel != null)
            return reportPanel.getPrintReport();
        else
            return null;
    }

    @Override
    public List<NFReportDataRow> getData() {
        return null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    /**
     * Delegates to getSelectedReport, so each call also runs copy() on the current report.
     */
    @Override
    public boolean isShowingReport() {
        if (getSelectedReport() == null)
            return false;
        else
            return true;
    }

    @Override
    public void setSaveAction(Action action) {
        checkNull(action);
        saveButton.setAction(action);
        if (!services.getCurrentUserManager().hasCapabilities(
                Capability.MANAGE_REPORTS)) {
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void setPrintAction(Action action) {
        checkNull(action);
        printButton.setAction(action);
    }

    @Override
    public void setExportAction(Action action) {
        checkNull(action);
        exportButton.setAction(action);
    }

    @Override
    public void editCustomReport(CustomReport report) {
        checkNull(report);
        DefaultMutableTreeNode node = getNodeWithName(report);
        if (node != null) {
            node.setUserObject(report);
        }
            
        reportsTree.repaint();
    }

    @Override
    public void setSaveAsAction(Action action) {
        checkNull(action);
        saveAsButton.setAction(action);
        if (!services.getCurrentUserManager().hasCapabilities(
                Capability.MANAGE_REPORTS)) {
            saveAsButton.setEnabled(false);
        }
    }

    @Override
    public void setRemoveAction(Action action) {
        checkNull(action);
        deleteButton.setAction(action);
        if (!services.getCurrentUserManager().hasCapabilities(
                Capability.MANAGE_REPORTS)) {
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Scans only the direct children of customReportsNode, comparing names case-sensitively, and
     * returns null when none matches. It walks the nodes themselves, so reports hidden by the
     * filter are still found.
     */
    private DefaultMutableTreeNode getNodeWithName(CustomReport report) {
        Enumeration<?> e = customReportsNode.children();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object userObject = node.getUserObject();
            if (userObject instanceof CustomReport) {
                CustomReport nodeReport = (CustomReport) userObject;

                if (nodeReport.getName().equals(report.getName())) {
                    return node;
                }
            }
        }
        return null;
    }

    public JideButton getDeleteButton() {
        return deleteButton;
    }

    /**
     * Makes the filter match on a custom report's name instead of the node's default string form;
     * other nodes fall back to the superclass conversion.
     */
    private class CustomReportQuickTreeFilterField extends QuickTreeFilterField {

        @Override
        protected String convertElementToString(Object element) {
            if (element instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) element;
                if (node.getUserObject() instanceof CustomReport) {
                    return ((CustomReport) node.getUserObject()).getName();
                }
            }
            return super.convertElementToString(element);
        }

    }

    /**
     * Order matters: the search field is given the original model first, then the tree is switched
     * to the field's display model. From then on getModel returns the filtered model, and its
     * getActualModel gives back the original DefaultTreeModel.
     */
    public void configureSearchField() {
        searchField.setHintText("Type here to filter reports.");
        searchField.setTreeModel(reportsTree.getModel());
        reportsTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        reportsTree.setModel(searchField.getDisplayTreeModel());
        // Loads a report when a tree node holding one is selected, skipping the report already
        // shown; grouping nodes with other user objects are ignored.
        reportsTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                if (path != null) {
                    Object o = path.getLastPathComponent();
                    if (o instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
                        o = node.getUserObject();

                        if (o instanceof CustomReport) {
                            CustomReport report = (CustomReport) o;
                            if (!reportPanel.getReport().equals(report)) {
                                // The panel is given a copy from copy(), not the object held by
                                // the tree node.
                                selectReport(report.copy());
                            }
                        }
                    }
                }
            }
        });
        searchField.setTree(reportsTree);
        // Row 1 counts visible rows, so the node it names depends on whether reportsNode is
        // expanded at this point.
        searchField.getTree().expandPath(reportsTree.getPathForRow(1));
    }

    @Override
    public ReportPanel getReportPanel() {
        return reportPanel;
    }

    public JideButton getPrintButton() {
        return printButton;
    }

    /**
     * The early capability check gives a clear error message; only then is access requested. The
     * finally block releases that access on every path after it, including the canned and
     * unsupported early returns.
     */
    private void handleScheduleReports() {

        // Uses the shown panel's report object itself, not a copy.
        final CustomReport report = reportPanel.getReport();

        // check the capability before requesting it

        if (!services.getCurrentUserManager().hasCapabilities(
                Capability.SCHEDULE_REPORTS)) {
            String msg = "You are not authorized to schedule reports.";
            JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        final Set<Capability> access = services.getClientActions()
                .requireCapabilityAccess(this, true, Capability.SCHEDULE_REPORTS);
        if (access.isEmpty()) {
            return;
        }
        try {
            if (report.isCannedReport()) {

                String msg = "You can only schedule custom reports.";
                JOptionPane.showMessageDialog(this, msg, "Message",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            } else if (!isSchedulingSupported(report)) {
                return;
            }

            boolean canSchedule = !CustomReportUtils
                    .hasScheduledReportWithSameNameButDifferentCase(this, services,
                            report);

            if (canSchedule) {
                SingleReportSchedulerDialog frame = new SingleReportSchedulerDialog(this,
                        services, report);
                frame.pack();
                frame.setLocationRelativeTo(this);

                frame.setVisible(true);
            }
        } finally {
            services.getClientActions().releaseCapabilityAccess(access);
        }

    }

    /**
     * Overrides only reportScheduleEvent; every other configuration event keeps SdfConfigAdapter's
     * behaviour.
     */
    private class ReportConfigListener extends SdfConfigAdapter {
        private final JTree reportsTree;

        private ReportConfigListener(JTree reportsTree) {
            this.reportsTree = reportsTree;
        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent event) {
            try {
                // invokeAndWait runs updateUI on the event thread and blocks the notifying thread
                // until it finishes. updateUI reinstalls the tree's look-and-feel delegate, so
                // every row is laid out and painted again.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        reportsTree.updateUI();
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                // An interruption, or an exception thrown inside run, is logged with an empty
                // message, and the event is otherwise dropped.
                LOGGER.error("", e);
            }
        }
    }
}
