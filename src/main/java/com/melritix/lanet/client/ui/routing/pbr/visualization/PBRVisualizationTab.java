/*
 * A Swing panel that takes a test packet from a form and shows how the device would forward it,
 * both by the route-map bound to the chosen input interface and by the ordinary forwarding table.
 * The constructor stores the forwarding table and config editor and then builds every widget,
 * because the packet form reads interface names from the editor while it is being built. Pressing
 * Route turns the form into a TestPacket, passes it to findMatchingEntry for the policy result and
 * passes its destination to mapAddress for the forwarding result. The routeMapEntries array is
 * shared by findMatchingEntry, the inner table model and the selection handler. The model reads
 * that array on every call, so the array must be replaced before the model fires a change. Every
 * config lookup goes through the editor's clean config model.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.StyleTableModel;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.client.ui.routing.forwardingtable.ForwardingTableTableModel;
import com.melritix.lanet.client.ui.routing.forwardingtable.RouteFilterSettingsManagerImpl;
import com.melritix.lanet.client.ui.routing.pbr.config.PBRConfigurationTab;
import com.melritix.lanet.client.ui.routing.routemap.RouteMapEngine;
import com.melritix.lanet.client.ui.routing.routemap.RouteMapResults;
import com.melritix.lanet.client.ui.routing.routemap.TestPacket;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fields are the widgets that the Route action and its helpers write into, plus the forwarding
 * table and editor fixed at construction.
 */
public class PBRVisualizationTab extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Queried twice: once at construction to fill the forwarding table view, and again on each
     * Route press to look up routes. It is never replaced, so results reflect the table given to
     * the constructor.
     */
    private FullForwardingTable forwardingTable;
    private JTable forwardingTableTable;
    private ForwardingTableTableModel forwardingTableModel;
    private JTextField forwardingNextHopField;
    private JTextField forwardingNextHopIfField;
    private JButton routeButton;
    private JComboBox inputIfComboBox;
    private JFormattedTextField packetLengthField;
    private JTextField sourceAddressField;
    private JFormattedTextField sourcePortField;
    private JFormattedTextField destinationPortField;
    private JTextField destinationAddressField;
    private JComboBox ipProtocolComboBox;
    private JTextField routeMapNameField;
    private JTextArea routeMapEntryDetailsArea;
    private JTable routeMapEntriesTable;
    private JTextField routeMapMatchEntryField;
    private JTextField routeMapNextHopIfField;
    private RouteMapEntriesTableModel routeMapEntriesTableModel;
    private JTable netflowEntriesTable;
    private ConfigEditor editor;
    /**
     * Rows of the route-map table: row i shows element i, in the iteration order of the map that
     * getRouteMapEntries returns. It stays null until the first Route press that reaches a
     * route-map result, and while it is null the model reports zero rows.
     */
    private RouteMapEntry[] routeMapEntries;

    /**
     * The editor has to be assigned before initComponents runs, because createPacketInfoPanel
     * fills the input-interface combo box from the editor's clean config model.
     */
    public PBRVisualizationTab(JFrame parent, FullForwardingTable forwardingTable, ConfigEditor editor, DeviceSerial deviceSerial) {
        this.forwardingTable = forwardingTable;
        this.editor = editor;
        this.editor.addPropertyChangeListener(new PBRVisualizationTab.Listener(), "clean");
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Runs last, after forwardingTable and editor are set, since both the forwarding-table
        // view and the interface list are built from them.
        this.initComponents();
    }

    private void initComponents() {
        JComponent panel = this.createContentPanel();
        this.add(panel, "Center");
    }

    /**
     * Builds a vertical split with two horizontal splits. The top split holds the netflow table
     * and the packet form. The bottom split holds three panes: the forwarding table, the
     * policy-route info and an empty scroll pane; JideSplitPane accepts more than two children.
     * The preferred sizes set below decide how much room each pane starts with.
     */
    private JComponent createContentPanel() {
        JideSplitPane verticalSplitPane = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);
        verticalSplitPane.setDividerSize(6);
        JideSplitPane topHorizontalSplitPane = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        topHorizontalSplitPane.setDividerSize(6);
        JideSplitPane bottomHorizontalSplitPane = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        bottomHorizontalSplitPane.setDividerSize(6);
        verticalSplitPane.add(topHorizontalSplitPane);
        verticalSplitPane.add(bottomHorizontalSplitPane);
        JPanel packetInfoPanel = this.createPacketInfoPanel();
        JPanel forwardingTableComponents = this.initForwardingTableComponents();
        JPanel routeMapInfo = this.createRouteMapInfoPanel();
        JScrollPane topologyPanel = new JScrollPane();
        JScrollPane packetInfoScrollPane = new JScrollPane(packetInfoPanel);
        JScrollPane routeMapInfoScroll = new JScrollPane(routeMapInfo);
        JPanel netflowEntriesPanel = new JPanel(new BorderLayout());
        netflowEntriesPanel.setBorder(BorderFactory.createTitledBorder("Netflow Entries"));
        this.netflowEntriesTable = new JTable();
        ListSelectionModel lsm = this.netflowEntriesTable.getSelectionModel();
        this.netflowEntriesTable.setSelectionModel(lsm);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so at most one netflow row can be
        // selected.
        this.netflowEntriesTable.setSelectionMode(0);
        this.netflowEntriesTable.setSelectionBackground(Color.GREEN);
        this.netflowEntriesTable.setSelectionForeground(Color.BLACK);
        this.netflowEntriesTable.getTableHeader().setReorderingAllowed(false);
        netflowEntriesPanel.add(new JScrollPane(this.netflowEntriesTable), "Center");
        netflowEntriesPanel.setPreferredSize(new Dimension(300, 300));
        packetInfoScrollPane.setPreferredSize(new Dimension(200, 300));
        routeMapInfoScroll.setPreferredSize(new Dimension(200, 300));
        topologyPanel.setPreferredSize(new Dimension(100, 300));
        forwardingTableComponents.setPreferredSize(new Dimension(200, 300));
        topHorizontalSplitPane.add(netflowEntriesPanel);
        topHorizontalSplitPane.add(packetInfoScrollPane);
        bottomHorizontalSplitPane.add(forwardingTableComponents);
        bottomHorizontalSplitPane.add(routeMapInfoScroll);
        bottomHorizontalSplitPane.add(topologyPanel);
        return verticalSplitPane;
    }

    /**
     * Loads the forwarding entries once, filtered by the route-filter settings, and wraps them in
     * a table model. The rows shown are this filtered list, and mapAddress later highlights rows
     * of this model.
     */
    private JPanel initForwardingTableComponents() {
        JPanel panel = new JPanel();
        JPanel forwardingRouteInfoPanel = this.createForwardingRouteInfoPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Forwarding Table Route Info"));
        File workDir = FileUtils.getWorkDir();
        // The working directory also serves as the application resource directory passed to
        // FileLocationsImpl.
        File appResourceDir = workDir;
        File appDataDir = FileManagement.getAppDataDir();
        File sharedAppDataDir = FileManagement.getSharedAppDataDir();
        // The filter settings are read through a settings manager whose file locations are the app
        // data, shared app data and resource directories gathered just above.
        List<FullForwardingTableEntry> fullForwardingTableEntries = ForwardingTableEngine.getForwardingTableEntries(this.forwardingTable, new RouteFilterSettingsManagerImpl(new FileLocationsImpl(appDataDir, sharedAppDataDir, appResourceDir)).getFilterSettings());
        this.forwardingTableModel = new ForwardingTableTableModel(fullForwardingTableEntries);
        // JIDE's CellStyleTable renders per-cell styles when its model supplies them, which is how
        // highlighted forwarding rows get their look.
        this.forwardingTableTable = new CellStyleTable(this.forwardingTableModel);
        this.forwardingTableTable.getTableHeader().setReorderingAllowed(false);
        this.forwardingTableTable.setSelectionBackground(Color.YELLOW);
        this.forwardingTableTable.setSelectionForeground(Color.BLACK);
        // Single-selection mode (0) also governs what mapAddress can select: each
        // addSelectionInterval there replaces the previous selection instead of extending it.
        this.forwardingTableTable.setSelectionMode(0);
        JScrollPane forwardingTableScroll = new JScrollPane(this.forwardingTableTable);
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        // Horizontally, the route info panel and the table scroll pane share one left-aligned
        // column.
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(forwardingRouteInfoPanel).addComponent(forwardingTableScroll)));
        // Vertically, the route info panel sits above the table, separated by a related gap.
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addGroup(groupLayout.createSequentialGroup().addComponent(forwardingRouteInfoPanel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(forwardingTableScroll))));
        return panel;
    }

    /**
     * The two read-only fields written by mapAddress, with the labels in one column and the fields
     * in a second column.
     */
    private JPanel createForwardingRouteInfoPanel() {
        JPanel panel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        JLabel nextHopLabel = new JLabel("Next-hop");
        JLabel nextHopIfLabel = new JLabel("Next-hop Interface");
        this.forwardingNextHopField = new JTextField();
        this.forwardingNextHopField.setEditable(false);
        this.forwardingNextHopIfField = new JTextField();
        this.forwardingNextHopIfField.setEditable(false);
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(nextHopLabel).addComponent(nextHopIfLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(this.forwardingNextHopField).addComponent(this.forwardingNextHopIfField)));
        // The fields are pinned to their preferred height so they do not stretch when the panel
        // grows.
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(nextHopLabel).addComponent(this.forwardingNextHopField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(nextHopIfLabel).addComponent(this.forwardingNextHopIfField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)));
        return panel;
    }

    /**
     * Three read-only fields written by findMatchingEntry. The route-map name field also serves as
     * a status line: it shows "Policy routing not enabled" or the evaluation error text instead of
     * a name.
     */
    private JPanel createRouteMapRouteInfoPanel() {
        JPanel panel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        JLabel routeMapLabel = new JLabel("Route-Map");
        JLabel routeMapEntryLabel = new JLabel("Match Sequence Number");
        JLabel nextHopIfLabel = new JLabel("Output Interface");
        // The 32-column width sets the preferred width of the name and sequence fields, and
        // through them of the field column.
        this.routeMapNameField = new JTextField(32);
        this.routeMapNameField.setEditable(false);
        this.routeMapMatchEntryField = new JTextField(32);
        this.routeMapMatchEntryField.setEditable(false);
        this.routeMapNextHopIfField = new JTextField();
        this.routeMapNextHopIfField.setEditable(false);
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(routeMapLabel).addComponent(routeMapEntryLabel).addComponent(nextHopIfLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(this.routeMapNameField).addComponent(this.routeMapMatchEntryField).addComponent(this.routeMapNextHopIfField)));
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(routeMapLabel).addComponent(this.routeMapNameField)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(routeMapEntryLabel).addComponent(this.routeMapMatchEntryField)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(nextHopIfLabel).addComponent(this.routeMapNextHopIfField)));
        return panel;
    }

    /**
     * Stacks the policy-route fields, the route-map entry table and a details area. Selecting a
     * table row fills the details area through RouteMapTableSelectionHandler.
     */
    private JPanel createRouteMapInfoPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Policy-Based Route Info"));
        JPanel routeMapRouteInfoPanel = this.createRouteMapRouteInfoPanel();
        // The model is created before the table it feeds. Because routeMapEntries is still null at
        // this point, the table starts empty.
        this.routeMapEntriesTableModel = new RouteMapEntriesTableModel();
        this.routeMapEntriesTable = new CellStyleTable(this.routeMapEntriesTableModel);
        this.routeMapEntriesTable.getTableHeader().setReorderingAllowed(false);
        JScrollPane routeMapTableScroll = new JScrollPane(this.routeMapEntriesTable);
        ListSelectionModel lsm = this.routeMapEntriesTable.getSelectionModel();
        // The handler is attached to this table's own selection model, which is the object its
        // identity check compares against.
        lsm.addListSelectionListener(new PBRVisualizationTab.RouteMapTableSelectionHandler());
        this.routeMapEntriesTable.setSelectionModel(lsm);
        this.routeMapEntriesTable.setSelectionMode(0);
        // The blue selection is distinct from the light-gray row highlight that the model paints.
        // For a matched entry findMatchingEntry sets both, so the matched row carries both cues.
        this.routeMapEntriesTable.setSelectionBackground(Color.BLUE);
        this.routeMapEntryDetailsArea = new JTextArea();
        // Five rows set the preferred height of the details area, and the vertical layout below
        // holds it at that height.
        this.routeMapEntryDetailsArea.setRows(5);
        this.routeMapEntryDetailsArea.setEditable(false);
        JScrollPane routeMapEntryDetailsScroll = new JScrollPane(this.routeMapEntryDetailsArea);
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(routeMapRouteInfoPanel).addComponent(routeMapTableScroll).addComponent(routeMapEntryDetailsScroll)));
        // A size of -1 is GroupLayout.DEFAULT_SIZE, so the table scroll pane stays at its
        // preferred height between fixed minimum and maximum. The details scroll pane is fixed at
        // its preferred height.
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(routeMapRouteInfoPanel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(routeMapTableScroll, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(routeMapEntryDetailsScroll, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));
        return panel;
    }

    /**
     * Builds the packet form. Its contents are read only when Route is pressed. The interface list
     * is captured here from the clean config model, so interfaces that appear later are not
     * offered.
     */
    private JPanel createPacketInfoPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Packet Info"));
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        JLabel lengthLabel = new JLabel("Packet Length");
        JLabel sourceIpLabel = new JLabel("Source IP Address");
        JLabel sourcePortLabel = new JLabel("Source Layer 4 Port");
        JLabel destIpLabel = new JLabel("Destination IP Address");
        JLabel destPortLabel = new JLabel("Destination Layer 4 Port");
        JLabel ipProtocolLabel = new JLabel("IP Protocol");
        JLabel inputIfLabel = new JLabel("Input Interface");
        // Each numeric field gets an integer formatter bounded by 0 and Integer.MAX_VALUE. Ports
        // use the same bounds as the packet length.
        this.packetLengthField = new JFormattedTextField(Formatters.getIntegerFormatter(0, Integer.MAX_VALUE));
        this.sourceAddressField = new JTextField();
        this.sourcePortField = new JFormattedTextField(Formatters.getIntegerFormatter(0, Integer.MAX_VALUE));
        this.destinationAddressField = new JTextField();
        this.destinationPortField = new JFormattedTextField(Formatters.getIntegerFormatter(0, Integer.MAX_VALUE));
        // Offers every StandardIpProtocol constant, with TCP preselected.
        this.ipProtocolComboBox = new JComboBox(EnumSet.allOf(StandardIpProtocol.class).toArray());
        this.ipProtocolComboBox.setSelectedItem(StandardIpProtocol.TCP);
        this.inputIfComboBox = new JComboBox(this.editor.getCleanConfigModel().getInterfaceNames().toArray());
        this.routeButton = new JButton("Route");
        // Reads each field into a nullable value, builds a TestPacket, then updates the
        // policy-route panel and the forwarding panel in turn. A field with empty text stays null
        // in the packet. Only address parse failures stop the action early.
        this.routeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Integer packetLength = null;
                Ipv4Address sourceAddress = null;
                Ipv4Address destinationAddress = null;
                Integer sourcePort = null;
                Integer destinationPort = null;
                // The emptiness test is on the raw text, but the value comes from getValue, which
                // is the field's last committed value.
                if (!"".equals(PBRVisualizationTab.this.packetLengthField.getText())) {
                    packetLength = (Integer) PBRVisualizationTab.this.packetLengthField.getValue();
                }

                if (!"".equals(PBRVisualizationTab.this.sourceAddressField.getText())) {
                    // An address that does not parse is logged and shown to the user, and the
                    // packet is not evaluated.
                    try {
                        sourceAddress = new Ipv4Address(PBRVisualizationTab.this.sourceAddressField.getText());
                    } catch (Exception ex) {
                        PBRVisualizationTab.LOGGER.warn("invalid source address");
                        JOptionPane.showMessageDialog(PBRVisualizationTab.this, "Invalid source IP address", "Route", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // Returning here skips every evaluation, so all result fields keep showing the
                // previous packet's output.
                if (!"".equals(PBRVisualizationTab.this.destinationAddressField.getText())) {
                    try {
                        destinationAddress = new Ipv4Address(PBRVisualizationTab.this.destinationAddressField.getText());
                    } catch (Exception ex) {
                        PBRVisualizationTab.LOGGER.warn("invalid source address");
                        JOptionPane.showMessageDialog(PBRVisualizationTab.this, "Invalid destination IP address", "Route", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                if (!"".equals(PBRVisualizationTab.this.sourcePortField.getText())) {
                    sourcePort = (Integer) PBRVisualizationTab.this.sourcePortField.getValue();
                }

                if (!"".equals(PBRVisualizationTab.this.destinationPortField.getText())) {
                    destinationPort = (Integer) PBRVisualizationTab.this.destinationPortField.getValue();
                }

                // The chosen enum constant is turned into an IpProtocol built from its numeric
                // value, and the packet carries that.
                IpProtocol ipProtocol = new IpProtocol(
                        ((StandardIpProtocol) PBRVisualizationTab.this.ipProtocolComboBox
                                .getSelectedItem()).getValue());
                // Argument order is length, source address, source port, destination address,
                // destination port, protocol. Any of the first five may be null when its field was
                // left empty.
                TestPacket testPacket = new TestPacket(packetLength, sourceAddress, sourcePort, destinationAddress, destinationPort, ipProtocol);
                // The route-map name is looked up for the selected input interface. A null name
                // tells findMatchingEntry that no policy is bound to that interface.
                PBRVisualizationTab.this.findMatchingEntry(testPacket, PBRVisualizationTab.this.editor.getCleanConfigModel().getRouteMapNameForInterface((String) PBRVisualizationTab.this.inputIfComboBox.getSelectedItem()));
                // The forwarding panel is always driven by the packet's own destination, whatever
                // the route-map decided, so both panels can be compared side by side.
                PBRVisualizationTab.this.mapAddress(destinationAddress);
                PBRVisualizationTab.this.drawNetflowEntry();
            }
        });
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(lengthLabel).addComponent(sourceIpLabel).addComponent(sourcePortLabel).addComponent(destIpLabel).addComponent(destPortLabel).addComponent(ipProtocolLabel).addComponent(inputIfLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(this.packetLengthField).addComponent(this.sourceAddressField).addComponent(this.sourcePortField).addComponent(this.destinationAddressField).addComponent(this.destinationPortField).addComponent(this.ipProtocolComboBox).addComponent(this.inputIfComboBox).addComponent(this.routeButton)));
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(lengthLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.packetLengthField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(sourceIpLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.sourceAddressField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(sourcePortLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.sourcePortField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(destIpLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.destinationAddressField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(destPortLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.destinationPortField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(ipProtocolLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.ipProtocolComboBox, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup().addComponent(inputIfLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(this.inputIfComboBox, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.routeButton));
        return panel;
    }

    private void drawNetflowEntry() {
        if (!this.netflowEntriesTable.getSelectionModel().isSelectionEmpty()) {
            ;
        }

    }

    /**
     * Looks up every forwarding entry for the address and shows the last one's next hop and
     * interface. All returned entries are highlighted in the table. For example, an empty list
     * sets both fields to "unknown". A last entry with no next-hop address shows "not specified"
     * for the next hop, while its interface is still shown.
     */
    private void mapAddress(Ipv4Address ipv4Address) {
        List<FullForwardingTableEntry> entryList = ForwardingTableEngine.getForwardingEntryList(this.forwardingTable, ipv4Address);
        String nextHop;
        if (entryList.size() > 0) {
            if ((entryList.get(entryList.size() - 1)).getNextHopAddress() == null) {
                nextHop = "not specified";
            } else {
                nextHop = (entryList.get(entryList.size() - 1)).getNextHopAddress().format();
            }
        } else {
            nextHop = "unknown";
        }

        // The interface follows the same last-entry rule as the next hop, falling back to
        // "unknown" when the list is empty.
        String nextHopInterface = entryList.size() > 0 ? (entryList.get(entryList.size() - 1)).getNextHopInterface() : "unknown";
        this.forwardingNextHopField.setText(nextHop);
        this.forwardingNextHopIfField.setText(nextHopInterface);
        // Every returned entry is mapped to its row index in the table model, not only the last
        // entry.
        List<Integer> indexes = new ArrayList();
        Iterator i = entryList.iterator();

        ForwardingTableEntry entry;
        while (i.hasNext()) {
            entry = (ForwardingTableEntry) i.next();
            indexes.add(forwardingTableModel.getIndexOfEntry(entry));
        }

        // Replaces the highlight set in the model, so rows highlighted for an earlier packet lose
        // their highlight.
        this.forwardingTableModel.setHighlightedRows(indexes);
        // The selection is cleared first so the previous packet's selected row does not linger.
        this.forwardingTableTable.getSelectionModel().clearSelection();
        i = indexes.iterator();

        // Under the table's single-selection mode, each call replaces the one before it. Only the
        // last index stays selected, and the full set of rows is visible through the highlight.
        while (i.hasNext()) {
            int index = ((Integer) i.next()).intValue();
            this.forwardingTableTable.getSelectionModel().addSelectionInterval(index, index);
        }

        if (entryList.size() > 0) {
            ;
        }

    }

    /**
     * Fills the policy-route panel from a route-map evaluation. There are four outcomes: no
     * route-map, an invalid result, no matching entry, and a matching entry. Only the last two
     * reload the entry table. The first two write just the name field and leave the other fields
     * as they were.
     */
    private void findMatchingEntry(TestPacket testPacket, String routeMapName) {
        // A null name means the input interface has no route-map bound, so nothing is evaluated.
        if (routeMapName == null) {
            this.routeMapNameField.setText("Policy routing not enabled");
        } else {
            RouteMapResults matchResults = RouteMapEngine.evaluateRouteMap(this.editor.getCleanConfigModel(), routeMapName, testPacket);
            // On an invalid evaluation, the error text goes into the name field.
            if (!matchResults.isResultsValid()) {
                this.routeMapNameField.setText(matchResults.getError().toString());
                String nextHopInterface = "Unknown";
            } else if (!matchResults.isMatched()) {
                this.routeMapNameField.setText("");
                this.routeMapMatchEntryField.setText("No match found");
                // The array is rebuilt from the config before fireTableDataChanged so that the
                // model reads the new rows.
                this.routeMapEntries = this.editor.getCleanConfigModel().getRouteMapEntries(routeMapName).values().toArray(new RouteMapEntry[0]);
                this.routeMapEntriesTableModel.fireTableDataChanged();
                // With no match, the output interface falls back to normal forwarding of the
                // destination, using the same last-entry rule as mapAddress.
                List<FullForwardingTableEntry> entryList = ForwardingTableEngine.getForwardingEntryList(this.forwardingTable, testPacket.getDestinationAddress());
                String nextHopInterface;
                if (entryList.size() > 0) {
                    nextHopInterface = (entryList.get(entryList.size() - 1)).getNextHopInterface();
                } else {
                    nextHopInterface = "Unknown";
                }

                this.routeMapNextHopIfField.setText(nextHopInterface);
                // Clearing the selection triggers the selection handler, but that handler ignores
                // empty selections, so the details area is blanked explicitly below.
                this.routeMapEntriesTable.getSelectionModel().clearSelection();
                // Row -1 equals no row index, so no row is painted gray.
                this.routeMapEntriesTableModel.setHighlightedRow(-1);
                this.routeMapEntryDetailsArea.setText("");
            } else {
                this.routeMapNameField.setText(routeMapName);
                // The entries are reloaded before the sequence lookup, because
                // getIndexOfSequenceNumber scans this array.
                this.routeMapEntries = this.editor.getCleanConfigModel().getRouteMapEntries(routeMapName).values().toArray(new RouteMapEntry[0]);
                this.routeMapMatchEntryField.setText(Integer.toString(matchResults.getMatchedEntry().getSequence()));
                this.routeMapEntriesTableModel.fireTableDataChanged();
                // The index is -1 when the matched sequence is not among the loaded entries. The
                // highlight then matches no row and the selection is cleared.
                int index = this.routeMapEntriesTableModel.getIndexOfSequenceNumber(matchResults.getMatchedEntry().getSequence());
                // The selection is applied after this call because the model's full data-changed
                // event can reset a JTable's selection.
                this.routeMapEntriesTableModel.setHighlightedRow(index);
                if (index < 0) {
                    this.routeMapEntriesTable.getSelectionModel().clearSelection();
                } else {
                    // Selecting the row triggers RouteMapTableSelectionHandler, which writes the
                    // matched entry's match and set lines into the details area.
                    this.routeMapEntriesTable.getSelectionModel().setSelectionInterval(index, index);
                }

                RouteMapResults.RerouteResults rerouteResults = matchResults.getRerouteResults();
                String nextHopInterface;
                if (rerouteResults.getRerouteType() == RouteMapResults.RerouteResults.RerouteType.ADDRESS) {
                    List<FullForwardingTableEntry> entryList = ForwardingTableEngine.getForwardingEntryList(this.forwardingTable, (Ipv4Address) rerouteResults.getValue());
                    if (entryList.size() > 0) {
                        nextHopInterface = (entryList.get(entryList.size() - 1)).getNextHopInterface();
                    } else {
                        nextHopInterface = "unknown";
                    }
                } else {
                    nextHopInterface = rerouteResults.getValue().toString();
                }

                this.routeMapNextHopIfField.setText(nextHopInterface);
            }

        }
    }

    /**
     * Table model over the enclosing tab's routeMapEntries array. It holds no rows of its own, so
     * every call reads the array as it stands. It also supplies cell styles that paint one chosen
     * row light gray.
     */
    class RouteMapEntriesTableModel extends AbstractTableModel implements StyleTableModel {
        private String[] columnNames = new String[]{"Sequence Number", "Match Criteria"};
        private static final int SEQUENCE_NUMBER_COLUMN = 0;
        private static final int MATCH_CRITERIA_COLUMN = 1;
        /**
         * A single style object is mutated and returned on each call. The returned object reflects
         * only the most recent call.
         */
        private CellStyle cellStyle = new CellStyle();
        /**
         * Row indices start at 0, so -1 highlights nothing.
         */
        private int highlightedRow = -1;

        public RouteMapEntriesTableModel() {
        }

        public int getColumnCount() {
            return this.columnNames.length;
        }

        public String getColumnName(int column) {
            return this.columnNames[column];
        }

        public int getRowCount() {
            // A null array means no evaluation has happened yet, so the table has zero rows.
            return PBRVisualizationTab.this.routeMapEntries == null ? 0 : PBRVisualizationTab.this.routeMapEntries.length;
        }

        /**
         * Column 0 returns the entry's sequence number and column 1 returns "Permit" or "Deny".
         * Any other column, or a null array, yields null.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (PBRVisualizationTab.this.routeMapEntries == null) {
                return null;
            } else if (columnIndex == 0) {
                return PBRVisualizationTab.this.routeMapEntries[rowIndex].getSequence();
            } else {
                if (columnIndex == 1) {
                    return PBRVisualizationTab.this.routeMapEntries[rowIndex].isPermit() ? "Permit" : "Deny";
                }
                return null;
            }
        }

        /**
         * Linear scan that returns the first row whose sequence equals the argument. For example,
         * sequences 10, 20, 30 with argument 20 give 1. It returns -1 when the array is null or no
         * row matches.
         */
        public int getIndexOfSequenceNumber(int sequenceNumber) {
            if (PBRVisualizationTab.this.routeMapEntries == null) {
                return -1;
            } else {
                for (int i = 0; i < PBRVisualizationTab.this.routeMapEntries.length; ++i) {
                    if (PBRVisualizationTab.this.routeMapEntries[i].getSequence() == sequenceNumber) {
                        return i;
                    }
                }

                return -1;
            }
        }

        public void setHighlightedRow(int row) {
            this.highlightedRow = row;
            // Firing a full data change makes the table repaint, so the new highlight shows at
            // once.
            this.fireTableDataChanged();
        }

        /**
         * Styles depend only on the row. The highlighted row gets light gray and every other row
         * gets white.
         */
        public CellStyle getCellStyleAt(int row, int col) {
            if (row == this.highlightedRow) {
                this.cellStyle.setBackground(Color.LIGHT_GRAY);
            } else {
                this.cellStyle.setBackground(Color.WHITE);
            }

            return this.cellStyle;
        }

        public boolean isCellStyleOn() {
            // Returning true makes the CellStyleTable consult getCellStyleAt for every cell.
            return true;
        }
    }

    /**
     * Shows the match and set lines of the selected route-map entry in the details area.
     */
    private class RouteMapTableSelectionHandler implements ListSelectionListener {
        private RouteMapTableSelectionHandler() {
        }

        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            // Events from other models and events that leave the selection empty are ignored.
            // Clearing therefore does not blank the details area, so callers blank it themselves.
            if (lsm == PBRVisualizationTab.this.routeMapEntriesTable
                    .getSelectionModel()
                    && !PBRVisualizationTab.this.routeMapEntriesTable
                    .getSelectionModel().isSelectionEmpty()) {
                // No row sorter is set on this table, so the view row equals the index into
                // routeMapEntries.
                int rowIndex = PBRVisualizationTab.this.routeMapEntriesTable
                        .getSelectedRow();
                ConfigModel configModel = PBRVisualizationTab.this.editor
                        .getCleanConfigModel();
                // The entry's own route-map name and sequence key the details lookup in the clean
                // config model.
                RouteMapEntry entry = PBRVisualizationTab.this.routeMapEntries[rowIndex];
                PBRVisualizationTab.this.routeMapEntryDetailsArea
                        .setText(PBRVisualizationTab.displayRouteMapEntry(
                                configModel, entry.getRouteMapName(),
                                entry.getSequence()));
            }

        }
    }

    private class Listener implements PropertyChangeListener {
        private Listener() {
        }

        public void propertyChange(PropertyChangeEvent e) {
            if (PBRVisualizationTab.this.editor.isClean()) {
                ;
            }
        }
    }

    // Builds the match and set command lines of one route-map entry, one per line.
    public static String displayRouteMapEntry(ConfigModel model, String routeMapKey, int sequenceNumber) {
        String text = "";
        // Matches are keyed by the pair of route-map name and sequence number. When the pair has
        // no match set, a single implicit match-all line is written instead. For example, an entry
        // with no match statements and one set statement yields the implicit line followed by that
        // set line.
        Set<RouteMapMatch> matches = (Set) model.getRouteMapMatches().get(new ImmutablePair(routeMapKey, sequenceNumber));
        if (matches != null) {
            Iterator iterator = matches.iterator();

            while (iterator.hasNext()) {
                RouteMapMatch match = (RouteMapMatch) iterator.next();
                // Each command line ends with CRLF. Lines follow the iteration order of the set.
                text = text.concat(PBRConfigurationTab.getMatchCommandDisplayString(match) + "\r\n");
            }
        } else {
            text = text.concat("match (implicit): all packets or routes\r\n");
        }

        // Set statements use the same key. When the pair has none, nothing is added for them.
        Set<RouteMapSet> sets = (Set) model.getRouteMapSets().get(new ImmutablePair(routeMapKey, sequenceNumber));
        if (sets != null) {
            Iterator iterator = sets.iterator();

            while (iterator.hasNext()) {
                RouteMapSet set = (RouteMapSet) iterator.next();
                text = text.concat(PBRConfigurationTab.getSetCommandDisplayString(set) + "\r\n");
            }
        }

        // When the pair has no match set, the result holds at least the implicit line. It is empty
        // only when both sets exist but contain no elements.
        return text;
    }
}
