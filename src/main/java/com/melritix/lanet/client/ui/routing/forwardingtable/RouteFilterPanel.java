/*
 * Builds a Swing panel for editing route filter settings. It has one checkbox per display
 * protocol, one for the default route, and one that enables a destination text field, all laid out
 * in a fixed number of columns. The panel copies its state from the settings manager when it is
 * built and again on every manager change event, and keeps what it copied as a baseline. Every
 * checkbox action or destination value change fires a "value" property change on the panel. The
 * owner then calls filterSettingsChangedAndValid and createAndSendChangeEvent, which push the new
 * settings to the manager, whose own event refreshes the panel again.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeEvent;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * This panel lets the user filter the routes of the forwarding table.
 */
public class RouteFilterPanel extends JPanel implements RouteFilterChangeListener {
    /**
     * Allows only digits, dots and slashes, in any count and order, including none. It is handed
     * to the destination field's formatter, and the real address or subnet checks happen later in
     * createFilterSettingsObject and the property listener.
     */
    private static final String IP_ADDRESS_COMP_REGEX = "[\\d\\./]*";
    private static final Validator<String> IP_ADDRESS_COMP_VALIDATOR = new RegexValidator(IP_ADDRESS_COMP_REGEX);

    private final RouteFilterSettingsManager routeFilterSettingsManager;
    /**
     * Number of layout columns; makeFilterPanel divides the checkbox rows among them.
     */
    private final int colsOfBoxes;

    private JFormattedTextField destinationField;
    private JCheckBox destinationCheckBox;
    /**
     * Keeps insertion order, so getSelectedProtocols and setSelectedProtocols walk the protocols
     * in the order makeFilterPanel created their checkboxes. Each pair is a checkbox and its
     * colored swatch label.
     */
    private LinkedHashMap<RoutingProtocol, Pair<JCheckBox, JComponent>> routeFilters = new LinkedHashMap<RoutingProtocol, Pair<JCheckBox, JComponent>>();
    private JCheckBox defaultCheckBox;
    /**
     * Shared by every checkbox; all it does is pass the change on to the panel's own property
     * listeners.
     */
    private ActionListener checkboxListener;
    /**
     * Kept as one instance so updatePanel can detach and reattach the same listener.
     */
    private final DestinationFieldPropertyListener propertyListener = new DestinationFieldPropertyListener();
    /**
     * Baseline last copied from or sent to the manager. It is null if the widgets held destination
     * text that could not be built when it was taken, and then any valid state counts as changed.
     */
    private RouteFilterSettings currentFilterSettings;

    /**
     * Initialize a new route filter panel object.
     * @param routeFilterSettingsManager route filter settings manager
     * @param colsOfBoxes columns of boxes
     */
    public RouteFilterPanel(RouteFilterSettingsManager routeFilterSettingsManager, int colsOfBoxes) {
        if (routeFilterSettingsManager == null) {
            throw new IllegalArgumentException("routeFilterSettingsManager is null");
        }
        this.routeFilterSettingsManager = routeFilterSettingsManager;
        this.colsOfBoxes = colsOfBoxes;
        routeFilterSettingsManager.addRouteFilterChangeListener(this);

        // makeFilterPanel must run before updatePanel, which reads and writes the widgets it
        // creates.
        makeFilterPanel();
        updatePanel();
    }

    /**
     * Clean up anything that needs cleaning up for this panel to be closed.
     */
    public void closePanel() {
        // Without this the manager keeps a reference to the panel and goes on calling updatePanel
        // for it after it is closed.
        routeFilterSettingsManager.removeRouteFilterChangeListener(this);
    }

    /**
     * Copies the manager's current settings into the widgets, then rebuilds the baseline from
     * those widgets, so a later change check compares against exactly what is shown.
     */
    private void updatePanel() {
        RouteFilterSettings filterSettings = routeFilterSettingsManager.getFilterSettings();
        setSelectedProtocols(filterSettings.getSelectedProtocols());
        destinationCheckBox.setSelected(filterSettings.isDestinationSelected());
        destinationField.setEnabled(filterSettings.isDestinationSelected());
        defaultCheckBox.setSelected(filterSettings.isShowDefaultRoute());
        // Detached so that writing the value below does not recolor the field or fire a panel
        // change the user never made.
        destinationField.removePropertyChangeListener("value", propertyListener);
        // The caret is saved and clamped to the new text length because setCaretPosition throws
        // for a position past the end; for example, caret 12 in text that is now 8 characters long
        // moves to 8.
        int caretPos = destinationField.getCaretPosition();
        String destText = filterSettings.getDestinationText();
        destinationField.setValue(destText);
        int textLength = destinationField.getDocument().getLength();
        if (caretPos > textLength) {
            caretPos = textLength;
        }
        destinationField.setCaretPosition(caretPos);
        destinationField.addPropertyChangeListener("value", propertyListener);
        // Built from the widgets rather than taken from filterSettings, so the baseline is what
        // this panel itself would produce.
        currentFilterSettings = createFilterSettingsObject();
    }

    private void makeFilterPanel() {
        // firePropertyChange fires only when old and new values differ, so passing false then true
        // always reaches the listeners of "value".
        checkboxListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                firePropertyChange("value", false, true);
            }
        };

        List<Pair<JCheckBox, JComponent>> componentList = new ArrayList<Pair<JCheckBox, JComponent>>();

        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Each protocol gets a checkbox and a swatch label. The same pair goes into the map, which
        // tracks selection state, and into the list, which drives the layout.
        for (final RoutingProtocol protocol : RoutingProtocol.getEnumSetOfDisplayProtocols()) {
            final JCheckBox checkbox = new JCheckBox();
            checkbox.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 0));
            checkbox.addActionListener(checkboxListener);
            Color color = protocol.getDisplayColor();
            ImageIcon colorIcon = new ImageIcon(
                    IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
            JLabel label = new JLabel(protocol.getShortDisplayName(), colorIcon, SwingConstants.LEFT);
            label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            // Pressing the label clicks the checkbox, so its action listeners run just as for a
            // direct click.
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    checkbox.doClick(0);
                }
            });
            Pair<JCheckBox, JComponent> componentPair = new ImmutablePair<JCheckBox, JComponent>(checkbox, label);
            routeFilters.put(protocol, componentPair);
            componentList.add(componentPair);
        }

        ImageIcon colorIcon = new ImageIcon(
                IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(),
                RoutingProtocol.getDefaultRouteColor()));
        JLabel defaultRouteLabel = new JLabel("Default Route", colorIcon, SwingConstants.LEFT);
        defaultRouteLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        defaultCheckBox = new JCheckBox();
        defaultCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 0));
        defaultCheckBox.addActionListener(checkboxListener);

        // The default-route and destination rows come after the protocols, so they fill the last
        // positions of the last column.
        componentList.add(new ImmutablePair<JCheckBox, JComponent>(defaultCheckBox, defaultRouteLabel));

        JPanel destinationPanel = new JPanel();
        JLabel destinationLabel = new JLabel("Destination");
        JLabel inputFormatLabel = new JLabel("e.g., 192.168.0.1 or 192.168.0.0/24");
        destinationCheckBox = new JCheckBox();
        destinationCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 0));
        destinationCheckBox.addActionListener(checkboxListener);
        // This is a second listener on the same box: the shared one announces the change, and this
        // one keeps the text field enabled only while the box is checked.
        destinationCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                destinationField.setEnabled(destinationCheckBox.isSelected());
            }
        });
        destinationField = new JFormattedTextField(Formatters.getStringFormatter(IP_ADDRESS_COMP_VALIDATOR));
        // The document replaces the one the formatter field started with; the column count of 25
        // only sets the preferred width.
        destinationField.setDocument(new LimitDocument(25));
        destinationField.setColumns(25);
        destinationField.addPropertyChangeListener("value", propertyListener);
        destinationField.setEnabled(destinationCheckBox.isSelected());

        GroupLayout destinationLayout = new GroupLayout(destinationPanel);
        destinationPanel.setLayout(destinationLayout);
        destinationLayout.setHorizontalGroup(destinationLayout.createSequentialGroup().addComponent(destinationLabel).addPreferredGap(
                LayoutStyle.ComponentPlacement.RELATED).addGroup(destinationLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                destinationField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(inputFormatLabel)));
        destinationLayout.setVerticalGroup(destinationLayout.createSequentialGroup().addGroup(
                destinationLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(destinationLabel).addComponent(destinationField)).addPreferredGap(
                LayoutStyle.ComponentPlacement.RELATED).addComponent(inputFormatLabel));

        componentList.add(new ImmutablePair<JCheckBox, JComponent>(destinationCheckBox, destinationPanel));

        // Lay out the checkbox/component pairs in columns with a GroupLayout,
        // assigning all the rows and columns manually.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
        GroupLayout.ParallelGroup verticalGroup = layout.createParallelGroup();

        int index = 0;
        Iterator<Pair<JCheckBox, JComponent>> filterIter = componentList.iterator();
        for (int col = 0; col < colsOfBoxes; col++) {
            GroupLayout.ParallelGroup horizGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
            horizontalGroup.addGroup(horizGroup);
            // A wide gap after each column keeps the columns visually apart.
            horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
            // A column takes at most size / colsOfBoxes + 1 rows, or whatever is left if fewer.
            // For example, 7 pairs in 2 columns gives 4 rows then 3, and 6 pairs in 2 columns
            // gives 4 then 2.
            int count = Math.min((componentList.size() / colsOfBoxes) + 1, componentList.size() - index);
            for (int row = 0; row < count; row++) {
                Pair<JCheckBox, JComponent> components = filterIter.next();
                horizGroup.addGroup(layout.createSequentialGroup().addComponent(components.getFirst()).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addComponent(components.getSecond(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.PREFERRED_SIZE));
                index++;
            }
        }

        // The vertical pass must use the same row counts as the horizontal pass. That way each
        // component sits in matching positions in both groups, as GroupLayout needs every
        // component placed in both dimensions.
        index = 0;
        filterIter = componentList.iterator();
        for (int col = 0; col < colsOfBoxes; col++) {
            // Columns sit side by side, so each column is a sequential group inside one parallel
            // group. Within a row, the checkbox and its component share a top-aligned parallel
            // group.
            GroupLayout.SequentialGroup vertGroup = layout.createSequentialGroup();
            verticalGroup.addGroup(vertGroup);
            int count = Math.min((componentList.size() / colsOfBoxes) + 1, componentList.size() - index);
            for (int row = 0; row < count; row++) {
                Pair<JCheckBox, JComponent> components = filterIter.next();
                vertGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(components.getFirst()).addComponent(
                        components.getSecond(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));
                index++;
            }
        }

        layout.setHorizontalGroup(horizontalGroup);
        layout.setVerticalGroup(verticalGroup);
    }

    /**
     * Get the selected protocols in this filter panel.
     * @return list of the selected protocols
     */
    public List<RoutingProtocol> getSelectedProtocols() {
        // The result follows the map's creation order, not the order the manager supplied.
        List<RoutingProtocol> selectedProtocols = new ArrayList<>();

        for (Map.Entry<RoutingProtocol, Pair<JCheckBox, JComponent>> entry : routeFilters.entrySet()) {
            if (entry.getValue().getFirst().isSelected()) {
                selectedProtocols.add(entry.getKey());
            }
        }

        return selectedProtocols;
    }

    /**
     * Set the selected protocols in this filter panel.
     * @param selectedProtocols set of protocols to be selected
     */
    public void setSelectedProtocols(Set<RoutingProtocol> selectedProtocols) {
        // Every protocol checkbox is set, so protocols missing from the set are cleared.
        // setSelected fires no action event, so this does not announce a panel change.
        for (Map.Entry<RoutingProtocol, Pair<JCheckBox, JComponent>> entry : routeFilters.entrySet()) {
            JCheckBox checkbox = entry.getValue().getFirst();
            checkbox.setSelected(selectedProtocols.contains(entry.getKey()));
        }
    }

    /**
     * Create and return a filter settings object from these panel settings.
     * @return a filter settings object from these panel settings.
     */
    private RouteFilterSettings createFilterSettingsObject() {
        // Address and network both stay null when the destination box is unchecked or the text is
        // empty; the settings are still built and carry the raw text.
        Ipv4Address selectedIpAddress = null;
        Ipv4Subnet selectedNetwork = null;

        String destinationTextString = destinationField.getText();

        if (destinationCheckBox.isSelected() && destinationTextString != null && !destinationTextString.isEmpty()) {
            // A plain address is tried first. Otherwise the text must pass the network validator,
            // or the whole result is null.
            if (Ipv4Address.checkIsFormatted(destinationTextString)) {
                selectedIpAddress = new Ipv4Address(destinationTextString);
            }
            else {
                if (!RouteFilterSettings.getIpNetworkValidator().validate(destinationTextString)) {
                    return null;
                }

                String[] splitString = destinationTextString.split("/");
                String ipAddressString = splitString[0];
                String subnetString = splitString[1];

                try {
                    selectedNetwork = new Ipv4Subnet(new Ipv4Address(ipAddressString), Integer.valueOf(subnetString));
                }
                catch(IllegalArgumentException iae) {
                    return null;
                }
            }
        }

        // The destination flag and text are passed along even when they produced neither an
        // address nor a network.
        return new RouteFilterSettings(getSelectedProtocols(), defaultCheckBox.isSelected(), destinationCheckBox.isSelected(), selectedIpAddress, selectedNetwork, destinationTextString);
    }

    private boolean filterSettingsValid() {
        return createFilterSettingsObject() != null;
    }

    /**
     * Check if the values of this panel have changed and are valid.
     * @return true if the values have changed and are valid, false otherwise.
     */
    public boolean filterSettingsChangedAndValid() {
        // Relies on RouteFilterSettings.equals. A built object never equals a null baseline, so in
        // that case any valid state counts as changed.
        RouteFilterSettings rfs = createFilterSettingsObject();
        return (rfs != null && !rfs.equals(currentFilterSettings));
    }

    /**
     * Create and send a new filter change event based on the settings that are currently
     * in the panel. Call filterSettingsChangedAndValid() first to avoid sending an event
     * when nothing has changed.
     * @return true if the filter event was successfully sent, false otherwise.
     */
    public boolean createAndSendChangeEvent() {
        RouteFilterSettings filterSettings = createFilterSettingsObject();
        if (filterSettings != null) {
            // The baseline is updated before the manager is told, so filterSettingsChangedAndValid
            // returns false until the widgets change again.
            currentFilterSettings = filterSettings;
            // When the manager fires its change event, routeFilterChanged rewrites the widgets and
            // baseline from the manager's stored settings.
            routeFilterSettingsManager.updateFilterSettings(currentFilterSettings);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Set the destination shown in the destination field of this panel.
     * @param destinationNetwork IPv4 address or subnet text
     */
    public void setDestinationNetwork(String destinationNetwork) {
        // The value listener is attached at this point, so this call also recolors the field and
        // fires a panel change.
        destinationField.setValue(destinationNetwork);
    }

    @Override
    public void routeFilterChanged(RouteFilterChangeEvent e) {
        // Reloads everything from the manager, replacing any edits in the widgets that were not
        // yet sent.
        updatePanel();
    }

    /**
     * Colors the destination field by validity and passes on every value change. The text turns
     * red when it is neither a formatted address nor a network the validator accepts. It also
     * turns red when it is one of those but the settings still cannot be built, such as a prefix
     * the subnet rejects. While the box is unchecked, the color is left as it is.
     */
    private class DestinationFieldPropertyListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            String destinationTextString = destinationField.getText();

            if (destinationCheckBox.isSelected() && destinationTextString != null) {
                if (Ipv4Address.checkIsFormatted(destinationTextString)) {
                    // Resetting to the panel's foreground first lets text the user has corrected
                    // lose its red.
                    destinationField.setForeground(getForeground());
                    if (!filterSettingsValid()) {
                        destinationField.setForeground(Color.RED);
                    }
                }
                else if (RouteFilterSettings.getIpNetworkValidator().validate(destinationTextString)) {
                    destinationField.setForeground(getForeground());
                    if (!filterSettingsValid()) {
                        destinationField.setForeground(Color.RED);
                    }
                }
                else {
                    destinationField.setForeground(Color.RED);
                }
            }

            // Fired whether or not the box is checked and whether or not the text is valid.
            firePropertyChange("value", false, true);
        }
    }
}
