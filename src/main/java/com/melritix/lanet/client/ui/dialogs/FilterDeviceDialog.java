/*
 * Lists devices in a table narrowed by a quick text filter, and writes the chosen devices back
 * into a combo box or checkbox list supplied by the caller. Each showDialog overload builds the
 * dialog through a matching private constructor, which fills the device list from its own source,
 * then packs it, sizes it to 700x500, centers it and shows it. The StandardDialog base obtains the
 * table through createContentPanel and the buttons through createButtonPanel. Table selection
 * enables Select. Select or a double click maps the selected view rows back to list rows, pushes
 * those devices into the target, then hides and disposes the dialog.
 */
package com.melritix.lanet.client.ui.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.swing.CheckBoxList;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.text.Formats;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for picking devices for a combobox or checkbox list from a table of devices that the user
 * can filter by typing text.
 */
public class FilterDeviceDialog extends StandardDialog implements ListSelectionListener, MouseListener
{
    private final DateFormat DATE_FORMATTER = Formats.getDeviceSerialTimestampFormat();

    /**
     * Backing rows for the table: the table model wraps this same list, so a model row index is
     * also an index into it, and getSelectedDevices relies on that.
     */
    private final List<HistoricalDeviceInfo2> devices;
    private DeviceTableModel tableModel;
    private TableScrollPane table;
    private QuickTableFilterField filterField;

    /**
     * The write-back target; the checkbox constructor leaves this null, and setSelectedDevices
     * checks the combo before the checkbox list.
     */
    private JComboBox deviceCombo = null;
    private CheckBoxList checkBoxList = null;
    private final SdfConfigManager configManager;
    private final ClientServices services;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ClientPreferences clientPreferences;
    private final ClientGroupService groupService;
    private JButton selectButton;
    private final Map<String,Integer> deviceNameCounts;

    /**
     * Uses the caller's device list and name counts as given, so the table rows follow the
     * caller's list order.
     */
    private FilterDeviceDialog(Window parent, boolean modal, List<HistoricalDeviceInfo2> devices, JComboBox deviceCombo,
            Map<String, Integer> deviceNameCounts, ClientServices services)
    {
        super( parent );
        setModal( modal );
        this.devices = devices;
        this.deviceNameCounts = deviceNameCounts;
        this.deviceCombo = deviceCombo;
        setTitle( "Select Device" );
        this.services = services;
        this.configManager = services.getSdfConfigManager();
        this.historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        this.clientPreferences = services.getClientPreferences();
        this.groupService = services.getGroupService();
        SdfUiUtils.setEscAsCloseAction( this );
    }

    /**
     * Loads its device list from UserDeviceUtils and its name counts from the historical device
     * service, instead of taking them from the caller.
     */
    private FilterDeviceDialog(Window parent, boolean modal, JComboBox deviceCombo, ClientServices services)
    {
        super( parent );
        setModal( modal );
        this.deviceCombo = deviceCombo;
        setTitle( "Select Device" );
        this.services = services;
        configManager = services.getSdfConfigManager();
        historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        devices = UserDeviceUtils.getViewableHistoricalDevices( this.services );
        deviceNameCounts = historicalDeviceInfoService.getDeviceNameCountsMap();
        clientPreferences = services.getClientPreferences();
        groupService = services.getGroupService();
        SdfUiUtils.setEscAsCloseAction( this );
    }

    /**
     * Turns each DeviceInfo into historical info by looking up its serial, keeping the input
     * order; name counts start as an empty map.
     */
    private FilterDeviceDialog(Window parent, boolean modal, JComboBox deviceCombo, List<DeviceInfo> devices, ClientServices services)
    {
        super( parent );
        setModal( modal );
        this.deviceCombo = deviceCombo;
        setTitle( "Select Device" );
        this.services = services;
        configManager = services.getSdfConfigManager();
        historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        clientPreferences = services.getClientPreferences();
        groupService = services.getGroupService();
        this.devices = new LinkedList<>();
        for( DeviceInfo deviceInfo : devices )
        {
            HistoricalDeviceInfo2 historicalInfo = historicalDeviceInfoService.
                    getHistoricalDeviceInfo( deviceInfo.getSerial());
            this.devices.add(historicalInfo);
        }
        deviceNameCounts = new HashMap<>();
        SdfUiUtils.setEscAsCloseAction( this );
    }


    /**
     * Multi-select variant: reads every entry of the checkbox list's model as a device, so rows
     * follow the list order, and the title becomes plural.
     */
    private FilterDeviceDialog(Window parent, boolean modal, CheckBoxList deviceList,
            Map<String, Integer> deviceNameCount, ClientServices services )
    {
        super( parent );
        setModal( modal );
        setTitle( "Select Devices" );
        this.services = services;
        configManager = services.getSdfConfigManager();
        historicalDeviceInfoService = services.getHistoricalDeviceInfoService();

        clientPreferences = services.getClientPreferences();
        groupService = services.getGroupService();
        this.checkBoxList = deviceList;
        this.devices = new LinkedList<>();
        ListModel model = deviceList.getModel();

        for( int i = 0; i < model.getSize(); i++ )
        {
            // Every list element must be a DeviceInfo; any other type throws ClassCastException at
            // this cast.
            DeviceInfo info = (DeviceInfo) model.getElementAt( i );
            HistoricalDeviceInfo2 historicalInfo = historicalDeviceInfoService.getHistoricalDeviceInfo( info.getSerial() );
            devices.add( historicalInfo );
        }

        this.deviceNameCounts = deviceNameCount;
        SdfUiUtils.setEscAsCloseAction( this );
    }

    /**
     * Builds historical device info for each combo entry. The entry type is taken from the first
     * element's simple class name, uppercased and mapped onto ComboElementType, and every element
     * is then cast to that type. An empty combo gives an empty list. DEVICEINFO and
     * HISTORICALDEVICEINFO2 entries fall to the default branch and also give an empty list.
     */
    public static List<HistoricalDeviceInfo2> extractDevicesFromComboBox( JComboBox comboBox, ClientServices services )
    {
        List<HistoricalDeviceInfo2> historicalDevices = new LinkedList<>();
        ComboBoxModel model = comboBox.getModel();
        if( model.getSize() > 0 )
        {
            String name = model.getElementAt(0).getClass().getSimpleName();
            HistoricalDeviceInfoService historicalService = services.getHistoricalDeviceInfoService();
            DeviceSerial serial;
            // A class whose uppercased simple name matches no constant makes valueOf throw
            // IllegalArgumentException.
            ComboElementType elementClass = ComboElementType.valueOf(name.toUpperCase());
            switch(elementClass)
            {
                case DEVICEID:
                    for( int i = 0; i < model.getSize(); i++ )
                    {
                        serial = ((DeviceId)model.getElementAt(i)).getDeviceSerial();
                        HistoricalDeviceInfo2 device = historicalService.getHistoricalDeviceInfo( serial );
                        historicalDevices.add( device );
                    }
                    break;
                case STRING:
                    for( int i = 0; i < model.getSize(); i++ )
                    {
                        String device = (String)model.getElementAt(i);
                        // String entries are resolved to a serial through GadgetUtils. Those that
                        // resolve to null are skipped, so the result can be shorter than the
                        // combo.
                        serial = GadgetUtils.getDeviceSerial( services, device );
                        if( serial != null )
                        {
                            historicalDevices.add( historicalService.getHistoricalDeviceInfo( serial ) );
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return historicalDevices;
    }


    /**
     * Setting both the minimum size and the size after pack replaces the packed size with 700x500.
     * For a modal dialog, setVisible blocks until the dialog closes, so the combo already holds
     * the choice when this returns.
     */
    public static void showDialog(
            Window parent, boolean modal, List<HistoricalDeviceInfo2> devices, JComboBox deviceCombo, Map<String,Integer> deviceNameCounts,
            ClientServices services)
    {
        FilterDeviceDialog dialog = new FilterDeviceDialog( parent, modal, devices, deviceCombo, deviceNameCounts,
                services );
        dialog.pack();
        dialog.setMinimumSize( new Dimension( 700, 500 ) );
        dialog.setSize( new Dimension( 700, 500 ) );
        UiUtils.centerWindow( dialog );
        dialog.setVisible( true );
    }

    /**
     * Same display sequence; the device list comes from UserDeviceUtils.
     */
    public static void showDialog(
            Window parent, boolean modal, JComboBox deviceCombo, ClientServices services)
    {
        FilterDeviceDialog dialog = new FilterDeviceDialog( parent, modal, deviceCombo, services );
        dialog.pack();
        dialog.setMinimumSize( new Dimension( 700, 500 ) );
        dialog.setSize( new Dimension( 700, 500 ) );
        UiUtils.centerWindow( dialog );
        dialog.setVisible( true );
    }

    /**
     * Same display sequence; the rows come from the given DeviceInfo list.
     */
    public static void showDialog(
            Window parent, boolean modal, JComboBox deviceCombo, List<DeviceInfo> deviceList, ClientServices services)
    {
        FilterDeviceDialog dialog = new FilterDeviceDialog( parent, modal, deviceCombo, deviceList, services);
        dialog.pack();
        dialog.setMinimumSize( new Dimension( 700, 500 ) );
        dialog.setSize( new Dimension( 700, 500 ) );
        UiUtils.centerWindow( dialog );
        dialog.setVisible( true );
    }

    /**
     * Same display sequence for a checkbox list target, the only path where several rows can be
     * selected.
     */
    public static void showDialog( Window parent, boolean modal, CheckBoxList deviceList,
            Map<String, Integer> deviceNameCount, ClientServices services )
    {
        FilterDeviceDialog dialog = new FilterDeviceDialog( parent, modal, deviceList, deviceNameCount, services );
        dialog.pack();
        dialog.setMinimumSize( new Dimension( 700, 500 ) );
        dialog.setSize( new Dimension( 700, 500 ) );
        UiUtils.centerWindow( dialog );
        dialog.setVisible( true );
    }

    /**
     * Table model over the device list. Each cell is computed on demand in getValueAt by querying
     * the config manager, services and group service, with no caching between calls.
     */
    private class DeviceTableModel extends AbstractTableModel
    {
        /**
         * Index positions here must line up with the case numbers in getValueAt's switch.
         */
        private final String [] COLUMN_NAMES = {"Device Name", "Device Address", "Vendor", "Model", "Group", "Node", "Site", "Tags"};

        private List<HistoricalDeviceInfo2> devices;

        public DeviceTableModel( List<HistoricalDeviceInfo2> devices )
        {
            this.devices = devices;
        }

        public int getRowCount()
        {
            return devices.size();
        }

        public int getColumnCount()
        {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int col)
        {
            return COLUMN_NAMES[col];
        }

        public Object getValueAt( int row, int column )
        {
            // A row outside the list, or a column past 7, gives null.
            if( row > -1 && row < devices.size() )
            {
                HistoricalDeviceInfo2 device = devices.get( row );
                // When getDeviceInfo returns null, the Vendor and Model columns show empty
                // strings.
                DeviceInfo currentDevice = configManager.getDeviceInfo( device.getDeviceSerial() );

                switch( column )
                {
                    // Prefers the service's modified DeviceId over the stored one, then shows the
                    // system name or the host name according to the client preference.
                    case 0:
                        DeviceSerial deviceSerial = device.getDeviceSerial();
                        DeviceId deviceId = historicalDeviceInfoService.
                                        getModifiedDeviceId(deviceSerial);
                        if (deviceId == null)
                            deviceId = device.getDeviceId();
                        if ( clientPreferences.getUseDeviceNamePreference() )
                        {
                            return deviceId.getSystemName();
                        } else
                        {
                            return deviceId.getHostName();
                        }
                    case 1:
                        return device.getDeviceAddress().format();
                    case 2:
                        return (currentDevice != null) ? currentDevice.getVendorProduct().getVendor().getVendorName() : "";
                    case 3:
                        return (currentDevice != null) ? currentDevice.getVendorProduct().getModel() : "";
                    case 4:
                        Group2 group = getDeviceGroup(device.getDeviceSerial());
                        return (group != null) ? group.getName() : "";
                    case 5:
                        return getNode(device.getDeviceSerial());
                    case 6:
                        return getSiteTag(device.getDeviceSerial());
                    case 7:
                        return getStringTags(device.getDeviceSerial());
                }
            }
            return null;
        }

        /**
         * Joins only STR-type tags, in set iteration order, with ", ". For example, tags A and B
         * build ", A, B", which then becomes "A, B"; with no such tags the result is "".
         */
        private String getStringTags(DeviceSerial serial)
        {
            DeviceEntityId id = new DeviceEntityId( serial);
            UserDefinedEntityProperties props = services.getUserDefinedEntityProperties();
            Set<EntityTag> tags = props.getTagsForEntityId(id);
            String result = "";
            for (EntityTag tag : tags)
            {
                if(tag.getType() == EntityTag.EntityTagType.STR)
                {
                    result += ", " + tag.toString();
                }
            }
            if (!result.equals(""))
            {
                // drop the leading ", " separator
                result = result.substring(2);
            }
            return result;
        }

        /**
         * Only one name is kept: with several SITE tags the last one iterated wins, and with none
         * the result is "".
         */
        private String getSiteTag(DeviceSerial serial)
        {
            DeviceEntityId id = new DeviceEntityId( serial);
            UserDefinedEntityProperties props = services.getUserDefinedEntityProperties();
            Set<EntityTag> site = props.getTagsForEntityId(id, EntityTag.EntityTagType.SITE);
            String result = "";
            for (EntityTag tag : site)
            {
                result = tag.getName();
            }
            return result;
        }

        /**
         * Scans every known node for the device's node id and returns the first match's name, or
         * "" when none matches.
         */
        private String getNode(DeviceSerial serial)
        {
            NodeId nodeId = configManager.getNodeIdForDevice(serial);
            for ( NodeInfo nodeInfo : services.getNodeManager().getNodeInfos())
            {
                if (nodeInfo.getNodeId().equals(nodeId))
                {
                    return nodeInfo.getName();
                }
            }
            return "";
        }

        /**
         * A null group shows as an empty Group cell.
         */
        private Group2 getDeviceGroup(DeviceSerial serial)
        {
            return groupService.getGroupWithMember( serial );
        }
    }

    /**
     * Returning null leaves the dialog without a banner.
     */
    @Override
    public JComponent createBannerPanel()
    {
        return null;
    }

    /**
     * Selected rows are view indexes in the filtered table. getActualRowsAt maps them through the
     * filter wrapper to indexes in DeviceTableModel, which are also indexes into devices. For
     * example, if the filter shows list rows 3 and 7 as view rows 0 and 1, selecting view row 1
     * returns devices.get(7).
     */
    private List<HistoricalDeviceInfo2> getSelectedDevices()
    {
        int [] selectedRows = table.getSelectedRows();

        int [] actualRows = TableModelWrapperUtils.getActualRowsAt(table.getTableModel(), selectedRows, false);

        return Arrays.stream(actualRows).mapToObj(devices::get).collect(Collectors.toList());
    }

    /**
     * Writes the choice into whichever target exists. A combo takes only the first selected device
     * and is left untouched when its model is empty or nothing is selected. The checkbox list
     * receives every selected device.
     */
    private void setSelectedDevices( List<HistoricalDeviceInfo2> selectedDevices )
    {
        ValidationUtils.checkNull( selectedDevices );
        if(deviceCombo != null)
        {
            ComboBoxModel model = deviceCombo.getModel();
            String className;
            ComboElementType comboElementType;

            if( model.getSize() == 0 )
            {
                return;
            }
            // Unlike extractDevicesFromComboBox, the type is read from the last element's class
            // name; valueOf throws for a name matching no constant.
            className = model.getElementAt(model.getSize() - 1).getClass().getSimpleName().toUpperCase();
            comboElementType = ComboElementType.valueOf(className);

            if( !selectedDevices.isEmpty() )
            {
                HistoricalDeviceInfo2 historicalDeviceInfo = selectedDevices.get(0);

                switch ( comboElementType )
                {
                    case DEVICEID:
                        DeviceSerial deviceSerial = historicalDeviceInfo.getDeviceSerial();
                        DeviceId deviceId = historicalDeviceInfoService.getModifiedDeviceId( deviceSerial );
                        if ( deviceId == null )
                            deviceId = historicalDeviceInfo.getDeviceId();
                        // Selects the same DeviceId form the name column shows, modified id first.
                        model.setSelectedItem( deviceId );
                        break;
                    case STRING:
                        // String entries are matched by device host name.
                        model.setSelectedItem( historicalDeviceInfo.getDeviceHostName() );
                        break;
                    case DEVICEINFO:
                        // Finds the entry with the same serial. The inner break leaves only the
                        // for loop; the break after it then leaves the switch.
                        for ( int itemIndex = 0; itemIndex < model.getSize(); itemIndex++ )
                        {
                            Object currentElement = model.getElementAt( itemIndex );
                            if ( currentElement instanceof DeviceInfo )
                            {
                                DeviceInfo currentDeviceInfo = (DeviceInfo) currentElement;
                                if ( currentDeviceInfo.getSerial().equals( historicalDeviceInfo.getDeviceSerial() ) )
                                {
                                    model.setSelectedItem( currentDeviceInfo );
                                    break;
                                }
                            }
                        }
                        break;
                    case HISTORICALDEVICEINFO2:
                        // This case sets the selection on the combo itself rather than on its
                        // model.
                        deviceCombo.setSelectedItem( historicalDeviceInfo );
                        break;
                    default:
                        break;
                }
            }
        }
        else if( checkBoxList != null )
        {
            // Each device is checked through its current DeviceInfo from the config manager. This
            // only adds checks; nothing already checked is cleared here.
            for( HistoricalDeviceInfo2 device : selectedDevices )
            {
                DeviceInfo deviceInfo = configManager.getDeviceInfo( device.getDeviceSerial() );
                checkBoxList.addCheckBoxListSelectedValue( deviceInfo, true );
            }
        }
    }

    /**
     * The selection is read and written back first, while the table still exists, and only then is
     * the dialog hidden and disposed.
     */
    private void getAndSetSelectedDevices()
    {
        setSelectedDevices( getSelectedDevices() );
        setVisible( false );
        this.dispose();
    }

    /**
     * Builds Select and Cancel, placed by ButtonPanel under the AFFIRMATIVE and CANCEL roles.
     * Cancel closes the dialog without writing anything back.
     */
    @Override
    public ButtonPanel createButtonPanel()
    {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );

        panel.add( selectButton = new JButton( new ActionBean().setName("Select").setActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                getAndSetSelectedDevices();
            }
        })), "AFFIRMATIVE" );

        panel.add( new JButton(new ActionBean().setName( "Cancel" ).
            setActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed( ActionEvent e )
                        {
                            setVisible( false );
                            FilterDeviceDialog.this.dispose();
                        }
                    }) ), "CANCEL" );


        // Select stays off until valueChanged sees a selected row.
        selectButton.setEnabled( false );

        return panel;
    }

    /**
     * The table shows the filter field's display model, which wraps tableModel. View row numbers
     * therefore differ from list indexes once text is typed, and getSelectedDevices has to map
     * them back.
     */
    @Override
    public JComponent createContentPanel()
    {
        JPanel contentPanel = new JPanel();

        tableModel = new DeviceTableModel(devices);

        filterField = new QuickTableFilterField();

        filterField.setHintText( "Type to search devices" );
        filterField.setTableModel( tableModel );

        table = new TableScrollPane((FilterableTableModel) filterField.getDisplayTableModel());
        table.getMainTable().getColumnModel().getColumn( 0 ).setPreferredWidth( 200 );

        // Only the checkbox target can take several devices, so every combo case allows a single
        // row.
        if ( checkBoxList != null )
        {
            table.getMainTable().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        } else
        {
            table.getMainTable().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        // The dialog itself listens for selection changes, to toggle Select, and for clicks, to
        // catch double clicks.
        table.getMainTable().getSelectionModel().addListSelectionListener( this );
        table.getMainTable().addMouseListener(this);

        contentPanel.setLayout( new MigLayout("") );
        contentPanel.add( filterField, "width 300, span 2, grow, gaptop10, wrap" );
        contentPanel.add( table, "gaptop 10, grow, push, span, wrap" );

        return contentPanel;
    }

    /**
     * getSelectedRow is -1 when nothing is selected, which disables Select.
     */
    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        if( table.getSelectedRow() >= 0 )
        {
            selectButton.setEnabled( true );
        }
        else
        {
            selectButton.setEnabled( false );
        }
    }

    /**
     * A double click acts like Select. With no row selected the list is empty, so no device is
     * written back, and the dialog still closes.
     */
    @Override
    public void mouseClicked( MouseEvent e )
    {
        if( e.getClickCount() == 2 )
        {
            getAndSetSelectedDevices();
        }
    }

    /**
     * Only clicks matter; these mouse events are ignored.
     */
    @Override
    public void mousePressed( MouseEvent e ) {}
    @Override
    public void mouseReleased( MouseEvent e ) {}
    @Override
    public void mouseEntered( MouseEvent e ) {}
    @Override
    public void mouseExited( MouseEvent e ) {}

    /**
     * Constant names must equal the uppercased simple class names of combo entries, because both
     * combo paths find the constant through valueOf.
     */
    private enum ComboElementType
    {
        STRING, DEVICEID, DEVICEINFO, HISTORICALDEVICEINFO2;
    }
}
