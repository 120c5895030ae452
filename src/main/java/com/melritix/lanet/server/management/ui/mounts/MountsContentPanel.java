/*
 * Swing panel that lists the flow store's mounted data directories and lets the user mount,
 * unmount and reorder them within their type group. Each button handler runs on the EDT, reads the
 * selection, then hands the store calls to a shared executor. Results come back to the EDT through
 * invokeLater, which reloads the table model and reselects a row. setComponentsEnabled drives the
 * lifecycle: the first enable loads the table once, each enable starts a status check every 10
 * seconds, and each disable cancels it and saves, then clears, the selection. The move buttons
 * work only between adjacent rows of the same mount type, because priority is kept per type.
 */
package com.melritix.lanet.server.management.ui.mounts;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.management.mounts.MountInfo.MountType;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMount;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MountsContentPanel extends JPanel {

  private static final Logger LOGGER = LogManager.getLogger();

  private final JButton addMountButton = new JButton("Mount Directory");
  private final JButton removeMountButton = new JButton("Unmount Directory");
  private final JButton moveUpMountButton = new JButton("Move Up");
  private final JButton moveDownMountButton = new JButton("Move Down");
  private final MountsTableModel mountTableModel;
  private final JTable mountLocationsTable;
  /** Set to true if the mounts table was already initialized. */
  private boolean isMountsTableInitialized;
  private final ExecutorService executor;
  /**
   * Shared scheduled executor that runs CheckMountStatusTask while the panel is enabled.
   */
  private ScheduledExecutorService scheduledExecutor;
  /**
   * Handle of the periodic status check. It is non-null only between an enable and the next
   * disable, which stops a second schedule and lets the disable cancel it.
   */
  private ScheduledFuture<?> checkMountStatusTaskFuture;
  /**
   * Set by {@code setComponentsEnabled()} with {@code false}. This is then used to restore the
   * selected row when the components are enabled again.
   */
  private int savedSelectedRow = -1;
  /**
   * Parent of the last directory the user approved in the chooser, so the next dialog opens beside
   * it; null until the first approved choice.
   */
  private File savedParentDirectory;
  private final ManagementServices services;

  /**
   * Requires non-null services. It builds the table, instructions and buttons with every button
   * disabled, and loads no data until setComponentsEnabled(true) is called.
   */
  public MountsContentPanel(ManagementServices services) {
    ValidationUtils.checkNull(services);
    this.services = services;
    executor = ThreadManagement.getSharedExecutorService();
    scheduledExecutor = ThreadManagement.getSharedScheduledExecutorService();
    // One column that fills and grows, with three rows for the instructions, the table and the
    // buttons.
    MigLayout layout = new MigLayout("insets 5 5 0 5", "[fill, grow]", "[][][grow0]");
    setLayout(layout);
    // Mount table
    mountTableModel = new MountsTableModel();
    mountLocationsTable = new JTable(mountTableModel);
    mountLocationsTable.setShowGrid(false);
    mountLocationsTable.setFillsViewportHeight(true);
    mountLocationsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Column 1 holds the MountType value, per MountsTableModel.getValueAt.
    mountLocationsTable.getColumnModel().getColumn(1).setCellRenderer(Renderers.getLabeledTableCellRenderer());
    // Keeps the remove and move buttons in step with the selection, so they are only clickable
    // when a row is selected.
    mountLocationsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() instanceof ListSelectionModel) {
          ListSelectionModel model = (ListSelectionModel) e.getSource();
          if (model.isSelectionEmpty()) {
            removeMountButton.setEnabled(false);
            moveUpMountButton.setEnabled(false);
            moveDownMountButton.setEnabled(false);
          } else {
            removeMountButton.setEnabled(true);
            int selectedRow = mountLocationsTable.getSelectedRow();
            int topRow = selectedRow - 1;
            // isSameMountType returns false for row -1, so selecting row 0 disables Move Up; the
            // same happens when the row above belongs to another type.
            moveUpMountButton.setEnabled(isSameMountType(mountLocationsTable, topRow, selectedRow));
            int bottomRow = selectedRow + 1;
            // On the last row bottomRow equals getRowCount(), which is out of range, so Move Down
            // is disabled there, as it is at a type boundary.
            moveDownMountButton.setEnabled(isSameMountType(mountLocationsTable, selectedRow, bottomRow));
          }
        }
      }
    });
    JScrollPane scrollPane = new JScrollPane(mountLocationsTable);
    // Instructions
    JPanel instructionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    String instructions = "<html>You can mount a data directory that contains flow, alert, or QoS data by clicking on the Mount Directory button. All directories in the list below are grouped<br>"
        + "together by type.<br><br>"
        + "To move a directory towards the top of the list for its type, click on the Move Up button. To move a directory towards the bottom of the list for its type, click on<br>"
        + "the Move Down button.<br><br>"
        + "IMPORTANT: ";
    // The warning text differs by OS because on Windows the SYSTEM user needs access to the
    // directory.
    if (OsUtils.isWindowsOs()) {
      instructions += "The Windows SYSTEM user must have permission to access the data directory.</html>";
    } else {
      instructions += "Make sure you have permission to access the data directory.</html>";
    }
    JLabel instructionsLabel = new JLabel(instructions);
    instructionsPanel.add(instructionsLabel);

    // Now add all the UI components to the panel.
    add(instructionsPanel, "span");
    add(scrollPane, "span");
    add(createMountsButtonsPanel());
  }

  private JPanel createMountsButtonsPanel() {
    MigLayout layout = new MigLayout("", "[grow]", "[]");
    JPanel panel = new JPanel(layout);
    // Add mount directory button
    addMountButton.setEnabled(false);
    addMountButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MountFileChooser fc = new MountFileChooser(services, savedParentDirectory);
        int returnValue = fc.showOpenDialog(MountsContentPanel.this);
        if (returnValue != JFileChooser.APPROVE_OPTION) {
          return;
        }
        // Remembered only after an approved choice; cancelling keeps the previous parent.
        savedParentDirectory = fc.getSelectedFile().getParentFile();
        final File selectedFile = fc.getSelectedFile();
        // Delegates the work to the executor's thread
        executor.execute(new Runnable() {
          private List<ServerMountInfo> mountInfos = new ArrayList<>();

          @Override
          public void run() {
            FlowStoreMount storeMount = services.getFlowStoreMount();
            try {
              // When the store refuses the directory, the user sees an error and nothing is
              // mounted.
              if (!storeMount.isMountable(selectedFile)) {
                displayErrorMessageOnEdt("Unable to mount " + selectedFile + ".");
                return;
              }

              // Each new mount gets a fresh random UUID string as its id; that id later appears in
              // table column 3.
              storeMount.mount(UUID.randomUUID().toString(), selectedFile, false);

              // If the reload fails after a successful mount, the error is only logged, so the
              // table keeps its old rows until the next reload.
              try {
                mountInfos = storeMount.getAllMounts();
              } catch (Exception e) {
                LOGGER.error("Unable to get all mounts from the server.", e);
                return;
              }

              // The model update and the selection run on the EDT, which setSelectedMount
              // enforces; the new row is found by its file.
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  mountTableModel.setMounts(mountInfos);
                  setSelectedMount(selectedFile);
                }
              });
            } catch (Exception e) {
              String msg = "Unable to mount selected directory: " + selectedFile;
              LOGGER.error(msg, e);
              displayErrorMessageOnEdt(msg);
            }
          }
        });
      }
    });
    // Remove mount
    removeMountButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String msg = "Are you sure you want to unmount the selected directory?";
        int returnValue =
            JOptionPane.showOptionDialog(MountsContentPanel.this, msg, "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Yes", "No" },
                "No");
        // Only proceed when "Yes" was chosen
        if (returnValue != 0) {
          return;
        }
        // Cache the components values for the thread to use.
        final FlowStoreMount mount = services.getFlowStoreMount();
        // No selection means there is nothing to unmount. This code runs on the EDT, so the error
        // dialog shows at once.
        final int selectedRow = mountLocationsTable.getSelectedRow();
        if (selectedRow == -1) {
          msg = "Unable to unmount selected directory.";
          LOGGER.error(msg);
          displayErrorMessageOnEdt(msg);
          return;
        }
        // Columns 0, 1 and 3 are the file, type and mount id. They are read on the EDT before the
        // work moves to another thread.
        final File selectedFile = (File) mountLocationsTable.getValueAt(selectedRow, 0);
        final MountType type = (MountType) mountLocationsTable.getValueAt(selectedRow, 1);
        final String mountId = (String) mountLocationsTable.getValueAt(selectedRow, 3);
        // Delegates the work to the executor's thread
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              // Each known type is passed to unmount as its own constant. Any other type throws
              // IllegalArgumentException, which the FlowStoreException catch below does not
              // handle.
              switch (type) {
                case FLOW:
                  mount.unmount(mountId, selectedFile, MountType.FLOW);
                  break;
                case ALERT:
                  mount.unmount(mountId, selectedFile, MountType.ALERT);
                  break;
                case QOS:
                  mount.unmount(mountId, selectedFile, MountType.QOS);
                  break;
                case LONG_TERM:
                  mount.unmount(mountId, selectedFile, MountType.LONG_TERM);
                  break;
                default:
                  throw new IllegalArgumentException("Unsupported mount type: " + type);
              }
              // Reselects the same row index. If the last row was removed, updateMountsTable falls
              // back to the new last row; for example, removing row 2 of 3 leaves rows 0 and 1,
              // and row 1 is selected.
              updateMountsTable(selectedRow);
            } catch (FlowStoreException e1) {
              String msg = "Unable to unmount selected directory: " + selectedFile;
              LOGGER.error(msg, e1);
              displayErrorMessageOnEdt(msg);
            }
          }
        });
      }
    });
    // Enabled by the selection listener once a row is selected.
    removeMountButton.setEnabled(false);
    // All four buttons take the remove button's preferred size, so they line up at the same width.
    addMountButton.setPreferredSize(removeMountButton.getPreferredSize());
    // Move up mount
    moveUpMountButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final int currentRow = mountLocationsTable.getSelectedRow();
        // Repeats the listener's rules at click time: -1 means no selection, and row 0 has nothing
        // above it.
        if (currentRow <= 0) {
          return;
        }
        final int topRow = currentRow - 1;
        if (!isSameMountType(mountLocationsTable, topRow, currentRow)) {
          return;
        }
        // File and type are read on the EDT so the executor thread does not touch the table.
        final File file = (File) mountLocationsTable.getValueAt(currentRow, 0);
        final MountType type = (MountType) mountLocationsTable.getValueAt(currentRow, 1);
        executor.execute(new Runnable() {
          @Override
          public void run() {
            // After the priority change the selection moves to topRow, so it follows the moved
            // mount to its new position.
            changeMountPriority(file, type, Direction.UP);
            updateMountsTable(topRow);
          }
        });
      }
    });
    moveUpMountButton.setEnabled(false);
    moveUpMountButton.setPreferredSize(removeMountButton.getPreferredSize());
    // Move down mount
    moveDownMountButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final int currentRow = mountLocationsTable.getSelectedRow();
        // Rejects no selection (-1) and the last row, which has nothing below it.
        if (currentRow < 0 || currentRow >= (mountLocationsTable.getRowCount() - 1)) {
          return;
        }
        final int bottomRow = currentRow + 1;
        if (!isSameMountType(mountLocationsTable, currentRow, bottomRow)) {
          return;
        }
        final File file = (File) mountLocationsTable.getValueAt(currentRow, 0);
        final MountType type = (MountType) mountLocationsTable.getValueAt(currentRow, 1);
        executor.execute(new Runnable() {
          @Override
          public void run() {
            changeMountPriority(file, type, Direction.DOWN);
            // The selection follows the mount down to bottomRow.
            updateMountsTable(bottomRow);
          }
        });
      }
    });
    moveDownMountButton.setEnabled(false);
    moveDownMountButton.setPreferredSize(removeMountButton.getPreferredSize());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    buttons.add(addMountButton);
    buttons.add(removeMountButton);
    buttons.add(moveUpMountButton);
    buttons.add(moveDownMountButton);
    panel.add(buttons, "align right, split 2");
    return panel;
  }

  /**
   * Runs on an executor thread. It fetches all mounts, then on the EDT replaces the model and
   * selects a row: with an empty list it clears the selection, with row in range it selects row,
   * and otherwise it selects the last row. A null list changes nothing, and a FlowStoreException
   * is only logged.
   */
  private void updateMountsTable(final int row) {
    try {
      final List<ServerMountInfo> mountInfos = services.getFlowStoreMount().getAllMounts();
      if (mountInfos != null) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            mountTableModel.setMounts(mountInfos);
            if (mountInfos.isEmpty()) {
              mountLocationsTable.getSelectionModel().clearSelection();
            } else {
              int lastRow = mountInfos.size() - 1;
              if (row >= 0 && row <= lastRow) {
                mountLocationsTable.getSelectionModel().setSelectionInterval(row, row);
              } else {
                mountLocationsTable.getSelectionModel().setSelectionInterval(lastRow, lastRow);
              }
            }
          }
        });
      }
    } catch (FlowStoreException e) {
      LOGGER.error("", e);
    }
  }

  /**
   * Can be called from any thread. On the EDT the dialog shows right away; from another thread it
   * is queued with invokeLater.
   */
  private void displayErrorMessageOnEdt(final String msg) {
    ValidationUtils.checkEmptyString(msg);
    if (SwingUtilities.isEventDispatchThread()) {
      JOptionPane.showMessageDialog(mountLocationsTable, msg, "Error", JOptionPane.ERROR_MESSAGE);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JOptionPane.showMessageDialog(mountLocationsTable, msg, "Error", JOptionPane.ERROR_MESSAGE);
        }
      });
    }
  }

  /**
   * index comes from List.indexOf, so -1 means the file is no longer in that type's list and is
   * passed to checkNegative. Moving the first entry up or the last entry down throws
   * IllegalStateException, which is not a FlowStoreException and so leaves changeMountPriority.
   */
  private static void checkIndex(int index, int lastIndex, Direction direction) {
    ValidationUtils.checkNegative(index);
    ValidationUtils.checkNull(direction);
    if (index == 0 && direction == Direction.UP) {
      throw new IllegalStateException("Cannot move first mount up.");
    }
    if (index == lastIndex && direction == Direction.DOWN) {
      throw new IllegalStateException("Cannot move last mount down.");
    }
  }

  /**
   * Must run off the EDT because it makes blocking store calls. The new priority is the file's
   * position in its type's list plus or minus one; for example, with FLOW mounts [a, b, c], moving
   * c up gives index 2 and priority 1.
   */
  private void changeMountPriority(File file, MountType type, Direction direction) {
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Not called on a non-EDT thread.");
    }
    ValidationUtils.checkNull(file);
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(direction);
    FlowStoreMount mount = services.getFlowStoreMount();
    // Initialised so the failure message has a value even when getMounts fails before any priority
    // is computed; in that case it reports 0.
    int newPriority = 0;
    try {
      // All four branches do the same steps. They differ only in the MountType passed to getMounts
      // and setMountPriority.
      switch (type) {
        case FLOW:
          List<File> mountFiles = mount.getMounts(MountType.FLOW);
          int mountIndex = mountFiles.indexOf(file);
          checkIndex(mountIndex, mountFiles.size() - 1, direction);
          newPriority = (direction == Direction.UP) ? mountIndex - 1 : mountIndex + 1;
          mount.setMountPriority(file, newPriority, MountType.FLOW);
          break;
        case ALERT:
          mountFiles = mount.getMounts(MountType.ALERT);
          mountIndex = mountFiles.indexOf(file);
          checkIndex(mountIndex, mountFiles.size() - 1, direction);
          newPriority = (direction == Direction.UP) ? mountIndex - 1 : mountIndex + 1;
          mount.setMountPriority(file, newPriority, MountType.ALERT);
          break;
        case QOS:
          mountFiles = mount.getMounts(MountType.QOS);
          mountIndex = mountFiles.indexOf(file);
          checkIndex(mountIndex, mountFiles.size() - 1, direction);
          newPriority = (direction == Direction.UP) ? mountIndex - 1 : mountIndex + 1;
          mount.setMountPriority(file, newPriority, MountType.QOS);
          break;
        case LONG_TERM:
          mountFiles = mount.getMounts(MountType.LONG_TERM);
          mountIndex = mountFiles.indexOf(file);
          checkIndex(mountIndex, mountFiles.size() - 1, direction);
          newPriority = (direction == Direction.UP) ? mountIndex - 1 : mountIndex + 1;
          mount.setMountPriority(file, newPriority, MountType.LONG_TERM);
          break;
        default:
          throw new IllegalArgumentException("Unsupported mount type: " + type);
      }
    } catch (FlowStoreException e) {
      String msg = "Unable to change the mount priority to " + newPriority + ".";
      LOGGER.error(msg, e);
      displayErrorMessageOnEdt(msg);
    }
  }

  /**
   * EDT only. It selects the row whose file equals mount, which works because getFiles lists files
   * in row order. If the file is not found, the selection is left as it is.
   */
  private void setSelectedMount(File mount) {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Not called on the EDT.");
    }
    ValidationUtils.checkNull(mount);
    if (!(mountLocationsTable.getModel() instanceof MountsTableModel)) {
      return;
    }
    List<File> files = ((MountsTableModel) mountLocationsTable.getModel()).getFiles();
    int index = files.indexOf(mount);
    if (index != -1) {
      mountLocationsTable.getSelectionModel().setSelectionInterval(index, index);
    }
  }

  /**
   * EDT only. Returns false when either row is out of range or its type cell is not a MountType;
   * otherwise it compares the two enum constants.
   */
  private static boolean isSameMountType(JTable table, int row1, int row2) {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Not called on the EDT.");
    }
    ValidationUtils.checkNull(table);
    if (row1 < 0 || row1 >= table.getRowCount()) {
      return false;
    }
    if (row2 < 0 || row2 >= table.getRowCount()) {
      return false;
    }
    if (!(table.getValueAt(row1, 1) instanceof MountType)) {
      return false;
    }
    if (!(table.getValueAt(row2, 1) instanceof MountType)) {
      return false;
    }
    MountType type1 = (MountType) table.getValueAt(row1, 1);
    MountType type2 = (MountType) table.getValueAt(row2, 1);
    return type1 == type2;
  }

  public void setComponentsEnabled(boolean isEnabled) {
    // Unset the currently selected mount so if it has changed, this is not
    // propagated via the listener to the UI.
    if (isEnabled) {
      if (savedSelectedRow >= 0) {
        mountLocationsTable.getSelectionModel().setSelectionInterval(savedSelectedRow, savedSelectedRow);
      }
    } else {
      // getSelectedRow() is -1 when nothing is selected, and the check above then skips the
      // restore. Clearing the selection fires the listener, which disables the remove and move
      // buttons.
      savedSelectedRow = mountLocationsTable.getSelectedRow();
      mountLocationsTable.getSelectionModel().clearSelection();
    }
    addMountButton.setEnabled(isEnabled);
    mountLocationsTable.setEnabled(isEnabled);
    if (isEnabled) {
      // The flag is set before the async load is queued, so later enables never load again, even
      // if this load fails or returns null.
      if (!isMountsTableInitialized) {
        isMountsTableInitialized = true;
        // Delegates the work to the executor's thread
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              final List<ServerMountInfo> mountInfos = services.getFlowStoreMount().getAllMounts();
              if (mountInfos != null) {
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    mountTableModel.setMounts(mountInfos);
                  }
                });
              }
            } catch (FlowStoreException e) {
              LOGGER.error("", e);
            }
          }
        });
      }
      // Starts with no delay and repeats every 10 seconds; the null check keeps a second enable
      // from adding another schedule.
      if (checkMountStatusTaskFuture == null) {
        CheckMountStatusTask task = new CheckMountStatusTask();
        checkMountStatusTaskFuture = scheduledExecutor.scheduleAtFixedRate(task, 0, 10, TimeUnit.SECONDS);
      }
    } else {
      if (checkMountStatusTaskFuture != null) {
        // cancel(true) may interrupt a run in progress. Nulling the handle lets the next enable
        // schedule a new task.
        checkMountStatusTaskFuture.cancel(true);
        checkMountStatusTaskFuture = null;
      }
    }
  }

  private enum Direction {
    UP, DOWN
  }

  /**
   * Compares each mount's current on-disk state (exists and is a directory) with its stored flag.
   * Only mounts whose state changed get an EDT update, which looks the row up again by file,
   * because setMounts may have replaced the rows in the meantime.
   */
  public class CheckMountStatusTask implements Runnable {

    @Override
    public void run() {
      final MountsTableModel model = (MountsTableModel) mountLocationsTable.getModel();
      // getMountInfos returns a copy, so the loop is not affected when setMounts replaces the
      // model's list.
      List<ServerMountInfo> mounts = model.getMountInfos();
      for (int index = 0; index < mounts.size(); index++) {
        final ServerMountInfo info = mounts.get(index);
        final File file = info.getMount();
        boolean isValidDir = file.exists() && file.isDirectory();
        // If the status needs to be updated
        if (isValidDir != info.isValidDir()) {
          final boolean isValidDir2 = isValidDir;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              List<ServerMountInfo> mountInfos = model.getMountInfos();
              for (int index = 0; index < mountInfos.size(); index++) {
                if (mountInfos.get(index).getMount().equals(file)) {
                  // Goes through setValueAt on the status column, which replaces the entry and
                  // repaints only that cell.
                  model.setValueAt(isValidDir2, index, MountsTableModel.STATUS_COLUMN);
                  break;
                }
              }
            }
          });
        }
      }
    }
  }
}
