/*
 * A dialog that binds an access list from the editor's config model to one interface in the
 * inbound and/or outbound direction, or unbinds the list currently on a direction, then pushes the
 * edited model to the device. The constructor fills the combo box with sorted ACL ids and the list
 * with interface names. Selecting an interface reads the current bindings from the editor's
 * working model into the labels and Remove buttons, and updateApplyButton enables Apply only when
 * a checked direction would change. Apply and Remove both record change ops on the shared
 * ConfigEditor and then call saveToRouter, which either marks the editor clean or replaces its
 * clean baseline with the device's reloaded model.
 */
package com.melritix.lanet.client.ui.acl.panels;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.acl.UiHelper;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.ui.dialogs.ComponentEscapeHandler;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplyToInterfacePanel extends JDialog {
    /**
     * Shared with the caller and holding both the working model and the clean baseline. Every
     * binding lookup here reads editor.getConfigModel(), so lookups see changes recorded but not
     * yet saved.
     */
    private final ConfigEditor editor;
    /**
     * Only its serial is used, to name the device for the config update and for the cache reload
     * after a failure.
     */
    private final DeviceInfo deviceInfo;
    /**
     * Supplies the device config manager and the config model cache that saveToRouter uses.
     */
    private final ClientServices services;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Raw combo box holding ACL ids. The handlers cast the selected item to String, so only
     * strings may be inserted.
     */
    private JComboBox aclComboBox;
    private JButton applyButton;
    private JButton cancelButton;
    private JCheckBox inCheckBox;
    private JLabel inLabel;
    private JButton inRemoveButton;
    /**
     * Holds interface names as strings. It is set to single selection, so each handler reads
     * exactly one selected value.
     */
    private JList interfaceList;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel4;
    private JScrollPane jScrollPane1;
    private JCheckBox outCheckBox;
    private JLabel outLabel;
    private JButton outRemoveButton;


    /**
     * Creates new form ApplyToInterfacePanel
     */
    public ApplyToInterfacePanel(final ClientServices services, final JDialog parent, final DeviceInfo deviceInfo,
                                 final ConfigEditor editor, final String selectedItem) {
        super(parent);
        // This must run first because it creates the combo box and the list that the rest of the
        // constructor fills. Selecting a combo item below fires the item listener and calls
        // updateApplyButton. That call is harmless here because no interface is selected yet, so
        // it returns before touching the editor.
        initComponents();

        this.services = services;
        this.editor = editor;
        this.deviceInfo = deviceInfo;

        // Sorting a copy leaves the model's own ACL collection untouched.
        final List<Acl> acls = new ArrayList<>(editor.getConfigModel().getAcls());
        Collections.sort(acls, new Comparator<Acl>() {
            @Override
            public int compare(final Acl o1, final Acl o2) {
                // Natural ordering of the ids. For string ids this is lexicographic, so "101"
                // sorts before "2".
                return o1.getId().compareTo(o2.getId());
            }
        });
        for (int i = 0; i < acls.size(); i++) {
            // The combo box starts empty, so inserting at index i places each id at its sorted
            // position.
            aclComboBox.insertItemAt(acls.get(i).getId(), i);
        }

        // With no requested id, the first ACL is preselected when at least one exists. With none,
        // the combo box stays empty.
        if (selectedItem == null) {
            if (aclComboBox.getItemCount() > 0)
                aclComboBox.setSelectedIndex(0);
        } else {
            // On a non-editable JComboBox, an id that is not in the list leaves the selection
            // unchanged, which here means nothing is selected.
            aclComboBox.setSelectedItem(selectedItem);
        }

        @SuppressWarnings({"unchecked"})
        final NameSortedListModel model = new NameSortedListModel();
        for (final String interfaceName : editor.getConfigModel().getInterfaceNames()) {
            model.addItem(interfaceName);
        }
        interfaceList.setModel(model);

        // The Remove buttons stay off until an interface selection shows that a list is bound in
        // that direction.
        inRemoveButton.setEnabled(false);
        outRemoveButton.setEnabled(false);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        aclComboBox = new JComboBox();
        jScrollPane1 = new JScrollPane();
        interfaceList = new JList();
        applyButton = new JButton();
        cancelButton = new JButton();
        inLabel = new JLabel();
        outLabel = new JLabel();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();
        inCheckBox = new JCheckBox();
        outCheckBox = new JCheckBox();
        inRemoveButton = new JButton();
        outRemoveButton = new JButton();

        // Closing the frame disposes the dialog, whereas Cancel and a successful Apply only hide
        // it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Apply Access List to Interface");

        jLabel1.setText("Access-List to Apply");

        // The Apply state depends on whether the chosen id differs from the current bindings, so
        // changing the ACL must re-evaluate it.
        aclComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                updateApplyButton();
            }
        });

        interfaceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        interfaceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent evt) {
                interfaceListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(interfaceList);

        applyButton.setText("Apply Access List to Selected Interface");
        // Starts disabled. Only updateApplyButton turns it on, once an interface and a direction
        // that would change are chosen.
        applyButton.setEnabled(false);
        applyButton.setMaximumSize(null);
        applyButton.setPreferredSize(new Dimension(230, 23));
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        inLabel.setText("none");

        outLabel.setText("none");

        jLabel2.setText("Access List applied:");

        jLabel4.setText("Access List applied:");

        inCheckBox.setText("Inbound Direction");
        inCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        inCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // An action listener fires on user clicks but not on programmatic setSelected calls, so
        // clearing the boxes in interfaceListValueChanged does not reach this handler.
        inCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                inCheckBoxActionPerformed(evt);
            }
        });

        outCheckBox.setText("Outbound Direction");
        outCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        outCheckBox.setMargin(new Insets(0, 0, 0, 0));
        outCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                outCheckBoxActionPerformed(evt);
            }
        });

        inRemoveButton.setText("Remove");
        inRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                inRemoveButtonActionPerformed(evt);
            }
        });

        outRemoveButton.setText("Remove");
        outRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                outRemoveButtonActionPerformed(evt);
            }
        });

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addGap(50, 50, 50)
                                                .addComponent(aclComboBox, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 219, GroupLayout.PREFERRED_SIZE)
                                                                .addGap(24, 24, 24)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(inCheckBox)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addGap(17, 17, 17)
                                                                                .addComponent(jLabel2))
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addGap(17, 17, 17)
                                                                                .addComponent(jLabel4))
                                                                        .addComponent(outCheckBox))
                                                                .addGap(24, 24, 24))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(applyButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(outLabel)
                                                        .addComponent(inLabel)
                                                        .addComponent(outRemoveButton)
                                                        .addComponent(inRemoveButton))
                                                .addComponent(cancelButton))))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(aclComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(81, 81, 81)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(inCheckBox)
                                                        .addComponent(inRemoveButton))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(inLabel))
                                                .addGap(28, 28, 28)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(outCheckBox)
                                                        .addComponent(outRemoveButton))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel4)
                                                        .addComponent(outLabel)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(27, 27, 27)
                                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
                                .addGap(33, 33, 33)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton)
                                        .addComponent(applyButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        // Hooks Escape-key handling for this dialog into the shared ComponentEscapeHandler.
        ComponentEscapeHandler.addDialogEscapeListener(this, false);
    }

    private void outRemoveButtonActionPerformed(final ActionEvent evt) {
        handleUnapply(InterfaceDirection.OUTPUT);
    }

    private void inRemoveButtonActionPerformed(final ActionEvent evt) {
        handleUnapply(InterfaceDirection.INPUT);
    }

    /**
     * The selected interface is non-null in normal use, because the Remove buttons are enabled
     * only while a selected interface shows a bound list. Removal is keyed by the interface and
     * direction port alone.
     */
    private void handleUnapply(final InterfaceDirection direction) {
        final String interfaceName = (String) interfaceList.getSelectedValue();
        final String aclId = (String) aclComboBox.getSelectedItem();
        final int confirm = JOptionPane.showConfirmDialog(this,
                "Are you sure you wish to remove this ACL from interface "
                        + interfaceName + "?", "Remove ACL", JOptionPane.OK_CANCEL_OPTION);
        if (confirm == JOptionPane.OK_OPTION) {
            try {
                setCursor(UiHelper.getNormalCursor());
                // The removal is recorded in the editor's working model before the save. If the
                // save fails, the method returns early, so the label and the Remove button keep
                // showing the old binding.
                editor.performChange(ChangeOpFactory.getInstance().
                        makeRemoveServiceAclOp(new InterfaceServicePort(interfaceName, direction)));
                if (!saveToRouter()) {
                    return;
                }
                if (InterfaceDirection.INPUT.equals(direction)) {
                    inLabel.setText("none");
                    inRemoveButton.setEnabled(false);
                }
                if (InterfaceDirection.OUTPUT.equals(direction)) {
                    outLabel.setText("none");
                    outRemoveButton.setEnabled(false);
                }

                // Relabelled only after saveToRouter reports success, since the device
                // configuration has now changed.
                cancelButton.setText("Close");
            } catch (final Exception ex) {
                JOptionPane.showMessageDialog(this, "Unable to Remove ACL from interface " + interfaceName);
                LOGGER.warn("Unable to unapply acl from interface", ex);
            } finally {
                setCursor(UiHelper.getNormalCursor());
            }
        }
    }


    /**
     * getRoot returns the nearest enclosing window, which for this JDialog is the dialog itself,
     * so the dialog is hidden rather than disposed.
     */
    private void cancelButtonActionPerformed(final ActionEvent evt) {
        SwingUtilities.getRoot(this).setVisible(false);
    }

    private void applyButtonActionPerformed(final ActionEvent evt) {

        final boolean in = inCheckBox.isSelected();
        final boolean out = outCheckBox.isSelected();
        final String aclId = (String) aclComboBox.getSelectedItem();
        boolean ready = true;

        if ((!inCheckBox.isEnabled()) || (!outCheckBox.isEnabled())) {
            JOptionPane.showMessageDialog(this, "Please select an interface to apply " + aclId);
            ready = false;
        } else if ((!in) && (!out)) {
            JOptionPane.showMessageDialog(this, "Please select a direction to apply " + aclId);
            ready = false;
        }

        if (ready) {
            final String interfaceName = (String) interfaceList.getSelectedValue();
            final String message = "Are you sure you wish to apply " + aclId + " \non interface " + interfaceName + "?";
            final int confirm = JOptionPane.showConfirmDialog(this,
                    message,
                    "Apply to Interface",
                    JOptionPane.OK_CANCEL_OPTION);

            if (confirm == JOptionPane.OK_OPTION) {
                try {
                    setCursor(UiHelper.getHourglassCursor());
                    // One add op is recorded per checked direction, each binding the same ACL id.
                    // With both boxes checked, two ops are recorded and then sent to the device in
                    // one save.
                    if (inCheckBox.isSelected()) {
                        editor.performChange(ChangeOpFactory.getInstance().
                                makeAddServiceAclOp(new ServiceAcl(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT), aclId)));
                    }
                    if (outCheckBox.isSelected()) {
                        editor.performChange(ChangeOpFactory.getInstance().
                                makeAddServiceAclOp(new ServiceAcl(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT), aclId)));
                    }

                    saveToRouter();
                    SwingUtilities.getRoot(this).setVisible(false);
                } catch (final Exception ex) {
                    LOGGER.warn("Error applying acl to interface", ex);
                    JOptionPane.showMessageDialog(this, "Unable to apply ACL on interface.  Attempting to reload router...");
                } finally {
                    setCursor(UiHelper.getNormalCursor());
                }
            }
        }
        // Reached on every click, including a declined confirmation. Apply stays off until the
        // next interface, checkbox or ACL change re-runs updateApplyButton.
        applyButton.setEnabled(false);
    }


    private void interfaceListValueChanged(final ListSelectionEvent evt) {

        // A newly selected interface starts with no direction checked. These programmatic changes
        // fire no ActionEvent, which is why this method calls updateApplyButton itself at the end.
        if (inCheckBox.isSelected()) {
            inCheckBox.setSelected(false);
        }
        if (outCheckBox.isSelected()) {
            outCheckBox.setSelected(false);
        }


        // An index of -1 means the selection was cleared. In that case the labels and Remove
        // buttons keep their previous values and only the Apply state is re-evaluated.
        final int index = interfaceList.getSelectedIndex();
        if (index != -1) {
            final String interfaceName = (String) interfaceList.getSelectedValue();
            // Each direction shows its bound ACL id with Remove enabled, or shows "none" with
            // Remove disabled.
            final String inboundAcl = getAclAppliedToInterface(interfaceName, InterfaceDirection.INPUT);
            if (inboundAcl != null) {
                inLabel.setText(inboundAcl);
                inRemoveButton.setEnabled(true);
            } else {
                inLabel.setText("none");
                inRemoveButton.setEnabled(false);
            }

            final String outboundAcl = getAclAppliedToInterface(interfaceName, InterfaceDirection.OUTPUT);
            if (outboundAcl != null) {
                outLabel.setText(outboundAcl);
                outRemoveButton.setEnabled(true);
            } else {
                outLabel.setText("none");
                outRemoveButton.setEnabled(false);
            }
        }
        this.updateApplyButton();
    }

    private void inCheckBoxActionPerformed(final ActionEvent evt) {
        // Without a selected interface the click does nothing, and Apply stays disabled.
        if (this.checkIfInterfaceIsSelected()) {
            this.updateApplyButton();
        }
    }

    private void outCheckBoxActionPerformed(final ActionEvent evt) {
        if (this.checkIfInterfaceIsSelected()) {
            this.updateApplyButton();
        }
    }

    private boolean checkIfInterfaceIsSelected() {
        final int index = interfaceList.getSelectedIndex();
        if (index != -1) {
            return true;
        }
        return false;
    }

    /**
     * Enables Apply only if some checked direction would change. Example: the interface has
     * inbound "101" and no outbound list, and the combo box shows "101". Checking only In gives
     * equal ids, so Apply is disabled. Checking Out finds outboundAcl null, so Apply is enabled.
     * Switching the combo box to "102" with In checked makes the ids differ, so Apply is enabled.
     * With no box checked, Apply is always disabled.
     */
    private void updateApplyButton() {
        final String interfaceName = (String) interfaceList.getSelectedValue();
        if (interfaceName == null) {
            applyButton.setEnabled(false);
            return;
        }

        final String inboundAcl = getAclAppliedToInterface(interfaceName, InterfaceDirection.INPUT);
        final String outboundAcl = getAclAppliedToInterface(interfaceName, InterfaceDirection.OUTPUT);
        final String aclName = (String) aclComboBox.getSelectedItem();
        if (((inboundAcl == null) && inCheckBox.isSelected()) ||
                ((outboundAcl == null) && outCheckBox.isSelected()) ||
                ((inCheckBox.isSelected()) && (!Objects.equals(inboundAcl, aclName))) ||
                ((outCheckBox.isSelected()) && (!Objects.equals(outboundAcl, aclName)))) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
    }

    private String getAclAppliedToInterface(final String interfaceName, final InterfaceDirection direction) {
        final InterfaceServicePort port = new InterfaceServicePort(interfaceName, direction);
        // Checking for a binding first means getServiceAclForServicePort is only called for a port
        // that has one. Because the working model is read, unsaved ops are reflected.
        if (editor.getConfigModel().hasServiceAclForServicePort(port)) {
            return editor.getConfigModel().getServiceAclForServicePort(port).getAclId();
        } else {
            return null;
        }
    }

    /**
     * Returns true only when the device accepted the update. Callers such as handleUnapply use a
     * false result to skip updating the UI.
     */
    private boolean saveToRouter() {
        boolean saved = false;
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // The callable returns null on success. On failure it returns the device's reloaded
            // model paired with the exception that caused it.
            final ImmutablePair<ConfigModel, Exception> result = UiUtils.runWithProgressWindow(new Callable<ImmutablePair<ConfigModel, Exception>>() {
                @Override
                public ImmutablePair<ConfigModel, Exception> call() throws ConfigureException, ConnectionUnavailableException {
                    try {
                        // Sends the clean baseline together with the edited model for this device
                        // serial.
                        services.getDeviceConfigManager().updateConfig("Save ACL Configuration", ApplyToInterfacePanel.this, deviceInfo.getSerial(), editor.getCleanConfigModel(), editor.getConfigModel(), false, false, false);
                        return null;
                    } catch (final Exception e) {
                        LOGGER.error("failed to save config to router", e);
                        // If this reload also throws, the exception leaves call(), and whatever
                        // runWithProgressWindow then throws is handled by the outer catch below.
                        final ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceInfo.getSerial(), false);
                        return ImmutablePair.makePair(routerModel, e);
                    }
                }
            }, this, "Saving to device...");

            if (result == null) { // result will be null if there were no errors
                // On success the working model becomes the new clean baseline, and saved becomes
                // true.
                editor.markClean();
                saved = true;
            } else {
                editor.setCleanConfigModel(result.getFirst()); // reloaded device config becomes the clean baseline
                final String title = "Save to Device";
                final String message = "Could not save changes to the device.\n" + result.getSecond().getMessage();
                JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
            }
        } catch (final Exception e) { // error in reloading router;
            LOGGER.error("failed to reload router config", e);
            final String title = "Save to Device";
            final String message = "Could not save changes to device.  Manage ACL dialog could not be re-synchronized with the current device state, and must be closed.";
            final JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
            scrollPane.setBorder(null);
            scrollPane.setPreferredSize(new Dimension(100, 75));
            JOptionPane.showMessageDialog(this, scrollPane, title, JOptionPane.ERROR_MESSAGE);
            setVisible(false);
        }
        // Every failure inside is caught, so the cursor is always reset before returning.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return saved;
    }

}
