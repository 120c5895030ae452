/*
 * Shows editable group builders as table rows with three columns: a modified flag, the name and
 * the member count. Rows follow groupIdList, a copy of the map's keys in LinkedHashMap insertion
 * order, which turns a row index into a group id for lookup in the map. The map passed in is kept
 * rather than copied, and getGroups returns that same instance.
 */
package com.melritix.lanet.client.ui.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class GroupTableModel extends AbstractTableModel {

  private static final String[] COLUMN_NAMES = {" ", "Name", "Size"};

  public static final int EDITED_COLUMN = 0;
  public static final int NAME_COLUMN = 1;
  public static final int SIZE_COLUMN = 2;

  private final Map<GroupIdentifier, Group2.Builder> editableGroupsMap;
  /**
   * A snapshot of the map's keys; addGroup replaces it and removeGroup edits it, and it must stay
   * in step with the map for getValueAt to resolve rows.
   */
  private volatile List<GroupIdentifier> groupIdList;

  public GroupTableModel(LinkedHashMap<GroupIdentifier, Group2.Builder> editableGroupsMap) {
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
    // Counts the map rather than groupIdList, so the two must hold the same ids.
    return editableGroupsMap.size();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    GroupIdentifier groupId = groupIdList.get(rowIndex);
    Group2.Builder editableGroup = editableGroupsMap.get(groupId);

    switch (columnIndex) {
      case EDITED_COLUMN:
        return editableGroup.isModified();
      case NAME_COLUMN:
        return editableGroup.getName();
      case SIZE_COLUMN:
        return editableGroup.getMembers().size();
      default:
        throw new IllegalArgumentException("cannot retrieve object for unsupported column index");
    }
  }

  /**
   * A row out of range throws from List.get; null is returned only for a null id entry.
   */
  public Group2.Builder getGroupForRow(int rowIndex) {
    GroupIdentifier groupId = groupIdList.get(rowIndex);

    if (groupId != null) {
      return editableGroupsMap.get(groupId);
    }

    return null;
  }

  public void addGroup(Group2.Builder editableGroup) {
    editableGroupsMap.put(editableGroup.getId(), editableGroup);
    // Rebuilding the list puts a new id at the end and keeps the old position for an existing id;
    // no table event is fired here.
    groupIdList = new ArrayList<>(editableGroupsMap.keySet());
  }

  public void removeGroup(GroupIdentifier groupId) {
    // The index is taken before removal because the list shifts afterwards and the event needs the
    // old row.
    int index = groupIdList.indexOf(groupId);

    groupIdList.remove(groupId);
    editableGroupsMap.remove(groupId);

    fireTableRowsDeleted(index, index);
  }

  public Map<GroupIdentifier, Group2.Builder> getGroups() {
    return this.editableGroupsMap;
  }

  public boolean hasGroup(GroupIdentifier groupId) {
    return editableGroupsMap.containsKey(groupId);
  }

  /**
   * Replaces the builder stored under its id; groupIdList and row order are unchanged, and no
   * event is fired.
   */
  public void updateGroup(Group2.Builder updatedGroup) {
    editableGroupsMap.put(updatedGroup.getId(), updatedGroup);
  }
}
