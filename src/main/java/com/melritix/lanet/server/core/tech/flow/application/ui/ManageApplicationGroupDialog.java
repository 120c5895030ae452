/*
 * Lets a user browse and edit application groups and their application definitions in a tree, then
 * send the result to the application group properties service. The constructor copies the
 * service's properties into a working map. That map is shared with the tree model and an
 * ApplicationGroupController; toolbar actions and child add/edit dialogs go through that
 * controller, and the dialog itself never writes to the map. A tree selection listener drives
 * updateDialogBasedOnSelected, which records the selected group and definition nodes, fills the
 * read-only name, type and SLA panels, and enables the buttons that fit the node kind. OK and
 * Apply diff the working map against a fresh read from the service and submit add, remove and edit
 * operations in one performChanges call.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.tech.flow.application.ui.model.ApplicationGroupTree;
import com.melritix.lanet.server.core.tech.flow.application.ui.model.ApplicationGroupTreeNode;
import com.melritix.lanet.server.core.tech.flow.application.ui.renderer.ApplicationGroupTreeCellRenderer;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyAddOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyEditOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyRemoveOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.SlaWarningErrorValues;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ManageApplicationGroupDialog extends JDialog {

    private final JPanel rightPanel = new JPanel();
    private JTextField nameField;
    private JTextField typeField;
    private JButton removeGroup;
    private JButton removeDefinition;
    private JButton addDefinition;
    private JButton moveUp;
    private JButton moveDown;
    private JButton addGroup;
    private JButton editGroup;
    /**
     * Working copy of the group definitions keyed by group key, in the service's iteration order.
     * It is handed to the tree model and the controller, and compared against the service on OK or
     * Apply.
     */
    private Map<ApplicationGroupKey, ApplicationGroupDefinition> def;
    private JPanel slaDataPanel;
    /**
     * Tree node of the group the toolbar acts on. It is set when a group, or a definition under a
     * group, is selected, and cleared on a root or empty selection.
     */
    private DefaultMutableTreeNode selectedApplicationGroup;
    /**
     * Tree node of the definition last selected; Remove Definition passes it, together with
     * selectedApplicationGroup, to the controller.
     */
    private DefaultMutableTreeNode selectedApplicationDef;
    private ClientServices services;

    /**
     * Create the dialog.
     */
    public ManageApplicationGroupDialog(Window parent, ClientServices services) {
        // Document-modal, so the other windows of the parent's document are blocked while this
        // dialog is open.
        super(parent, "Manage Application Groups", Dialog.ModalityType.DOCUMENT_MODAL);
        setBounds(100, 100, 600, 800);
        // Copying into a new map means that adding or removing groups here does not touch the map
        // the service returned. calculateAndPerformChanges rereads the service to get its baseline
        // for the diff.
        def = new LinkedHashMap<ApplicationGroupKey, ApplicationGroupDefinition>(services.getApplicationGroupPropertiesService().getAllProperties());
        this.services = services;
        // init builds the tree from def, so the copy above must exist first.
        init();
    }

    private void init() {
        //Create the tree
        ApplicationGroupTree tree = new ApplicationGroupTree(new ApplicationGroupTreeNode(new DefaultMutableTreeNode("Application Groups"), def));
        initializeTreeState(tree);

        //Create the controller
        final ApplicationGroupController agc = new ApplicationGroupController(def, tree);

        Font titleFont = new Font("TitleFont", Font.BOLD, 12);
        getContentPane().setLayout(new MigLayout("", "[grow]", "[grow][]"));
        JPanel leftPanel = new JPanel();
        getContentPane().add(leftPanel, "cell 0 0,grow");
        leftPanel.setLayout(new MigLayout("", "[grow]", "[][grow]"));

        JPanel panel = new JPanel();

        FlowLayout flowLayout = (FlowLayout) panel.getLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        leftPanel.add(panel, "cell 0 0,grow");

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        panel.add(toolBar);

        addGroup = new JButton("Add Group");
        addGroup.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_add.png"));
        addGroup.setText("Add Group");
        addGroup.setFocusable(false);
        addGroup.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes null as the node, where Edit Group passes the selected group node; agc is
                // shared so the result reaches def and the tree.
                AddEditApplicationGroupDialog addApplicationGroupDialog = new AddEditApplicationGroupDialog(ManageApplicationGroupDialog.this, agc, null);
                addApplicationGroupDialog.setVisible(true);
            }
        });
        toolBar.add(addGroup);

        removeGroup = new JButton("Remove Group");
        removeGroup.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_remove.png"));
        removeGroup.setText("Remove Group");
        removeGroup.setFocusable(false);
        removeGroup.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The lead row is read before anything is removed, because removal shifts the rows
                // below it. selectNextNode then selects whatever now occupies that row: removing
                // the group at row 2 selects the node that was at row 3.
                int selectedRow = tree.getSelectionModel().getLeadSelectionRow();

                // Nodes are collected up front, while the selection rows still map to the nodes
                // the user picked.
                List<DefaultMutableTreeNode> multiSelectNodes = multiSelectNodes(tree);
                // The group from the last selection is removed first. Then each selected node
                // holding a group definition is removed; definition nodes in a mixed selection are
                // ignored here.
                if (selectedApplicationGroup != null) {
                    agc.removeApplicationGroup(selectedApplicationGroup);
                }

                for (DefaultMutableTreeNode node : multiSelectNodes) {
                    if (node.getUserObject() instanceof ApplicationGroupDefinition) {
                        agc.removeApplicationGroup(node);
                    }
                }
                // The next node is reselected whenever a row was selected before removal.
                if (selectedRow >= 0) {
                    selectNextNode(tree, selectedRow);
                }

            }
        });
        toolBar.add(removeGroup);

        editGroup = new JButton("Edit Group");
        editGroup.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_edit.png"));
        editGroup.setFocusable(false);
        editGroup.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing unless a group node is remembered; the button itself is enabled
                // only for a group selection.
                if (selectedApplicationGroup != null) {
                    AddEditApplicationGroupDialog addApplicationGroupDialog = new AddEditApplicationGroupDialog(ManageApplicationGroupDialog.this, agc, selectedApplicationGroup);
                    addApplicationGroupDialog.setVisible(true);
                }
            }
        });
        toolBar.add(editGroup);

        addDefinition = new JButton("Add Definition");
        addDefinition.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_add.png"));
        addDefinition.setFocusable(false);
        addDefinition.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // With a definition selected, selectedApplicationGroup is that definition's
                // parent, so the new definition goes into the group shown in the tree. The custom
                // application and port assignment managers come from services.
                AddApplicationDefinitionDialog addApplicationGroupDialog = new AddApplicationDefinitionDialog(ManageApplicationGroupDialog.this, agc, selectedApplicationGroup, services.getCustomApplicationsManager(), services.getPortAssignmentsManager());
                addApplicationGroupDialog.setVisible(true);
            }
        });
        toolBar.add(addDefinition);

        removeDefinition = new JButton("Remove Definition");
        removeDefinition.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_delete.png"));
        removeDefinition.setFocusable(false);
        removeDefinition.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedRow = tree.getSelectionModel().getLeadSelectionRow();

                List<DefaultMutableTreeNode> multiSelectNodes = multiSelectNodes(tree);
                if (selectedApplicationDef != null) {
                    // Removes the definition from the last selection, paired with the group
                    // recorded alongside it.
                    agc.removeDefinition(selectedApplicationGroup, selectedApplicationDef);
                }

                for (DefaultMutableTreeNode node : multiSelectNodes) {
                    if (node.getUserObject() instanceof ApplicationDefinition) {
                        // Each selected definition is paired with its own parent node, so
                        // definitions from several groups can go in one click.
                        agc.removeDefinition((DefaultMutableTreeNode) node.getParent(), node);
                    }
                }
                // Same reselection by saved row as in Remove Group.
                if (selectedRow >= 0) {
                    selectNextNode(tree, selectedRow);
                }

            }
        });
        toolBar.add(removeDefinition);

        moveUp = new JButton();
        moveUp.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_moveUp.png"));
        moveUp.setToolTipText("Move Entry Up");
        moveUp.setFocusable(false);
        moveUp.setHorizontalTextPosition(SwingConstants.CENTER);
        moveUp.setVerticalTextPosition(SwingConstants.BOTTOM);

        moveDown = new JButton();
        moveDown.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_moveDown.png"));
        moveDown.setToolTipText("Move Entry Down");
        moveDown.setFocusable(false);

        JScrollPane scrollPane = new JScrollPane();
        leftPanel.add(scrollPane, "cell 0 1,grow");

        // The toolbar sits in row 0 of the left panel and the scrolling tree in the growing row 1.
        scrollPane.setViewportView(tree);

        rightPanel.setLayout(new MigLayout("", "[grow]", "[][grow]"));

        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(new TitledBorder(null, "Selected Item", TitledBorder.LEADING, TitledBorder.TOP, titleFont, null));

        rightPanel.add(infoPanel, "cell 0 0,grow");
        infoPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));

        JScrollPane scrollPane1 = new JScrollPane();
        infoPanel.add(scrollPane1, "cell 0 0,grow");

        JPanel basicInfoPanel = new JPanel();

        scrollPane1.setViewportView(basicInfoPanel);
        scrollPane1.setBorder(null);
        basicInfoPanel.setLayout(new MigLayout("", "[][grow]", "[]"));

        JLabel nameLabel = new JLabel("Name");
        basicInfoPanel.add(nameLabel, "cell 0 0,alignx right,aligny center");

        nameField = new JTextField();
        // Display only: updateDialogBasedOnSelected writes the name, and typeField shows the node
        // kind.
        nameField.setEditable(false);
        basicInfoPanel.add(nameField, "cell 1 0,growx,aligny center");
        nameField.setColumns(10);

        JLabel typeLabel = new JLabel("Type");
        typeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        basicInfoPanel.add(typeLabel, "cell 0 1,alignx right,growy");

        typeField = new JTextField();
        typeField.setEditable(false);
        basicInfoPanel.add(typeField, "cell 1 1,growx,aligny center");
        typeField.setColumns(10);

        JPanel slaPanel = new JPanel();
        slaPanel.setBorder(new TitledBorder(null, "Service Level Agreements", TitledBorder.LEADING, TitledBorder.TOP, titleFont, null));
        rightPanel.add(slaPanel, "cell 0 1, grow");
        slaPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));

        JScrollPane scrollPane2 = new JScrollPane();
        slaPanel.add(scrollPane2, "cell 0 0,grow");

        slaDataPanel = new JPanel();
        scrollPane2.setViewportView(slaDataPanel);
        // "wrap 3" gives a three-column grid: a right-aligned name, then error and warning fields.
        // This matches the three components addThresholdsToSlaPanel adds per row.
        slaDataPanel.setLayout(new MigLayout("wrap 3", "[align right][grow][grow]", "[]"));

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, "cell 0 1,growx,aligny top");
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        // OK submits the changes, then closes; Apply submits and keeps the dialog open; Cancel
        // closes without calling the service.
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                calculateAndPerformChanges();
                dispose();
            }
        });
        buttonPane.add(okButton);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        JButton applyButton = new JButton("Apply");
        applyButton.setActionCommand("Apply");
        applyButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                calculateAndPerformChanges();
            }
        });
        buttonPane.add(applyButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonPane.add(cancelButton);
        //Set up defaults for user. Disable User from clicking.
        editGroup.setEnabled(false);
        removeDefinition.setEnabled(false);
        removeGroup.setEnabled(false);
        // Add Definition needs selectedApplicationGroup, so it stays off until a group or
        // definition is selected. Only Add Group is usable at first.
        addDefinition.setEnabled(false);
        moveUp.setEnabled(false);
        moveDown.setEnabled(false);
    }

    /**
     * Find out what changes occurred and then apply those changes to the application group properties servive
     */
    private void calculateAndPerformChanges() {
        //Get original and edited properties
        Map<ApplicationGroupKey, ApplicationGroupDefinition> originalProperties = services.getApplicationGroupPropertiesService().getAllProperties();
        Map<ApplicationGroupKey, ApplicationGroupDefinition> currentProperties = def;

        List<ReplicablePropertyChangeOp> changeOps = new ArrayList<ReplicablePropertyChangeOp>();
        //Add new items
        for (ApplicationGroupKey groupKey : CollectionUtils.setDifference(currentProperties.keySet(), originalProperties.keySet())) {
            // A key present in the working map but not in the service gets an add op carrying its
            // current definition.
            changeOps.add(new ReplicablePropertyAddOp(groupKey, currentProperties.get(groupKey)));
        }

        //Delete original items
        for (ApplicationGroupKey groupKey : CollectionUtils.setDifference(originalProperties.keySet(), currentProperties.keySet())) {
            // A key the service has but the working map lost becomes a remove op, carrying only
            // the key.
            changeOps.add(new ReplicablePropertyRemoveOp(groupKey));
        }

        //Edit items
        for (ApplicationGroupDefinition definition : CollectionUtils.setDifference(originalProperties.values(), currentProperties.values())) {
            // Service definitions not found among the current values were either changed or
            // removed. The key check keeps removed groups out of the edit list, since they already
            // have a remove op. Example: service {A:a1, B:b1} and working {A:a2, C:c1} give add C,
            // remove B, and edit A from a1 to a2; b1 is skipped because B is gone. Matching
            // depends on the definition's equals.
            ApplicationGroupKey key = definition.getKey();
            if (currentProperties.containsKey(key)) {
                changeOps.add(new ReplicablePropertyEditOp(key, originalProperties.get(key), currentProperties.get(key)));
            }
        }
        // All ops go in one call, in this order: adds, then removes, then edits. When nothing
        // changed, an empty list is still passed.
        services.getApplicationGroupPropertiesService().performChanges(changeOps);
    }

    private void updateDialogBasedOnSelected(DefaultMutableTreeNode selectedNode) {
        // Cleared first so rows from the previous selection do not stay. updateUI at the end
        // repaints the rebuilt panel.
        slaDataPanel.removeAll();
        Object userObject = selectedNode.getUserObject();

        if (userObject instanceof ApplicationGroupDefinition) {
            nameField.setText(userObject.toString());
            typeField.setText("Application Group");

            // Only the group node is stored here; selectedApplicationDef keeps whatever it held
            // before.
            selectedApplicationGroup = selectedNode;
            removeDefinition.setEnabled(false);
            addGroup.setEnabled(true);
            removeGroup.setEnabled(true);
            editGroup.setEnabled(true);
            addDefinition.setEnabled(true);
            moveUp.setEnabled(true);
            moveDown.setEnabled(true);

            addThresholdsToSlaPanel(((ApplicationGroupDefinition) userObject).getThresholds());
        } else if (userObject instanceof ApplicationDefinition) {
            nameField.setText(userObject.toString());
            typeField.setText("Definition");

            // A definition's parent node is its group, so Add Definition and Remove Definition act
            // on that group.
            selectedApplicationGroup = (DefaultMutableTreeNode) selectedNode.getParent();
            selectedApplicationDef = selectedNode;
            removeDefinition.setEnabled(true);
            removeGroup.setEnabled(false);
            editGroup.setEnabled(false);
            addDefinition.setEnabled(true);
            // The move buttons are enabled only when a group is selected.
            moveUp.setEnabled(false);
            moveDown.setEnabled(false);

            addThresholdsToSlaPanel(((ApplicationDefinition) userObject).getThresholds());
        } else {
            nameField.setText("Application Group");
            typeField.setText("Application Group Root");

            // Root or empty selection: both remembered nodes are cleared and the SLA panel stays
            // empty.
            selectedApplicationGroup = null;
            selectedApplicationDef = null;
            removeDefinition.setEnabled(false);
            removeGroup.setEnabled(false);
            editGroup.setEnabled(false);
            addDefinition.setEnabled(false);
            moveUp.setEnabled(false);
            moveDown.setEnabled(false);
        }
        // Refreshes the panel after its children were replaced.
        slaDataPanel.updateUI();
    }

    private void addThresholdsToSlaPanel(List<ApplicationThreshold<?>> thresholds) {
        // A header row, then one row per threshold holding the SLA name and text fields filled
        // with toString of the error and warning values. An empty list leaves only the header.
        slaDataPanel.add(new JLabel("Name"));
        slaDataPanel.add(new JLabel("Error"));
        slaDataPanel.add(new JLabel("Warning"));

        for (ApplicationThreshold<?> threshold : thresholds) {
            SlaWarningErrorValues thresholdValues = threshold.getThreshold();
            slaDataPanel.add(new JLabel(thresholdValues.getName()));

            JTextField errorValue = new JTextField(thresholdValues.getErrorValue().toString());
            slaDataPanel.add(errorValue, "growx");

            JTextField warningValue = new JTextField(thresholdValues.getWarningValue().toString());
            slaDataPanel.add(warningValue, "growx");
        }
    }

    private void initializeTreeState(JTree tree) {
        // Rejects a null tree before the renderer and listener are attached.
        if (tree == null) {
            throw new IllegalArgumentException("tree is null");
        }
        DefaultTreeCellRenderer cellRenderer = new ApplicationGroupTreeCellRenderer();
        tree.setCellRenderer(cellRenderer);
        // Expands the root so the groups are visible when the dialog opens.
        tree.expandRow(0);
        addTreeListeners(tree);
    }

    private List<DefaultMutableTreeNode> multiSelectNodes(JTree tree) {
        List<DefaultMutableTreeNode> selectedNodes = new ArrayList<DefaultMutableTreeNode>();
        // Rows come back in row order, and each is turned into its node through its path; the cast
        // requires every node to be a DefaultMutableTreeNode.
        int[] selectedRows = tree.getSelectionRows();

        for (int row : selectedRows) {
            selectedNodes.add((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent());
        }

        return selectedNodes;
    }

    /**
     * Called after nodes are removed to select the next node
     *
     * @param tree
     * @param row
     */
    private void selectNextNode(ApplicationGroupTree tree, int row) {
        // If the saved row is now past the last row, getPathForRow returns null and the selection
        // is cleared.
        tree.setSelectionPath(tree.getPathForRow(row));

    }

    private void addTreeListeners(JTree tree) {
        // The listener is tied to this tree and reads its last selected node on each change.
        tree.addTreeSelectionListener(new ApplicationGroupTreeSelectionListener(tree));
    }

    /**
     * Added to trigger user events for certain things including Application definitions
     */
    private class ApplicationGroupTreeSelectionListener implements TreeSelectionListener {

        private final JTree tree;

        public ApplicationGroupTreeSelectionListener(JTree tree) {
            this.tree = tree;
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Null when the selection was cleared, for example after a removal.
            Object selectedNode = tree.getLastSelectedPathComponent();
            if (selectedNode == null) {
                // A placeholder node with a null user object sends the update into the root
                // branch, which resets the fields and disables the buttons.
                selectedNode = new DefaultMutableTreeNode();
            }
            if (selectedNode instanceof DefaultMutableTreeNode) {
                updateDialogBasedOnSelected((DefaultMutableTreeNode) selectedNode);
            }
        }
    }

}
