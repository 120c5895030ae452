package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.Workspace;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.TreeUtils;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.netflow.CSPNetFlowReportService;
import com.melritix.lanet.client.core.netflow.command.factory.NFTopAnalysisCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.event.NFTimeSeriesEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAggregationEvent;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFDrillDownReportEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.schedule.SingleReportSchedulerDialog;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.core.netflow.report.DynamicReportDefinition;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NetFlowReportRequest;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.server.core.tech.reporting.NFFlexMultiReportGenerator;
import com.melritix.lanet.server.core.tech.reporting.NFFlexMultiReportTemplaterImpl;
import com.melritix.lanet.server.core.tech.reporting.NFFlexReportGenerator;
import com.melritix.lanet.server.core.tech.reporting.NFFlexReportTemplaterImpl;
import com.lowagie.text.pdf.PdfReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetFlowReportFrame.java
 * Handles layout of left panel, the reports tree and the action panel. Tabbed panel managed here.
 */
public class NetFlowReportFrame extends DefaultDockableHolder implements ModelSubscriber, ViewSubscriber {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String PRINT_OUTPUT_DIR = "client_reports";

    private final ClientServices services;

    private SdfConfigListener sdfConfigListener;
    private ReportConfigListener reportConfigListener;

    private ReportConfigurationManager reportManager;
    private NetFlowReportParameters defaultParams;
    private NetFlowReportPanel currentReportPanel;

    private String reportAdvisoryFrameKey  = "Advisories";
    private JList<ReportAdvisory> reportAdvisoryList;

    private JScrollPane reportScrollPane;
    private JScrollPane scrollPane;
    private JideTabbedPane tabbedPane;
    private JideButton saveButton;
    private DefaultMutableTreeNode reportsNode = new DefaultMutableTreeNode("Reports");
    private DefaultMutableTreeNode customReportsNode = new DefaultMutableTreeNode("Custom Reports");
    private JTree reportsTree;
    private JideButton saveAsButton;
    private JideButton editButton;
    private JideButton deleteButton;
    private JideButton scheduleButton;
    private JideButton printButton;
    private JideButton exportButton;
    private ReportQuickTreeFilterField searchField;
    private boolean ignoreNextReportEvent;
    private boolean nextPanelShouldSpawnNew = false;
    private TreeSelectionListener treeListener;
    private NFTopAnalysisController topAnalysisController;

    private NetFlowCreateReportController createReportController;

    public NetFlowReportFrame(ClientServices services, ReportDefinition reportDefinition, NetFlowReportParameters defaultParams) {
        this.services = services;
        this.defaultParams = defaultParams;
        this.createReportController = new NetFlowCreateReportController(this.services.getCSPNetFlowReportService());

        initializeUI();
        if (reportsTree.getModel() instanceof FilterableTreeModel) {
            FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
            filterableTreeModel.refresh();
            createReportPanel(reportDefinition, defaultParams, true);
        }
    }

    public NetFlowReportFrame(ClientServices services, NetFlowReportParameters defaultParams) {
        this.services = services;
        this.defaultParams = defaultParams;
        this.createReportController = new NetFlowCreateReportController(this.services.getCSPNetFlowReportService());

        initializeUI();

        //select the first report
        DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode)reportsNode.getFirstChild();
        TreePath treePath = new TreePath(firstChild.getPath());
        reportsTree.setSelectionPath(treePath);
        reportsTree.scrollPathToVisible(treePath);
    }

    /**
     * Expands to the node and shows the Report associated with the given ReportDefinition without activating the treeListener
     */
    public void expandReportsNodeWithoutTreeListener(ReportDefinition definition) {
        //prevent the tree listener from firing creating an unwanted report
        reportsTree.removeTreeSelectionListener(treeListener);
        expandReportsNodeInternal(definition);
        reportsTree.addTreeSelectionListener(treeListener);
    }

    /**
     * Expands to the node and shows the Report associated with the given ReportDefinition and activate the treeListener
     */
    public void expandReportsNodeWithTreeListener(ReportDefinition definition) {
        expandReportsNodeInternal(definition);
    }

    private void expandReportsNodeInternal(ReportDefinition definition) {
        ValidationUtils.checkNull(definition);
        for (int idx = 0; idx < reportsNode.getChildCount(); idx++) {
            DefaultMutableTreeNode reportGroupNode = (DefaultMutableTreeNode) reportsNode.getChildAt(idx);
            ReportGroup reportGroup = definition.getReportGroup();
            if (reportGroup == null) {
                if(reportGroupNode.getUserObject() instanceof ReportDefinition) {
                    String reportName = ((ReportDefinition) reportGroupNode.getUserObject()).getReportName();
                    if (definition.getReportName().equals(reportName)) {
                        reportsTree.expandPath(new TreePath(reportGroupNode.getPath()));
                        reportsTree.setSelectionPath(new TreePath(reportGroupNode.getPath()));
                        return;
                    }
                }
            } else { //we have a report within a report group
                for(int j = 0; j < reportGroupNode.getChildCount(); j++) {
                    DefaultMutableTreeNode reportNode = (DefaultMutableTreeNode) reportGroupNode.getChildAt(j);
                    Object o = reportNode.getUserObject();
                    if (o instanceof ReportDefinition) {
                        if (definition.getReportName().equals(((ReportDefinition) o).getReportName())) {
                            reportsTree.expandPath(new TreePath(reportGroupNode.getPath()));
                            reportsTree.setSelectionPath(new TreePath(reportNode.getPath()));
                            return;
                        }
                    }
                }
            }
        }
    }

    public void expandCustomReportsNode() {
        reportsTree.expandPath(new TreePath(customReportsNode.getPath()));
    }

    private FlowTechnologyType getResolvedFlowTechnologyTypeName(FlowTechnologyType defaultReportFlowTechType,
                                                                 Set<FlowTechnologyType> selectedTechnologyTypes) {
        if(FlowTechnologyType.NETFLOW.equals(defaultReportFlowTechType) && !selectedTechnologyTypes.isEmpty()) {
            return selectedTechnologyTypes.iterator().next();
        }
        return defaultReportFlowTechType;
    }

    private void initializeUI() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getDockingManager().setInitSplitPriority(0);
        getDockingManager().addFrame(createReportListFrame());
        getDockingManager().addFrame(createReportActionsFrame());
        getDockingManager().addFrame(createReportAdvisoryFrame());

        // Create the report panel and set it to the top of the workspace.
        reportScrollPane = new JScrollPane();
        reportScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        Workspace workspace = this.getDockingManager().getWorkspace();
        workspace.setLayout(new BorderLayout());
        workspace.add(reportScrollPane, BorderLayout.CENTER);

        getDockingManager().loadLayoutData();

        tabbedPane = new JideTabbedPane() {
            @Override
            public void removeTabAt(int index) {
                Component component = tabbedPane.getComponentAt(index);
                if (component instanceof NetFlowReportPanel) {
                    NetFlowReportPanel panel = (NetFlowReportPanel)component;
                    panel.close();
                }
                super.removeTabAt(index);
            }
        };
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (currentReportPanel != null) {
                    currentReportPanel.removeFromController();
                }
                JideTabbedPane tp = (JideTabbedPane)e.getSource();
                NetFlowReportPanel reportPanel = (NetFlowReportPanel)tp.getSelectedComponent();
                if (reportPanel != null && !reportPanel.isClosed()) {
                    currentReportPanel = reportPanel;
                    currentReportPanel.addToController();
                    CommandResult result = currentReportPanel.getResult();
                    if (result != null && (result instanceof NFTopAggregationGrabResult || result instanceof NFTimeSeriesGrabResult)) {
                        printButton.setEnabled(currentReportPanel.getReportDefinition().getReportType() != ReportTypeDto.APP_PERF);
                        exportButton.setEnabled(true);
                    }
                    else if (currentReportPanel instanceof NetFlowTopAnalysisPagingPanel) {
                        printButton.setEnabled(false);
                        exportButton.setEnabled(false);
                    }

                }
            }
        });
        tabbedPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("__index_to_remove__")) {
                    if (tabbedPane.getTabCount() > 1) {
                        tabbedPane.setShowCloseButtonOnTab(true);
                    }
                    else {
                        tabbedPane.setShowCloseButtonOnTab(false);
                        tabbedPane.setShowCloseButton(false);
                    }
                }
            }
        });


        configureSearchField();
        populateReportTree();

        sdfConfigListener = (SdfConfigListener) ExecutorProxy.wrap(new SdfConfigAdapter() {
            @Override
            public void customReportEvent(CustomReportEvent event) {
                //skip the event caused by this frame's own change
                if (ignoreNextReportEvent) {
                    ignoreNextReportEvent = false;
                    return;
                }
                CustomReport report = event.getReport();

                if(! (report instanceof NetFlowTimeSeriesReport)){
                    //this is not a netflow report
                    return;
                }
                handleCustomReportEvent(report, event.getReportAction());
            }

        }).onEdt();
        services.getSdfConfigManager().addSdfConfigListener(sdfConfigListener);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                handleFrameClosing();
            }
        });


        this.setSize(new Dimension(1400, 900));
        this.repaint();
    }

    private DockableFrame createReportListFrame() {
        DockableFrame frame = new DockableFrame("Reports");
        frame.setPreferredSize(new Dimension(200, 500));
        frame.getContext().setInitMode(4);
        frame.getContext().setInitSide(8);
        frame.setShowTitleBar(false);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new MigLayout("", "[74px,grow,fill]", "[75%,grow][]"));
        scrollPane = new JScrollPane();
        searchField = new ReportQuickTreeFilterField();
        searchField.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        searchField.setVisible(true);
        leftPanel.add(searchField, "cell 0 0, dock north");
        leftPanel.add(scrollPane, "cell 0 0,alignx left,growy,aligny top");
        scrollPane.setMinimumSize(new Dimension(200, 23));
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        root.add(reportsNode);
        root.add(customReportsNode);
        reportsTree = new JTree(root);
        reportsTree.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportsTree.setCellRenderer(new ReportTreeCellRenderer(services));
        reportsTree.setRootVisible(false);
        reportsTree.setShowsRootHandles(true);
        reportsTree.expandPath(reportsTree.getPathForRow(0));


        scrollPane.setViewportView(reportsTree);
        reportConfigListener = new ReportConfigListener(reportsTree);
        services.getSdfConfigManager().addSdfConfigListener(reportConfigListener);

        treeListener = new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent event) {
                TreePath path = event.getNewLeadSelectionPath();
                printButton.setEnabled(false);
                exportButton.setEnabled(false);

                if (path == null) {
                    return;
                }
                Object lastPathComponent = path.getLastPathComponent();
                if (!(lastPathComponent instanceof DefaultMutableTreeNode)) {
                    return;
                }
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)lastPathComponent;
                lastPathComponent = node.getUserObject();
                NetFlowReportParameters netFlowReportParams;

                if (lastPathComponent instanceof ReportDefinition) {
                    ReportDefinition reportDef = (ReportDefinition)lastPathComponent;
                    if (currentReportPanel != null) {
                        netFlowReportParams = currentReportPanel.getCurrentParameters();
                        netFlowReportParams.setSavedReportName("");
                        defaultParams = netFlowReportParams;
                    }
                    if (nextPanelShouldSpawnNew) {
                        FlowTechnologyType defFlowTechType = reportDef.getFlowTechnologyType();
                        Set<FlowTechnologyType> defaultTechnologyTypes = defaultParams.getFlowTechnologyTypes();
                        FlowTechnologyType selectedFlowTechnologyType = getResolvedFlowTechnologyTypeName(defFlowTechType,defaultTechnologyTypes);

                        netFlowReportParams = new NetFlowReportParameters(new DeviceSerial(""));
                        defaultParams = netFlowReportParams;
                        netFlowReportParams.setFlowTechnologyType(selectedFlowTechnologyType);
                        createReportPanel(reportDef, netFlowReportParams, true);
                    }
                    else {
                        FlowTechnologyType defFlowTechType = reportDef.getFlowTechnologyType();
                        Set<FlowTechnologyType> defaultTechnologyTypes = defaultParams.getFlowTechnologyTypes();
                        FlowTechnologyType selectedFlowTechnologyType = getResolvedFlowTechnologyTypeName(defFlowTechType, defaultTechnologyTypes);

                        NetFlowReportParameters reportParams = new NetFlowReportParameters(defaultParams);
                        reportParams.setFlowTechnologyType(selectedFlowTechnologyType);
                        createReportPanel2(reportDef, reportParams, false);
                    }
                    nextPanelShouldSpawnNew = false;
                    deleteButton.setEnabled(false);
                    editButton.setEnabled(false); //do not edit reportsNode contents
                } else if (lastPathComponent instanceof NetFlowCustomReportInfo) {
                    NetFlowCustomReportInfo info = (NetFlowCustomReportInfo) lastPathComponent;
                    netFlowReportParams = info.getParameters();
                    if (nextPanelShouldSpawnNew) {
                        createReportPanel(info.getReportDefinition(), netFlowReportParams, true);
                    }
                    else {
                        createReportPanel2(info.getReportDefinition(), netFlowReportParams, true);
                    }
                    nextPanelShouldSpawnNew = false;

                    if (services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_REPORTS)) {
                        deleteButton.setEnabled(netFlowReportParams.isCustomReport());
                        editButton.setEnabled(ReportTypeDto.DYNAMIC.equals(info.getReportDefinition().getReportType())); //do not edit reportsNode contents

                    } else {
                        deleteButton.setEnabled(false);
                        editButton.setEnabled(false);
                    }
                }
            }
        };
        reportsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        reportsTree.addTreeSelectionListener(treeListener);
        reportsTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (!SwingUtilities.isRightMouseButton(event)) {
                    return;
                }
                final TreePath path = reportsTree.getPathForLocation(event.getX(), event.getY());
                if (path == null) {
                    return;
                }
                Object lastPathComponent = path.getLastPathComponent();
                Rectangle pathBounds = reportsTree.getUI().getPathBounds(reportsTree, path);


                if (!(lastPathComponent instanceof DefaultMutableTreeNode)) {
                    return;
                }
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)lastPathComponent;
                lastPathComponent = node.getUserObject();
                if (lastPathComponent instanceof NetFlowCustomReportInfo) {
                    handleRightClickEventOnCustomReport(event, pathBounds, (NetFlowCustomReportInfo) lastPathComponent, path);
                    return;
                }

                lastPathComponent = node.getUserObject();
                if (!(lastPathComponent instanceof ReportDefinition)) {
                    return;
                }

                JPopupMenu menu = new JPopupMenu();
                JMenuItem menuItem = new JMenuItem("New Report");
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        nextPanelShouldSpawnNew = true;
                        reportsTree.setSelectionRow(0);
                        reportsTree.setSelectionPath(path);
                    }
                });
                menu.add(menuItem);
                menu.show(reportsTree, pathBounds.x, pathBounds.y + pathBounds.height);
            }
        });

        frame.add(leftPanel);
        return frame;
    }

    private DockableFrame createReportActionsFrame() {
        DockableFrame frame = new DockableFrame("Actions");
        frame.setPreferredSize(new Dimension(200, 200));
        frame.getContext().setInitMode(4);
        frame.getContext().setInitSide(8);
        frame.getContext().setInitIndex(1);
        frame.setShowTitleBar(false);
        JPanel reportActionsPanel = new JPanel(new MigLayout("", "[grow,fill]", "[][][][][][][]"));
        StyledLabel actionLabel = new StyledLabel("Report Actions");
        actionLabel.setFont(new Font("Verdana", Font.BOLD, 12));
        actionLabel.addStyleRange(new StyleRange(1, Color.BLACK, 8, Color.BLACK));
        reportActionsPanel.add(actionLabel, "wrap");
        reportActionsPanel.setBorder(new LineBorder(Color.GRAY));
        reportActionsPanel.setBackground(Color.WHITE);

        saveButton = new JideButton("Save");
        saveButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        saveButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        saveButton.setHorizontalAlignment(SwingConstants.LEFT);
        saveButton.setAction(new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleSaveReport(false);
            }
        });
        if (!(services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_REPORTS))) {
            saveButton.setEnabled(false);
        }
        reportActionsPanel.add(saveButton, "wrap");

        String saveAs = "Save As";
        saveAsButton = new JideButton(saveAs);
        saveAsButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        saveAsButton.setHorizontalAlignment(SwingConstants.LEFT);
        saveAsButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        saveAsButton.setAction(new AbstractAction(saveAs) {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleSaveReport(true);
            }
        });
        if (!(services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_REPORTS))) {
            saveAsButton.setEnabled(false);
        }
        reportActionsPanel.add(saveAsButton, "wrap");

        JideButton createButton = new JideButton("Create");
        createButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        createButton.setHorizontalAlignment(SwingConstants.LEFT);
        createButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        createButton.setAction(new AbstractAction("Create") {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleCreateDynamicReport();
            }
        });
        createButton.setEnabled(true);
        reportActionsPanel.add(createButton, "wrap");

        editButton = new JideButton("Edit");
        editButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        editButton.setHorizontalAlignment(SwingConstants.LEFT);
        editButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        editButton.setAction(new AbstractAction("Edit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentReportPanel != null) {
                    ReportDefinition reportDefinition = currentReportPanel.getReportDefinition();
                    if(reportDefinition instanceof DynamicReportDefinition) {
                        handleEditDynamicReport((DynamicReportDefinition)reportDefinition);
                    }
                }
            }
        });

        editButton.setEnabled(true);
        reportActionsPanel.add(editButton, "wrap");

        deleteButton = new JideButton("Delete");
        deleteButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
        deleteButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        deleteButton.setAction(new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleDeleteReport();
            }
        });
        deleteButton.setEnabled(false);
        reportActionsPanel.add(deleteButton, "wrap");

        scheduleButton = new JideButton("Schedule Reports");
        scheduleButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        scheduleButton.setHorizontalAlignment(SwingConstants.LEFT);
        scheduleButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        scheduleButton.setAction(new AbstractAction("Schedule") {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleScheduleReports();
            }
        });
        scheduleButton.setEnabled(true);
        reportActionsPanel.add(scheduleButton, "wrap");

        printButton = new JideButton("Print");
        printButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        printButton.setHorizontalAlignment(SwingConstants.LEFT);
        printButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportActionsPanel.add(printButton, "wrap");
        printButton.setAction(new AbstractAction("PDF") {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleViewPDF();
            }
        });

        exportButton = new JideButton("Export to CSV");
        exportButton.setHorizontalAlignment(SwingConstants.LEFT);
        exportButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        exportButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        reportActionsPanel.add(exportButton, "wrap");
        exportButton.setAction(new AbstractAction("Export to CSV") {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setDialogTitle("Export CSV");
                File exportDir = services.getClientPreferences().getDirectoryPreference(DefaultDirectory.DIR_NAME_EXPORT.name());
                chooser.setCurrentDirectory(exportDir);
                GenericFileFilter filter= new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
                handleExportCSV(chooser);
            }
        });
        JideButton helpButton = new JideButton("Help");
        helpButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        helpButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        helpButton.setHorizontalAlignment(SwingConstants.LEFT);
        helpButton.addActionListener(new ActionBean().setName("Help").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("Help");
            }
        }));
        reportActionsPanel.add(helpButton, "wrap");

        frame.add(reportActionsPanel);
        return frame;
    }

    private DockableFrame createReportAdvisoryFrame() {
        DockableFrame frame = new DockableFrame(reportAdvisoryFrameKey);
        frame.getContext().setInitMode(4);
        frame.getContext().setInitSide(2);
        frame.getContext().setDockedHeight(100);
        frame.setShowTitleBar(false);
        frame.setAvailable(false);

        reportAdvisoryList = new JList<>();
        reportAdvisoryList.setCellRenderer(new ListCellRenderer<ReportAdvisory>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends ReportAdvisory> list, ReportAdvisory value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = new JLabel();
                label.setOpaque(true);
                Severity severity = value.getSeverity();
                Icon icon = severity.getIcon();
                Icon scaledIcon = UiUtils.scaleIcon(icon, 12, 12);
                if (scaledIcon != null) {
                    label.setIcon(scaledIcon);
                }
                NodeId nodeId = value.getNodeId();
                String message = "" + severity;
                if (nodeId != null) {
                    String nodeNameForId = getNodeNameForId(nodeId);
                    if (nodeNameForId == null) {
                        message = message + " on node " + nodeId;
                    } else {
                        message = message + " on node " + nodeNameForId;
                    }
                }
                message = message + ": " + value.getMessage();
                label.setText(message);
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

    private String getNodeNameForId(NodeId nodeId) {
        NodeInfo nodeInfo = services.getNodeManager().getNodeInfo(nodeId);
        if (nodeInfo != null) {
            return nodeInfo.getName();
        }
        return null;
    }

    public void updateReportAdvisoryFrame(List<ReportAdvisory> reportAdvisories) {
        if (reportAdvisories.size() > 0) {
            ReportAdvisory[] advisories = new ReportAdvisory[reportAdvisories.size()];
            reportAdvisoryList.setListData(reportAdvisories.toArray(advisories));
            getDockingManager().setFrameAvailable(reportAdvisoryFrameKey);
        } else {
            getDockingManager().setFrameUnavailable(reportAdvisoryFrameKey);
        }
    }

    private void handleRightClickEventOnCustomReport(MouseEvent event, Rectangle pathBounds, NetFlowCustomReportInfo info, final TreePath path) {
        if (pathBounds == null || !pathBounds.contains(event.getX(), event.getY()))
            return;

        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(info);

        ReportSchedule reportSchedule = services.getReportManager().getReportSchedule();
        List<CustomReport> custReports = new ArrayList<>();
        custReports.addAll(new ArrayList<>(reportSchedule.getHourlyReports()));
        custReports.addAll(new ArrayList<>(reportSchedule.getDailyReports()));
        custReports.addAll(new ArrayList<>(reportSchedule.getWeeklyReports()));
        custReports.addAll(new ArrayList<>(reportSchedule.getMonthlyReports()));

        boolean isScheduled = false;
        for (CustomReport scheduledReport : custReports) {
            if (info.getParameters().getSavedReportName().equals(scheduledReport.getName())) {
                isScheduled = true;
                break;
            }
        }

        final CustomReport report = services.getReportManager().getCustomReport(info.getParameters().getSavedReportName());
        ReportTypeDto reportType = info.getReportDefinition().getReportType();

        JPopupMenu menu = new JPopupMenu();

        JMenuItem newReportMenutItem = new JMenuItem("New Report");
        newReportMenutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextPanelShouldSpawnNew = true;
                reportsTree.setSelectionRow(0);
                reportsTree.setSelectionPath(path);
            }
        });

        menu.add(newReportMenutItem);

        if (!ReportScheduleUtils.EXCLUDED_FLOW_REPORTS.contains(reportType)) {
            JMenuItem scheduleMenuItem;
            if (isScheduled) {
                scheduleMenuItem = new JMenuItem("Edit schedule");
            } else {
                scheduleMenuItem = new JMenuItem("Add to schedule");
            }

            scheduleMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    NetFlowReportFrame parent = NetFlowReportFrame.this;
                    Set<Capability> access = services.getClientActions().requireCapabilityAccess(parent, true, Capability.SCHEDULE_REPORTS);
                    if (access.isEmpty()) {
                        return;
                    }
                    try {
                        boolean canSchedule = !CustomReportUtils.hasScheduledReportWithSameNameButDifferentCase(parent, services, report);
                        if (canSchedule) {
                            SingleReportSchedulerDialog frame = new SingleReportSchedulerDialog(parent, services, report);
                            frame.pack();
                            frame.setLocationRelativeTo(NetFlowReportFrame.this);
                            frame.setVisible(true);
                        }
                    } finally {
                        services.getClientActions().releaseCapabilityAccess(access);
                    }
                }
            });

            if (services.getCurrentUserManager().hasCapabilities(Capability.SCHEDULE_REPORTS)) {
                menu.add(scheduleMenuItem);
            }
        }

        menu.show(reportsTree, pathBounds.x, pathBounds.y + pathBounds.height);
    }


    private void populateReportTree() {
        reportManager = new ReportConfigurationManager();
        FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
        DefaultTreeModel model = (DefaultTreeModel)filterableTreeModel.getActualModel();

        List<ReportDefinition> reportsWithNoGroup = reportManager.getReportsWithNoGroup();
        for (ReportDefinition reportDefinition : reportsWithNoGroup) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(reportDefinition);
            node.setAllowsChildren(false);
            model.insertNodeInto(node, reportsNode, reportsNode.getChildCount());
        }

        ReportGroup[] reportGroups = ReportGroup.values();
        for (ReportGroup reportGroup : reportGroups) {
            if (!ReportConfigurationManager.shouldHideReportGroup(reportGroup, services.getClientLicensePropertiesService())) {
                MutableTreeNode reportGroupNode = new DefaultMutableTreeNode(reportGroup);
                model.insertNodeInto(reportGroupNode, reportsNode, reportsNode.getChildCount());
                List<ReportDefinition> reports = reportManager.getReports(reportGroup);
                for (ReportDefinition reportDefinition : reports) {
                    MutableTreeNode reportNode = new DefaultMutableTreeNode(reportDefinition);
                    model.insertNodeInto(reportNode, reportGroupNode, reportGroupNode.getChildCount());
                }
            }
        }
        reportsTree.expandPath(reportsTree.getPathForRow(0));
        populateCustomReports();
    }

    private void populateCustomReports() {
        CSPNetFlowReportService netflowReportService = services.getCSPNetFlowReportService();
        Collection<CustomReport> customReports = netflowReportService.getCustomReports();
        List<CustomReport> sortedCustomReports = new ArrayList<>(customReports);
        Collections.sort(sortedCustomReports, new Comparator<CustomReport>() {
            @Override
            public int compare(CustomReport o1, CustomReport o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for ( CustomReport customReport : sortedCustomReports) {
            addCustomReportNode(customReport);
        }
        reportsTree.expandPath(new TreePath(customReportsNode.getPath()));
    }

    private void addCustomReportNode(CustomReport customReport) {
        FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
        DefaultTreeModel model = (DefaultTreeModel)filterableTreeModel.getActualModel();
        if(! (customReport instanceof NetFlowTimeSeriesReport)){
            return;
        }
        NetFlowTimeSeriesReport timeSeriesReport = (NetFlowTimeSeriesReport)customReport;
        NetFlowReportParams netFlowReportParams = timeSeriesReport.getNetFlowReportParams();
        NetFlowReportParameters newParams = convertToNewParams(customReport, netFlowReportParams);
        // skip reports for devices the user cannot view
        if (!newParams.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)
                && !UserDeviceUtils.getViewableDeviceSerials(services).contains(newParams.getDeviceSerial())) {
            return;
        }

        ReportDefinition reportDefinition;
        ReportTypeDto reportTypeDto = timeSeriesReport.getReportType();
        if(ReportTypeDto.DYNAMIC.equals(reportTypeDto)){
            ReportDefinition definition = timeSeriesReport.getReportDefinition();
            String id = timeSeriesReport.getId();
            if(definition == null || id == null){
                return;
            }
            reportDefinition = new DynamicReportDefinition(id, definition);
        }else {
            reportDefinition = reportManager.getReportDefinition(reportTypeDto);
        }

        NetFlowCustomReportInfo reportInfo = new NetFlowCustomReportInfo(reportDefinition, newParams);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(reportInfo);
        node.setAllowsChildren(false);
        model.insertNodeInto(node, customReportsNode, customReportsNode.getChildCount());
    }

    private void configureSearchField() {
        searchField.setHintText("Type here to filter reports.");
        searchField.setTreeModel(reportsTree.getModel());
        reportsTree.setModel(searchField.getDisplayTreeModel());
        searchField.setTree(reportsTree);
    }

    private void handleSaveReport(boolean saveAs) {
        if (currentReportPanel == null) {
            return;
        }
        NetFlowReportParameters currentParameters = currentReportPanel.getCurrentParameters();
        ReportDefinition reportDefinition = currentReportPanel.getReportDefinition();
        NetFlowTimeSeriesReport report = convertToOldReport(reportDefinition, currentParameters, currentReportPanel.getReportHeader().getFlexSearchString());
        if (!saveAs && services.getCSPNetFlowReportService().hasCustomReport(report.getName())) {
            editReport(report);
            handleRescheduleReports(services.getReportManager(), report, currentParameters);
        } else {
            saveNewReport(report);
        }
    }

    private void editReport(NetFlowTimeSeriesReport report) {
        ignoreNextReportEvent = true;
        ReportDefinition reportDefinition = currentReportPanel.getReportDefinition();

        if(reportDefinition instanceof DynamicReportDefinition) {
            report.setId(((DynamicReportDefinition) reportDefinition).getUuid());
        }

        report.setIsCannedReportFlag(false);
        NetFlowReportRequest request = new NetFlowReportRequest(report);
        CSPNetFlowReportService reportService = services.getCSPNetFlowReportService();
        reportService.editReportAsync(request, null);
        DefaultMutableTreeNode node = getCustomReportNode(reportDefinition, report.getName());
        if (node != null) {
            NetFlowCustomReportInfo reportInfo = (NetFlowCustomReportInfo)node.getUserObject();
            reportInfo.setParameters(currentReportPanel.getCurrentParameters());
        }
    }

    private void saveNewReport(CustomReport report) {
        ignoreNextReportEvent = true;
        nextPanelShouldSpawnNew = false;
        String reportName = ClientNetFlowReportUtils.showReportNameInputDialog(this, services);
        if (reportName == null || reportName.length() <= 0) {
            ignoreNextReportEvent = false;
            return;
        }

        boolean isDynamicReport = ((NetFlowTimeSeriesReport)report).getReportType().equals(ReportTypeDto.DYNAMIC);

        if (isDynamicReport) {
            NetFlowTimeSeriesReport timeseriesReport = (NetFlowTimeSeriesReport)report;
            ReportDefinition oldDefinition = timeseriesReport.getReportDefinition();
            if (oldDefinition != null) {
                ReportDefinition newDefinition = new ReportDefinition(reportName, oldDefinition);
                report = new NetFlowTimeSeriesReport(newDefinition, timeseriesReport);
            }
        }

        report.setName(reportName);
        report.setIsCannedReportFlag(false);

        FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
        DefaultTreeModel model = (DefaultTreeModel)filterableTreeModel.getActualModel();
        ReportDefinition reportDefinition = !isDynamicReport ? currentReportPanel.getReportDefinition() : ((NetFlowTimeSeriesReport)report).getReportDefinition();
        NetFlowReportParameters currentParameters = currentReportPanel.getCurrentParameters();
        currentParameters.setSavedReportName(reportName);
        NetFlowCustomReportInfo reportInfo = new NetFlowCustomReportInfo(reportDefinition, currentParameters);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(reportInfo);
        node.setAllowsChildren(false);
        model.insertNodeInto(node, customReportsNode, customReportsNode.getChildCount());
        reportsTree.setSelectionPath(new TreePath(node.getPath()));
        createReportPanel(reportDefinition, currentParameters, true);
        services.getCSPNetFlowReportService().saveReportAsync(new NetFlowReportRequest(report), null);
    }

    private DefaultMutableTreeNode getCustomReportNode(ReportDefinition reportDefintion, String savedReportName) {
        Enumeration e = customReportsNode.children();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            Object userObject = node.getUserObject();
            if (userObject instanceof NetFlowCustomReportInfo) {
                NetFlowCustomReportInfo nodeReportDef = (NetFlowCustomReportInfo)userObject;
                NetFlowReportParameters parameters = nodeReportDef.getParameters();
                String currentSavedName = parameters.getSavedReportName();
                if (reportDefintion.getReportType() == nodeReportDef.getReportDefinition().getReportType() && currentSavedName.equals(savedReportName)) {
                    return node;
                }
            }
        }
        return null;
    }

    private void createReportPanel(ReportDefinition reportDefinition, NetFlowReportParameters params, boolean paramsTakePrecedence) {
        if (currentReportPanel != null) {
            currentReportPanel.removeFromController();
        }
        getDockingManager().setFrameUnavailable(reportAdvisoryFrameKey);

        DeviceSerial deviceSerial = params.getDeviceSerial();

        NFControllerMediator mediator = services.getNFControllerMediator();
        mediator.addController(NFControllerType.HISTORICAL_TIME_SERIES, deviceSerial);
        mediator.addController(NFControllerType.HISTORICAL_REPORT, deviceSerial);
        NFReportController controller = (NFReportController)mediator.getController(NFControllerType.HISTORICAL_TIME_SERIES, deviceSerial);

        NetFlowReportPanel reportPanel = null;
        if (reportDefinition.getReportType() == ReportTypeDto.TOP_ANALYSIS) {
            if (topAnalysisController == null) {
                topAnalysisController = new NFTopAnalysisController(new DeviceSerial(controller.getDeviceSerial().getSerialString()),
                                                                    new NFClientModel(services),
                                                                    new NFTopAnalysisCommandFactory(controller.getCommandFactory().getNfService(),
                                                                                                    controller.getCommandFactory().getNfServiceAsync(),
                                                                                                    controller.getCommandFactory().getClientStreamSender()));
                topAnalysisController.addSubscriber(this);
            }
            else {
                topAnalysisController.setDeviceSerial(controller.getDeviceSerial());
            }
            NetFlowTopAnalysisPagingPanel topAnalysisPanel = new NetFlowTopAnalysisPagingPanel(this, services, topAnalysisController, reportDefinition, params, paramsTakePrecedence);
            reportPanel = topAnalysisPanel;
        }
        else if (reportDefinition.getReportType() == ReportTypeDto.APP_PERF) {
            NetFlowReportHeaderConfig headerConfig = new NetFlowReportHeaderConfig(reportDefinition.getTotalDataSortByOptions(),
                    reportDefinition.getDefaultTotalDataSortBy(),
                    true, false, true);
            reportPanel = new NetFlowAvcChartReportPanel(this, services, controller, reportDefinition, headerConfig, params, paramsTakePrecedence);
        }
        else if (reportDefinition.isMultipleCharts()) {
            NetFlowReportHeaderConfig headerConfig = new NetFlowReportHeaderConfig(reportDefinition.getTotalDataSortByOptions(),
                                                                                   TotalDataSortBy.BIT_RATE,
                                                                                   true, true, true);
            reportPanel = new NetFlowMultipleChartReportPanel(this, services, controller, reportDefinition, headerConfig, params, paramsTakePrecedence);
        }
        else {
            NetFlowReportHeaderConfig headerConfig = new NetFlowReportHeaderConfig(reportDefinition.getTotalDataSortByOptions(),
                                                                                   TotalDataSortBy.BIT_RATE,
                                                                                   true, true, true);
            reportPanel = new NetFlowChartReportPanel(this, services, controller, reportDefinition, headerConfig, params, paramsTakePrecedence);
        }
        tabbedPane.add(reportPanel.getReportDefinition().getReportName(), reportPanel);
        tabbedPane.setSelectedComponent(reportPanel);
        reportScrollPane.setViewportView(tabbedPane);
        if (currentReportPanel != null && currentReportPanel != reportPanel) {
            currentReportPanel.close();
        }
        currentReportPanel = reportPanel;
        tabbedPane.setShowCloseButtonOnTab(tabbedPane.getTabCount() > 1);
        this.repaint();
    }

    private void createReportPanel2(ReportDefinition reportDefinition, NetFlowReportParameters params, boolean paramsTakePrecedence) {
        if (currentReportPanel != null) {
            currentReportPanel.removeFromController();
        }
        getDockingManager().setFrameUnavailable(reportAdvisoryFrameKey);

        DeviceSerial deviceSerial = params.getDeviceSerial();

        NFControllerMediator mediator = services.getNFControllerMediator();
        mediator.addController(NFControllerType.HISTORICAL_TIME_SERIES, deviceSerial);
        mediator.addController(NFControllerType.HISTORICAL_REPORT, deviceSerial);
        NFReportController controller = (NFReportController)mediator.getController(NFControllerType.HISTORICAL_TIME_SERIES, deviceSerial);

        NetFlowReportPanel reportPanel = null;
        if (reportDefinition.getReportType() == ReportTypeDto.TOP_ANALYSIS) {
            if (topAnalysisController == null) {
                topAnalysisController = new NFTopAnalysisController(new DeviceSerial(controller.getDeviceSerial().getSerialString()),
                        new NFClientModel(services),
                        new NFTopAnalysisCommandFactory(controller.getCommandFactory().getNfService(),
                                controller.getCommandFactory().getNfServiceAsync(),
                                controller.getCommandFactory().getClientStreamSender()));
                topAnalysisController.addSubscriber(this);
            }
            else {
                topAnalysisController.setDeviceSerial(controller.getDeviceSerial());
            }
            NetFlowTopAnalysisPagingPanel topAnalysisPanel = new NetFlowTopAnalysisPagingPanel(this, services, topAnalysisController, reportDefinition, params, paramsTakePrecedence);
            reportPanel = topAnalysisPanel;
        }
        else if (reportDefinition.getReportType() == ReportTypeDto.APP_PERF) {
            NetFlowReportHeaderConfig headerConfig = new NetFlowReportHeaderConfig(reportDefinition.getTotalDataSortByOptions(),
                    TotalDataSortBy.BIT_RATE,
                    true, false, true);
            reportPanel = new NetFlowAvcChartReportPanel(this, services, controller, reportDefinition, headerConfig, params, paramsTakePrecedence);
        }
        else if (reportDefinition.isMultipleCharts()) {
            NetFlowReportHeaderConfig headerConfig = new NetFlowReportHeaderConfig(reportDefinition.getTotalDataSortByOptions(),
                    TotalDataSortBy.BIT_RATE,
                    true, true, true);
            reportPanel = new NetFlowMultipleChartReportPanel(this, services, controller, reportDefinition, headerConfig, params, paramsTakePrecedence);
        }
        else {
            NetFlowReportHeaderConfig headerConfig = new NetFlowReportHeaderConfig(reportDefinition.getTotalDataSortByOptions(),
                    TotalDataSortBy.BIT_RATE,
                    true, true, true);
            reportPanel = new NetFlowChartReportPanel(this, services, controller, reportDefinition, headerConfig, params, paramsTakePrecedence);
        }

        // if the tabs haven't been created yet
        if(tabbedPane.getSelectedIndex() == -1) {
            tabbedPane.add(reportPanel.getReportDefinition().getReportName(), reportPanel);
            reportScrollPane.setViewportView(tabbedPane);
        }
        else { // there's already a tab open
            tabbedPane.setComponentAt(tabbedPane.getSelectedIndex(), reportPanel);
            tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), reportPanel.getReportDefinition().getReportName());
        }

        if (currentReportPanel != null && currentReportPanel != reportPanel) {
            currentReportPanel.close();
        }
        currentReportPanel = reportPanel;
        currentReportPanel.addToController();
        if(tabbedPane.getTabCount() > 1) {
            tabbedPane.setShowCloseButtonOnTab(true);
        } else {
            tabbedPane.setShowCloseButtonOnTab(false);
        }

    }

    private void handleCreateDynamicReport() {
        createReportController.resetDynamicReportDefinition();
        NetFlowCreateReportDialog.showFlowCreateReportDialog(this, services.getCurrentUserManager(), createReportController);
        if (!createReportController.hasDynamicReport()) {
            return;
        }
        final ReportDefinition dynamicReport = createReportController.getDynamicReportDefinition();
        final NetFlowReportParameters currentParameters = createReportController.getDefaultParameters();

        createReportController.saveDynamicCustomReportAsync(null);
        ignoreNextReportEvent = true;
        nextPanelShouldSpawnNew = false;

        FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
        DefaultTreeModel model = (DefaultTreeModel)filterableTreeModel.getActualModel();
        NetFlowCustomReportInfo reportInfo = new NetFlowCustomReportInfo(dynamicReport, currentParameters);
        DefaultMutableTreeNode node = getCustomReportNode(dynamicReport, dynamicReport.getReportName());
        if (node == null) {
            node = new DefaultMutableTreeNode(reportInfo);
        }
        else {
            model.removeNodeFromParent(node);
            node.setUserObject(reportInfo);
        }
        node.setAllowsChildren(false);
        model.insertNodeInto(node, customReportsNode, customReportsNode.getChildCount());

        reportsTree.removeTreeSelectionListener(treeListener);
        reportsTree.setSelectionPath(new TreePath(node.getPath()));
        reportsTree.addTreeSelectionListener(treeListener);

        createReportPanel(dynamicReport, currentParameters, true);
    }

    private void handleEditDynamicReport(final DynamicReportDefinition existingReportDefinition) {
        createReportController.resetDynamicReportDefinition();
        NetFlowCreateReportDialog.showFlowEditReportDialog(this, services.getCurrentUserManager(), createReportController, existingReportDefinition);
        if (!createReportController.hasDynamicReport()) {
            return;
        }
        final DynamicReportDefinition dynamicReport = createReportController.getDynamicReportDefinition();
        final NetFlowReportParameters currentParameters = createReportController.getDefaultParameters();

        //first delete old report, then create once delete is complete
        handleDeleteReport(existingReportDefinition, currentParameters, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                createReportController.saveDynamicCustomReportAsync(null);

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        NetFlowCustomReportInfo reportInfo = new NetFlowCustomReportInfo(dynamicReport, currentParameters);
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(reportInfo);
                        node.setAllowsChildren(false);
                        reportsTree.removeTreeSelectionListener(treeListener);
                        reportsTree.setSelectionPath(new TreePath(node.getPath()));
                        reportsTree.addTreeSelectionListener(treeListener);

                        createReportPanel2(dynamicReport, currentParameters, true);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                LOGGER.error("an error occurred while trying to delete old report", throwable);
                createReportController.saveDynamicCustomReportAsync(null);
            }
        });

    }

    private void handleDeleteReport(ReportDefinition reportDefinition, NetFlowReportParameters currentParameters, AsyncCallback<Void> asyncCallback) {
        CSPNetFlowReportService reportService = services.getCSPNetFlowReportService();
        NetFlowTimeSeriesReport report = convertToOldReport(reportDefinition, currentParameters, "");

        if (reportService.hasCustomReport(currentParameters.getSavedReportName())) {
            DefaultMutableTreeNode node = getCustomReportNode(reportDefinition, currentParameters.getSavedReportName());
            DefaultTreeModel model = null;
            if (reportsTree.getModel() instanceof FilterableTreeModel) {
                FilterableTreeModel filterableTreeModel = (FilterableTreeModel) reportsTree.getModel();
                model = (DefaultTreeModel) filterableTreeModel.getActualModel();
                int previousNodeIndex = model.getIndexOfChild(customReportsNode, node) - 1;
                model.removeNodeFromParent(node);
                Enumeration<TreePath> expansionPath = TreeUtils.saveExpansionStateByTreePath(reportsTree);
                filterableTreeModel.refresh();
                TreeUtils.loadExpansionStateByTreePath(reportsTree, expansionPath);

                // if the deleted report is in the active tab, move to another active node
                if(currentReportPanel.getReportDefinition().getReportType()==reportDefinition.getReportType()) {
                    if (previousNodeIndex >= 0) {
                        DefaultMutableTreeNode previousNode = (DefaultMutableTreeNode) model.getChild(customReportsNode, previousNodeIndex);
                        NetFlowCustomReportInfo reportInfo = (NetFlowCustomReportInfo) previousNode.getUserObject();
                        reportsTree.setSelectionPath(new TreePath(previousNode.getPath()));
                        createReportPanel2(reportInfo.getReportDefinition(), reportInfo.getParameters(), false);
                    } else {
                        DefaultMutableTreeNode firstNode = (DefaultMutableTreeNode) model.getChild(reportsNode, 0);
                        if (firstNode.getUserObject() instanceof ReportGroup) {
                            firstNode = (DefaultMutableTreeNode) model.getChild(firstNode, 0);
                        }
                        reportsTree.setSelectionPath(new TreePath(firstNode.getPath()));

                        ReportDefinition reportDef = (ReportDefinition) firstNode.getUserObject();
                        createReportPanel2(reportDef, defaultParams, true);
                    }
                }
            }
        }

        ignoreNextReportEvent = true;
        NetFlowReportRequest request = new NetFlowReportRequest(report);
        reportService.removeReportAsync(request, asyncCallback);
    }

    private void handleDeleteReport() {
        if (currentReportPanel != null) {

            NetFlowReportParameters currentParameters = currentReportPanel.getCurrentParameters();
            ReportDefinition reportDefinition = currentReportPanel.getReportDefinition();
            NetFlowTimeSeriesReport report = convertToOldReport(reportDefinition, currentParameters, currentReportPanel.getReportHeader().getFlexSearchString());
            String msg = String.format("Are you sure you want to delete the '%s' report?", report.getName());
            int result = JOptionPane.showConfirmDialog(currentReportPanel, msg, "Delete Report", JOptionPane.YES_NO_OPTION);

            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            handleDeleteReport(reportDefinition, currentParameters, null);
        }
    }

    private void handleScheduleReports() {
        NetFlowReportParameters currentParameters = currentReportPanel.getCurrentParameters();
        ReportDefinition reportDefinition = currentReportPanel.getReportDefinition();
        NetFlowTimeSeriesReport report = convertToOldReport(reportDefinition, currentParameters, currentReportPanel.getReportHeader().getFlexSearchString());
        boolean isCannedReport = true;
        // checks to see if the report being scheduled is a canned report or not
        for (CustomReport cs : services.getReportManager().getCustomReports()) {
            if (cs instanceof NetFlowTimeSeriesReport) {
                NetFlowTimeSeriesReport nfReport = (NetFlowTimeSeriesReport) cs;
                if (nfReport.getName().equals(report.getName())) {
                    isCannedReport = false;
                    break;
                }
            }
        }

        ReportTypeDto reportType = report.getReportType();

        if(! services.getCurrentUserManager().hasCapabilities(Capability.SCHEDULE_REPORTS)) {
            String msg = "You are not authorized to schedule reports.";
            JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
        }

        Set<Capability> access = services.getClientActions().requireCapabilityAccess(this, true, Capability.SCHEDULE_REPORTS);
        if (access.isEmpty()) {
            return;
        }
        try {
            if (isCannedReport) {
                String msg = "You can only schedule custom reports.";
                JOptionPane.showMessageDialog(this, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
                return;
            } else if (ReportScheduleUtils.EXCLUDED_FLOW_REPORTS.contains(reportType)) {
                String msg = "Scheduling is currently not supported for this type of report.";
                LOGGER.info("User attempted to schedule a report of type " + reportType);
                JOptionPane.showMessageDialog(this, "Scheduling is currently not supported for this type of report.", "Message", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            if (!CustomReportUtils.hasScheduledReportWithSameNameButDifferentCase(this, services, report)) {
                SingleReportSchedulerDialog frame = new SingleReportSchedulerDialog(this, services, report);
                frame.pack();
                frame.setLocationRelativeTo(this);
                frame.setVisible(true);
            }

        } finally {
            services.getClientActions().releaseCapabilityAccess(access);
        }
    }

    private void handleViewPDF() {
        boolean isCollate = false;
        int tabCount = 0;
        //first get # of tab count
        for(Component tab : tabbedPane.getComponents()) {
            if(tab instanceof NetFlowReportPanel) {
                tabCount++;
            }
        }

        //if # of tab count is greater than one --> prompt
        if(tabCount > 1) {
            Object[] options = {"Yes, collate all",
                    "No, PDF this report only"};
            int n = JOptionPane.showOptionDialog(this,
                    "Multiple reports are open. Collate all open tabs?",
                    "Convert to PDF",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]);
            switch (n) {
                case JOptionPane.YES_OPTION: {
                    isCollate = true;
                    break;
                }
            }
        }

        CommandResult commandResult = currentReportPanel.getResult();
        if (commandResult == null) {
            printButton.setEnabled(true);
            JOptionPane.showMessageDialog(this, "No report generated");
            return;
        }
        File outputDir = getOutputDir();
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Documents","pdf");
        chooser.setFileFilter(filter);
        int result =chooser.showSaveDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File pdfFile = chooser.getSelectedFile();
        String filePath = pdfFile.getPath();
        String extension = filter.getExtensions()[0];
        if (!filePath.endsWith("." + extension)) {
            pdfFile = new File(filePath + "." + extension);
            filePath = pdfFile.getPath();
        }

        //Overwrite confirmation
        if (pdfFile.exists()) {
            if(CustomReportUtils.showOverwriteFileDialog(pdfFile.getName(), this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
        }

        List<File> files = new ArrayList<File>();

        if(isCollate) {
            Component[] tabs = tabbedPane.getComponents();
            List<PdfReader> collateReaders = new ArrayList<PdfReader>();
            String reportHtml = "";
            for(Component tab : tabs) {
                if(tab instanceof NetFlowReportPanel && !(tab instanceof NetFlowTopAnalysisPagingPanel)) {
                    NetFlowReportPanel panel = (NetFlowReportPanel)tab;
                    String fileName = UUID.randomUUID().toString();
                    File file = new File(outputDir, fileName);
                    File pngFile = new File(outputDir, fileName + ".png");

                    files.add(file);
                    files.add(pngFile);
                    reportHtml = reportHtml + createCollationPdf(panel, panel.getResult(), outputDir, file, pngFile);

                    if(file.exists()) {
                        try {
                            collateReaders.add(new PdfReader(file.getAbsolutePath()));
                        } catch (IOException e) {
                            LOGGER.error("Unable to add report to collation", e);
                        }
                    }
                }
            }

            if(! collateReaders.isEmpty()) {
                PdfUtils.createDoc(reportHtml,outputDir,pdfFile);
            }
        } else {
            createPdf(currentReportPanel, commandResult, outputDir, pdfFile);
        }

        for(File file : files) {
            if (file.exists()) {
               file.delete();
            }
        }

        try {
            UiUtils.openFile(pdfFile);
        } catch (FileNotFoundException e) {
            String message = "A problem occurred while generating the report.";
            JOptionPane.showMessageDialog(this, message, "Report Error", JOptionPane.ERROR_MESSAGE);
            LOGGER.warn(message, e);
        } catch (IOException e) {
            String message = "The report could not be opened. The report is generated in " + pdfFile + ".";
            JOptionPane.showMessageDialog(this, message, "Report Error", JOptionPane.ERROR_MESSAGE);
            LOGGER.warn(message, e);
        }
    }

    private String createCollationPdf(NetFlowReportPanel reportPanel, final CommandResult commandResult, File outputDir, File pdfFile, File pngFile) {
        NetFlowReportParameters lastUsedParameters = reportPanel.getLastUsedParameters();
        ReportDefinition reportDefinition = reportPanel.getReportDefinition();
        if (lastUsedParameters == null) {
            return "";
        }
        if (reportPanel instanceof NetFlowMultipleChartReportPanel) {
            NFFlexMultiReportTemplaterImpl templater = new NFFlexMultiReportTemplaterImpl(services.getHistoricalDeviceInfoService(), null, services.getCustomApplicationResolver(),
                    services.getPortAssignmentsManager(),reportDefinition, lastUsedParameters, services.getIpAddressProperties(),
                    true);
            templater.build(commandResult);
            cleanOutputDir();
            NFFlexMultiReportGenerator generator = new NFFlexMultiReportGenerator();
            return generator.generatePrintableCollatedReport(services.getSdfConfigManager(), "nf-printable-layout.ftl", templater, outputDir, pdfFile, false, true, services.getFileLocations());

        }
        else {
            NFFlexReportTemplaterImpl templater = new NFFlexReportTemplaterImpl(services.getHistoricalDeviceInfoService(), null, services.getCustomApplicationResolver(),
                    services.getPortAssignmentsManager(), services.getIpAddressProperties(), reportDefinition, lastUsedParameters,
                    true);
            templater.build(commandResult);
            cleanOutputDir();
            NFFlexReportGenerator generator = new NFFlexReportGenerator();
            //add hr between generated html of multiple reports
            String html = generator.generatePrintableReport(services.getSdfConfigManager(), "nf-printable-layout.ftl", templater, outputDir, pdfFile, false, services.getIpAddressProperties(), pngFile, true, services.getFileLocations());
            html = html + "<hr/>";
            return html;
        }
    }

    private String createPdf(NetFlowReportPanel reportPanel, final CommandResult commandResult, File outputDir, File pdfFile) {
        NetFlowReportParameters lastUsedParameters = reportPanel.getLastUsedParameters();
        ReportDefinition reportDefinition = reportPanel.getReportDefinition();
        if(reportPanel instanceof NetFlowMultipleChartReportPanel) {
            NFFlexMultiReportTemplaterImpl templater =new NFFlexMultiReportTemplaterImpl(services.getHistoricalDeviceInfoService(), null, services.getCustomApplicationResolver(),
                                                                                         services.getPortAssignmentsManager(),reportDefinition, lastUsedParameters, services.getIpAddressProperties(),
                                                                                         false);
            templater.build(commandResult);
            cleanOutputDir();
            NFFlexMultiReportGenerator generator = new NFFlexMultiReportGenerator();
            return generator.generatePrintableReport(services.getSdfConfigManager(),"nf-printable-layout.ftl",templater, outputDir, pdfFile, false, false, services.getFileLocations());
        }
        else {
            NFFlexReportTemplaterImpl templater = new NFFlexReportTemplaterImpl(services.getHistoricalDeviceInfoService(), null, services.getCustomApplicationResolver(),
                    services.getPortAssignmentsManager(), services.getIpAddressProperties(), reportDefinition, lastUsedParameters,
                    false);
            templater.build(commandResult);
            cleanOutputDir();
            NFFlexReportGenerator generator = new NFFlexReportGenerator();
            return generator.generatePrintableReport(services.getSdfConfigManager(),"nf-printable-layout.ftl",templater, outputDir, pdfFile, false, services.getIpAddressProperties(), false, services.getFileLocations());
        }
    }

    private void handleExportCSV(JFileChooser chooser) {
        int returnVal = chooser.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();
                if(!fileName.endsWith("." + ext)) {
                    if(fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }
                if (file.exists()) {
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == 1){
                        handleExportCSV(chooser);
                        return;
                    }
                }
                currentReportPanel.exportTableDataToCsv(file);
            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(),
                        "Save Flow Data", JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    private void cleanOutputDir() {
        FileLocations locations = services.getFileLocations();
        File file = new File(locations.getAppDataDir(), PRINT_OUTPUT_DIR);
        file.delete();
    }

    private File getOutputDir() {
        FileLocations locations = services.getFileLocations();
        return new File(locations.getAppDataDir(), PRINT_OUTPUT_DIR);
    }

    private void handleCustomReportEvent(CustomReport report, CustomReportEvent.CustomReportAction reportAction) {
        switch (reportAction) {
            case ADD: {
                Enumeration<?> e = customReportsNode.children();
                while (e.hasMoreElements()) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
                    Object userObject = node.getUserObject();
                    if (userObject instanceof NetFlowCustomReportInfo) {
                        NetFlowCustomReportInfo nodeReportDef = (NetFlowCustomReportInfo)userObject;
                        NetFlowReportParameters parameters = nodeReportDef.getParameters();
                        if (report.getName().equals(parameters.getSavedReportName())) { //already have custom report
                            return;
                        }
                    }
                }
                addCustomReportNode(report);
                break;

            }

            case EDIT: {

                Enumeration<?> e = customReportsNode.children();
                while (e.hasMoreElements()) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
                    Object userObject = node.getUserObject();
                    if (userObject instanceof NetFlowCustomReportInfo) {
                        NetFlowCustomReportInfo nodeReportDef = (NetFlowCustomReportInfo)userObject;
                        NetFlowReportParameters parameters = nodeReportDef.getParameters();
                        if (report.getName().equals(parameters.getSavedReportName())) {  //we found the report we need to update
                            NetFlowTimeSeriesReport timeSeriesReport = (NetFlowTimeSeriesReport) report;
                            NetFlowReportParams netFlowReportParams = timeSeriesReport.getNetFlowReportParams();
                            NetFlowReportParameters newParams = convertToNewParams(report, netFlowReportParams);
                            nodeReportDef.setParameters(newParams);
                            return;
                        }
                    }
                }
                break;
            }

            case REMOVE: {
                DefaultMutableTreeNode nodeToRemove = null;
                Enumeration<?> e = customReportsNode.children();
                while (e.hasMoreElements()) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
                    Object userObject = node.getUserObject();
                    if (!(userObject instanceof NetFlowCustomReportInfo)) {
                        continue;
                    }
                    NetFlowCustomReportInfo nodeReportDef = (NetFlowCustomReportInfo)userObject;
                    NetFlowReportParameters parameters = nodeReportDef.getParameters();
                    if (report.getName().equals(parameters.getSavedReportName())) {
                        nodeToRemove = node;
                        break;
                    }
                }
                if (nodeToRemove != null) {
                    FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
                    DefaultTreeModel model = (DefaultTreeModel)filterableTreeModel.getActualModel();
                    model.removeNodeFromParent(nodeToRemove);
                    TreePath[] selection = TreeUtils.saveSelection(reportsTree);
                    Enumeration<TreePath> expansionPath = TreeUtils.saveExpansionStateByTreePath(reportsTree);
                    model.nodeStructureChanged(customReportsNode);
                    TreeUtils.loadExpansionStateByTreePath(reportsTree, expansionPath);
                    TreeUtils.loadSelection(reportsTree, selection);
                }
                break;
            }
        }
    }

    public static NetFlowTimeSeriesReport convertToOldReport(ReportDefinition reportDefinition, NetFlowReportParameters currentParameters, String flexSearchString) {
        TotalDataSortBy sortBy = currentParameters.getSortBy();
        String dataType = sortBy == null ? "" : sortBy.getDisplayString();

        String directionString = null;
        DataDirection direction = currentParameters.getDirection();
        if (direction != null) {
            directionString = direction.getDisplayString();
        }
        NetFlowReportParams netFlowReportParams = new NetFlowReportParams(currentParameters.getDeviceSerial(),
                currentParameters.getInterfaceName(),
                dataType, directionString, currentParameters.getDisplayFilter(),
                currentParameters.getStartDate(), currentParameters.getEndDate(),
                currentParameters.getFlexSearchString());
        netFlowReportParams.setReportRange(currentParameters.getReportRange());
        ChartType chartType = currentParameters.getChartType();
        if (chartType != null) {
            netFlowReportParams.setChartType(chartType.getDisplayName());
        }

        Set<FlowTechnologyType> flowTechnologyTypes = currentParameters.getFlowTechnologyTypes();
        FlowTechnologyType flowTechnologyType;
        if (flowTechnologyTypes.size() == 1) {
            flowTechnologyType = flowTechnologyTypes.iterator().next();
        }
        else {
            flowTechnologyType = FlowTechnologyType.ALL;
        }
        netFlowReportParams.setFlowTechType(flowTechnologyType);
        String savedReportName = "";
        if (currentParameters.getSavedReportName() != null) {
            savedReportName = currentParameters.getSavedReportName();
        }
        netFlowReportParams.setFlexSearchString(flexSearchString);
        NetFlowTimeSeriesReport report = new NetFlowTimeSeriesReport(reportDefinition, savedReportName, currentParameters.getStartDate(), currentParameters.getEndDate(), netFlowReportParams);
        return report;
    }

    private NetFlowReportParameters convertToNewParams(CustomReport customReport, NetFlowReportParams netFlowReportParams) {
        NetFlowReportParameters netFlowReportParameters = new NetFlowReportParameters(netFlowReportParams.getDeviceSerial(),
                netFlowReportParams.getStartDate(), netFlowReportParams.getEndDate());
        netFlowReportParameters.setReportRange(netFlowReportParams.getReportRange());
        netFlowReportParameters.setInterfaceName(netFlowReportParams.getDeviceInterface());
        netFlowReportParameters.setSortBy(netFlowReportParams.getDataTypeToDisplay());
        netFlowReportParameters.setDirection(DataDirection.getDataDirection(netFlowReportParams.getDirection()));
        netFlowReportParameters.setDisplayFilter(netFlowReportParams.getDisplayFilter());
        netFlowReportParameters.setChartType(ChartType.getChartType(netFlowReportParams.getChartType()));
        netFlowReportParameters.setFlowTechnologyType(netFlowReportParams.getFlowTechType());
        netFlowReportParameters.setSavedReportName(customReport.getName());
        netFlowReportParameters.setFlexSearchString(netFlowReportParams.getFlexSearchString());
        return netFlowReportParameters;
    }

    public NetFlowReportPanel getReportPanel() {
        return currentReportPanel;
    }

    @Override
    public void update(ModelEvent event) {
        if(event instanceof NFTopAggregationEvent || event instanceof NFTimeSeriesEvent) {
            printButton.setEnabled(currentReportPanel.getReportDefinition().getReportType() != ReportTypeDto.APP_PERF);
            exportButton.setEnabled(true);
        }

    }

    @Override
    public void update(ViewEvent event) {
        if(event instanceof NFDrillDownReportEvent){
            NFDrillDownReportEvent ev = (NFDrillDownReportEvent)event;

            if(ev.getType() == NFViewEvents.DRILL_DOWN_REPORT_REQUEST || ev.getType() == NFViewEvents.PIVOT_REPORT_REQUEST){

                nextPanelShouldSpawnNew = true;
                NetFlowReportParameters params = (NetFlowReportParameters)ev.getSource();
                NetFlowCustomReportInfo reportInfo = null;
                ReportDefinition reportDefinition = ev.getReportDefinition();

                reportInfo = new NetFlowCustomReportInfo(reportDefinition, params);

                FilterableTreeModel filterableTreeModel = (FilterableTreeModel)reportsTree.getModel();
                DefaultTreeModel model = (DefaultTreeModel)filterableTreeModel.getActualModel();

                DefaultMutableTreeNode node = new DefaultMutableTreeNode(reportInfo);
                node.setAllowsChildren(false);

                reportsTree.expandPath(new TreePath(model.getPathToRoot(node)));
                reportsTree.setSelectionPath(new TreePath(model.getPathToRoot(node)));
                // refresh report data with the drill down flex search
                getReportPanel().getReportHeader().setBaseFilter2(params.getBaseFilter2(), params.getFlexSearchString());
                getReportPanel().getReportHeader().clickExecuteButton();   // refresh with drill down data
            }
        }
    }

    private void handleFrameClosing() {
        for(int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof NetFlowReportPanel) {
                NetFlowReportPanel panel = (NetFlowReportPanel)component;
                panel.close();
            }
        }
        services.getSdfConfigManager().removeSdfConfigListener(sdfConfigListener);
        services.getSdfConfigManager().removeSdfConfigListener(reportConfigListener);

        if (topAnalysisController != null) {
            topAnalysisController.disposeController();
        }
    }

     class ReportConfigListener extends SdfConfigAdapter {

        final JTree reportsTree;

        ReportConfigListener(JTree reportsTree) {
            this.reportsTree = reportsTree;
        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent event) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        NetFlowReportFrame.this.reportsTree.updateUI();
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                LOGGER.error("", e);
            }
        }
    }


    private static boolean handleRescheduleReports(CSPReportManager reportManager, CustomReport updatedReport, NetFlowReportParameters updatedParameters) {
        ReportSchedule reportSchedule = reportManager.getReportSchedule();

        List<CustomReport> hourlyScheduledReports = new ArrayList<>(reportSchedule.getHourlyReports());
        List<CustomReport> dailyScheduledReports = new ArrayList<>(reportSchedule.getDailyReports());
        List<CustomReport> weeklyScheduledReports = new ArrayList<>(reportSchedule.getWeeklyReports());
        List<CustomReport> monthlyScheduledReports = new ArrayList<>(reportSchedule.getMonthlyReports());

        String updatedParamsSavedReportName = updatedParameters.getSavedReportName();
        boolean isScheduledHourly = false;
        for (CustomReport existingScheduledReport : hourlyScheduledReports) {
            if (updatedParamsSavedReportName.equals(existingScheduledReport.getName())) {
                isScheduledHourly = true;
                break;
            }
        }
        boolean isScheduledDaily = false;
        for (CustomReport existingScheduledReport : dailyScheduledReports) {
            if (updatedParamsSavedReportName.equals(existingScheduledReport.getName())) {
                isScheduledDaily = true;
                break;
            }
        }
        boolean isScheduledWeekly = false;
        for (CustomReport existingScheduledReport : weeklyScheduledReports) {
            if (updatedParamsSavedReportName.equals(existingScheduledReport.getName())) {
                isScheduledWeekly = true;
                break;
            }
        }
        boolean isScheduledMonthly = false;
        for (CustomReport existingScheduledReport : monthlyScheduledReports) {
            if (updatedParamsSavedReportName.equals(existingScheduledReport.getName())) {
                isScheduledMonthly = true;
                break;
            }
        }
        if (!isScheduledHourly && !isScheduledDaily && !isScheduledWeekly && !isScheduledMonthly) {
            return false;
        }

        CustomReport existingReport = reportManager.getCustomReport(updatedParamsSavedReportName);

        if (isScheduledHourly) {
            hourlyScheduledReports = ReportScheduleUtils.removeReport(hourlyScheduledReports, existingReport);
            hourlyScheduledReports.add(updatedReport);
        }
        if (isScheduledDaily) {
            dailyScheduledReports = ReportScheduleUtils.removeReport(dailyScheduledReports, existingReport);
            dailyScheduledReports.add(updatedReport);
        }
        if (isScheduledWeekly) {
            weeklyScheduledReports = ReportScheduleUtils.removeReport(weeklyScheduledReports, existingReport);
            weeklyScheduledReports.add(updatedReport);
        }
        if (isScheduledMonthly) {
            monthlyScheduledReports = ReportScheduleUtils.removeReport(monthlyScheduledReports, existingReport);
            monthlyScheduledReports.add(updatedReport);
        }

        ReportSchedule newSchedule = new ReportSchedule(hourlyScheduledReports, dailyScheduledReports, weeklyScheduledReports, monthlyScheduledReports,
                reportSchedule.getScheduledTime(), reportSchedule.getStartTime(),
                reportSchedule.getEndTime(), reportSchedule.isEmailEnabled(),
                reportSchedule.getEmailAddresses(),
                reportSchedule.getMaxRows(),
                reportSchedule.isUseAttachments(), reportSchedule.isUseCollate(),
                reportSchedule.getCollationType(),
                reportSchedule.getWeeklyReportType(),
                reportSchedule.getWeeklyScheduledTime(),
                reportSchedule.getMonthlyScheduledTime(),
                reportSchedule.getCollationGroups());

        reportManager.setReportSchedule(newSchedule, null);

        return true;
    }

}
