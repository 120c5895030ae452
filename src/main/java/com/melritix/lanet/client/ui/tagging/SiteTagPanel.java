/*
 * Shows and edits the site assigned to a device or group entity: a combo box holds the site name,
 * a text area holds the site's IP mappings, and a checkbox marks it as a data center.
 * loadTaggingInformation fills the widgets from userDefinedEntityProperties with isLoading raised
 * so listeners that check it ignore those writes. User edits reach
 * updateUserDefinedEntityProperties through key, focus, action and item listeners. getNewTags,
 * getExistingTags and getMoreChangeOps turn the widget state back into tags and change ops.
 * initializeComponents must run first, because every other method uses the widgets that
 * createSitePane builds.
 */
package com.melritix.lanet.client.ui.tagging;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.AutoCompletion;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.SiteTagDefinitionChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteTagPanel extends TaggingComponent {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Index 0 is the empty entry in every fill, so an index above 0 means an existing site was
     * picked.
     */
    private JComboBox<String> siteComboBox;
    /**
     * Read-only copy of the site name, laid out in place of the combo box when canManageTagging is
     * false.
     */
    private JTextField siteField;
    private JTextArea ipTextArea;
    private String ipTextAreaString;

    private JCheckBox dataCenterCheckbox;

    /**
     * Set by processKeyEntry and cleared after each combo action event; while it is true without
     * isEntKey, comboBoxChanged events from typing do not commit anything.
     */
    private boolean isKeyEntry = false;
    private boolean isEntKey = false;
    /**
     * Stays true while getNewTags resets an invalid name, so a nested call caused by that reset
     * opens no second dialog.
     */
    private boolean showingInvalidDialog = false;

    public SiteTagPanel(ClientServices services) {
        super(services);
    }

    public SiteTagPanel(ClientServices services, EntityId entityId) {
        super(services, entityId);
    }

    @Override
    protected void initializeComponents() {
        // allTags has to be filled before createSitePane, which copies its names into the combo
        // box.
        allTags = new ArrayList<>();
        allTags.addAll(userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE));
        Collections.sort(allTags);
        add(createSitePane(), "fix");
    }

    /**
     * Re-reads the sorted SITE tags so the list also shows sites created since the panel was
     * built; the leading empty item keeps index 0 meaning "no site".
     */
    private void populateSiteComboBox() {
        allTags.clear();
        allTags.addAll(userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE));
        Collections.sort(allTags);
        siteComboBox.removeAllItems();
        siteComboBox.addItem("");
        for (EntityTag site : allTags) {
            siteComboBox.addItem(site.getName());
        }
    }

    @Override
    public void loadTaggingInformation() {
        // All the events triggered in this method should be ignored. This method is responsible to load user input
        // not the other way around. When user changes input live event updating the state will be triggered.
        isLoading = true;

        // Runs even for a null entity, so the panel is left blank rather than still showing the
        // previous entity.
        clearTaggingInformation();

        if (entityId == null) {
            isLoading = false;
            return;
        }

        boolean cont = true;
        populateSiteComboBox();
        // Base enablement from the permissions; the branches below can disable widgets further.
        siteComboBox.setEditable(canManageSite);
        siteComboBox.setEnabled(canManageTagging);
        ipTextArea.setEnabled(canManageSite);
        dataCenterCheckbox.setEnabled(canManageSite);
        // A device that belongs to a group takes the group's site: it is shown and every control
        // is locked, and cont is cleared so the device's own site tags are skipped.
        if (entityId instanceof DeviceEntityId) {
            DeviceEntityId deviceEntityId = (DeviceEntityId) entityId;
            if (groupService.hasGroupWithMember(deviceEntityId.getDeviceSerial())) {
                GroupIdentifier groupId = groupService.getGroupIdWithMember(deviceEntityId.getDeviceSerial());
                if (groupId != null) {
                    GroupEntityId groupEntityId = new GroupEntityId(groupId);
                    Set<EntityTag> siteTags = userDefinedEntityProperties
                            .getTagsForEntityId(groupEntityId, EntityTag.EntityTagType.SITE);
                    if (!siteTags.isEmpty()) {
                        // Only the first site tag from the set is shown, so only one site per
                        // entity is displayed.
                        EntityTag site = siteTags.iterator().next();
                        siteComboBox.setSelectedItem(site.getName());
                        siteField.setText(site.getName());
                        siteComboBox.setEditable(false);
                        siteComboBox.setEnabled(false);
                        Set<IpAddressRange> ipRanges = userDefinedEntityProperties.getIpRangesForSite(site);
                        ipTextArea.setText(getStringRepresentationForEntityIdSet(ipRanges));
                        ipTextAreaString = ipTextArea.getText();
                        ipTextArea.setEnabled(false);
                        dataCenterCheckbox.setEnabled(false);
                        Set<EntityTag> dataCenterSites = userDefinedEntityProperties.getDataCenterSites();
                        dataCenterCheckbox.setSelected(dataCenterSites.contains(site));

                        cont = false;
                    }
                }
            }
        }

        // Reached for groups, for devices outside a group, and for devices whose group has no
        // site.
        if (cont) {
            Set<EntityTag> siteTags = userDefinedEntityProperties.getTagsForEntityId(entityId,
                    EntityTag.EntityTagType.SITE);
            if (!siteTags.isEmpty()) {
                EntityTag site = siteTags.iterator().next();
                siteComboBox.setSelectedItem(site.getName());
                siteField.setText(site.getName());
                Set<IpAddressRange> ipRanges = userDefinedEntityProperties.getIpRangesForSite(site);
                // getStringRepresentationForEntityIdSet also returns "" for null or empty, so this
                // check only avoids writing to the area.
                if (ipRanges != null && !ipRanges.isEmpty()) {
                    ipTextArea.setText(getStringRepresentationForEntityIdSet(ipRanges));
                }
                Set<EntityTag> dataCenterSites = userDefinedEntityProperties.getDataCenterSites();
                dataCenterCheckbox.setSelected(dataCenterSites.contains(site));
            } else {
                // With no site there is nothing to attach IP mappings or the data center flag to.
                ipTextArea.setEnabled(false);
                dataCenterCheckbox.setEnabled(false);
            }
        }

        isLoading = false;
    }

    @Override
    public void clearTaggingInformation() {
        // Selects the empty entry, which createSitePane and populateSiteComboBox always add first.
        siteComboBox.setSelectedIndex(0);
        siteField.setText("");
        ipTextArea.setText("");
        dataCenterCheckbox.setSelected(false);
    }

    @Override
    public List<UserDefinedEntityPropertyChangeOp> getMoreChangeOps() {
        List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
        boolean reloadIpRangeString = false;
        // Only make change on devices or groups.
        if ((entityId instanceof DeviceEntityId) || (entityId instanceof GroupEntityId)) {
            EntityTag siteTag = getCurrentSiteTag();
            if (siteTag != null) {
                // ip address ranges
                List<IpAddressRange> inputIpRanges = parseIpRangeFromString(ipTextArea.getText());
                Set<IpAddressRange> newIpRanges = inputIpRanges.stream().collect(Collectors.toSet());
                if (inputIpRanges.size() > newIpRanges.size()) {
                    reloadIpRangeString = true;
                }
                Set<IpAddressRange> existingIpRanges = userDefinedEntityProperties.getIpRangesForSite(siteTag);
                boolean isDataCenterSite = dataCenterCheckbox.isSelected();
                Set<EntityTag> existingDataCenterSites = userDefinedEntityProperties.getDataCenterSites();
                boolean ipRangesChanged = !CollectionUtils.setEquals(newIpRanges, existingIpRanges);
                // True only when the checkbox disagrees with the stored data center membership of
                // this site.
                boolean dcChanged = (isDataCenterSite && !existingDataCenterSites.contains(siteTag))
                        || (!isDataCenterSite && existingDataCenterSites.contains(siteTag));
                // null tells the change op to leave the data center flag as it is when only the IP
                // ranges changed.
                Boolean newIsDataCenter = dcChanged ? Boolean.valueOf(isDataCenterSite) : null;
                if (ipRangesChanged || dcChanged) {
                    // A single op carries both the full new range set and the optional flag, and
                    // it replaces the site's whole range set.
                    SiteTagDefinitionChangeOp changeOpUpdateSiteIp = new SiteTagDefinitionChangeOp(siteTag, newIpRanges,
                            newIsDataCenter);
                    changeOps.add(changeOpUpdateSiteIp);
                }
            }
        }

        // When the deduplicated set already matches the stored ranges, no op is made, so the text
        // is rewritten from storage to drop the duplicate lines.
        if (changeOps.isEmpty() && reloadIpRangeString) {
            // this is reached if there is a duplicate ip range input and there are no other changes
            loadSiteIpMappings();
        }
        return changeOps;
    }

    /**
     * Rewrites the IP area from the stored ranges of the site currently named in the combo box,
     * with isLoading raised so listeners that check it ignore the rewrite.
     */
    private void loadSiteIpMappings() {
        isLoading = true;
        // Cleared first so a new or range-less site shows an empty area instead of the previous
        // site's ranges.
        ipTextArea.setText("");
        EntityTag siteTag = getCurrentSiteTag();
        if (siteTag != null) {
            Set<IpAddressRange> ipRanges = userDefinedEntityProperties.getIpRangesForSite(siteTag);
            if (ipRanges != null && !ipRanges.isEmpty()) {
                ipTextArea.setText(getStringRepresentationForEntityIdSet(ipRanges));
            }
        }
        isLoading = false;
    }

    /**
     * Updates enablement and the checkbox for the site now named in the combo box; the IP area and
     * checkbox stay usable only when a site is named and canManageSite holds.
     */
    private void loadDataCenterSites() {
        isLoading = true;
        EntityTag siteTag = getCurrentSiteTag();
        ipTextArea.setEnabled(canManageSite && siteTag != null);
        dataCenterCheckbox.setEnabled(canManageSite && siteTag != null);
        if (siteTag != null) {
            Set<EntityTag> dataCenterSites = userDefinedEntityProperties.getDataCenterSites();
            // setSelected fires the checkbox ItemListener, which calls
            // updateUserDefinedEntityProperties without checking isLoading.
            dataCenterCheckbox.setSelected(dataCenterSites.contains(siteTag));
        }
        isLoading = false;
    }

    /**
     * Turns the IP text into ranges in input order, keeping duplicates so getMoreChangeOps can
     * detect them. Unusable tokens are logged and dropped, never thrown.
     */
    private List<IpAddressRange> parseIpRangeFromString(final String ipRangesString) {
        List<IpAddressRange> ipRangeIds = new ArrayList<>();
        String trimmedIpRangesString = ipRangesString.trim();
        if (!trimmedIpRangesString.isEmpty()) {
            final String candidateIpRangesString = trimmedIpRangesString.replaceAll(",", "\n").replaceAll(" ", "\n");
            final String[] valueStrings = candidateIpRangesString.split("\n");

            for (String valueString : valueStrings) {
                String trimValue = valueString.trim();
                if (!trimValue.isEmpty()) {
                    try {
                        // IPv4 is tried first; a ParseException falls through to IPv6, and only a
                        // token failing both is reported as invalid.
                        IpAddressRange range = IpUtils.parseIpv4AddressRangeStringToValue(trimValue);
                        // Hyphenated ranges are refused even when they parse, so only single
                        // addresses or CIDR blocks become site mappings.
                        if (trimValue.contains("-")) {
                            LOGGER.warn(trimValue
                                    + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                        } else {
                            ipRangeIds.add(range);
                        }
                    } catch (ParseException e) {
                        try {
                            IpAddressRange range = IpUtils.parseIpv6AddressRangeStringToValue(trimValue);
                            if (trimValue.contains("-")) {
                                LOGGER.warn(trimValue
                                        + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                            } else {
                                ipRangeIds.add(range);
                            }
                        } catch (ParseException e1) {
                            LOGGER.warn(trimValue + " is not a valid IP mapping for site. Skipping.");
                        }
                    }
                }
            }
        }
        return ipRangeIds;
    }

    /**
     * Blank or whitespace-only input gives null, which callers treat as no site selected.
     */
    private EntityTag parseSitetagFromString(final String tagString) {
        String trimmedTagString = tagString.trim();
        if (!trimmedTagString.isEmpty()) {
            return EntityTag.newSiteInstance(trimmedTagString);
        }

        return null;
    }

    private CollapsiblePane createSitePane() {

        // site field
        this.siteComboBox = new JComboBox<>();
        siteComboBox.addItem("");
        for (EntityTag site : allTags) {
            siteComboBox.addItem(site.getName());
        }

        siteField = new JTextField();
        siteField.setEditable(false);

        // Without canManageTagging the combo box gets no listeners and is not laid out, since
        // siteField is shown instead.
        if (canManageTagging) {
            AutoCompletion ac = new AutoCompletion(siteComboBox);
            // Non-strict completion lets the user type a name that is not in the list, which
            // getCurrentSiteTag then reads from the editor as a new site.
            ac.setStrict(false);
            ac.setStrictCompletion(false);
            siteComboBox.setEditable(canManageSite);
            if (canManageSite) {
                // Both key press and key release update isKeyEntry and isEntKey, so the flags
                // describe the latest key before the action event that follows it.
                siteComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        processKeyEntry(e);
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                        processKeyEntry(e);
                    }
                });

                siteComboBox.getEditor().getEditorComponent().addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        // Leaving the editor commits a typed name: the IP area and checkbox are
                        // refreshed for that site before the properties update reads them.
                        loadSiteIpMappings();
                        loadDataCenterSites();
                        updateUserDefinedEntityProperties();
                    }
                });
            }
            siteComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!isLoading) {
                        // comboBoxEdited comes from committing the editor text. comboBoxChanged is
                        // acted on only for a mouse pick or Enter, so selection changes made by
                        // autocompletion during typing do not commit at every keystroke.
                        if (canManageSite && "comboBoxEdited".equals(e.getActionCommand())) {
                            loadSiteIpMappings();
                            loadDataCenterSites();
                            updateUserDefinedEntityProperties();
                        } else if ("comboBoxChanged".equals(e.getActionCommand())
                                && (!isKeyEntry || isEntKey)) {
                            loadSiteIpMappings();
                            loadDataCenterSites();
                            updateUserDefinedEntityProperties();
                        }
                    }
                    // Reset after every event, including ignored ones, so a stale key flag cannot
                    // block the next mouse selection.
                    isKeyEntry = false;
                    isEntKey = false;
                }
            });
        }

        ipTextArea = createEditableTextArea("ipRangeTextField", 6);
        ipTextAreaString = "";
        ipTextArea.setEnabled(canManageSite);

        if (canManageSite) {
            // Leaving the IP area commits its text unless the change was a programmatic load.
            ipTextArea.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    if (!isLoading) {
                        updateUserDefinedEntityProperties();
                    }
                }
            });
        }

        // Only CIDR entries are accepted, because parseIpRangeFromString skips hyphenated ranges.
        JLabel tipLabel = new JLabel("Enter IP address ranges in CIDR format");

        dataCenterCheckbox = new JCheckBox("");
        dataCenterCheckbox.setEnabled(canManageSite);
        // Also fires for programmatic setSelected calls, including those during loading, since it
        // does not check isLoading.
        dataCenterCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateUserDefinedEntityProperties();
            }
        });

        CollapsiblePane pane = new CollapsiblePane("Site");
        pane.setForeground(Color.black);

        JPanel sitePanel = new JPanel();
        // Only one of the two site widgets is laid out, chosen by the tagging permission.
        JComponent siteComponent = canManageTagging ? siteComboBox : siteField;
        JLabel siteLabel = new JLabel("Site");
        JLabel ipLabel = new JLabel("IP");
        JLabel dcLabel = new JLabel("DC");
        dcLabel.setToolTipText("Data Center");

        JScrollPane ipScroll = new JScrollPane(ipTextArea);

        // Two columns, labels on the left and fields on the right; the tip sits under the IP field
        // with no label beside it.
        GroupLayout layout = new GroupLayout(sitePanel);
        sitePanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(siteLabel)
                        .addComponent(ipLabel)
                        .addComponent(dcLabel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(siteComponent)
                        .addComponent(ipScroll)
                        .addComponent(tipLabel)
                        .addComponent(dataCenterCheckbox)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(siteLabel)
                        .addComponent(siteComponent))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(ipLabel)
                        .addComponent(ipScroll))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tipLabel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(dcLabel)
                        .addComponent(dataCenterCheckbox)));
        tipLabel.setVisible(canManageTagging);
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
        panel.add(sitePanel, "fix");

        pane.setContentPane(panel);

        return pane;

    }

    /**
     * Escape clears both flags and reloads everything from stored properties, discarding unsaved
     * typing in the panel.
     */
    private void processKeyEntry(final KeyEvent e) {
        isKeyEntry = (e.getKeyCode() != KeyEvent.VK_ESCAPE);
        isEntKey = (e.getKeyCode() == KeyEvent.VK_ENTER);

        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            isLoading = true;
            loadTaggingInformation();
            isKeyEntry = false;
            isEntKey = false;
            isLoading = false;
        }
    }

    /**
     * Sorts the ranges and writes one formatted range per line with a trailing newline, so an
     * appended entry starts on its own line; null or empty gives "".
     */
    private String getStringRepresentationForEntityIdSet(final Set<IpAddressRange> ipAddressRanges) {
        if (ipAddressRanges != null && !ipAddressRanges.isEmpty()) {
            return
                    ipAddressRanges.stream()
                            .sorted()
                            .map(IpAddressRange::format)
                            .collect(Collectors.joining("\n"))
                            + "\n";
        }
        return "";
    }

    private JTextArea createEditableTextArea(final String name, final int rows) {
        // This constructor sets the initial text to the name, so the setText("") below is needed
        // to start empty.
        JTextArea textArea = new JTextArea(name);
        textArea.setRows(rows);
        textArea.setText("");
        textArea.setLineWrap(true);
        // Read-only unless the user may manage sites.
        textArea.setEditable(false);
        if (canManageSite) {
            textArea.setEditable(true);
            textArea.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Enter commits on both press and release, so one Enter calls
                    // updateUserDefinedEntityProperties twice.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER
                            && !isLoading) {
                        updateUserDefinedEntityProperties();
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER
                            && !isLoading) {
                        updateUserDefinedEntityProperties();
                    }
                }
            });
        }
        return textArea;
    }

    @SuppressWarnings("unused")
    private class GroupModelSubscriber implements ModelSubscriber {

        public void update(ModelEvent event) {
            updateUserDefinedEntityProperties();
        }

    }

    /**
     * Returns a tag for the picked list entry or, when none is picked, for the text typed in the
     * editor. For example, typing "Lab", a name not in the list, leaves the index at -1 and the
     * editor text yields a new "Lab" site tag; the empty entry with an empty editor gives null.
     */
    private EntityTag getCurrentSiteTag() {
        EntityTag siteTag = null;
        if (siteComboBox.getSelectedIndex() > 0) {
            siteTag = parseSitetagFromString((String) siteComboBox.getSelectedItem());
        } else if (!siteComboBox.getEditor().getItem().toString().isEmpty()) {
            siteTag = parseSitetagFromString(siteComboBox.getEditor().getItem().toString());
        }
        return siteTag;
    }

    /**
     * Returns at most one tag, the current site. Names in SiteConstants.SPECIAL_CASED_SITE_NAMES
     * are refused with a message and the selection is reset to the empty entry, so an empty set
     * comes back.
     */
    @Override
    public Set<EntityTag> getNewTags() {
        EntityTag siteTag = getCurrentSiteTag();
        Set<EntityTag> newSiteTag = new HashSet<>();

        if (siteTag != null) {
            if (SiteConstants.SPECIAL_CASED_SITE_NAMES.contains(siteTag.getName())) {
                if (!showingInvalidDialog) {
                    showingInvalidDialog = true;
                    SdfUiUtils.showMessage(SwingUtilities.getWindowAncestor(this),
                            "Invalid Site Name",
                            "This name cannot be used for a site.", 1);
                }
                // Resetting fires the combo action listener, which can re-enter this method while
                // the flag is still true.
                siteComboBox.setSelectedItem("");
                showingInvalidDialog = false;
            } else {
                newSiteTag.add(siteTag);
            }
        }

        return newSiteTag;

    }

    /**
     * Filters the entity's stored tags to SITE tags, so the result is empty when no site is
     * assigned and holds every stored site tag otherwise.
     */
    @Override
    public Set<EntityTag> getExistingTags() {
        Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(this.entityId, false);
        Set<EntityTag> existingSite = tagsForEntityId.stream()
                .filter(tag -> tag.getType().equals(EntityTag.EntityTagType.SITE))
                .collect(Collectors.toSet());
        return existingSite;
    }

}
