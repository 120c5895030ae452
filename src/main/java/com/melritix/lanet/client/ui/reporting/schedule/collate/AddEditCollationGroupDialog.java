/*
 * Modal dialog for creating or editing a collation group: a group name plus the custom reports
 * moved to the right-hand side of a JIDE DualList, with a quick filter field above each side. Both
 * constructors check their arguments, build the dual-list model and filter fields in initDualList,
 * then call init, whose pack() must already have built the panels, because createMembershipPanel
 * needs the dual list and init needs nameField from initFields. Callers switch modes with
 * populateFields (edit) or clearFields (add). Key events in the name field run validateDialog, and
 * getDataList turns the final state into the groups to save.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.list.DualList;
import com.jidesoft.list.QuickListFilterField;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.lanet.client.core.topology.groups.view.ui.DocumentSizeFilter;
import com.melritix.lanet.client.ui.reporting.schedule.collate.model.DualListCollationModel;
import com.melritix.lanet.client.ui.topology.groups.AddEditGroupDialogButtonController;
import com.melritix.lanet.client.ui.topology.groups.DualListMemberRenderer;
import com.melritix.lanet.client.ui.topology.groups.actions.CancelAction;
import com.melritix.lanet.client.ui.wizard.discover.TextSelectingFocusAdapter;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;

public class AddEditCollationGroupDialog extends StandardDialog {

    private List<CustomReport> reportList;
    private final ClientPreferences clientPreferences;
    /**
     * Groups that already exist. validateDialog checks names against them and getDataList removes
     * moved reports from them; clearFields replaces the list.
     */
    private List<CollationGroup> currentGroups;

    /**
     * Group being edited, or null when adding; set by populateFields and cleared by clearFields.
     */
    private CollationGroup initialGroup;

    private AddEditGroupDialogButtonController buttonFactory;

    private QuickListFilterField originalFilterField;
    private QuickListFilterField selectedFilterField;

    private DualList dualList;
    /**
     * Same object as dualList.getModel(); populateFields and clearFields replace both together.
     */
    private DualListCollationModel dualListModel;

    private final JLabel nameLabel = new JLabel("Name (*)");

    private JTextField nameField;

    private final static int MAX_NAME_LENGTH = 20;

    @SuppressWarnings("unused")
    private RegexValidator numberValidator = new RegexValidator("[-]?[\\d]*[\\.]{0,1}[\\d]*");

    /**
     * Chooses the constructor by parent type: a Dialog parent uses the Dialog constructor and
     * anything else is cast to Frame. So a null parent reaches the Frame constructor, and a Window
     * that is neither a Dialog nor a Frame fails with ClassCastException.
     */
    public static AddEditCollationGroupDialog createDialog(Window parent, List<CustomReport> reportList,
                                                           List<CollationGroup> currentGroups,
                                                           AddEditGroupDialogButtonController buttonFactory, ClientPreferences clientPreferences) {

        if (parent instanceof Dialog) {
            return new AddEditCollationGroupDialog((Dialog) parent, reportList, currentGroups, buttonFactory, clientPreferences);
        }
        return new AddEditCollationGroupDialog((Frame) parent, reportList, currentGroups, buttonFactory, clientPreferences);
    }

    public AddEditCollationGroupDialog(Frame parent, List<CustomReport> reportList,
                                       List<CollationGroup> currentGroups,
                                       AddEditGroupDialogButtonController buttonFactory, ClientPreferences clientPreferences) {

        super(parent, "Add Group", true);
        ValidationUtils.checkNull(reportList);
        ValidationUtils.checkNull(currentGroups);
        ValidationUtils.checkNull(buttonFactory);
        ValidationUtils.checkNull(clientPreferences);

        this.reportList = reportList;
        this.currentGroups = currentGroups;
        this.buttonFactory = buttonFactory;
        this.clientPreferences = clientPreferences;
        // initDualList must come before init, because the membership panel built during pack()
        // uses dualList and both filter fields; the model starts with an empty group name.
        initDualList("");
        init();
    }

    public AddEditCollationGroupDialog(Dialog parent, List<CustomReport> reportList,
                                       List<CollationGroup> currentGroups,
                                       AddEditGroupDialogButtonController buttonFactory, ClientPreferences clientPreferences) {

        super(parent, "Add Group", true);
        ValidationUtils.checkNull(reportList);
        ValidationUtils.checkNull(currentGroups);
        ValidationUtils.checkNull(buttonFactory);
        ValidationUtils.checkNull(clientPreferences);

        this.reportList = reportList;
        this.currentGroups = currentGroups;
        this.buttonFactory = buttonFactory;
        this.clientPreferences = clientPreferences;
        // Same setup as the Frame constructor; only the owner type differs.
        initDualList("");

        init();

    }

    /**
     * Builds the model from the current groups, the given group name and all reports, then fronts
     * each side with a filter field. Each field takes the list's own model as its source, and the
     * list is then switched to the field's display model, so each side shows only elements
     * matching its filter text. The source model has to be read before setModel replaces it, hence
     * the order of the three calls on each side.
     */
    private void initDualList(String groupName) {

        dualListModel = new DualListCollationModel(currentGroups, groupName, reportList);
        dualList = new DualList(dualListModel);

        /*
         * Filter fields
         */
        JList originalList = dualList.getOriginalList();
        originalFilterField = new CustomQuickListFilterField(clientPreferences);
        originalFilterField.setList(originalList);
        originalFilterField.setListModel(originalList.getModel());
        originalList.setModel(originalFilterField.getDisplayListModel());

        JList selectedList = dualList.getSelectedList();
        selectedFilterField = new CustomQuickListFilterField(clientPreferences);
        selectedFilterField.setList(selectedList);
        selectedFilterField.setListModel(selectedList.getModel());
        selectedList.setModel(selectedFilterField.getDisplayListModel());

    }

    /**
     * On every show, the preferred size is forced to 500 x 500 and also becomes the minimum, so
     * the dialog can be enlarged but not shrunk below that.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            setPreferredSize(new Dimension(500, 500));
            setMinimumSize(getPreferredSize());
        }
        super.setVisible(visible);
    }

    /**
     * nameField is created in initFields during content-panel creation, so the focus listener can
     * only be attached after pack() has built the content. DISPOSE_ON_CLOSE releases the window
     * rather than just hiding it.
     */
    private void init() {
        pack();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        nameField.addFocusListener(new TextSelectingFocusAdapter(nameField));
    }

    /**
     * Returning null leaves out the banner area.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Registers CancelAction as the dialog's default cancel action. Because this runs during
     * construction, before populateFields can set initialGroup, the shared button controller
     * starts disabled.
     */
    public ButtonPanel createButtonPanel() {

        setDefaultCancelAction(new CancelAction(this));

        if (initialGroup == null) {
            // A new group starts with an empty name, so the Apply button is disabled
            buttonFactory.setEnabled(false);
        }

        return buttonFactory.getPanel();
    }

    /**
     * Places the name row on top, the membership panel in the middle and the required-fields note
     * at the bottom. Horizontally, the label and field sit side by side and share one column with
     * the other two components. Vertically, the name field is held at its preferred height while
     * the membership panel may grow to Short.MAX_VALUE, so any extra dialog height goes to the
     * report lists.
     */
    public JComponent createContentPanel() {

        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Must run before the layout groups below refer to nameField.
        initFields();

        JPanel membershipPanel = createMembershipPanel();
        JLabel asteriskLabel = new JLabel("Asterisks (*) indicate required fields.");

        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();

        GroupLayout.ParallelGroup labelGroup = layout.createParallelGroup();
        labelGroup.addComponent(nameLabel);

        GroupLayout.ParallelGroup fieldGroup = layout.createParallelGroup();
        fieldGroup.addComponent(nameField);

        GroupLayout.SequentialGroup labelFieldGroup = layout.createSequentialGroup();
        labelFieldGroup.addGroup(labelGroup);
        labelFieldGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        labelFieldGroup.addGroup(fieldGroup);

        GroupLayout.ParallelGroup topGroup = layout.createParallelGroup();
        topGroup.addGroup(labelFieldGroup);
        topGroup.addComponent(membershipPanel);
        topGroup.addComponent(asteriskLabel);

        horizontalGroup.addGroup(topGroup);
        layout.setHorizontalGroup(horizontalGroup);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();

        verticalGroup.addGroup(layout.createParallelGroup().addComponent(nameLabel)
                .addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE));
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addGroup(layout.createParallelGroup());
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
        verticalGroup.addComponent(membershipPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                Short.MAX_VALUE);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
        verticalGroup.addComponent(asteriskLabel);

        layout.setVerticalGroup(verticalGroup);

        return panel;
    }

    /**
     * Creates the name field with a 20-character limit and a key listener that re-runs validation
     * on every key event and clicks the button on Enter.
     */
    private void initFields() {

        CollationGroupDialogKeyListener keyListener = new CollationGroupDialogKeyListener(this, buttonFactory);

        nameField = new JTextField();

        // Limit the length of the group name
        if (nameField.getDocument() instanceof AbstractDocument) {
            AbstractDocument document = (AbstractDocument) nameField.getDocument();
            document.setDocumentFilter(new DocumentSizeFilter(MAX_NAME_LENGTH));
        }

        nameField.addKeyListener(keyListener);
    }

    /**
     * Switches to edit mode for an existing group and needs the fields built by construction.
     * Setting initialGroup lets validateDialog accept the group's own name and lets getDataList
     * skip that group when it strips moved reports.
     */
    public void populateFields(CollationGroup group) {

        ValidationUtils.checkNull(group);

        initialGroup = group;

        nameField.setText(group.getGroupName());
        nameField.requestFocus();
        nameField.selectAll();
        // setCaretPosition collapses the selection made by selectAll, leaving the caret after the
        // last character of the name.
        nameField.setCaretPosition(nameField.getSelectionEnd());

        // The model is rebuilt with this group's name, then populateMembers moves the group's
        // reports to the selected side, and the cell renderer is set again on the new model.
        dualListModel = new DualListCollationModel(currentGroups, group.getGroupName(), reportList);
        dualList.setModel(dualListModel);

        populateMembers(group.getReports());
        ListCellRenderer renderer = new DualListMemberRenderer();
        dualList.setCellRenderer(renderer);

    }

    /**
     * Reads the unselected-side indices once, then selects each report whose name equals any
     * member's name, so matching is by name, not by object equality. A name listed twice selects
     * the same index twice, which still leaves one selection; an empty list selects nothing.
     */
    public void populateMembers(List<CustomReport> members) {

        int[] unselectedIndices = dualList.getUnselectedIndices();
        for (int unselectedIndex : unselectedIndices) {
            CustomReport report = dualListModel.getActualElementAt(unselectedIndex);
            // Null entries from getActualElementAt are skipped.
            if (report != null) {
                for (CustomReport member : members) {
                    if (member.getName().equals(report.getName())) {
                        dualListModel.addSelectionInterval(unselectedIndex, unselectedIndex);
                    }
                }
            }
        }

        reOrderSelections();

    }

    // Re-adds the current selections in ascending index order
    private void reOrderSelections() {

        // Example: selected indices [4, 1, 3] are sorted to [1, 3, 4], the selection is cleared,
        // and each index is added back singly in that order.
        int[] indices = dualList.getModel().getSelectedIndices();
        Arrays.sort(indices);

        dualList.getModel().clearSelection();

        for (int val : indices) {
            dualList.getModel().addSelectionInterval(val, val);
        }
    }

    /**
     * Hides six of the dual list's buttons and titles the left pane "All Other Reports" and the
     * right pane "Current Group of Reports". It then puts each side's filter field, followed by a
     * 4-pixel gap, at the top of its pane. It depends on initDualList having created dualList and
     * both filter fields.
     */
    private JPanel createMembershipPanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 6));

        // Hide the move-all and reordering buttons
        dualList.setButtonVisible("moveAllLeft", false);
        dualList.setButtonVisible("moveAllRight", false);
        dualList.setButtonVisible("moveDown", false);
        dualList.setButtonVisible("moveUp", false);
        dualList.setButtonVisible("moveToBottom", false);
        dualList.setButtonVisible("moveToTop", false);

        dualList.getOriginalListPane()
                .setBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, SwingConstants.NORTH),
                        "All Other Reports"));
        Box originalFilterBox = Box.createVerticalBox();
        originalFilterBox.add(originalFilterField);
        originalFilterBox.add(Box.createVerticalStrut(4));

        dualList.getOriginalListPane().add(originalFilterBox, BorderLayout.NORTH);

        dualList.getSelectedListPane()
                .setBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, SwingConstants.NORTH),
                        "Current Group of Reports"));
        Box selectedFilterBox = Box.createVerticalBox();
        selectedFilterBox.add(selectedFilterField);
        selectedFilterBox.add(Box.createVerticalStrut(4));

        dualList.getSelectedListPane().add(selectedFilterBox, BorderLayout.NORTH);
        ListCellRenderer renderer = new DualListMemberRenderer();
        dualList.setCellRenderer(renderer);
        panel.add(dualList, BorderLayout.CENTER);

        return panel;

    }

    /**
     * Enables the button only for a non-blank trimmed name that no current group uses, but an
     * edited group may keep its own name. Example: editing "Daily" with groups "Daily" and
     * "Weekly" gives these results: "Weekly" disables, "Daily" and " Daily " enable, and an empty
     * or all-space name disables. The comparison is case-sensitive, so "daily" is accepted.
     */
    public void validateDialog() {

        boolean enable = true;

        String name = nameField.getText().trim();

        if (!"".equals(name)) {

            for (CollationGroup group : currentGroups) {
                if (name.equals(group.getGroupName())) {
                    enable = false;
                    break;
                }
            }

            // When editing, the group may keep its own name
            if (initialGroup != null && name.equals(initialGroup.getGroupName())) {
                enable = true;
            }

        } else {
            enable = false;
        }

        buttonFactory.setEnabled(enable);

    }

    /**
     * Resets the dialog to add mode for reuse: it takes the new group list, forgets the edited
     * group, empties the name, rebuilds the model with an empty group name and disables the
     * button.
     */
    public void clearFields(List<CollationGroup> currentGroups) {

        ValidationUtils.checkNull(currentGroups);
        this.currentGroups = currentGroups;

        initialGroup = null;
        nameField.requestFocus();
        nameField.setText("");

        dualListModel = new DualListCollationModel(this.currentGroups, "", reportList);
        dualList.setModel(dualListModel);

        buttonFactory.setEnabled(false);
        setButtonsEnabled(false);
    }

    /**
     * Returns the new or edited group first, built from the trimmed name and the selected reports,
     * followed by the groups that gave up a report to it. For each member, only the first existing
     * group holding it is changed, and that group must match neither the new name nor the edited
     * group's original name. The member is removed from that group, which is added to the result,
     * so a group losing two members appears twice. Example: renaming "A" to "B", with member r1
     * also in "C", returns [B, C without r1].
     */
    public List<CollationGroup> getDataList() {
        List<CollationGroup> updatedGroups = new ArrayList<>();
        CollationGroup editedGroup = new CollationGroup(nameField.getText().trim(), getMembers());
        updatedGroups.add(editedGroup);

        for (CustomReport member : editedGroup.getReports()) {
            for (CollationGroup existingGroup : currentGroups) {
                if (!existingGroup.getGroupName().equals(editedGroup.getGroupName())
                        && (initialGroup == null || !existingGroup.getGroupName().equals(initialGroup.getGroupName()))) {
                    // contains and remove rely on CustomReport equality, whereas populateMembers
                    // matches by name. The removal acts on the list returned by the existing
                    // group's getReports.
                    if (existingGroup.getReports().contains(member)) {
                        existingGroup.getReports().remove(member);
                        updatedGroups.add(existingGroup);
                        break;
                    }
                }
            }
        }

        return updatedGroups;
    }

    private void setButtonsEnabled(boolean enable) {
        buttonFactory.setEnabled(enable);

    }

    /**
     * Collects the reports at the model's selected indices, which are the selected side, in the
     * order getSelectedIndices returns, skipping nulls. The cast holds because every setModel call
     * in this class passes a DualListCollationModel.
     */
    private List<CustomReport> getMembers() {

        DualListCollationModel model = (DualListCollationModel) dualList.getModel();

        List<CustomReport> members = new ArrayList<CustomReport>();

        int[] selectedIndices = dualList.getModel().getSelectedIndices();
        for (int selectedIndex : selectedIndices) {
            CustomReport report = model.getActualElementAt(selectedIndex);
            if (report != null) {
                members.add(report);
            }
        }
        return members;
    }

    private static class CustomQuickListFilterField extends QuickListFilterField {

        private final ClientPreferences clientPreferences;

        public CustomQuickListFilterField(ClientPreferences clientPreferences) {
            ValidationUtils.checkNull(clientPreferences);
            this.clientPreferences = clientPreferences;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public CustomQuickListFilterField(ListModel<RouterMonitorModel> listModel, ClientPreferences clientPreferences) {
            super(listModel);
            ValidationUtils.checkNull(clientPreferences);
            this.clientPreferences = clientPreferences;
        }

        /**
         * Supplies the text the filter matches against: a CollationGroup by its group name, and
         * any other element by toString().
         */
        protected String convertElementToString(Object element) {
            if (element instanceof CollationGroup) {
                CollationGroup cg = (CollationGroup) element;
                if (cg != null) {
                    return cg.getGroupName();
                }
                return "";
            }
            return element.toString();
        }
    }

}
