/*
 * Lets the user stage ACLs read from a file onto a device's configuration and then send them to
 * the device. The left list holds pairs of an ACL and a flag: false for an ACL already in the
 * editor's configuration, true for one staged from the file. The right list holds the file's ACLs
 * that are not staged. Staging a file ACL (by double-click or the arrow button) takes it off the
 * right list and replaces any left entry with the same id. Unstaging reverses that and restores
 * the device's own ACL. Saving applies every staged ACL to the editor as change operations, then
 * pushes the configuration.
 */
package com.melritix.lanet.client.ui.acl.panels;

import com.jidesoft.list.SortableListModel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.acl.UiHelper;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadDialog extends JDialog {

  private final DeviceInfo deviceInfo;
  private final ConfigEditor editor;
  /**
   * Backs the device list; every element is a Pair of an Acl and a Boolean, true when the ACL is
   * staged from the file and false when it is the device's current one.
   */
  private DefaultListModel routerModel = new DefaultListModel();
  /**
   * Backs the file list; its elements are Acl keys of fileContents that are not currently staged.
   */
  private DefaultListModel fileModel = new DefaultListModel();
  /**
   * The JLists show these sorted wrappers, so a view index taken from a list must go through
   * getActualIndexAt before it can index the underlying DefaultListModel.
   */
  private SortableListModel routerSortModel = new SortableListModel(routerModel);
  private SortableListModel fileSortModel = new SortableListModel(fileModel);
  /**
   * Maps each ACL read from the file to its parsed model. The Acl objects held in the lists are
   * its keys, so looking up those objects gives the commands to view or save.
   */
  private final Map<Acl, AclModel> fileContents;
  private final ClientServices services;
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * One contents dialog is reused for every View Contents request from either list.
   */
  private ContentsDialog contentsDialog = new ContentsDialog(this);

  /**
   * initComponents must run first because it creates the widgets the following lines configure,
   * and the models are attached before initList fills them. Save stays disabled until something is
   * staged, and Remove stays disabled until a staged entry is selected.
   */
  public LoadDialog(ClientServices services, JDialog owner, String title, String fileName, Map<Acl, AclModel> fileContents,
                    DeviceInfo deviceInfo, ConfigEditor editor) {
    super(owner, title);
    this.services = services;
    this.deviceInfo = deviceInfo;
    this.editor = editor;
    this.fileContents = fileContents;
    initComponents();
    routernameLabel.setText(deviceInfo.getHostName());
    filenameLabel.setText(fileName);
    routerList.setModel(routerSortModel);
    fileList.setModel(fileSortModel);

    removeButton.setEnabled(false);

    routerList.setCellRenderer(new RouterListRenderer());
    fileList.setCellRenderer(new FileListRenderer());
    saveToRouterButton.setEnabled(false);
    initList();

  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    jLabel1 = new JLabel();
    routernameLabel = new JLabel();
    jScrollPane1 = new JScrollPane();
    routerList = new JList<>();
    leftArrowButton = new JButton();
    jLabel3 = new JLabel();
    filenameLabel = new JLabel();
    saveToRouterButton = new JButton();
    cancelButton = new JButton();
    jScrollPane2 = new JScrollPane();
    fileList = new JList<>();
    removeButton = new JButton();

    setResizable(false);

    jLabel1.setText("Device");

    routernameLabel.setText("N/A");

    routerList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        routerListMouseClicked(evt);
      }
    });
    jScrollPane1.setViewportView(routerList);

    leftArrowButton.setText("<<");
    leftArrowButton.setEnabled(false);
    leftArrowButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        leftArrowButtonActionPerformed(evt);
      }
    });

    jLabel3.setText("File");

    filenameLabel.setText("N/A");

    saveToRouterButton.setText("Save to Device");
    saveToRouterButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saveToRouterButtonActionPerformed(evt);
      }
    });

    cancelButton.setText("Close");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    fileList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        fileListMouseClicked(evt);
      }
    });
    jScrollPane2.setViewportView(fileList);

    removeButton.setText("Remove");
    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        removeButtonActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                      .addComponent(jLabel1)
                                      .addGap(19, 19, 19)
                                      .addComponent(routernameLabel, GroupLayout.PREFERRED_SIZE, 266, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                      .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 336, GroupLayout.PREFERRED_SIZE)
                                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                      .addComponent(leftArrowButton)))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                      .addComponent(jLabel3)
                                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                      .addComponent(filenameLabel, GroupLayout.PREFERRED_SIZE, 297, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                      .addGroup(layout.createSequentialGroup()
                                                .addComponent(removeButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(saveToRouterButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(cancelButton))
                                      .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 331, GroupLayout.PREFERRED_SIZE)))
                  .addContainerGap())
        );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                      .addGap(14, 14, 14)
                                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabel1)
                                                .addComponent(jLabel3)
                                                .addComponent(routernameLabel)
                                                .addComponent(filenameLabel))
                                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(layout.createSequentialGroup()
                                                          .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)
                                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                    .addComponent(cancelButton)
                                                                    .addComponent(saveToRouterButton)
                                                                    .addComponent(removeButton)))))
                            .addGroup(layout.createSequentialGroup()
                                      .addGap(190, 190, 190)
                                      .addComponent(leftArrowButton)))
                  .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
  }// </editor-fold>

  /**
   * Unstages each selected entry whose flag is true; device entries in the selection are skipped.
   * Each unstaged ACL goes back to the file list so it can be staged again.
   */
  private void removeButtonActionPerformed(ActionEvent evt) {
    List aclList = routerList.getSelectedValuesList();
    if (!aclList.isEmpty()) {
      for (Object o : aclList) {
        Pair<Acl, Boolean> entry = (Pair<Acl, Boolean>) o;
        if (!entry.getSecond()) {
          continue;
        }
        routerModel.removeElement(entry);
        // A staged entry is replaced by the device's own ACL for that id, if the device has one.
        Acl deviceAcl = findDeviceAcl(entry.getFirst().getId());
        if (deviceAcl != null) {
          routerModel.addElement(new ImmutablePair(deviceAcl, false));
        }
        fileModel.addElement(entry.getFirst());
      }
      // Both lists are re-sorted once after the whole batch rather than after each moved entry.
      routerSortModel.sort();
      fileSortModel.sort();
      routerList.clearSelection();
      removeButton.setEnabled(false);
    }
    checkChanges();
  }

  // list listeners
  private void fileListMouseClicked(MouseEvent evt) {
    routerList.clearSelection();
    removeButton.setEnabled(false);
    // JList returns the nearest cell even for a click below the last row, and -1 only when the
    // list is empty, so any click on a non-empty list enables the arrow.
    final int index = fileList.locationToIndex(evt.getPoint());
    if (index > -1) {
      leftArrowButton.setEnabled(true);
    } else {
      leftArrowButton.setEnabled(false);
    }
    // A double-click stages the clicked ACL at once, with the same effect as selecting it and
    // pressing the arrow.
    if ((evt.getClickCount() == 2) && (index > -1)) {

      // The click index is in sorted-view order; getActualIndexAt maps it to the matching position
      // in fileModel.
      final Acl acl = (Acl) fileModel.get(fileSortModel.getActualIndexAt(index));
      addAcl(acl);
      checkChanges();
    }
    // Right-click selects the clicked row first, so the arrow button acts on the same ACL the
    // popup refers to.
    if (SwingUtilities.isRightMouseButton(evt) && (index > -1)) {
      fileList.setSelectedIndex(index);
      leftArrowButton.setEnabled(true);
      final Acl acl = (Acl) fileModel.get(fileSortModel.getActualIndexAt(index));
      final String aclId = acl.getId();

      JPopupMenu popup = new JPopupMenu();
      JMenuItem menuItem = new JMenuItem("View Contents");
      popup.add(menuItem);
      menuItem.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent evt) {
          contentsDialog.setAclLabel(aclId);
          // The text comes from the file's parsed commands, not from the device configuration.
          contentsDialog.setTextArea(AclUtility.getConcatenatedCommandString(fileContents.get(acl).getCommands(), acl, true));
          contentsDialog.pack();
          contentsDialog.setLocationRelativeTo(LoadDialog.this);
          contentsDialog.setVisible(true);

        }
      });

      popup.show(fileList, evt.getX(), evt.getY());
    }
  }

  private void cancelButtonActionPerformed(ActionEvent evt) {
    // The root of this dialog is the dialog itself, so Close hides it without applying anything
    // that was staged.
    SwingUtilities.getRoot(this).setVisible(false);
  }

  /**
   * Applies each staged ACL to the editor, then sends the configuration to the device and hides
   * the dialog on success. Device entries (flag false) are left untouched. On failure the dialog
   * stays open with a message, and the finally block restores the cursor in every case.
   */
  private void saveToRouterButtonActionPerformed(ActionEvent evt) {
    try {
      ChangeOpFactory opFactory = ChangeOpFactory.getInstance();
      this.setCursor(UiHelper.getHourglassCursor());
      for (int i = 0; i < routerModel.size(); i++) {
        // Walks the entries in sorted order: each sorted index is mapped back to routerModel, and
        // the loop bound is routerModel's size.
        Pair<Acl, Boolean> item = (Pair<Acl, Boolean>) routerModel.get(routerSortModel.getActualIndexAt(i));
        if (item.getSecond()) {
          Acl acl = item.getFirst();
          String id = acl.getId();
          // Service ACLs bound to this id are read before the old ACL is removed, so they can be
          // added again after the new ACL and its commands.
          List<ServiceAcl> serviceAcls = editor.getConfigModel().getServiceAclsForAcl(id);
          // For an id the device already has (drawn red), the existing ACL is removed first and
          // the file's ACL is then added in its place.
          if (editor.getConfigModel().hasAcl(id)) {
            editor.performChange(opFactory.makeRemoveAclOp(id));
          }
          // The ACL itself is added first; its commands follow in the order the file model lists
          // them.
          editor.performChange(opFactory.makeAddAclOp(acl));
          AclModel model = fileContents.get(acl);
          // A rule is added only when every object group it references exists in the
          // configuration. Remarks are always added. Any other command type is not carried over.
          for (AclCommand command : model.getCommands()) {
            if (command instanceof AclRule) {
              AclRule aclRule = (AclRule) command;
              if (validateObjectGroups(aclRule, editor)) {
                editor.performChange(opFactory.makeAddAclCommandOp(acl, aclRule));
              }
            } else if (command instanceof AclRemark) {
              editor.performChange(opFactory.makeAddAclCommandOp(acl, command));
            }
          }
          for (ServiceAcl serviceAcl : serviceAcls) {
            editor.performChange(opFactory.makeAddServiceAclOp(serviceAcl));
          }
        }
      }
      // Every change above was applied only to the editor; this call is what sends the edited
      // configuration to the device.
      AclUtility.saveToRouter(services, this, deviceInfo, editor, LOGGER);
      SwingUtilities.getRoot(this).setVisible(false);
    } catch (ConnectionUnconfiguredException cue) {
      JOptionPane.showMessageDialog(UiUtils.getParentWindow(this), cue.getMessage());
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, "Error saving changes to the Device.");
      LOGGER.warn("Error loading acls to router", ex);
    } finally {
      this.setCursor(UiHelper.getNormalCursor());
    }
  }

  /**
   * A rule passes when each object group it references is present in the editor's configuration:
   * its service group among the SERVICE groups, and its source and destination groups among the
   * NETWORK groups. A null reference means the rule uses no group in that slot, so that slot is
   * not checked. Example: a rule with source group X and no service group passes only if X is in
   * the NETWORK list.
   */
  private boolean validateObjectGroups(AclRule rule, ConfigEditor editor) {
    List<ObjectGroup> serviceOg = editor.getConfigModel().getObjectGroups(ObjectGroup.Type.SERVICE);
    List<ObjectGroup> networkOg = editor.getConfigModel().getObjectGroups(ObjectGroup.Type.NETWORK);

    if (rule.getServiceGroupObject() != null) {
      if (!serviceOg.contains(rule.getServiceGroupObject())) {
        return false;
      }
    }
    if ((rule.getSourceGroupObject() != null && !networkOg.contains(rule.getSourceGroupObject()))
        || (rule.getDestGroupObject() != null && !networkOg.contains(rule.getDestGroupObject()))) {
      return false;
    }
    return true;
  }

  /**
   * Stages one file ACL. The first device-list entry with the same id, staged or not, is removed,
   * and a staged pair for the file's ACL is added, so staging replaces an entry for that id rather
   * than duplicating it. Example: with device entry (101,false), staging the file's 101 leaves
   * (101,true), drawn red because the device still has 101.
   */
  private void addAcl(Acl acl) {
    boolean aclExists = false;

    for (int i = 0; i < routerModel.getSize(); i++) {
      Pair<Acl, Boolean> pair = (Pair<Acl, Boolean>) routerModel.get(i);
      if (pair.getFirst().getId().equals(acl.getId())) {
        aclExists = true;
        routerModel.remove(i);
        break;
      }
    }
    routerModel.addElement(new ImmutablePair(acl, true));
    routerSortModel.sort();
    // Taking the Acl off the file list keeps it from being staged twice.
    fileModel.removeElement(acl);
    fileSortModel.sort();
  }

  /**
   * Stages every ACL selected in the file list. With nothing selected, a prompt is shown instead.
   */
  private void leftArrowButtonActionPerformed(ActionEvent evt) {
    List aclList = fileList.getSelectedValuesList();
    if (!aclList.isEmpty()) {
      for (Object o : aclList) {
        addAcl((Acl) o);
      }
      checkChanges();
    } else {
      JOptionPane.showMessageDialog(this, "Please select an ACL to move.");
    }

  }

  /**
   * Any click here clears the file selection and disables the arrow, so the arrow never acts on an
   * old file selection. Right-click opens a popup for the clicked row; left-click enables Remove
   * only for a staged entry.
   */
  private void routerListMouseClicked(MouseEvent evt) {

    fileList.clearSelection();
    leftArrowButton.setEnabled(false);

    if (SwingUtilities.isRightMouseButton(evt)) {
      final int index = routerList.locationToIndex(evt.getPoint());
      if (index > -1) {
        routerList.setSelectedIndex(index);

        // Same view-to-model index mapping as in the file list.
        final Pair<Acl, Boolean> item = (Pair<Acl, Boolean>) routerModel.get(routerSortModel.getActualIndexAt(index));

        String aclId = item.getFirst().getId();
        JPopupMenu popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("View Contents");
        JMenuItem removeItem = new JMenuItem("Remove selected");
        popup.add(menuItem);

        // Only staged entries can be unstaged, so the remove item appears only for them.
        if (item.getSecond()) {
          popup.add(removeItem);
        }
        menuItem.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent evt) {

            // existing
            if (!item.getSecond()) {
              String aclId = item.getFirst().getId();
              ConfigModel configModel = editor.getConfigModel();
              // Device entries read their commands from the editor's configuration, and the text
              // is set only while the configuration still has this id.
              if (configModel.hasAcl(aclId)) {
                final AclModel aclModel = new AclModel(item.getFirst(), configModel.getAclCommands(aclId));
                contentsDialog.setTextArea(AclUtility.getConcatenatedCommandString(aclModel.getCommands(), aclModel.getAcl(), true));
              }
            } else {
              // Staged entries show the file's commands for that ACL.
              final Acl acl = item.getFirst();
              contentsDialog.setTextArea(AclUtility.getConcatenatedCommandString(fileContents.get(acl).getCommands(), acl, true));
            }
            contentsDialog.setAclLabel(aclId);
            contentsDialog.pack();
            contentsDialog.setLocationRelativeTo(LoadDialog.this);
            contentsDialog.setVisible(true);
          }
        });
        removeItem.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent evt) {
            // The menu item is added only for staged entries. The device's own ACL for that id, if
            // any, is listed again.
            routerModel.removeElement(item);
            Acl deviceAcl = findDeviceAcl(item.getFirst().getId());
            if (deviceAcl != null) {
              routerModel.addElement(new ImmutablePair(deviceAcl, false));
            }
            fileModel.addElement(item.getFirst());
            routerSortModel.sort();
            fileSortModel.sort();
            routerList.clearSelection();
            removeButton.setEnabled(false);
            checkChanges();
          }
        });

        popup.show(routerList, evt.getX(), evt.getY());
      }
    } else if (SwingUtilities.isLeftMouseButton(evt)) {

      final int index = routerList.locationToIndex(evt.getPoint());
      if (index > -1) {
        // Unlike the right-click path, this reads through the list's own sorted model, so the view
        // index is used directly.
        Pair<Acl, Boolean> item = (Pair<Acl, Boolean>) routerList.getModel().getElementAt(index);

        removeButton.setEnabled(item.getSecond());

      }

    }
  }

  /**
   * Colors staged entries red when the device already has that id, meaning saving will replace it,
   * and blue when the id is new. Device entries keep the default color. Each row shows only the
   * ACL id.
   */
  private class RouterListRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {

      JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
          index, isSelected, cellHasFocus);

      Pair<Acl, Boolean> item = (Pair<Acl, Boolean>) value;

      if (item.getSecond()) { //new
        // The check reads the live configuration each time a row is painted, so the color follows
        // changes to it.
        if (editor.getConfigModel().hasAcl(item.getFirst().getId())) {
          label.setForeground(Color.RED);
        } else {
          label.setForeground(Color.BLUE);
        }
      }
      label.setText(item.getFirst().getId());
      return label;
    }
  }

  /**
   * Shows each file ACL by its id, always in blue.
   */
  private class FileListRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {

      JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
          index, isSelected, cellHasFocus);

      Acl acl = (Acl) value;

      label.setForeground(Color.BLUE);
      label.setText(acl.getId());
      return label;
    }
  }

  /**
   * Fills both models from the file contents and the editor's configuration. No entry starts out
   * staged, so Save stays disabled.
   */
  private void initList() {
    for (Acl acl : fileContents.keySet()) {
      fileModel.addElement(acl);
    }

    for (Acl acl : editor.getConfigModel().getAcls()) {
      routerModel.addElement(new ImmutablePair(acl, false));
    }

  }

  /**
   * Returns the device's ACL for the id, or null when the configuration has none. It is used to
   * restore a device entry when a staged one is removed.
   */
  private Acl findDeviceAcl(String id) {
    ConfigModel configModel = editor.getConfigModel();
    return configModel.hasAcl(id) ? configModel.getAcl(id) : null;
  }

  /**
   * Enables Save exactly when at least one staged entry is in the device list, returning at the
   * first one found.
   */
  private void checkChanges() {

    for (int i = 0; i < routerModel.size(); i++) {
      final Pair<Acl, Boolean> item = (Pair<Acl, Boolean>) routerModel.get(i);

      if (item.getSecond()) {
        saveToRouterButton.setEnabled(true);
        return;
      }
    }
    saveToRouterButton.setEnabled(false);
  }
  // Variables declaration
  private JButton cancelButton;
  /**
   * Shows Acl objects through fileSortModel.
   */
  private JList fileList;
  private JLabel filenameLabel;
  private JLabel jLabel1;
  private JLabel jLabel3;
  private JScrollPane jScrollPane1;
  private JScrollPane jScrollPane2;
  private JButton leftArrowButton;
  private JButton removeButton;
  /**
   * Shows Pair entries through routerSortModel.
   */
  private JList routerList;
  private JLabel routernameLabel;
  private JButton saveToRouterButton;
  // End of variables declaration
}
