/*
 * Presents DSCP-to-app-group rows taken from the application group properties service in a
 * sortable table. The user can add, import, edit, remove and export rows, and a read-only panel
 * shows the jitter, delay and loss thresholds of the selected row. Rows are built once by
 * loadIpMappingDefinitions, which also sets the oldDefinitions baseline and the currentDefinitions
 * list handed to the table model. Every action reads rows through getActualRowAt, so sorting does
 * not change which definition it touches. On OK, or before an export, performUpdates groups rows
 * per app group, diffs the old and new groupings and sends add, remove and edit ops to the
 * service.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.replicableproperties.KeyValuePropertyDefinition;
import com.melritix.lanet.client.ui.replicableproperties.ReplicablePropertiesTableModel;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyAddOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyEditOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyRemoveOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupFileUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.SlaWarningErrorValues;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A dialog that displays a tabular view of the App Group (DSCP) mapping.
 */
public class EditPerformanceGroupMappingDialog
  extends StandardDialog
{
  private static final Logger LOGGER = LogManager.getLogger();

  private Action okAction;
  private Action loadAction;
  private Action editAction;
  private Action addAction;
  /**
   * Label and tooltip of loadAction, the file-import action; addAction, which opens the
   * single-entry dialog, uses its own literal "Add" label instead.
   */
  private static final String ADD = "Import...";
  private static final String ADD_DESCRIPTION = "Import the App Group (DSCP) Mapping information from a file.";
  /**
   * Export action; its listener, SaveActionListener, writes the service's stored groups rather
   * than the table rows, so it may first apply pending edits.
   */
  private Action saveAsHostAction;
  private static final String SAVE_AS_HOST_TEXT = "Export...";
  private static final String SAVE_AS_HOST_DESCRIPTION = "Export the App Group (DSCP) Mapping information into a host file.";
  private Action removeAction;
  /**
   * Buttons wrapping the actions; cancelButton is made in createButtonPanel and the others in
   * createActionButtonPanel, so none exists before the dialog's panels are built.
   */
  private JButton addButton;
  private JButton loadButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JButton editButton;
  private JButton removeButton;

  /**
   * Sorted view over mappingTableModel; view row indexes must pass through getActualRowAt before
   * being used with the model.
   */
  private SortableTable mappingTable;
  private ReplicablePropertiesTableModel<ApplicationGroupKey, ApplicationGroupDefinition> mappingTableModel;

  /**
   * Baseline taken when rows are loaded and again after each performUpdates; changesWereMade
   * compares it with currentDefinitions, which is the same list object given to the table model.
   */
  private List<PerformanceGroupPropertyDefinition> oldDefinitions;
  private List<PerformanceGroupPropertyDefinition> currentDefinitions;

  // SLA Information
  private JTextField jitterErrorText;
  /**
   * Read-only SLA fields and disabled check boxes, filled by loadDefinition for the selected row
   * and emptied by clearDefinition.
   */
  private JTextField jitterWarnText;
  private JTextField delayErrorText;
  private JTextField delayWarnText;
  private JTextField lossErrorText;
  private JTextField lossWarnText;
  private JCheckBox enableLoss;
  private JCheckBox enableJitter;
  private JCheckBox enableDelay;
  /**
   * Its titled border names the entry whose thresholds are shown, or asks for a selection when
   * none is shown.
   */
  private JPanel slaPanel;

  /**
   * Owner window passed to the export file prompt.
   */
  private final Window parent;
  private final ClientServices clientServices;
  private final ClientPreferences preferences;

  /**
   * Chooses the constructor by parent type: a Dialog parent uses the Dialog constructor and any
   * other Window is cast to Frame, so a Window that is neither raises ClassCastException.
   */
  public static EditPerformanceGroupMappingDialog createDialog(Window parent, boolean modal, ClientServices clientServices)
  {
    if (parent instanceof Dialog) {
      return new EditPerformanceGroupMappingDialog((Dialog) parent, modal, clientServices);
    }
    return new EditPerformanceGroupMappingDialog((Frame) parent, modal, clientServices);
  }

  /**
   * Constructor.
   *
   * @param parent         the parent frame.
   * @param modal          tells whether or not the dialog is modal.
   * @param clientServices the client services.
   */
  public EditPerformanceGroupMappingDialog(Frame parent, boolean modal, ClientServices clientServices)
  {
    super(parent, "Edit App Group (DSCP) Mapping", modal);

    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(parent);

    this.parent = parent;
    this.clientServices = clientServices;
    // Preferences are fetched once here and reused by import, export and the OK action.
    this.preferences = clientServices.getClientPreferences();

    // init comes after the fields are set because loading the rows in createContentPanel reads
    // clientServices.
    init();
  }

  /**
   * Constructor.
   *
   * @param parent         the parent dialog.
   * @param modal          tells whether or not the dialog is modal.
   * @param clientServices the client services.
   */
  public EditPerformanceGroupMappingDialog(Dialog parent, boolean modal, ClientServices clientServices)
  {
    super(parent, "Edit App Group (DSCP) Mapping", modal);

    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(parent);

    this.parent = parent;
    this.clientServices = clientServices;
    this.preferences = clientServices.getClientPreferences();

    init();
  }

  private void init()
  {
    // Actions are created before pack() because createActionButtonPanel, part of the content
    // panel, wraps them; mappingTable, cancelButton and saveButton, used after pack(), are
    // assigned only while those panels are built.
    createActions();
    // The dialog is packed at 495 by 600 and that packed size then becomes its minimum, so the
    // user can enlarge it but not shrink it.
    setPreferredSize(new Dimension(495, 600));
    pack();
    setVisible(false);
    setMinimumSize(new Dimension(getWidth(), getHeight()));
    // Window close does nothing on its own, so the close box goes through DialogWindowAdapter and
    // confirmCloseDialog, the same path as Cancel.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new DialogWindowAdapter(this));
    TableTabListener.addTableTabListener(mappingTable, true, cancelButton, addButton, loadButton);
    // Sets the export button's initial state: disabled when no rows were loaded.
    validateExportButton();

    // Copy on the table puts the selected row's value string on the clipboard instead of the
    // default cell text; nothing is copied when no row is selected.
    mappingTable.setTransferHandler(new TransferHandler()
    {
      @Override
      public void exportToClipboard(JComponent comp, Clipboard clipboard, int action)
      {
        int rowIndex = mappingTable.getSelectedRow();
        if (rowIndex < 0)
          return;

        // The view index is mapped to a model index because the table is sorted; using the view
        // index directly would copy a different row after a resort.
        int actualIndex = mappingTable.getActualRowAt(rowIndex);
        KeyValuePropertyDefinition property = mappingTableModel.getMappingDefinitionForRow(actualIndex);

        StringSelection stringSelection = new StringSelection(property.getValueAsString());
        clipboard.setContents(stringSelection, null);
      }
    });

    mappingTable.addMouseListener(new MouseListener()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A double click opens the same edit dialog as the Edit button; single clicks only change
        // the selection.
        if (e.getClickCount() == 2) {
          editSelectedRow();
        }
      }

      @Override public void mouseEntered(MouseEvent e) { }
      @Override public void mouseExited(MouseEvent e) { }
      @Override public void mousePressed(MouseEvent e) { }
      @Override public void mouseReleased(MouseEvent e) { }
    });
  }

  /**
   * Static, so it holds only the dialog it forwards to; each window-closing event becomes a
   * confirmCloseDialog call.
   */
  private static class DialogWindowAdapter
      extends WindowAdapter
  {
    EditPerformanceGroupMappingDialog dialog;

    private DialogWindowAdapter(EditPerformanceGroupMappingDialog dialog) { this.dialog = dialog; }

    @Override
    public void windowClosing(WindowEvent e)
    {
      dialog.confirmCloseDialog();
    }
  }

  /**
   * Shared by Cancel and the window close box. With no changes the dialog closes at once;
   * otherwise it closes only on Yes, and on No or a dismissed prompt it stays open with its edits.
   */
  private void confirmCloseDialog()
  {
    if (changesWereMade()) {
      int result = JOptionPane.showConfirmDialog(this, "Proceeding will discard any changes. Proceed?", "Discard Changes",
                                                 JOptionPane.YES_NO_OPTION);
      if (result == JOptionPane.YES_OPTION) {
        setVisible(false);
        dispose();
      }
    }
    else {
      setVisible(false);
      dispose();
    }
  }

  public ReplicablePropertiesTableModel getMappingTableModel() { return mappingTableModel; }

  /**
   * Export is allowed only when currentDefinitions holds at least one row; this is rechecked after
   * add, import and remove and once during init.
   */
  public void validateExportButton()
  {
    if (currentDefinitions.size() == 0) {
      saveButton.setEnabled(false);
    }
    else {
      saveButton.setEnabled(true);
    }
  }

  private void createActions()
  {
    // Opens an add dialog owned by this one and rechecks the export button once setVisible
    // returns; this listener itself never touches mappingTableModel.
    addAction = new ActionBean()
        .setName("Add")
        .setShortDescription("Add an App Group (DSCP) Mapping")
        .setActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            AddPerformanceGroupPropertiesDefinitionDialog dialog
                = new AddPerformanceGroupPropertiesDefinitionDialog(EditPerformanceGroupMappingDialog.this, true,
                                                            clientServices, "Add App Group (DSCP) Mapping");
            SDFGUIHelper.centerWindowOnParent(dialog);
            dialog.setVisible(true);
            validateExportButton();
          }
        });

    loadAction = new ActionBean()
        .setName(ADD)
        .setShortDescription(ADD_DESCRIPTION)
        .setActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Returns early, without touching the table or the export button, when the prompt
            // yields no file or a path that does not exist.
            File file = ClientDialogs.promptLoadApplicationGroupMappingFromFile(preferences, EditPerformanceGroupMappingDialog.this);
            if (file != null && file.exists()) {
              // The FileNotFoundException handler must precede the IOException one because it is a
              // subclass; in every case the user gets a message and the export button is
              // rechecked.
              try {
                List<PerformanceGroupPropertyDefinition> definitions = ApplicationGroupFileUtils.loadMappingFile(file);
                // An empty or null result leaves the current rows untouched and reports that the
                // file held no valid entries; only a non-empty result clears the table first.
                if (definitions != null && !definitions.isEmpty()) {
                  mappingTableModel.clear();
                  for (PerformanceGroupPropertyDefinition def : definitions) {
                    // A loaded definition whose DSCP key equals the key of an entry in
                    // currentDefinitions is skipped, as decided by hasApplicationName.
                    if (!hasApplicationName(def)) {
                      mappingTableModel.addMappingDefintion(def);
                    }
                  }
                }
                else {
                  JOptionPane.showMessageDialog(EditPerformanceGroupMappingDialog.this, "File contained no valid entries");
                }
              }
              catch(FileNotFoundException e1) {
                JOptionPane.showMessageDialog(EditPerformanceGroupMappingDialog.this, "File does not exist");
              }
              catch(IOException e1) {
                JOptionPane.showMessageDialog(EditPerformanceGroupMappingDialog.this, "Error loading file. Please ensure it is valid.");
              }
              validateExportButton();
            }
          }
        });

    saveAsHostAction = new ActionBean()
        .setName(SAVE_AS_HOST_TEXT)
        .setShortDescription(SAVE_AS_HOST_DESCRIPTION)
        .setActionListener(new SaveActionListener(this));

    editAction = new ActionBean()
        .setName("Edit")
        .setShortDescription("Edit an App Group (DSCP) Mapping")
        .setActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            editSelectedRow();
          }
        });

    removeAction = new ActionBean()
        .setName("Remove")
        .setShortDescription("Remove an App Group (DSCP) Mapping")
        .setActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // With no row selected, only the export button is rechecked.
            if (mappingTable.getSelectedRow() != -1) {
              ListSelectionModel selectionModel = mappingTable.getSelectionModel();
              int endIndex = selectionModel.getMaxSelectionIndex();
              int beginIndex = selectionModel.getMinSelectionIndex();

              // Selected definitions are gathered first and removed afterwards, because removing
              // inside the loop would shift model rows and make later view indexes point at the
              // wrong definitions.
              List<KeyValuePropertyDefinition<ApplicationGroupKey, ApplicationGroupDefinition>> toRemoveDefinitions = new ArrayList<>();
              boolean keepChecking = true;
              // Walks every index from the lowest to the highest selected row and keeps only those
              // still selected, so gaps in a multi-interval selection are skipped: with rows 2 and
              // 5 selected the loop visits 2, 3, 4 and 5 and collects rows 2 and 5.
              int rowCounter = beginIndex;
              while (keepChecking) {
                if (selectionModel.isSelectedIndex(rowCounter)) {
                  int actualIndex = mappingTable.getActualRowAt(rowCounter);
                  KeyValuePropertyDefinition<ApplicationGroupKey, ApplicationGroupDefinition> definition
                      = mappingTableModel.getMappingDefinitionForRow(actualIndex);
                  toRemoveDefinitions.add(definition);
                }
                if (rowCounter >= endIndex) {
                  keepChecking = false;
                }
                rowCounter++;
              }

              for (KeyValuePropertyDefinition<ApplicationGroupKey, ApplicationGroupDefinition> definition : toRemoveDefinitions) {
                mappingTableModel.removeMappingDefinition(definition);
              }

              /* After deleting rows, set the selection interval:
              - where they were, if there are rows there,
              - before them, if there are no rows where they were but there are rows before,
              - and no selection at all, if no rows remain.
              */
              int numRowsRemaining = mappingTable.getRowCount();
              if (numRowsRemaining == 0) {
                selectionModel.setSelectionInterval(-1, -1);
              }
              else if (beginIndex >= mappingTable.getRowCount()) {
                // For example, with five rows and row 4 removed, four rows remain and beginIndex 4
                // is past the end, so row 3, the new last row, is selected; removing row 1 instead
                // selects the row that moved up into index 1.
                selectionModel.setSelectionInterval(mappingTable.getRowCount() - 1, (mappingTable.getRowCount() - 1));
              }
              else {
                selectionModel.setSelectionInterval(beginIndex, beginIndex);
              }
            }
            validateExportButton();
          }
        });

  }

  private void editSelectedRow()
  {
    // The view row is mapped to a model row before the guard, and the edit dialog is opened only
    // for a non-negative model index.
    int rowIndex = mappingTable.getActualRowAt(mappingTable.getSelectedRow());
    if (rowIndex < 0)
      return;

    KeyValuePropertyDefinition initialDefinition = mappingTableModel.getMappingDefinitionForRow(rowIndex);
    EditPerformanceGroupPropertiesDefinitionDialog dialog
        = new EditPerformanceGroupPropertiesDefinitionDialog(EditPerformanceGroupMappingDialog.this, true, initialDefinition);
    SDFGUIHelper.centerWindowOnParent(dialog);
    dialog.setVisible(true);
    // The result is read once setVisible returns. Only OK replaces the row, and the SLA panel is
    // then reloaded from the new definition, since the selection event that last filled it showed
    // the old one.
    if (dialog.getDialogResult() == JOptionPane.OK_OPTION) {
      KeyValuePropertyDefinition newDefinition = dialog.getDialogResults();
      mappingTableModel.replaceMappingDefinition(initialDefinition, newDefinition);
      loadDefinition(newDefinition);
    }
  }

  private boolean hasApplicationName(PerformanceGroupPropertyDefinition def)
  {
    // Linear scan comparing DSCP keys with equals, not group names; import calls it once per
    // loaded definition, so the cost grows with file size times row count.
    for (PerformanceGroupPropertyDefinition definition : currentDefinitions) {
      if (def.getKey().equals(definition.getKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Inner class, so it reaches the dialog's preferences, parent and clientServices directly while
   * also keeping an explicit dialog reference.
   */
  private class SaveActionListener
      implements ActionListener
  {
    EditPerformanceGroupMappingDialog dialog;

    public SaveActionListener(EditPerformanceGroupMappingDialog dialog) { this.dialog = dialog; }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      try {
        if (dialog.changesWereMade()) {
          // showConfirmDialog returns 0 for Yes; any other answer, including closing the prompt,
          // cancels the export.
          if (0 != JOptionPane.showConfirmDialog(EditPerformanceGroupMappingDialog.this, "To export the App Group (DSCP) Mappings, the changes need to be applied.  Do you want to apply changes?",
                                                 "Apply Changes", JOptionPane.YES_NO_OPTION)) {
            return; // only return if the user declines. Else, keep on going.
          }
          // Pending edits are applied before exporting because the file is written from the
          // service's stored groups, not from the table rows.
          dialog.performUpdates();
        }
        // Exports even when nothing changed; the written file reflects the service's state after
        // any update above.
        saveAsApplicationFile(preferences,
                              parent,
                              clientServices.getApplicationGroupPropertiesService());
      }
      catch (IOException e1) {
        JOptionPane.showMessageDialog(EditPerformanceGroupMappingDialog.this, "There was a problem and the App Group (DSCP) mappings file couldn't be exported.");
      }
    }
  }

  /**
   * A null file from the prompt writes nothing; otherwise every stored group is saved, including
   * groups that have no DSCP rows.
   */
  private void saveAsApplicationFile(ClientPreferences preferences, Window parent,
                                     KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> keyValueProperties)
      throws IOException
  {
    File file = ClientDialogs.promptExportToApplicationGroupFile(preferences, parent);
    if (file != null) {
      ApplicationGroupFileUtils.saveXMLFile(file, keyValueProperties.getAllProperties());
    }
  }

  /**
   * Creates a collection of property definitions to be used to construct the table model.
   * One PerformanceGroupPropertyDefinition is created for each ipv6 dscp / traffic class
   * definition of every app group.
   *
   * @return List of the generated PerformanceGroupPropertyDefinition.
   */
  private List<PerformanceGroupPropertyDefinition> loadIpMappingDefinitions()
  {
    List<PerformanceGroupPropertyDefinition> mappingDefinitions = new ArrayList<>();

    KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> properties
            = clientServices.getApplicationGroupPropertiesService();
    // Each group contributes one row per definition whose info element is the IPv6 DSCP / traffic
    // class element: a group with three such definitions gives three rows, and a group with none
    // gives no row and never appears in the table.
    for (final Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : properties.getAllProperties().entrySet()) {
      for (ApplicationDefinition<?> dscp : property.getValue().getDefinitions()) {
        // Only interested in the portion of the table pertaining to ip v6 dscp and traffic class
        if (dscp.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
          mappingDefinitions.add(new PerformanceGroupPropertyDefinition(
              (ApplicationDefinition<UnsignedByte>) dscp,
              property.getKey(),
              false,
              property.getValue()));
        }
      }
    }

    // The baseline is a copy, so changes to the list the table model receives do not alter it;
    // calling this again would reset both lists and drop any pending changes.
    oldDefinitions = new ArrayList<>(mappingDefinitions);
    currentDefinitions = mappingDefinitions;

    return mappingDefinitions;
  }

  /**
   * Column 0 compares the Boolean marker and column 1 the unsigned byte values of the DSCP
   * definitions, treating a cell that is not an ApplicationDefinition as 0. Column 2 compares
   * group names ignoring case, and any other column throws IllegalArgumentException.
   */
  private SortableTableModel createSortableTableModel(List<PerformanceGroupPropertyDefinition> mappingDefinitions)
  {
    mappingTableModel = new ReplicablePropertiesTableModel(mappingDefinitions, "DSCP", "App Group (DSCP)");
    SortableTableModel sortableTableModel = new SortableTableModel(mappingTableModel)
    {
      @Override
      protected int compare(Object o1, Object o2, int column)
      {
        switch (column) {
          case 0:
            return ((Boolean) o1).compareTo((Boolean) o2);
          case 1:
            UnsignedByte o1Byte = new UnsignedByte(Byte.parseByte("0"));
            UnsignedByte o2Byte = new UnsignedByte(Byte.parseByte("0"));
            if (o1 instanceof ApplicationDefinition) {
              o1Byte = (UnsignedByte) ((ApplicationDefinition)o1).getValue();
            }
            if (o2 instanceof ApplicationDefinition) {
              o2Byte = (UnsignedByte) ((ApplicationDefinition)o2).getValue();
            }
            return o1Byte.compareTo(o2Byte);
          case 2:
            return ((ApplicationGroupKey) o1).getApplicationGroupName().compareToIgnoreCase(((ApplicationGroupKey) o2).getApplicationGroupName());
          default:
            throw new IllegalArgumentException("cannot compare unsupported table column");
        }
      }
    };
    // Sorting starts on the DSCP column.
    sortableTableModel.toggleSortOrder(1, true);

    return sortableTableModel;
  }

  @Override
  public JComponent createBannerPanel()
  {
    // No banner is shown above the content.
    return null;
  }

  @Override
  public ButtonPanel createButtonPanel()
  {
    ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    // OK turns on the "useIpMapping" general preference when there were changes and it was off,
    // then always applies updates and closes. performUpdates issues an edit op for every PFR group
    // that was neither added nor removed, so pressing OK without changes still sends edits to the
    // service.
    panel.add(new JButton(okAction = new ActionBean()
        .setName("OK")
        .setActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            if (changesWereMade() && !preferences.getGeneralBooleanPreference("useIpMapping")) {
              preferences.putGeneralBooleanPreference("useIpMapping", true);
            }
            performUpdates();
            setVisible(false);
            dispose();
          }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
    Action cancelAction;
    // Cancel shares confirmCloseDialog with the window close box; okAction and cancelAction are
    // then registered as the dialog's default and default-cancel actions.
    cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        confirmCloseDialog();
      }
    }));
    panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
    setDefaultAction(okAction);
    setDefaultCancelAction(cancelAction);

    return panel;
  }

  @Override
  public JComponent createContentPanel()
  {
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    // Loading here sets oldDefinitions and currentDefinitions, which changesWereMade and
    // validateExportButton later depend on.
    List<PerformanceGroupPropertyDefinition> mappingDefinitions = loadIpMappingDefinitions();

    SortableTableModel sortableTableModel = createSortableTableModel(mappingDefinitions);
    sortableTableModel.sortColumn(1, false, true);

    mappingTable = new SortableTable(sortableTableModel);
    mappingTable.getTableHeader().setResizingAllowed(true);
    // Column reordering is off so that column 0 stays the marker column, which
    // MappingTableCellRenderer reads by view index for every cell.
    mappingTable.getTableHeader().setReorderingAllowed(false);
    mappingTable.setShowGrid(false);
    mappingTable.setColumnSelectionAllowed(false);
    mappingTable.setRowSelectionAllowed(true);
    mappingTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    mappingTable.setFillsViewportHeight(true);
    mappingTable.setRowAutoResizes(true);
    // The single-selection mode set later on the same selection model replaces this
    // multiple-interval mode, so at most one row is selected at a time and remove and copy act on
    // one row.
    mappingTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Default table column sizes
    mappingTable.getColumnModel().getColumn(0).setPreferredWidth(20);
    // Column 0 holds only the "*" marker, so it is pinned at 20 pixels and cannot be resized.
    mappingTable.getColumnModel().getColumn(0).setMaxWidth(20);
    mappingTable.getColumnModel().getColumn(0).setResizable(false);
    mappingTable.getColumnModel().getColumn(1).setResizable(true);
    mappingTable.getColumnModel().getColumn(1).setPreferredWidth(100);
    mappingTable.getColumnModel().getColumn(2).setPreferredWidth(200);
    mappingTable.getColumnModel().getColumn(2).setResizable(true);

    // Listen for changes in selection to update the SLA panel
    mappingTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Selection changes fill the SLA panel and enable Edit and Remove.
    mappingTable.getSelectionModel().addListSelectionListener(new MappingTableListSelectionListener());
    mappingTable.addMouseListener(new MappingTableMouseListener());
    mappingTable.setShowSortOrderNumber(false);

    TableColumnModel mappingTableColumnModel = mappingTable.getColumnModel();
    for (int i = 0; i < mappingTableColumnModel.getColumnCount(); i++) {
      TableColumn column = mappingTableColumnModel.getColumn(i);
      // Every column gets the same renderer, so the edited-row highlight and the selection colors
      // span the whole row.
      column.setCellRenderer(new MappingTableCellRenderer());
    }

    JScrollPane listScrollPane = new JScrollPane(mappingTable);
    JLabel scrollPaneLabel = new JLabel("App Group (DSCP) Mapping");
    // slaPanel must exist before any selection event, because loadDefinition and clearDefinition
    // write its border.
    slaPanel = createSlaConfigPanel();
    JComponent actionButtonPanel = createActionButtonPanel();
    JLabel editLegend = new JLabel("New App Group (DSCP) Mapping entries have a (*).");
    editLegend.setBorder(BorderFactory.createEmptyBorder(1, 0, 6, 0));

    // Horizontally, the table, its label, the legend and the SLA panel share one column, with the
    // button stack to their right; vertically, the buttons sit beside the table only.
    layout.setHorizontalGroup(
        layout.createSequentialGroup()
            .addGroup(
                layout.createParallelGroup()
                    .addComponent(scrollPaneLabel)
                    .addComponent(listScrollPane)
                    .addComponent(editLegend)
                    .addComponent(slaPanel)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(actionButtonPanel)
    );

    layout.setVerticalGroup(
        layout.createSequentialGroup()
            .addComponent(scrollPaneLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(
                layout.createParallelGroup()
                    .addComponent(listScrollPane)
                    .addComponent(actionButtonPanel)
            )
            .addComponent(editLegend)
            .addComponent(slaPanel)
    );

    return panel;
  }

  private JPanel createSlaConfigPanel()
  {
    // Grid columns are enable check box, metric name, error value, warning value and unit; row 0
    // holds the headers and rows 1 to 3 hold loss, delay and jitter. The local slaPanel shadows
    // the field, which createContentPanel sets from the return value.
    JPanel slaPanel = new JPanel(new MigLayout("fill, wrap 1"));
    slaPanel.setBorder(BorderFactory.createTitledBorder("Select an entry above to view SLA Configuration"));
    JPanel slaConfiguration = new JPanel(new MigLayout("fillx, wrap 4", "40[right][right][center][center][left]", ""));
    slaPanel.add(slaConfiguration, "grow");

    JLabel errorLabel = new JLabel("Error");
    JLabel warningLabel = new JLabel("Warning");
    JLabel enabledLabel = new JLabel("Enable");

    slaConfiguration.add(enabledLabel, "cell 0 0");
    slaConfiguration.add(errorLabel, "cell 2 0");
    slaConfiguration.add(warningLabel, "cell 3 0");

    JLabel lossLabel = new JLabel("Loss");
    // Loss uses a general number format because it is shown as a percentage with a fraction, while
    // delay and jitter use integer formats for whole milliseconds.
    lossErrorText = new JFormattedTextField(NumberFormat.getNumberInstance());
    lossWarnText = new JFormattedTextField(NumberFormat.getNumberInstance());
    JLabel lossUnitLabel = new JLabel("%");
    enableLoss = new JCheckBox();
    // Check boxes are disabled and fields are non-editable, so this panel only displays
    // thresholds.
    enableLoss.setEnabled(false);
    lossErrorText.setEditable(false);
    lossWarnText.setEditable(false);
    slaConfiguration.add(enableLoss, "cell 0 1");
    slaConfiguration.add(lossLabel, "cell 1 1");
    slaConfiguration.add(lossErrorText, "growx, cell 2 1");
    slaConfiguration.add(lossWarnText, "growx, cell 3 1");
    slaConfiguration.add(lossUnitLabel, "cell 4 1");

    JLabel delayLabel = new JLabel("Delay");
    delayErrorText = new JFormattedTextField(NumberFormat.getIntegerInstance());
    delayWarnText = new JFormattedTextField(NumberFormat.getIntegerInstance());
    JLabel delayUnitLabel = new JLabel("ms");
    enableDelay = new JCheckBox();
    enableDelay.setEnabled(false);
    delayErrorText.setEditable(false);
    delayWarnText.setEditable(false);
    slaConfiguration.add(enableDelay, "cell 0 2");
    slaConfiguration.add(delayLabel, "cell 1 2");
    slaConfiguration.add(delayErrorText, "growx, cell 2 2");
    slaConfiguration.add(delayWarnText, "growx, cell 3 2");
    slaConfiguration.add(delayUnitLabel, "cell 4 2");

    JLabel jitterLabel = new JLabel("Jitter");
    jitterErrorText = new JFormattedTextField(NumberFormat.getIntegerInstance());
    jitterWarnText = new JFormattedTextField(NumberFormat.getIntegerInstance());
    JLabel jitterUnitLabel = new JLabel("ms");
    enableJitter = new JCheckBox();
    enableJitter.setEnabled(false);
    jitterErrorText.setEditable(false);
    jitterWarnText.setEditable(false);
    slaConfiguration.add(enableJitter, "cell 0 3");
    slaConfiguration.add(jitterLabel, "cell 1 3");
    slaConfiguration.add(jitterErrorText, "growx, cell 2 3");
    slaConfiguration.add(jitterWarnText, "growx, cell 3 3");
    slaConfiguration.add(jitterUnitLabel, "cell 4 3");

    return slaPanel;
  }

  private void loadDefinition(KeyValuePropertyDefinition<ApplicationDefinition<UnsignedByte>, ApplicationGroupKey> definition)
  {
    // Clearing first resets the border and every field, so a null definition leaves the panel in
    // its empty state.
    clearDefinition();

    if (definition != null) {
      SlaWarningErrorValues<UnsignedInteger> jitterWarningValues = null;
      SlaWarningErrorValues<UnsignedInteger> delayWarningValues = null;
      SlaWarningErrorValues<UnsignedInteger> lossWarningValues = null;

      // Each threshold of the definition's key is matched to a metric by the ids of its info
      // elements; when several thresholds match the same metric, the last one found wins.
      for (ApplicationThreshold<?> threshold : definition.getKey().getThresholds())
      {
        for (InfoElement<?> infoElement : threshold.getInfoElements())
        {
          if (infoElement.getId().equals(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId()))
          {
            jitterWarningValues = (SlaWarningErrorValues<UnsignedInteger>) threshold.getThreshold();
          }
          else if (infoElement.getId().equals(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId()))
          {
            lossWarningValues = (SlaWarningErrorValues<UnsignedInteger>) threshold.getThreshold();
          }
          else if (infoElement.getId().equals(SnmpInfoElements.ONE_WAY_DELAY.getId()))
          {
            delayWarningValues = (SlaWarningErrorValues<UnsignedInteger>) threshold.getThreshold();
          }
        }
      }

      // SLA Panel border shows which entry we are looking at
      slaPanel.setBorder(BorderFactory.createTitledBorder("SLA Configuration for " + definition.getValueAsString()));

      // Jitter
      jitterErrorText.setText(jitterWarningValues.getErrorValue().toString());
      jitterWarnText.setText(jitterWarningValues.getWarningValue().toString());

      // Delay
      delayErrorText.setText(delayWarningValues.getErrorValue().toString());
      delayWarnText.setText(delayWarningValues.getWarningValue().toString());

      // Loss is stored in hundredths of a percent
      lossErrorText.setText(Double.toString(lossWarningValues.getErrorValue().longValue() / 100.0));
      lossWarnText.setText(Double.toString(lossWarningValues.getWarningValue().longValue() / 100.0));

      // Check boxes mirror each threshold's enabled flag but stay disabled, so the user cannot
      // toggle them here.
      enableLoss.setSelected(lossWarningValues.isEnabled());
      enableJitter.setSelected(jitterWarningValues.isEnabled());
      enableDelay.setSelected(delayWarningValues.isEnabled());
    }
  }

  private void clearDefinition()
  {
    // Called when the selection becomes empty and at the start of each loadDefinition; it does not
    // disable the Edit and Remove buttons.
    slaPanel.setBorder(BorderFactory.createTitledBorder("Select an entry above to view SLA Configuration"));

    // Loss - Defaults to 'disabled'
    enableLoss.setSelected(false);
    lossErrorText.setText("");
    lossWarnText.setText("");

    // Delay - Defaults to 'disabled'
    enableDelay.setSelected(false);
    delayErrorText.setText("");
    delayWarnText.setText("");

    // Jitter - Defaults to 'disabled'
    enableJitter.setSelected(false);
    jitterErrorText.setText("");
    jitterWarnText.setText("");
  }

  private JComponent createActionButtonPanel()
  {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    addButton = new JButton(addAction);
    loadButton = new JButton(loadAction);
    saveButton = new JButton(saveAsHostAction);
    editButton = new JButton(editAction);
    removeButton = new JButton(removeAction);

    // Edit and Remove start disabled and are enabled by the selection listener once a row is
    // selected.
    editButton.setEnabled(false);
    removeButton.setEnabled(false);

    layout.setHorizontalGroup(
        layout.createParallelGroup()
            .addComponent(addButton)
            .addComponent(loadButton)
            .addComponent(saveButton)
            .addComponent(editButton)
            .addComponent(removeButton)
    );

    layout.setVerticalGroup(
        layout.createSequentialGroup()
            .addComponent(addButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(loadButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(saveButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(editButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(removeButton)
    );

    // Axis 0 is SwingConstants.HORIZONTAL, so all five buttons get the width of the widest one.
    layout.linkSize(0, addButton, loadButton, saveButton, editButton, removeButton);

    return panel;
  }

  private class MappingTableCellRenderer
      extends JLabel
      implements TableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // One JLabel instance renders every cell, so each call sets background, foreground, opacity
      // and border afresh instead of inheriting the previous cell's state.
      Color bgColor = table.getBackground();
      Color fgColor = table.getForeground();

      // The marker is read from view column 0 of the same row, so every cell of a marked row gets
      // the light yellow background; the cast assumes that column holds a Boolean, which disabled
      // reordering keeps true.
      boolean edited = (Boolean) table.getValueAt(row, 0);
      if (edited) {
        bgColor = new Color(254, 254, 216);  // light yellow
      }

      // Selection colors take precedence over the marked-row highlight.
      if (isSelected) {
        bgColor = table.getSelectionBackground();
        fgColor = table.getSelectionForeground();
      }

      setBackground(bgColor);
      setForeground(fgColor);
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

      if (value instanceof ApplicationDefinition) {
        ApplicationDefinition<?> appDef = (ApplicationDefinition)value;
        String text = appDef.getValue().toString();
        // DSCP values are shown by their Dscp display name, after parsing the value's string as an
        // int; other identifiers show the raw value text.
        if (appDef.getIdentifier().getName().equals("DSCP")) {
          int parseInt = Integer.parseInt(text);
          setText(Dscp.forValue(parseInt).getDisplayName());
        }
        else {
          setText(text);
        }
      }
      else if (value instanceof Boolean) {
        // The marker column shows "*" for true, matching the legend under the table.
        if ((Boolean) value) {
          setText("*");
        }
        else {
          setText("");
        }
      }
      else if (value != null) {
        setText(value.toString());
      }
      return this;
    }
  }

  private class MappingTableListSelectionListener
      implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      // Intermediate events during a drag are ignored, so the SLA panel reloads once per settled
      // selection.
      if (e.getValueIsAdjusting()) {
        return;
      }

      int[] selectedRow = mappingTable.getSelectedRows();
      if (selectedRow.length <= 0) {
        clearDefinition();
      }
      else {
        editButton.setEnabled(true);
        removeButton.setEnabled(true);

        // Only the first selected row is shown; its view index is mapped to the model before
        // lookup.
        int actualRowAt = mappingTable.getActualRowAt(selectedRow[0]);
        KeyValuePropertyDefinition definition = mappingTableModel.getMappingDefinitionForRow(actualRowAt);
        loadDefinition(definition);
      }
    }
  }

  private class MappingTableMouseListener
      extends MouseAdapter
  {
  }

  /**
   * Compares the hash code of the original definitions set to the current definitions.
   * @return true if change has been made, false otherwise
   */
  private boolean changesWereMade()
  {
    // List hash codes depend on element order and on each element's hash, so the same definitions
    // in a different order usually count as changed, while removing a row and adding an equal one
    // back counts as unchanged.
    return oldDefinitions.hashCode() != currentDefinitions.hashCode();
  }

  private List<ApplicationDefinition<?>> nonDscpDefinitions(ApplicationGroupDefinition stored)
  {
    // A fresh list is returned so callers can append DSCP definitions; a group absent from the
    // service (null) yields an empty list.
    List<ApplicationDefinition<?>> definitions = new ArrayList<>();
    if (stored != null) {
      for (ApplicationDefinition<?> definition : stored.getDefinitions()) {
        if (!definition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
          definitions.add(definition);
        }
      }
    }
    return definitions;
  }

  // Translate the changes into ReplicablePropertyChangeOps and perform them
  // with the app group properties service.
  private void performUpdates()
  {
    // Rows are grouped by ApplicationGroupKey into one definition per group, for both the old and
    // the new lists. The difference between the two maps becomes add, remove and edit ops. The
    // rebuilt group definitions hold the DSCP keys taken from the rows plus the group's stored
    // non-DSCP definitions.
    List<ReplicablePropertyChangeOp> changeOps = new ArrayList<>();

    // originalAddressMap and newAddressMap map each group to its rebuilt definition before and
    // after the edits; storedGroups supplies the non-DSCP definitions kept in both.
    Map<ApplicationGroupKey, ApplicationGroupDefinition> originalAddressMap = new HashMap<>();
    Map<ApplicationGroupKey, ApplicationGroupDefinition> newAddressMap = new HashMap<>();
    Map<ApplicationGroupKey, ApplicationGroupDefinition> storedGroups =
        clientServices.getApplicationGroupPropertiesService().getAllProperties();

    // Build the original and the new app group maps
    for (PerformanceGroupPropertyDefinition d : oldDefinitions) {
      ApplicationDefinition<UnsignedByte> key = d.getKey();
      ApplicationGroupKey value = d.getValue();

      // For example, rows (DSCP 10, G) and (DSCP 12, G) give group G with its stored non-DSCP
      // definitions followed by [10, 12]. G takes its thresholds and its business-critical flag
      // from the last row seen for it.
      ApplicationGroupDefinition applicationGroupDefinition = originalAddressMap.get(value);
      if (applicationGroupDefinition == null) {
        // app group not in the map yet
        List<ApplicationDefinition<?>> definitions = nonDscpDefinitions(storedGroups.get(value));
        definitions.add(key);
        applicationGroupDefinition = new ApplicationGroupDefinition(value, definitions, d.getThresholds(), d.isBusinessCritical());
      }
      else {
        // an app group already exists in the map, so add the dscp to it
        List<ApplicationDefinition<?>> definitions = new ArrayList(applicationGroupDefinition.getDefinitions());
        definitions.add(key);
        applicationGroupDefinition = new ApplicationGroupDefinition(value, definitions, d.getThresholds(), d.isBusinessCritical());
      }
      originalAddressMap.put(d.getValue(), applicationGroupDefinition);
      // Each group seen in the old rows is also seeded into newAddressMap with only its stored
      // non-DSCP definitions, when it has any. A group whose DSCP rows were all deleted but which
      // keeps other definitions therefore stays in the new map and yields an edit, not a remove; a
      // group with nothing else drops out and is removed.
      List<ApplicationDefinition<?>> retained = nonDscpDefinitions(storedGroups.get(value));
      if (!retained.isEmpty()) {
        newAddressMap.put(value, new ApplicationGroupDefinition(value, retained, d.getThresholds(), d.isBusinessCritical()));
      }
    }
    for (PerformanceGroupPropertyDefinition d : currentDefinitions) {
      ApplicationDefinition<UnsignedByte> key = d.getKey();
      ApplicationGroupKey value = d.getValue();

      // For a seeded group, the first current row appends its DSCP to the retained non-DSCP list;
      // a seeded group with no current rows keeps the thresholds and flag of its last old row.
      ApplicationGroupDefinition applicationGroupDefinition = newAddressMap.get(value);
      if (applicationGroupDefinition == null) {
        // app group not in the map yet
        List<ApplicationDefinition<?>> definitions = nonDscpDefinitions(storedGroups.get(value));
        definitions.add(key);
        applicationGroupDefinition = new ApplicationGroupDefinition(value, definitions, d.getThresholds(), d.isBusinessCritical());
      }
      else {
        // an app group already exists in the map, so add the dscp to it
        List<ApplicationDefinition<?>> definitions = new ArrayList(applicationGroupDefinition.getDefinitions());
        definitions.add(key);
        applicationGroupDefinition = new ApplicationGroupDefinition(value, definitions, d.getThresholds(), d.isBusinessCritical());
      }
      newAddressMap.put(d.getValue(), applicationGroupDefinition);
    }

    Set<ApplicationGroupKey> modified = new HashSet<>();

    // Examine keys of added map to see which ones are added
    for (ApplicationGroupKey a : CollectionUtils.setDifference(newAddressMap.keySet(), originalAddressMap.keySet())) {
      modified.add(a);
      changeOps.add(new ReplicablePropertyAddOp(a, newAddressMap.get(a)));
    }

    // Examine keys of removed map to see which ones are removed
    for (ApplicationGroupKey a : CollectionUtils.setDifference(originalAddressMap.keySet(), newAddressMap.keySet())) {
      modified.add(a);
      changeOps.add(new ReplicablePropertyRemoveOp(a));
    }

    // Now we get the edited ones
    for (ApplicationGroupKey key : newAddressMap.keySet()) {
      // Only groups whose type equals the PFR type name get edit ops, one per such group in the
      // new map, whether or not its definition changed; other groups present in both maps get no
      // op.
      if (key.getType().equals(ApplicationGroupKey.Type.PFR.getTypeName()) && !modified.contains(key)) {
        ApplicationGroupDefinition oldValue = originalAddressMap.get(key);
        ApplicationGroupDefinition newValue = newAddressMap.get(key);
        changeOps.add(new ReplicablePropertyEditOp(key, oldValue, newValue));
      }
    }

    // Perform the changeOps with the new Application lists
    clientServices.getApplicationGroupPropertiesService().performChanges(changeOps);
    // After the service call, mappingTableModel.setEditsConfirmed is called and the baseline is
    // reset to the current rows, so changesWereMade returns false until the next edit.
    mappingTableModel.setEditsConfirmed();
    oldDefinitions = new ArrayList<>(currentDefinitions);
  }
}
