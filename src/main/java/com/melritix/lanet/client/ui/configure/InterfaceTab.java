/*
 * Swing panel that lists a device configuration's interfaces and their service ports in a tree,
 * shows the chosen interface's settings in a form, and attaches or removes service policies, all
 * through one shared ConfigEditor. Tree clicks become InterfaceSelection values held in a
 * selection context, and its listener fills the form and moves the tree to match. Form edits
 * become change ops passed to editor.performChange, while the Updater listener copies changes the
 * editor reports back into the form for the selected interface. The updatingFormCount counter
 * marks form updates made by code, so the item and property listeners don't send them back to the
 * model. Policy actions are enabled from the current selection and from the flag set by setActive.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.ui.configure.tasks.ApplyPolicyDlg;
import com.melritix.lanet.client.ui.configure.tasks.ApplyPolicyDlg2;
import com.melritix.lanet.client.ui.configure.tasks.UnapplyPolicyDlg;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.jcip.annotations.Immutable;
import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The center of this BorderLayout panel is a single split pane; all editing state lives in the
 * shared editor, and this panel only mirrors the selected interface.
 */
public class InterfaceTab extends JPanel {

    /**
     * Throws IllegalArgumentException when dialog, editor or selectedInterfaceNames is null;
     * preferences is not checked and is only read later by the remove-policy confirmation and the
     * bulk apply dialog.
     */
    public InterfaceTab(
            ClientPreferences preferences,
            ConfigureDialog dialog,
            ConfigEditor editor, List<String> selectedInterfaceNames
    ) {

        super(new BorderLayout());

        if (dialog == null) {
            throw new IllegalArgumentException("dialog is null");
        }

        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }

        this.preferences = preferences;
        this.dialog = dialog;
        this.editor = editor;
        // Holds the interface names the bulk apply action may offer; it is intersected with the
        // model's interfaces each time that action runs.
        this.selectedInterfaceNames = CollectionUtils.toImmutableList(selectedInterfaceNames);
        // Must run before the popup menu and the tree toolbar buttons are built, because both wrap
        // the action fields set here, which would otherwise still be null.
        createActions();
        popupMenu = new JPopupMenu();
        popupMenu.add(new JMenuItem(applyPolicyAction));
        popupMenu.add(new JMenuItem(removePolicyAction));

        // get the default link fragment delay before the form and its listeners are created
        defaultFragmentDelay = editor.getEntityValidator().getPppMultilinkFragmentDelayValidator()
                .getLowerBound().getValue();

        // Created before makeContentPanel so that the tree and form listeners, which read
        // selectionContext when events arrive, always find it set; its listener is what loads the
        // form on each selection change.
        selectionContext = new InterfaceSelectionContext();
        selectionContext.addSelectionListener(new InterfaceSelectionListener());

        // Builds every form field and the tree, so all later steps that touch those fields must
        // come after this call.
        add(this.makeContentPanel(), BorderLayout.CENTER);

        // sync the form with changes made in the editor
        editor.addConfigChangeListener(new Updater());
        // Keeps the error list under the form in step with the editor's validation results
        // whenever they change.
        editor.addErrorListener(new ErrorListener());

        // Runs after makeContentPanel because it writes to errorComponent, which that call
        // creates; it fills the error list's starting state.
        updateErrors();

    }

    /**
     * Left side holds the interface tree at a preferred 250 pixels wide, right side the property
     * form at 400, separated by a 6 pixel draggable divider.
     */
    private JPanel makeContentPanel() {

        JideSplitPane topSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        topSplitPane.setDividerSize(6);

        JComponent interfaceTreePanel = makeInterfaceTreePanel();
        interfaceTreePanel.setPreferredSize(new Dimension(250, 250));
        topSplitPane.add(interfaceTreePanel);

        JComponent interfacePropertiesPanel = makeInterfacePropertiesPanel();
        topSplitPane.add(interfacePropertiesPanel);
        interfacePropertiesPanel.setPreferredSize(new Dimension(400, 250));

        return topSplitPane;

    }

    /**
     * Builds the scrollable interface tree and wires it to the selection context and the port
     * popup menu; the returned panel contains only the tree.
     */
    private JComponent makeInterfaceTreePanel() {

        JPanel panel = new JPanel(new BorderLayout());
        // titled border without a line around the panel
        TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Interfaces");
        border.setTitleColor(panel.getForeground());
        panel.setBorder(border);

        // The same tree model supplies the cell renderer, so node appearance follows that model's
        // own rules for interfaces and ports.
        InterfaceTreeModel interfaceTreeModel = new InterfaceTreeModel(this.editor);
        this.interfaceTree = new JTree(interfaceTreeModel);

        // With the root hidden, the top visible level is interfaces and the next is service ports,
        // so a selected path holds the root at index 0, an interface node at 1 and an optional
        // port node at 2.
        this.interfaceTree.setRootVisible(false);
        this.interfaceTree.setShowsRootHandles(true);
        // Single selection means the new lead path is the whole selection, which the listener
        // below relies on.
        this.interfaceTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.interfaceTree.setCellRenderer(interfaceTreeModel.getRenderer());
        // Expands every node once at build time so all service ports are visible when the tab
        // opens.
        SdfUiUtils.expandAll(this.interfaceTree);

        JComponent treePanel = new JScrollPane(this.interfaceTree);
        panel.add(treePanel, BorderLayout.CENTER);

        final JButton applyPolicyButton = SdfUiUtils.makeToolBarButton(applyPolicyAction);
        applyPolicyButton.setName("applyPolicy");

        final JButton removePolicyButton = SdfUiUtils.makeToolBarButton(removePolicyAction);
        removePolicyButton.setName("removePolicy");

        // Turns each tree selection into a selection-context update; the depth of the selected
        // path decides whether an interface alone or an interface plus port is selected.
        this.interfaceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                // A cleared selection gives a null lead path; the empty array then falls to the
                // default branch and selects null.
                Object[] nodes = ((path != null) ? path.getPath() : new Object[0]);

                // Example: root > "Serial0" has length 2 and yields InterfaceSelection("Serial0");
                // root > "Serial0" > a port node has length 3 and also carries that ServicePort.
                switch (nodes.length) {
                    case 2:
                        InterfaceTab.this.selectionContext.select(new InterfaceSelection((String)((DefaultMutableTreeNode)nodes[1]).getUserObject()));
                        break;
                    case 3:
                        InterfaceTab.this.selectionContext.select(new InterfaceSelection(
                                (String)((DefaultMutableTreeNode)nodes[1]).getUserObject(),
                                (ServicePort)((DefaultMutableTreeNode)nodes[2]).getUserObject()
                        ));
                        break;
                    default:
                        InterfaceTab.this.selectionContext.select(null);
                        break;
                }

            }
        });

        // Opens the policy popup on service-port nodes; the same handling is attached to press and
        // release because platforms differ in which of the two reports the popup trigger.
        this.interfaceTree.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent me) {
                TreePath path = InterfaceTab.this.interfaceTree.getPathForLocation(me.getX(), me.getY());
                // Only port nodes at depth 3 get the menu; clicks on interfaces or empty space
                // return early and are left to the tree's normal handling.
                if (path == null || path.getPathCount() != 3) {
                    return;
                }
                // Selects the node under the pointer first, so the popup actions, which read the
                // selection context, act on that port and their enabled state matches it.
                InterfaceTab.this.interfaceTree.setSelectionPath(path);
                InterfaceTab.this.showPopup(me);

            }
            @Override
            public void mouseReleased(MouseEvent me) {
                TreePath path = InterfaceTab.this.interfaceTree.getPathForLocation(me.getX(), me.getY());
                if (path == null || path.getPathCount() != 3) {
                    return;
                }
                InterfaceTab.this.interfaceTree.setSelectionPath(path);
                InterfaceTab.this.showPopup(me);

            }
        });

        return panel;

    }

    /**
     * isPopupTrigger filters out ordinary clicks, so of the two calls per click at most the one
     * matching the platform's trigger opens the menu.
     */
    private void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            popupMenu.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * Builds the right-hand form; it holds no data until a selection arrives through
     * InterfaceSelectionListener, and its listeners turn user changes into model changes.
     */
    private JComponent makeInterfacePropertiesPanel() {

        JLabel nameLabel = new JLabel("Interface name:");
        // Name, IP address and mask are read-only displays filled from the model; they never feed
        // changes back.
        this.nameField = new JTextField();
        this.nameField.setEditable(false);
        this.nameField.setName("name");

        JLabel descriptionLabel = new JLabel("Interface description:");
        this.descriptionArea = new JTextArea(4, 80);
        this.descriptionArea.setName("description");
        this.descriptionArea.setLineWrap(true);
        this.descriptionArea.setWrapStyleWord(true);
        // Uses the UI default for an inactive text field's background, falling back to white, so
        // the read-only description looks like the other read-only fields.
        this.descriptionArea.setBackground(UiResources.getColor("TextField.inactiveBackground", Color.WHITE));
        descriptionLabel.setLabelFor(this.descriptionArea);
        JScrollPane descriptionScroll = new JScrollPane(
                this.descriptionArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );

        JLabel ipAddressLabel = new JLabel("IP address:");
        this.ipAddressField = new JTextField();
        this.ipAddressField.setEditable(false);
        this.ipAddressField.setName("ipAddress");

        JLabel ipAddressMaskLabel = new JLabel("IP address mask:");
        this.ipAddressMaskField = new JTextField();
        this.ipAddressMaskField.setEditable(false);
        this.ipAddressMaskField.setName("ipAddressMask");

        this.preclassifyCheck = new JCheckBox("Pre-classify");
        this.preclassifyCheck.setName("preclassify");

        this.enablePppMultilinkCheck = new JCheckBox("Link Fragmentation:");
        this.linkFragLabel = new JLabel("Link Fragmentation:");

        this.fragmentDelayCheck = new JCheckBox("Maximum delay:");
        // The integer formatter makes the field's value an Integer, which updateMultilinkInModel
        // casts it to.
        this.fragmentDelayField = new JFormattedTextField(Formatters.getIntegerFormatter());
        this.fragmentDelayUnitLabel = new JLabel("ms");

        this.interleaveCheck = new JCheckBox("Interleave");
        this.interleaveCheck.setName("interleave");

        this.errorComponent = new ErrorComponent();
        this.errorComponent.setName("error");

        // Sends a ReplaceInterfaceOp when the user toggles pre-classify, and puts the box back if
        // the editor rejects the change.
        this.preclassifyCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                InterfaceSelection selection;
                // Skips events caused by form loading (counter above zero) and events with no
                // interface selected; the assignment inside the condition fetches the selection
                // only when the counter is zero.
                if ((updatingFormCount == 0) && ((selection = InterfaceTab.this.selectionContext.getSelection()) != null)) {
                    boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
                    ConfigModel model = InterfaceTab.this.editor.getConfigModel();
                    com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface interfac = model.getInterface(selection.getName());

                    // Compares with the model first so that a toggle that already matches the
                    // model produces no change op.
                    if (interfac.isPreclassify() != selected) {
                        // setPreclassify returns a new Interface that is assigned back, and the
                        // whole interface is then replaced through the op.
                        interfac = interfac.setPreclassify(selected);

                        if (!performChange(OP_FACTORY.makeReplaceInterfaceOp(interfac), "Change Pre-Classify")) {
                            // rollback the preclassify check
                            try {
                                // The rollback runs with the counter raised so that this listener
                                // ignores the resulting event instead of issuing the reverse
                                // change.
                                updatingFormCount++;
                                InterfaceTab.this.preclassifyCheck.setSelected(!selected);
                            }
                            finally {
                                updatingFormCount--;
                            }
                        }

                    }
                }

            }
        });

        // Drives the enabled state of the fragment delay and interleave boxes from the link
        // fragmentation box, then pushes the multilink setting to the model.
        this.enablePppMultilinkCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
                // This runs even while the form is being loaded by code, so loading a multilink
                // setting also enables or disables the child boxes.
                InterfaceTab.this.fragmentDelayCheck.setEnabled(selected);
                InterfaceTab.this.interleaveCheck.setEnabled(selected);

                // clear the children
                if (!selected) {
                    // Clears the children with the counter raised so their own listeners don't
                    // each send a multilink change; a single update follows below.
                    try {
                        updatingFormCount++;
                        InterfaceTab.this.fragmentDelayCheck.setSelected(false);
                        InterfaceTab.this.fragmentDelayField.setValue(null);
                        InterfaceTab.this.interleaveCheck.setSelected(false);
                    }
                    finally {
                        updatingFormCount--;
                    }
                }

                // update the model
                InterfaceSelection selection = InterfaceTab.this.selectionContext.getSelection();
                // Example: when updateMultilinkInForm unticks this box the counter is already 1,
                // the inner try takes it to 2 and back to 1, and this check then skips the model;
                // a boolean flag would have been reset to false by the inner finally.
                if ((selection != null) && (updatingFormCount == 0)) {
                    updateMultilinkInModel(selection.getName());
                }

            }
        });

        // The delay field and its unit label are only usable while the delay box is ticked.
        this.fragmentDelayCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
                InterfaceTab.this.fragmentDelayField.setEnabled(selected);
                InterfaceTab.this.fragmentDelayUnitLabel.setEnabled(selected);

            }
        });

        // One handler for both the delay field's value changes and the interleave toggles, each
        // rebuilding the whole multilink setting from the form for the selected interface.
        class MultilinkUpdater implements ItemListener, PropertyChangeListener {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                InterfaceSelection selection = InterfaceTab.this.selectionContext.getSelection();
                if ((selection != null) && (updatingFormCount == 0)) {
                    updateMultilinkInModel(selection.getName());
                }

            }

            @Override
            public void itemStateChanged(ItemEvent e) {
                InterfaceSelection selection = InterfaceTab.this.selectionContext.getSelection();
                if ((selection != null) && (updatingFormCount == 0)) {
                    updateMultilinkInModel(selection.getName());
                }

            }
        }

        MultilinkUpdater updater = new MultilinkUpdater();
        // When the user ticks the delay box, this fills in the validator's lower bound as a
        // starting value; unticking clears the field.
        this.fragmentDelayCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (updatingFormCount == 0) {
                    boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
                    // Example: with a lower bound of 10, ticking sets the field to 10, the
                    // resulting value change reaches MultilinkUpdater, and the model gets a
                    // PppMultilink with delay 10 and the current interleave state.
                    InterfaceTab.this.fragmentDelayField.setValue(selected ? Integer.valueOf(defaultFragmentDelay) : null);
                }
            }
        });

        // Listens to the "value" property only, which a JFormattedTextField changes on commit, so
        // partial typing does not reach the model.
        this.fragmentDelayField.addPropertyChangeListener("value", updater);
        this.interleaveCheck.addItemListener(updater);

        // Every editable control starts disabled; the selection listener and the link
        // fragmentation listener enable only what applies to the selected interface.
        this.descriptionArea.setEditable(false);
        this.preclassifyCheck.setEnabled(false);
        this.enablePppMultilinkCheck.setEnabled(false);
        this.fragmentDelayCheck.setEnabled(false);
        this.fragmentDelayField.setEnabled(false);
        this.fragmentDelayUnitLabel.setEnabled(false);
        this.interleaveCheck.setEnabled(false);

        // Layout strings: 40 pixel top inset; the first column is at most 300 wide and never
        // grows; the last column takes extra width; "unrel" rows add a larger gap between groups,
        // and the "push" gap before the last row pins the error list to the bottom.
        JPanel panel = new JPanel(
                new MigLayout(
                        "align leading, insets 40 n n n, fill",
                        "[:300:300, shrinkprio 0, growprio 0, grow 0][shrinkprio 1, growprio 0, grow 0][growprio 1, grow 1]",
                        "[]unrel[]unrel[]unrel[][]unrel[]unrel[]unrel[][][]push[]"
                )
        );

        // "split 2" puts the label and its field in one cell; the field grows across the rest of
        // it, while the label keeps its preferred width.
        panel.add(nameLabel, "split 2, width pref!");
        panel.add(nameField, "growx 1, height pref!, wrap");
        panel.add(ipAddressLabel, "split 2, width pref!");
        panel.add(ipAddressField, "growx 1, height pref!, wrap");
        panel.add(ipAddressMaskLabel, "split 2, width pref!");
        panel.add(ipAddressMaskField, "growx 1, height pref!, wrap");
        panel.add(descriptionLabel, "width pref!, wrap");
        panel.add(descriptionScroll, "height pref!, wrap");
        panel.add(preclassifyCheck, "width pref!, wrap");
        panel.add(linkFragLabel, "width pref!, wrap");
        // "gapx indent!" indents the delay and interleave rows under the link fragmentation
        // heading; the delay box, field and unit share one cell via "split 3".
        panel.add(fragmentDelayCheck, "gapx indent!, width pref!, split 3");
        panel.add(fragmentDelayField, "growx 1");
        panel.add(fragmentDelayUnitLabel, "width pref!, wrap");
        panel.add(interleaveCheck, "gapx indent!, width pref!, wrap");

        // span 3 makes these elements span across the panel
        panel.add(errorComponent, "growx 1, span 3, wrap");

        return panel;

    }

    /**
     * Returns true when the editor accepts the change, false after logging the failure and showing
     * an error dialog; it never rethrows, so callers decide whether to roll back.
     */
    private boolean performChange(ChangeOp change, String description) {

        if (change == null) {
            throw new IllegalArgumentException("change is null");
        }

        // apply the change; if anything goes wrong, show an error message
        try {
            editor.performChange(change);
            return true;
        }
        catch (Exception e) {
            LOGGER.error("failed to perform change: " + change, e);
            // Walks to the innermost cause, keeping the last non-null message. Example: an
            // exception "A" caused by one with no message, caused by "B", gives "B".
            Throwable t = e;
            String errorMessage = t.getMessage();
            while (t.getCause() != null) {
                t = t.getCause();
                if (t.getMessage() != null) {
                    errorMessage = t.getMessage();
                }
            }
            // If no exception in the chain has a message, errorMessage stays null and the text
            // reads "<description> failed: null".
            String message = description + " failed: " + errorMessage;
            JOptionPane.showMessageDialog(dialog, message, description, JOptionPane.ERROR_MESSAGE);
            return false;
        }

    }

    /**
     * Loads the multilink controls from the model for the given interface with the counter raised;
     * a null name, or an interface without multilink, clears every control.
     */
    private void updateMultilinkInForm(String interfaceName) {
        PppMultilink pppMultilink = (interfaceName == null) ? null : editor.getConfigModel().getPppMultilink(interfaceName);

        try {
            updatingFormCount++;
            if (pppMultilink != null) {
                enablePppMultilinkCheck.setSelected(true);
                Integer fragmentDelay = pppMultilink.getFragmentDelay();
                fragmentDelayCheck.setSelected(fragmentDelay != null);
                fragmentDelayField.setValue(fragmentDelay);
                interleaveCheck.setSelected(pppMultilink.isInterleave());
            } else {
                enablePppMultilinkCheck.setSelected(false);
                fragmentDelayCheck.setSelected(false);
                fragmentDelayField.setValue(null);
                interleaveCheck.setSelected(false);
            }

        }
        finally {
            updatingFormCount--;
        }
    }

    /**
     * Builds the multilink setting from the current form state and sends it as a
     * ChangePppMultilinkOp for the named interface.
     */
    private void updateMultilinkInModel(String interfaceName) {

        // update the model
        editor.getConfigModel();

        PppMultilink pppMultilink = null;
        // The delay is taken only while its box is ticked. Example: fragmentation ticked, delay
        // unticked, interleave ticked gives PppMultilink(null, true).
        Integer fragmentDelay = (fragmentDelayCheck.isSelected() ? (Integer)fragmentDelayField.getValue() : null);
        boolean interleave = interleaveCheck.isSelected();
        // A fresh PppMultilink is built from the form while link fragmentation is ticked. When it
        // is unticked, null is passed so that multilink is removed.
        if (enablePppMultilinkCheck.isSelected()) {
            pppMultilink = new PppMultilink(fragmentDelay, interleave);
        }

        // Failures are reported by performChange; the form keeps the user's values, and the
        // Updater only rewrites it when the editor reports an applied change.
        performChange(OP_FACTORY.makeChangePppMultilinkOp(interfaceName, pppMultilink), "Change PPP Multilink");

    }

    /**
     * Adds the three bulk remove buttons to a toolbar owned by the caller; their enabled state
     * follows setActive.
     */
    public void populatePolicyTasks(JToolBar parentToolBar) {
        JButton removeAllPolicy = SdfUiUtils.makeToolBarButton(this.removeAllPolicyAction);
        parentToolBar.add(removeAllPolicy);
        JButton removeAllInPolicy = SdfUiUtils.makeToolBarButton(this.removeAllInputPolicyAction);
        parentToolBar.add(removeAllInPolicy);
        JButton removeAllOutPolicy = SdfUiUtils.makeToolBarButton(this.removeAllOutputPolicyAction);
        parentToolBar.add(removeAllOutPolicy);
    }

    /**
     * setAction copies the action's name into the button text, so the text is cleared afterwards
     * to leave an icon-only button.
     */
    public void setApplyPolicyActionInTab(JButton button) {
        button.setAction(this.applyPolicyToInterfaceAction);
        button.setText(null);
    }

    public void setRemovePolicyActionInTab(JButton button) {
        button.setAction(this.removePolicyFromInterfaceAction);
        button.setText(null);
    }

    /**
     * Recomputes action enablement only when the flag actually changes; while inactive, every
     * policy action here that updateActionEnableState manages is disabled.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            updateActionEnableState();
        }
    }

    /**
     * Linear scan for the first child whose user object equals the value, with Objects.equals so a
     * null value matches a null user object; throws NoSuchElementException when nothing matches.
     */
    private static DefaultMutableTreeNode getFirstMatchingChild(DefaultMutableTreeNode parent, Object value) throws NoSuchElementException {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (Objects.equals(node.getUserObject(), value)) {
                return node;
            }
        }

        throw new NoSuchElementException("no matching child for parent=" + parent + "; value=" + value);
    }

    /**
     * Rebuilds the tree path for a selection by looking up the interface node and, if present, the
     * port node; throws NoSuchElementException if the tree has no such node.
     */
    private TreePath getTreePathForSelection(InterfaceSelection selection) {
        String interfaceName = selection.getName();
        ServicePort port = selection.getServicePort();

        DefaultMutableTreeNode root = (DefaultMutableTreeNode)interfaceTree.getModel().getRoot();
        DefaultMutableTreeNode interfaceNode = getFirstMatchingChild(root, interfaceName);
        if (port == null) {
            return new TreePath(new Object[] { root, interfaceNode });
        }

        DefaultMutableTreeNode portNode = getFirstMatchingChild(interfaceNode, port);
        return new TreePath(new Object[] { root, interfaceNode, portNode });
    }

    /**
     * Logs and shows a failed action, using the innermost non-null message found along the cause
     * chain.
     */
    private void handleFailedAction(String actionName, Exception e) {
        Throwable t = e;
        String message = t.getMessage();
        while (t.getCause() != null) {
            t = t.getCause();
            if (t.getMessage() != null) {
                message = t.getMessage();
            }
        }
        LOGGER.error(actionName + " failed: " + message, e);
        // Example: a message "timeout" gives "Remove policy could not be performed:  timeout";
        // with no message anywhere the text ends at "could not be performed.".
        message = (message == null) ? (actionName + " could not be performed.") : (actionName + " could not be performed:  " + message);
        JOptionPane.showMessageDialog(dialog, message, actionName, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Value naming one interface and, optionally, one of its service ports; the name is required,
     * and the "set" methods return new instances instead of changing this one.
     */
    @Immutable
    private static class InterfaceSelection {

        public InterfaceSelection(String name) {
            this(name, null);
        }

        public InterfaceSelection(String name, ServicePort servicePort) {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }

            this.name = name;
            this.servicePort = servicePort;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns a copy with the name replaced and the service port kept.
         */
        public InterfaceSelection setName(String name) {
            return new InterfaceSelection(name, servicePort);
        }

        public ServicePort getServicePort() {
            return servicePort;
        }

        /**
         * Returns a copy with the service port replaced and the name kept.
         */
        public InterfaceSelection setDirection(ServicePort servicePort) {
            return new InterfaceSelection(name, servicePort);
        }

        public boolean isServicePortSelected() {
            return (servicePort != null);
        }

        @Override
        public String toString() {
            return "InterfaceSelection[name=" + name + ",servicePort=" + servicePort + "]";
        }

        /**
         * Two selections are equal when both the name and the port match, so re-selecting the same
         * node yields an equal value.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof InterfaceSelection)) {
                return false;
            }

            InterfaceSelection is = (InterfaceSelection)o;
            return (Objects.equals(name, is.name)) && (Objects.equals(servicePort, is.servicePort));
        }

        /**
         * XOR of the two hashes stays consistent with equals; a null port contributes 0.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(name) ^ Objects.hashCode(servicePort);
        }

        private final String name;
        private final ServicePort servicePort;

    }

    /**
     * Selection holder for this tab whose shouldSelect check refuses selections naming an
     * interface the model no longer has.
     */
    private class InterfaceSelectionContext extends BasicSelectionContext<InterfaceSelection> {

        @Override
        protected boolean shouldSelect(InterfaceSelection selection) {
            // Null, meaning nothing selected, always passes; otherwise the interface must exist in
            // the current config model.
            return ((selection == null) || editor.getConfigModel().hasInterface(selection.getName()));
        }

        @Override
        public boolean select(InterfaceSelection selection) {
            return super.select(selection);
        }

    }

    /**
     * Loads the form, the error list and action enablement for each new selection, then moves the
     * tree to match it.
     */
    public class InterfaceSelectionListener implements SelectionListener<InterfaceSelection> {

        public void selectionChanged(SelectionEvent<InterfaceSelection> event) {

            InterfaceSelection selection = event.getNewSelection();
            boolean interfaceSelected = (selection != null);
            ConfigModel model = editor.getConfigModel();
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface interfac = (interfaceSelected
                    ? model.getInterface(selection.getName())
                    : null
            );

            PppMultilink pppMultilink = (interfaceSelected ? model.getPppMultilink(selection.getName()) : null);

            updateActionEnableState();
            updateErrors();

            // Pre-classify applies only to tunnels and to names starting with "Virtual-Template",
            // link fragmentation only to multilink interfaces; the short-circuit avoids reading a
            // null interface when nothing is selected.
            preclassifyCheck.setEnabled(interfaceSelected && (interfac.isTunnel() || interfac.getName().startsWith("Virtual-Template")));
            enablePppMultilinkCheck.setEnabled(interfaceSelected && interfac.isMultilink());

            // Fields are filled with the counter raised, so the checkbox and field listeners don't
            // send these values back as changes.
            try {
                updatingFormCount++;
                nameField.setText((interfaceSelected ? interfac.getName() : null));
                descriptionArea.setText((interfaceSelected ? interfac.getDescription() : null));
                // Moves the caret to the start so a long description shows its first lines rather
                // than its end.
                InterfaceTab.this.descriptionArea.setCaretPosition(0);
                ipAddressField.setText((interfaceSelected && interfac.getIpAddress() != null ? interfac.getIpAddress().format() : null));
                ipAddressMaskField.setText((interfaceSelected && interfac.getIpAddressMask() != null ? interfac.getIpAddressMask().format() : null));
                preclassifyCheck.setSelected((interfaceSelected && interfac.isPreclassify()));

                if (pppMultilink != null) {
                    enablePppMultilinkCheck.setSelected(true);
                    fragmentDelayCheck.setSelected(pppMultilink.getFragmentDelay() != null);
                    fragmentDelayField.setValue(pppMultilink.getFragmentDelay());
                    interleaveCheck.setSelected(pppMultilink.isInterleave());
                } else {
                    enablePppMultilinkCheck.setSelected(false);
                    fragmentDelayCheck.setSelected(false);
                    fragmentDelayField.setValue(null);
                    interleaveCheck.setSelected(false);
                }

            }
            finally {
                updatingFormCount--;
            }

            // Needed when the selection comes from somewhere other than a tree click: the path is
            // expanded, selected and scrolled into view so tree and form agree.
            if (selection != null) {
                TreePath path = getTreePathForSelection(selection);
                interfaceTree.expandPath(path);
                interfaceTree.setSelectionPath(path);
                interfaceTree.scrollPathToVisible(path);
            }

        }

    }

    /**
     * Shows only validation errors whose source is the selected interface; with nothing selected
     * the list is empty.
     */
    private void updateErrors() {

        InterfaceSelection selection = selectionContext.getSelection();

        List<String> messages;

        if (selection == null) {
            messages = Collections.emptyList();
        }
        else {
            messages = new ArrayList<String>();
            for (ValidationError error : editor.getValidationErrors()) {
                EntityRef source = error.getSource();
                // Example: an INTERFACE error with source name "Serial0" is shown only while
                // "Serial0" is selected; errors on other entity types never appear here.
                if (source.getType().equals(EntityRef.Type.INTERFACE) && source.getName().equals(selection.getName())) {
                    messages.add(error.getErrorMessage());
                }
            }
        }

        // The number of messages changes the component's size, so it is revalidated for layout and
        // repainted.
        errorComponent.setErrorMessages(messages);
        errorComponent.revalidate();
        errorComponent.repaint();

    }

    /**
     * Recomputes the error list for the current selection on every validation change, whichever
     * entity changed.
     */
    private class ErrorListener implements ValidationChangeListener {

        public void validationChanged(ValidationChangeEvent e) {
            updateErrors();
        }

    }

    /**
     * Copies changes applied by the editor into the form when they concern the selected interface;
     * other op types and other interfaces are ignored.
     */
    private class Updater implements ConfigChangeListener {

        @Override
        public void configChanged(ConfigChangeEvent e) {

            com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp change = e.getChange();

            InterfaceSelection selection;
            if ((selection = InterfaceTab.this.selectionContext.getSelection()) != null) {

                if (change instanceof ReplaceInterfaceOp) {
                    Interface interfac = ((ReplaceInterfaceOp)change).getInterface();
                    // Only the interface shown in the form is refreshed; fields are written with
                    // the counter raised so no change is echoed back.
                    if (selection.getName().equals(interfac.getName())) {
                        try {
                            updatingFormCount++;
                            nameField.setText(interfac.getName());
                            descriptionArea.setText(interfac.getDescription());

                            String address = (interfac.getIpAddress() != null ? interfac.getIpAddress().format() : null);
                            String mask = (interfac.getIpAddressMask() != null ? interfac.getIpAddressMask().format() : null);
                            ipAddressField.setText(address);
                            ipAddressMaskField.setText(mask);

                            preclassifyCheck.setSelected(interfac.isPreclassify());
                        }
                        finally {
                            updatingFormCount--;
                        }
                    }
                }
                else if (change instanceof ChangePppMultilinkOp) {

                    ChangePppMultilinkOp op = (ChangePppMultilinkOp)change;
                    if (selection.getName().equals(op.getInterfaceName())) {
                        PppMultilink pppMultilink = op.getPppMultilink();

                        try {

                            updatingFormCount++;
                            if (pppMultilink != null) {
                                enablePppMultilinkCheck.setSelected(true);
                                // The delay box stays ticked while the delay field has focus.
                                // Example: the user clears the field, null reaches the model, and
                                // without this the box would untick and disable the field
                                // mid-edit.
                                fragmentDelayCheck.setSelected((pppMultilink.getFragmentDelay() != null) || fragmentDelayField.isFocusOwner());
                                fragmentDelayField.setValue(pppMultilink.getFragmentDelay());
                                interleaveCheck.setSelected(pppMultilink.isInterleave());
                            } else {
                                enablePppMultilinkCheck.setSelected(false);
                                fragmentDelayCheck.setSelected(false);
                                fragmentDelayField.setValue(null);
                                interleaveCheck.setSelected(false);
                            }

                        }
                        finally {
                            updatingFormCount--;
                        }

                    }
                }
            }
        }

    }

    /**
     * Derives enablement from the selection, the model and the active flag.
     */
    private void updateActionEnableState() {
        InterfaceSelection selection = selectionContext.getSelection();
        if (active && selection != null) {
            ServicePort port = selection.getServicePort();
            // Apply is offered only for a selected port without a policy, remove only for one with
            // a policy. Example: a port that has a policy enables remove and disables apply; an
            // interface alone disables both.
            applyPolicyAction.setEnabled((port != null) && !editor.getConfigModel().hasServicePolicyForServicePort(port));
            removePolicyAction.setEnabled((port != null) && editor.getConfigModel().hasServicePolicyForServicePort(port));
        } else {
            applyPolicyAction.setEnabled(false);
            removePolicyAction.setEnabled(false);
        }
        // The bulk removal actions depend only on the active flag, not on any selection.
        removeAllPolicyAction.setEnabled(active);
        removeAllInputPolicyAction.setEnabled(active);
        removeAllOutputPolicyAction.setEnabled(active);
    }

    /**
     * Builds all seven actions; each listener reads the selection and model when it fires, not
     * when it is created.
     */
    private void createActions() {
    	applyPolicyAction = new ActionBean()
        .setName("Apply Policy to Interface")
        .setShortDescription("Apply Policy to Interface")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_toInterface_apply.png"))
        .setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				InterfaceSelection selection = selectionContext.getSelection();
				// Rechecks the selection because the action can fire from the popup or toolbar
				// regardless of what was true when it was enabled.
				if (selection != null && selection.isServicePortSelected()) {
                    ConfigModel model = editor.getConfigModel();
                    ServicePort port = selection.getServicePort();
                    // QOS is the default policy type; an InterfaceServicePort supplies its own
                    // type instead.
                    PolicyMapType policyType = PolicyMapType.QOS;
                    if (selection.getServicePort() instanceof InterfaceServicePort) {
                        policyType = ((InterfaceServicePort) selection.getServicePort()).getPolicyType();
                    }
                    if (!model.hasServicePolicyForServicePort(port)) {
                        ApplyPolicyDlg2.showDialog(dialog, "Apply Policy to Interface", editor, port, policyType);
                        // The dialog may have attached a policy, so enablement is recomputed after
                        // it returns.
                        updateActionEnableState();
                    }
				}
			}

		});

    	removePolicyAction = new ActionBean()
        .setName("Remove Policy from Interface")
        .setShortDescription("Remove Policy from Interface")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_toInterface_remove.png"))
        .setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				InterfaceSelection selection = selectionContext.getSelection();
				if (selection != null && selection.isServicePortSelected()) {
                    ConfigModel model = editor.getConfigModel();
                    ServicePort port = selection.getServicePort();
                    if (model.hasServicePolicyForServicePort(port)) {
                        boolean apply = true;
                        // A frame-relay port's policy sits on a map class, so removing it affects
                        // every interface whose FrameRelay uses that map class.
                        if (port instanceof FrameRelayServicePort) {
                            List<String> interfaces = new ArrayList<String> ();
                            String mapClassName = ((FrameRelayServicePort)port).getMapClassName();
                            for (String interfaceName : model.getInterfaceNames()) {
                                FrameRelay frameRelay = model.getFrameRelay(interfaceName);
                                if (frameRelay != null && mapClassName.equals(frameRelay.getMapClassName())) {
                                    interfaces.add(interfaceName);
                                }
                            }
                            // Example: map class used by "Serial0" and "Serial1" gives a list of
                            // two, so the user is warned; a single user removes without asking.
                            if (interfaces.size() > 1) {
                                // display a warning dialog
                                String message = String.format(
                                		"You are removing a policy from map class \"%s\", which is being used by multiple interfaces.  "+
                                		"The interfaces which the policy will effectively be removed from are:\n\n%s\n\nDo you want to continue?",
                                    mapClassName,
                                    StringUtils.join(interfaces, "\n")
                                );
                                // When the "unapplyPolicy" confirmation preference is off, no
                                // dialog is shown and apply stays true, so removal goes ahead.
                                if (preferences.getConfirmDlgPreference("unapplyPolicy")) {
									int n = SDFConfirmDialog.showSDFConfirmationDialog(
											preferences,
											UiUtils.getParentWindow(InterfaceTab.this),
											"unapplyPolicy",
											message, "Remove Policy");
									if (n != JOptionPane.YES_OPTION) {
										apply = false;
                                    }
                                }
                            }
                        }
                        if (apply) {
                            try {
                                // Enablement is recomputed after success, since the port now has
                                // no policy; failures go to handleFailedAction and leave
                                // enablement unchanged.
                                editor.performChange(OP_FACTORY.makeRemoveServicePolicyOp(port));
                                updateActionEnableState();
                            }
                            catch (Exception e) {
                                handleFailedAction("Remove policy", e);
                            }
                        }
                    }
                }
			}
        });

    	removeAllPolicyAction = new ActionBean()
        .setName("Remove All Policies from Interfaces...")
        .setShortDescription("Remove All Policies from Interfaces...")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_removeAll.png"))
        .setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
                // Nothing is removed unless the user picks OK in the confirmation dialog.
                if (JOptionPane.showConfirmDialog(
                        dialog,
                        "Do you want to remove all service policies from all interfaces?",
                        "Remove All Policies from Interfaces",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                    ) == JOptionPane.OK_OPTION)
                {
                    try {
                        // Removes policies one port at a time; the first failure ends the loop,
                        // and removals already done stay applied.
                        for (ServicePolicy<?> policy : editor.getConfigModel().getServicePolicies()) {
                            editor.performChange(OP_FACTORY.makeRemoveServicePolicyOp(policy.getServicePort()));
                        }
                    }
                    catch (Exception e) {
                        handleFailedAction("Remove All Policies from Interfaces", e);
                    }
                }
            }
        });

    	removeAllInputPolicyAction = new ActionBean()
        .setName("Remove All Input Policies from Interfaces...")
        .setShortDescription("Remove All Input Policies from Interfaces...")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_removeAllInput.png"))
        .setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
                if (JOptionPane.showConfirmDialog(
                        dialog,
                        "Do you want to remove all input service policies from all interfaces?",
                        "Remove All Input Policies from Interfaces",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                    ) == JOptionPane.OK_OPTION) {
                    try {
                        for (ServicePolicy<?> policy : editor.getConfigModel().getServicePolicies()) {
                            ServicePort sp = policy.getServicePort();
                            // Only policies on ports facing INPUT are removed; output policies are
                            // left in place.
                            if (sp.getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                                editor.performChange(OP_FACTORY.makeRemoveServicePolicyOp(sp));
                            }
                        }
                    }
                    catch (Exception e) {
                        handleFailedAction("Remove All Input Policies from Interfaces", e);
                    }
                }
			}
        });

     	removeAllOutputPolicyAction = new ActionBean()
        .setName("Remove All Output Policies from Interfaces...")
        .setShortDescription("Remove All Output Policies from Interfaces...")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_removeAllOutput.png"))
        .setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
                if (JOptionPane.showConfirmDialog(
                        dialog,
                        "Do you want to remove all output service policies from all interfaces?",
                        "Remove All Output Policies from Interfaces",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                    ) == JOptionPane.OK_OPTION) {
                    try {
                        for (ServicePolicy<?> policy : editor.getConfigModel().getServicePolicies()) {
                            ServicePort sp = policy.getServicePort();
                            // Only policies on ports facing OUTPUT are removed; input policies are
                            // left in place.
                            if (sp.getInterfaceDirection().equals(InterfaceDirection.OUTPUT)) {
                                editor.performChange(OP_FACTORY.makeRemoveServicePolicyOp(sp));
                            }
                        }
                    }
                    catch (Exception e) {
                        handleFailedAction("Remove All Output Policies from Interfaces", e);
                    }
                }
			}
        });

     	// Opens the bulk apply dialog over the interfaces that are both in the model and in the
     	// list given to the constructor.
     	applyPolicyToInterfaceAction = new ActionBean()
        .setName("Apply Policy to Interface...")
        .setShortDescription("Apply Policy to Interface...")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_toInterface_apply.png"))
        .setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
                ConfigModel model = editor.getConfigModel();
                // Example: model interfaces "Gi0/0" and "Gi0/1" with given names "Gi0/1" and "Tu5"
                // leave only "Gi0/1".
                List<String> availableInterfaceNames = new ArrayList<String>(
                    CollectionUtils.orderedSetIntersection(new Collection[] {
                        model.getInterfaceNames(),
                        selectedInterfaceNames
                    })
                );
                // The missing-policy message takes priority over the missing-interface one; the
                // dialog opens only when both lists are non-empty.
                if (model.getPolicyNames().isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "There is no existing policy.");
                } else if (availableInterfaceNames.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "There are no managed interfaces on this device.");
                } else {
                    // A null service port is passed, so the dialog is not tied to the tree's
                    // current port.
                    ApplyPolicyDlg.showDialog(preferences, dialog, "Apply Policy to Interface", editor, null, availableInterfaceNames);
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
				// Opens the removal dialog with a null port, independent of the tree selection.
				UnapplyPolicyDlg.showDialog(dialog, "Remove Policy from Interface", editor, null);
			}
        });

    }

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    private final ConfigureDialog dialog;
    private final ConfigEditor editor;
    private final List<String> selectedInterfaceNames;
    /**
     * Lower bound of the editor's fragment-delay validator, read once in the constructor and used
     * as the value filled in when the delay box is ticked.
     */
    private final int defaultFragmentDelay;
    private final ClientPreferences preferences;

    private JTree interfaceTree;
    private JTextField nameField;
    private JTextField ipAddressField;
    private JTextField ipAddressMaskField;
    private JTextArea descriptionArea;
    private JCheckBox preclassifyCheck;
    private JCheckBox enablePppMultilinkCheck;
    private JLabel linkFragLabel;
    private JCheckBox fragmentDelayCheck;
    private JFormattedTextField fragmentDelayField;
    private JLabel fragmentDelayUnitLabel;
    private JCheckBox interleaveCheck;
    private ErrorComponent errorComponent;
    /**
     * Shown only over service-port nodes; holds the apply and remove items for the selected port.
     */
    private final JPopupMenu popupMenu;
    private Action applyPolicyAction;
    private Action removePolicyAction;
    private Action applyPolicyToInterfaceAction;
    private Action removePolicyFromInterfaceAction;
    private Action removeAllPolicyAction;
    private Action removeAllInputPolicyAction;
    private Action removeAllOutputPolicyAction;
    /**
     * Set through setActive; while false, updateActionEnableState disables all five policy actions
     * it manages.
     */
    private boolean active = false;
    /**
     * Single source of the current selection; the tree, the form, the error list and the actions
     * all read it from here.
     */
    private final InterfaceSelectionContext selectionContext;
    /**
     * Depth of form updates made by code; listeners send changes to the editor only when it is
     * zero, and each increment is paired with a decrement in a finally block.
     */
    private int updatingFormCount;

}
