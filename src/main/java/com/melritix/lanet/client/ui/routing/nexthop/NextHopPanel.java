/*
 * Collects a required destination IPv4 address, an optional source address and display options,
 * then asks the routing manager for next-hop routes and passes the results to the topology
 * controller. Property-change listeners on the two address fields colour malformed text red. They
 * also enable the return-route checkbox only for a well-formed source, and enable Show Routes only
 * when the destination is well formed and the source is empty or well formed. performRouting
 * parses both addresses again, clears the controller and submits the settings. Results are applied
 * on the Swing event thread, and failures are only logged. A custom focus policy fixes the Tab
 * order over the main controls.
 */
package com.melritix.lanet.client.ui.routing.nexthop;

import com.jidesoft.pane.CollapsiblePane;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.swing.JFormattedTextFieldWithCaretFocus;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.system.NextHopSystemTopologyController;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.events.NextHopResultsListener;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NextHopPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NextHopSystemTopologyController topologyController;
    private final ClientServices services;

    private final JFormattedTextField sourceAddress;
    private final JFormattedTextField destAddress;
    private final JCheckBox returnRoutingEnabled;
    private final JCheckBox mergedEdges;
    private final JCheckBox showLoops;
    private final JCheckBox enableColors;
    private final JSpinner mergedThreshold;

    private final JButton routeButton;
    private final JButton clearButton;

    public NextHopPanel(ClientServices services, NextHopSystemTopologyController topologyController) {
        super();

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        if (topologyController == null) {
            throw new IllegalArgumentException("topologyController is null");
        }

        this.services = services;
        this.topologyController = topologyController;

        // Merge threshold starts at 1 and steps by 1 within 1 to 100; the model holds Integer
        // values, which performRouting relies on when it casts the spinner value.
        SpinnerModel spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);

        sourceAddress = new JFormattedTextFieldWithCaretFocus(Formatters.getStringFormatter((Validator) new RegexValidator("[0-9\\.]*")));
        sourceAddress.setColumns(20);
        sourceAddress.setDocument(new LimitDocument(25));
        // Both listeners react to "value" changes. One recolours the field; the other recomputes
        // the return-route checkbox and the Show Routes button.
        sourceAddress.addPropertyChangeListener("value", new AddressFieldValidListener(sourceAddress));
        sourceAddress.addPropertyChangeListener("value", new SourceAddressFieldFilledListener(sourceAddress));

        destAddress = new JFormattedTextFieldWithCaretFocus(Formatters.getStringFormatter((Validator) new RegexValidator("[0-9\\.]*")));
        destAddress.setColumns(20);
        destAddress.setDocument(new LimitDocument(25));
        destAddress.addPropertyChangeListener("value", new AddressFieldValidListener(destAddress));
        // This listener is registered for every property of the field, not only "value", so any
        // property change on the destination field re-evaluates the Show Routes button.
        destAddress.addPropertyChangeListener(new DestinationAddressFieldFilledListener(destAddress));

        returnRoutingEnabled = new JCheckBox("Show return route path", false);
        // Stays disabled until SourceAddressFieldFilledListener sees a well-formed source address.
        returnRoutingEnabled.setEnabled(false);

        mergedEdges = new JCheckBox("Merge common edges", false);
        showLoops = new JCheckBox("Show loops", false);
        enableColors = new JCheckBox("Enable colors", true);

        mergedThreshold = new JSpinner(spinnerModel);

        JLabel destAddressLabel = new JLabel("Destination Address *");
        JLabel sourceAddressLabel = new JLabel("Source Address");
        JLabel mergedThresholdLabel = new JLabel("Merge threshold");

        routeButton = new JButton(new ActionBean().setName("Show Routes").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performRouting();
            }
        }));
        // Enabled only by the address listeners once the destination is well formed and the source
        // is empty or well formed.
        routeButton.setEnabled(false);

        clearButton = new JButton(new ActionBean().setName("Clear").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                NextHopPanel.this.topologyController.clearTopology();
            }
        }));

        this.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        this.setLayout(new BorderLayout());

        JPanel centerPanel = new JPanel();
        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);

        centerPanelLayout.setHorizontalGroup(centerPanelLayout.createSequentialGroup()
                .addGroup(centerPanelLayout.createParallelGroup()
                        .addComponent(sourceAddressLabel)
                        .addComponent(destAddressLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(centerPanelLayout.createParallelGroup()
                        .addComponent(sourceAddress, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(destAddress, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(40)
                .addGroup(centerPanelLayout.createParallelGroup()
                        .addComponent(returnRoutingEnabled, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(mergedEdges, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(routeButton, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(clearButton, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        centerPanelLayout.setVerticalGroup(centerPanelLayout.createSequentialGroup()
                .addGroup(centerPanelLayout.createParallelGroup()
                        .addComponent(sourceAddressLabel)
                        .addComponent(sourceAddress, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(returnRoutingEnabled, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(routeButton))
                .addGroup(centerPanelLayout.createParallelGroup()
                        .addComponent(destAddressLabel)
                        .addComponent(destAddress, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(mergedEdges, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(clearButton)));

        // Gives Show Routes and Clear the same size so they line up in their trailing-aligned
        // column.
        centerPanelLayout.linkSize(new Component[]{routeButton, clearButton});

        JPanel advancedPanel = new JPanel();
        advancedPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GroupLayout advancedPanelLayout = new GroupLayout(advancedPanel);
        advancedPanel.setLayout(advancedPanelLayout);

        advancedPanelLayout.setHorizontalGroup(advancedPanelLayout.createParallelGroup()
                .addGroup(advancedPanelLayout.createSequentialGroup()
                        .addComponent(mergedThresholdLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mergedThreshold, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(showLoops));

        advancedPanelLayout.setVerticalGroup(advancedPanelLayout.createSequentialGroup()
                .addGroup(advancedPanelLayout.createParallelGroup()
                        .addComponent(mergedThresholdLabel)
                        .addComponent(mergedThreshold))
                .addComponent(showLoops));

        CollapsiblePane advancedPane = new CollapsiblePane("Advanced Options");
        // The advanced options start collapsed; if the change is vetoed the exception is swallowed
        // and the pane stays in its default state.
        try {
            advancedPane.setCollapsed(true);
        }
        catch (PropertyVetoException e1) {
        }
        advancedPane.setStyle(2);
        advancedPane.setContentPane(advancedPanel);

        this.add(centerPanel, BorderLayout.CENTER);
        this.add(advancedPane, BorderLayout.SOUTH);

        // Set up focus traversal in this container
        this.setFocusCycleRoot(true);
        this.setFocusTraversalPolicy(new NextHopFocusTraversalPolicy());

    }

    /**
     * setValue fires a "value" property change when the value differs, so the listeners recolour
     * the field and update the buttons as if the user had typed it.
     */
    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress.setValue(sourceAddress);
    }

    public void setDestinationAddress(String destAddress) {
        this.destAddress.setValue(destAddress);
    }

    private void performRouting() {

        // The displayed text is read rather than the committed value, so an edit the formatter has
        // not yet committed is still used.
        String destAddressText = destAddress.getText();
        // Don't perform any routing if destination address is missing
        if (destAddressText.isEmpty()) {
            return;
        }

        String sourceAddressText;
        Ipv4Address sourceAddress = null;
        Ipv4Address destAddress = null;
        sourceAddressText = this.sourceAddress.getText();

        try {
            // first verify they are both valid address
            if (!sourceAddressText.isEmpty()) {
                sourceAddress = new Ipv4Address(sourceAddressText);
            }
            destAddress = new Ipv4Address(destAddressText);
        }
        catch (IllegalArgumentException iae) {
            return;
        }

        // The threshold cast is safe because the spinner model holds Integer values. settings is
        // final so the result callback can pass the same object to the controller.
        final NextHopRoutingSettings settings = new NextHopRoutingSettings(sourceAddress, destAddress,
                returnRoutingEnabled.isSelected(), mergedEdges.isSelected(), (Integer) mergedThreshold.getValue(),
                showLoops.isSelected(), enableColors.isSelected());

        // Old routing output is cleared before the request is sent, so nothing stale is shown
        // while the result is pending.
        topologyController.clear();

        services.getRoutingManager().routeDestination(settings, new NextHopResultsListener() {
            @Override
            public void nextHopComplete(NextHopResults results) {
                // The result callback is not assumed to run on the Swing event thread, so the
                // controller update is queued with invokeLater.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        topologyController.update(settings, results);
                    }
                });
            }

            @Override
            public void nextHopFailed(Throwable throwable) {
                // Failures are only logged; the topology stays cleared and the form gives no
                // feedback.
                LOGGER.error("", throwable);
            }
        });
    }

    /**
     * Recolours an address field after each value change: the panel's foreground colour when the
     * text is a formatted IPv4 address, red otherwise.
     */
    private class AddressFieldValidListener implements PropertyChangeListener {
        private JTextField textField;

        public AddressFieldValidListener(JTextField textField) {
            this.textField = textField;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            String destinationTextString = textField.getText();

            // Show the text in red while it is not a formatted IPv4 address
            if (destinationTextString != null) {
                if (Ipv4Address.checkIsFormatted(destinationTextString)) {
                    // getForeground() here is the enclosing panel's colour, which resets the field
                    // after it was shown in red.
                    textField.setForeground(getForeground());
                }
                else {
                    textField.setForeground(Color.RED);
                }
            }
        }
    }

    /**
     * Runs when the source field's value changes and re-evaluates both fields together, because
     * the Show Routes button depends on the pair.
     */
    private class SourceAddressFieldFilledListener implements PropertyChangeListener {
        private JTextField textField;

        public SourceAddressFieldFilledListener(JTextField textField) {
            this.textField = textField;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {

            String destinationTextString = destAddress.getText();
            String sourceTextString = textField.getText();

            boolean destinationValid = false;
            boolean sourceValid = false;

            if ((destinationTextString != null) && Ipv4Address.checkIsFormatted(destinationTextString)) {
                destinationValid = true;
            }
            if (!sourceTextString.isEmpty()) {
                if (Ipv4Address.checkIsFormatted(sourceTextString)) {
                    returnRoutingEnabled.setEnabled(true);
                    sourceValid = true;
                }
                else {
                    returnRoutingEnabled.setEnabled(false);
                    returnRoutingEnabled.setSelected(false);
                }
            }
            else {
                returnRoutingEnabled.setEnabled(false);
                returnRoutingEnabled.setSelected(false);
                sourceValid = true;
            }

            // Show Routes is enabled only if the destination is formatted and the source is empty
            // or formatted.
            routeButton.setEnabled(sourceValid && destinationValid);
        }
    }

    /**
     * Applies the same Show Routes rule as the source listener, but leaves the return-route
     * checkbox alone, since that depends only on the source.
     */
    private class DestinationAddressFieldFilledListener implements PropertyChangeListener {
        private JTextField textField;

        public DestinationAddressFieldFilledListener(JTextField textField) {
            this.textField = textField;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {

            String destinationTextString = destAddress.getText();
            String sourceTextString = sourceAddress.getText();

            boolean destinationValid = false;
            boolean sourceValid = false;

            if ((destinationTextString != null) && Ipv4Address.checkIsFormatted(destinationTextString)) {
                destinationValid = true;
            }
            // An empty source counts as valid because routing can run from the destination alone.
            if (sourceTextString.isEmpty() || Ipv4Address.checkIsFormatted(sourceTextString)) {
                sourceValid = true;
            }

            routeButton.setEnabled(sourceValid && destinationValid);
        }
    }

    /**
     * Tab order runs source, destination, return route, merge edges, Show Routes, Clear and back
     * to source. Any component outside this chain, such as the advanced-pane controls, leads
     * forward to the source field and backward to Show Routes.
     */
    private class NextHopFocusTraversalPolicy extends FocusTraversalPolicy {

        public NextHopFocusTraversalPolicy() {
        }

        @Override
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(sourceAddress)) {
                return destAddress;
            }
            else if (aComponent.equals(destAddress)) {
                return returnRoutingEnabled;
            }
            else if (aComponent.equals(returnRoutingEnabled)) {
                return mergedEdges;
            }
            else if (aComponent.equals(mergedEdges)) {
                return routeButton;
            }
            else if (aComponent.equals(routeButton)) {
                return clearButton;
            }
            else {
                return sourceAddress;
            }
        }

        @Override
        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(sourceAddress)) {
                return clearButton;
            }
            else if (aComponent.equals(destAddress)) {
                return sourceAddress;
            }
            else if (aComponent.equals(returnRoutingEnabled)) {
                return destAddress;
            }
            else if (aComponent.equals(mergedEdges)) {
                return returnRoutingEnabled;
            }
            else if (aComponent.equals(routeButton)) {
                return mergedEdges;
            }
            else {
                return routeButton;
            }
        }

        @Override
        public Component getDefaultComponent(Container focusCycleRoot) {
            // Show Routes is the default focus target while it is enabled, even though the first
            // component in the tab order is the source field. Otherwise the source field is.
            return routeButton.isEnabled() ? routeButton : sourceAddress;
        }

        @Override
        public Component getFirstComponent(Container focusCycleRoot) {
            // Matches the start of the forward chain in getComponentAfter.
            return sourceAddress;
        }

        @Override
        public Component getLastComponent(Container focusCycleRoot) {
            // Matches the end of the chain; getComponentBefore on the source field also returns
            // Clear.
            return clearButton;
        }

    }

}
