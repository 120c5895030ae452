/*
 * Shows the custom applications from the client's manager in a filterable table, where the user
 * adds, edits, removes and reorders them, then writes the whole edited list back to the manager.
 * The table's rows are a copy of the manager's list taken when the content panel is built, so
 * edits reach the manager only through saveChanges. The static changed flag tracks unsaved edits:
 * every edit handler sets it, and Save, the No answer on close, and close() clear it.
 * updateButtons reads the selection, the filter text and that flag to enable the buttons, and it
 * runs after every edit, selection change and filter change.
 */
package com.melritix.lanet.client.ui.customapp;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists all custom applications and provides user abilities to manage them (add new, edit or remove).
 *
 */
public class ManageCustomApplicationsDlg extends StandardDialog {

  private final static Logger LOGGER = LogManager.getLogger();
  /**
   * Read once when the table is built and written only by saveChanges.
   */
  private final CustomApplicationsManager customApplicationsManager;

  /**
   * Static, so every instance of the dialog gets the same title.
   */
  private static String title = MenuStrings.Tools.MANAGE_CUSTOM_APPLICATIONS;
  /**
   * Static, so the value is shared by every instance of the dialog rather than held per window. It
   * enables Save and makes Close ask before discarding edits.
   */
  private static boolean changed = false;
  private JButton editButton;
  private JButton removeButton;
  private JButton saveButton;
  private JButton upButton;
  private JButton downButton;
  /**
   * Besides filtering, its display model maps a visible row back to a model row for the Edit,
   * Remove and popup actions.
   */
  private QuickTableFilterField filterField;
  private CustomApplicationTableModel customAppTableModel;
  private CustomApplicationTable customAppTable;
  private ClientServices clientServices;

  public static void showDialog(Window parent, final ClientServices clientServices) {
    final ManageCustomApplicationsDlg dialog = makeDialog(parent, clientServices);
    dialog.pack();
    dialog.updateButtons();
    UiUtils.centerWindow(dialog);
    dialog.setVisible(true);
  }

  /**
   * Opens the dialog with an extra application already appended to the list, as an unsaved edit.
   * When that application is null, this behaves like the plain overload but also clears the
   * changed flag.
   */
  public static void showDialog(Window parent, final ClientServices clientServices, CustomApplication customApplication) {
    // A non-null application counts as an unsaved change, so Save starts enabled and Close will
    // ask before discarding it.
    changed = (customApplication != null);
    final ManageCustomApplicationsDlg dialog = makeDialog(parent, clientServices);
    dialog.pack();
    if (customApplication != null) {
      // Done after pack(), which has already built the content panel and its table model.
      dialog.customAppTableModel.addCustomApplication(customApplication);
    }
    dialog.updateButtons();
    UiUtils.centerWindow(dialog);
    dialog.setVisible(true);
  }

  /**
   * Picks the constructor that matches the owner type. A parent that is neither a Frame nor a
   * Dialog, or null, gives a dialog with a null Dialog owner.
   */
  private static ManageCustomApplicationsDlg makeDialog(final Window parent, final ClientServices clientServices) {
    ValidationUtils.checkNull(clientServices);
    if (parent instanceof Frame) {
      return new ManageCustomApplicationsDlg((Frame) parent, clientServices);
    } else {
      Dialog dialog = null;
      if (parent instanceof Dialog) {
        dialog = (Dialog) parent;
      }
      return new ManageCustomApplicationsDlg(dialog, clientServices);
    }
  }

  /**
   * Modal. The window-close listener routes the title-bar close through close(), which drops
   * unsaved edits without asking.
   */
  private ManageCustomApplicationsDlg(Frame parent, final ClientServices clientServices) {
    super(parent, title, true);
    this.clientServices = clientServices;
    this.customApplicationsManager = clientServices.getCustomApplicationsManager();
    setMinimumSize(new Dimension(400, 300));
    setPreferredSize(new Dimension(700, 600));
    addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            close();
          }
        });
  }

  private ManageCustomApplicationsDlg(Dialog parent, final ClientServices clientServices) {
    super(parent, title, true);
    this.clientServices = clientServices;
    this.customApplicationsManager = clientServices.getCustomApplicationsManager();
    setMinimumSize(new Dimension(400, 300));
    setPreferredSize(new Dimension(700, 600));
    addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            close();
          }
        });
  }

  /**
   * Edit and Remove need a selection. Up needs a selected row above it and Down a row below it.
   * For example, with 4 rows and row 3 (the last) selected, Up is enabled and Down is disabled.
   */
  private void updateButtons() {
    final int selectedRow = customAppTable.getSelectedRow();
    if (selectedRow >= 0) {
      editButton.setEnabled(true);
      removeButton.setEnabled(true);
      // Up and Down are turned off while filter text is present, because their handlers use the
      // selected view row directly as a model index, and the two match only when no rows are
      // hidden.
      if (filterField.getSearchingText() != null && !filterField.getSearchingText().isEmpty()) {
        upButton.setEnabled(false);
        downButton.setEnabled(false);
      } else {
        if (selectedRow > 0) {
          upButton.setEnabled(true);
        } else {
          upButton.setEnabled(false);
        }
        if (selectedRow < customAppTable.getRowCount() - 1) {
          downButton.setEnabled(true);
        } else {
          downButton.setEnabled(false);
        }
      }
    } else {
      editButton.setEnabled(false);
      removeButton.setEnabled(false);
      upButton.setEnabled(false);
      downButton.setEnabled(false);
    }
    // Save depends only on the changed flag, not on the selection.
    saveButton.setEnabled(changed);
  }

  /**
   * Takes the table model's current list and hands it to the manager inside a progress window
   * captioned "Saving...". If that succeeds, the dialog hides and disposes itself. An exception
   * goes to the caller, which shows an error message.
   */
  private void saveChanges() throws Exception {
    final List<CustomApplication> customApplications = customAppTableModel.getCustomApplications();
    UiUtils.runWithProgressWindow(
        (Callable<Object>) () -> {
          customApplicationsManager.setCustomApplications(customApplications);
          // Hiding and disposing are queued onto the Swing event thread, whichever thread runs the
          // callable.
          SwingUtilities.invokeLater(
              () -> {
                setVisible(false);
                dispose();
              });
          return null;
        },
        ManageCustomApplicationsDlg.this,
        "Saving...");
  }

  /**
   * Clears the changed flag before disposing, so any edits not yet saved are thrown away.
   */
  private void close() {
    changed = false;
    updateButtons();
    setVisible(false);
    dispose();
  }

  @Override
  public JComponent createBannerPanel() {
    // Returning null leaves the dialog without a banner area.
    return null;
  }

  @Override
  public ButtonPanel createButtonPanel() {
    final ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    // The order string arranges the button groups that the buttons below are added to:
    // OTHER_BUTTON, AFFIRMATIVE_BUTTON and CANCEL_BUTTON.
    panel.setButtonOrder("OAC");

    saveButton = new JButton(new ActionBean()
        .setName("Save")
        .setActionListener(
            (e) -> {
              try {
                saveChanges();
                // Cleared only when saveChanges returned without an exception.
                changed = false;
                updateButtons();
              } catch (Exception e1) {
                LOGGER.error("Cannot save changes.", e1);
                JOptionPane.showMessageDialog(
                    this,
                    "Cannot save changes to custom applications.",
                    "Error saving changes",
                    JOptionPane.ERROR_MESSAGE);
              }
            }));
    panel.addButton(saveButton, ButtonPanel.AFFIRMATIVE_BUTTON);

    final JButton closeButton = new JButton(new ActionBean()
        .setName("Close")
        .setActionListener(
            (e) -> {
              // Unsaved edits trigger a Yes/No/Cancel question. Yes saves and closes, No closes
              // and discards the edits, and Cancel or dismissing the question keeps the dialog
              // open.
              if (changed) {
                final int answer = JOptionPane.showConfirmDialog(
                    this,
                    "Save changes before closing?",
                    "Save changes",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                switch (answer) {
                  case JOptionPane.YES_OPTION:
                    try {
                      saveChanges();
                      close();
                    } catch (Exception e1) {
                      LOGGER.error("Cannot save changes.");
                      JOptionPane.showMessageDialog(
                          this,
                          "Cannot save changes to custom applications.",
                          "Error saving changes",
                          JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                  // Falls through into the default branch, which only breaks, so the result is the
                  // same as the break.
                  case JOptionPane.NO_OPTION:
                    close();
                  default:
                    break;
                }
              } else {
                // Nothing to save, so the dialog closes directly without touching the flag.
                setVisible(false);
                dispose();
              }
            }));
    panel.addButton(closeButton, ButtonPanel.CANCEL_BUTTON);

    final JButton newButton = new JButton(new ActionBean()
        .setName("New")
        .setActionListener(
            (e) -> {
              // A null result means the add dialog was cancelled, so nothing changes. Otherwise
              // the new entry is appended to the end of the list.
              final CustomApplication customApplication = AddEditCustomApplicationDlg.showDialog(this);
              if (customApplication != null) {
                customAppTableModel.addCustomApplication(customApplication);
                changed = true;
                updateButtons();
              }
            }));
    panel.addButton(newButton, ButtonPanel.OTHER_BUTTON);

    editButton = new JButton(new ActionBean()
        .setName("Edit")
        .setActionListener(
            (e) -> {
              final int rowIndex = customAppTable.getSelectedRow();
              // Converts the visible row to the model row so that edits land on the right entry
              // while a filter hides rows. For example, if the filter shows only model rows 2 and
              // 5, visible row 1 maps to model row 5.
              final int actualRow = TableModelWrapperUtils.getActualRowAt(filterField.getDisplayTableModel(), rowIndex);
              final CustomApplication oldCustomApplication = customAppTableModel.getCustomApplicationAt(actualRow);
              final CustomApplication newCustomApplication = AddEditCustomApplicationDlg.showEditDialog(this, oldCustomApplication);
              if (newCustomApplication != null) {
                customAppTableModel.replaceCustomApplication(newCustomApplication, actualRow);
                changed = true;
                updateButtons();
              }
            }));
    panel.addButton(editButton, ButtonPanel.OTHER_BUTTON);

    removeButton = new JButton(new ActionBean()
        .setName("Remove")
        .setActionListener(
            (e) -> {
              // Uses the same view-to-model mapping as Edit, so the entry the user sees selected
              // is the one removed.
              final int actualRow = TableModelWrapperUtils.getActualRowAt(filterField.getDisplayTableModel(), customAppTable.getSelectedRow());
              customAppTableModel.removeCustomApplication(actualRow);
              changed = true;
              updateButtons();
            }));
    panel.addButton(removeButton, ButtonPanel.OTHER_BUTTON);

    return panel;
  }

  @Override
  public JComponent createContentPanel() {
    upButton = new JButton(new ActionBean()
        .setName("Up")
        .setActionListener(
            (e) -> {
              // Moves an item up by inserting it one slot higher and then removing the old copy.
              // For example, with index 3: insert at 2 shifts the original to 4, removing index 4
              // deletes that original, and selecting 2 keeps the moved item highlighted.
              final int index = customAppTable.getSelectedRow();
              final CustomApplication customApp = customAppTableModel.getCustomApplicationAt(index);
              customAppTableModel.insertCustomApplication(customApp, index - 1);
              customAppTableModel.removeCustomApplication(index + 1);
              customAppTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
              changed = true;
              updateButtons();
            }));

    downButton = new JButton(new ActionBean()
        .setName("Down")
        .setActionListener(
            (e) -> {
              // Moves an item down by inserting a copy two slots lower and then removing the
              // original. For example, with index 3: insert at 5, remove index 3 so the copy
              // shifts to 4, and select 4. Inserting at index+2 accounts for that shift.
              final int index = customAppTable.getSelectedRow();
              final CustomApplication customApp = customAppTableModel.getCustomApplicationAt(index);
              customAppTableModel.insertCustomApplication(customApp, index + 2);
              customAppTableModel.removeCustomApplication(index);
              customAppTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
              changed = true;
              updateButtons();
            }));

    filterField = new QuickTableFilterField();

    // Opens a read-only view of the port assignments, owned by the main frame. A failure reading
    // them is shown to the user and logged instead of being thrown.
    final JButton showDefaultButton = new JButton(new ActionBean()
        .setName("Show default")
        .setActionListener(
            (e) -> {
              try {
                ShowPortAssignmentsDlg.showDialog(
                    clientServices.getClientActions().getMainFrame(),
                    "Port Assignments",
                    clientServices.getPortAssignmentsManager());
              } catch (Exception exception) {
                JOptionPane.showMessageDialog(
                    clientServices.getClientActions().getMainFrame(),
                    "Error occurred while reading port assignments.\n" + exception.getMessage());
                LOGGER.error("Could not create model for port assignments map.", exception);
              }
            }));

    final JPanel controlsPanel = new JPanel();
    controlsPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    controlsPanel.setLayout(new JideBoxLayout(controlsPanel, JideBoxLayout.X_AXIS));
    controlsPanel.add(upButton, JideBoxLayout.FIX);
    controlsPanel.add(downButton, JideBoxLayout.FIX);
    controlsPanel.add(filterField, JideBoxLayout.VARY);
    controlsPanel.add(showDefaultButton, JideBoxLayout.FIX);

    // A separate ArrayList is built from the manager's applications for the table to edit, so
    // table edits go back to the manager only when Save calls setCustomApplications.
    final List<CustomApplication> customApplications = new ArrayList<>(customApplicationsManager.getCustomApplications());
    customAppTableModel = new CustomApplicationTableModel(customApplications);
    customAppTable = new CustomApplicationTable(customAppTableModel, filterField, clientServices);
    // Columns are matched by header text, not by position. The two named columns get a preferred
    // width of 100 and all others 50.
    for (int i = 0; i < customAppTable.getColumnCount(); i++) {
      final TableColumn column = customAppTable.getColumnModel().getColumn(i);
      if (customAppTableModel.getColumnName(i).equals(CustomApplicationTableModel.columnNames[1])) {
        column.setPreferredWidth(100);
      } else if (customAppTableModel.getColumnName(i).equals(CustomApplicationTableModel.columnNames[2])) {
        column.setPreferredWidth(100);
      } else {
        column.setPreferredWidth(50);
      }
    }
    customAppTable.setShowGrid(false);
    // Single selection lets every handler work with just getSelectedRow().
    customAppTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    customAppTable
        .getSelectionModel()
        .addListSelectionListener(
            new ListSelectionListener() {
              @Override
              public void valueChanged(ListSelectionEvent e) {
                updateButtons();
              }
            });
    // All three click events are checked because, in Swing, the popup trigger may be reported on
    // press, release or click depending on the platform.
    customAppTable.addMouseListener(
        new MouseListener() {
          @Override
          public void mouseClicked(MouseEvent e) {
            handleMouseEvent(e);
          }

          @Override
          public void mousePressed(MouseEvent e) {
            handleMouseEvent(e);
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            handleMouseEvent(e);
          }

          @Override
          public void mouseEntered(MouseEvent e) {
            // Not needed for this application
          }

          @Override
          public void mouseExited(MouseEvent e) {
            // Not needed for this application
          }

          private void handleMouseEvent(MouseEvent e) {
            if (e.isPopupTrigger()) {
              // rowAtPoint gives a view row, or -1 when the click is below the last row. It is
              // mapped back to the model row before any popup action uses it.
              final int viewRow = customAppTable.rowAtPoint(e.getPoint());
              if (viewRow < 0) {
                return;
              }
              final int selectedRow = TableModelWrapperUtils.getActualRowAt(filterField.getDisplayTableModel(), viewRow);
              // Every action below works on the model row captured here, so it acts on the
              // right-clicked row even while a filter is active.
              final JPopupMenu popup = new JPopupMenu();
              popup.add(new AbstractAction("Insert above") {
                @Override
                public void actionPerformed(ActionEvent e) {
                  final CustomApplication customApplication = AddEditCustomApplicationDlg.showDialog(ManageCustomApplicationsDlg.this);
                  if (customApplication != null) {
                    // Inserting at the clicked model row pushes that row and the rows after it
                    // down by one.
                    customAppTableModel.insertCustomApplication(customApplication, selectedRow);
                    changed = true;
                    updateButtons();
                  }
                }
              });
              popup.add(new AbstractAction("Insert below") {
                @Override
                public void actionPerformed(ActionEvent e) {
                  final CustomApplication customApplication = AddEditCustomApplicationDlg.showDialog(ManageCustomApplicationsDlg.this);
                  if (customApplication != null) {
                    // Inserts just after the clicked row, which is the end of the list when the
                    // last row was clicked.
                    customAppTableModel.insertCustomApplication(customApplication, selectedRow + 1);
                    changed = true;
                    updateButtons();
                  }
                }
              });
              popup.add(new AbstractAction("Edit") {
                @Override
                public void actionPerformed(ActionEvent e) {
                  final CustomApplication oldCustomApplication = customAppTableModel.getCustomApplicationAt(selectedRow);
                  final CustomApplication newCustomApplication = AddEditCustomApplicationDlg.showEditDialog(ManageCustomApplicationsDlg.this, oldCustomApplication);
                  if (newCustomApplication != null) {
                    customAppTableModel.replaceCustomApplication(newCustomApplication, selectedRow);
                    changed = true;
                    updateButtons();
                  }
                }
              });
              popup.add(new AbstractAction("Remove") {
                @Override
                public void actionPerformed(ActionEvent e) {
                  final CustomApplication customApplication = customAppTableModel.getCustomApplicationAt(selectedRow);
                  // Removes by the entry itself, looked up at the captured model row, rather than
                  // by index.
                  customAppTableModel.removeCustomApplication(customApplication);
                  changed = true;
                  updateButtons();
                }
              });
              popup.show(customAppTable, e.getX(), e.getY());
            }
          }
        });

    // Filter text changes update the display model, so this listener re-runs updateButtons and Up
    // and Down turn off while a filter is active.
    filterField
        .getDisplayTableModel()
        .addTableModelListener(
            new TableModelListener() {
              @Override
              public void tableChanged(TableModelEvent e) {
                updateButtons();
              }
            });

    final JScrollPane customAppTableScrollPane = new JScrollPane(customAppTable);
    customAppTableScrollPane.getViewport().setBackground(customAppTable.getBackground());

    final JPanel panel = new JPanel(new JideBorderLayout());
    panel.add(controlsPanel, JideBorderLayout.NORTH);
    panel.add(customAppTableScrollPane, JideBorderLayout.CENTER);

    // Sets the initial button states once the table and buttons all exist. The showDialog methods
    // call updateButtons again after pack.
    updateButtons();

    return panel;
  }
}
