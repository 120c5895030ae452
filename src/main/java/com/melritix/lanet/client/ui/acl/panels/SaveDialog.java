/*
 * A Swing dialog that lets the user pick ACLs from a device's configuration and write the chosen
 * ones to a .acl file. The left list is filled once from the editor's config model. The right list
 * holds the ACLs picked for saving. Items move between the two lists through the >> button, a
 * double-click, the Remove button or a popup menu. Each list shows a SortableListModel view over a
 * DefaultListModel, so row indexes from the view are mapped back to the model before items are
 * read. Saving looks up each picked ACL's current commands, passes them to StoreAcl, and then
 * hides the dialog.
 */
package com.melritix.lanet.client.ui.acl.panels;

import com.jidesoft.list.SortableListModel;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.acl.util.StoreAcl;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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

/**
 * Dialog with two lists: ACLs on the device, and ACLs to save. Every move removes the Acl from one
 * backing model and adds it to the other, so each ACL sits in only one list.
 */
public class SaveDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The file filter and file view are kept in fields and handed to a new file chooser on each
     * save.
     */
    private AclFileFilter aclFilter = new AclFileFilter();
    private AclFileView aclView = new AclFileView();
    /**
     * Items are always added to and removed from the DefaultListModel; the SortableListModel
     * wrapping it is what the JList displays, and it is re-sorted after each move.
     */
    private DefaultListModel routerModel = new DefaultListModel();
    private SortableListModel routerSortedModel = new SortableListModel(routerModel);
    private DefaultListModel fileModel = new DefaultListModel();
    private SortableListModel fileSortedModel = new SortableListModel(fileModel);
    private final DeviceInfo deviceInfo;
    private final ConfigEditor editor;
    private final ClientPreferences preferences;
    /**
     * One contents dialog is shared by the View Contents entries of both popup menus and refilled
     * each time it is opened.
     */
    private ContentsDialog contentsDialog = new ContentsDialog(this);
    private JButton cancelButton;
    private JList fileList;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JButton removeButton;
    private JButton rightArrowButton;
    private JList routerList;
    private JLabel routernameLabel;
    private JButton saveToFileButton;

    /**
     * initComponents must run first because it creates the lists; the sorted models are set before
     * initRouterList fills the backing model, so the list shows the ACLs as they are added.
     */
    public SaveDialog(JDialog owner, String title, DeviceInfo deviceInfo, ConfigEditor editor, ClientPreferences preferences) {
        super(owner, title);
        this.deviceInfo = deviceInfo;
        this.editor = editor;
        this.preferences = preferences;

        initComponents();
        routerList.setModel(routerSortedModel);
        fileList.setModel(fileSortedModel);

        // Replaces the "N/A" placeholder that initComponents set.
        routernameLabel.setText(deviceInfo.getHostName());

        // Both lists use a renderer that shows the ACL id instead of the object's toString.
        routerList.setCellRenderer(new MyCellRenderer());
        fileList.setCellRenderer(new MyCellRenderer());

        initRouterList();
    }

    private void initComponents() {

        jLabel1 = new JLabel();
        routernameLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        routerList = new JList();
        rightArrowButton = new JButton();

        saveToFileButton = new JButton();
        cancelButton = new JButton();
        jScrollPane2 = new JScrollPane();
        fileList = new JList();
        removeButton = new JButton();

        // The dialog is not resizable because the layout below gives the lists fixed sizes.
        setResizable(false);

        jLabel1.setText("Device");

        routernameLabel.setText("N/A");

        routerList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                routerListMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(routerList);

        rightArrowButton.setText(">>");
        // The >>, Save and Remove buttons start disabled; the click handlers enable them once
        // there is something to move or save.
        rightArrowButton.setEnabled(false);
        rightArrowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rightArrowButtonActionPerformed(evt);
            }
        });

        saveToFileButton.setText("Save to File");
        saveToFileButton.setEnabled(false);
        saveToFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveToFileButtonActionPerformed(evt);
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
        removeButton.setEnabled(false);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        // In these GroupLayout calls, -2 is GroupLayout.PREFERRED_SIZE, -1 is DEFAULT_SIZE and
        // 32767 is Short.MAX_VALUE, so each list is held at its given width and the trailing gap
        // can grow.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(routernameLabel, -2, 267, -2))
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(removeButton)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(saveToFileButton)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(cancelButton))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jScrollPane1, -2, 336, -2)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(rightArrowButton)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(jScrollPane2, -2, 331, -2)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))))

                                .addContainerGap(-1, 32767)
                        ));
        // In the vertical layout the >> button sits in its own group after a fixed 171-pixel gap,
        // roughly half the 321-pixel list height, so it appears beside the middle of the lists.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(jLabel1)
                                                                        .addComponent(routernameLabel))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jScrollPane1, -2, 321, -2))
                                                        .addComponent(jScrollPane2, -2, 321, -2))

                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(cancelButton)
                                                        .addComponent(saveToFileButton)
                                                        .addComponent(removeButton))
                                        )
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(171, 171, 171)
                                                .addComponent(rightArrowButton)
                                        ))
                                .addContainerGap(-1, 32767)
                        ));

    }

    /**
     * Moves every selected file-list ACL back to the device list. removeElement matches by
     * equality, so selected values can be used directly without mapping indexes. The device list
     * is sorted once, after the loop.
     */
    private void removeButtonActionPerformed(ActionEvent evt)
    {
        List<Object> aclList = fileList.getSelectedValuesList();
        if (!aclList.isEmpty()) {
            for (Object aclListItem : aclList) {
                Acl lineItem = (Acl) aclListItem;
                fileModel.removeElement(lineItem);
                routerModel.addElement(lineItem);
            }
            routerSortedModel.sort();
        }

        // Runs even when nothing was selected, so the buttons are also disabled if the file list
        // is already empty.
        checkRemoveButtonStatus();

    }

    /**
     * Only disables buttons, and only when the file list is empty. Enabling them is left to the
     * click handlers.
     */
    private void checkRemoveButtonStatus() {
        if (fileModel.size() == 0) {
            removeButton.setEnabled(false);
            saveToFileButton.setEnabled(false);
        }
    }

    /**
     * Only one list keeps a selection at a time, so clicking here clears the device list and
     * disables >>. JList.locationToIndex returns the nearest row, and -1 only when the list is
     * empty, so a click below the last row still enables Remove.
     */
    private void fileListMouseClicked(MouseEvent evt)
    {
        //this part handles point mouse click
        routerList.clearSelection();
        rightArrowButton.setEnabled(false);
        int index = fileList.locationToIndex(evt.getPoint());
        if (index > -1) {
            removeButton.setEnabled(true);
        } else {
            removeButton.setEnabled(false);
        }

        //this part handles right click
        if (SwingUtilities.isRightMouseButton(evt) && (index > -1)) {
            // A JList does not select on right-click, so the row under the pointer is selected
            // before the popup opens.
            fileList.setSelectedIndex(index);

            // Maps the row in the sorted view to its position in the backing model. For example,
            // if backing item 3 sorts to the top, row 0 becomes index 3.
            final Acl acl = (Acl) fileModel.get(fileSortedModel.getActualIndexAt(index));
            // The id is captured here because the menu actions run later, after the list may have
            // changed.
            final String aclId = acl.getId();

            // create a custom popup menu
            JPopupMenu popup = new JPopupMenu();
            javax.swing.JMenuItem menuItem = new javax.swing.JMenuItem("View Contents");

            // define popup menu click actions
            menuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The contents are read from the editor's config model when the menu item is
                    // clicked, not from the list's Acl. If the config no longer has that id, an
                    // empty command list is passed instead.
                    contentsDialog.setAclLabel(aclId);
                    ConfigModel configModel = editor.getConfigModel();
                    Acl acl = configModel.getAcl(aclId);
                    List<AclCommand> aclCommands = new ArrayList<AclCommand>();
                    if (configModel.hasAcl(aclId)) {
                        aclCommands = configModel.getAclCommands(aclId);
                    }
                    contentsDialog.setTextArea(AclUtility.getConcatenatedCommandString(aclCommands, acl, true));
                    // pack sizes the dialog to the new text before it is centred on this dialog.
                    contentsDialog.pack();
                    contentsDialog.setLocationRelativeTo(SaveDialog.this);
                    contentsDialog.setVisible(true);
                }
            });

            // add the popup menu items to the popup menu
            popup.add(menuItem);

            JMenuItem removeItem = new JMenuItem("Remove Selected Item");
            removeItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Removes the Acl captured when the popup opened, not whatever is selected
                    // now.
                    fileModel.removeElement(acl);
                    routerModel.addElement(acl);
                    routerSortedModel.sort();
                    // Remove is disabled because its selection is gone; checkRemoveButtonStatus
                    // then also disables Save if this was the last item.
                    removeButton.setEnabled(false);
                    checkRemoveButtonStatus();
                }
            });
            popup.add(removeItem);

            // trigger the popup menu and show it on the corresponding widget
            popup.show(fileList, evt.getX(), evt.getY());
        }
    }

    /**
     * getRoot returns the nearest enclosing window, here this dialog, so the dialog is hidden
     * rather than disposed, and both lists keep their contents.
     */
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        SwingUtilities.getRoot(this).setVisible(false);
    }

    /**
     * Writes the file list's ACLs to a file chosen by the user. If the list is empty, it shows a
     * prompt instead. Any exception is logged and reported, and the dialog stays open.
     */
    private void saveToFileButtonActionPerformed(ActionEvent evt)
    {
        try {
            if (fileModel.size() > 0) {
                // An anonymous chooser subclass fixes the title to "Save ACL" and gives the
                // chooser window a 550 by 420 size, centred on its parent.
                final JFileChooser chooser = new JFileChooser() {
                    //override title
                    @Override
                    public String getDialogTitle() {
                        return "Save ACL";
                    }

                    //override size
                    @Override
                    protected JDialog createDialog(Component parent) throws HeadlessException {
                        JDialog dialog = super.createDialog(parent);
                        dialog.setSize(new Dimension(550, 420));
                        SDFGUIHelper.centerWindowOnParent(dialog);
                        return dialog;
                    }
                };

                // The chooser starts in the stored ACL directory preference. A different folder
                // picked by the user becomes the new stored default.
                File aclDir = preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_ACL.name());
                chooser.setCurrentDirectory(aclDir);
                chooser.setFileFilter(aclFilter);
                chooser.setFileView(aclView);
                int returnVal = chooser.showSaveDialog(SaveDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    if ((file != null) && !aclDir.equals(file.getParentFile())) {
                        preferences.putDirectoryPreference(DefaultDirectory.DIR_NAME_ACL.name(), file.getParentFile());
                    }

                    // check if they put the .acl extension in the file name
                    String fileName = file.getName();
                    // Appends ".acl" unless the name already ends with it, in any letter case. For
                    // example, "rules" becomes "rules.acl", "RULES.ACL" is kept, and the
                    // three-character "a.b" becomes "a.b.acl".
                    if (fileName.length() < 4 || !fileName.substring(fileName.length() - 4).equalsIgnoreCase(".acl")) {
                        file = new File(file.getParent(), fileName + ".acl");
                    }

                    List<AclModel> aclsToWrite = new ArrayList<AclModel>();

                    // Walks the backing model, so ACLs are written in the order they were added,
                    // not in sorted order. An ACL whose id is no longer in the current config
                    // model is left out of the file.
                    for (int i = 0; i < fileModel.size(); i++) {
                        Acl acl = (Acl) fileModel.get(i);
                        String aclId = acl.getId();

                        ConfigModel configModel = editor.getConfigModel();
                        if (configModel.hasAcl(aclId)) {

                            AclModel model = new AclModel(acl, configModel.getAclCommands(aclId));
                            aclsToWrite.add(model);
                        }
                    }
                    // The dialog is hidden only after the write returns; a failure jumps to the
                    // catch block and leaves it open.
                    StoreAcl.storeAclProperties(aclsToWrite, file);
                    SwingUtilities.getRoot(this).setVisible(false);
                } //end of file chosen by user
            } else {
                JOptionPane.showMessageDialog(SaveDialog.this,
                        "Please add an ACL before performing this function.");
            }
        } catch (Exception ex) {
            // The full stack trace goes to the log, while the user sees only the exception's
            // string form.
            LOGGER.error("", ex);
            JOptionPane.showMessageDialog(SaveDialog.this,
                    "Error Saving file to XML: " + ex);
        }
    }

    /**
     * Moves the selected device ACLs to the file list and re-sorts it once after the loop. With no
     * selection, it shows a prompt and moves nothing.
     */
    private void rightArrowButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Remove is disabled first, so the check at the end enables Save whenever the file list is
        // not empty.
        removeButton.setEnabled(false);
        List<Object> aclList = routerList.getSelectedValuesList();
        if (!aclList.isEmpty()) {
            for (Object aclListItem : aclList) {
                Acl acl = (Acl) aclListItem;
                fileModel.addElement(acl);
                routerModel.removeElement(acl);
            }
            fileSortedModel.sort();
        } else {
            JOptionPane.showMessageDialog(SaveDialog.this,
                    "Please select an ACL to move.");
        }

        if ((fileModel.size() > 0) && !removeButton.isEnabled()) {
            saveToFileButton.setEnabled(true);
        }
    }

    /**
     * Mirrors the file-list handler. It clears the other list's selection and enables >> only when
     * a row is selected and the click landed on the list's nearest row.
     */
    private void routerListMouseClicked(java.awt.event.MouseEvent evt)
    {
        fileList.clearSelection();
        removeButton.setEnabled(false);
        int index = routerList.locationToIndex(evt.getPoint());
        Object selectedValue = routerList.getSelectedValue();
        if ((index > -1) && (selectedValue != null)) {
            rightArrowButton.setEnabled(true);
        } else {
            rightArrowButton.setEnabled(false);
        }

        // A double-click moves the ACL under the pointer to the file list. Save can be enabled
        // directly here because the file list now holds at least that item.
        if (evt.getClickCount() == 2) {
            index = routerList.locationToIndex(evt.getPoint());
            if (index > -1) {
                // The row index is mapped through the sorted view to the backing model before the
                // item is read, as in the file list.
                Acl item = (Acl) routerModel.get(routerSortedModel.getActualIndexAt(index));
                fileModel.addElement(item);
                routerModel.removeElement(item);
                fileSortedModel.sort();

                saveToFileButton.setEnabled(true);
            }
        }

        //this part handles right click
        if (SwingUtilities.isRightMouseButton(evt)) {
            // A right-click selects the row, enables >> and opens a popup with only View Contents.
            // Moving is left to >> or a double-click.
            index = routerList.locationToIndex(evt.getPoint());
            if (index > -1) {
                routerList.setSelectedIndex(index);
                rightArrowButton.setEnabled(true);
                final Acl acl = (Acl) routerModel.get(routerSortedModel.getActualIndexAt(index));
                final String aclId = acl.getId();

                // create a custom popup menu
                JPopupMenu popup = new JPopupMenu();
                javax.swing.JMenuItem menuItem = new javax.swing.JMenuItem("View Contents");

                // define popup menu items actions
                menuItem.addActionListener(
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                contentsDialog.setAclLabel(aclId);
                                ConfigModel configModel = editor.getConfigModel();
                                Acl acl = configModel.getAcl(aclId);
                                List<AclCommand> aclCommands = new ArrayList<AclCommand>();
                                if (configModel.hasAcl(aclId)) {
                                    aclCommands = configModel.getAclCommands(aclId);
                                }
                                contentsDialog.setTextArea(AclUtility.getConcatenatedCommandString(aclCommands, acl, true));
                                // Unlike the file-list popup, this one positions the dialog before
                                // pack. The position is therefore based on the dialog's size from
                                // its previous showing.
                                contentsDialog.setLocationRelativeTo(SaveDialog.this);
                                contentsDialog.pack();
                                contentsDialog.setVisible(true);
                            }
                        });

                // add the popup menu items to the popup menu
                popup.add(menuItem);

                // trigger the popup menu and show it on the corresponding widget
                popup.show(routerList, evt.getX(), evt.getY());
            }
        }
    }


    /**
     * Called once, from the constructor. It adds the ACLs in the config model's order; the device
     * list is first sorted when an item is moved back to it.
     */
    private void initRouterList() {
        for (Acl acl : editor.getConfigModel().getAcls()) {
            routerModel.addElement(acl);
        }
    }

    /**
     * Every value given to this renderer must be an Acl, because it is cast without a check; the
     * label text is set to the ACL id.
     */
    static class MyCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Acl acl = (Acl) value;
            label.setText(acl.getId());
            return label;
        }
    }

}
