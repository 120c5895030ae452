/*
 * Builds and runs the policy editing panel of the device configuration dialog, where a user edits
 * one device's QoS policy model through a ConfigEditor. A tree of policies, their mapped classes
 * and nested child policies sits beside a table of the selected policy's classes and a set of
 * feature detail tabs. Every tree click, table click or programmatic select goes through one
 * PolicyClassSelectionContext, and its listener pushes the result back into the tree, table,
 * detail tabs and action enable states. Edits are sent to the editor as ChangeOps; editor
 * listeners then move the selection, deferred with invokeLater, and refresh the cached validity
 * and button states. The updatingFormCount counter marks programmatic check box updates so they do
 * not start another edit.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.configure.bandwidth.BandwidthPanel;
import com.melritix.lanet.client.ui.configure.tasks.AddClassToPolicyDialog;
import com.melritix.lanet.client.ui.configure.tasks.AddHierarchicalPolicyDlg;
import com.melritix.lanet.client.ui.configure.tasks.ApplyPolicyDlg;
import com.melritix.lanet.client.ui.configure.tasks.CopyPolicyDialog;
import com.melritix.lanet.client.ui.configure.tasks.SavePolicyToRoutersDlg;
import com.melritix.lanet.client.ui.configure.tasks.UnapplyPolicyDlg;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.UnsupportedVersionException;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tab panel that owns the policy tree, class table, detail tabs and every policy action. These
 * widgets share one PolicyClassSelectionContext and one ConfigEditor. The actions are built once
 * and reused by the popup menus, the toolbars here and any button the dialog binds through the
 * public populate and set methods, so a single setEnabled call updates every place an action
 * appears.
 */
class PolicyTab extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One factory instance serves the change operations made by the drop check box and by the
     * actions below, such as add policy, remove mapping, move mapping and remove nesting.
     */
    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    private final DeviceInfo deviceInfo;
    private final ConfigEditor editor;
    /**
     * Immutable copy of the interface names passed in. The apply action intersects it with the
     * model's interface names, so only interfaces that exist in the model and were selected by the
     * caller are offered.
     */
    private final List<String> selectedInterfaceNames;
    /**
     * Four popup menus that share action instances. showPopup picks the tree menu by the depth of
     * the selected tree path: two for a top-level policy, three for a class and four for a nested
     * child policy. The class table always uses its own menu.
     */
    private final JPopupMenu topLevelPopupMenu;
    private final JPopupMenu classNodePopupMenu;
    private final JPopupMenu nestedNodePopupMenu;
    private final JPopupMenu classTablepopupMenu;

    private final ConfigureDialog dialog;

    private JTree policyTree;
    private ClassSummaryTableModel classTableModel;
    private JideTable classTable;
    private JCheckBox dropCheck;

    /**
     * Tab positions in detailTabbedPane. Each one is read from getTabCount just before its tab is
     * added, so it matches insertion order. They are used to enable or disable single tabs and to
     * colour a tab red when it reports errors.
     */
    private int classifyIndex;
    private int markingIndex;
    private int queueingIndex;
    private int policingIndex;
    private int shapingIndex;
    private int compressionHeaderIpIndex;
    private int randomDetectIndex;
    private int dynamicBufferLimitingIndex;
    private int unknownIndex;

    private JTabbedPane detailTabbedPane;
    private ClassifyTab classifyTab;
    private MarkingTab markingTab;
    private QueueingTab queueingTab;
    private PolicingTab policingTab;
    private ShapingTab shapingTab;
    private CompressionHeaderIpTab compressionHeaderIpTab;
    private RandomDetectTab randomDetectTab;
    private DynamicBufferLimitingTab dynamicBufferLimitingTab;
    private UnknownFeatureTab unknownTab;

    private Action addNewPolicyAction;
    private Action copyPolicyAction;
    private Action deletePolicyAction;
    private Action editPolicyBandwidthAction;
    private Action nestPolicyAction;
    private Action unnestPolicyAction;
    private Action addClassAction;
    private Action removeClassAction;
    private Action moveClassUpAction;
    private Action moveClassDownAction;

    private Action loadPolicySnapshotAction;
    private Action savePolicySnapshotAction;
    private Action savePolicyToRoutersAction;
    private Action loadDeviceSnapshotAction;
    private Action saveDeviceSnapshotAction;

    private Action applyPolicyToInterfaceAction;
    private Action removePolicyFromInterfaceAction;

    /**
     * The only record of what is selected; the tree, table, detail tabs and actions are all
     * derived from it, and shouldSelect limits it to names that exist in the model.
     */
    private PolicyClassSelectionContext selectionContext;
    /**
     * Counter, not flag, of code paths that are setting dropCheck programmatically; the check box
     * listener acts only while it is zero, and every increment is paired with a decrement in a
     * finally block so an exception cannot leave it raised.
     */
    private int updatingFormCount;
    /**
     * When false, all selection-driven actions are disabled; the two device snapshot actions
     * ignore it and depend only on isValidConfig and the license flag.
     */
    private boolean active = true;
    /**
     * Cached result of editor.isValidConfig(), read in the constructor and refreshed after every
     * config change; it gates the device snapshot actions.
     */
    private boolean isValidConfig;
    /**
     * Set only by updateMoveClassUpDownButtons from the selected mapping's position, and read by
     * updateActionEnableState for the move actions.
     */
    private boolean canMoveClassUp;
    private boolean canMoveClassDown;
    /**
     * License flag read once at construction; it gates the policy and device snapshot actions and
     * the copy-to-devices action for the life of this panel.
     */
    private boolean qosConfigurationEnabled;

    private final ClientServices services;

    private final ClientPreferences preferences;
    private final CiscoOsType osType;

    /**
     * Validates every argument before any field is set, then builds the actions, menus, selection
     * context, listeners and widgets in the order their dependencies need. Any null argument
     * raises IllegalArgumentException, and missing device capabilities raise
     * IllegalStateException, because the OS type read from them decides how policies are added and
     * which tabs and check box are shown.
     */
    public PolicyTab(ConfigureDialog dialog,
        DeviceInfo deviceInfo,
        ConfigEditor editor,
        List<String> selectedInterfaceNames,
        ClientServices services) {

        super(new BorderLayout());

        if (dialog == null) {
            throw new IllegalArgumentException("dialog is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }
        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        if (editor.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException(
                "Unable to determine capabilities for device "
                    + deviceInfo.getSystemName() + " (" + deviceInfo.getAddress().format() + ").");
        }

        this.dialog = dialog;
        this.deviceInfo = deviceInfo;
        this.editor = editor;
        // The caller's list is not kept, so later changes to it do not change which interfaces the
        // apply action offers.
        this.selectedInterfaceNames = CollectionUtils.toImmutableList(selectedInterfaceNames);
        this.services = services;

        preferences = services.getClientPreferences();

        osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        qosConfigurationEnabled = licenseFeatures.isQosConfigurationEnabled();

        // Must run before the popup menus and toolbars are built, because they wrap the action
        // fields and would receive null otherwise.
        createActions();

        topLevelPopupMenu = new JPopupMenu();
        topLevelPopupMenu.add(new JMenuItem(copyPolicyAction));
        topLevelPopupMenu.add(new JMenuItem(deletePolicyAction));
        topLevelPopupMenu.add(new JSeparator());
        topLevelPopupMenu.add(new JMenuItem(addClassAction));
        topLevelPopupMenu.add(new JSeparator());
        topLevelPopupMenu.add(new JMenuItem(applyPolicyToInterfaceAction));
        topLevelPopupMenu.add(new JMenuItem(removePolicyFromInterfaceAction));

        classNodePopupMenu = new JPopupMenu();
        classNodePopupMenu.add(new JMenuItem(addClassAction));
        classNodePopupMenu.add(new JMenuItem(removeClassAction));
        classNodePopupMenu.add(new JSeparator());
        classNodePopupMenu.add(new JMenuItem(nestPolicyAction));

        nestedNodePopupMenu = new JPopupMenu();
        nestedNodePopupMenu.add(new JMenuItem(unnestPolicyAction));

        classTablepopupMenu = new JPopupMenu();
        classTablepopupMenu.add(new JMenuItem(addClassAction));
        classTablepopupMenu.add(new JMenuItem(removeClassAction));
        classTablepopupMenu.add(new JSeparator());
        classTablepopupMenu.add(new JMenuItem(moveClassUpAction));
        classTablepopupMenu.add(new JMenuItem(moveClassDownAction));

        // The context registers its own config listener inside its constructor, before
        // EditorListener is added here; the selection listener is attached before makeContentPanel
        // so the widget listeners have a working context to call.
        selectionContext = new PolicyClassSelectionContext(editor);
        editor.addConfigChangeListener(new EditorListener());
        selectionContext.addSelectionListener(new PolicyClassSelectionListener());

        // Creates policyTree, classTable, dropCheck and every detail tab; the selection listener
        // and updateDetailEnableState dereference these fields, so no selection can be made before
        // this call.
        add(makeContentPanel(), BorderLayout.CENTER);

        // Read after the panel is built so the first updateActionEnableState uses the editor's
        // current validity; with no selection yet, only add policy, nest, add class and the load
        // or device snapshot actions can be enabled.
        isValidConfig = editor.isValidConfig();

        updateActionEnableState();
    }

    /**
     * Converts a selection back into a tree path by walking root, then top-level policies, then
     * their classes, then nested children, comparing each node's element with the selection's
     * names. The depth of the result follows the first null name: for ("P", "C", null) the path is
     * root, P, C. If any name is not found at its level, a warning is logged and null is returned.
     */
    private TreePath getTreePathForSelection(PolicyClassSelection selection) {
        String parentPolicyName = selection.getParentPolicyName();
        String className = selection.getClassName();
        String childPolicyName = selection.getChildPolicyName();

        PolicyTreeModel.BaseNode root = (PolicyTreeModel.BaseNode) policyTree.getModel().getRoot();

        for (int i = 0; i < root.getChildCount(); i++) {
            PolicyTreeModel.PolicyNode parentPolicyNode = (PolicyTreeModel.PolicyNode) root.getChildAt(i);
            if (parentPolicyName.equals(parentPolicyNode.getElement())) {
                if (className == null) {
                    return new TreePath(new Object[]{
                        root,
                        parentPolicyNode
                    });
                }
                for (int j = 0; j < parentPolicyNode.getChildCount(); j++) {
                    PolicyTreeModel.ClassNode classNode = (PolicyTreeModel.ClassNode) parentPolicyNode.getChildAt(j);
                    if (className.equals(classNode.getElement())) {
                        if (childPolicyName == null) {
                            return new TreePath(new Object[]{
                                root,
                                parentPolicyNode,
                                classNode
                            });
                        }
                        for (int k = 0; k < classNode.getChildCount(); k++) {
                            PolicyTreeModel.PolicyNode childPolicyNode = (PolicyTreeModel.PolicyNode) classNode.getChildAt(k);
                            if (childPolicyName.equals(childPolicyNode.getElement())) {
                                return new TreePath(new Object[]{
                                    root,
                                    parentPolicyNode,
                                    classNode,
                                    childPolicyNode
                                });
                            }
                        }
                    }
                }
            }
        }

        LOGGER.warn("couldn't find tree nodes for selection: " + selection);

        return null;
    }

    /**
     * Public entry for the dialog; the request goes through the selection context, which ignores
     * names that shouldSelect rejects, and the context's listener then updates tree and table.
     */
    public void selectPolicy(String policyName) {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        selectionContext.select(new PolicyClassSelection(policyName));
    }

    /**
     * Like selectPolicy but selects a mapped class; both names must be non-null and the mapping
     * must exist in the model for the selection to take effect.
     */
    public void selectPolicyClass(String policyName, String className) {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }

        selectionContext.select(new PolicyClassSelection(policyName, className));
    }

    /**
     * Lays out a horizontal split with the policy tree on the left and, on the right, a vertical
     * split with the class table above the class detail panel. The preferred sizes only set the
     * starting divider positions.
     */
    private JComponent makeContentPanel() {
        JideSplitPane topSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        topSplitPane.setDividerSize(6);

        JideSplitPane classSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        classSplitPane.setDividerSize(6);

        JideSplitPane policyTreeSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        policyTreeSplitPane.setDividerSize(6);

        topSplitPane.add(policyTreeSplitPane);
        topSplitPane.add(classSplitPane);

        JComponent treePanel = makePolicyTreePanel();
        treePanel.setPreferredSize(new Dimension(150, 300));
        policyTreeSplitPane.add(treePanel);

        JComponent classSummaryPanel = makeClassSummaryPanel();
        classSummaryPanel.setPreferredSize(new Dimension(200, 200));
        classSplitPane.add(classSummaryPanel);

        JComponent classDetailPanel = makeClassDetailPanel();
        classSplitPane.add(classDetailPanel);

        return topSplitPane;
    }

    /**
     * Asks for a policy name with a text dialog, used for IOS devices. The input validator checks
     * the name's form as the entity validator defines it, while the submit validator rejects null
     * and any name already in the model, so a duplicate policy cannot be submitted. Returns null
     * when the user cancels.
     */
    private String getNewPolicyName() {
        Window window = SwingUtilities.getWindowAncestor(this);

        Validator<String> inputValidator = editor.getEntityValidator().getPolicyNameValidator();
        Validator<String> submitValidator = new Validator<String>() {

            @Override
            public boolean validate(String s) {
                return s != null && !editor.getConfigModel().hasPolicy(s);
            }
        };

        TextFieldDialog dialog = TextFieldDialog.makeDialog(
            window,
            "Add Policy",
            "Policy name",
            "",
            inputValidator,
            submitValidator,
            true);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);

        return dialog.isCancelled() ? null : (String) dialog.getValue();
    }

    /**
     * NX-OS variant of getNewPolicyName that also asks for the policy map type. The same two
     * validators apply to the name. It returns null when the dialog yields no value or was
     * cancelled, and otherwise a Policy with the chosen name, an empty description and the type's
     * display name as its type string.
     */
    private Policy getNewPolicy() {
        Window window = SwingUtilities.getWindowAncestor(this);

        Validator<String> inputValidator = editor.getEntityValidator().getPolicyNameValidator();
        Validator<String> submitValidator = new Validator<String>() {

            @Override
            public boolean validate(String s) {
                return s != null && !editor.getConfigModel().hasPolicy(s);
            }
        };

        AddPolicyDialogBox dialog = AddPolicyDialogBox.makeDialog(
            window,
            "Add Policy",
            "Policy name",
            "",
            inputValidator,
            submitValidator,
            true);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
        ImmutablePair<PolicyMapType, String> pair = dialog.getValue();
        if (pair == null) {
            return null;
        }
        String type = pair.getFirst().getDisplayName();
        String name = pair.getSecond();
        return dialog.isCancelled() ? null : new Policy(name, "", type);

    }

    /**
     * Builds the tree panel, its toolbar of policy and snapshot actions, and the tree's selection,
     * drag-and-drop and popup handlers.
     */
    private JComponent makePolicyTreePanel() {
        JPanel panel = new JPanel(new BorderLayout());

        TitledBorder border = BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(),
            "Policies");
        border.setTitleColor(panel.getForeground());
        panel.setBorder(border);

        policyTree = new JTree(new PolicyTreeModel(editor));
        // The root is hidden, so visible top-level rows are policies, and paths have length two
        // for a policy, three for a class and four for a nested child policy; every switch below
        // relies on these depths.
        policyTree.setRootVisible(false);
        policyTree.setShowsRootHandles(true);
        policyTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        policyTree.setCellRenderer(PolicyTreeModel.getRenderer());

        JComponent treePanel = new JScrollPane(policyTree);
        panel.add(treePanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        populatePolicyTasks(toolbar);
        toolbar.addSeparator();
        populateSnapshotTasks(toolbar);
        buttonPanel.add(toolbar, BorderLayout.WEST);

        panel.add(buttonPanel, BorderLayout.NORTH);

        // Translates the new lead path into a selection by its length, casting each node to the
        // type expected at that depth. A null path or any other length clears the selection. The
        // context's listener then sets the tree selection, table and detail tabs from the result.
        policyTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                Object[] nodes = path != null ? path.getPath() : new Object[0];
                switch (nodes.length) {
                    case 2:
                        selectionContext.select(new PolicyClassSelection(
                            ((PolicyTreeModel.PolicyNode) nodes[1]).getElement()));
                        break;
                    case 3:
                        selectionContext.select(new PolicyClassSelection(
                            ((PolicyTreeModel.PolicyNode) nodes[1]).getElement(),
                            ((PolicyTreeModel.ClassNode) nodes[2]).getElement()));
                        break;
                    case 4:
                        selectionContext.select(new PolicyClassSelection(
                            ((PolicyTreeModel.PolicyNode) nodes[1]).getElement(),
                            ((PolicyTreeModel.ClassNode) nodes[2]).getElement(),
                            ((PolicyTreeModel.PolicyNode) nodes[3]).getElement()));
                        break;
                    default:
                        selectionContext.select(null);
                        break;
                }
            }
        });

        // Top-level policies can be dragged onto a class node to nest them
        final DataFlavor policyNameFlavor = new DataFlavor(
            String.class,
            "application/x-java-jvm-local-objectref");
        DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(policyTree,
            DnDConstants.ACTION_COPY,
            new DragGestureListener() {
                @Override
                public void dragGestureRecognized(DragGestureEvent dge) {
                    // Drag is started only when the current tree selection is a top-level policy;
                    // the dragged name comes from the selection rather than the point where the
                    // gesture began.
                    TreePath path = policyTree.getSelectionPath();
                    if (path != null && path.getPathCount() == 2) {
                        PolicyTreeModel.PolicyNode policyNode = (PolicyTreeModel.PolicyNode) path.getLastPathComponent();
                        final String policyName = policyNode.getElement();
                        Transferable transferable = new Transferable() {
                            @Override
                            public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException {
                                if (df.equals(policyNameFlavor)) {
                                    return policyName;
                                } else {
                                    throw new UnsupportedFlavorException(df);
                                }
                            }

                            @Override
                            public DataFlavor[] getTransferDataFlavors() {
                                return new DataFlavor[]{
                                    policyNameFlavor
                                };
                            }

                            @Override
                            public boolean isDataFlavorSupported(DataFlavor df) {
                                return df.equals(policyNameFlavor);
                            }
                        };
                        dge.startDrag(null, transferable);
                    }
                }
            });
        // Drop side of nesting: the drag is accepted only when it is over a class row and the
        // editor would accept an AddNestingOp for the dragged policy under that class.
        new DropTarget(policyTree, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            // Returns the nesting a drop at the point would create, or null.
            // getClosestPathForLocation always returns some row, so the row bounds must contain
            // the point before a class row counts. The dragged name must still be a policy in the
            // model, and editor.isValidChange must accept the nesting, so the drag feedback
            // matches what performChange will allow. Read errors are logged and give null.
            private Nesting getDropNesting(Point p, Transferable transferable) {
                TreePath path = policyTree.getClosestPathForLocation(p.x, p.y);
                if (path != null && path.getPathCount() == 3) {
                    Rectangle bounds = policyTree.getRowBounds(policyTree.getRowForPath(path));
                    if (bounds.contains(p) && transferable.isDataFlavorSupported(policyNameFlavor)) {
                        try {
                            String child = (String) transferable.getTransferData(policyNameFlavor);
                            if (!editor.getConfigModel().hasPolicy(child)) {
                                return null;
                            }
                            Object[] pathObjects = path.getPath();
                            String parentPolicy = ((PolicyTreeModel.PolicyNode) pathObjects[1]).getElement();
                            String clazz = ((PolicyTreeModel.ClassNode) pathObjects[2]).getElement();
                            Nesting nesting = new Nesting(parentPolicy, clazz, child);
                            if (!editor.isValidChange(new AddNestingOp(nesting))) {
                                return null;
                            }
                            return nesting;
                        } catch (IOException ioe) {
                            LOGGER.warn("drag/drop data error", ioe);
                            return null;
                        } catch (UnsupportedFlavorException ufe) {
                            LOGGER.warn("drag/drop data error", ufe);
                            return null;
                        }
                    }
                }
                return null;
            }

            // Runs on every drag enter and drag over, so the accept or reject feedback follows the
            // pointer from row to row.
            private void handleDrag(DropTargetDragEvent dtde) {
                if (getDropNesting(dtde.getLocation(), dtde.getTransferable()) != null) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    dtde.rejectDrag();
                }
            }

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                handleDrag(dtde);
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                handleDrag(dtde);
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // The nesting is computed again at drop time instead of reusing the drag result,
                // so the drop uses the model and pointer position as they are at that moment.
                Nesting nesting = getDropNesting(dtde.getLocation(), dtde.getTransferable());
                if (nesting == null) {
                    dtde.rejectDrop();
                } else {
                    boolean success = false;
                    try {
                        // The drop is accepted before the change is tried; dropComplete then
                        // reports false when performChange throws, so the drag source sees the
                        // failure.
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        editor.performChange(new AddNestingOp(nesting));
                        success = true;
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to add hierarchical policy", ice);
                    }
                    dtde.dropComplete(success);
                }
            }
        });
        // Both press and release are handled because isPopupTrigger is true on press on some
        // platforms and on release on others. The row under the pointer is selected first so the
        // popup acts on the clicked node; clicks on empty space do nothing.
        policyTree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                TreePath path = policyTree.getPathForLocation(me.getX(), me.getY());
                if (path != null) {
                    policyTree.setSelectionPath(path);
                    showPopup(me);
                }
            }

            public void mouseReleased(MouseEvent me) {
                TreePath path = policyTree.getPathForLocation(me.getX(), me.getY());
                if (path != null) {
                    policyTree.setSelectionPath(path);
                    showPopup(me);
                }
            }
        });

        return panel;
    }

    /**
     * Builds the mapped class table, its renderers, toolbar, selection handler and popup handler.
     */
    private JComponent makeClassSummaryPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        TitledBorder border = BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(),
            "Mapped Classes");
        border.setTitleColor(panel.getForeground());
        panel.setBorder(border);

        classTable = new JideTable(classTableModel = new ClassSummaryTableModel(editor));

        TableColumnModel columnModel = classTable.getColumnModel();
        // Column indices here are tied to ClassSummaryTableModel's column order: columns 1 and 9
        // hold icons shown with a tooltip, and columns 2 to 7 hold CellValue entries. Changing the
        // model's columns needs these indices changed too.
        TableCellRenderer iconRenderer = Renderers.getLabelTooltipTableCellRenderer(classTable.getDefaultRenderer(Icon.class));
        columnModel.getColumn(1).setCellRenderer(iconRenderer);
        columnModel.getColumn(9).setCellRenderer(iconRenderer);

        TableCellRenderer cellValueRenderer = CellValue.getTableCellRenderer();
        columnModel.getColumn(2).setCellRenderer(cellValueRenderer);
        columnModel.getColumn(3).setCellRenderer(cellValueRenderer);
        columnModel.getColumn(4).setCellRenderer(cellValueRenderer);
        columnModel.getColumn(5).setCellRenderer(cellValueRenderer);
        columnModel.getColumn(6).setCellRenderer(cellValueRenderer);
        columnModel.getColumn(7).setCellRenderer(cellValueRenderer);

        classTable.getTableHeader().setReorderingAllowed(false);
        classTable.setShowGrid(false);
        classTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        classTable.setRowSelectionAllowed(true);
        classTable.setColumnAutoResizable(true);
        TableUtils.autoResizeAllColumns(classTable);

        JScrollPane tableScrollPane = new JScrollPane(classTable);
        tableScrollPane.getViewport().setBackground(classTable.getBackground());
        panel.add(tableScrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        populateMappedClassTasks(toolbar);
        buttonPanel.add(toolbar, BorderLayout.WEST);

        panel.add(buttonPanel, BorderLayout.NORTH);

        // Maps the selected row back to a class by index into getMappingsForPolicy, so table rows
        // must follow that list's order; row 2 in policy "P" selects the class of P's third
        // mapping. With no row selected, the selection falls back to the shown policy alone, or to
        // none. When a nested child is selected, the table shows the child's classes, so a row
        // click selects that class under the child as a top-level policy.
        classTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedClassIndex = classTable.getSelectedRow();
                String policyName = classTableModel.getPolicyName();
                if (selectedClassIndex == -1) {
                    selectionContext.select(policyName == null ? null : new PolicyClassSelection(policyName));
                } else {
                    ConfigModel model = editor.getConfigModel();
                    if (policyName != null && model.hasPolicy(policyName)) {
                        String className = model.getMappingsForPolicy(policyName).get(selectedClassIndex).getClassName();
                        selectionContext.select(new PolicyClassSelection(policyName, className));
                    } else {
                        selectionContext.select(null);
                    }

                }
            }
        });

        // Selects the row under the pointer on press and release before asking showPopup, so the
        // class popup acts on the clicked row.
        classTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (me.getSource() instanceof JideTable) {
                    JideTable table = (JideTable) me.getSource();
                    int row = table.rowAtPoint(me.getPoint());
                    table.getSelectionModel().setSelectionInterval(row, row);
                    showPopup(me);
                }
            }

            public void mouseReleased(MouseEvent me) {
                if (me.getSource() instanceof JideTable) {
                    JideTable table = (JideTable) me.getSource();
                    int row = table.rowAtPoint(me.getPoint());
                    table.getSelectionModel().setSelectionInterval(row, row);
                    showPopup(me);
                }
            }
        });

        return panel;
    }

    /**
     * Shows a popup only for the platform's popup trigger event. For the tree, the menu is picked
     * by the depth of the current selection, which the mouse handler has just set; depth one, the
     * hidden root, shows nothing. The class table always gets its own menu.
     */
    private void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            if (me.getSource().equals(policyTree)) {
                int pathCount = policyTree.getSelectionPath().getPathCount();
                switch (pathCount) {
                    case 1:
                        break;
                    case 2:
                        topLevelPopupMenu.show(me.getComponent(), me.getX(), me.getY());
                        break;
                    case 3:
                        classNodePopupMenu.show(me.getComponent(), me.getX(), me.getY());
                        break;
                    case 4:
                        nestedNodePopupMenu.show(me.getComponent(), me.getX(), me.getY());
                        break;
                    default:
                        throw new RuntimeException("unhandled pathCount");
                }
            } else if (me.getSource().equals(classTable)) {
                classTablepopupMenu.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    /**
     * Builds the drop check box and the tabbed feature editors, one per feature, all starting
     * disabled.
     */
    private JComponent makeClassDetailPanel() {

        JPanel panel = new JPanel(new BorderLayout());

        TitledBorder border = BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(),
            "Mapped Class Detail");
        panel.setBorder(border);

        dropCheck = new JCheckBox("Drop all traffic for class");

        JPanel dropPanel = new JPanel(new BorderLayout());
        dropPanel.add(dropCheck, BorderLayout.WEST);
        panel.add(dropPanel, BorderLayout.NORTH);

        // Turns a user click on the check box into a ChangeDropOp for the selected mapping: a new
        // Drop when checked, null when cleared. Programmatic changes are ignored through
        // updatingFormCount. If the user checks it while the mapping has feature actions and the
        // "dropAll" confirmation preference is on, a declined prompt reverts the box. A failed
        // change also reverts it after an error dialog.
        dropCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (updatingFormCount == 0) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    Mapping mapping = new Mapping(selection.getParentPolicyName(), selection.getClassName());
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    ConfigModel model = editor.getConfigModel();

                    // set when the user declines or the change fails, so the check box is restored
                    boolean revert = false;
                    if (selected && model.hasFeatureActionForMapping(mapping) && preferences.getConfirmDlgPreference("dropAll")) {
                        String message = "Choosing \"Drop All\" will remove all feature actions for this class.  Do you want to continue?";
                        int response = SDFConfirmDialog.showSDFConfirmationDialog(preferences, UiUtils.getParentWindow(PolicyTab.this), "dropAll", message, "Confirm Drop");
                        if (response != JOptionPane.YES_OPTION) {
                            revert = true;
                        }
                    }

                    if (!revert) {
                        Drop drop = selected ? new Drop() : null;
                        try {
                            editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, drop));
                        } catch (InvalidChangeException ice) {
                            LOGGER.error("failed to change drop", ice);
                            // Walks the whole cause chain and keeps the last non-null message; for
                            // a chain with messages "A", null, "B", the dialog shows "B".
                            Throwable t = ice;
                            String errorMessage = t.getMessage();
                            while (t.getCause() != null) {
                                t = t.getCause();
                                if (t.getMessage() != null) {
                                    errorMessage = t.getMessage();
                                }
                            }
                            String message = (selected ? "Failed to add Drop All: " : "Failed to remove Drop All: ") + errorMessage;

                            JOptionPane.showMessageDialog(
                                dialog,
                                message,
                                "Drop All",
                                JOptionPane.ERROR_MESSAGE);
                            revert = true;
                        }
                    }
                    // The box is set back to its previous state inside the counter so this
                    // listener does not fire again and send a second change.
                    if (revert) {
                        try {
                            updatingFormCount++;
                            dropCheck.setSelected(!selected);
                        } finally {
                            updatingFormCount--;
                        }
                    }
                }
            }
        });

        detailTabbedPane = new JTabbedPane();
        panel.add(detailTabbedPane, BorderLayout.CENTER);

        classifyIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("Classify", classifyTab = new ClassifyTab(editor));
        // The classify tab's edit button asks the dialog to show the selected class, which lives
        // outside this tab.
        classifyTab.getEditButton().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.showClass(selectionContext.getSelection().getClassName());

            }

        });

        markingIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("Marking", markingTab = new MarkingTab(editor));
        // Each feature tab fires "errorMessages" with its current error list; an empty list sets
        // the foreground to null, which returns the tab title to the default colour, and any error
        // turns it red. The same pattern repeats for the tabs below.
        markingTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(markingIndex, color);
            }
        });

        queueingIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("Queueing", queueingTab = new QueueingTab(deviceInfo, editor));
        queueingTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(queueingIndex, color);
            }
        });

        policingIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("Policing", policingTab = new PolicingTab(editor));
        policingTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(policingIndex, color);
            }
        });

        shapingIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("Shaping", shapingTab = new ShapingTab(editor));
        shapingTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(shapingIndex, color);
            }
        });

        compressionHeaderIpIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("Compression", compressionHeaderIpTab = new CompressionHeaderIpTab(editor));
        compressionHeaderIpTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(compressionHeaderIpIndex, color);
            }
        });

        randomDetectIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("WRED", randomDetectTab = new RandomDetectTab(editor));
        randomDetectTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(randomDetectIndex, color);
            }
        });

        dynamicBufferLimitingIndex = detailTabbedPane.getTabCount();
        detailTabbedPane.addTab("DBL", dynamicBufferLimitingTab = new DynamicBufferLimitingTab(editor));
        dynamicBufferLimitingTab.addPropertyChangeListener("errorMessages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                @SuppressWarnings("unchecked")
                List<String> errors = (List<String>) e.getNewValue();
                Color color = errors.isEmpty() ? null : Color.RED;
                detailTabbedPane.setForegroundAt(dynamicBufferLimitingIndex, color);
            }
        });

        unknownIndex = detailTabbedPane.getTabCount();
        // The unsupported-feature tab has no error listener, so its title is never coloured.
        detailTabbedPane.addTab("Unsupported", unknownTab = new UnknownFeatureTab(editor));

        // The check box starts disabled; updateDetailEnableState enables it only on IOS, and on
        // NX-OS it is hidden as well, so it stays unusable there.
        dropCheck.setEnabled(false);

        if (osType == CiscoOsType.NX_OS) {
            dropCheck.setVisible(false);
        }

        // Every tab stays disabled until a class is selected.
        detailTabbedPane.setEnabledAt(classifyIndex, false);
        detailTabbedPane.setEnabledAt(markingIndex, false);
        detailTabbedPane.setEnabledAt(queueingIndex, false);
        detailTabbedPane.setEnabledAt(policingIndex, false);
        detailTabbedPane.setEnabledAt(shapingIndex, false);
        detailTabbedPane.setEnabledAt(compressionHeaderIpIndex, false);
        detailTabbedPane.setEnabledAt(randomDetectIndex, false);
        detailTabbedPane.setEnabledAt(dynamicBufferLimitingIndex, false);
        detailTabbedPane.setEnabledAt(unknownIndex, false);

        return panel;
    }

    /**
     * Recomputes the detail area from the current selection. The classify tab gets any selected
     * class; the other tabs get the mapping only when no drop is configured. All tabs are enabled
     * only for a class without drop. On NX-OS, a type-queuing class has marking and policing
     * disabled, other classes have queueing, shaping and WRED disabled, and compression and DBL
     * are always off. With a drop, the classify tab is brought to the front though all tabs are
     * disabled.
     */
    private void updateDetailEnableState() {
        PolicyClassSelection selection = selectionContext.getSelection();

        boolean classSelected = selection != null && selection.isClassSpecific();
        Mapping mapping = classSelected ? new Mapping(selection.getParentPolicyName(), selection.getClassName()) : null;
        boolean dropConfigured = classSelected && editor.getConfigModel().getDrop(mapping) != null;

        if (classSelected) {
            classifyTab.setSelection(mapping);
        } else {
            classifyTab.clearSelection();
        }

        if (classSelected && !dropConfigured) {
            markingTab.setSelection(mapping);
            queueingTab.setSelection(mapping);
            policingTab.setSelection(mapping);
            shapingTab.setSelection(mapping);
            compressionHeaderIpTab.setSelection(mapping);
            randomDetectTab.setSelection(mapping);
            dynamicBufferLimitingTab.setSelection(mapping);
            unknownTab.setSelection(mapping);
        } else {
            markingTab.clearSelection();
            queueingTab.clearSelection();
            policingTab.clearSelection();
            shapingTab.clearSelection();
            compressionHeaderIpTab.clearSelection();
            randomDetectTab.clearSelection();
            dynamicBufferLimitingTab.clearSelection();
            unknownTab.clearSelection();
        }

        // Only IOS enables the check box; on other OS types it keeps its disabled state from
        // construction.
        if (osType == CiscoOsType.IOS) {
            dropCheck.setEnabled(classSelected);
        }
        for (int i = 0; i < detailTabbedPane.getTabCount(); i++) {
            detailTabbedPane.setEnabledAt(i, classSelected && !dropConfigured);
        }
        if (osType == CiscoOsType.NX_OS) {
            if (classSelected && (ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName()))) {
                detailTabbedPane.setEnabledAt(markingIndex, false);
                detailTabbedPane.setEnabledAt(policingIndex, false);
            } else if (classSelected && !(ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName()))) {
                detailTabbedPane.setEnabledAt(queueingIndex, false);
                detailTabbedPane.setEnabledAt(shapingIndex, false);
                detailTabbedPane.setEnabledAt(randomDetectIndex, false);
            }
            detailTabbedPane.setEnabledAt(compressionHeaderIpIndex, false);
            detailTabbedPane.setEnabledAt(dynamicBufferLimitingIndex, false);
        }
        // With drop configured, the classify tab is selected so that a tab holding stale content
        // for the mapping is not left showing.
        if (dropConfigured) {
            detailTabbedPane.setSelectedIndex(classifyIndex);
        }

        // The check box value is set under the counter, so this refresh is not mistaken for a user
        // click and does not send a ChangeDropOp.
        try {
            ++updatingFormCount;

            dropCheck.setSelected(classSelected && dropConfigured);
        } finally {
            --updatingFormCount;
        }
    }

    /**
     * Public so the dialog can place the same actions on its own toolbars; buttons share the
     * Action objects, so enable changes made here show everywhere.
     */
    public void populatePolicyTasks(JToolBar parentToolBar) {
        parentToolBar.add(SdfUiUtils.makeToolBarButton(addNewPolicyAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(copyPolicyAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(deletePolicyAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(nestPolicyAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(unnestPolicyAction));
    }

    public void populateMappedClassTasks(JToolBar parentToolBar) {
        parentToolBar.add(SdfUiUtils.makeToolBarButton(addClassAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(moveClassUpAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(moveClassDownAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(removeClassAction));
    }

    public void populateSnapshotTasks(JToolBar parentToolBar) {
        parentToolBar.add(SdfUiUtils.makeToolBarButton(savePolicySnapshotAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(loadPolicySnapshotAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(savePolicyToRoutersAction));
    }

    /**
     * Device snapshot buttons are not placed on any toolbar in this class; callers add them
     * through this method.
     */
    public void populateDeviceTasks(JToolBar parentToolBar) {
        parentToolBar.add(SdfUiUtils.makeToolBarButton(saveDeviceSnapshotAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(loadDeviceSnapshotAction));
    }

    /**
     * Binds a caller's button to the apply action and clears its text so only the action's icon
     * shows.
     */
    public void setApplyPolicyActionInTab(JButton button) {
        button.setAction(applyPolicyToInterfaceAction);
        button.setText(null);
    }

    public void setRemovePolicyActionInTab(JButton button) {
        button.setAction(removePolicyFromInterfaceAction);
        button.setText(null);
    }

    /**
     * Recomputes action states only when the flag really changes; the selection and detail tabs
     * are not affected.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            updateActionEnableState();
        }
    }

    /**
     * Derives every action's enabled state from active, the selection depth, the move flags, the
     * license flag and isValidConfig. On NX-OS, the policies named "default-in-policy" and
     * "default-out-policy" are locked against delete, nest and class add, remove and move.
     * "class-default" can never be removed. For example, an active IOS selection of ("P",
     * "class-default") enables add class but not remove class.
     */
    private void updateActionEnableState() {
        PolicyClassSelection selection = selectionContext.getSelection();

        boolean parentSpecific = selection != null && selection.isParentPolicySpecific();
        boolean classSpecific = selection != null && selection.isClassSpecific();
        boolean childSpecific = selection != null && selection.isChildPolicySpecific();
        boolean isDefaultInPolicy = selection != null && "default-in-policy".equals(selection.getParentPolicyName()) && osType == CiscoOsType.NX_OS;
        boolean isDefaultOutPolicy = selection != null && "default-out-policy".equals(selection.getParentPolicyName()) && osType == CiscoOsType.NX_OS;
        boolean isDefaultQueuingPolicy = isDefaultInPolicy || isDefaultOutPolicy;
        addNewPolicyAction.setEnabled(active);
        copyPolicyAction.setEnabled(active && parentSpecific);
        deletePolicyAction.setEnabled(active && parentSpecific && !isDefaultQueuingPolicy);
        nestPolicyAction.setEnabled(active && !isDefaultQueuingPolicy);
        unnestPolicyAction.setEnabled(active && childSpecific);
        addClassAction.setEnabled(active && !isDefaultQueuingPolicy);
        // classSpecific is checked first, so selection is non-null when getClassName is called.
        removeClassAction.setEnabled(active &&
            classSpecific &&
            !selection.getClassName().equals("class-default") && !isDefaultQueuingPolicy);
        moveClassUpAction.setEnabled(active && classSpecific && canMoveClassUp && !isDefaultQueuingPolicy);
        moveClassDownAction.setEnabled(active && classSpecific && canMoveClassDown && !isDefaultQueuingPolicy);

        savePolicySnapshotAction.setEnabled(active && parentSpecific && qosConfigurationEnabled);
        loadPolicySnapshotAction.setEnabled(active && qosConfigurationEnabled);
        savePolicyToRoutersAction.setEnabled(active && parentSpecific && qosConfigurationEnabled);
        editPolicyBandwidthAction.setEnabled(active && parentSpecific);

        // Device snapshots cover the whole model, so they do not depend on the selection or on
        // active.
        loadDeviceSnapshotAction.setEnabled(isValidConfig && qosConfigurationEnabled);
        saveDeviceSnapshotAction.setEnabled(isValidConfig && qosConfigurationEnabled);
    }

    /**
     * Package-private access to the classify tab's edit button, for the surrounding dialog.
     */
    JButton getClassifyEditButton() {
        return classifyTab.getEditButton();
    }

    /**
     * Defers the select to a later turn of the event thread, after the current event, including
     * the editor's change notification, has finished, so the select sees the model and views as
     * they are after the change. shouldSelect is applied at that later time.
     */
    private void selectLater(final PolicyClassSelection selection) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                selectionContext.select(selection);
            }
        });
    }

    /**
     * Reports whether any mapping of the policy has unknown features, or a shaping or queueing
     * that contains unknown elements; such policies cannot have their classes reordered.
     */
    private boolean hasMappingWithFeatureWithUnknown(String policyName) {
        ConfigModel model = editor.getConfigModel();
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
            List<UnknownFeature> unknownFeatures = model.getUnknownFeatures(mapping);
            Shaping shaping = model.getShaping(mapping);
            for (Queueing q : model.getQueueings(mapping)) {
                if (!unknownFeatures.isEmpty() || ((shaping != null) && shaping.isHasUnknownElement()) || ((q != null) && q.isHasUnknownElement())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the two move flags from the selected class's index among its policy's mappings, then
     * refreshes the actions. With mappings [A, B, C, class-default]: A (0) can move down but not
     * up; B (1) both ways; C (2) up only, since 2 < 4 - 2 is false; class-default neither.
     * Non-class selections and policies with unknown elements clear both flags.
     */
    private void updateMoveClassUpDownButtons() {
        PolicyClassSelection selection = selectionContext.getSelection();
        if (selection != null
            && selection.isClassSpecific()
            && !hasMappingWithFeatureWithUnknown(selection.getParentPolicyName())) {
            ConfigModel model = editor.getConfigModel();
            Mapping mapping = new Mapping(selection.getParentPolicyName(), selection.getClassName());
            int mappingIndex = model.indexOfMapping(mapping);
            int mappingCount = model.getMappingCountForPolicy(selection.getParentPolicyName());
            canMoveClassUp = mappingIndex > 0 && !mapping.getClassName().equals("class-default");
            canMoveClassDown = mappingIndex < mappingCount - 2;
        } else {
            canMoveClassUp = false;
            canMoveClassDown = false;
        }
        updateActionEnableState();
    }

    /**
     * Immutable value naming a policy, optionally one of its classes, and optionally a child
     * policy nested under that class. The parent must be non-null, and a child requires a class.
     * For every valid instance exactly one of isParentPolicySpecific, isClassSpecific and
     * isChildPolicySpecific is true.
     */
    private static class PolicyClassSelection {

        private final String parentPolicyName;
        private final String className;
        private final String childPolicyName;

        public PolicyClassSelection(String parentPolicyName) {
            this(parentPolicyName, null, null);
        }

        public PolicyClassSelection(String parentPolicyName, String className) {
            this(parentPolicyName, className, null);
        }

        public PolicyClassSelection(String parentPolicyName, String className, String childPolicyName) {
            if (parentPolicyName == null) {
                throw new IllegalArgumentException("parentPolicyName is null");
            }
            if (className == null && childPolicyName != null) {
                throw new IllegalArgumentException("className is null but childPolicyName isn't");
            }

            this.parentPolicyName = parentPolicyName;
            this.className = className;
            this.childPolicyName = childPolicyName;
        }

        public String getParentPolicyName() {
            return parentPolicyName;
        }

        public String getClassName() {
            return className;
        }

        public String getChildPolicyName() {
            return childPolicyName;
        }

        /**
         * The innermost named policy: the child when one is set, otherwise the parent. The class
         * table, copy, apply, remove-from-interface and snapshot actions all work on this policy.
         */
        public String getSelectedPolicyName() {
            return childPolicyName != null ? childPolicyName : parentPolicyName;
        }

        public boolean isParentPolicySpecific() {
            return className == null;
        }

        public boolean isClassSpecific() {
            return className != null && childPolicyName == null;
        }

        public boolean isChildPolicySpecific() {
            return childPolicyName != null;
        }

        @Override
        public String toString() {
            return "PolicyClassSelection[parentPolicyName=" + parentPolicyName + ",className=" + className + ",childPolicyName=" + childPolicyName + "]";
        }

        /**
         * Value equality over all three names, with nulls matching nulls. The XOR hash gives equal
         * codes to the same names in swapped roles; that only causes collisions, not wrong
         * equality.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PolicyClassSelection)) {
                return false;
            }
            PolicyClassSelection pcs = (PolicyClassSelection) o;
            return Objects.equals(parentPolicyName, pcs.parentPolicyName)
                && Objects.equals(className, pcs.className)
                && Objects.equals(childPolicyName, pcs.childPolicyName);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(parentPolicyName)
                ^ Objects.hashCode(className)
                ^ Objects.hashCode(childPolicyName);
        }
    }

    /**
     * Selection holder that accepts only selections naming elements present in the model, and
     * moves the selection after edits. Each reaction is deferred through selectLater, so
     * getSelection inside the listener still returns the selection from before the change.
     */
    private class PolicyClassSelectionContext extends BasicSelectionContext<PolicyClassSelection> {

        private final ConfigEditor editor;

        public PolicyClassSelectionContext(ConfigEditor editor) {
            if (editor == null) {
                throw new IllegalArgumentException("editor is null");
            }
            this.editor = editor;

            editor.addConfigChangeListener(new ConfigChangeListener() {

                @Override
                public void configChanged(ConfigChangeEvent e) {
                    ChangeOp change = e.getChange();
                    // Selects whatever the change created: a new policy, a newly added or inserted
                    // class other than class-default, or a new nesting with its child policy.
                    if (change instanceof AddPolicyOp) {
                        String policyName = ((AddPolicyOp) change).getPolicy().getName();
                        selectLater(new PolicyClassSelection(policyName));
                    } else if (change instanceof AddMappingOp) {
                        Mapping mapping = ((AddMappingOp) change).getMapping();
                        if (!mapping.getClassName().equals("class-default")) {
                            selectLater(new PolicyClassSelection(
                                mapping.getPolicyName(),
                                mapping.getClassName()));
                        }
                    } else if (change instanceof InsertMappingOp) {
                        Mapping mapping = ((InsertMappingOp) change).getMapping();
                        if (!mapping.getClassName().equals("class-default")) {
                            selectLater(new PolicyClassSelection(
                                mapping.getPolicyName(),
                                mapping.getClassName()));
                        }
                    } else if (change instanceof AddNestingOp) {
                        Nesting nesting = ((AddNestingOp) change).getNesting();
                        selectLater(new PolicyClassSelection(
                            nesting.getParentPolicyName(),
                            nesting.getClassName(),
                            nesting.getChildPolicyName()));
                    }

                    // The remaining cases fix a selection that the change would leave stale: a
                    // removed or renamed policy, class or nesting that the current selection
                    // names.
                    PolicyClassSelection selection = getSelection();
                    if (selection != null) {
                        if (change instanceof RemovePolicyOp) {
                            String policyName = ((RemovePolicyOp) change).getPolicyName();
                            // Removing the selected parent clears the selection; removing a policy
                            // used as the selected child falls back to the class under the parent.
                            if (policyName.equals(selection.getParentPolicyName())) {
                                selectLater(null);
                            } else if (policyName.equals(selection.getChildPolicyName())) {
                                selectLater(new PolicyClassSelection(
                                    selection.getParentPolicyName(),
                                    selection.getClassName()));
                            }
                        } else if (change instanceof RemoveMappingOp) {
                            RemoveMappingOp op = (RemoveMappingOp) change;
                            Mapping mapping = op.getMapping();
                            String policyName = mapping.getPolicyName();
                            String className = mapping.getClassName();
                            if (policyName.equals(selection.getParentPolicyName())
                                && className.equals(selection.getClassName())) {
                                // Picks the class that followed the removed one in the old model,
                                // or the last one if the removed class was last. For old mappings
                                // [A, B, class-default] and removed B (index 1), index 2 selects
                                // class-default. A policy with only one old mapping gets a null
                                // class name, which selects the policy alone.
                                String nextClassName = null;
                                List<Mapping> oldMappings = e.getOldModel()
                                    .getMappingsForPolicy(policyName);
                                if (oldMappings.size() > 1) {
                                    int index = oldMappings.indexOf(mapping) + 1;
                                    index = Math.min(oldMappings.size() - 1, index);
                                    nextClassName = oldMappings.get(index).getClassName();
                                }
                                selectLater(new PolicyClassSelection(
                                    selection.getParentPolicyName(),
                                    nextClassName));
                            }
                        } else if (change instanceof RemoveNestingOp) {
                            RemoveNestingOp op = (RemoveNestingOp) change;
                            String parentPolicyName = op.getNesting().getParentPolicyName();
                            String className = op.getNesting().getClassName();
                            String childPolicyName = op.getNesting().getChildPolicyName();
                            if (parentPolicyName.equals(selection.getParentPolicyName())
                                && className.equals(selection.getClassName())
                                && childPolicyName.equals(selection.getChildPolicyName())) {
                                selectLater(new PolicyClassSelection(
                                    selection.getParentPolicyName(),
                                    selection.getClassName()));
                            }
                        } else if (change instanceof RenamePolicyOp) {
                            RenamePolicyOp op = (RenamePolicyOp) change;
                            String oldName = op.getOldName();
                            String newName = op.getNewName();
                            if (oldName.equals(selection.getParentPolicyName())) {
                                selectLater(new PolicyClassSelection(
                                    newName,
                                    selection.getClassName(),
                                    selection.getChildPolicyName()));
                            } else if (oldName.equals(selection.getChildPolicyName())) {
                                selectLater(new PolicyClassSelection(
                                    selection.getParentPolicyName(),
                                    selection.getClassName(),
                                    newName));
                            }
                        } else if (change instanceof RenameClassOp) {
                            RenameClassOp op = (RenameClassOp) change;
                            String oldName = op.getOldName();
                            String newName = op.getNewName();
                            if (oldName.equals(selection.getClassName())) {
                                selectLater(new PolicyClassSelection(
                                    selection.getParentPolicyName(),
                                    newName,
                                    selection.getChildPolicyName()));
                            }
                        }
                    }

                }
            });
        }

        /**
         * Null is always accepted, which clears the selection. Otherwise the parent policy must
         * exist; a class also needs an existing class and mapping under the parent; a child also
         * needs a class, an existing child policy and the exact nesting. For example, ("P", "C",
         * "Q") is rejected if Q exists but is not nested under P's class C.
         */
        @Override
        protected boolean shouldSelect(PolicyClassSelection selection) {
            if (selection == null) {
                return true;
            }

            ConfigModel model = editor.getConfigModel();
            String parentPolicyName = selection.getParentPolicyName();
            String className = selection.getClassName();
            String childPolicyName = selection.getChildPolicyName();

            return parentPolicyName != null
                && model.hasPolicy(parentPolicyName)
                && (className == null
                || (model.hasClass(className)
                && model.hasMapping(new Mapping(parentPolicyName, className))))
                && (childPolicyName == null
                || (className != null
                && model.hasPolicy(childPolicyName)
                && model.hasNesting(new Nesting(parentPolicyName, className, childPolicyName))));
        }
    }

    /**
     * Pushes each accepted selection into the views: tree path, table contents and row, column
     * sizes, detail tabs, move flags, action states and finally the dialog's class tab.
     * updateMoveClassUpDownButtons must run before the last updateActionEnableState reads the move
     * flags, and it also refreshes the actions itself.
     */
    private class PolicyClassSelectionListener implements SelectionListener<PolicyClassSelection> {

        @Override
        public void selectionChanged(SelectionEvent<PolicyClassSelection> event) {
            PolicyClassSelection selection = event.getNewSelection();
            PolicyClassSelection oldSelection = event.getOldSelection();
            if (selection != null) {
                TreePath path = getTreePathForSelection(selection);
                policyTree.expandPath(path);
                policyTree.setSelectionPath(path);
                policyTree.scrollPathToVisible(path);

                // The table shows the innermost policy's classes, so a nested child selection
                // lists the child policy's mappings.
                classTableModel.setPolicyName(selection.getSelectedPolicyName());
                if (selection.isClassSpecific()) {
                    int row = classTableModel.getRowForClass(selection.getClassName());
                    classTable.getSelectionModel().setSelectionInterval(row, row);
                    classTable.scrollRowToVisible(row);
                } else {
                    classTable.getSelectionModel().clearSelection();
                }

                // Columns are resized only when the shown policy changes, so moving between
                // classes of one policy keeps the user's column widths.
                if (oldSelection == null || !Objects.equals(
                    selection.getSelectedPolicyName(),
                    oldSelection.getSelectedPolicyName())) {
                    TableUtils.autoResizeAllColumns(classTable);
                }
            } else {
                policyTree.clearSelection();
                classTableModel.setPolicyName(null);
            }

            updateDetailEnableState();
            updateMoveClassUpDownButtons();
            updateActionEnableState();
            // Passes the class name, or null for a policy-only or empty selection, so the dialog's
            // class tab follows this tab.
            dialog.selectClassTabClass(selection != null ? selection.getClassName() : null);
        }
    }

    /**
     * Reacts to edits that change this tab's derived state without changing the selection.
     * Unknown-feature changes can block or allow reordering, so the move flags are recomputed. A
     * drop change on the selected mapping, from any source, updates the check box and detail tabs
     * under the counter so no second ChangeDropOp is sent. Every change ends by refreshing
     * isValidConfig and action states.
     */
    private class EditorListener implements ConfigChangeListener {

        @Override
        public void configChanged(ConfigChangeEvent e) {
            ChangeOp change = e.getChange();
            if (change instanceof AddUnknownFeatureOp || change instanceof RemoveUnknownFeatureOp) {
                updateMoveClassUpDownButtons();
            } else if (change instanceof ChangeDropOp) {
                ChangeDropOp op = (ChangeDropOp) change;
                PolicyClassSelection selection = selectionContext.getSelection();
                if (selection.isClassSpecific()) {
                    Mapping mapping = new Mapping(selection.getParentPolicyName(), selection.getClassName());
                    if (mapping.equals(op.getMapping())) {
                        try {
                            ++updatingFormCount;
                            dropCheck.setSelected(op.getDrop() != null);
                            updateDetailEnableState();
                        } finally {
                            --updatingFormCount;
                        }
                    }
                }
            }
            isValidConfig = editor.isValidConfig();
            updateActionEnableState();
        }
    }

    /**
     * Builds every action as an ActionBean with a name, tooltip, icon and listener. Most listeners
     * read the current selection when fired, so an action bound in several menus always acts on
     * the same selection.
     */
    private void createActions() {
        addNewPolicyAction = new ActionBean()
            .setName("Add Policy...")
            .setShortDescription("Add Policy...")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_add.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // IOS policies get only a name and an empty description; NX-OS policies also
                    // carry a type. Other OS types throw IllegalArgumentException, which is not
                    // caught here. The context's listener then selects the new policy.
                    try {
                        if (osType == CiscoOsType.IOS) {
                            String policyName = getNewPolicyName();
                            if (policyName != null) {
                                editor.performChange(OP_FACTORY.makeAddPolicyOp(policyName, ""));
                            }
                        } else if (osType == CiscoOsType.NX_OS) {
                            Policy policy = getNewPolicy();
                            if (policy != null) {
                                editor.performChange(OP_FACTORY.makeAddPolicyOp(policy));
                            }
                        } else {
                            throw new IllegalArgumentException("Unsupported OS type: " + osType);
                        }
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to add policy", ice);
                    }
                }
            });

        // Deletes only when a policy alone is selected. A confirmation is shown only when the
        // policy is applied as a service policy and the "deletePolicy" preference is on; any
        // answer but yes keeps it. A failed removal shows the message of the last throwable in the
        // cause chain, even when that message is null.
        deletePolicyAction = new ActionBean()
            .setName("Delete Policy...")
            .setShortDescription("Delete Policy...")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_delete.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        PolicyClassSelection selection = selectionContext.getSelection();
                        if (selection != null && selection.isParentPolicySpecific()) {
                            boolean remove = true;
                            String policyName = selection.getParentPolicyName();

                            if (editor.getConfigModel().isPolicyServicePolicy(policyName)) {
                                if (preferences.getConfirmDlgPreference("deletePolicy")) {
                                    String message = "Deleting this policy will also remove it from all interfaces it has been applied to.  Are you sure you want to continue?";
                                    int response = SDFConfirmDialog.showSDFConfirmationDialog(preferences, UiUtils.getParentWindow(PolicyTab.this), "deletePolicy", message, "Confirm Delete Policy");
                                    if (response != JOptionPane.YES_OPTION) {
                                        remove = false;
                                    }
                                }
                            }
                            if (remove) {
                                editor.performChange(new RemovePolicyOp(policyName));
                            }
                        }
                    } catch (InvalidChangeException ice) {
                        Throwable t = ice;
                        while (t.getCause() != null) {
                            t = t.getCause();
                        }
                        JOptionPane.showMessageDialog(
                            PolicyTab.this,
                            t.getMessage(),
                            "Failed to delete policy",
                            JOptionPane.ERROR_MESSAGE);
                        LOGGER.error("failed to delete policy", ice);
                    }
                }
            });

        // Passes the innermost selected policy, or an empty string when nothing is selected, as
        // the default source for the copy dialog.
        copyPolicyAction = new ActionBean()
            .setName("Copy Policy...")
            .setShortDescription("Copy Policy...")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_copy.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    String selectedPolicyName = selection != null ? selection.getSelectedPolicyName() : "";
                    CopyPolicyDialog.showDialog(
                        dialog,
                        "Copy Policy",
                        editor,
                        selectedPolicyName);
                }
            });

        // Acts only on a nested child selection, removing that exact parent, class and child
        // nesting; the context listener then selects the class.
        unnestPolicyAction = new ActionBean()
            .setName("Remove Hierarchical Policy...")
            .setShortDescription("Remove Hierarchical Policy...")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_hierarchical_remove.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        PolicyClassSelection selection = selectionContext.getSelection();
                        if (selection != null && selection.isChildPolicySpecific()) {
                            editor.performChange(OP_FACTORY.makeRemoveNestingOp(
                                selection.getParentPolicyName(),
                                selection.getClassName(),
                                selection.getChildPolicyName()));
                        }
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to remove nesting", ice);
                    }
                }
            });

        // Opens a non-modal bandwidth editor for the selected policy, sized 800 by 680 and
        // centred. This action is not placed on any menu or toolbar here, though its enabled state
        // is kept.
        editPolicyBandwidthAction = new ActionBean()
            .setName("Edit Policy Bandwidth")
            .setShortDescription("Edit Policy Bandwidth")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/edit.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    if (selection != null && selection.isParentPolicySpecific()) {
                        String policyName = selection.getParentPolicyName();
                        JDialog dialog = new JDialog(PolicyTab.this.dialog, "Edit Output Bandwidth for Policy " + policyName, false);
                        dialog.setContentPane(new BandwidthPanel(editor, policyName, PolicyTab.this.dialog.getClientServices()));
                        dialog.setSize(800, 680);
                        dialog.setResizable(true);
                        UiUtils.centerWindow(dialog);
                        dialog.setVisible(true);
                    }
                }
            });

        // Adds to the child policy when a nested child is selected, otherwise to the parent. The
        // dialog gets an insertion index only when a class of the target policy itself is
        // selected: with (P, B) where B sits at index 1, new classes go in at 2. For a child or
        // policy-only selection it gets null.
        addClassAction = new ActionBean()
            .setName("Add Class to Policy")
            .setShortDescription("Add Class to Policy")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_addtopolicy.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    if (selection != null) {
                        String policyName = selection.isChildPolicySpecific()
                            ? selection.getChildPolicyName()
                            : selection.getParentPolicyName();
                        Integer insertionIndex = null;
                        String className = selection.getClassName();
                        if (className != null && policyName.equals(selection.getParentPolicyName())) {
                            Mapping mapping = new Mapping(policyName, className);
                            insertionIndex = editor.getConfigModel().indexOfMapping(mapping) + 1;
                        }
                        AddClassToPolicyDialog.showDialog(
                            dialog,
                            "Add Class to Policy",
                            editor,
                            policyName,
                            insertionIndex);
                    }
                }
            });

        // Removes the selected class from its parent policy; the action is enabled only for class
        // selections, so the selection is non-null here. The context listener picks the next class
        // afterwards.
        removeClassAction = new ActionBean()
            .setName("Remove Class from Policy")
            .setShortDescription("Remove Class from Policy")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_removefrompolicy.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        PolicyClassSelection selection = selectionContext.getSelection();
                        editor.performChange(OP_FACTORY.makeRemoveMappingOp(
                            selection.getParentPolicyName(),
                            selection.getClassName()));
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to remove class from policy", ice);
                    }
                }
            });

        // Moves the mapping one place earlier: B at index 1 gets target index 0. The selection is
        // re-applied later so the moved class stays selected after the table is rebuilt.
        // Enablement through canMoveClassUp keeps the index from reaching -1.
        moveClassUpAction = new ActionBean()
            .setName("Move Class Up")
            .setShortDescription("Move Class Up")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_moveup.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ConfigModel model = editor.getConfigModel();
                        PolicyClassSelection selection = selectionContext.getSelection();
                        Mapping mapping = new Mapping(selection.getParentPolicyName(), selection.getClassName());
                        int index = model.indexOfMapping(mapping) - 1;
                        editor.performChange(OP_FACTORY.makeMoveMappingOp(index, mapping));
                        selectLater(selection);
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to move class up within policy", ice);
                    }
                }
            });

        // Moves the mapping one place later: B at index 1 gets target index 2. canMoveClassDown
        // keeps the mapping before the last entry from moving past it.
        moveClassDownAction = new ActionBean()
            .setName("Move Class Down")
            .setShortDescription("Move Class Down")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_movedown.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ConfigModel model = editor.getConfigModel();
                        PolicyClassSelection selection = selectionContext.getSelection();
                        Mapping mapping = new Mapping(selection.getParentPolicyName(), selection.getClassName());
                        int index = model.indexOfMapping(mapping) + 1;
                        editor.performChange(OP_FACTORY.makeMoveMappingOp(index, mapping));
                        selectLater(selection);
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to move class down within policy", ice);
                    }
                }
            });

        // Opens the nesting dialog prefilled with the selected parent and class, either of which
        // may be null; the child argument is null so the dialog lets the user choose it.
        nestPolicyAction = new ActionBean()
            .setName("Create Hierarchical Policy")
            .setShortDescription("Create Hierarchical Policy")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_hierarchical_add.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String parentPolicyName = null;
                    String className = null;
                    PolicyClassSelection selection = selectionContext.getSelection();
                    if (selection != null) {
                        parentPolicyName = selection.getParentPolicyName();
                        className = selection.getClassName();
                    }
                    AddHierarchicalPolicyDlg.showDialog(
                        dialog,
                        "Create Hierarchical Policy",
                        editor,
                        parentPolicyName,
                        className,
                        null);
                }
            });

        // Offers interfaces present both in the model and in the caller's selection. A model with
        // no policies or no such interfaces gets an information message instead of the dialog. The
        // innermost selected policy, or an empty string, is passed as the dialog's default.
        applyPolicyToInterfaceAction = new ActionBean()
            .setName("Apply Policy to Interface...")
            .setShortDescription("Apply Policy to Interface...")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_toInterface_apply.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ConfigModel model = editor.getConfigModel();
                    List<String> availableInterfaceNames = new ArrayList<>(CollectionUtils.orderedSetIntersection(
                        model.getInterfaceNames(),
                        selectedInterfaceNames));
                    if (model.getPolicyNames().size() < 1) {
                        JOptionPane.showMessageDialog(
                            dialog,
                            "There is no existing policy.");

                    } else if (availableInterfaceNames.isEmpty()) {
                        JOptionPane.showMessageDialog(
                            dialog,
                            "There are no managed interfaces on this device.");
                    } else {
                        PolicyClassSelection selection = selectionContext.getSelection();
                        String selectedPolicyName = selection != null ? selection.getSelectedPolicyName() : "";
                        ApplyPolicyDlg.showDialog(
                            preferences,
                            dialog,
                            "Apply Policy to Interfaces",
                            editor,
                            selectedPolicyName,
                            availableInterfaceNames);
                    }
                }
            });

        removePolicyFromInterfaceAction = new ActionBean()
            .setName("Remove Policy from Interface...")
            .setShortDescription("Remove Policy from Interface...")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_toInterface_remove.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    // Unlike the other actions, an empty selection passes null rather than an
                    // empty string as the policy name.
                    String selectedPolicyName = selection != null ? selection.getSelectedPolicyName() : null;
                    UnapplyPolicyDlg.showDialog(
                        dialog,
                        "Remove Policy from Interfaces",
                        editor,
                        selectedPolicyName);
                }
            });

        // Saves only the innermost selected policy's PolicyModel; an empty name means nothing is
        // selected and shows an information message instead. A cancelled file prompt does nothing,
        // and write errors are logged and reported.
        savePolicySnapshotAction = new ActionBean()
            .setName("Save QoS Policy File")
            .setShortDescription("Save QoS Policy File")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_save.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    String selectedPolicyName = selection != null ? selection.getSelectedPolicyName() : "";
                    ConfigModel model = editor.getConfigModel();

                    if (!selectedPolicyName.isEmpty()) {
                        File file = ClientDialogs.promptSavePolicySnapshot(preferences, dialog);
                        if (file != null) {
                            try {
                                ConfigModelPersistence.writePolicyModel(file, model.getPolicyModel(selectedPolicyName));
                            } catch (IOException ioe) {
                                JOptionPane.showMessageDialog(dialog, "Error in saving file");
                                LOGGER.error("failed to save policy file", ioe);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(
                            dialog,
                            "There is no selected policy.",
                            "Save QoS Policy File",
                            JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            });

        // Loads a policy file into the current device. The policy is merged into the model with
        // addPolicyToConfigModel, which records conflict resolutions, and each one is logged at
        // debug level. applySnapshot then builds the replacement model, which is installed only if
        // applying is still wanted. The file name becomes the dialog's snapshot name and title
        // suffix. Version, I/O, compatibility and runtime errors each map to their own message.
        loadPolicySnapshotAction = new ActionBean()
            .setName("Load QoS Policy File")
            .setShortDescription("Load QoS Policy File")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_load.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    File file = ClientDialogs.promptLoadPolicySnapshot(preferences, dialog);
                    if (file != null) {
                        if (file.exists()) {
                            String snapshotName = file.getName();
                            try {
                                List<PolicyConflictResolution> resolutions = new ArrayList<>();
                                PolicyModel policyModel = ConfigModelPersistence.readPolicyModel(file).getEntity();
                                ConfigModel snapshotModel = ConfigModelUtils.addPolicyToConfigModel(
                                    editor.getConfigModel(),
                                    policyModel,
                                    resolutions);
                                for (PolicyConflictResolution resolution : resolutions) {
                                    LOGGER.printf(Level.DEBUG,
                                        "conflict resolution: %s (%s); %s -> %s",
                                        resolution.getType(),
                                        resolution.getCauseMessage(),
                                        resolution.getSourceEntity(),
                                        resolution.getTargetEntityPre());
                                }
                                // The merged form of the loaded policy, read from the merged
                                // model, so the preview tree shows settings after conflict
                                // resolution.
                                PolicyModel resultPolicyModel = snapshotModel.getPolicyModel(policyModel.getPolicyName());
                                ConfigModel newModel = ConfigUtils.applySnapshot(editor.getConfigModel(), snapshotModel);
                                boolean apply = true;
                                // Without conflicts the policy is applied straight away. With
                                // conflicts, the user is asked only if the "loadPolicy"
                                // confirmation preference is on; if it is off, the policy is
                                // applied without asking.
                                if (!resolutions.isEmpty() && preferences.getConfirmDlgPreference("loadPolicy")) {
                                    JLabel message = new JLabel(
                                        "<html>Conflicts were encountered when loading the QoS policy file.<br>"
                                            + "The policy is shown below, with conflicting settings highlighted<br>"
                                            + "in red.  Do you want to continue?</html>");
                                    // The full conflict text is built before the prompt and shown
                                    // in a modal text dialog only when the link label is clicked.
                                    String detailsString = ConfigModelUtils.getPolicyConflictResolutionsDisplayString(
                                        editor.getConfigModel(),
                                        resolutions);
                                    JLabel detailsLink = new JLabel("View all conflicts");
                                    detailsLink.setForeground(Color.BLUE);
                                    detailsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    Map<AttributedCharacterIterator.Attribute, Object> linkAttributes = new HashMap<>();
                                    linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                                    detailsLink.setFont(detailsLink.getFont().deriveFont(linkAttributes));
                                    detailsLink.addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            SdfUiUtils.showModalTextDialog(UiUtils.getParentWindow(PolicyTab.this), "Conflicts", detailsString);
                                        }
                                    });
                                    // Uses the policy wizard's tree model, a different class
                                    // sharing the simple name PolicyTreeModel, hence the full
                                    // name; it is given the resolutions to mark conflicting
                                    // settings, and expandAll opens every node.
                                    JTree detailsTree = new JTree(new com.melritix.lanet.client.ui.wizard.policy.template.PolicyTreeModel(resultPolicyModel, resolutions));
                                    detailsTree.setCellRenderer(com.melritix.lanet.client.ui.wizard.policy.template.PolicyTreeModel.getRenderer());
                                    detailsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
                                    SdfUiUtils.expandAll(detailsTree);
                                    JScrollPane detailsPane = new JScrollPane(
                                        detailsTree,
                                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                                    detailsPane.setPreferredSize(new Dimension(400, 200));
                                    JPanel messagePanel = new JPanel(new MigLayout());
                                    messagePanel.add(message, "wrap");
                                    messagePanel.add(detailsPane, "wrap");
                                    messagePanel.add(detailsLink, "wrap");
                                    int response = SDFConfirmDialog.showSDFConfirmationDialog(preferences, UiUtils.getParentWindow(PolicyTab.this), "loadPolicy", messagePanel, "Load QoS Policy File");
                                    apply = response == JOptionPane.YES_OPTION;
                                }
                                if (apply) {
                                    // The whole editor model is replaced at once; the snapshot
                                    // name and title change only on this path.
                                    editor.setConfigModel(newModel);
                                    PolicyTab.this.dialog.setSnapshotName(snapshotName);
                                    PolicyTab.this.dialog.setTitle(PolicyTab.this.dialog.getConfigTitle() + " - " + snapshotName);
                                }
                            } catch (UnsupportedVersionException uve) {
                                JOptionPane.showMessageDialog(
                                    dialog,
                                    "The file format for the selected policy file is not supported by this version of the application.");
                                LOGGER.info("failed to load policy info", uve);
                            } catch (IOException ioe) {
                                JOptionPane.showMessageDialog(dialog, "Invalid QoS policy file.");
                                LOGGER.info("failed to load policy info", ioe);
                            } catch (IncompatibleConfigException ice) {
                                JOptionPane.showMessageDialog(
                                    dialog,
                                    "Incompatible policy file.",
                                    "Load QoS Policy File",
                                    JOptionPane.ERROR_MESSAGE);
                                LOGGER.info("incompatible policy file", ice);
                            } catch (RuntimeException re) {
                                JOptionPane.showMessageDialog(
                                    dialog,
                                    "Could not load the policy file.\n"
                                        + ConfigModelUtils.getErrorMessage(re));
                                LOGGER.error("failed to load policy file", re);
                            }
                        } else {
                            JOptionPane.showMessageDialog(dialog, "File does not exist.");
                        }
                    }
                }
            });

        // Lists target devices from the config manager: the user must have configure access, the
        // device must not be monitor-only and must not be the device being edited, and devices
        // without DeviceInfo are skipped. The local deviceInfo declared inside the loop shadows
        // the field only after the filter has read the field.
        savePolicyToRoutersAction = new ActionBean()
            .setName("Copy Policy to Devices")
            .setShortDescription("Copy Policy to Devices")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_sendtodevices.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PolicyClassSelection selection = selectionContext.getSelection();
                    String selectedPolicyName = selection != null ? selection.getSelectedPolicyName() : "";
                    ConfigModel model = editor.getConfigModel();
                    SdfConfigManager configManager = services.getSdfConfigManager();
                    List<DeviceSerial> serials = configManager.getDeviceSerials();
                    List<DeviceInfo> devices = new ArrayList<>(serials.size());
                    UserDeviceAccess deviceAccess = services.getCurrentUserManager().getDeviceAccess();
                    for (DeviceSerial serial : serials) {
                        if (deviceAccess.hasConfigureAccess(serial) &&
                            !configManager.isMonitorOnlyDevice(serial) &&
                            (deviceInfo == null || !serial.equals(deviceInfo.getSerial()))) {
                            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                            if (deviceInfo != null) {
                                devices.add(deviceInfo);
                            }
                        }
                    }
                    SavePolicyToRoutersDlg.showDialog(
                        dialog,
                        "Copy Policy to Devices",
                        model,
                        selectedPolicyName,
                        devices,
                        services,
                        true);
                }
            });

        // Saves the whole current model as a device snapshot file, after the user chooses the
        // file; a cancelled prompt does nothing.
        saveDeviceSnapshotAction = new ActionBean()
            .setName("Save QoS Device Snapshot")
            .setShortDescription("Save QoS Device Snapshot")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/snapshot_save.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (deviceInfo != null) {
                        ConfigModel model = editor.getConfigModel();

                        File file = ClientDialogs.promptSaveRouterSnapshot(preferences, dialog, deviceInfo);
                        if (file != null) {
                            try {
                                ConfigModelPersistence.writeConfigModel(file, model);
                            } catch (IOException ioe) {
                                JOptionPane.showMessageDialog(UiUtils.getParentWindow(PolicyTab.this), "Error in saving file");
                                LOGGER.error("failed to save router snapshot", ioe);
                            }
                        }
                    }
                }
            });

        // Reads a full device snapshot, applies it to the current model through applySnapshot and
        // replaces the editor model, then records the file name as snapshot name and title suffix.
        // Unlike the policy load, no conflict check or confirmation is done. Read, version,
        // compatibility and runtime errors each show their own message.
        loadDeviceSnapshotAction = new ActionBean()
            .setName("Load QoS Device Snapshot")
            .setShortDescription("Load QoS Device Snapshot")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/snapshot_load.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (deviceInfo != null) {
                        File file = ClientDialogs.promptLoadRouterSnapshot(preferences, dialog, deviceInfo);
                        if (file != null) {
                            if (file.exists()) {
                                try {
                                    String snapshotName = file.getName();
                                    ConfigModel snapshotModel = ConfigModelPersistence.readConfigModel(file).getEntity();
                                    ConfigModel newModel = ConfigUtils.applySnapshot(editor.getConfigModel(), snapshotModel);
                                    editor.setConfigModel(newModel);
                                    dialog.setSnapshotName(snapshotName);
                                    dialog.setTitle(dialog.getConfigTitle() + " - " + snapshotName);
                                } catch (UnsupportedVersionException uve) {
                                    JOptionPane.showMessageDialog(
                                        dialog,
                                        "The file format for the selected device file is not supported by this version of the application.");
                                    LOGGER.info("failed to load device info", uve);
                                } catch (IOException ioe) {
                                    JOptionPane.showMessageDialog(dialog, "Invalid snapshot file.");
                                    LOGGER.info("failed to load router snapshot info", ioe);
                                } catch (IncompatibleConfigException ice) {
                                    JOptionPane.showMessageDialog(
                                        dialog,
                                        "Incompatible device snapshot.",
                                        "Load QoS Device Snapshot",
                                        JOptionPane.ERROR_MESSAGE);
                                    LOGGER.info("incompatible router snapshot", ice);
                                } catch (RuntimeException re) {
                                    JOptionPane.showMessageDialog(
                                        dialog,
                                        "Could not load the device snapshot.\n"
                                            + ConfigModelUtils.getErrorMessage(re));
                                    LOGGER.error("failed to load router snapshot", re);
                                }
                            } else {
                                JOptionPane.showMessageDialog(dialog, "File does not exist.");
                            }
                        }
                    }
                }
            });
    }
}
