/*
 * A Swing dialog that creates a new access control list, copies one, or edits an existing one on a
 * device configuration. The type combo and the name/number field are checked on every change, and
 * each accepted id is stored as the Acl of a working AclModel. The rules and remarks list reads
 * that model directly through an inner list model. Each button opens a sub-dialog or changes the
 * model, then refreshes the list and the save buttons. Preview and save push the working model
 * into the shared ConfigEditor; afterwards the editor is put back to its clean configuration
 * whenever preview ends or a save does not succeed.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.commons.collection.DiffGenerator;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.configure.TextFieldDialog;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog to create/edit ACLs
 *
 */
public class AclDialog extends JDialog {

    /**
     * Shared logger for this dialog; it is also handed to AclUtility.saveToRouter so that save
     * errors go to the same log.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    // pattern used to determine if a string contains a leading number.
    private static final String REG_EX = "[^a-zA-Z](.*)$";
    /**
     * Compiled once and used by getAclType with matches(), so the whole id must fit. That means
     * any non-numeric id whose first character is not an ASCII letter is rejected: "1abc" matches
     * and gets no type, while "abc1" does not match and is treated as a named ACL.
     */
    private static Pattern leadingNumber = Pattern.compile(REG_EX);

    // reference to the original ACL model
    private final AclModel existingAclModel;

    /**
     * Working model that every button edits. In edit mode it starts as a copy of existingAclModel,
     * so the caller's model is only affected through applyChangesToConfigModel when the user
     * previews or saves.
     */
    private final AclModel aclModel;
    /**
     * List model backed directly by aclModel's command list; it holds no copy, so it must be
     * refreshed after each change to the model.
     */
    private final AclCommandListModel aclCommandListModel;
    /**
     * Shared configuration editor: it supplies the clean model used for restores, the validators
     * for remark text, the ACL lookup for duplicate ids, and the update commands shown by Preview
     * CLI.
     */
    private final ConfigEditor editor;
    private final DeviceInfo deviceInfo;
    /**
     * Stays false unless the device reports a CiscoOS version that AclUtility accepts; it is
     * passed to every extended rule dialog.
     */
    private boolean supportsMultiplePorts = false;
    /**
     * When true, the save and preview buttons are enabled as soon as there is at least one
     * command, even if the model still equals the original.
     */
    private final boolean copyMode;

    /**
     * Client services, used only when the ACL is written to the device.
     */
    private final ClientServices services;

    private JButton cancelButton;
    private JButton copyButton;
    private JButton createButton;
    private JButton downButton;
    private JLabel errorLabel;
    private JButton helpButton;
    private JFormattedTextField idField;
    private JLabel typeLabel;
    private JLabel nameNumberLabel;

    private JButton previewCliButton;
    private JButton saveToRouterButton;
    /**
     * Holds AclTypes values; it is locked in edit mode and once rules exist, because the ACL type
     * decides which rule dialog is used.
     */
    private JComboBox typeCombo;
    private JButton upButton;
    private JButton addRemarkButton;

    private JButton removeRuleOrRemarkButton;
    private JButton editRuleOrRemarkButton;
    private JScrollPane commandsPane;
    private JList commandsList;
    private JLabel commandsLabel;

    /**
     * Create-mode shortcut: with no existing model and copy mode off, the dialog starts titled
     * "Create ACL" with an empty AclModel.
     */
    public AclDialog(JDialog owner, ClientServices services, DeviceInfo  deviceInfo, ConfigEditor editor)
    {
        this(owner, services, deviceInfo, editor, null, false);
    }

    /** Creates a dialog to create or edit an ACL */
    public AclDialog(JDialog owner, ClientServices services, DeviceInfo  deviceInfo, ConfigEditor editor,
                     AclModel existingAclModel, boolean copyMode)
    {
        // Registers the given dialog as the owner, so this dialog stays tied to its parent window.
        super(owner);

        this.editor = editor;
        this.deviceInfo = deviceInfo;

        this.copyMode = copyMode;

        // A missing deviceInfo, or an OS version that is not a CiscoOS, leaves
        // supportsMultiplePorts at its default of false.
        if (deviceInfo != null)
        {
            if (deviceInfo.getIosVersion() instanceof CiscoOS)
            {
                supportsMultiplePorts = AclUtility.iosSupportsMultiplePorts((CiscoOS) deviceInfo.getIosVersion());
            }
        }

        this.aclCommandListModel = new AclCommandListModel();
        this.services = services;

        // The components must be built before the statements below can disable buttons or set text
        // on them. initListeners comes after initComponents because it installs the formatter on
        // idField, which initComponents creates.
        initComponents();
        initListeners();

        /* disable some components by default */
        this.copyButton.setEnabled(false);
        this.upButton.setEnabled(false);
        this.downButton.setEnabled(false);
        this.editRuleOrRemarkButton.setEnabled(false);
        this.removeRuleOrRemarkButton.setEnabled(false);

        // Assigned only after the components exist, yet still read during construction:
        // setSelectedItem on the combo can fire typeComboItemStateChanged, which then calls
        // aclIdUpdated and reads this field.
        this.existingAclModel = existingAclModel;
        if (existingAclModel != null)
        {
            Acl existingAcl = existingAclModel.getAcl();

            // The copy is what the user edits; the original is kept so that
            // applyChangesToConfigModel can replace it and updateSaveButtons can tell whether
            // anything changed.
            this.aclModel = this.existingAclModel.copyOf();

            // Maps the stored ACL type down to the two combo choices. For example, a
            // NAMED_EXTENDED ACL becomes EXTENDED and the title reads "Edit Extended ACL <id>".
            AclTypes type = existingAcl.getType().isExtended() ? AclTypes.EXTENDED : AclTypes.STANDARD;
            setTitle(String.format("Edit %s ACL %s", type.getDisplayName(), existingAcl.getId()));
            typeCombo.setSelectedItem(type);
            // In edit mode the type and id are fixed; only the rules and remarks can change.
            typeCombo.setEnabled(false);

            idField.setText(existingAcl.getId());
            idField.setEditable(false);
        }
        else
        {
            this.aclModel = new AclModel();
        }

        // Run after aclModel is set, because updateSaveButtons reads its command count. For a new
        // ACL with no commands, both save buttons start disabled.
        updateSaveButtons();
        // Clears the sample error text that initComponents puts in the label.
        errorLabel.setText("");

        // Installed after the model so that each row shows its CLI text instead of the object's
        // toString.
        this.commandsList.setCellRenderer(new ACLCommandListRenderer());
    }

    /**
     * Creates every component, connects each button to its handler method, and lays the dialog
     * out. Only the listeners here change state; the layout code below just arranges components.
     */
    private void initComponents()
    {
        this.typeLabel = new JLabel();
        this.nameNumberLabel = new JLabel();
        this.typeCombo = new JComboBox<AclTypes>(AclTypes.values());
        this.copyButton = new JButton();
        this.upButton = new JButton();
        this.downButton = new JButton();
        this.saveToRouterButton = new JButton();
        this.cancelButton = new JButton();
        this.createButton = new JButton();
        this.helpButton = new JButton();
        this.errorLabel = new JLabel();
        this.idField = new JFormattedTextField();
        this.commandsPane = new JScrollPane();
        this.commandsList = new JList();
        this.commandsLabel = new JLabel();
        this.previewCliButton = new JButton();
        this.addRemarkButton = new JButton();
        this.editRuleOrRemarkButton = new JButton();
        this.removeRuleOrRemarkButton = new JButton();

        // Closing from the title bar disposes the dialog, while Cancel and a successful save only
        // hide it through setVisible(false).
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Create ACL");
        setResizable(false);

        this.typeLabel.setText("Type");

        this.nameNumberLabel.setText("Name / Number");

        this.typeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        // Switching the type re-runs id validation, because the same number can be valid for one
        // type and invalid for the other.
        this.typeCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent evt)
            {
                typeComboItemStateChanged(evt);
            }
        });

        this.copyButton.setText("Copy Rule");
        this.copyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                copyButtonActionPerformed();
            }
        });

        this.upButton.setText("Move Up");
        this.upButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                upButtonActionPerformed();
            }
        });

        this.downButton.setText("Move Down");
        this.downButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                downButtonActionPerformed();
            }
        });

        this.saveToRouterButton.setText("Save to Device");
        this.saveToRouterButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                saveToRouterButtonActionPerformed(evt);
            }
        });

        this.cancelButton.setText("Cancel");
        this.cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        this.createButton.setText("Create Rule");
        this.createButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                createButtonActionPerformed(evt);
            }
        });

        this.addRemarkButton.setText("Create Remark");
        this.addRemarkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                createRemarkButtonActionPerformed(evt);
            }
        });

        this.editRuleOrRemarkButton.setText("Edit Rule/Remark");
        this.editRuleOrRemarkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                editRuleOrRemarkButtonActionPerformed();
            }
        });

        this.removeRuleOrRemarkButton.setText("Delete Rule/Remark");
        this.removeRuleOrRemarkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                removeActionPerformed();
            }
        });

        // Style value 1 is Font.BOLD, so the list heading is bold Tahoma at 11 points.
        this.commandsLabel.setFont(new Font("Tahoma", 1, 11));
        this.commandsLabel.setText("Access Rules and Remarks");

        this.helpButton.setText("Help");
        this.helpButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                helpButtonActionPerformed(evt);
            }
        });

        this.errorLabel.setForeground(new Color(255, 0, 0));
        this.errorLabel.setText("Error Creating ACL something doesn't support this command");

        // Listens to the formatted field's "value" property rather than key events. Because
        // initListeners sets commitsOnValidEdit, the value is committed on each edit, so the id is
        // checked while the user types.
        this.idField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                aclIdUpdated();
            }
        });

        // Single selection keeps getSelectedIndex and getSelectedValue in line with the one
        // command that every handler acts on.
        this.commandsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        this.commandsList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Only ever enables the buttons; disabling them when the list becomes empty is
                // done in removeActionPerformed.
                if (commandsList.getSelectedIndex() >= 0)
                {
                    copyButton.setEnabled(true);
                    upButton.setEnabled(true);
                    downButton.setEnabled(true);
                    editRuleOrRemarkButton.setEnabled(true);
                    removeRuleOrRemarkButton.setEnabled(true);
                }
            }
        });
        this.commandsList.setModel(aclCommandListModel);
        this.commandsPane.setViewportView(commandsList);

        this.previewCliButton.setText("Preview CLI");
        this.previewCliButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                previewCliButtonActionPerformed(evt);
            }
        });

        // GroupLayout places the labels and inputs at the top, the command list with a column of
        // buttons beside it, and Preview, Save and Cancel in the bottom-right corner.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.typeLabel)
                                                        .addComponent(this.nameNumberLabel))
                                                .addGap(44, 44, 44)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.typeCombo, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addComponent(this.idField, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                                .addComponent(this.helpButton)
                                                                .addGap(38, 38, 38))))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addComponent(this.commandsLabel, GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.commandsPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                        .addComponent(this.downButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.upButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.createButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.copyButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.addRemarkButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.editRuleOrRemarkButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.removeRuleOrRemarkButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                        .addComponent(this.errorLabel, GroupLayout.PREFERRED_SIZE, 473, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(this.previewCliButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.saveToRouterButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.cancelButton)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(this.typeLabel)
                                        .addComponent(this.typeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(this.nameNumberLabel)
                                        .addComponent(this.idField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(this.helpButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(this.errorLabel)
                                .addGap(18, 18, 18)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(this.commandsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(this.commandsPane, GroupLayout.PREFERRED_SIZE, 260, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(this.createButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.copyButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.addRemarkButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.editRuleOrRemarkButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.removeRuleOrRemarkButton)
                                                .addGap(27, 27, 27)
                                                .addComponent(this.upButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.downButton)))
                                .addContainerGap(51, Short.MAX_VALUE))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(415, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(this.saveToRouterButton)
                                        .addComponent(this.cancelButton)
                                        .addComponent(this.previewCliButton))
                                .addContainerGap())
        );

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{commandsPane});

        // Gives the rule and remark buttons one common size so the button column has an even
        // width.
        layout.linkSize(new Component[]{createButton, upButton, downButton,
                addRemarkButton, editRuleOrRemarkButton, removeRuleOrRemarkButton});
    }

    /**
     * Uses a plain DefaultFormatter in insert mode. With commitsOnValidEdit set to true, every
     * edit commits the text as the field's value, which fires the "value" property change that
     * runs aclIdUpdated.
     */
    private void initListeners()
    {
        DefaultFormatter formatter = new DefaultFormatter();
        formatter.setOverwriteMode(false);
        formatter.setCommitsOnValidEdit(true);
        DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
        this.idField.setFormatterFactory(factory);
    }

    /**
     * Discards whatever preview or a failed save may have left in the editor by resetting it to
     * the clean configuration, then hides the dialog. A failed restore is only logged, and the
     * dialog still closes.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            editor.setConfigModel(editor.getCleanConfigModel());
        }
        catch (IncompatibleConfigException e)
        {
            LOGGER.error("unable to restore model to original state", e);
        }
        // getRoot returns the nearest enclosing Window, which is this dialog, so only this dialog
        // is hidden.
        SwingUtilities.getRoot(this).setVisible(false);
    }

    /**
     * An empty or blank id does nothing. Otherwise the order is: check remark names, ask for
     * confirmation in edit mode, apply the working model to the editor, and write to the device.
     * The dialog hides on success; on failure the editor is reset to its clean configuration.
     */
    private void saveToRouterButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Check to make sure if an Orphaned remark is present that the ACL doesn't have
        // a rule with the same name.
        String id = this.idField.getText().trim();
        if (!"".equals(id))
        {
            try
            {
                // Runs before any change reaches the editor, so a remark naming conflict leaves
                // the configuration untouched.
                boolean hasRemarksError = AclUtility.hasRemarksWithSameNamesInGrps(this.aclModel);

                if (hasRemarksError)
                {
                    JOptionPane.showMessageDialog(this, "Router doesn't allow remarks paired " +
                            "with a rule/orphaned remarks to have same names. Please correct this " +
                            "and try again.", "Save to Device", JOptionPane.ERROR_MESSAGE);

                    return;
                }

                // In edit mode the old ACL is removed before the new one is added. Any answer
                // other than OK, including closing the prompt, returns before the editor is
                // changed.
                if (this.existingAclModel != null)
                {
                    int response = JOptionPane.showConfirmDialog(this," To make this change, the old ACL " +
                            "will be removed and then the new ACL added.", "Confirm Changes", JOptionPane.OK_CANCEL_OPTION);

                    if (response != JOptionPane.OK_OPTION)
                        return;
                }

                // Turns the difference between the original and the working model into changes on
                // the editor. When existingAclModel is null, the result is a pure addition.
                AclUtility.applyChangesToConfigModel(this.existingAclModel, this.aclModel, this.editor);

                // On false, the dialog stays open so the user can try again, and the editor is
                // reset to clean so that the next attempt starts from the original configuration.
                if (AclUtility.saveToRouter(this.services, this, this.deviceInfo, this.editor, LOGGER))
                {
                    SwingUtilities.getRoot(this).setVisible(false);
                }
                else
                {
                    try
                    {
                        editor.setConfigModel(editor.getCleanConfigModel());
                    }
                    catch (Exception ex)
                    {
                        LOGGER.error("Unable to restore config model", ex);
                        // If even the restore fails, the dialog is hidden so that it is not left
                        // on top of a configuration in an unknown state.
                        SwingUtilities.getRoot(this).setVisible(false);
                    }
                }

            }
            catch (ConnectionUnconfiguredException cue)
            {
                // restore the config to clean state
                try
                {
                    // Same reset as on a failed save, done before the message so that the editor
                    // is clean when the user sees it.
                    editor.setConfigModel(editor.getCleanConfigModel());
                }
                catch (Exception ex)
                {
                    LOGGER.error("Unable to restore config model", ex);
                    SwingUtilities.getRoot(this).setVisible(false);
                }

                // show the connection problem to the user
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(this), cue.getMessage());
            }
            catch (Exception ex)
            {
                LOGGER.error("Error creating an acl", ex);

                // Writes the full stack trace to a string so that the expandable details dialog
                // can show it under the short message.
                StringWriter detailBuffer = new StringWriter();
                PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
                ex.printStackTrace(detailPrintWriter);
                detailPrintWriter.close();
                String detail = detailBuffer.toString();
                Icon icon = Severity.getIcon(Severity.ERROR);
                ExpandableDetailsDialog.showDetailsDlg(this, "Error Creating ACL",
                                "Error Writing to Device", detail, icon);

            }
        }
    }

    /**
     * Removes the selected rule or remark and keeps a sensible selection. With three rows,
     * deleting row 2 leaves size 2, which equals row, so row 1 is selected. Deleting row 0 keeps
     * index 0, which now holds the former second row.
     */
    private void removeActionPerformed()
    {
        int row = commandsList.getSelectedIndex();
        if (row != -1)
        {
            // The command is read from the model at the selected row before removal, so the row
            // index still matches the list.
            AclCommand command = this.aclCommandListModel.getElementAt(row);
            aclModel.removeCommand(command);
            aclCommandListModel.refresh();
            this.updateSaveButtons();

            // After the last command is removed, every row button is disabled again. In create
            // mode the type combo also becomes editable once more, since no rules tie the ACL to a
            // type any more.
            if (aclCommandListModel.getSize() == 0)
            {
                commandsList.setSelectedIndex(-1);
                copyButton.setEnabled(false);

                upButton.setEnabled(false);
                downButton.setEnabled(false);

                editRuleOrRemarkButton.setEnabled(false);

                removeRuleOrRemarkButton.setEnabled(false);

                if (this.existingAclModel == null)
                    typeCombo.setEnabled(true);
            }
            else if (aclCommandListModel.getSize() == row)
                commandsList.setSelectedIndex(aclCommandListModel.getSize() - 1);
            else
                commandsList.setSelectedIndex(row);
        }
        else
            JOptionPane.showMessageDialog(this, "Please select a command to remove.");
    }

    /**
     * Only rules can be copied. Remarks, or an empty selection where getSelectedValue is null,
     * fall through to the message.
     */
    private void copyButtonActionPerformed()
    {
        AclCommand command = (AclCommand) this.commandsList.getSelectedValue();
        if (command instanceof AclRule)
        {
            // needs to copy the selected rule
            AclRule existingRule = (AclRule) command;
            // Builds a new rule from every field of the selected one, so the copy starts out
            // identical. The rule dialog receives it with true as its fourth argument.
            AclRule newRule = new AclRule(existingRule.isPermit(), existingRule.getSourceAddress(), existingRule.getDestAddress(),
                    existingRule.getProtocol(), existingRule.getSourcePortSpec(), existingRule.getDestPortSpec(), existingRule.getIpDscp(),
                    existingRule.getIpPrecedence(), existingRule.getLogType(), existingRule.getUnknownSettings(),
                    existingRule.getServiceGroupObject(), existingRule.getSourceGroupObject(), existingRule.getDestGroupObject());

            JDialog addDialog;
            // The ACL's stored type, not the combo, decides whether the standard or the extended
            // rule dialog opens.
            if (isStandardAclType(this.aclModel.getAcl().getType()))
                addDialog = new AddStandardRuleDialog(this, this.aclModel, newRule, true);
            else
            {
                addDialog = new AddAclExtendedRuleDialog(this, this.aclModel, newRule, true,
                        supportsMultiplePorts, this.editor.getConfigModel());
            }

            // The sub-dialog is shown only if it reports isReady(). When it is not ready, the list
            // and save buttons are left as they were.
            if ((addDialog instanceof AddStandardRuleDialog && ((AddStandardRuleDialog) addDialog).isReady())
                    || (addDialog instanceof AddAclExtendedRuleDialog && ((AddAclExtendedRuleDialog) addDialog).isReady()))
            {
                // initModalDialog is expected to block until the rule dialog closes, because the
                // refresh right after it reads the model the dialog has edited.
                UiHelper.initModalDialog(addDialog, this);
                aclCommandListModel.refresh();
                updateSaveButtons();
            }
        }
        else
            JOptionPane.showMessageDialog(this, "Not a valid rule. Please select a valid rule to copy.");
    }

    /*
     * Determine if the acl id is a standard acl. If not assume extended
     */
    private boolean isStandardAclType(Acl.Type type)
    {
        // Only the two standard types return true. Any other value, including null, is treated as
        // extended by the callers.
        return type == Acl.Type.NUMBERED_STANDARD || type == Acl.Type.NAMED_STANDARD;
    }

    /**
     * Does nothing with no selection or when the last row is selected. Otherwise it swaps the
     * command with the next one and moves the selection so the same command stays highlighted.
     */
    private void downButtonActionPerformed()
    {
        int index = commandsList.getSelectedIndex();
        if (index < 0 || index == aclCommandListModel.getSize() - 1)
            return;

        aclModel.moveCommandDown(index);
        aclCommandListModel.refresh();
        commandsList.setSelectedIndex(index + 1);

        this.updateSaveButtons();
    }

    /**
     * Does nothing with no selection (-1) or when the top row (0) is selected. Otherwise it moves
     * the command up one place and the selection with it.
     */
    private void upButtonActionPerformed()
    {
        int index = commandsList.getSelectedIndex();
        if (index <= 0)
            return;

        aclModel.moveCommandUp(index);
        aclCommandListModel.refresh();
        commandsList.setSelectedIndex(index - 1);

        this.updateSaveButtons();
    }

    /**
     * Opens the help dialog modally over this dialog; it changes no state.
     */
    private void helpButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        AclHelpDialog helpDialog = new AclHelpDialog(this);
        UiHelper.initModalDialog(helpDialog, this);
    }

    /**
     * Needs an Acl on the model, which aclIdUpdated sets only once the id passes its checks. The
     * rule dialog type follows the ACL type, and the new rule is expected to be added to aclModel
     * by that dialog.
     */
    private void createButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // make sure acl name/number has been specified

        if (aclModel.getAcl() == null)
            JOptionPane.showMessageDialog(this, "Please enter a name or number for this ACL.");
        else
        {
            JDialog addDialog = null;
            if (isStandardAclType(aclModel.getAcl().getType()))
                addDialog = new AddStandardRuleDialog(this, aclModel);
            else
                addDialog = new AddAclExtendedRuleDialog(this, aclModel, this.supportsMultiplePorts, this.editor.getConfigModel());

            UiHelper.initModalDialog(addDialog, this);

            aclCommandListModel.refresh();
            // If the user cancels the rule dialog of a still-empty ACL, the list stays empty and
            // the combo stays unlocked.
            if (aclModel.getCommands().size() != 0)
            {
                // disable the combobox once rules have been added.
                typeCombo.setEnabled(false);
                updateSaveButtons();
                // Selects the last command, assuming the rule dialog added it at the end of the
                // list.
                commandsList.setSelectedIndex(aclModel.getCommands().size() - 1);
            }
        }
    }

    /**
     * Uses the same Acl precondition as rule creation, then asks for remark text and appends a new
     * AclRemark at the end of the list.
     */
    private void createRemarkButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // make sure acl name/number has been specified
        if (aclModel.getAcl() == null)
        {
            JOptionPane.showMessageDialog(this, "Please enter a name or number for this ACL.");
            return;
        }


        Window window = SwingUtilities.getWindowAncestor(this);
        // Two checks apply: the editor's remark-text validator is passed as the input validator,
        // and the inline validator, passed for submission, refuses null or blank text.
        Validator<String> inputValidator = this.editor.getEntityValidator().getAclRemarkTextValidator();
        Validator<String> submitValidator = new Validator<String>()
        {
            @Override
            public boolean validate(String s)
            {
                return s != null && !s.trim().isEmpty();
            }
        };

        TextFieldDialog dialog = TextFieldDialog.makeDialog(window, "Add Remark", "Remark", "",
                inputValidator, submitValidator, true);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);        // method blocks here until user closes dialog

        if (!dialog.isCancelled())
        {
            // The remark goes to the end of the command list, and the selection below moves onto
            // it.
            aclModel.addCommand(new AclRemark((String) dialog.getValue()));
            aclCommandListModel.refresh();

            commandsList.setSelectedIndex(aclModel.getCommands().size() - 1);
            this.updateSaveButtons();
        }
    }

    /**
     * Opens the editor that fits the selected command: a rule dialog for AclRule, a text dialog
     * for AclRemark, or a message for anything else, including no selection.
     */
    private void editRuleOrRemarkButtonActionPerformed()
    {
        Object selectedValue = this.commandsList.getSelectedValue();
        String invalidCmdMsgString = "Not a valid command. Please select a valid command to edit.";
        if (selectedValue == null)
        {
            JOptionPane.showMessageDialog(this, invalidCmdMsgString);
            return;
        }

        AclCommand command = (AclCommand) selectedValue;
        if (command instanceof AclRule)
        {
            AclRule rule = (AclRule) command;

            Acl.Type type = aclModel.getAcl().getType();

            // Starts at YES so that standard rules skip the prompt. OK_OPTION and YES_OPTION are
            // both 0 in JOptionPane, so an OK answer to the OK/Cancel prompt below passes the
            // check at the end.
            int response = JOptionPane.YES_OPTION;

            JDialog editDialog;
            if (isStandardAclType(type))
                editDialog = new AddStandardRuleDialog(this, aclModel, rule, false);
            else
            {
                // For editing, the extended dialog gets the existing rule with no copy flag,
                // unlike the copy path, which passes a new rule and true.
                editDialog = new AddAclExtendedRuleDialog(this, aclModel, rule, this.supportsMultiplePorts,
                        this.editor.getConfigModel());

                // A rule that carries unknown settings warns that editing will drop them. Choosing
                // Cancel leaves the rule unchanged.
                String etcString = rule.getUnknownSettings();
                if ((etcString != null) && (etcString.trim().length() > 0))
                {
                    response = JOptionPane.showConfirmDialog(this, "Editing this rule will cause " +
                            "the following unsupported parameters to be lost: \n\n\"" + etcString +
                            "\"\n\nWould you like to continue?", "Unsupported Parameters Detected on ACL", JOptionPane.OK_CANCEL_OPTION);
                }
            }

            // The edit dialog is shown only when the user went on and the dialog reports
            // isReady(). Otherwise it is never displayed.
            if (response == JOptionPane.YES_OPTION && ((editDialog instanceof AddStandardRuleDialog &&
                    ((AddStandardRuleDialog) editDialog).isReady())
                    || (editDialog instanceof AddAclExtendedRuleDialog && ((AddAclExtendedRuleDialog) editDialog).isReady())))
            {
                UiHelper.initModalDialog(editDialog, this);
                aclCommandListModel.refresh();
                updateSaveButtons();
            }
        }
        else if (command instanceof AclRemark)
        {
            Window window = SwingUtilities.getWindowAncestor(this);
            Validator<String> inputValidator = this.editor.getEntityValidator().getAclRemarkTextValidator();
            Validator<String> submitValidator = new Validator<String>()
            {
                @Override
                public boolean validate(String s)
                {
                    return s != null && !s.trim().isEmpty();
                }
            };

            AclRemark remark = (AclRemark) command;
            TextFieldDialog dialog = TextFieldDialog.makeDialog(window, "Edit Remark", "Remark",
                    remark.getText(), inputValidator, submitValidator, true);
            UiUtils.centerWindow(dialog);
            dialog.setVisible(true);        // method blocks here until user closes dialog

            if (!dialog.isCancelled())
            {
                // Replaces the remark at its position instead of appending, so the command order
                // stays the same, then reselects that row.
                int index = commandsList.getSelectedIndex();
                aclModel.replaceCommand(index, new AclRemark((String) dialog.getValue()));
                aclCommandListModel.refresh();

                commandsList.setSelectedIndex(index);
                this.updateSaveButtons();
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, invalidCmdMsgString);
            return;
        }
    }

    /*
     * Validates the entered ACL name/number and, if acceptable, sets the ACL
     * on the model; otherwise shows the error and disables rule creation
     */
    private void aclIdUpdated()
    {
        // The raw text is used without trimming, so a trailing space is caught by the space check.
        String aclId = this.idField.getText();
        if (aclId != null)
        {
            boolean validAcl = true;

            Acl.Type type = getAclType(aclId);

            // Check that name-number is valid by name-rules (no spaces, question marks, etc
            if (aclId.indexOf(' ') >= 0 || aclId.indexOf('?') >= 0)
            {
                errorLabel.setText("Please enter a name using only alphanumeric characters and no white spaces or question marks.");
                validAcl = false;

            }
            else if (type == null)
            {
                errorLabel.setText("Invalid Named or Numbered ACL.  See Help for more details.");
                validAcl = false;
            }
            // Make sure no ACL with this id exists yet
            else if (this.editor.getConfigModel().hasAcl(aclId))
            {
                errorLabel.setText("An ACL with this name or number already exists. Please choose a different name.");
                validAcl = false;
            }

            // In create mode, a failed check disables rule creation and leaves the error shown;
            // the Acl set by an earlier valid id stays on the model. In edit mode the else branch
            // always runs, so the error is cleared and the Acl is set even when a check failed.
            if ((this.existingAclModel == null) && !validAcl)
            {
                this.createButton.setEnabled(false);
            }
            else
            {
                this.errorLabel.setText("");
                this.createButton.setEnabled(true);
                // Builds a new Acl from the current id and derived type each time, so the list
                // renderer and the rule dialogs use the latest one.
                this.aclModel.setAcl(new Acl(aclId, type));
            }
        }
    }

    /**
     * Save and preview need at least one command, plus one of: create mode, copy mode, or a
     * working model that is no longer equal to the original. For example, an unchanged edit that
     * is not a copy keeps both buttons disabled.
     */
    private void updateSaveButtons()
    {
        boolean enable =
                (this.aclModel.getCommands().size() != 0)
                        && (
                        (this.existingAclModel == null) ||
                                copyMode ||
                                !this.existingAclModel.equals(this.aclModel));

        this.saveToRouterButton.setEnabled(enable);
        this.previewCliButton.setEnabled(enable);
    }

    private void typeComboItemStateChanged(ItemEvent evt)
    {
        // A combo change fires DESELECTED for the old item and SELECTED for the new one; filtering
        // on SELECTED means the id is checked once per change.
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED)
        {
            aclIdUpdated();
        }
    }

    /**
     * Applies the working model to the editor only so that it can collect the resulting update
     * commands as CLI text. The finally block then always resets the editor to clean, so a preview
     * never leaves changes behind.
     */
    private void previewCliButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        String dialogTitle = "Preview CLI";

        try
        {
            // Uses the same remark-name check as save, so the preview is never built for an ACL
            // that saving would refuse.
            boolean hasRemarksError = AclUtility.hasRemarksWithSameNamesInGrps(this.aclModel);

            if (hasRemarksError)
            {
                JOptionPane.showMessageDialog(this, "Router doesn't allow remarks paired " +
                        "with a rule/orphaned remarks to have same names. Please correct this " +
                        "and try again.", dialogTitle, JOptionPane.ERROR_MESSAGE);
                return;
            }

            StringBuffer buffer = new StringBuffer();

            AclUtility.applyChangesToConfigModel(this.existingAclModel, this.aclModel, this.editor);

            // The OS type is read from the editor's device capabilities. If they are missing, the
            // exception below is handled by the catch block and shown as a generic error.
            CiscoOsType osType = (this.editor.getConfigModel().getDeviceCapabilities() != null) ?
                    this.editor.getConfigModel().getDeviceCapabilities().getOsType() : null;
            if (osType == null)
            {
                throw new IllegalStateException("Unable to determine OS for device " +
                        this.deviceInfo.getSerial().getSerialString());
            }

            // Turns the editor's pending update commands into CLI text in the buffer, in the
            // command style of the detected OS type.
            ConfigUtils.generateCliCommands(this.editor.getUpdateCommands(), buffer, osType);

            SdfUiUtils.showModalTextDialog(this, dialogTitle, buffer.toString());
        }
        catch (Exception e)
        {
            LOGGER.error("failed to generate CLI commands", e);
            String message = "An error occurred while generating the CLI commands.";
            JOptionPane.showMessageDialog(this, message, dialogTitle, JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            try
            {
                editor.setConfigModel(editor.getCleanConfigModel());
            }
            catch (Exception ex)
            {
                LOGGER.error("Unable to restore config model", ex);
            }
        }
    }

    /**
     * Grab the acl type from the prefix entered by the user
     *
     * @param id prefix entered by the user in the field, it maybe just numbers or letters
     *           or it may contain a combination of numbers letters and special characters
     * @return the acl type given the prefix
     */
    private Acl.Type getAclType(String id)
    {
        Acl.Type type = null;

        // The combo choice is needed because the same id is numbered standard, numbered extended
        // or invalid depending on the selection.
        AclTypes selectedType = (AclTypes) this.typeCombo.getSelectedItem();

        try
        {
            // This id is a number and therefore the type depends on
            // the acl list range the number falls into
            int number = Integer.parseInt(id);

            if (((number >= 1 && number <= 99) || (number >= 1300 && number <= 1999))
                    && (selectedType == AclTypes.STANDARD))
            {
                type = Acl.Type.NUMBERED_STANDARD;
            }
            else if (((number >= 100 && number <= 199) || (number >= 2000 && number <= 2699))
                    && (selectedType == AclTypes.EXTENDED))
            {
                type = Acl.Type.NUMBERED_EXTENDED;
            }
        }
        catch (NumberFormatException nfe)
        {
            // invalid
            if (leadingNumber.matcher(id).matches())
                type = null;
                // Now we know whether it is extended or standard
                // since it is a named acl, and is valid.
            else if (selectedType == AclTypes.EXTENDED)
                type = Acl.Type.NAMED_EXTENDED;
            else if (selectedType == AclTypes.STANDARD)
                type = Acl.Type.NAMED_STANDARD;
        }

        return type;
    }

    /**
     * Returns the live working model, not a copy, so a caller sees every change made in the
     * dialog.
     */
    public AclModel getAclModel()
    {
        return this.aclModel;
    }

    /**
     * A read-through adapter: size and elements come straight from aclModel's command list on each
     * call, so the JList always shows the model's current order.
     */
    private class AclCommandListModel extends AbstractListModel
    {
        @Override
        public int getSize()
        {
            return AclDialog.this.aclModel.getCommands().size();
        }

        @Override
        public AclCommand getElementAt(int index)
        {
            return AclDialog.this.aclModel.getCommands().get(index);
        }

        public void refresh()
        {
            // Marks the whole range as changed rather than tracking single edits. This one call
            // covers additions, removals, moves and replacements.
            fireContentsChanged(this, 0, getSize());
        }
    }

    /**
     * Shows each command as its CLI line for the current Acl, keeping the default look for
     * selection and focus.
     */
    private class ACLCommandListRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

            // The Acl is read on each paint, so the rows use whatever id and type the model holds
            // at that moment.
            Acl acl = AclDialog.this.aclModel.getAcl();
            if (value instanceof AclCommand)
                label.setText(((AclCommand) value).getCliCommandString(acl, true));
            return label;
        }
    }

    /**
     * Diffs the two rule lists and returns false at the first ADD entry. It returns true when the
     * diff has only removals or no entries at all, for example for two empty lists.
     */
    private static boolean isOnlyRemovingAclRules(List<AclRule> sourceRules,
                                                  List<AclRule> targetRules)
    {
        DiffGenerator<AclRule> diffGenerator =
                DiffGenerator.getListDiffGenerator(sourceRules, targetRules);

        for (DiffGenerator.DiffEntry<AclRule> diff : diffGenerator.diff())
        {
            if (diff.getType() == DiffGenerator.DiffType.ADD)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The two combo choices, each with the display label used by the combo's renderer and by the
     * edit-mode title.
     */
    private enum AclTypes implements Labeled
    {
        STANDARD("Standard"),
        EXTENDED("Extended");

        private String label;

        AclTypes(String label)
        {
            this.label = label;
        }

        @Override
        public String getDisplayName()
        {
            return this.label;
        }
    }
}
