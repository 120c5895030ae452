/*
 * Builds a modal dialog whose checkbox table lets the user pick applications for the tree node
 * passed in, then hands the chosen definitions to the controller. The table model is built from
 * the controller's definition and the two managers, wrapped in a sortable model and then in a
 * quick filter field, and the table shows the filter's display model, so its rows appear filtered
 * and sorted. When the node holds no application group, the label asks for a group and OK stays
 * disabled. Otherwise OK asks the model for new definitions, adds each one to the group, and
 * closes the dialog.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui;

import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.server.core.tech.flow.application.ui.model.ApplicationDefinitionTable;
import com.melritix.lanet.server.core.tech.flow.application.ui.model.ApplicationDefinitionTableModel;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that adds applications to the selected group. It lists every known application
 * name (custom, NBAR and IANA) with a checkbox; names already in a group are shown checked and
 * locked. OK adds a definition per source of each newly checked name through the controller.
 */
public class AddApplicationDefinitionDialog extends JDialog {

    /**
     * Controller that supplies the definition the table model is built from and receives each
     * definition that OK adds.
     */
    private final ApplicationGroupController agc;
    /**
     * May be null or hold something other than a group; groupName then returns null, OK is
     * disabled and nothing is added.
     */
    private final DefaultMutableTreeNode selectedApplicationGroup;
    /**
     * Kept as a field because OK reads the created definitions from this model itself, not from
     * the sort or filter wrappers around it.
     */
    private final ApplicationDefinitionTableModel tableModel;

    public AddApplicationDefinitionDialog(Dialog parent, ApplicationGroupController agc, DefaultMutableTreeNode selectedApplicationGroup,
                                          CustomApplicationsManager customApplicationsManager, PortAssignmentsManager portAssignmentsManager) {
        super(parent, "Add Applications", true);
        ValidationUtils.checkNull(agc);
        ValidationUtils.checkNull(customApplicationsManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        this.agc = agc;
        this.selectedApplicationGroup = selectedApplicationGroup;

        // Sets a 520 by 480 size before centring, so the window is centred on the parent at the
        // size it will actually show.
        setBounds(new Rectangle(520, 480));
        SDFGUIHelper.centerWindowOnParent(this);

        // One growing column and three rows: the prompt label, the filter field, and the table,
        // whose row takes the spare height.
        JPanel contentPanel = new JPanel(new MigLayout("", "[grow]", "[][][grow]"));
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        String groupName = groupName(selectedApplicationGroup);
        contentPanel.add(new JLabel(groupName != null ? "Select the applications to add to \"" + groupName + "\":" : "Select an application group first."), "cell 0 0");

        // The table relies on this layering: filter over sort over the application model.
        tableModel = new ApplicationDefinitionTableModel(agc.getDef(), customApplicationsManager, portAssignmentsManager);
        // The quick filter matches typed text only against model columns 1 and 2.
        QuickTableFilterField filterField = new QuickTableFilterField(new SortableTableModel(tableModel), new int[] {1, 2});
        contentPanel.add(filterField, "cell 0 1,growx");

        // The table is given the filter's display model rather than the raw model, so it lists
        // only the rows that pass the filter, in sorted order.
        ApplicationDefinitionTable table = new ApplicationDefinitionTable(filterField.getDisplayTableModel(), portAssignmentsManager);
        table.setFilter(filterField);
        filterField.setTable(table);
        contentPanel.add(new JScrollPane(table), "cell 0 2,grow");

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        JButton okButton = new JButton("OK");
        // Disabled when no group is selected; addSelectedDefinitions repeats the same check, so a
        // press with no group still adds nothing.
        okButton.setEnabled(groupName != null);
        // Adds first and then closes; Cancel only closes, so nothing reaches the controller.
        okButton.addActionListener(e -> {
            addSelectedDefinitions();
            dispose();
        });
        buttonPane.add(okButton);
        // Pressing Enter in the dialog triggers OK, but only while OK is enabled.
        getRootPane().setDefaultButton(okButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        buttonPane.add(cancelButton);
    }

    private void addSelectedDefinitions() {
        if (groupName(selectedApplicationGroup) == null) {
            return;
        }
        // Whatever createDefinitions returns is added as is; an empty list adds nothing and the
        // dialog still closes.
        List<ApplicationDefinition<?>> definitions = tableModel.createDefinitions();
        for (ApplicationDefinition<?> definition : definitions) {
            agc.addDefinition(selectedApplicationGroup, definition);
        }
    }

    /**
     * Returns the group name from the node's key, or null for a null node or one whose user object
     * is not a group, such as a definition node.
     */
    private static String groupName(DefaultMutableTreeNode node) {
        if (node != null && node.getUserObject() instanceof ApplicationGroupDefinition) {
            return ((ApplicationGroupDefinition) node.getUserObject()).getKey().getApplicationGroupName();
        }
        return null;
    }
}
