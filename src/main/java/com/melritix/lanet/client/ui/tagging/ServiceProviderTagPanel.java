/*
 * A Swing panel that shows and edits two tags of an interface entity: its service-provider name
 * and its WAN type (standard, XCON or none). initializeComponents loads the known service-provider
 * tags and builds the collapsible pane, and loadTaggingInformation fills the widgets from the
 * entity's stored tags while isLoading is set, so the listeners do not write anything back. When
 * canManageTagging holds, editable combo boxes call updateUserDefinedEntityProperties on edits,
 * selection changes, focus loss and WAN-type changes. Otherwise read-only text fields are shown
 * instead. getNewTags reports the tags chosen in the widgets and getExistingTags reports the
 * stored ones.
 */
package com.melritix.lanet.client.ui.tagging;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.AutoCompletion;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.TagChangeOpType;
import com.melritix.lanet.commons.core.tagging.TagPropertyChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.wan.WanType;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceProviderTagPanel extends TaggingComponent {

    private static final Logger LOGGER = LogManager.getLogger();

    private JComboBox<String> wanTypeComboBox;
    private JComboBox<String> spComboBox;
    private JTextField spField;
    private JTextField wanTypeField;
    private JButton clearUnusedTagButton;

    /**
     * Set by processKeyEntry for every key except Escape and reset after each combo action event.
     * It lets the action listener ignore selection changes caused by typing and autocompletion.
     */
    private boolean isKeyEntry = false;
    /**
     * True only while the last key pressed or released in the editor was Enter, so a typed value
     * is committed even though isKeyEntry is also true.
     */
    private boolean isEntKey = false;

    public ServiceProviderTagPanel(ClientServices services) {
        super(services);
    }

    public ServiceProviderTagPanel(ClientServices services, EntityId entityId) {
        super(services, entityId);
    }

    @Override
    protected void initializeComponents() {
        // allTags must be filled before createTaggingPane runs, because that method fills
        // spComboBox from it.
        allTags = new ArrayList<>();
        allTags.addAll(userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER));
        Collections.sort(allTags);
        add(createTaggingPane(), "fix");
    }

    /**
     * Reloads the stored tags on each call, so names added elsewhere appear. The blank first item
     * at index 0 means no provider; clearTaggingInformation and getCurrentSpTag rely on it being
     * there.
     */
    private void populateSpComboBox() {
        allTags.clear();
        allTags.addAll(userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER));
        Collections.sort(allTags);
        spComboBox.removeAllItems();
        spComboBox.addItem("");
        for (EntityTag sp : allTags) {
            spComboBox.addItem(sp.getName());
        }
    }

    private void populateWanTypeComboBox() {
        wanTypeComboBox.removeAllItems();
        for (WanType wanType : WanType.values()) {
            wanTypeComboBox.addItem(wanType.getDisplayName());
        }
    }

    @Override
    public void loadTaggingInformation() {
        // Set first because every setSelectedItem below fires an action event, and the listeners
        // skip updates only while isLoading is true.
        isLoading = true;

        clearTaggingInformation();

        // With no entity the widgets stay cleared and no tags are read.
        if (entityId == null) {
            isLoading = false;
            return;
        }

        if (entityId instanceof InterfaceEntityId) {

            //Populate Combo Box
            populateSpComboBox();
            populateWanTypeComboBox();

            Set<EntityTag> wanTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.WAN);
            Set<EntityTag> xConTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.XCON);

            // A WAN tag wins over an XCON tag: if the entity has both, the widgets show the
            // standard WAN type.
            if (!wanTags.isEmpty()) {
                wanTypeComboBox.setSelectedItem(WanType.STANDARD.getDisplayName());
                wanTypeField.setText(WanType.STANDARD.getDisplayName());
            } else if (!xConTags.isEmpty()) {
                wanTypeComboBox.setSelectedItem(WanType.XCON.getDisplayName());
                wanTypeField.setText(WanType.XCON.getDisplayName());
            } else {
                wanTypeComboBox.setSelectedItem(WanType.NONE.getDisplayName());
                wanTypeField.setText(WanType.NONE.getDisplayName());
            }

            Set<EntityTag> spTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.SERVICE_PROVIDER);

            // Only one service-provider tag is shown. If the set holds several, the set's
            // iteration order decides which one.
            if (!spTags.isEmpty()) {
                EntityTag spTag = spTags.iterator().next();
                spComboBox.setSelectedItem(spTag.getName());
                spField.setText(spTag.getName());
            }
        }

        isLoading = false;
    }

    @Override
    public void clearTaggingInformation() {
        // Depends on the blank item at index 0 added in createTaggingPane. This method does not
        // set isLoading itself; loadTaggingInformation and the Escape path set it before calling.
        spComboBox.setSelectedIndex(0);
        spField.setText("");
        wanTypeComboBox.setSelectedItem(WanType.NONE.getDisplayName());
        wanTypeField.setText(WanType.NONE.getDisplayName());
    }

    @Override
    public List<UserDefinedEntityPropertyChangeOp> getMoreChangeOps() {
        return Collections.emptyList();
    }

    /**
     * Trims the text and returns null for blank input, which callers treat as no provider. For
     * example, "  X " gives a tag named "X", and "   " gives null.
     */
    private EntityTag parsesptagFromString(String tagString) {
        tagString = tagString.trim();
        if (!tagString.isEmpty()) {
            return EntityTag.newServiceProviderInstance(tagString);
        }
        return null;
    }

    private CollapsiblePane createTaggingPane() {

        wanTypeComboBox = new JComboBox<>();
        for (WanType wanType : WanType.values()) {
            wanTypeComboBox.addItem(wanType.getDisplayName());
        }
        wanTypeField = new JTextField();
        wanTypeField.setEditable(false);
        spComboBox = new JComboBox<>();
        spComboBox.addItem("");
        for (EntityTag sp : allTags) {
            spComboBox.addItem(sp.getName());
        }
        spField = new JTextField();
        spField.setEditable(false);

        // The editing listeners are attached only for users who may manage tagging. Without them,
        // the combos are neither editable nor shown.
        if (canManageTagging) {
            AutoCompletion ac = new AutoCompletion(spComboBox);
            // Non-strict completion lets the user type a provider name that is not in the list,
            // which then becomes a new tag.
            ac.setStrict(false);
            ac.setStrictCompletion(false);
            spComboBox.setEditable(true);

            // Records the key on both press and release, so the flags reflect the latest key when
            // the combo fires its action event.
            spComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    processKeyEntry(e);
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    processKeyEntry(e);
                }
            });

            // "comboBoxEdited" (editor commit) always updates. "comboBoxChanged" updates only for
            // mouse selection or Enter. For example, typing a letter that autocompletes to a
            // listed name fires comboBoxChanged with isKeyEntry true and is skipped, while
            // pressing Enter then sets isEntKey and updates. The flags are cleared after every
            // event, even while loading.
            spComboBox.addActionListener(e -> {
                if (!isLoading) {
                    if ("comboBoxEdited".equals(e.getActionCommand())) {
                        updateUserDefinedEntityProperties();
                    } else if ("comboBoxChanged".equals(e.getActionCommand())) {
                        if (!isKeyEntry || isEntKey) {
                            updateUserDefinedEntityProperties();
                        }
                    }
                }
                isKeyEntry = false;
                isEntKey = false;
            });

            // Losing focus commits the typed text even if Enter was never pressed.
            spComboBox.getEditor().getEditorComponent().addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    updateUserDefinedEntityProperties();
                }
            });

            wanTypeComboBox.addActionListener(e -> {
                if (!isLoading) {
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                        updateUserDefinedEntityProperties();
                    }
                }
            });

        }

        CollapsiblePane pane = new CollapsiblePane("Service Provider");
        pane.setForeground(Color.black);
        JPanel panel = new JPanel();
        // Rows are stacked with a gap of 4. In each row, "fix" keeps the label at its preferred
        // size and "vary" gives the extra width to the field.
        panel.setLayout(new JideBoxLayout(panel, 1, 4));
        // Users who cannot manage tagging see plain non-editable text fields instead of the combo
        // boxes.
        JComponent spComponent = canManageTagging ? spComboBox : spField;
        JComponent wanTypeComponent = canManageTagging ? wanTypeComboBox : wanTypeField;
        JPanel wanTypePanel = new JPanel();
        wanTypePanel.setLayout(new JideBoxLayout(wanTypePanel, 0, 5));
        wanTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JLabel wanTypeLabel = new JLabel("WAN Type");
        wanTypePanel.add(wanTypeLabel, "fix");
        wanTypePanel.add(wanTypeComponent, "vary");
        panel.add(wanTypePanel);
        JPanel namePanel = new JPanel();
        namePanel.setLayout(new JideBoxLayout(namePanel, 0, 5));
        namePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JLabel spLabel = new JLabel("Name");
        namePanel.add(spLabel, "fix");
        namePanel.add(spComponent, "vary");
        panel.add(namePanel);
        clearUnusedTagButton = new JButton("Remove unused service providers");

        if (canManageTagging) {
            clearUnusedTagButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A delete-unused change for service-provider tags, built with no entity id.
                    // Any InvalidChangeException is rethrown unchecked from the button handler.
                    UserDefinedEntityPropertyChangeOp changeOp = new TagPropertyChangeOp(null, TagChangeOpType.DELETE_UNUSED, EntityTag.EntityTagType.SERVICE_PROVIDER);
                    try {
                        userDefinedEntityProperties.performChanges(Arrays.asList(changeOp));
                    } catch (InvalidChangeException ice) {
                        throw new RuntimeException("unexpected exception", ice);
                    }
                }
            });
            panel.add(clearUnusedTagButton, "fix");
        }
        pane.setContentPane(panel);
        return pane;
    }

    private void processKeyEntry(KeyEvent e) {
        // Escape clears both flags. Enter sets both, and any other key sets only isKeyEntry.
        isKeyEntry = e.getKeyCode() != KeyEvent.VK_ESCAPE;
        isEntKey = e.getKeyCode() == KeyEvent.VK_ENTER;
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // Escape discards typed text by reloading the stored tags. isLoading is held true
            // across the reload so its combo changes do not write back. The flags are then cleared
            // so the next action event is not treated as typing.
            isLoading = true;
            loadTaggingInformation();
            isKeyEntry = false;
            isEntKey = false;
            isLoading = false;
        }
    }

    private EntityTag getCurrentSpTag() {
        EntityTag spTag = null;
        // Index above 0 means a listed name was chosen. Index 0 (blank) or -1 (typed text not in
        // the list) falls through to the editor text. For example, typing "abc" gives index -1, so
        // the tag is built from "abc".
        if (spComboBox.getSelectedIndex() > 0) {
            spTag = parsesptagFromString((String) spComboBox.getSelectedItem());
        } else if (!spComboBox.getEditor().getItem().toString().isEmpty()) {
            spTag = parsesptagFromString(spComboBox.getEditor().getItem().toString());
        }
        return spTag;
    }

    @Override
    public Set<EntityTag> getNewTags() {
        // The result has at most two tags: the provider and a WAN or XCON tag. A blank provider
        // and WAN type NONE add nothing, which gives an empty set.
        EntityTag spTag = getCurrentSpTag();
        Set<EntityTag> newTags = new HashSet<>();
        if (spTag != null) {
            newTags.add(spTag);
        }

        EntityTag entityTag = getWanTypeEntityTagFromCombo();
        if (entityTag != null) {
            newTags.add(entityTag);
        }

        return newTags;
    }

    private EntityTag getWanTypeEntityTagFromCombo() {
        String wanTypeDisplayName = (String) wanTypeComboBox.getSelectedItem();
        // NONE, and any display name other than STANDARD or XCON, maps to null, meaning no
        // WAN-type tag.
        if (wanTypeDisplayName.equals(WanType.STANDARD.getDisplayName())) {
            return EntityTag.getWanInstance();
        } else if (wanTypeDisplayName.equals(WanType.XCON.getDisplayName())) {
            return EntityTag.getXConInstance();
        } else {
            return null;
        }
    }

    @Override
    public Set<EntityTag> getExistingTags() {
        // The WAN and XCON tags are added into the set returned for service-provider tags, so one
        // set holds all three kinds, matching what getNewTags can produce.
        Set<EntityTag> existingTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
        existingTags.addAll(userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.WAN));
        existingTags.addAll(userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.XCON));
        return existingTags;
    }
}
