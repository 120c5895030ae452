/*
 * Shows a collapsible tag editor for one entity: an optional free-text field with auto-completion,
 * and a checkbox table that lists every string-type tag with how many entities carry it. The tag
 * list is kept in the inherited allTags list, which initializeComponents fills and sorts and
 * loadTaggingInformation empties and refills in place, and the table model reads that list live.
 * Pressing Enter in the field, or leaving it, calls the inherited
 * updateUserDefinedEntityProperties, which compares getNewTags with getExistingTags. Ticking a
 * checkbox, the popup delete and the remove-unused button each submit their own change operations
 * directly. The text field, popup and button are created only when the user's role can manage
 * tagging.
 */
package com.melritix.lanet.client.ui.tagging;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.AutoCompletion;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.OverlayTextField;
import com.jidesoft.swing.StyledLabelBuilder;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.TagChangeOpType;
import com.melritix.lanet.commons.core.tagging.TagPropertyChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Panel to allow editing of the tags associated with a specific entity.
 * 
 */
public class StringTagPanel extends TaggingComponent {

    /**
     * None of these fields has an initializer, so the values assigned by createTaggingPane during
     * the superclass constructor are not overwritten when this class's own field initialization
     * runs afterwards. The text field stays null when canManageTagging is false.
     */
    private JTextField tagTextField;

    private QuickTableFilterField tagFilterField;
    private TagListTableModel tagListTableModel;
    private SortableTable tagListTable;
    private JButton clearUnusedTagButton;

    public StringTagPanel(ClientServices services) {
        super(services);
    }

    public StringTagPanel(ClientServices services, EntityId entityId) {
        super(services, entityId);
    }

    /**
     * Runs from the superclass constructor before this class's constructor body, so it may rely
     * only on inherited state already set there: services, capabilities and entityId. The list is
     * filled before createTaggingPane because the auto-completion and the table model are built
     * over it.
     */
    @Override
    protected void initializeComponents() {
        // Initially we load the tag list with all the string tags
        allTags = new ArrayList<>();
        allTags.addAll(userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.STR));
        Collections.sort(this.allTags);

        // add panes to the main panel
        add(createTaggingPane(), "flexible");
    }

    /**
     * Reload the tag list and update any tag displays that are part of this view
     */
    @Override
    public void loadTaggingInformation() {
        // Raised first so that setValueAt and updateUserDefinedEntityProperties ignore events
        // fired while the view is cleared and refilled; both exit paths, including the null-entity
        // return, reset it.
        isLoading = true;
        clearTaggingInformation();

        // With no entity the table is still redrawn by clearTaggingInformation, but the tag list
        // keeps its previous contents.
        if (entityId == null) {
            isLoading = false;
            return;
        }

        // Clear out all tags and add them back again
        allTags.clear();
        // The same list object is emptied and refilled rather than replaced, so the table model,
        // which reads allTags on every call, sees the current tags.
        allTags.addAll(userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.STR));
        Collections.sort(allTags);

        // Column 0 and the counts depend on the entity and on the stored properties, not only on
        // the list, so the whole table is redrawn.
        tagListTableModel.fireTableDataChanged();

        isLoading = false;
    }

    /**
     * Clear out all the tagging UI information
     */
    @Override
    public void clearTaggingInformation() {
        // The text field exists only for users who can manage tagging.
        if (canManageTagging) {
            tagTextField.setText("");
        }

        tagListTableModel.fireTableDataChanged();
    }

    @Override
    public Set<EntityTag> getNewTags() {
        // Both inputs go into one set, so a tag that is typed in the field and also ticked in the
        // table is counted once.
        Set<EntityTag> tags = new HashSet<>();

        // read tag from text field
        if (!tagTextField.getText().trim().isEmpty()) {
            tags.addAll(parseTagsFromString(tagTextField.getText()));
        }

        // read tag from tag list
        for (int i = 0; i < tagListTableModel.getRowCount(); i++) {
            // Column 0 comes from Set.contains, so this value is a boxed primitive and never null
            // when unboxed.
            Boolean selected = (Boolean) tagListTableModel.getValueAt(i, 0);
            if (selected) {
                EntityTag tag = (EntityTag) tagListTableModel.getValueAt(i, 1);
                tags.add(tag);
            }
        }
        return tags;
    }

    // parse tag from the tag text field
    private Set<EntityTag> parseTagsFromString(String tagString) {
        // Splits on commas, trims each piece and drops empty ones. For "WAN, Site:North, red" the
        // set gets the WAN tag plus a string tag "WAN", a site tag "North" plus a string tag
        // "Site:North", and a string tag "red". Every non-empty piece is also added as a string
        // tag, whatever else it matches.
        Set<EntityTag> tags = new HashSet<>();

        if (!tagString.isEmpty()) {
            String[] segments = tagString.split(",");
            for (String segment : segments) {
                segment = segment.trim();
                if (!segment.isEmpty()) {
                    if (segment.equals("WAN")) {
                        tags.add(EntityTag.getWanInstance());
                    } else if (segment.startsWith("Site:") && segment.length() > 5) {
                        tags.add(EntityTag.newSiteInstance(segment.replace("Site:", "")));
                    }
                    tags.add(EntityTag.newStringInstance(segment));
                }
            }
        }

        return tags;
    }

    @Override
    public Set<EntityTag> getExistingTags() {
        // Returns only the current entity's string-type tags, which the superclass uses as the
        // baseline when it compares them with getNewTags.
        Set<EntityTag> str = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.STR);
        return str;
    }

    @Override
    protected List<UserDefinedEntityPropertyChangeOp> getMoreChangeOps() {
        // String tags need no operations beyond the add and remove sets built by the superclass.
        return Collections.emptyList();
    }

    /**
     * create the tagging pane the allows the user to enter tags. Please note that the UI will load up existing tags for
     * the selection and make them selectable.
     */
    private CollapsiblePane createTaggingPane() {
        JPanel panel = new JPanel();
        // Vertical box with 5-pixel gaps: the text field on top, the table stretching in the
        // middle, and the button at the bottom.
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));

        if (canManageTagging) {
            tagTextField = new OverlayTextField();
            // Wraps the field so that a grey hint label can be drawn over it while it is
            // unfocused.
            final DefaultOverlayable overlayTextField = new DefaultOverlayable(tagTextField);

            // Allow auto completion of tags
            final AutoCompletion ac = new AutoCompletion(tagTextField, allTags);
            // Non-strict modes let the user type tags that are not yet in allTags.
            ac.setStrict(false);
            ac.setStrictCompletion(false);

            tagTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    // All three key events are filtered so that disallowed characters never reach
                    // the field.
                    if (!isLegalKeyEventInTagTextField(e)) {
                        e.consume();
                    }
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    if (!isLegalKeyEventInTagTextField(e)) {
                        e.consume();
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    // Enter is not in the accepted set, so it is consumed on press and type and
                    // the commit happens here on release; without an entity there is nothing to
                    // write to.
                    if (e.getKeyChar() == '\n') {
                        if (entityId == null) {
                            return;
                        }

                        updateUserDefinedEntityProperties();
                    } else {
                        if (!isLegalKeyEventInTagTextField(e)) {
                            e.consume();
                        }
                    }
                }
            });

            tagTextField.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    // The hint is hidden while the field has focus and shown again after focus
                    // leaves, whatever the field contains.
                    overlayTextField.setOverlayVisible(false);
                }

                @Override
                public void focusLost(FocusEvent e) {
                    // Treat focus lost just like entering the text
                    updateUserDefinedEntityProperties();
                    overlayTextField.setOverlayVisible(true);
                }
            });
            overlayTextField.addOverlayComponent(StyledLabelBuilder.createStyledLabel("{Enter tag here then press ENTER to add:f:gray}"));
            panel.add(overlayTextField);
        }

        // The filter field searches only column 1, the tag, and the table shows the filter's
        // display model, so view row indexes must be converted before they are used to read
        // tagListTableModel.
        tagListTableModel = new TagListTableModel();// Creates a table model that includes all tags

        // Add this model with a quick filter so we can show only applicable tags
        tagFilterField = new QuickTableFilterField(tagListTableModel, new int[] { 1 });
        // Set the table model to a sortable table model to allow column sorting
        tagListTable = new SortableTable(tagFilterField.getDisplayTableModel());
        tagListTable.setShowGrid(false);
        tagListTable.setRowHeight(14);

        // Column indexes match TagListTableModel: 0 is the checkbox, 1 the tag and 2 the usage
        // count.
        TableColumn checkBoxColumn = tagListTable.getColumnModel().getColumn(0);
        checkBoxColumn.setPreferredWidth(15);
        checkBoxColumn.setCellRenderer(new BooleanCheckBoxCellRenderer());
        checkBoxColumn.setCellEditor(new BooleanCheckBoxCellEditor());

        TableColumn nameColumn = tagListTable.getColumnModel().getColumn(1);
        nameColumn.setPreferredWidth(100);

        TableColumn occuranceColumn = tagListTable.getColumnModel().getColumn(2);
        occuranceColumn.setPreferredWidth(25);

        tagListTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {

                // The row under the pointer is selected first so that a right-click acts on that
                // row; a release outside any row clears the selection and returns.
                int r = tagListTable.rowAtPoint(e.getPoint());
                if (r >= 0 && r < tagListTable.getRowCount()) {
                    tagListTable.setRowSelectionInterval(r, r);
                } else {
                    tagListTable.clearSelection();
                }

                int rowindex = tagListTable.getSelectedRow();
                if (rowindex < 0) {
                    return;
                }

                // The popup trigger is tested on release, and the menu also requires the tagging
                // capability.
                if (canManageTagging && e.isPopupTrigger() && e.getComponent() instanceof JTable) {
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(new JMenuItem(new AbstractAction("Delete tag") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

                            // r is a row of the sorted and filtered view. It is converted to a
                            // row of the underlying tag list model before the tag is read.
                            final int sortedRow = TableModelWrapperUtils.getActualRowAt(tagListTable.getModel(), r);
                            final EntityTag toDelete = (EntityTag) tagListTableModel.getValueAt(sortedRow, 1);
                            // Find all entity ids that are associated with the tag

                            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(toDelete);
                            // One -1 operation untags each entity that carries the tag, then the
                            // DELETE for the tag itself is appended, and all of them go in one
                            // performChanges call; for example, a tag on three devices yields four
                            // operations.
                            for (EntityId id : entityIdsForTag) {
                                UserDefinedEntityPropertyChangeOp changeOp = new EntityTagChangeOp(id, toDelete, -1);
                                changeOps.add(changeOp);
                            }
                            UserDefinedEntityPropertyChangeOp changeOp = new TagPropertyChangeOp(toDelete, TagChangeOpType.DELETE, null);
                            changeOps.add(changeOp);
                            try {
                                userDefinedEntityProperties.performChanges(changeOps);
                            } catch (InvalidChangeException ice) {
                                throw new RuntimeException("unexpected exception", ice);// The delete operation is internal and not
                                                                                      // under user control so this is really an
                                                                                      // unexpected error.
                            }
                        }
                    }));
                    // Shown at the pointer position on the table.
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        panel.add(new JScrollPane(tagListTable), JideBoxLayout.VARY);

        if (canManageTagging) {
            clearUnusedTagButton = new JButton("Remove unused tags");
            clearUnusedTagButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Names DELETE_UNUSED with the STR type and no specific tag, so the removal is
                    // scoped to string tags.
                    UserDefinedEntityPropertyChangeOp changeOp = new TagPropertyChangeOp(null, TagChangeOpType.DELETE_UNUSED,
                            EntityTag.EntityTagType.STR);
                    try {
                        userDefinedEntityProperties.performChanges(Arrays.asList(changeOp));
                    } catch (InvalidChangeException ice) {
                        throw new RuntimeException("unexpected exception", ice);// The delete operation is internal and not
                                                                              // under user control so this is really an
                                                                              // unexpected error.
                    }
                }
            });
            panel.add(clearUnusedTagButton);
        }
        CollapsiblePane taggingPane = new CollapsiblePane("Tags");
        taggingPane.setForeground(Color.black);
        taggingPane.setContentPane(panel);
        return taggingPane;
    }

    /**
     * Accepts letters, digits, '-', '_', ':' and space, plus backspace, delete and CHAR_UNDEFINED,
     * which pressed and released events carry for keys that have no character. Everything else,
     * including commas and Enter, is rejected.
     */
    private boolean isLegalKeyEventInTagTextField(KeyEvent ke) {
        char ch = ke.getKeyChar();

        if (ch == KeyEvent.CHAR_UNDEFINED || ch == '\b' || ch == KeyEvent.VK_DELETE) {
            return true;
        }
        if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == ':' || ch == ' ') {
            return true;
        } else {
            return false;
        }
    }


    /*
     * A Table model that is a list of tags, their use (count of entities)
     */
    private class TagListTableModel extends AbstractTableModel {

        /**
         * The header of column 0 is a check mark, and the length of this array fixes the column
         * count at three.
         */
        private final String[] COLUMN_NAMES = { "\u2713", "Tag", "Used" };

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;// for 3 columns.
        }

        @Override
        public int getRowCount() {
            // One row for each entry of the shared allTags list, in its sorted order.
            return allTags.size();
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // The Boolean class gives column 0 its checkbox behaviour and the Integer class lets
            // the count sort numerically; any other index falls back to the default.
            switch (column) {
            case 0:
                return Boolean.class;
            case 1:
                return EntityTag.class;
            case 2:
                return Integer.class;
            }
            return super.getColumnClass(column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the checkbox is editable, and only for users with the tagging capability.
            return canManageTagging && column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Values are computed on every call by querying the store, with nothing cached per
            // row. Column 0 is true when the current entity already has the tag, and column 2 is
            // the number of entities using it, or 0 when the lookup returns null.
            EntityTag tag = allTags.get(row);
            Set<EntityTag> entityTags = userDefinedEntityProperties.getTagsForEntityId(entityId, false);
            Set<EntityId> taggedIds = userDefinedEntityProperties.getEntityIdsForTag(tag, false);

            switch (column) {
            case 0:
                return entityTags.contains(tag);
            case 1:
                return tag;
            case 2:
                return taggedIds == null ? 0 : taggedIds.size();
            }
            return "";
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // Note - in this table, column 0 is the only column that is editable. So changing other columns is in fact a
                // bug
                EntityTag tag = (EntityTag) getValueAt(row, 1); // Reverse engineer the tag that was changed. Column 1
                                                                // contains EntityTag
                Boolean add = (Boolean) value; // Column 0 contains boolean (TRUE to add tag, FALSE to remove tag)

                // Ticking builds a +1 operation for this entity and unticking builds a -1. It is
                // submitted at once unless a reload is running, and a rejected change is shown in
                // a dialog rather than thrown.
                UserDefinedEntityPropertyChangeOp changeOp = new EntityTagChangeOp(entityId, tag, add ? +1 : -1);
                if (!isLoading) {
                    try {
                        userDefinedEntityProperties.performChanges(Arrays.asList(changeOp));
                    } catch (InvalidChangeException e) {
                        JOptionPane.showMessageDialog(StringTagPanel.this, "Some tagging changes might not been applied: " + e.getMessage(), "Invalid Change", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }
}
