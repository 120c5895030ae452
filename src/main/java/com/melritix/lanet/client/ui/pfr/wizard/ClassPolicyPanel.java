/*
 * Swing panel that keeps an ordered list of class policies and, for each, a flag saying whether it
 * is saved as an App Group (DSCP). A JList over a DefaultListModel holds the policies, and a
 * separate map keyed by policy name holds the flags. Every selection change runs
 * updateComponentsBasedOnSelection, which reads the flag into the checkbox and enables only the
 * toolbar buttons that apply. getClassPoliciesToSave returns the flagged policies in list order.
 * Call setClassPolicies before setClassPoliciesToSave, because setClassPolicies resets every flag
 * to false.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.configure.TextFieldDialog;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.EditPerformanceGroupMappingDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.GenericEntityValidator;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ClassPolicyPanel extends JPanel {

    private final ClientServices services;
    /**
     * Flags are keyed by name, so two policies with the same name share one flag. The add dialog
     * refuses duplicate names, but setClassPolicies does not check for them.
     */
    private final Map<String, Boolean> classPolicyNameToSaveAsAppGroup;

    private DefaultListModel<ClassPolicy> classListModel;
    private JCheckBox chckbxSaveAsApp;
    private JList<ClassPolicy> classList;
    /**
     * The toolbar button components, not the Actions, are what updateComponentsBasedOnSelection
     * enables and disables.
     */
    private Component btnAddClassAction;
    private Component btnRemoveClassAction;
    private Component btnMoveClassUpAction;
    private Component btnMoveClassDownAction;
    private Action addClassAction;
    private Action removeClassAction;
    private Action moveClassUpAction;
    private Action moveClassDownAction;

    /**
     * Create the panel.
     */
    public ClassPolicyPanel(ClientServices services) {

        this.services = services;
        this.classPolicyNameToSaveAsAppGroup = new HashMap<>();

        // Must run before the toolbar is built, since each button is made from one of these Action
        // fields and they would still be null otherwise.
        createToolbarActions();

        // One growing column; the rows hold the label, toolbar, list (which takes the spare
        // height), checkbox and view button.
        setLayout(new MigLayout("", "[grow]", "[][][grow][][]"));
        setMinimumSize(new Dimension(200, 200));

        JLabel lblClasses = new JLabel("Classes");
        add(lblClasses, "cell 0 0");

        JToolBar classToolbar = new JToolBar();
        classToolbar.setFloatable(false);
        btnAddClassAction = classToolbar.add(SdfUiUtils.makeToolBarButton(addClassAction));
        btnRemoveClassAction = classToolbar.add(SdfUiUtils.makeToolBarButton(removeClassAction));
        btnMoveClassUpAction = classToolbar.add(SdfUiUtils.makeToolBarButton(moveClassUpAction));
        btnMoveClassDownAction = classToolbar.add(SdfUiUtils.makeToolBarButton(moveClassDownAction));
        add(classToolbar, "cell 0 1");

        classListModel = new DefaultListModel<>();
        classList = new JList<>(classListModel);
        classList.setCellRenderer(new ClassPolicyRenderer());
        classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        classList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateComponentsBasedOnSelection();
            }
        });
        add(classList, "cell 0 2,grow");

        chckbxSaveAsApp = new JCheckBox("Save as App Groups (DSCP)");
        chckbxSaveAsApp.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                ClassPolicy selectedValue = classList.getSelectedValue();
                if (selectedValue != null) {
                    // Calls to setSelected from updateComponentsBasedOnSelection also fire this
                    // listener when the state changes, which only writes back the value just read
                    // from the map.
                    classPolicyNameToSaveAsAppGroup.put(selectedValue.getName(), e.getStateChange() == ItemEvent.SELECTED);
                }
            }
        });
        add(chckbxSaveAsApp, "cell 0 3,growx");

        JButton btnEditDscpApp = new JButton("View App Groups (DSCP)");
        btnEditDscpApp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                EditPerformanceGroupMappingDialog appGroupDialog = EditPerformanceGroupMappingDialog.createDialog(
                    SwingUtilities.getWindowAncestor(ClassPolicyPanel.this),
                    true,
                    services
                );
                SDFGUIHelper.centerWindowOnParent(appGroupDialog);
                appGroupDialog.setVisible(true);
            }
        });
        add(btnEditDscpApp, "cell 0 4,alignx center");

        // The list is empty here, so this disables the checkbox and the remove and move buttons.
        updateComponentsBasedOnSelection();
    }

    /**
     * Outside listeners are added after the panel's own listener, which keeps the checkbox and
     * buttons in step.
     */
    public void addListSelectionListener(ListSelectionListener listSelectionListener) {
        classList.addListSelectionListener(listSelectionListener);
    }

    public ClassPolicy getSelectedClassPolicy() {
        return classList.getSelectedValue();
    }

    /**
     * Builds a new list in display order, so changes to it do not alter the panel.
     */
    public List<ClassPolicy> getClassPolicies() {
        List<ClassPolicy> classPolicies = new ArrayList<>();
        for (int listIndex = 0; listIndex < classListModel.getSize(); listIndex++) {
            classPolicies.add(classListModel.get(listIndex));
        }
        return classPolicies;
    }

    public void setClassPolicies(Collection<ClassPolicy> classPolicies) {
        // Runs before anything is cleared, so a rejected argument leaves the current list and
        // flags untouched.
        ValidationUtils.checkNull(classPolicies);

        classListModel.clear();
        classPolicyNameToSaveAsAppGroup.clear();

        if (!classPolicies.isEmpty()) {
            for (ClassPolicy classPolicy : classPolicies) {
                classListModel.addElement(classPolicy);
                // Loaded policies start unflagged, unlike classes added through the toolbar, which
                // start flagged.
                classPolicyNameToSaveAsAppGroup.put(classPolicy.getName(), false);
            }

            // Selecting the first row fires the selection listener. For example, after loading
            // three policies the first is selected, its checkbox shows unchecked, and only Move
            // Down is enabled among the move buttons.
            classList.setSelectedIndex(0);
        }

    }

    public List<ClassPolicy> getClassPoliciesToSave() {
        List<ClassPolicy> classPolicies = new ArrayList<>();

        List<ClassPolicy> allClassPolicies = getClassPolicies();
        for (ClassPolicy classPolicy : allClassPolicies) {
            // A missing entry counts the same as false.
            Boolean addToGroup = classPolicyNameToSaveAsAppGroup.get(classPolicy.getName());
            if (addToGroup != null && addToGroup) {
                classPolicies.add(classPolicy);
            }
        }

        return classPolicies;
    }

    /**
     * A null collection changes nothing. Names with no matching policy in the list still get a
     * true entry, and it applies to any class later added with that name.
     */
    public void setClassPoliciesToSave(Collection<ClassPolicy> classPolicies) {
        if (classPolicies != null) {
            for (ClassPolicy classPolicy : classPolicies) {
                classPolicyNameToSaveAsAppGroup.put(classPolicy.getName(), true);
            }

            // Refreshes the checkbox, since the selected policy may be among those just flagged.
            updateComponentsBasedOnSelection();
        }
    }

    private void createToolbarActions() {
        addClassAction = new ActionBean()
            .setName("Add Class")
            .setShortDescription("Add Class")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_add.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    String name = promptUserForNewClassName();
                    // A null name means the dialog was cancelled.
                    if (name != null) {
                        JList<ClassPolicy> classList = ClassPolicyPanel.this.classList;
                        DefaultListModel<ClassPolicy> classListModel = ClassPolicyPanel.this.classListModel;

                        ClassPolicy classPolicy = new ClassPolicy(name);
                        // New classes start flagged as App Groups.
                        classPolicyNameToSaveAsAppGroup.put(classPolicy.getName(), true);
                        classListModel.addElement(classPolicy);
                        // Selects the new row and scrolls it into view, and the selection listener
                        // then shows its checked flag.
                        classList.setSelectedValue(classPolicy, true);
                    }
                }
            });

        removeClassAction = new ActionBean()
            .setName("Delete Class")
            .setShortDescription("Delete Class")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_delete.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // This button is enabled only while a row is selected, so the index is a valid
                    // row. The flag is dropped along with the row.
                    ClassPolicy classPolicy = classListModel.remove(classList.getSelectedIndex());
                    classPolicyNameToSaveAsAppGroup.remove(classPolicy.getName());
                }
            });

        moveClassUpAction = new ActionBean().setName("Move Class Up")
            .setShortDescription("Move Class Up")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_moveup.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    JList<ClassPolicy> classList = ClassPolicyPanel.this.classList;
                    DefaultListModel<ClassPolicy> classListModel = ClassPolicyPanel.this.classListModel;

                    int currentIndex = classList.getSelectedIndex();

                    // The first row cannot move up. For example, with the row at index 2 selected,
                    // it is removed and reinserted at index 1, then reselected so the buttons
                    // update.
                    if (currentIndex > 0) {
                        ClassPolicy classPolicy = classListModel.get(classList.getSelectedIndex());
                        // removeElement removes the first element equal to the selected one, so
                        // the reinsertion index is taken from currentIndex, read before the
                        // removal.
                        classListModel.removeElement(classPolicy);
                        classListModel.add(currentIndex - 1, classPolicy);
                        classList.setSelectedValue(classPolicy, true);
                    }
                }
            });

        moveClassDownAction = new ActionBean().setName("Move Class Down")
            .setShortDescription("Move Class Down")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_movedown.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    JList<ClassPolicy> classList = ClassPolicyPanel.this.classList;
                    DefaultListModel<ClassPolicy> classListModel = ClassPolicyPanel.this.classListModel;

                    int currentIndex = classList.getSelectedIndex();
                    // The last row cannot move down. For example, in a list of 3, index 1 is
                    // removed and reinserted at 2, which makes Move Down disabled after
                    // reselection.
                    if (currentIndex != classListModel.getSize() - 1) {
                        ClassPolicy classPolicy = classListModel.get(classList.getSelectedIndex());
                        classListModel.removeElement(classPolicy);
                        classListModel.add(currentIndex + 1, classPolicy);
                        classList.setSelectedValue(classPolicy, true);
                    }
                }
            });

    }

    /**
     * Reads the selected row's flag into the checkbox and sets which buttons are enabled. With no
     * selection (index -1), the checkbox and all buttons except Add are disabled.
     */
    private void updateComponentsBasedOnSelection() {
        int classIndex = classList.getSelectedIndex();
        if (classIndex != -1) {
            ClassPolicy selectedValue = classList.getModel().getElementAt(classIndex);
            Boolean saveAsAppGroup = classPolicyNameToSaveAsAppGroup.get(selectedValue.getName());
            // A policy with no entry gets an explicit false, so the map always holds a flag for
            // every row that has been selected.
            if (saveAsAppGroup == null) {
                saveAsAppGroup = false;
                classPolicyNameToSaveAsAppGroup.put(selectedValue.getName(), saveAsAppGroup);
            }
            chckbxSaveAsApp.setEnabled(true);
            chckbxSaveAsApp.setSelected(saveAsAppGroup);

            btnRemoveClassAction.setEnabled(true);
            // For example, in a one-row list both conditions fail, so the move buttons are
            // disabled even though Delete is enabled.
            btnMoveClassUpAction.setEnabled(classIndex != 0);
            btnMoveClassDownAction.setEnabled(classIndex != classList.getModel().getSize() - 1);
        } else {
            chckbxSaveAsApp.setEnabled(false);

            btnRemoveClassAction.setEnabled(false);
            btnMoveClassUpAction.setEnabled(false);
            btnMoveClassDownAction.setEnabled(false);
        }
    }

    private String promptUserForNewClassName() {
        Window window = SwingUtilities.getWindowAncestor(this);
        Validator<String> inputValidator = new GenericEntityValidator().getClassNameValidator();
        // The input validator checks name syntax as the user types. This submit validator also
        // refuses null and any name already in the list.
        Validator<String> submitValidator = new Validator<String>() {
            @Override
            public boolean validate(String s) {
                return s != null && !containsClassPolicy(s);
            }
        };

        TextFieldDialog dialog = TextFieldDialog.makeDialog(
            window,
            "Add Class",
            "Class name",
            "",
            inputValidator,
            submitValidator,
            true
        );
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
        // Returns null on cancel, which the add action treats as nothing to add.
        return dialog.isCancelled() ? null : (String) dialog.getValue();
    }

    /**
     * Linear scan comparing names with case-sensitive equals, so "Voice" and "voice" both count as
     * distinct.
     */
    private boolean containsClassPolicy(String name) {
        for (int listIndex = 0; listIndex < classListModel.getSize(); listIndex++) {
            if (classListModel.get(listIndex).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

}
