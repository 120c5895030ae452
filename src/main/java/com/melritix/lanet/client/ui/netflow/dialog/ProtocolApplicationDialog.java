/*
 * Dialog for editing protocol/application definitions. Each definition is a named list of entries,
 * and each entry is either a layer 4 protocol with port matching or a reference to another
 * definition. Every edit goes to a working repository set that the constructors build from the set
 * passed in. OK hands that set's definition and filter lists, plus the initial and current
 * definition UUIDs, back to the original set; Cancel or closing the window only disposes the
 * dialog. A selection in the definitions combo box or the entries tree flows through
 * resetDefinitionComboBoxAndTree and implementTreeNodeSelection into the protocol and port
 * controls, which write straight into the selected L4ProtocolPortsEntry. Volatile state flags,
 * each with a setter that calls setUiControlState, decide which controls are enabled, and port
 * text that fails to parse locks the tree selection until it is corrected.
 */
package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ProtocolApplicationUiUtilities;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ProtocolDlg;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.ui.BoundedPlainDocument;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinitionReference;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolDlgPortListener;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains GUI controls that implement the Define Protocols/Applications
 * capability for defining protocol/application filters.
 */
public class ProtocolApplicationDialog extends JDialog {

    /**
     * Chosen by the caller to run an action right after the dialog is built. init runs
     * createDefinitionAction for CREATE_DEFINITION and copyDefinitionAction for COPY_DEFINITION.
     * If the user cancels the name prompt, it disposes the dialog without ever showing it. A null
     * action runs neither.
     */
    public static enum InitialAction {
        CREATE_DEFINITION,
        COPY_DEFINITION
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Upper bound on the number of entries in one definition. setUiControlState disables Add Entry
     * and Add Defined once the current definition holds this many, and the add-definitions dialog
     * is given a selection limit computed from it so the total cannot go past it.
     */
    private static final int MAX_ENTRIES = 50;

    /**
     * Character limit for each port text field, enforced by the BoundedPlainDocument that init
     * installs on both the source and the destination field.
     */
    private static final int MAX_PORTS_TEXT_ENTRY_LENGTH = 200;

    /**
     * Tooltip passed to initializeComboBox each time resetDefinitionComboBoxAndTree rebuilds the
     * definitions combo box, including the empty rebuild when no definition remains.
     */
    public static final String DEFINED_LIST_TOOLTIP = "Select a Defined Protocol/Application";

    /**
     * Tooltip for the layer 4 protocol combo box, applied once in init when the protocol names are
     * loaded.
     */
    public static final String L4PROTOCOL_LIST_TOOLTIP = "Select a Layer 4 Protocol";

    /**
     * Both constructors check it for null. The source and destination port buttons read its port
     * assignments manager to build the list shown in ProtocolDlg.
     */
    private final ClientServices services;

    /**
     * UUID the dialog was opened on, possibly null. checkChangedState compares the current
     * definition against it, and the OK handler passes it to updateProtocolApplicationRepository
     * next to the UUID of the definition current at that moment.
     */
    private final UUID initialDefinitionUuid;

    /**
     * Snapshot made with getCopy before any edit, so changes to the live definition object do not
     * reach it. checkChangedState compares it with equals to detect content edits when the same
     * definition is still current. It is null when no starting definition was found.
     */
    private final ProtocolApplicationDefinition initialDefinition;

    /**
     * Repository set supplied by the caller, or null. Only the OK handler touches it after
     * construction; when it is null, OK just closes the dialog.
     */
    private final NFDisplayFilterRepositorySet originalRepositorySet;

    /**
     * Working set that every create, copy, rename, delete and entry edit in this dialog goes
     * through. Each constructor builds it with NFDisplayFilterRepositorySet.newInstance, empty
     * when no set was passed.
     */
    private final NFDisplayFilterRepositorySet repositorySet;

    /**
     * Definition shown in the combo box and tree, and the target of entry edits.
     * resetDefinitionComboBoxAndTree assigns it whenever it receives a non-null definition. The
     * delete handler sets it to null when no definitions are left, and the constructors leave it
     * null when the starting UUID is not found.
     */
    private ProtocolApplicationDefinition currentProtocolApplication;

    /**
     * Entry whose protocol and ports the detail controls edit. implementTreeNodeSelection sets it
     * for L4ProtocolPortsEntry nodes and clears it for every other node. While it is null, the
     * port text listeners store nothing and setL4ProtocolState changes no entry.
     */
    private L4ProtocolPortsEntry selectedProtocolPortsEntry;

    /**
     * True when the selected tree node is a reference sitting directly under the root. Delete then
     * stays enabled even though the entry itself is not editable, and the button is relabelled
     * Remove by setSelectedRemovableReference.
     */
    private boolean selectedRemovableReference;

    /**
     * Last tree selection accepted while port text was valid. The tree listener restores it when
     * the user tries to move away from an entry whose port text failed to parse.
     */
    private TreePath currentTreePath;

    /**
     * False while a port field that is shown for the current match type holds non-blank text the
     * entry reports as failed. While it is false, the tree selection is pinned and Create, Copy,
     * Rename, the definitions combo, Add Entry, Add Defined, the protocol combo and OK are
     * disabled. setPortMatchingValueUiControlsState writes this field directly.
     */
    private volatile boolean validEntryState = true;

    /**
     * True when the selected entry can be edited. setEditableEntryState also copies the same value
     * into editablePortsState.
     */
    private volatile boolean editableEntryState = false;

    /**
     * Result of the last checkChangedState run. OK is enabled only while this is true and
     * validEntryState is true.
     */
    private volatile boolean settingsChangedState = false;

    /**
     * True when the port controls apply. setL4ProtocolState turns it on only for TCP and UDP. The
     * port text listeners write into the entry only while it is true and the match type is not
     * ANY.
     */
    private volatile boolean editablePortsState = false;

    /**
     * Indicates whether the currently selected definition is editable
     * and can have items removed from it.
     */
    private volatile boolean editableDefinitionState = false;

    /**
     * Indicates the current state of the drop-down list of defined
     * protocols and applications. True if there is one or more
     * definitions available that can be selected. False otherwise.
     */
    private volatile boolean userDefinedProtocolApplicationsState = false;

    private JButton addDefinedButton;

    private JButton addEntryButton;

    private JButton cancelButton;

    private JButton copyDefinitionButton;

    private JButton createDefinitionButton;

    /**
     * Holds definition names as strings. Its item listener looks the selected name up in the
     * working repository, so names must be unique there.
     */
    private JComboBox definedProtocolsApplicationsComboBox;

    private JLabel definedProtocolsApplicationsLabel;

    private JPanel definitionsButtonPanel;

    private JButton deleteDefinitionButton;

    private JButton deleteEntryButton;

    private JTextArea destinationLabelTextArea;

    private JButton destinationPortButton;

    /**
     * init replaces this field's document with a bounded one before the undoable edit listener is
     * attached, so that listener lives on the bounded document.
     */
    private JTextField destinationTextField;

    private JPanel entriesButtonPanel;

    private JPanel entriesHeaderPanel;

    private JLabel entriesLabel;

    private JPanel entriesMainPanel;

    private JTextArea entriesNoteTextArea;

    /**
     * Handlers cast its root and nodes to ProtocolApplicationMutableTreeNode and its model to
     * DefaultTreeModel. That holds only after ProtocolApplicationUiUtilities.initializeEntriesTree
     * has built the model, which resetDefinitionComboBoxAndTree does before the dialog is shown.
     */
    private JTree entriesTree;

    private JScrollPane entriesTreeScrollPane;

    private JPanel entryDetailsPanel;

    private JButton helpButton;

    private JPanel jPanel10;

    private JPanel jPanel12;

    private JPanel jPanel16;

    private JPanel jPanel4;

    private JToolBar jToolBar1;

    private JToolBar jToolBar4;

    /**
     * Items are protocol display strings. parseL4ProtocolDisplayString turns the selected string
     * back into the protocol number that IpProtocol is built from.
     */
    private JComboBox l4ProtocolComboBox;

    private JTextArea l4ProtocolLabelTextArea;

    private JPanel l4ProtocolPanel;

    private JPanel mainButtonPanel;

    private JButton okButton;

    /**
     * Items are match type descriptions. L4ProtocolPortsEntry.MATCH_TYPES maps them to
     * SourceDestinationMatchType values and back.
     */
    private JComboBox portMatchingComboBox;

    /**
     * Besides showing the hint, its rendered text width decides how wide init makes the dialog.
     */
    private JTextArea portsNoteTextArea;

    private JPanel portsPanel;

    private JButton renameDefinitionButton;

    private JTextArea sourceLabelTextArea;

    private JButton sourcePortButton;

    /**
     * Same arrangement as the destination field: the bounded document is installed in init before
     * the source listener is added to it.
     */
    private JTextField sourceTextField;

    /**
     * Constructor.
     * @param parent the parent frame used to make this dialog's owner.
     * @param modal if true, then the dialog will be modal; otherwise, it is non-modal.
     * @param selectedProtocolApplicationUuid the initially selected protocol/application entry.
     * If this parameter and the repository set are null, then a blank list will be presented for
     * the list of applications.
     * @param initialAction the initial action of the dialog.
     * @param repositorySet the initial repository set of protocol/applications.
     * @param services the client services.
     */
    public ProtocolApplicationDialog(java.awt.Frame parent, boolean modal, final UUID selectedProtocolApplicationUuid, final InitialAction initialAction, NFDisplayFilterRepositorySet repositorySet, final ClientServices services) {
        // The frame owner supplies the dialog's title bar icon a few lines below.
        super(parent, "Protocols/Applications Setup", modal);
        ValidationUtils.checkNull(services);
        this.services = services;
        // Reuses the owner frame's icon image for this dialog.
        setIconImage(parent.getIconImage());

        // Without a repository set, edits go to a fresh empty working set, and
        // originalRepositorySet stays null, so OK writes nothing back.
        if (repositorySet == null) {
            originalRepositorySet = null;
            this.repositorySet = NFDisplayFilterRepositorySet.newInstance();
        } else {
            originalRepositorySet = repositorySet;
            // The working set is built from the caller's definition and filter repositories;
            // everything after this point reads and writes this.repositorySet only.
            this.repositorySet = NFDisplayFilterRepositorySet.newInstance(repositorySet.getDefinitionRepository(), repositorySet.getFilterRepository());
        }

        this.initialDefinitionUuid = selectedProtocolApplicationUuid;

        try {
            // A UUID that is absent from the working repository is logged and leaves no current
            // definition. The dialog then opens as if nothing had been selected.
            this.currentProtocolApplication = this.repositorySet.getDefinitionRepository().getEntry(selectedProtocolApplicationUuid);
        } catch (EntryDoesNotExistException ednee) {
            LOGGER.warn("Cannot find protocol application definition " + selectedProtocolApplicationUuid);
            this.currentProtocolApplication = null;
        }

        if (this.currentProtocolApplication != null) {
            // Snapshot taken before initComponents and init can change anything, so
            // checkChangedState has an unedited baseline.
            this.initialDefinition = this.currentProtocolApplication.getCopy();
        } else {
            this.initialDefinition = null;
        }

        // Must run before init, because init attaches listeners to the components created here and
        // replaces their models.
        initComponents();
        // init ends with setVisible(true). For a modal dialog the constructor therefore returns
        // only after the dialog has been closed.
        init(initialAction);
    }

    /**
     * Constructor.
     * @param parent the parent dialog used to make this dialog's owner.
     * @param modal if true, then the dialog will be modal; otherwise, it is non-modal.
     * @param selectedProtocolApplicationUuid the initially selected protocol/application entry.
     * If this parameter and the repository set are null, then a blank list will be presented for
     * the list of applications.
     * @param initialAction the initial action of the dialog.
     * @param repositorySet the initial repository set of protocol/applications.
     * @param services the client services.
     */
    public ProtocolApplicationDialog(Dialog parent, boolean modal, UUID selectedProtocolApplicationUuid, final InitialAction initialAction, NFDisplayFilterRepositorySet repositorySet, final ClientServices services) {
        // Same set-up as the frame constructor. The differences are that the icon comes from the
        // frame above the owner dialog and that a null UUID skips the lookup.
        super(parent, "Protocols/Applications Setup", modal);
        ValidationUtils.checkNull(services);
        this.services = services;

        // The owner is a dialog, so the icon is taken from the first frame found above it; when
        // none is found, the icon is left unset.
        Frame parentFrame = SdfUiUtils.getParentFrame(parent);
        if (parentFrame != null) {
            setIconImage(parentFrame.getIconImage());
        }

        // Same rule as the frame constructor: no set means an empty working set and no write-back
        // on OK.
        if (repositorySet == null) {
            originalRepositorySet = null;
            this.repositorySet = NFDisplayFilterRepositorySet.newInstance();
        } else {
            originalRepositorySet = repositorySet;
            this.repositorySet = NFDisplayFilterRepositorySet.newInstance(repositorySet.getDefinitionRepository(), repositorySet.getFilterRepository());
        }

        this.initialDefinitionUuid = selectedProtocolApplicationUuid;

        // A null UUID skips the repository lookup and leaves both the current definition and the
        // snapshot null.
        if (selectedProtocolApplicationUuid != null) {
            try {
                // A missing entry is logged, and the dialog then starts with nothing selected.
                this.currentProtocolApplication = this.repositorySet.getDefinitionRepository().getEntry(selectedProtocolApplicationUuid);
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Cannot find protocol application definition " + selectedProtocolApplicationUuid);
                this.currentProtocolApplication = null;
            }

            if (this.currentProtocolApplication != null) {
                // Copy taken before editing begins, as the baseline for checkChangedState.
                this.initialDefinition = this.currentProtocolApplication.getCopy();
            } else {
                this.initialDefinition = null;
            }

        } else {
            this.currentProtocolApplication = null;
            this.initialDefinition = null;
        }

        // Component creation has to come before init wires listeners and shows the dialog.
        initComponents();
        init(initialAction);
    }

    /**
     * Performs post-constructor initialization of the dialog.
     * @param initialAction the initial action of the dialog.
     */
    public void init(final InitialAction initialAction) {
        // OK becomes the root pane's default button, so pressing Enter triggers it while it is
        // enabled.
        getRootPane().setDefaultButton(okButton);

        // Loads the match type choices into the port matching combo box before its item listener
        // is attached further down, so loading fires no handler.
        ProtocolApplicationUiUtilities.initializePortMatchingComboBox(portMatchingComboBox, null);

        if (currentProtocolApplication != null) {
            // Add Defined is enabled only while the repository reports definitions that the
            // current one can reference.
            setUserDefinedProtocolApplicationsState(repositorySet.getDefinitionRepository().areThereReferenceableProtocolApplications(currentProtocolApplication.getAlternateId()));
        } else {
            setUserDefinedProtocolApplicationsState(false);
        }

        // pack lays out the components, so the next step can read the Cancel button's real size.
        pack();

        // Help takes the packed size of Cancel, so the bottom buttons match in size.
        helpButton.setPreferredSize(cancelButton.getSize());
        helpButton.setSize(helpButton.getPreferredSize());

        SdfUiUtils.setupAutoTextSelection(sourceTextField);
        SdfUiUtils.setupAutoTextSelection(destinationTextField);

        // must disable all entry-related fields initially to avoid silly users ...
        setEditableEntryState(false);
        selectedProtocolPortsEntry = null;
        l4ProtocolComboBox.setSelectedItem(null);
        portMatchingComboBox.setSelectedItem(null);
        // The bounded document replaces the default one before the undoable edit listeners are
        // added below. A later setDocument would leave those listeners behind on the old document.
        sourceTextField.setDocument(new BoundedPlainDocument(MAX_PORTS_TEXT_ENTRY_LENGTH));
        sourceTextField.setText("");
        destinationTextField.setDocument(new BoundedPlainDocument(MAX_PORTS_TEXT_ENTRY_LENGTH));
        destinationTextField.setText("");

        // Create reports its outcome as a boolean; the button ignores it, and only the initial
        // action in init uses it.
        createDefinitionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createDefinitionAction();
            }
        });

        copyDefinitionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                copyDefinitionAction();
            }
        });

        deleteDefinitionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Collects the definitions that reference the one being deleted, and the filters
                // that use it, so the user can be warned first.
                final Set<UUID> containedInDefinitionUuidSet = repositorySet.getDefinitionRepository().findUuidReferences(currentProtocolApplication.getAlternateId());
                final Set<UUID> containedInFilterUuidSet = repositorySet.getFilterRepository().getUsedProtocolApplicationUuidInFilterSet(currentProtocolApplication.getAlternateId());

                // Each affected item is listed with a "Definition:" or "Filter:" prefix. Blank or
                // missing names are logged and left out of the list.
                List<String> affectedNames = new ArrayList<String>();
                for (UUID definitionUuid : containedInDefinitionUuidSet) {
                    try {
                        final String definitionName = repositorySet.getDefinitionRepository().getEntryName(definitionUuid);

                        if ((definitionName != null) && !"".equals(definitionName)) {
                            affectedNames.add("Definition: " + definitionName);
                        } else {
                            LOGGER.warn("Could not get name for protocol application " + definitionUuid.toString() + ".");
                        }
                    } catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Could not find definition " + definitionUuid.toString() + " in protocol application repository.");
                    }
                }

                for (UUID filterUuid : containedInFilterUuidSet) {
                    try {
                        final String filterName = repositorySet.getFilterRepository().getEntryName(filterUuid);

                        if ((filterName != null) && !"".equals(filterName)) {
                            affectedNames.add("Filter: " + filterName);
                        } else {
                            LOGGER.warn("Could not get name for filter " + filterUuid.toString() + ".");
                        }
                    } catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Could not find filter " + filterUuid.toString() + " in display filter repository.");
                    }
                }

                // The default of 0 means "proceed". The confirmation dialog is shown only when
                // something references the definition, so an unreferenced definition is deleted
                // without a prompt. Any non-zero answer abandons the deletion.
                int dialogResult = 0;
                if (affectedNames.size() > 0) {
                    dialogResult = DisplayFilterUiUtilities2.showConfirmationListDialog(ProtocolApplicationDialog.this, "Confirm Definition Deletion", "Do you want to continue? The following definitions and filters reference the definition about to be deleted:", affectedNames);
                }

                if (dialogResult == 0) {
                    // References to the definition are removed from the definitions that hold them
                    // before the definition itself is deleted.
                    repositorySet.getDefinitionRepository().removeUuidReferences(currentProtocolApplication.getAlternateId(), containedInDefinitionUuidSet);

                    try {
                        repositorySet.getDefinitionRepository().deleteEntry(currentProtocolApplication.getAlternateId());
                    } catch (EntryDoesNotExistException ednee) {
                        // An entry already missing from the repository is only logged at debug
                        // level; selecting a replacement continues either way.
                        LOGGER.debug("Could not find {} when attempting to delete the entry", currentProtocolApplication.getAlternateId());
                    }

                    // figure out what to select next. If there are definitions left in the repository, choose one that is close to the one being deleted.
                    String nextSelectedDefinitionName = null;
                    // The combo box still lists the deleted name at this point, so the neighbours
                    // are taken from its old contents. Example: with items A, B, C and B deleted
                    // at index 1, C is chosen. With C deleted at index 2, B is chosen.
                    if (repositorySet.getDefinitionRepository().size() > 0) {
                        int selectedIndex = definedProtocolsApplicationsComboBox.getSelectedIndex();
                        if ((selectedIndex + 1) < definedProtocolsApplicationsComboBox.getItemCount()) {
                            nextSelectedDefinitionName = (String) definedProtocolsApplicationsComboBox.getItemAt(selectedIndex + 1);
                        } else if ((selectedIndex - 1) >= 0) {
                            nextSelectedDefinitionName = (String) definedProtocolsApplicationsComboBox.getItemAt(selectedIndex - 1);
                        } else if (definedProtocolsApplicationsComboBox.getModel().getSize() >= 1) {
                            nextSelectedDefinitionName = (String) definedProtocolsApplicationsComboBox.getItemAt(0);
                        }
                    }

                    if (nextSelectedDefinitionName != null) {
                        try {
                            // Selecting the neighbour by name makes it current and rebuilds the
                            // combo box and tree around it.
                            currentProtocolApplication = repositorySet.getDefinitionRepository().getEntry(nextSelectedDefinitionName);
                            resetDefinitionComboBoxAndTree(nextSelectedDefinitionName, repositorySet.getDefinitionRepository().getEntry(nextSelectedDefinitionName));
                        } catch (EntryDoesNotExistException ednee) {
                            LOGGER.warn("The protocol application definition " + nextSelectedDefinitionName + " does not exist.");
                        }
                        // The Add Defined state is recomputed for the newly current definition,
                        // since the set of referenceable definitions has shrunk.
                        setUserDefinedProtocolApplicationsState(repositorySet.getDefinitionRepository().areThereReferenceableProtocolApplications(currentProtocolApplication.getAlternateId()));
                    } else {
                        // No definitions remain. Everything entry-related is cleared and disabled,
                        // and the change check runs so OK reflects the deletion.
                        currentProtocolApplication = null;
                        selectedProtocolPortsEntry = null;
                        resetDefinitionComboBoxAndTree(null, null);
                        setEditableEntryState(false);
                        setUserDefinedProtocolApplicationsState(false);
                        checkChangedState();
                        // A null node object takes the catch-all branch of
                        // implementTreeNodeSelection, which resets the protocol and port controls.
                        implementTreeNodeSelection(null, false);
                    }
                }
            }
        });

        renameDefinitionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Rename is enabled only for an editable definition with valid entries. The
                // exception below is reached only if that enabling is bypassed.
                if (currentProtocolApplication != null) {
                    final ProtocolApplicationDefinition currentDefinition = currentProtocolApplication;
                    boolean cancelled = false;
                    boolean validNameEntered = false;
                    String newName = currentDefinition.getName();
                    do {
                        // Each prompt opens with the text entered last, so after a duplicate-name
                        // error the user edits the rejected name instead of starting over.
                        GenericInputDialog dialog = new GenericInputDialog(ProtocolApplicationDialog.this, "Rename Protocol/Application Definition", "Enter the new name for this protocol/application definition:", 280, 30, newName);
                        newName = dialog.getInputText();

                        // getInputText returns null when the prompt is cancelled. That ends the
                        // loop without renaming anything.
                        if (newName != null) {
                            try {
                                // The rename goes through the repository by UUID, and the
                                // repository reports a name clash as DuplicateNameException, which
                                // shows an error and prompts again.
                                repositorySet.getDefinitionRepository().renameEntry(currentProtocolApplication.getAlternateId(), newName);
                                validNameEntered = true;
                            } catch (DuplicateNameException dne) {
                                // report error to user
                                SdfUiUtils.showMessage(ProtocolApplicationDialog.this, "Duplicate Definition Name", "The name \"" + dne.getDuplicateName() + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                            } catch (EntryDoesNotExistException ednee) {
                                LOGGER.error("The specified protocol/application does not exist", ednee);
                            }
                        } else {
                            validNameEntered = true;
                            cancelled = true;
                        }
                    } while (!validNameEntered);

                    if (!cancelled) {
                        // Rebuilds the combo box so the new name is listed in sorted order and
                        // selected, with the same definition object still current.
                        resetDefinitionComboBoxAndTree(newName, currentDefinition);
                    }
                } else {
                    throw new IllegalStateException("The currently selected protocol/application cannot be renamed.");
                }
            }
        });

        definedProtocolsApplicationsComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only the SELECTED half of the event pair is handled, so each change in the combo
                // box loads exactly one definition.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String selectedDefinitionName = (String) definedProtocolsApplicationsComboBox.getSelectedItem();
                    try {
                        // Looks the definition up by the displayed name, makes it current, and
                        // rebuilds the tree for it.
                        currentProtocolApplication = repositorySet.getDefinitionRepository().getEntry(selectedDefinitionName);
                        resetDefinitionComboBoxAndTree(selectedDefinitionName, currentProtocolApplication);
                    } catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("The protocol application definition " + selectedDefinitionName + " does not exist.");
                    }
                }
            }
        });

        addEntryButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Add Entry is enabled only when a definition is current and holds fewer than
                // MAX_ENTRIES entries. The exception below is reached only if that enabling is
                // bypassed.
                if (currentProtocolApplication != null) {
                    final ProtocolApplicationDefinition definition = currentProtocolApplication;
                    L4ProtocolPortsEntry entry = L4ProtocolPortsEntry.newInstance();
                    // addEntry returns the position of the new entry, and the code below uses that
                    // position as the index of its node under the tree root once the tree has been
                    // rebuilt.
                    final int selectNodeIndex = definition.addEntry(entry);
                    resetDefinitionComboBoxAndTree(definition.getName(), currentProtocolApplication);

                    final JTree entriesTree = ProtocolApplicationDialog.this.entriesTree;
                    final ProtocolApplicationMutableTreeNode rootNode = (ProtocolApplicationMutableTreeNode) entriesTree.getModel().getRoot();
                    final ProtocolApplicationMutableTreeNode childNode = (ProtocolApplicationMutableTreeNode) rootNode.getChildAt(selectNodeIndex);

                    // A tree row counts visible nodes, so the child index is turned into a row
                    // through the node's path before selecting it.
                    final int selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));
                    // Goes through the setter so setUiControlState runs with the new entry count.
                    // For example, the fiftieth entry disables Add Entry right away.
                    setEditableDefinitionState(definition.isEditable());
                    // Selecting the row fires the tree listener, which loads the new empty entry
                    // into the protocol and port controls.
                    entriesTree.setSelectionRow(selectRowIndex);
                    entriesTree.scrollRowToVisible(selectRowIndex);
                    checkChangedState();
                } else {
                    throw new IllegalStateException("This button should not be active");
                }
            }
        });

        addDefinedButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentProtocolApplication != null) {
                    final ProtocolApplicationDefinition currentDefinition = currentProtocolApplication;

                    // The left list starts with the definitions the current one already
                    // references, keyed by name to their UUIDs. A LinkedHashMap keeps them in
                    // entry order.
                    final Map<String, Object> leftMap = new LinkedHashMap<String, Object>();
                    for (ProtocolApplicationEntry entry : currentDefinition.getEntryList()) {
                        if (entry instanceof ProtocolApplicationDefinitionReference) {
                            ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference) entry;
                            try {
                                ProtocolApplicationDefinition referencedDefinition = repositorySet.getDefinitionRepository().getEntry(reference.getUuid());
                                leftMap.put(referencedDefinition.getName(), reference.getUuid());
                            } catch (EntryDoesNotExistException ednee) {
                                LOGGER.warn("The protocol application definition " + reference.getUuid() + " does not exist.");
                            }
                        }
                    }

                    final Map<String, Object> rightMap = new LinkedHashMap<String, Object>();
                    // The right list offers the other definitions that can still be referenced.
                    for (ProtocolApplicationDefinition definition : repositorySet.getDefinitionRepository().getEntryListCopy()) {
                        Set<UUID> usedUuidSet = repositorySet.getDefinitionRepository().getUsedUuidSet(definition.getAlternateId());
                        // Merges the current definition's used UUIDs into the set reported for the
                        // candidate, so the test below looks at both directions at once.
                        usedUuidSet.addAll(repositorySet.getDefinitionRepository().getUsedUuidSet(currentDefinition.getAlternateId()));
                        // A candidate is offered only if it is not the current definition and the
                        // merged set contains neither its UUID nor the current one's. Per
                        // getUsedUuidSet, that leaves out definitions the current one already uses
                        // and definitions that use the current one.
                        if (!usedUuidSet.contains(currentDefinition.getAlternateId()) && !usedUuidSet.contains(definition.getAlternateId()) && !currentDefinition.getAlternateId().equals(definition.getAlternateId())) {
                            rightMap.put(definition.getName(), definition.getAlternateId());
                        }
                    }

                    // The left list's selection limit is MAX_ENTRIES minus the current entry count
                    // plus the references already listed, because those are counted in both.
                    // Example: 10 entries, 3 of them references, gives 50 - 10 + 3 = 43, so at
                    // most 40 more can be added.
                    final GenericSideBySideListSelectionDialog dialog = new GenericSideBySideListSelectionDialog(ProtocolApplicationDialog.this, "Add/Remove Other Definitions", 500, "Other defined protocol/applications can be added to the current definition. Select the definitions to be added in the right hand list and click on the \"Add Definitions\" button.\n\nMultiple definitions can be selected by pressing the CTRL key while selecting items in the list. The maximum number that can be selected will be limited such that adding the selections will not exceed the maximum limit of " + MAX_ENTRIES + " entries.", "Definitions Added", leftMap, false, MAX_ENTRIES - currentDefinition.getEntryList().size() + leftMap.size(), SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_left.png"), "Add Definitions", "Definitions Available", rightMap, false, 0, SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_right.png"), "Remove Definitions");

                    try {
                        // A null left map means the selection dialog was dismissed without
                        // applying, and the definition is left untouched.
                        if (dialog.getLeftListMap() != null) {
                            // Remove everything from the current definition that has been add back into the right hand list (removed from the definition) in the GenericSideBySideListSelectionDialog.
                            for (final Object uuid : dialog.getRightListMap().values()) {
                                final ProtocolApplicationDefinitionReference removedReference = ProtocolApplicationDefinitionReference.newInstance((UUID) uuid);

                                // Each reference moved back to the right list is removed from the
                                // entry list. List.remove matches by equals against a reference
                                // newly built from the same UUID.
                                currentDefinition.getEntryList().remove(removedReference);
                            }

                            // now add everything into the current definition that is still in the left hand list of the GenericSideBySideListSelectionDialog
                            int selectNodeIndex = -1;
                            for (final Object uuid : dialog.getLeftListMap().values()) {
                                final ProtocolApplicationDefinitionReference addedReference = ProtocolApplicationDefinitionReference.newInstance((UUID) uuid);

                                // References already in the definition are skipped, so only new
                                // ones are appended. selectNodeIndex ends on the last one added.
                                if (!currentDefinition.getEntryList().contains(addedReference)) {
                                    selectNodeIndex = currentDefinition.addEntry(addedReference);
                                }
                            }

                            resetDefinitionComboBoxAndTree(currentDefinition.getName(), currentDefinition);

                            // The new selection and the change check happen only when at least one
                            // reference was added. A removal on its own rebuilds the tree without
                            // them.
                            if (selectNodeIndex > -1) {
                                final JTree entriesTree = ProtocolApplicationDialog.this.entriesTree;
                                final ProtocolApplicationMutableTreeNode rootNode = (ProtocolApplicationMutableTreeNode) entriesTree.getModel().getRoot();
                                final ProtocolApplicationMutableTreeNode childNode = (ProtocolApplicationMutableTreeNode) rootNode.getChildAt(selectNodeIndex);

                                final int selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));

                                entriesTree.setSelectionRow(selectRowIndex);
                                entriesTree.scrollRowToVisible(selectRowIndex);
                                checkChangedState();
                            }
                        }
                    } finally {
                        // The selection dialog is disposed even if rebuilding the tree throws.
                        dialog.dispose();
                    }
                }
            }
        });

        deleteEntryButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                final TreePath selectedPath = entriesTree.getSelectionPath();
                final JTree entriesTree = ProtocolApplicationDialog.this.entriesTree;
                ProtocolApplicationMutableTreeNode rootNode = (ProtocolApplicationMutableTreeNode) entriesTree.getModel().getRoot();
                // Walks the root's children counting as it goes, and stops at the selected one.
                // childCount ends as the selected child's 1-based position, or as the number of
                // children when no direct child is selected.
                ProtocolApplicationMutableTreeNode childNode = (ProtocolApplicationMutableTreeNode) rootNode.getFirstChild();
                int childCount = 0;
                while (childNode != null) {
                    childCount++;
                    final TreePath childPath = new TreePath(childNode.getPath());
                    if (childPath.equals(selectedPath)) {
                        childNode = null;
                    } else {
                        childNode = (ProtocolApplicationMutableTreeNode) childNode.getNextSibling();
                    }
                }

                int selectRowIndex = 0;

                // The tree children are taken to line up with the definition's entry list, so
                // position childCount maps to list index childCount - 1.
                if ((childCount > 0) && (currentProtocolApplication != null)) {
                    final ProtocolApplicationDefinition definition = currentProtocolApplication;
                    if (childCount <= definition.getEntryList().size()) {
                        definition.getEntryList().remove(childCount - 1);
                        // Invalid port text would pin the tree selection. The fields are cleared
                        // and the state is marked valid first, so the new selection below is
                        // accepted.
                        if (!validEntryState) {
                            sourceTextField.setText("");
                            destinationTextField.setText("");

                            setValidEntryState(true);
                        }

                        // The tree is rebuilt from the shortened entry list before a replacement
                        // row is chosen.
                        ProtocolApplicationUiUtilities.initializeEntriesTree(entriesTree, definition, ProtocolApplicationDialog.this.repositorySet.getDefinitionRepository());

                        try {
                            rootNode = (ProtocolApplicationMutableTreeNode) entriesTree.getModel().getRoot();
                            childNode = (ProtocolApplicationMutableTreeNode) rootNode.getFirstChild();
                            int newChildCount = 0;
                            // Moves to the child at the deleted position, or to the last child
                            // when fewer remain. Example: deleting the 2nd of 4 lands on the new
                            // 2nd (the old 3rd); deleting the 4th of 4 lands on the new 3rd.
                            do {
                                newChildCount++;

                                if ((childNode.getNextSibling() == null) || (newChildCount >= childCount)) {
                                    newChildCount = childCount;
                                } else {
                                    childNode = (ProtocolApplicationMutableTreeNode) childNode.getNextSibling();
                                }
                            } while (newChildCount < childCount);

                            if (childNode != null) {
                                selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));
                            }
                        } catch (NoSuchElementException nse) {
                            // something unexpected happened
                            selectRowIndex = 0;
                        }
                    }
                }
                // Selecting the row fires the tree listener, which loads the replacement entry
                // into the detail controls.
                entriesTree.setSelectionRow(selectRowIndex);
            }
        });

        entriesTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Selection changes are accepted only while the port text is valid. Otherwise the
                // previous path is restored, so an entry with unparsable ports cannot be left
                // until it is fixed or deleted.
                if (validEntryState) {
                    currentTreePath = entriesTree.getSelectionPath();
                    final ProtocolApplicationMutableTreeNode node = (ProtocolApplicationMutableTreeNode) entriesTree.getLastSelectedPathComponent();
                    if (node != null) {
                        // Only leaf L4ProtocolPortsEntry nodes get their protocol shown; other
                        // nodes take the clearing branches of implementTreeNodeSelection.
                        implementTreeNodeSelection(node.getUserObject(), node.isLeaf());
                    } else {
                        // must disable all entry-related fields to avoid inconsistency
                        setPortMatchingValueUiControlsState(SourceDestinationMatchType.ANY);
                    }
                } else {
                    entriesTree.setSelectionPath(currentTreePath);
                }
            }
        });

        l4ProtocolComboBox.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events are handled. A null item, set while the controls are being
                // cleared, does nothing here.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final String selectedItem = (String) e.getItem();
                    if (selectedItem != null) {
                        // Turns the display string back into the protocol number, and
                        // setL4ProtocolState then writes that protocol into the selected entry and
                        // enables or disables the port controls.
                        final int l4ProtocolIndex = ProtocolApplicationUiUtilities.parseL4ProtocolDisplayString(selectedItem);
                        setL4ProtocolState(IpProtocol.valueOf(l4ProtocolIndex));
                    }
                }
            }
        });

        portMatchingComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Maps the chosen description to its match type, which setPortsMatchingState
                    // stores in the selected entry before refreshing the port fields.
                    final SourceDestinationMatchType portMatchingValue = L4ProtocolPortsEntry.MATCH_TYPES.getTypeFromDescription((String) portMatchingComboBox.getSelectedItem());
                    setPortsMatchingState(portMatchingValue);
                }
            }
        });

        sourceTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {

            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                // Characters not allowed in port lists are rejected by undoing the edit that added
                // them, so the field never holds them.
                if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(sourceTextField.getText())) {
                    e.getEdit().undo();
                }
                // Text is stored in the entry only when a port entry is selected, ports apply, and
                // the match type is not ANY. Clearing the field for ANY therefore leaves the
                // entry's stored source ports as they were.
                if (selectedProtocolPortsEntry != null) {
                    if (editablePortsState && (selectedProtocolPortsEntry.getMatchType() != SourceDestinationMatchType.ANY)) {
                        // The trimmed text is stored together with its full validation result.
                        // Text with allowed characters but a bad value is kept and later marked
                        // red rather than rejected.
                        final boolean validated = NFDisplayFilterParsers.validateUnsignedShortRangeString(sourceTextField.getText());
                        selectedProtocolPortsEntry.setSourceValuesString(sourceTextField.getText().trim(), validated);
                    }
                    // Refreshes the enabled fields, the red marking and validEntryState from the
                    // entry's parse status, then re-runs the change check for OK.
                    setPortMatchingValueUiControlsState(selectedProtocolPortsEntry.getMatchType());
                    checkChangedState();
                }
                // Tells the tree model the selected node changed, so its rendered text follows the
                // edit.
                triggerSelectedNodeUpdate();
            }
        });

        sourcePortButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The port picker is opened for the protocol currently shown in the protocol combo
                // box.
                final IpProtocol ipProtocol = new IpProtocol(ProtocolApplicationUiUtilities.parseL4ProtocolDisplayString((String) l4ProtocolComboBox.getSelectedItem()));
                new ProtocolDlg(null, ProtocolApplicationUiUtilities.getProtocolList(ProtocolApplicationDialog.this, ProtocolApplicationDialog.this.services.getPortAssignmentsManager()), null, ipProtocol, new ProtocolDlgPortListener() {

                    @Override
                    public void addPorts(List<Integer> portList) {
                        // Picked ports are appended to whatever the field already holds, separated
                        // by spaces. Example: "80" plus picks 443 and 8080 gives "80 443 8080"; a
                        // blank field gives "443 8080".
                        if (portList.size() > 0) {
                            StringBuilder updatedText = new StringBuilder();

                            for (int port : portList) {
                                updatedText.append(" ").append(port);
                            }

                            if ("".equals(sourceTextField.getText().trim())) {
                                // remove the space added before the first port if there was nothing in the text field already
                                updatedText.deleteCharAt(0);
                            }

                            updatedText.insert(0, sourceTextField.getText());

                            // setText goes through the document, so the source listener validates
                            // and stores the new text just as it does for typing.
                            sourceTextField.setText(updatedText.toString());
                        }
                    }
                });
            }
        });

        destinationTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {

            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                // Mirrors the source listener: disallowed characters are undone, and the text is
                // stored only while ports apply and the match type is not ANY.
                if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(destinationTextField.getText())) {
                    e.getEdit().undo();
                }
                if (selectedProtocolPortsEntry != null) {
                    if (editablePortsState && (selectedProtocolPortsEntry.getMatchType() != SourceDestinationMatchType.ANY)) {
                        final boolean validated = NFDisplayFilterParsers.validateUnsignedShortRangeString(destinationTextField.getText());
                        // The trimmed destination text is stored with its validation result; the
                        // red marking comes from the entry's destination parse status.
                        selectedProtocolPortsEntry.setDestinationValuesString(destinationTextField.getText().trim(), validated);
                    }
                    setPortMatchingValueUiControlsState(selectedProtocolPortsEntry.getMatchType());
                    checkChangedState();
                }
                triggerSelectedNodeUpdate();
            }
        });

        destinationPortButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the protocol shown in the combo box, like the source picker.
                final IpProtocol ipProtocol = new IpProtocol(ProtocolApplicationUiUtilities.parseL4ProtocolDisplayString((String) l4ProtocolComboBox.getSelectedItem()));
                new ProtocolDlg(null, ProtocolApplicationUiUtilities.getProtocolList(ProtocolApplicationDialog.this, ProtocolApplicationDialog.this.services.getPortAssignmentsManager()), null, ipProtocol, new ProtocolDlgPortListener() {

                    @Override
                    public void addPorts(List<Integer> portList) {
                        // Same appending rule as the source picker. The leading space is dropped
                        // only when the field was blank.
                        if (portList.size() > 0) {
                            StringBuilder updatedText = new StringBuilder();

                            for (int port : portList) {
                                updatedText.append(" ").append(port);
                            }

                            if ("".equals(destinationTextField.getText().trim())) {
                                // remove the space added before the first port if there was nothing in the text field already
                                updatedText.deleteCharAt(0);
                            }

                            updatedText.insert(0, destinationTextField.getText());

                            destinationTextField.setText(updatedText.toString());
                        }
                    }
                });
            }
        });

        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A null current UUID tells updateProtocolApplicationRepository that the dialog
                // ended with no definition selected.
                UUID currentProtocolApplicationId = null;
                if (currentProtocolApplication != null) {
                    currentProtocolApplicationId = currentProtocolApplication.getAlternateId();
                }

                if (originalRepositorySet != null) {
                    // Copies of the working set's definition and filter lists are handed to the
                    // caller's set, together with the starting and ending definition UUIDs.
                    originalRepositorySet.updateProtocolApplicationRepository(initialDefinitionUuid, currentProtocolApplicationId, repositorySet.getDefinitionRepository().getEntryListCopy(), repositorySet.getFilterRepository().getEntryListCopy());
                }

                ProtocolApplicationDialog.this.dispose();
            }
        });

        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel only disposes, so nothing from the working set reaches
                // originalRepositorySet.
                ProtocolApplicationDialog.this.dispose();
            }
        });

        helpButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the help system with an empty topic.
                SdfHelpUtil.getInstance().showHelp("");
            }
        });

        // set up the layer 4 protocol combo box
        DisplayFilterUiUtilities2.initializeComboBox(l4ProtocolComboBox, L4PROTOCOL_LIST_TOOLTIP, ProtocolApplicationUiUtilities.getSortedListOfL4ProtocolNames(), ProtocolApplicationUiUtilities.getProtocolDisplayString(StandardIpProtocol.TCP.getIpProtocol()));

        // One full enablement pass now that every listener is attached and the entry fields are
        // cleared, before a definition is loaded.
        setUiControlState();

        // select the initial definition for display
        ProtocolApplicationDefinition selectedDefinition = null;
        // The starting definition is looked up again in the working repository; a missing one is
        // logged and the dialog shows an empty list.
        if (initialDefinitionUuid != null) {
            try {
                selectedDefinition = repositorySet.getDefinitionRepository().getEntry(initialDefinitionUuid);
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("The protocol application definition " + initialDefinitionUuid + " does not exist.");
            }
        }
        String selectedDefinitionName = null;
        if (selectedDefinition != null) {
            selectedDefinitionName = selectedDefinition.getName();
        }
        // Loads the combo box and tree. With a null definition, both are emptied and the
        // definition controls are disabled.
        resetDefinitionComboBoxAndTree(selectedDefinitionName, selectedDefinition);

        // handle initial action
        if (initialAction != null) {
            // These actions run before the dialog is visible. A cancelled name prompt disposes the
            // dialog and returns before setVisible, so it never appears.
            switch (initialAction) {
            case CREATE_DEFINITION:
                if (!createDefinitionAction()) {
                    dispose();
                    return;
                }
                break;
            case COPY_DEFINITION:
                if (!copyDefinitionAction()) {
                    dispose();
                    return;
                }
                break;
            }
        }

        // width is not dependent on entries tree.
        int minWidth = getWidth() - (definitionsButtonPanel.getX() + definitionsButtonPanel.getWidth()) + (renameDefinitionButton.getX() + renameDefinitionButton.getWidth()) + 8;
        // height is preferred height - scroll pane height + 3 rows worth of height
        int minHeight = getHeight() + (entriesTree.getRowHeight() * 3) - entriesTreeScrollPane.getHeight();

        // Example: width 600, button panel at x 5 with width 560 (right edge 565), and the Rename
        // button's right edge at 370 gives a minimum width of 600 - 565 + 370 + 8 = 413. Example:
        // height 500, row height 16 and a tree viewport of 120 gives 500 + 48 - 120 = 428.
        setMinimumSize(new Dimension(minWidth, minHeight));

        // widen the dialog so that the ports note fits on one line
        final FontMetrics fontMetrics = portsNoteTextArea.getFontMetrics(portsNoteTextArea.getFont());
        // The hint's single-line pixel width, including the text area's left and right insets.
        final int textWidth = fontMetrics.stringWidth(portsNoteTextArea.getText()) + portsNoteTextArea.getInsets().left + portsNoteTextArea.getInsets().right;
        // The width grows by the amount the hint is wider than its text area. The height is the
        // minimum plus one tree row, so four tree rows show at first.
        setSize(getWidth() + textWidth - portsNoteTextArea.getWidth(), getMinimumSize().height + entriesTree.getRowHeight());

        // center the dialog on its parent.
        SDFGUIHelper.centerWindowOnParent(this);
        // For a modal dialog this call blocks until the dialog is closed, which also blocks the
        // constructor that called init.
        setVisible(true);
    }

    /**
     * Creates a new protocol/application definition.
     * @return true if a new definition was created;
     * false otherwise.
     */
    private boolean createDefinitionAction() {
        // The loop repeats until a name is accepted or the prompt is cancelled; cancelled tells
        // the two exits apart.
        boolean cancelled = false;
        boolean validNameEntered = false;
        String definitionName = "";
        ProtocolApplicationDefinition newDefinition = null;
        do {
            // After a rejected name, the prompt opens with that name so the user can change it.
            GenericInputDialog dialog = new GenericInputDialog(this, "Create Definition", "Type in the name of the new protocol/application definition:", 280, 30, definitionName);
            definitionName = dialog.getInputText();

            if (definitionName != null) {
                // The name is trimmed before the duplicate check, so " Web " and "Web" count as
                // the same name.
                definitionName = definitionName.trim();
                newDefinition = ProtocolApplicationDefinition.newInstance(definitionName);
                try {
                    repositorySet.getDefinitionRepository().addEntry(newDefinition);
                    validNameEntered = true;
                } catch (DuplicateNameException dne) {
                    // report error to user
                    java.awt.Window parent = this;
                    // During an initial CREATE_DEFINITION the dialog is not yet visible, so the
                    // error message is parented to the owner window instead.
                    if(!isVisible()) {
                        parent = getOwner();
                    }

                    SdfUiUtils.showMessage(parent, "Duplicate Definition Name", "The name \"" + dne.getDuplicateName() + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                } catch (DuplicateAlternateIdException daie) {
                    // A clashing generated ID is only logged, and the loop prompts again.
                    LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId() + ") was encountered while creating the new protocol/application definition");
                }
            } else {
                cancelled = true;
                validNameEntered = true;
            }
        } while (!validNameEntered);

        if (!cancelled) {
            // A new definition starts with one default protocol entry, so the tree has an entry to
            // select and edit straight away.
            List<ProtocolApplicationEntry> entriesList = new ArrayList<ProtocolApplicationEntry>();
            L4ProtocolPortsEntry entry = L4ProtocolPortsEntry.newInstance();
            entriesList.add(entry);
            newDefinition.setEntryList(entriesList);
            resetDefinitionComboBoxAndTree(definitionName, newDefinition);
        }
        // Recomputed even after a cancel, since the Add Defined state depends on whichever
        // definition is current.
        setUserDefinedProtocolApplicationsState(((currentProtocolApplication != null) ? repositorySet.getDefinitionRepository().areThereReferenceableProtocolApplications(currentProtocolApplication.getAlternateId()) : false));

        return !cancelled;
    }

    /**
     * Copies a protocol/application definition.
     * @return true if a protocol/application was copied; otherwise, false.
     */
    private boolean copyDefinitionAction() {
        // The copy is named through the same prompt loop as create, with the source definition's
        // name offered as the starting text.
        boolean cancelled = false;
        boolean validNameEntered = false;
        String definitionName = "";
        ProtocolApplicationDefinition newDefinition = null;
        // With no current definition there is nothing to copy, so no prompt appears and cancelled
        // stays false.
        if (currentProtocolApplication != null) {
            final UUID currentUuid = currentProtocolApplication.getAlternateId();
            definitionName = currentProtocolApplication.getName();
            do {
                GenericInputDialog dialog = new GenericInputDialog(this, "Copy Definition", "Type in the name for the copied protocol/application definition:", 280, 30, definitionName);
                definitionName = dialog.getInputText();

                if (definitionName != null) {
                    try {
                        definitionName = definitionName.trim();
                        try {
                            // The repository builds the copy from the source UUID under the new
                            // trimmed name and returns it.
                            newDefinition = repositorySet.getDefinitionRepository().copyEntry(currentUuid, definitionName);
                            validNameEntered = true;
                        } catch (EntryDoesNotExistException ednee) {
                            // A source missing from the repository is logged and the prompt loop
                            // repeats.
                            LOGGER.warn("The protocol application definition " + currentUuid + " does not exist.");
                        }
                    } catch (DuplicateNameException dne) {
                        // report error to user
                        java.awt.Window parent = this;
                        // During an initial COPY_DEFINITION the dialog is not yet visible, so the
                        // message is parented to the owner window.
                        if(!isVisible()) {
                            parent = getOwner();
                        }

                        SdfUiUtils.showMessage(parent, "Duplicate Definition Name", "The name \"" + dne.getDuplicateName() + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                    } catch (DuplicateAlternateIdException daie) {
                        LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId() + ") was encountered while copying the new protocol/application definition");
                    }
                } else {
                    cancelled = true;
                    validNameEntered = true;
                }
            } while (!validNameEntered);

            if (!cancelled) {
                // The copy becomes current and is selected in the rebuilt combo box and tree.
                resetDefinitionComboBoxAndTree(definitionName, newDefinition);
            }

            // Evaluated after any switch to the copy, so it describes the definition now current.
            setUserDefinedProtocolApplicationsState(repositorySet.getDefinitionRepository().areThereReferenceableProtocolApplications(currentProtocolApplication.getAlternateId()));
        }

        // true if the definition was copied
        return !cancelled;
    }

    /**
     *
     * Updates the definition combo box and tree with the data
     * from the given protocol/application definition.
     * @param selectedDefinitionName the name of the definition to place
     * in the combo box.
     * @param selectedDefinition the definition data used to update the tree.
     */
    private void resetDefinitionComboBoxAndTree(final String selectedDefinitionName, final ProtocolApplicationDefinition selectedDefinition) {
        // Only a non-null definition replaces the current one. The null branch clears the views
        // but leaves currentProtocolApplication for the caller to handle.
        if (selectedDefinition != null) {
            currentProtocolApplication = selectedDefinition;

            // The combo box is refilled with every name in sorted order and then set to the given
            // name, so the name passed in must match the definition.
            DisplayFilterUiUtilities2.initializeComboBox(definedProtocolsApplicationsComboBox, DEFINED_LIST_TOOLTIP, repositorySet.getDefinitionRepository().getSortedEntriesNameList(), selectedDefinitionName);
            ProtocolApplicationUiUtilities.initializeEntriesTree(entriesTree, selectedDefinition, repositorySet.getDefinitionRepository());
            final ProtocolApplicationMutableTreeNode rootNode = (ProtocolApplicationMutableTreeNode) entriesTree.getModel().getRoot();
            // Picks the row of the first entry under the root, or row 0 when the definition has no
            // entries.
            ProtocolApplicationMutableTreeNode childNode = ((rootNode.getChildCount() > 0) ? (ProtocolApplicationMutableTreeNode) rootNode.getFirstChild() : null);
            int selectRowIndex = 0;
            if (childNode != null) {
                selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));

                childNode = null;
            }

            // loop to find the next editable entry
            while (childNode != null) {
                childNode = (ProtocolApplicationMutableTreeNode) childNode.getNextSibling();
                if (childNode != null) {
                    final Object nodeUserObject = childNode.getUserObject();
                    if ((nodeUserObject != null) && (nodeUserObject instanceof ProtocolApplicationEntry) && ((ProtocolApplicationEntry) nodeUserObject).isEditable()) {
                        selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));
                        childNode = null;
                    }
                }
            }
            // Goes through the setter so setUiControlState refreshes the buttons before the
            // selection below loads the entry.
            setEditableDefinitionState(selectedDefinition.isEditable());
            // Selecting the row fires the tree listener, which fills the protocol and port
            // controls for that entry.
            entriesTree.setSelectionRow(selectRowIndex);
        } else {
            List<String> emptyList = new ArrayList<String>();
            // must disable all entry-related fields to avoid inconsistency
            DisplayFilterUiUtilities2.initializeComboBox(definedProtocolsApplicationsComboBox, DEFINED_LIST_TOOLTIP, emptyList, null);
            // The tree is rebuilt with no definition; setting the editable state to false then
            // disables the definition and entry editing buttons.
            ProtocolApplicationUiUtilities.initializeEntriesTree(entriesTree, null, repositorySet.getDefinitionRepository());
            setEditableDefinitionState(false);
        }
    }

    /**
     * Determines whether the current definition in the
     * definitions combo box is editable.
     * @return true if the definition is editable;
     * false otherwise.
     */
    public boolean isEditableDefinitionState() {
        return editableDefinitionState;
    }

    /**
     * Indicates that the selected definition is/is not editable
     * and set the UI controls accordingly.
     * @param editableDefinitionState true if the definition is editable;
     * false otherwise.
     */
    public void setEditableDefinitionState(boolean editableDefinitionState) {
        // Each setter below stores its flag and then re-runs setUiControlState, so the enabled
        // controls follow every state change.
        this.editableDefinitionState = editableDefinitionState;
        setUiControlState();
    }

    /**
     * Determines whether or not there are user-defined
     * protocols and applications that can be added to the
     * current definition.
     * @return true if there are user-defined protocols
     * and applications; false otherwise.
     */
    public boolean isUserDefinedProtocolApplicationsState() {
        return userDefinedProtocolApplicationsState;
    }

    /**
     * Sets the state of user-defined protocols and applications that
     * can be added to the definition.
     * @param userDefinedProtocolApplicationsState true if there are user-defined
     * protocols and applications; false otherwise
     */
    public void setUserDefinedProtocolApplicationsState(boolean userDefinedProtocolApplicationsState) {
        // Feeds the Add Defined button's enablement, together with the valid, editable and
        // entry-count conditions.
        this.userDefinedProtocolApplicationsState = userDefinedProtocolApplicationsState;
        setUiControlState();
    }

    /**
     * Returns the state of the currently selected
     * entry in the entries tree.
     * @return true if the selected entry is in an
     * editable state; false otherwise.
     */
    public boolean isEditableEntryState() {
        return editableEntryState;
    }

    /**
     * Indicates the state of the currently selected
     * entry in the entries tree is/is not editable.
     * @param editableEntryState true if the entry is editable;
     * false otherwise.
     */
    public void setEditableEntryState(boolean editableEntryState) {
        // One value sets both flags. A non-editable entry therefore also turns off the port
        // controls, and setL4ProtocolState may turn ports back off for protocols other than TCP
        // and UDP.
        this.editableEntryState = editableEntryState;
        this.editablePortsState = editableEntryState;
        setUiControlState();
    }

    /**
     * Determines if the settings in the current dialog
     * have changed from the initial settings.
     * @return true if the settings have changed;
     * otherwise, false.
     */
    public boolean isSettingsChangedState() {
        return settingsChangedState;
    }

    /**
     * Indicates that the settings in the current dialog
     * have/have not been changed and updates the UI
     * controls accordingly.
     * @param settingsChangedState true if the settings
     * have been changed; otherwise, false.
     */
    public void setSettingsChangedState(boolean settingsChangedState) {
        // Together with validEntryState, this drives whether OK is enabled.
        this.settingsChangedState = settingsChangedState;
        setUiControlState();
    }

    /**
     * Returns the validity state of the information
     * entered for the Layer 4 Protocol and Ports.
     * @return true if the information is valid;
     * false otherwise.
     */
    public boolean isValidEntryState() {
        return validEntryState;
    }

    /**
     * Indicates whether the information for the Layer 4 Protocol
     * and Ports is valid and updates UI controls accordingly.
     * @param validEntryState true if the information is valid;
     * false otherwise.
     */
    public void setValidEntryState(boolean validEntryState) {
        // setPortMatchingValueUiControlsState also writes the flag directly without this setter,
        // because this setter calls setUiControlState, which calls back into that method.
        this.validEntryState = validEntryState;
        setUiControlState();
    }

    /**
     * Returns the current state of the Ports section.
     * @return true if the Ports are editable;
     * otherwise, false.
     */
    public boolean isEditablePortsState() {
        return editablePortsState;
    }

    /**
     * Sets the current state of the Ports section and
     * updates UI controls accordingly.
     * @param editablePortsState true if the Ports are editable;
     * otherwise, false.
     */
    public void setEditablePortsState(boolean editablePortsState) {
        // setL4ProtocolState calls this with true only for TCP and UDP.
        this.editablePortsState = editablePortsState;
        setUiControlState();
    }

    /**
     * Checks for changes made to current settings so that the OK
     * button is enabled and updates the UI controls accordingly.
     */
    private void checkChangedState() {

        // Changed when any of these holds. The dialog opened with no definition and the working
        // repository is not empty. It opened with one and none is current now. The current UUID
        // differs from the initial one, compared with equals. Or it is the same and the content
        // no longer equals the initial snapshot. The last two terms apply only while a current
        // definition exists.
        setSettingsChangedState(((repositorySet.getDefinitionRepository().size() > 0) && (initialDefinitionUuid == null)) || ((initialDefinitionUuid != null) && (currentProtocolApplication == null)) || ((currentProtocolApplication != null) && !currentProtocolApplication.getAlternateId().equals(initialDefinitionUuid)) || ((currentProtocolApplication != null) && currentProtocolApplication.getAlternateId().equals(initialDefinitionUuid) && (initialDefinition != null) && (!initialDefinition.equals(currentProtocolApplication))));
    }

    /**
     * Updates the state of the Layer 4 Protocol
     * and Ports section.
     * @param l4Protocol the currently selected
     * Layer 4 protocol.
     */
    private void setL4ProtocolState(IpProtocol l4Protocol) {

        // A null protocol comes from the clearing paths in implementTreeNodeSelection and only
        // turns the port controls off.
        if (l4Protocol != null) {
            // set the l4Protocol for the current entry
            if (selectedProtocolPortsEntry != null) {
                // The combo box choice is written straight into the selected entry, which counts
                // as a content change.
                selectedProtocolPortsEntry.setProtocol(l4Protocol);
                // since the protocol has changed, the settings have changed
                checkChangedState();
            }

            // both TCP and UDP are allowed to have port matching ...
            // otherwise port matching is not allowed
            if ((l4Protocol.getValue() == StandardIpProtocol.TCP.getValue()) || (l4Protocol.getValue() == StandardIpProtocol.UDP.getValue())) {
                setEditablePortsState(true);
                if (selectedProtocolPortsEntry == null) {
                    setPortsMatchingState(null);
                    // Reached only when a TCP or UDP protocol is applied with no entry selected.
                    // The port fields are cleared before the exception leaves.
                    throw new IllegalStateException("Cannot derive port matching value");
                }
                // Reloads the entry's own match type, which also refills the port fields from the
                // entry.
                setPortsMatchingState(selectedProtocolPortsEntry.getMatchType());
            } else {
                setEditablePortsState(false);
                // Clears the port fields without changing the entry's stored match type, since
                // setPortsMatchingState skips the store for null.
                setPortsMatchingState(null);
            }

            // Repaints the selected tree node so its text shows the new protocol.
            triggerSelectedNodeUpdate();
        } else {
            setEditablePortsState(false);
        }
    }

    /**
     * Updates the the match type for the currently selected
     * entry as well as the source and destination port controls.
     * @param portMatchingValue the matching value used to
     * determine which port controls are enabled.
     */
    private void setPortsMatchingState(SourceDestinationMatchType portMatchingValue) {
        // Fields default to blank; they show the entry's port strings only for a non-null match
        // type other than ANY.
        String sourceText = "";
        String destinationText = "";

        if ((selectedProtocolPortsEntry != null) && (portMatchingValue != null)) {
            // Only a real match type is stored; a null value changes the combo box and fields but
            // never the entry.
            selectedProtocolPortsEntry.setMatchType(portMatchingValue);
        }

        if (portMatchingValue == null) {
            portMatchingComboBox.setSelectedItem(null);
        } else {
            // must enable and set source and destination text based on current matching value
            portMatchingComboBox.setSelectedItem(L4ProtocolPortsEntry.MATCH_TYPES.getDescription(portMatchingValue));
            if ((selectedProtocolPortsEntry != null) && (portMatchingValue != SourceDestinationMatchType.ANY)) {
                sourceText = selectedProtocolPortsEntry.getSourceValuesString();
                destinationText = selectedProtocolPortsEntry.getDestinationValuesString();
            }
        }

        // These setText calls go through the document listeners. For ANY or a null match type,
        // those listeners skip the store, so blanking the fields does not erase the entry's port
        // strings.
        sourceTextField.setText(sourceText);
        destinationTextField.setText(destinationText);

        checkChangedState();

        // Recomputes enabled fields and validity for the new match type, then refreshes every
        // control and the tree node.
        setPortMatchingValueUiControlsState(portMatchingValue);

        setUiControlState();
        triggerSelectedNodeUpdate();
    }

    /**
     * Sets the enable/disable state of the various UI controls
     * based on the match type for the ports.
     * @param portMatchingValue the match type for the ports.
     */
    private void setPortMatchingValueUiControlsState(SourceDestinationMatchType portMatchingValue) {
        // Called from setUiControlState as well, so it must not call that method or any state
        // setter in return.
        portMatchingComboBox.setSelectedItem(portMatchingValue);

        // A null match type, or ports or entry not being editable, is treated as ANY, so every
        // port field is disabled and the state counts as valid.
        if ((portMatchingValue == null) || !isEditablePortsState() || !isEditableEntryState()) {
            portMatchingValue = SourceDestinationMatchType.ANY;
        }

        boolean validSourceText = true;
        boolean validDestinationText = true;

        switch (portMatchingValue) {
        case SOURCE_OR_DESTINATION:
        case SOURCE_AND_DESTINATION:
            // A field is valid if the entry reports no parse failure for it, or if the field is
            // blank. A blank field is accepted even with no entry selected.
            validSourceText = (((selectedProtocolPortsEntry != null) && !selectedProtocolPortsEntry.didSourceValuesStringParsingFail()) || ("".equals(sourceTextField.getText().trim())));
            validDestinationText = (((selectedProtocolPortsEntry != null) && !selectedProtocolPortsEntry.didDestinationValuesStringParsingFail()) || ("".equals(destinationTextField.getText().trim())));

            // Both fields are active for these two match types, so both must be valid for the
            // state to be valid.
            validEntryState = (validSourceText && validDestinationText);
            sourceLabelTextArea.setEnabled(true);
            sourceTextField.setEnabled(true);
            sourcePortButton.setEnabled(true);
            destinationLabelTextArea.setEnabled(true);
            destinationTextField.setEnabled(true);
            destinationPortButton.setEnabled(true);
            portsNoteTextArea.setEnabled(true);
            break;
        case SOURCE:
            validSourceText = (((selectedProtocolPortsEntry != null) && !selectedProtocolPortsEntry.didSourceValuesStringParsingFail()) || ("".equals(sourceTextField.getText().trim())));

            // Only the source side counts for SOURCE; the destination field is disabled and never
            // turns the state invalid.
            validEntryState = validSourceText;
            sourceLabelTextArea.setEnabled(true);
            sourceTextField.setEnabled(true);
            sourcePortButton.setEnabled(true);
            destinationLabelTextArea.setEnabled(false);
            destinationTextField.setEnabled(false);
            destinationPortButton.setEnabled(false);
            portsNoteTextArea.setEnabled(true);
            break;
        case DESTINATION:
            validDestinationText = (((selectedProtocolPortsEntry != null) && !selectedProtocolPortsEntry.didDestinationValuesStringParsingFail()) || ("".equals(destinationTextField.getText().trim())));

            // Only the destination side counts for DESTINATION; the source field is disabled.
            validEntryState = validDestinationText;
            sourceLabelTextArea.setEnabled(false);
            sourceTextField.setEnabled(false);
            sourcePortButton.setEnabled(false);
            destinationLabelTextArea.setEnabled(true);
            destinationTextField.setEnabled(true);
            destinationPortButton.setEnabled(true);
            portsNoteTextArea.setEnabled(true);
            break;
        // ANY and the cases folded into it above disable all port fields and always leave the
        // state valid.
        default:
            validEntryState = true;
            sourceLabelTextArea.setEnabled(false);
            sourceTextField.setEnabled(false);
            sourcePortButton.setEnabled(false);
            destinationLabelTextArea.setEnabled(false);
            destinationTextField.setEnabled(false);
            destinationPortButton.setEnabled(false);
            portsNoteTextArea.setEnabled(false);
            break;
        }

        // Invalid text turns red; valid text goes back to the ports panel's foreground colour.
        if (validSourceText) {
            sourceTextField.setForeground(portsPanel.getForeground());
        } else {
            sourceTextField.setForeground(Color.RED);
        }

        if (validDestinationText) {
            destinationTextField.setForeground(portsPanel.getForeground());
        } else {
            destinationTextField.setForeground(Color.RED);
        }
    }

    /**
     * Updates UI controls based on current state.
     */
    private void setUiControlState() {
        // Most actions require valid entries, because acting on them would load another selection
        // while the current entry holds bad port text.
        createDefinitionButton.setEnabled(this.isValidEntryState());
        // Copy needs a definition to copy, approximated by a non-empty repository.
        copyDefinitionButton.setEnabled(this.isValidEntryState() && (repositorySet.getDefinitionRepository().size() > 0));
        deleteDefinitionButton.setEnabled(this.isEditableDefinitionState());
        renameDefinitionButton.setEnabled(this.isValidEntryState() && this.isEditableDefinitionState());
        definedProtocolsApplicationsComboBox.setEnabled(this.isValidEntryState() && (repositorySet.getDefinitionRepository().size() > 0));

        // With no current definition this counts as full, which disables both add buttons.
        final boolean doesDefinitionHaveMaxDefinitions = ((currentProtocolApplication != null) ? (currentProtocolApplication.getEntryList().size() >= MAX_ENTRIES) : true);
        // Example: an editable definition with 49 entries and valid ports enables Add Entry; at 50
        // entries it is disabled.
        addEntryButton.setEnabled(this.isValidEntryState() && this.isEditableDefinitionState() && !doesDefinitionHaveMaxDefinitions);
        addDefinedButton.setEnabled(this.isValidEntryState() && this.isEditableDefinitionState() && this.isUserDefinedProtocolApplicationsState() && !doesDefinitionHaveMaxDefinitions);

        // A reference directly under the root can be removed even though it is not editable
        // itself.
        final boolean deletableEntry = (isEditableEntryState() || isSelectedRemovableReference());
        deleteEntryButton.setEnabled(isEditableDefinitionState() && deletableEntry);
        l4ProtocolComboBox.setEnabled(isValidEntryState() && isEditableDefinitionState() && isEditableEntryState());
        // OK needs a detected change and no invalid port text.
        okButton.setEnabled(this.isValidEntryState() && isSettingsChangedState());

        portMatchingComboBox.setEnabled(isEditableDefinitionState() && isEditableEntryState() && isEditablePortsState());

        final SourceDestinationMatchType portMatchingValue;

        // The match type is read back from the combo box's current description; with nothing
        // selected, ANY is used and all port fields are disabled.
        if (portMatchingComboBox.getSelectedItem() != null) {
            portMatchingValue = L4ProtocolPortsEntry.MATCH_TYPES.getTypeFromDescription((String) portMatchingComboBox.getSelectedItem());
        } else {
            portMatchingValue = SourceDestinationMatchType.ANY;
        }

        setPortMatchingValueUiControlsState(portMatchingValue);
    }

    /**
     * Indicates whether or not the currently selected entry
     * in the Entries tree is a protocol/application reference
     * (i.e., an indirect way of referring to the entry).
     * @return true if the selected entry is a protocol/application
     * reference; otherwise, false.
     */
    public boolean isSelectedRemovableReference() {
        // Read by setUiControlState to keep Delete enabled for removable references.
        return selectedRemovableReference;
    }

    /**
     * Indicates whether the currently selected entry is a removable
     * reference and updates the text and tooltip of the delete entry button.
     * @param selectedRemovableReference true if the selected entry is a
     * removable reference; otherwise, false.
     */
    public void setSelectedRemovableReference(boolean selectedRemovableReference) {
        this.selectedRemovableReference = selectedRemovableReference;
        // The button reads Remove for a reference, since only the reference is dropped, and Delete
        // for a real entry.
        if (selectedRemovableReference) {
            deleteEntryButton.setText("Remove");
            deleteEntryButton.setToolTipText("Remove Reference Entry");
        } else {
            deleteEntryButton.setText("Delete");
            deleteEntryButton.setToolTipText("Delete Entry");
        }
    }

    /**
     *
     * Implements the selection of an item in
     * the Entries tree.
     * @param treeNodeObject the user object
     * associated with the selected item.
     * @param isLeaf true if the selected item is
     * a leaf node; false otherwise.
     */
    private void implementTreeNodeSelection(final Object treeNodeObject, final boolean isLeaf) {
        // Only port entries drive the protocol and port controls. Both other branches clear those
        // controls and disable editing.
        if (treeNodeObject instanceof L4ProtocolPortsEntry) {
            selectedProtocolPortsEntry = (L4ProtocolPortsEntry) treeNodeObject;
            setSelectedRemovableReference(false);

            // The entry's own editable flag decides whether the protocol and port controls can
            // change it.
            setEditableEntryState(selectedProtocolPortsEntry.isEditable());
            if (isLeaf) {
                // No item event fires when this protocol string is already selected, which is why
                // setL4ProtocolState is also called directly.
                l4ProtocolComboBox.setSelectedItem(ProtocolApplicationUiUtilities.getProtocolDisplayString(selectedProtocolPortsEntry.getProtocol()));

                // must call setL4ProtocolState() to force disabling or enabling of the matchType combo box
                setL4ProtocolState(selectedProtocolPortsEntry.getProtocol());
                // For TCP and UDP, the entry's stored match type is shown and its port strings are
                // loaded into the fields.
                if ((selectedProtocolPortsEntry.getProtocol().getValue() == StandardIpProtocol.TCP.getValue()) || (selectedProtocolPortsEntry.getProtocol().getValue() == StandardIpProtocol.UDP.getValue())) {
                    portMatchingComboBox.setSelectedItem(L4ProtocolPortsEntry.MATCH_TYPES.getDescription(selectedProtocolPortsEntry.getMatchType()));
                    setPortsMatchingState(selectedProtocolPortsEntry.getMatchType());
                } else {
                    // must disable all port-related fields to avoid inconsistency
                    portMatchingComboBox.setSelectedItem(null);
                    setPortsMatchingState(null);
                }
            } else {
                // must disable all entry-related fields to avoid silly users ...
                l4ProtocolComboBox.setSelectedItem(null);
                setL4ProtocolState(null);

                // must disable all port-related fields to avoid inconsistency
                portMatchingComboBox.setSelectedItem(null);
                setPortsMatchingState(null);
            }
        } else if (treeNodeObject instanceof ProtocolApplicationDefinitionReference) {
            // must disable all entry-related fields to avoid silly users ...
            setEditableEntryState(false);

            // A reference's contents are edited under their own definition, so no port entry is
            // selected here.
            selectedProtocolPortsEntry = null;
            // A path of two components is the root plus one direct child. Deeper nodes belong to a
            // referenced definition and cannot be removed from here.
            if ((currentTreePath != null) && (currentTreePath.getPathCount() == 2)) {
                setSelectedRemovableReference(true);
            } else {
                setSelectedRemovableReference(false);
            }
            l4ProtocolComboBox.setSelectedItem(null);
            setL4ProtocolState(null);

            // must disable all port-related fields to avoid inconsistency
            portMatchingComboBox.setSelectedItem(null);
            setPortsMatchingState(null);
        } else {
            // The catch-all branch covers the root, other node objects, and the null object passed
            // after the last definition is deleted; a direct child of the root still counts as
            // removable.
            if ((currentTreePath != null) && (currentTreePath.getPathCount() == 2)) {
                setSelectedRemovableReference(true);
            } else {
                setSelectedRemovableReference(false);
            }
            // must disable all entry-related fields to avoid silly users ...
            setEditableEntryState(false);

            // Clearing the selected entry first makes the resets below leave every entry
            // untouched.
            selectedProtocolPortsEntry = null;
            l4ProtocolComboBox.setSelectedItem(null);
            setL4ProtocolState(null);

            // must disable all port-related fields to avoid inconsistency
            portMatchingComboBox.setSelectedItem(null);
            setPortsMatchingState(null);
        }
    }

    /**
     * Updates the display when conditions have changed for the Entry tree node
     * by forcing the tree model to report the selected node as changed.
     */
    private void triggerSelectedNodeUpdate() {
        // With no selection there is nothing to repaint.
        final TreePath treePath = entriesTree.getSelectionPath();

        if (treePath != null) {
            final ProtocolApplicationMutableTreeNode treeNode = (ProtocolApplicationMutableTreeNode) treePath.getLastPathComponent();
            if (treeNode != null) {
                final DefaultTreeModel treeModel = (DefaultTreeModel) entriesTree.getModel();
                // nodeChanged makes the tree re-render the node, so its text follows edits made to
                // the user object in place.
                treeModel.nodeChanged(treeNode);
            }
        }
    }

    /**
     * Creates and lays out every component. The combo box and tree models set here are replaced in
     * init, and init also attaches all listeners.
     */
    private void initComponents() {
        jPanel10 = new JPanel();
        entriesMainPanel = new JPanel();
        definitionsButtonPanel = new JPanel();
        jPanel16 = new JPanel();
        jToolBar1 = new JToolBar();
        createDefinitionButton = new JButton();
        copyDefinitionButton = new JButton();
        deleteDefinitionButton = new JButton();
        renameDefinitionButton = new JButton();
        definedProtocolsApplicationsLabel = new JLabel();
        definedProtocolsApplicationsComboBox = new JComboBox();
        entriesHeaderPanel = new JPanel();
        entriesLabel = new JLabel();
        entriesButtonPanel = new JPanel();
        jToolBar4 = new JToolBar();
        addEntryButton = new JButton();
        addDefinedButton = new JButton();
        deleteEntryButton = new JButton();
        entriesTreeScrollPane = new JScrollPane();
        entriesTree = new JTree();
        entriesNoteTextArea = new JTextArea();
        entryDetailsPanel = new JPanel();
        l4ProtocolPanel = new JPanel();
        l4ProtocolLabelTextArea = new JTextArea();
        l4ProtocolComboBox = new JComboBox();
        portsPanel = new JPanel();
        portMatchingComboBox = new JComboBox();
        jPanel4 = new JPanel();
        sourceLabelTextArea = new JTextArea();
        sourceTextField = new JTextField();
        sourcePortButton = new JButton();
        destinationLabelTextArea = new JTextArea();
        destinationTextField = new JTextField();
        destinationPortButton = new JButton();
        portsNoteTextArea = new JTextArea();
        mainButtonPanel = new JPanel();
        jPanel12 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();

        // Closing the window disposes the dialog without running the OK handler, so nothing is
        // written back.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        jPanel10.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        jPanel10.setLayout(new GridBagLayout());

        entriesMainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
        entriesMainPanel.setLayout(new GridBagLayout());

        definitionsButtonPanel.setLayout(new BorderLayout());

        jPanel16.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        // Fixed, rollover toolbars keep the definition buttons in place inside the dialog.
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        createDefinitionButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_add.png")); // NOI18N
        createDefinitionButton.setText("Create Definition");
        createDefinitionButton.setToolTipText("Create Protocol/Application Definition");
        // Toolbar buttons do not take focus, so focus stays in the field being edited.
        createDefinitionButton.setFocusable(false);
        createDefinitionButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(createDefinitionButton);

        copyDefinitionButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_copy.png")); // NOI18N
        copyDefinitionButton.setText("Copy");
        copyDefinitionButton.setToolTipText("Copy Definition");
        copyDefinitionButton.setFocusable(false);
        copyDefinitionButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(copyDefinitionButton);

        deleteDefinitionButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_delete.png")); // NOI18N
        deleteDefinitionButton.setText("Delete");
        deleteDefinitionButton.setToolTipText("Delete Definition");
        deleteDefinitionButton.setFocusable(false);
        deleteDefinitionButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(deleteDefinitionButton);

        renameDefinitionButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_rename.png")); // NOI18N
        renameDefinitionButton.setText("Rename");
        renameDefinitionButton.setToolTipText("Rename Definition");
        renameDefinitionButton.setFocusable(false);
        renameDefinitionButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(renameDefinitionButton);

        jPanel16.add(jToolBar1);

        definitionsButtonPanel.add(jPanel16, BorderLayout.WEST);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The definition buttons span both columns of the entries grid, above the label and combo
        // box row.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        entriesMainPanel.add(definitionsButtonPanel, gridBagConstraints);

        // Style 1 is Font.BOLD.
        definedProtocolsApplicationsLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        definedProtocolsApplicationsLabel.setText("Defined Protocols/Applications:");
        definedProtocolsApplicationsLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 0, 4, 4);
        entriesMainPanel.add(definedProtocolsApplicationsLabel, gridBagConstraints);

        // init rebuilds this model with the repository's sorted definition names.
        definedProtocolsApplicationsComboBox.setModel(new DefaultComboBoxModel(new String[] { "Routing" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The combo box takes all extra width, while its label keeps its preferred size.
        gridBagConstraints.weightx = 1.0;
        entriesMainPanel.add(definedProtocolsApplicationsComboBox, gridBagConstraints);

        entriesHeaderPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        entriesHeaderPanel.setLayout(new GridBagLayout());

        entriesLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        entriesLabel.setText("Entries");
        entriesLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 0, 4, 0);
        entriesHeaderPanel.add(entriesLabel, gridBagConstraints);

        entriesButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        jToolBar4.setFloatable(false);
        jToolBar4.setRollover(true);

        addEntryButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_add.png")); // NOI18N
        addEntryButton.setText("Add Entry");
        addEntryButton.setToolTipText("Add Entry");
        addEntryButton.setFocusable(false);
        addEntryButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar4.add(addEntryButton);

        addDefinedButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_add.png")); // NOI18N
        addDefinedButton.setText("Add Defined Prot/App");
        addDefinedButton.setToolTipText("Add/Remove Defined Protocol/Application");
        addDefinedButton.setFocusable(false);
        addDefinedButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar4.add(addDefinedButton);

        deleteEntryButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_delete.png")); // NOI18N
        deleteEntryButton.setText("Delete");
        deleteEntryButton.setToolTipText("Delete Entry");
        deleteEntryButton.setFocusable(false);
        deleteEntryButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar4.add(deleteEntryButton);

        entriesButtonPanel.add(jToolBar4);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The entry buttons sit on the second row of the header panel, under the Entries label.
        entriesHeaderPanel.add(entriesButtonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        entriesMainPanel.add(entriesHeaderPanel, gridBagConstraints);

        entriesTree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // resetDefinitionComboBoxAndTree replaces this model through initializeEntriesTree before
        // any handler casts its nodes.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("Routing");
        DefaultMutableTreeNode treeNode2 = new DefaultMutableTreeNode("BGP");
        DefaultMutableTreeNode treeNode3 = new DefaultMutableTreeNode("TCP Src or Dst 179");
        treeNode2.add(treeNode3);
        treeNode3 = new DefaultMutableTreeNode("UDP Src or Dst 179");
        treeNode2.add(treeNode3);
        treeNode1.add(treeNode2);
        treeNode2 = new DefaultMutableTreeNode("EGP");
        treeNode1.add(treeNode2);
        treeNode2 = new DefaultMutableTreeNode("EIGRP");
        treeNode1.add(treeNode2);
        treeNode2 = new DefaultMutableTreeNode("RIP");
        treeNode3 = new DefaultMutableTreeNode("UDP Src or Dst 520");
        treeNode2.add(treeNode3);
        treeNode1.add(treeNode2);
        treeNode2 = new DefaultMutableTreeNode("OSPF");
        treeNode1.add(treeNode2);
        entriesTree.setModel(new DefaultTreeModel(treeNode1));
        entriesTree.setPreferredSize(null);
        // Three visible rows match the three-row allowance init uses when computing the minimum
        // height.
        entriesTree.setVisibleRowCount(3);
        entriesTreeScrollPane.setViewportView(entriesTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The tree's scroll pane gets all spare height, so resizing the dialog grows the tree.
        gridBagConstraints.weighty = 1.0;
        entriesMainPanel.add(entriesTreeScrollPane, gridBagConstraints);

        entriesNoteTextArea.setBackground(entriesMainPanel.getBackground());
        entriesNoteTextArea.setColumns(20);
        entriesNoteTextArea.setEditable(false);
        entriesNoteTextArea.setFont(entriesMainPanel.getFont());
        entriesNoteTextArea.setLineWrap(true);
        entriesNoteTextArea.setRows(1);
        entriesNoteTextArea.setText("Note: Defined protocols/applications added as entries are not editable here, but can be edited by selecting them in the drop-down box above.");
        entriesNoteTextArea.setWrapStyleWord(true);
        entriesNoteTextArea.setAlignmentY(0.0F);
        entriesNoteTextArea.setAutoscrolls(false);
        entriesNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        entriesNoteTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        entriesMainPanel.add(entriesNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel10.add(entriesMainPanel, gridBagConstraints);

        // Protocol and port controls are grouped under one titled border below the entries area.
        entryDetailsPanel.setBorder(BorderFactory.createTitledBorder(null, "Entry Details", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        entryDetailsPanel.setLayout(new GridBagLayout());

        l4ProtocolPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        l4ProtocolPanel.setLayout(new GridBagLayout());

        l4ProtocolLabelTextArea.setBackground(l4ProtocolPanel.getBackground());
        l4ProtocolLabelTextArea.setEditable(false);
        l4ProtocolLabelTextArea.setFont(entriesLabel.getFont());
        l4ProtocolLabelTextArea.setRows(1);
        l4ProtocolLabelTextArea.setText("Layer 4 Protocol:");
        l4ProtocolLabelTextArea.setAlignmentY(0.0F);
        l4ProtocolLabelTextArea.setAutoscrolls(false);
        l4ProtocolLabelTextArea.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        l4ProtocolLabelTextArea.setEnabled(entryDetailsPanel.isEnabled());
        l4ProtocolLabelTextArea.setFocusable(false);
        l4ProtocolLabelTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        l4ProtocolPanel.add(l4ProtocolLabelTextArea, gridBagConstraints);

        // init replaces these items with the sorted protocol display names, with TCP selected.
        l4ProtocolComboBox.setModel(new DefaultComboBoxModel(new String[] { "TCP", "Item 2", "Item 3", "Item 4" }));
        l4ProtocolComboBox.setEnabled(entryDetailsPanel.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        l4ProtocolPanel.add(l4ProtocolComboBox, gridBagConstraints);

        entryDetailsPanel.add(l4ProtocolPanel, new GridBagConstraints());

        portsPanel.setBorder(BorderFactory.createTitledBorder(null, "Ports", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        portsPanel.setLayout(new GridBagLayout());

        // init passes this combo box to initializePortMatchingComboBox, which sets its final
        // choices.
        portMatchingComboBox.setModel(new DefaultComboBoxModel(new String[] { "Any Port", "Source or Destination", "Source", "Destination", "Source and Destination" }));
        portMatchingComboBox.setEnabled(portsPanel.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 4, 6);
        portsPanel.add(portMatchingComboBox, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        sourceLabelTextArea.setBackground(portsPanel.getBackground());
        sourceLabelTextArea.setEditable(false);
        sourceLabelTextArea.setFont(portsPanel.getFont());
        sourceLabelTextArea.setRows(1);
        sourceLabelTextArea.setText("Source:");
        sourceLabelTextArea.setAlignmentY(0.0F);
        sourceLabelTextArea.setAutoscrolls(false);
        sourceLabelTextArea.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        sourceLabelTextArea.setEnabled(portsPanel.isEnabled());
        sourceLabelTextArea.setFocusable(false);
        sourceLabelTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jPanel4.add(sourceLabelTextArea, gridBagConstraints);

        sourceTextField.setColumns(8);
        // init clears this text after installing the bounded document.
        sourceTextField.setText("179");
        sourceTextField.setEnabled(portsPanel.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        jPanel4.add(sourceTextField, gridBagConstraints);

        sourcePortButton.setText("...");
        sourcePortButton.setToolTipText("Reference the Port Assignments list");
        sourcePortButton.setEnabled(portsPanel.isEnabled());
        sourcePortButton.setMargin(new Insets(1, 4, 1, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        jPanel4.add(sourcePortButton, gridBagConstraints);

        destinationLabelTextArea.setBackground(portsPanel.getBackground());
        destinationLabelTextArea.setEditable(false);
        destinationLabelTextArea.setFont(portsPanel.getFont());
        destinationLabelTextArea.setRows(1);
        destinationLabelTextArea.setText("Destination:");
        destinationLabelTextArea.setAlignmentY(0.0F);
        destinationLabelTextArea.setAutoscrolls(false);
        destinationLabelTextArea.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        destinationLabelTextArea.setEnabled(portsPanel.isEnabled());
        destinationLabelTextArea.setFocusable(false);
        destinationLabelTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jPanel4.add(destinationLabelTextArea, gridBagConstraints);

        destinationTextField.setColumns(8);
        destinationTextField.setEnabled(portsPanel.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 4, 2);
        jPanel4.add(destinationTextField, gridBagConstraints);

        destinationPortButton.setText("...");
        destinationPortButton.setToolTipText("Reference the Port Assignments list");
        destinationPortButton.setEnabled(portsPanel.isEnabled());
        destinationPortButton.setMargin(new Insets(1, 4, 1, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        jPanel4.add(destinationPortButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 0, 6);
        portsPanel.add(jPanel4, gridBagConstraints);

        portsNoteTextArea.setBackground(portsPanel.getBackground());
        portsNoteTextArea.setColumns(20);
        portsNoteTextArea.setEditable(false);
        portsNoteTextArea.setFont(portsPanel.getFont());
        portsNoteTextArea.setLineWrap(true);
        portsNoteTextArea.setRows(1);
        // The width of this one-line hint sets the dialog width in init.
        portsNoteTextArea.setText("Enter port numbers or ranges separated by spaces (e.g., 80 88-443)");
        portsNoteTextArea.setWrapStyleWord(true);
        portsNoteTextArea.setAlignmentY(0.0F);
        portsNoteTextArea.setAutoscrolls(false);
        portsNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        portsNoteTextArea.setEnabled(portsPanel.isEnabled());
        portsNoteTextArea.setFocusable(false);
        portsNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 6, 6);
        portsPanel.add(portsNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        entryDetailsPanel.add(portsPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 4, 8, 4);
        jPanel10.add(entryDetailsPanel, gridBagConstraints);

        mainButtonPanel.setLayout(new GridBagLayout());

        // A one-row grid gives OK and Cancel equal widths with a 2 pixel gap.
        jPanel12.setLayout(new GridLayout(1, 2, 2, 0));

        okButton.setText("OK");
        jPanel12.add(okButton);

        cancelButton.setText("Cancel");
        jPanel12.add(cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        mainButtonPanel.add(jPanel12, gridBagConstraints);

        helpButton.setText("Help");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Help sits alone on the left; init resizes it to match Cancel.
        mainButtonPanel.add(helpButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        jPanel10.add(mainButtonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // A single cell that fills both directions lets the whole layout follow the dialog's size.
        getContentPane().add(jPanel10, gridBagConstraints);

        // Packing here gives init real component sizes to work with.
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Sends logging to the console for this standalone launch.
        Log4jUtils.configureConsoleAppender();
        final ClientServices services = null;

        // The dialog is built and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Opens with no selected definition, no initial action and no repository set, so
                // edits go to an empty working set and OK writes nothing back.
                ProtocolApplicationDialog dialog = new ProtocolApplicationDialog(new JFrame(), true, null, null, null, services);
                dialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing the window ends the whole process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
