/*
 * Shows routing details for the selected topology object as a JIDE property table: device serial
 * and name, a routes-updated row, and per-protocol route counts for the device and for one
 * interface. The constructor builds the whole property tree once and keeps its nodes in fields.
 * deviceSelected, interfaceSelected and otherTopologyObjectSelected then set values and hidden
 * flags on those same nodes and refresh the one shared RoutingPropertyTableModel. Counts come from
 * ForwardingTableEngine grouping forwarding-table entries by protocol. Protocols in the 'other'
 * set sit as children of the OTHER row under each Total Routes row.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RoutingPropertiesPanel extends JPanel {
	
	/**
	 * Used only by updateDeviceInfo, on each selection, to look up the device's name through its
	 * config manager; never null after construction.
	 */
	private final ClientServices services;

    private RoutesUpdatedProperty updateProperty;
    /**
     * Parent row of the device's per-protocol counts, with one child per display protocol; its own
     * value is the full forwarding table's entry count, not the sum of its children.
     */
    private TotalRoutesProperty deviceTotalRoutesProperty;
    private DeviceSerialProperty serialProperty;
    private DeviceNameProperty deviceNameProperty;
    /**
     * The device-level OTHER row, holding one child per 'other' protocol. It is assigned only if
     * the display protocols include OTHER, yet the count and clear methods read it without a null
     * check, so that set must contain OTHER.
     */
    private RoutesByProtocolProperty deviceOtherProtocolProperty;
    private InterfaceNameProperty ifNameProperty;
    private TotalRoutesProperty ifTotalRoutesProperty;
    /**
     * Interface-level counterpart of deviceOtherProtocolProperty, built by the second loop, with
     * the same need for OTHER to be a display protocol.
     */
    private RoutesByProtocolProperty ifOtherProtocolProperty;
    private PbrStatusProperty ifPbrStatusProperty;
    /**
     * Created once in createContentPanel; every update and hide method refreshes it after changing
     * property values or hidden flags.
     */
    private RoutingPropertyTableModel propTableModel;
    /**
     * Protocols that get their own row under each Total Routes row; otherProtocols supplies the
     * rows nested under OTHER.
     */
    private EnumSet<RoutingProtocol> displayProtocols;
    private EnumSet<RoutingProtocol> otherProtocols;
    /**
     * Top-level rows only, in this order: serial, name, routes updated, device total, interface
     * name, route map, interface total. Per-protocol rows are reached through their parents'
     * children, not through this list.
     */
    private List<Property> propertiesList;

    public RoutingPropertiesPanel(ClientServices services) {
    	
        // Checked first because updateDeviceInfo calls through services on every selection.
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        this.services = services;
        
        // The sets and the list must exist before createContentPanel below, since building the
        // model iterates both sets and fills the list.
        displayProtocols = RoutingProtocol.getEnumSetOfDisplayProtocols();
        otherProtocols = RoutingProtocol.getEnumSetOfOtherProtocols();
        propertiesList = new ArrayList<Property>();

        // set layout
        setLayout(new BorderLayout());

        // add the content panel
        add(createContentPanel());
    }

    private JComponent createContentPanel() {
    	
        final JPanel panel = new JPanel(new BorderLayout());
        propTableModel = createPropertyTableModel();
        final PropertyTable propertyTable = new PropertyTable(propTableModel);
        PropertyPane propertyPane = new PropertyPane(propertyTable);

        panel.add(propertyPane);

        return panel;
    }

    /**
     * Builds every row once and keeps it in a field for later updates; only top-level rows get a
     * category, while per-protocol rows are attached as children of a Total Routes row.
     */
    private RoutingPropertyTableModel createPropertyTableModel() {
    	
        // Build the properties shown in the property table

        // Device info category
        serialProperty = new DeviceSerialProperty();
        serialProperty.setCategory("Device");

        propertiesList.add(serialProperty);

        deviceNameProperty = new DeviceNameProperty();
        deviceNameProperty.setCategory("Device");

        propertiesList.add(deviceNameProperty);

        // Creating the "Routing" category
        updateProperty = new RoutesUpdatedProperty();
        updateProperty.setValue("Value 1");
        updateProperty.setCategory("Routing");
        propertiesList.add(updateProperty);

        // traverse the protocols marked as display and create properties for them
        deviceTotalRoutesProperty = new TotalRoutesProperty();
        deviceTotalRoutesProperty.setCategory("Routing");
        // Example: with three display protocols including OTHER and two 'other' protocols, the
        // device Total Routes gets three children, and its OTHER child gets two more of its own.
        for (RoutingProtocol protocol : displayProtocols) {
            RoutesByProtocolProperty protocolProperty = new RoutesByProtocolProperty(protocol);
            // A new property is made for each protocol, so only the OTHER row gains nested
            // children and is remembered in a field.
            if (protocol == RoutingProtocol.OTHER) {
                // create all the sub-properties (protocols marked as 'other') to show upon expand
                deviceOtherProtocolProperty = protocolProperty;
                for (RoutingProtocol otherProtocol : otherProtocols) {
                    RoutesByProtocolProperty otherProtocolChildProperty = new RoutesByProtocolProperty(otherProtocol);
                    deviceOtherProtocolProperty.addChild(otherProtocolChildProperty);
                }
            }
            // add the protocol's route count property to the total routes property as a child
            deviceTotalRoutesProperty.addChild(protocolProperty);
        }
        propertiesList.add(deviceTotalRoutesProperty);

        // Interface info category
        ifNameProperty = new InterfaceNameProperty();
        ifNameProperty.setCategory("Interface");
        propertiesList.add(ifNameProperty);

        ifPbrStatusProperty =  new PbrStatusProperty();
        ifPbrStatusProperty.setCategory("Interface");
        propertiesList.add(ifPbrStatusProperty);

        // The interface Total Routes tree is a separate copy built the same way, so device and
        // interface counts are held independently.
        ifTotalRoutesProperty = new TotalRoutesProperty();
        ifTotalRoutesProperty.setCategory("Interface");

        // traverse the protocols marked as display and create properties for them
        for (RoutingProtocol protocol : displayProtocols) {
            RoutesByProtocolProperty protocolProperty = new RoutesByProtocolProperty(protocol);
            if (protocol == RoutingProtocol.OTHER) {
                // create all the sub-properties (protocols marked as 'other') to show upon expand
                ifOtherProtocolProperty = protocolProperty;
                for (RoutingProtocol otherProtocol : otherProtocols) {
                    RoutesByProtocolProperty otherProtocolChildProperty = new RoutesByProtocolProperty(otherProtocol);
                    ifOtherProtocolProperty.addChild(otherProtocolChildProperty);
                }
            }
            // add the protocol's route count property to the total routes property as a child
            ifTotalRoutesProperty.addChild(protocolProperty);
        }
        propertiesList.add(ifTotalRoutesProperty);

        // A single column header; the trailing comma in the initializer still gives a one-element
        // array.
        String[] columns = new String[]{"Device",};
        return new RoutingPropertyTableModel(propertiesList, columns);
    }

    /**
     * call this method to change the grid content based on a new node selected
     */
    public void deviceSelected(DeviceSerial deviceSerial, FullForwardingTable forwardingTable) {
        // Counts are filled or cleared before updateDeviceInfo runs, so a null deviceSerial throws
        // only after the counts have changed. The routing rows are then shown and all interface
        // rows hidden.
        if (forwardingTable != null) {
            updateRoutingProtocolsCount(forwardingTable);
        } else {
            showEmptyForwardingTableForDeviceProperty();
        }
        updateDeviceInfo(deviceSerial);
        hideRoutingProperties(false);
        hideInterfaceProperties(true);
    }

    /**
     * Both row groups are made visible before any value is set. With a table, device counts come
     * from every entry and interface counts only from those for interfaceName. A null deviceSerial
     * throws here before anything changes.
     */
    public void interfaceSelected(String interfaceName, DeviceSerial deviceSerial, FullForwardingTable forwardingTable, String pbrStatus) {
        updateDeviceInfo(deviceSerial);
        hideRoutingProperties(false);
        hideInterfaceProperties(false);
        if (forwardingTable != null) {
            updateRoutingProtocolsCount(forwardingTable);
            updateInterfaceProperties(interfaceName, forwardingTable, pbrStatus);
        } else {
            // Both device and interface counts are cleared. The interface name and route map rows
            // show the values passed in.
            ifNameProperty.setValue(interfaceName);
            ifPbrStatusProperty.setValue(pbrStatus);
            showEmptyForwardingTableForDeviceProperty();
            showEmptyForwardingTableForInterfaceProperty();
        }
    }

    /**
     * Device serial and name rows stay visible, since no method in this class hides them, and they
     * keep their last values.
     */
    public void otherTopologyObjectSelected() {
    	// hide all
        hideRoutingProperties(true);
        hideInterfaceProperties(true);
    }

    /**
     * Clears the device route counts when there is no forwarding table
     */
    private void showEmptyForwardingTableForDeviceProperty() {
        // Setting each value to null makes hasValue false for that row. Each child must be a
        // RoutesByProtocolProperty, the only type createPropertyTableModel adds, and any other
        // type throws.
        List<?> protocolsPropertyChildren = deviceTotalRoutesProperty.getChildren();
        for (Object protocolsPropertyChild : protocolsPropertyChildren) {
            if (protocolsPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty routingProtocolProperty = (RoutesByProtocolProperty) protocolsPropertyChild;
                // update property value:
                routingProtocolProperty.setValue(null);
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        // update special properties
        List<?> otherProtocolPropertyChildren = deviceOtherProtocolProperty.getChildren();
        // The 'other' protocol rows are children of the OTHER row, not of Total Routes, so the
        // loop above does not reach them and they are cleared here.
        for (Object otherProtocolPropertyChild : otherProtocolPropertyChildren) {
            if (otherProtocolPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty otherProtocolProperty = (RoutesByProtocolProperty) otherProtocolPropertyChild;
               // update property value:
                otherProtocolProperty.setValue(null);
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        deviceTotalRoutesProperty.setValue(null);
        // Only values change here, so a data-changed event is fired rather than reloadProperties,
        // which the hide methods use.
        propTableModel.fireTableDataChanged();
    }

    /**
     * Clears the interface route counts when there is no forwarding table
     */
    private void showEmptyForwardingTableForInterfaceProperty() {
        // Same clearing as the device version, applied to the interface tree and to its OTHER
        // row's children.
        List<?> protocolsPropertyChildren = ifTotalRoutesProperty.getChildren();
        for (Object protocolsPropertyChild : protocolsPropertyChildren) {
            if (protocolsPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty routingProtocolProperty = (RoutesByProtocolProperty) protocolsPropertyChild;
                // update property value:
                routingProtocolProperty.setValue(null);
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        // update special properties
        List<?> otherProtocolPropertyChildren = ifOtherProtocolProperty.getChildren();
        for (Object otherProtocolPropertyChild : otherProtocolPropertyChildren) {
            if (otherProtocolPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty otherProtocolProperty = (RoutesByProtocolProperty) otherProtocolPropertyChild;
                // update property value:
                otherProtocolProperty.setValue(null);
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        ifTotalRoutesProperty.setValue(null);
        propTableModel.fireTableDataChanged();
    }

    /**
     * Updates the device route counts per protocol from the forwarding table
     * @param forwardingTable
     */
    private void updateRoutingProtocolsCount(FullForwardingTable forwardingTable) {
        // Fails before any row changes. Example: 10 entries, 6 of protocol P and 4 of protocol Q,
        // set P's row to 6, Q's row to 4 and the device total to 10.
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        // sort forwarding table. Since protocols included in the parameter 'other', are not necessarily
        // equal to the list of other protocols handled by the ForwardingTableEngine, get all routes
        Map<RoutingProtocol, List<FullForwardingTableEntry>> sortedTable;
        // Grouping by every protocol, not only the display and 'other' sets, covers any protocol a
        // row may ask for. The loops call size() on each lookup with no null check, so the
        // grouping must return a list for every protocol requested.
        sortedTable = ForwardingTableEngine.sortForwardingTableEntryByProtocol(forwardingTable, EnumSet.allOf(RoutingProtocol.class));
        List<?> protocolsPropertyChildren = deviceTotalRoutesProperty.getChildren();
        for (Object protocolsPropertyChild : protocolsPropertyChildren) {
            if (protocolsPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty routingProtocolProperty = (RoutesByProtocolProperty) protocolsPropertyChild;
                RoutingProtocol protocol = routingProtocolProperty.getRoutingProtocol();
                // For the OTHER row this is the count grouped under OTHER itself, not the sum of
                // its nested rows.
                List<FullForwardingTableEntry> protocolEntries = sortedTable.get(protocol);
                // update property value:
                routingProtocolProperty.setValue(protocolEntries.size());
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        // update special properties
        List<?> otherProtocolPropertyChildren = deviceOtherProtocolProperty.getChildren();
        for (Object otherProtocolPropertyChild : otherProtocolPropertyChildren) {
            if (otherProtocolPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty otherProtocolProperty = (RoutesByProtocolProperty) otherProtocolPropertyChild;
                RoutingProtocol protocol = otherProtocolProperty.getRoutingProtocol();
                List<FullForwardingTableEntry> protocolEntries = sortedTable.get(protocol);
                // update property value:
                otherProtocolProperty.setValue(protocolEntries.size());
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        // The total is the table's raw entry count, independent of how the per-protocol counts add
        // up.
        deviceTotalRoutesProperty.setValue(forwardingTable.getEntries().length);
        propTableModel.reloadProperties();
    }

    /**
     * Updates the device serial and name properties
     */
    private void updateDeviceInfo(DeviceSerial deviceSerial) {
        // Throws before touching either row, so a null serial leaves the previous device's serial
        // and name shown.
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        // The serial is always set. The name is set only when the config manager returns a
        // DeviceInfo; otherwise the name row is cleared.
        serialProperty.setValue(deviceSerial.getSerialString());
        // Fetched from the config manager on every selection; this panel caches nothing.
        final DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            deviceNameProperty.setValue(deviceInfo.getSystemName());
        } else {
            deviceNameProperty.setValue(null);
        }
    }

    /**
     * Counts here cover only the routes for interfaceName. The device-wide counts are set
     * separately by updateRoutingProtocolsCount, which interfaceSelected calls first.
     */
    private void updateInterfaceProperties(String interfaceName, FullForwardingTable forwardingTable, String pbrStatus) {
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        // sort forwarding table. Since protocols included in the parameter 'other', are not necessarily
        // equal to the list of other protocols handled by the ForwardingTableEngine, get all routes
        Map<RoutingProtocol, List<FullForwardingTableEntry>> sortedTable;
        // Entries are filtered to the interface and grouped by every protocol. As in
        // updateRoutingProtocolsCount, this needs a list for every protocol looked up below.
        sortedTable = ForwardingTableEngine.getForwardingEntriesForInterface(forwardingTable, interfaceName, EnumSet.allOf(RoutingProtocol.class));
        List<?> protocolsPropertyChildren = ifTotalRoutesProperty.getChildren();
        for (Object protocolsPropertyChild : protocolsPropertyChildren) {
            if (protocolsPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty routingProtocolProperty = (RoutesByProtocolProperty) protocolsPropertyChild;
                RoutingProtocol protocol = routingProtocolProperty.getRoutingProtocol();
                List<FullForwardingTableEntry> protocolEntries = sortedTable.get(protocol);
                // update property value:
                routingProtocolProperty.setValue(protocolEntries.size());
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        // update special properties
        List<?> otherProtocolPropertyChildren = ifOtherProtocolProperty.getChildren();
        for (Object otherProtocolPropertyChild : otherProtocolPropertyChildren) {
            if (otherProtocolPropertyChild instanceof RoutesByProtocolProperty) {
                RoutesByProtocolProperty otherProtocolProperty = (RoutesByProtocolProperty) otherProtocolPropertyChild;
                RoutingProtocol protocol = otherProtocolProperty.getRoutingProtocol();
                List<FullForwardingTableEntry> protocolEntries = sortedTable.get(protocol);
                // update property value:
                otherProtocolProperty.setValue(protocolEntries.size());
            } else {
                throw new RuntimeException("unhandled child property type");
            }
        }
        // A second, ungrouped query gives the interface total, so it counts every entry on the
        // interface rather than summing the child rows.
        List<FullForwardingTableEntry> interfaceRoutes = ForwardingTableEngine.getForwardingEntriesForInterface(forwardingTable, interfaceName);
        ifTotalRoutesProperty.setValue(interfaceRoutes.size());
        // The name and route map are set only after the counts, so if a lookup above throws they
        // keep the previous interface's values.
        ifNameProperty.setValue(interfaceName);
        ifPbrStatusProperty.setValue(pbrStatus);
        propTableModel.reloadProperties();
    }

    /**
     * Sets the hidden flag on the three interface rows and on the direct children of interface
     * Total Routes; the OTHER row's nested children get no flag of their own.
     */
    private void hideInterfaceProperties(final boolean hide) {
        ifNameProperty.setHidden(hide);
        ifTotalRoutesProperty.setHidden(hide);
        ifPbrStatusProperty.setHidden(hide);
        List<?> protocolsPropertyChildren = ifTotalRoutesProperty.getChildren();
        for (Object protocolsPropertyChild : protocolsPropertyChildren) {
            // Unlike the value methods, a child of another type is skipped here rather than
            // throwing.
            if (protocolsPropertyChild instanceof Property) {
                Property routingProtocolProperty = (Property) protocolsPropertyChild;
                // hide or show the child property
                routingProtocolProperty.setHidden(hide);
            }
        }
        // Reloading makes the table pick up the changed hidden flags.
        propTableModel.reloadProperties();
    }

    /**
     * Hides or shows the Routes Updated row, device Total Routes and its direct children, with the
     * same skip rule for non-Property children.
     */
    private void hideRoutingProperties(final boolean hide) {
        updateProperty.setHidden(hide);
        deviceTotalRoutesProperty.setHidden(hide);
        List<?> protocolsPropertyChildren = deviceTotalRoutesProperty.getChildren();
        for (Object protocolsPropertyChild : protocolsPropertyChildren) {
            if (protocolsPropertyChild instanceof Property) {
                Property routingProtocolProperty = (Property) protocolsPropertyChild;
                // hide or show the child property
                routingProtocolProperty.setHidden(hide);
            }
        }
        propTableModel.reloadProperties();
    }

}
