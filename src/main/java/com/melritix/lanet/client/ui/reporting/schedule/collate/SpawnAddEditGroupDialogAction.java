/*
 * Opens the dialog for adding or editing a collation group of custom reports, so it can run as a
 * Swing action. The constructors fix the starting state: a selection whose custom reports become
 * the first members, a group to edit, or a table model with an optional table whose selected row
 * names the group. On each run, actionPerformed checks the GROUP_MANAGEMENT capability and builds
 * the dialog with every report sorted by name and the current groups. It then places the dialog,
 * fills it in and wires the Add, Done and Cancel buttons to write results into the model before
 * showing it.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.reporting.schedule.collate.model.CollationGroupTableModel;
import com.melritix.lanet.client.ui.topology.groups.AddEditGroupDialogButtonController;
import com.melritix.lanet.client.ui.topology.groups.actions.CancelAction;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class SpawnAddEditGroupDialogAction extends AbstractAction {

   private final ClientActions clientActions;
   private final ClientPreferences preferences;
   private List<CustomReport> selectedReports;

   private CollationGroup groupToEdit;
   private CollationGroupTableModel model;
   private SortableTable table;

   /**
    * The three buttons are created once per action and reused. Each run of actionPerformed
    * replaces their actions, so they act on the dialog from that run.
    */
   private JButton addButton = new JButton();
   private JButton doneButton = new JButton();
   private JButton cancelButton = new JButton();

   /**
    * The buttons handed to the controller decide which button confirms the dialog. The model-only
    * constructor uses Add; the selection and table constructors use Done.
    */
   private AddEditGroupDialogButtonController buttonController;

   /**
    * When true, the centered dialog is moved 200 pixels right and 100 down. For example, a dialog
    * centered at (300, 200) ends up at (500, 300).
    */
   private boolean isOffset;

   private final CSPReportManager reportManager;
   private final Dialog parent;

   public SpawnAddEditGroupDialogAction(Dialog parent,
                                        ClientActions clientActions,
                                        ClientPreferences preferences,
                                        Set<Object> selectedObjects,
                                        CSPReportManager reportManager) {
      ValidationUtils.checkNull(clientActions);
      ValidationUtils.checkNull(preferences);
      ValidationUtils.checkNull(selectedObjects);
      ValidationUtils.checkNull(parent);

      this.parent = parent;
      this.clientActions = clientActions;
      this.preferences = preferences;

      // Only CustomReport instances are kept and other selected objects are dropped. An empty
      // selection leaves the list empty, so no members are prefilled.
      List<CustomReport> selectedDevices = new ArrayList<>();
      for (Object selectedObject : selectedObjects) {
         if (selectedObject instanceof CustomReport) {
            selectedDevices.add((CustomReport) selectedObject);
         }
      }
      selectedReports = selectedDevices;
      buttonController = new AddEditGroupDialogButtonController(doneButton, cancelButton);
      this.reportManager = reportManager;
   }

   public SpawnAddEditGroupDialogAction(Dialog parent,
                                        ClientActions clientActions,
                                        ClientPreferences preferences,
                                        CollationGroup groupToEdit,
                                        CSPReportManager reportManager) {

      // Delegates with an empty selection, so only the given group's fields are prefilled when the
      // action runs.
      this(parent, clientActions, preferences, Collections.emptySet(), reportManager);
      ValidationUtils.checkNull(groupToEdit);
      this.groupToEdit = groupToEdit;
   }

   public SpawnAddEditGroupDialogAction(Dialog parent,
                                        ClientActions clientActions,
                                        ClientPreferences preferences,
                                        CollationGroupTableModel model,
                                        boolean isOffset,
                                        CSPReportManager reportManager) {
      ValidationUtils.checkNull(clientActions);
      ValidationUtils.checkNull(preferences);
      ValidationUtils.checkNull(model);
      ValidationUtils.checkNull(parent);

      this.parent = parent;
      this.clientActions = clientActions;
      this.preferences = preferences;
      this.model = model;
      this.isOffset = isOffset;

      this.buttonController = new AddEditGroupDialogButtonController(addButton, cancelButton);
      this.reportManager = reportManager;
   }

   public SpawnAddEditGroupDialogAction(Dialog parent,
                                        ClientActions clientActions,
                                        ClientPreferences preferences,
                                        CollationGroupTableModel model,
                                        SortableTable table,
                                        boolean isOffset,
                                        CSPReportManager reportManager) {
      this(parent, clientActions, preferences, model, isOffset, reportManager);
      ValidationUtils.checkNull(table);
      this.table = table;
      // Replaces the Add controller created by the delegated constructor, so Done confirms. With a
      // table, the action edits the selected row's group.
      this.buttonController = new AddEditGroupDialogButtonController(doneButton, cancelButton);
   }

   @Override
   public void actionPerformed(ActionEvent ae) {
      // Returns without creating a dialog when the user lacks GROUP_MANAGEMENT.
      if (!clientActions.requireCapabilities(null, Capability.GROUP_MANAGEMENT)) {
         return;
      }

      // Sorts a copy so the manager's collection keeps its order. String.compareTo is
      // case-sensitive, so "Zeta" sorts before "alpha".
      final List<CustomReport> reportList = new ArrayList<>(reportManager.getCustomReports());
      Collections.sort(reportList, new Comparator<CustomReport>() {
         @Override
         public int compare(CustomReport r1, CustomReport r2) {
            return r1.getName().compareTo(r2.getName());
         }
      });

      final List<CollationGroup> groups = reportManager.getReportSchedule().getCollationGroups();
      final AddEditCollationGroupDialog dialog = AddEditCollationGroupDialog.createDialog(parent, reportList, groups, buttonController, preferences);

      SDFGUIHelper.centerWindowOnParent(dialog);

      if (isOffset) {
         Point currentLocation = dialog.getLocation();
         dialog.setLocation((int) currentLocation.getX() + 200, (int) currentLocation.getY() + 100);
      }

      if (table != null) {
         // Maps the selected view row to the model row, since the table may be sorted. A negative
         // result means there is no row to edit: the dialog already built is disposed and nothing
         // is shown.
         int rowIndex = table.getActualRowAt(table.getSelectedRow());
         if (rowIndex < 0) {
            dialog.dispose();
            return;
         }
         // The selected row's group replaces any group set earlier, so each run edits the current
         // selection.
         groupToEdit = model.getGroupForRow(rowIndex);
      }

      if ((selectedReports != null) && (selectedReports.size() > 0)) {
         dialog.populateMembers(selectedReports);
      }

      if (groupToEdit != null) {
         dialog.setTitle("Edit Group");
         dialog.populateFields(groupToEdit);
      }

      // Each group the dialog returns is marked modified and put into the model under its name, so
      // an existing group with that name is replaced. The table is refreshed after each put.
      addButton.setAction(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            List<CollationGroup> dataList = dialog.getDataList();
            for (CollationGroup data : dataList) {
               data.setModified(true);
               model.addGroup(data);
               model.fireTableDataChanged();
            }
            dialog.setVisible(false);
            dialog.dispose();
         }
      });
      addButton.setText("Add");

      doneButton.setAction(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            // The edited group is removed by its name before the dialog's groups are added, so a
            // renamed group does not leave its old row behind.
            groupToEdit.setModified(true);
            model.removeGroup(groupToEdit.getGroupName());
            List<CollationGroup> dataList = dialog.getDataList();
            for (CollationGroup data : dataList) {
               data.setModified(true);
               model.addGroup(data);
               model.fireTableDataChanged();
            }
            dialog.setVisible(false);
            dialog.dispose();
         }
      });

      doneButton.setText("Done");

      CancelAction cancelAction = new CancelAction(dialog);
      cancelButton.setAction(cancelAction);
      cancelButton.setText("Cancel");

      // Runs after the fields and button actions are set, so it sees the prefilled values before
      // the dialog appears.
      dialog.validateDialog();
      dialog.setVisible(true);
   }
}
