/*
 * Provides a Swing table model listing collation groups in three columns: the modified flag, the
 * name and the report count. Rows come from groupIdList, a list of group names kept in step with
 * the backing map. That map is the caller's LinkedHashMap, used directly rather than copied, so
 * row order follows its insertion order. addGroup rebuilds the list but fires no event, so callers
 * must fire fireTableDataChanged; removeGroup fires the row deletion itself.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class CollationGroupTableModel extends AbstractTableModel {

   private static final String[] COLUMN_NAMES = {" ", "Name", "Size"};
   public static final int EDITED_COLUMN = 0;
   public static final int NAME_COLUMN = 1;
   public static final int SIZE_COLUMN = 2;

   /**
    * Keyed by group name and shared with the constructor's caller, so changes through getGroups or
    * updateGroup are seen on both sides.
    */
   private final Map<String, CollationGroup> editableGroupsMap;
   /**
    * addGroup replaces this whole list; volatile makes the new reference visible to other threads.
    */
   private volatile List<String> groupIdList;

   public CollationGroupTableModel(LinkedHashMap<String, CollationGroup> editableGroupsMap) {
      ValidationUtils.checkNull(editableGroupsMap, "editableGroupsMap is null");
      this.editableGroupsMap = editableGroupsMap;
      this.groupIdList = new ArrayList<>(this.editableGroupsMap.keySet());
   }

   @Override
   public String getColumnName(int column) {
      return COLUMN_NAMES[column];
   }

   @Override
   public int getColumnCount() {
      return COLUMN_NAMES.length;
   }

   @Override
   public int getRowCount() {
      return groupIdList.size();
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      // rowIndex must be between 0 and getRowCount() - 1, or the list lookup throws.
      String groupId = groupIdList.get(rowIndex);
      CollationGroup editableGroup = editableGroupsMap.get(groupId);
      switch (columnIndex) {
      case EDITED_COLUMN:
         return editableGroup.isModified();
      case NAME_COLUMN:
         return editableGroup.getGroupName();
      case SIZE_COLUMN:
         return editableGroup.getReports().size();
      default:
         throw new IllegalArgumentException("cannot retrieve object for unsupported column index");
      }
   }

   public CollationGroup getGroupForRow(int rowIndex) {
      String groupId = groupIdList.get(rowIndex);
      return groupId != null ? editableGroupsMap.get(groupId) : null;
   }

   public void addGroup(CollationGroup editableGroup) {
      // Re-putting an existing name keeps that group's position in the LinkedHashMap, while a new
      // name is added at the end.
      editableGroupsMap.put(editableGroup.getGroupName(), editableGroup);
      groupIdList = new ArrayList<>(editableGroupsMap.keySet());
   }

   public void removeGroup(String toRemoveGroupId) {
      // The index is read before removal, so the event reports the row the group held.
      int index = groupIdList.indexOf(toRemoveGroupId);
      groupIdList.remove(toRemoveGroupId);
      editableGroupsMap.remove(toRemoveGroupId);
      fireTableRowsDeleted(index, index);
   }

   public Map<String, CollationGroup> getGroups() {
      return editableGroupsMap;
   }

   public boolean hasGroup(String groupId) {
      return editableGroupsMap.containsKey(groupId);
   }

   /**
    * Changes only the map. Rows come from groupIdList, so a group under a name not already listed
    * stays hidden until addGroup rebuilds the list.
    */
   public void updateGroup(CollationGroup updatedGroup) {
      editableGroupsMap.put(updatedGroup.getGroupName(), updatedGroup);
   }

}
