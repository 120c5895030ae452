/*
 * Shows the settings of one selected IP SLA entry as a property table with three columns (name,
 * value, unit) and writes edited values back into that entry. loadDetail rebuilds the pane, gets
 * the rows for the selected entry from IpSlaProperties, and gives each row an editor context, a
 * converter context and, where rows depend on each other, listeners that recompute those rows. The
 * dependent rows cover the URL built from its child rows, the codec defaults, the micro-precision
 * and clock settings, and enhanced history. validateFields turns bad address and URL rows into
 * error messages, and updateModel copies the row values into the entity, first by entry type and
 * then for the common settings. clearProperties removes exactly the listeners loadDetail adds, so
 * the two must change together.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.FormattedTextFieldCellEditor;
import com.jidesoft.grid.ListComboBoxCellEditor;
import com.jidesoft.grid.MultilineStringCellEditor;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StringArrayCellEditor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The panel uses selectedIpsla, parent, updater, entityValidator, HOSTNAME_CIDR_VALIDATOR,
 * setErrorMessages and the DHCP id and port formatters without declaring them, so they come from
 * its type hierarchy. The rows shown always belong to the entry most recently loaded by
 * loadDetail.
 */
public class IpSlaPropertiesPanel extends IpSlaSettingsPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Top-level rows for the current entry. This same list instance is given to the table model,
     * loadDetail fills it, and clearProperties empties it. Child rows such as the URL parts are
     * reached through getChildren and are not in this list.
     */
    private final List<IpSlaProperty> ipslaProperties = new ArrayList<>();

    /**
     * These three are replaced every time init runs, which loadDetail does on every load. Never
     * keep a reference to an older table or model.
     */
    private PropertyTable propertyTable;
    private PropertyTableModel propertyTableModel;
    private PropertyPane propertyPane;

    /**
     * Set once in the constructor. When it is false, isCellEditable returns false for every cell,
     * whatever a row's own editable flag says.
     */
    private boolean isEditable = false;
    private final List<String> interfaceNames = new ArrayList<>();

    /**
     * The codec choices in the combo box, in this order. NONE is the choice that makes the
     * advantage factor row read-only, both in loadDetail and in updateCodecProperty.
     */
    private static JitterIpSla.CodecType[] CODECTYPES = new JitterIpSla.CodecType[]{
            JitterIpSla.CodecType.G711ALAW,
            JitterIpSla.CodecType.G711ULAW,
            JitterIpSla.CodecType.G729A,
            JitterIpSla.CodecType.NONE
    };
    /**
     * Every ClockRateUnit constant, in declaration order, offered by the clock unit combo box.
     */
    private static JitterIpSla.ClockRateUnit[] UNITS = JitterIpSla.ClockRateUnit.values();
    /**
     * The filter type choices, in this order. The array is passed to the editor factory as is, not
     * copied.
     */
    private static IpSla.FilterType[] FILTERTYPES = new IpSla.FilterType[]{
            IpSla.FilterType.ALL,
            IpSla.FilterType.FAILURE,
            IpSla.FilterType.NONE,
            IpSla.FilterType.OVER_THRESHOLD
    };

    /**
     * Each integer formatter is built once, when the class is initialised, from a range in
     * entityValidator, and all panel instances share it. loadDetail attaches them to rows by
     * property type through a ConverterContext, so a range change belongs in the validator, not
     * here.
     */
    private static DefaultFormatter packetsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaJitterPacketValidator(), true, true);
    private static DefaultFormatter pathJitterPacketsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaPathJitterPacketValidator(), true, true);
    private static DefaultFormatter intervalFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaJitterIntervalValidator(true), true, true);
    private static DefaultFormatter pathJitterIntervalFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaPathJitterIntervalValidator(), true, true);
    private static DefaultFormatter icmpJitterIntervalFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaIcmpJitterIntervalValidator(), true, true);
    private static DefaultFormatter sizeFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaSizeValidator(), true, true);
    private static DefaultFormatter jitterSizeFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaJitterSizeValidator(true, false), true, true);
    private static DefaultFormatter udpEchoSizeFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaUdpEchoSizeValidator(), true, true);
    private static DefaultFormatter advantageFactorFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaJitterCodecAdvantageFactorValidator(), true, true);

    private static DefaultFormatter hopsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaPathEchoHopsKeptValidator(), true, true);
    private static DefaultFormatter pathsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaPathEchoPathsKeptValidator(), true, true);
    private static DefaultFormatter samplesFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaPathEchoSamplesKeptValidator(), true, true);
    private static DefaultFormatter hoursOfStatsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaHoursOfStatsKeptValidator(), true, true);
    private static DefaultFormatter distOfStatsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaDistOfStatsKeptValidator(), true, true);
    private static DefaultFormatter statDistIntervalFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaStatsDistIntervalValidator(), true, true);
    private static DefaultFormatter livesFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaLivesKeptValidator(), true, true);
    private static DefaultFormatter bucketsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaBucketValidator(), true, true);

    private static DefaultFormatter frequencyFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaFrequencyValidator(), true, true);
    private static DefaultFormatter timeoutFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaTimeoutValidator(), true, true);
    private static DefaultFormatter thresholdFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaThresholdValidator(), true, true);
    private static DefaultFormatter icmpJitterThresholdFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaIcmpJitterThresholdValidator(), true, true);
    private static DefaultFormatter durationFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaVideoDurationValidator(), true, true);
    private static DefaultFormatter ehIntervalFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaEnhancedHistoryIntervalValidator(), true, true);
    private static DefaultFormatter ehBucketsFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaEnhancedHistoryBucketValidator(), true, true);

    private static DefaultFormatter tosFormatter = Formatters.getIntegerFormatter(entityValidator.getIpSlaTosValidator(), true, true);

    /**
     * The clock rate range depends on the clock unit: 0 to 100000 for ABSOLUTE and 0 to 100 for
     * PERCENT. loadDetail picks one of the two from the unit value at load time.
     */
    private static DefaultFormatter clockRateAbsoluteFormatter = Formatters.getIntegerFormatter(new RangeValidator(0, 100000, false), true, true);
    private static DefaultFormatter clockRatePercentFormatter = Formatters.getIntegerFormatter(new RangeValidator(0, 100, false), true, true);

    /**
     * Registered for Integer in createTable against IntegerFormattedTextFieldCellEditorFactory.
     * loadDetail gives it to every row whose value is an Integer, so those rows edit through
     * IntegerFormattedTextFieldCellEditor.
     */
    private static EditorContext integerEditorContext = new EditorContext("ipslaInteger", Formatters.getIntegerFormatter(true, false));

    /**
     * Each listener only forwards to a method that recomputes dependent rows. They are kept in
     * fields so that clearProperties can remove the same instances that loadDetail added. A new
     * anonymous listener at removal time would not match and would stay attached.
     */
    private PropertyChangeListener ftpUrlPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            updateFtpUrlProperty();
        }
    };

    /**
     * Added to every child row of the HTTP URL row, so an edit to a child rebuilds the URL value.
     */
    private PropertyChangeListener httpUrlPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            updateUrlProperty();
        }
    };

    /**
     * Added to the codec row only. A codec change resets packets, interval and size, and sets
     * whether the advantage factor can be edited.
     */
    private PropertyChangeListener codecPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            updateCodecProperty();
        }
    };

    /**
     * Added to the micro-precision flag row. It switches whether the clock unit, clock rate and
     * high-probing rows can be edited.
     */
    private PropertyChangeListener microPrecisionPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            updateMicroPrecisionProperty();
        }
    };

    /**
     * Added to the clock unit row, where it decides whether the clock rate row can be edited.
     */
    private PropertyChangeListener clockTolerancePropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            updateClockToleranceProperty();
        }
    };

    /**
     * Added to the enhanced history flag row, where it locks or unlocks the history interval and
     * bucket rows.
     */
    private PropertyChangeListener enhancedHistoryPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            updateEnhancedHistoryProperty();
        }
    };


    /**
     * Builds a read-only panel: no cell can be edited whatever the rows allow.
     */
    public IpSlaPropertiesPanel(IpSlaEntriesPanel parent, List<String> interfaceNames) {
        this(parent, false, interfaceNames);
    }

    public IpSlaPropertiesPanel(IpSlaEntriesPanel parent, boolean isEditable, List<String> interfaceNames) {
        super(parent);
        this.isEditable = isEditable;
        this.interfaceNames.add("<none>");
        this.interfaceNames.addAll(interfaceNames);
        init();
    }

    /**
     * On the first call propertyPane is still null and nothing is removed. On later calls, from
     * loadDetail, the old pane is removed first, so panes do not stack in the BorderLayout centre.
     */
    private void init() {
        if (propertyPane != null) {
            this.remove(propertyPane);
        }
        this.setLayout(new BorderLayout());
        this.add(createPropertiesPane(), BorderLayout.CENTER);
    }

    /**
     * Stores the new table and pane in their fields, which later code reads, and hides the
     * PropertyPane toolbar.
     */
    private JComponent createPropertiesPane() {
        propertyTable = createTable();
        propertyPane = new PropertyPane(propertyTable);
        propertyPane.setShowToolBar(false);
        return propertyPane;
    }

    /**
     * JIDE's default converters and editors are initialised before the Integer editor is
     * registered, so this panel's integerEditorContext maps to
     * IntegerFormattedTextFieldCellEditorFactory. The model wraps ipslaProperties directly, so
     * changing the list and then calling setOriginalProperties changes what the table shows.
     */
    private PropertyTable createTable() {
        ObjectConverterManager.initDefaultConverter();
        CellEditorManager.initDefaultEditor();
        CellEditorManager.registerEditor(Integer.class, new IntegerFormattedTextFieldCellEditorFactory(), integerEditorContext);
        propertyTableModel = new PropertyTableModel(ipslaProperties) {
            // A fixed third column holds the unit. It is not a JIDE property column, so getValueAt
            // below supplies its values.
            public int getColumnCount() {
                return 3;
            }

            // Only the value column, index 1, can ever be edited. In an editable panel the row's
            // own flag decides. In a read-only panel isEditable is false and is returned as is.
            // For example, column 1 of an editable row is editable only when the panel was built
            // with isEditable true.
            public boolean isCellEditable(int rowIndex, int colIndex) {
                if (colIndex != 1) {
                    return false;
                }
                if (isEditable) {
                    // Uses the model field rather than this, which gives the same object once the
                    // assignment at the end of this statement has run, and a table call always
                    // comes after that.
                    return propertyTableModel.getPropertyAt(rowIndex).isEditable();
                }
                return isEditable;
            }


            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                // Columns 0 and 1 keep JIDE's name and value behaviour. Only column 2 is computed
                // here.
                if (columnIndex <= 1) {
                    return super.getValueAt(rowIndex, columnIndex);
                }
                // third column shows the unit of the property
                Property property = getPropertyAt(rowIndex);
                // Rows that are not IpSlaProperty, such as JIDE category rows, have no property
                // type, so their unit cell is blank.
                if (property instanceof IpSlaProperty) {
                    return ((IpSlaProperty) property).getIpslaPropertyType().getUnit();
                }
                return "";
            }
        };
        // The column widths below depend on the model reporting exactly three columns, since
        // getColumn(2) must exist.
        propertyTable = new PropertyTable(propertyTableModel);
        propertyTable.setRowHeight(20);
        // Expands every row so child rows such as the URL parts show without a click. loadDetail
        // expands again after it loads new rows.
        propertyTable.expandAll();
        TableColumn nameColumn = propertyTable.getColumnModel().getColumn(0);
        nameColumn.setPreferredWidth(120);
        nameColumn.setWidth(120);
        TableColumn valueColumn = propertyTable.getColumnModel().getColumn(1);
        valueColumn.setPreferredWidth(80);
        valueColumn.setWidth(80);
        TableColumn unitColumn = propertyTable.getColumnModel().getColumn(2);
        unitColumn.setPreferredWidth(50);
        unitColumn.setWidth(50);

        return propertyTable;
    }

    /**
     * Changes the pane that exists now. loadDetail builds a new pane through init, so the setting
     * applies until the next load.
     */
    public void setShowDescriptionPane(boolean show) {
        propertyPane.setShowDescription(show);
    }

    /**
     * Only delegates. Loading and clearing are reached through the inherited logic and the
     * overrides below.
     */
    @Override
    public void setSelected(IpSla entry) {
        super.setSelected(entry);
    }

    /**
     * init runs first and replaces the table and model. clearProperties then removes the listeners
     * from the previous rows and empties both the list and the new model. The rows for
     * selectedIpsla are then built and wired. The order matters: the rows must be in the model
     * before the switch below, because several cases look up other rows by name.
     */
    protected void loadDetail() {
        init();
        clearProperties();

        // The frequency of the entry's group schedule, if any, is looked up by entry id and passed
        // on, so the rows can reflect it.
        Integer groupFrequency = parent.getGroupScheduleFrequency(selectedIpsla.getId());
        ipslaProperties.addAll(IpSlaProperties.makeIpSlaProperties(selectedIpsla, groupFrequency));

        // The rows are handed to the model before wiring, so that getProperty lookups inside the
        // switch, such as the codec or clock unit rows, find rows that come later in the list.
        propertyTableModel.setOriginalProperties(ipslaProperties);
        for (IpSlaProperty property : ipslaProperties) {
            // Every top-level row gets updater. Child rows of the URL rows only get the URL
            // listeners added below.
            property.addPropertyChangeListener(updater);

            IpSlaProperties.IpSlaPropertyType propertyType = property.getIpslaPropertyType();
            // The default editor is chosen by value type: Boolean rows get a check box and Integer
            // rows get the integer editor. A switch case below may replace it. A row whose value
            // is null at load time gets neither.
            if (property.getValue() instanceof Boolean) {
                property.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
            }

            if (property.getValue() instanceof Integer) {
                property.setEditorContext(integerEditorContext);
            }

            // The display name is reused as the editor and converter context name for the
            // formatted types.
            String name = propertyType.getName();
            switch (propertyType) {
                // Tag and owner are edited as multi-line text. They have no converter, so their
                // text is kept as typed.
                case TAG:
                    property.setEditorContext(MultilineStringCellEditor.CONTEXT);
                    break;
                case OWNER:
                    property.setEditorContext(MultilineStringCellEditor.CONTEXT);
                    break;
                case SOURCE_INTER:
                    if (!property.hasValue()) {
                        property.setValue("<none>");
                    }
                    EditorContext interfaceEditorContext = new EditorContext("Source Interface");
                    CellEditorManager.registerEditor(propertyType.getClassType(), new ListComboBoxCellEditorFactory(interfaceNames), interfaceEditorContext);
                    property.setEditorContext(interfaceEditorContext);
                    break;
                // The circuit id formatter is both the editor's formatter and the display
                // converter, so what is shown and what can be typed follow the same format.
                case CIRCUIT_ID:
                    EditorContext circuitEditorContext = new EditorContext(name, dhcpCircuitIdFormatter);
                    CellEditorManager.registerEditor(propertyType.getClassType(), new ClassTypeFormattedTextFieldCellEditorFactory(propertyType.getClassType()), circuitEditorContext);
                    ConverterContext circuitIdConverterContext = new ConverterContext(name, dhcpCircuitIdFormatter);
                    property.setConverterContext(circuitIdConverterContext);
                    property.setEditorContext(circuitEditorContext);
                    break;
                // Same wiring as the circuit id row, with the remote id formatter.
                case REMOTE_ID:
                    EditorContext remoteEditorContext = new EditorContext(name, dhcpRemoteIdFormatter);
                    CellEditorManager.registerEditor(propertyType.getClassType(), new ClassTypeFormattedTextFieldCellEditorFactory(propertyType.getClassType()), remoteEditorContext);
                    ConverterContext remoteIdConverterContext = new ConverterContext(name, dhcpRemoteIdFormatter);
                    property.setConverterContext(remoteIdConverterContext);
                    property.setEditorContext(remoteEditorContext);
                    break;
                // Every IpSlaProperty child (user name, password, address and the use-default
                // flag) gets the FTP listener, so editing any of them rebuilds the URL value. Only
                // the use-default flag gets a check box editor.
                case FTP_URL:


                    for (Object child : property.getChildren()) {
                        if (child instanceof IpSlaProperty) {
                            IpSlaProperty prop = (IpSlaProperty) child;
                            if (prop.getIpslaPropertyType() == IpSlaProperties.IpSlaPropertyType.IS_USE_DEFAUL) {
                                prop.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
                            }
                            prop.addPropertyChangeListener(ftpUrlPropertyChangeListener);
                        }

                    }
                    break;
                case HTTP_URL:
                    for (Object child : property.getChildren()) {
                        if (child instanceof IpSlaProperty) {
                            IpSlaProperty prop = (IpSlaProperty) child;
                            prop.addPropertyChangeListener(httpUrlPropertyChangeListener);
                        }
                    }
                    break;
                // Ports only get a display converter. Their editor stays the Integer editor chosen
                // above when the value is an Integer.
                case SOURCE_PORT:

                    ConverterContext sourcePortConverterContext = new ConverterContext(name, sourcePortFormatter);
                    property.setConverterContext(sourcePortConverterContext);
                    break;
                case DESTINATION_PORT:
                    ConverterContext destPortConverterContext = new ConverterContext(name, destPortFormatter);
                    property.setConverterContext(destPortConverterContext);
                    break;
                // The combo box offers only CODECTYPES, not every CodecType constant. The listener
                // added here resets packets, interval and size whenever the codec changes.
                case CODEC_TYPE:
                    EditorContext codecEditorContext = new EditorContext(JitterIpSla.CodecType.class.getName());
                    CellEditorManager.registerEditor(propertyType.getClassType(), new ArrayListComboBoxCellEditorFactory(CODECTYPES, JitterIpSla.CodecType.class), codecEditorContext);
                    property.setEditorContext(codecEditorContext);
                    property.addPropertyChangeListener(codecPropertyChangeListener);
                    break;
                // Plain jitter packets and ICMP jitter packets share one range formatter.
                case PACKETS:
                case ICMP_JITTER_PACKETS:
                    ConverterContext packetsConverterContext = new ConverterContext(name, packetsFormatter);
                    property.setConverterContext(packetsConverterContext);
                    break;
                case PATH_JITTER_PACKETS:
                    ConverterContext pathJitterPacketsConverterContext = new ConverterContext(name, pathJitterPacketsFormatter);
                    property.setConverterContext(pathJitterPacketsConverterContext);
                    break;
                case INTERVAL:
                    ConverterContext intervalConverterContext = new ConverterContext(name, intervalFormatter);
                    property.setConverterContext(intervalConverterContext);
                    break;
                case PATH_JITTER_INTERVAL:
                    ConverterContext pathJitterIntervalConverterContext = new ConverterContext(name, pathJitterIntervalFormatter);
                    property.setConverterContext(pathJitterIntervalConverterContext);
                    break;
                case ICMP_JITTER_INTERVAL:
                    ConverterContext icmpJitterIntervalConverterContext = new ConverterContext(name, icmpJitterIntervalFormatter);
                    property.setConverterContext(icmpJitterIntervalConverterContext);
                    break;
                case SIZE:
                    ConverterContext sizeConverterContext = new ConverterContext(name, sizeFormatter);
                    property.setConverterContext(sizeConverterContext);
                    break;
                case JITTER_SIZE:
                    ConverterContext jitterSizeConverterContext = new ConverterContext(name, jitterSizeFormatter);
                    property.setConverterContext(jitterSizeConverterContext);
                    break;
                case UDP_ECHO_SIZE:
                    ConverterContext udpEchoSizeConverterContext = new ConverterContext(name, udpEchoSizeFormatter);
                    property.setConverterContext(udpEchoSizeConverterContext);
                    break;
                // Looks up the codec row by name. Any entry that has an advantage factor row must
                // also have a codec row, or this line fails. With codec NONE the row is read-only.
                // Any other value, null included, leaves it editable.
                case ADVANTAGE_FACTOR:
                    ConverterContext advantageFactorConverterContext = new ConverterContext(name, advantageFactorFormatter);
                    property.setConverterContext(advantageFactorConverterContext);

                    IpSlaProperty codecProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CODEC_TYPE.getName());
                    JitterIpSla.CodecType type = (JitterIpSla.CodecType) codecProperty.getValue();
                    property.setEditable(type != JitterIpSla.CodecType.NONE);

                    break;
                // updateMicroPrecisionProperty looks up the micro flag, clock rate, clock unit and
                // high-probing rows by name, so all four must be in the model. It is called from
                // several cases, and the result does not depend on which row comes first.
                case IS_MICRO:

                    property.addPropertyChangeListener(microPrecisionPropertyChangeListener);
                    updateMicroPrecisionProperty();
                    break;
                // The clock unit combo box lists all UNITS. A unit change only re-runs
                // updateClockToleranceProperty.
                case CLOCK_UNIT:

                    EditorContext clockUnitEditorContext = new EditorContext(JitterIpSla.ClockRateUnit.class.getName());
                    CellEditorManager.registerEditor(JitterIpSla.ClockRateUnit.class, new ArrayListComboBoxCellEditorFactory(UNITS, JitterIpSla.ClockRateUnit.class), clockUnitEditorContext);
                    property.setEditorContext(clockUnitEditorContext);
                    property.addPropertyChangeListener(clockTolerancePropertyChangeListener);
                    updateMicroPrecisionProperty();
                    break;
                // The converter is chosen from the unit at load time. For example, PERCENT gives
                // the 0 to 100 formatter, and NONE or null leaves the row without a range
                // converter. A later change of unit does not swap the converter; the next
                // loadDetail does.
                case CLOCK_RATE:

                    IpSlaProperty clockUnitProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_UNIT.getName());
                    JitterIpSla.ClockRateUnit unit = (JitterIpSla.ClockRateUnit) clockUnitProperty.getValue();

                    ConverterContext clockRateConverterContext = null;
                    if (unit == JitterIpSla.ClockRateUnit.ABSOLUTE) {
                        clockRateConverterContext = new ConverterContext(name, clockRateAbsoluteFormatter);
                    } else if (unit == JitterIpSla.ClockRateUnit.PERCENT) {
                        clockRateConverterContext = new ConverterContext(name, clockRatePercentFormatter);
                    }
                    if (clockRateConverterContext != null) {
                        property.setConverterContext(clockRateConverterContext);
                    }

                    // updateMicroPrecisionProperty runs last, so the editable flags end up as it
                    // decides them for the micro flag and unit values at load.
                    updateClockToleranceProperty();
                    updateMicroPrecisionProperty();
                    break;
                // Sets the check box even when the value was not a Boolean, then applies the
                // micro-precision lock to this row as well.
                case IS_HIGH_PROBING:
                    property.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
                    updateMicroPrecisionProperty();
                    break;
                case HOPS_KEPT:
                    ConverterContext hopsConverterContext = new ConverterContext(name, hopsFormatter);
                    property.setConverterContext(hopsConverterContext);
                    break;
                case PATHS_KEPT:
                    ConverterContext pathsConverterContext = new ConverterContext(name, pathsFormatter);
                    property.setConverterContext(pathsConverterContext);
                    break;
                case SAMPLES_KEPT:
                    ConverterContext samplesConverterContext = new ConverterContext(name, samplesFormatter);
                    property.setConverterContext(samplesConverterContext);
                    break;
                // Path lists are edited as a string array. updateModel expects a String[] and
                // treats any other value as an empty list.
                case PATH_LIST:
                    EditorContext pathListEditorContext = new EditorContext(List.class.getName());
                    CellEditorManager.registerEditor(List.class, new StringArrayCellEditorFactory(), pathListEditorContext);
                    property.setEditorContext(pathListEditorContext);
                    break;
                // The filter type combo box offers only FILTERTYPES.
                case FILTER_TYPE:
                    EditorContext filterTypeEditorContext = new EditorContext(IpSla.FilterType.class.getName());
                    CellEditorManager.registerEditor(IpSla.FilterType.class, new ArrayListComboBoxCellEditorFactory(FILTERTYPES, IpSla.FilterType.class), filterTypeEditorContext);
                    property.setEditorContext(filterTypeEditorContext);
                    break;
                // The rows from here to the end of the switch only get a range converter from the
                // matching static formatter. Their editor is the Integer editor chosen above.
                case HOURS_OF_STATS:
                    ConverterContext hoursOfStatsConverterContext = new ConverterContext(name, hoursOfStatsFormatter);
                    property.setConverterContext(hoursOfStatsConverterContext);
                    break;
                case DIST_OF_STATS:
                    ConverterContext distOfStatsConverterContext = new ConverterContext(name, distOfStatsFormatter);
                    property.setConverterContext(distOfStatsConverterContext);
                    break;
                case STAT_DIST_INTERVAL:
                    ConverterContext statDistIntervalConverterContext = new ConverterContext(name, statDistIntervalFormatter);
                    property.setConverterContext(statDistIntervalConverterContext);
                    break;
                case LIVES:
                    ConverterContext livesConverterContext = new ConverterContext(name, livesFormatter);
                    property.setConverterContext(livesConverterContext);
                    break;
                case BUCKETS:
                    ConverterContext bucketsConverterContext = new ConverterContext(name, bucketsFormatter);
                    property.setConverterContext(bucketsConverterContext);
                    break;
                case FREQUENCY:
                    ConverterContext frequencyConverterContext = new ConverterContext(name, frequencyFormatter);
                    property.setConverterContext(frequencyConverterContext);
                    break;
                case TIMEOUT:
                    ConverterContext timeoutConverterContext = new ConverterContext(name, timeoutFormatter);
                    property.setConverterContext(timeoutConverterContext);
                    break;
                case THRESHOLD:
                    ConverterContext thresholdConverterContext = new ConverterContext(name, thresholdFormatter);
                    property.setConverterContext(thresholdConverterContext);
                    break;
                case ICMP_JITTER_THRESHOLD:
                    ConverterContext icmpJitterthresholdConverterContext = new ConverterContext(name, icmpJitterThresholdFormatter);
                    property.setConverterContext(icmpJitterthresholdConverterContext);
                    break;
                case DURATION:
                    ConverterContext durationConverterContext = new ConverterContext(name, durationFormatter);
                    property.setConverterContext(durationConverterContext);
                    break;
                // Locks or unlocks the interval and bucket rows right away, from the flag's value
                // at load time.
                case ENHANCED_HIST:
                    property.addPropertyChangeListener(enhancedHistoryPropertyChangeListener);
                    updateEnhancedHistoryProperty();
                    break;
                case ENHANCED_HIST_INTERVAL:
                    ConverterContext ehIntervalConverterContext = new ConverterContext(name, ehIntervalFormatter);
                    property.setConverterContext(ehIntervalConverterContext);
                    break;
                case ENHANCED_HIST_BUCKET:
                    ConverterContext ehBucketsConverterContext = new ConverterContext(name, ehBucketsFormatter);
                    property.setConverterContext(ehBucketsConverterContext);
                    break;
                case TOS:
                    ConverterContext tosConverterContext = new ConverterContext(name, tosFormatter);
                    property.setConverterContext(tosConverterContext);
                    break;
                default:
                    break;
            }
        }
        // The model is told about all the new rows, child rows are expanded, and the rows are
        // validated, so errors in the loaded values show before any edit.
        propertyTableModel.fireTableDataChanged();
        propertyTable.expandAll();
        validateFields();
    }

    /**
     * Adds one message per failing top-level row. setErrorMessages always gets the list, an empty
     * one when all rows pass, and the method returns true only in that case.
     */
    @Override
    protected boolean validateFields() {
        List<String> messages = new ArrayList<>();
        for (IpSlaProperty property : ipslaProperties) {
            String message = validateIpSlaProperty(property);
            if (message != null) {
                messages.add(message);
            }
        }
        setErrorMessages(messages);
        return messages.isEmpty();
    }

    /**
     * Only five row types are checked; every other type yields null. Child rows are checked
     * through their parent URL row and never on their own, since ipslaProperties holds only
     * top-level rows.
     */
    private String validateIpSlaProperty(IpSlaProperty property) {
        IpSlaProperties.IpSlaPropertyType type = property.getIpslaPropertyType();
        switch (type) {
            case DESTINATION_IP:
                return validateHostNameOrIpProperty(property, false);
            case SOURCE_IP:
                return validateHostNameOrIpProperty(property, true);
            case NAME_SERVER_IP:
                return validateHostNameOrIpProperty(property, true);
            case FTP_URL:
                return validateFtpUrlProperty(property);
            case HTTP_URL:
                return validateUrlProperty(property);
        }
        return null;
    }

    /**
     * The emptiness test uses the raw text, and the validator gets the trimmed text. For example,
     * "  " is not empty, so it reaches the validator as "". Source and name server rows may be
     * empty; the destination row may not.
     */
    private String validateHostNameOrIpProperty(IpSlaProperty property, boolean allowEmpty) {
        Object obj = property.getValue();
        if (obj == null || obj.toString().isEmpty()) {
            return allowEmpty ? null : property.getIpslaPropertyType().getDisplayName() + " is empty.";
        }
        return HOSTNAME_CIDR_VALIDATOR.validate(obj.toString().trim()) ? null : property.getIpslaPropertyType().getDisplayName() + " is invalid.";
    }

    /**
     * Collects the four child values. User name and password are required only when the
     * use-default flag is false, and the address is always required. The flag is cast to boolean,
     * so it must not be null. For example, flag false, user name set, password and address empty
     * gives one message naming both missing fields after the FTP URL prefix.
     */
    private String validateFtpUrlProperty(IpSlaProperty property) {
        boolean useDefault = false;
        Object pw = null;
        Object un = null;
        Object ad = null;
        for (Object child : property.getChildren()) {
            if (child instanceof IpSlaProperty) {
                IpSlaProperty prop = (IpSlaProperty) child;
                switch (prop.getIpslaPropertyType()) {
                    case IS_USE_DEFAUL:
                        useDefault = (boolean) prop.getValue();
                        break;
                    case PASSWORD:
                        pw = prop.getValue();
                        break;
                    case USERNAME:
                        un = prop.getValue();
                        break;
                    case ADDRESS:
                        ad = prop.getValue();
                        break;
                }
            }
        }
        // Messages are appended to one string, and an empty result means the row is valid, so null
        // is returned.
        String s = "";
        if (!useDefault) {
            if (un == null || un.toString().isEmpty()) {
                s = IpSlaProperties.IpSlaPropertyType.USERNAME.getDisplayName() + " is empty. ";
            }
            if (pw == null || pw.toString().isEmpty()) {
                s += IpSlaProperties.IpSlaPropertyType.PASSWORD.getDisplayName() + " is empty. ";
            }
        }
        if (ad == null || ad.toString().isEmpty()) {
            s += IpSlaProperties.IpSlaPropertyType.ADDRESS.getDisplayName() + " is empty.";
        }

        return s.isEmpty() ? null : IpSlaProperties.IpSlaPropertyType.FTP_URL + " is invalid. " + s;
    }

    /**
     * Only the address child counts. An HTTP URL with a null or empty address yields one message;
     * every other case returns null.
     */
    private String validateUrlProperty(IpSlaProperty property) {
        Object ad = null;
        for (Object child : property.getChildren()) {
            if (child instanceof IpSlaProperty) {
                IpSlaProperty prop = (IpSlaProperty) child;
                switch (prop.getIpslaPropertyType()) {
                    case ADDRESS:
                        ad = prop.getValue();
                        break;
                }
            }
        }
        return ad != null && !ad.toString().isEmpty() ? null : IpSlaProperties.IpSlaPropertyType.ADDRESS.getDisplayName() + " is empty.";
    }

    private void updateFtpUrlProperty() {
        IpSlaProperty ftpUrlProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.FTP_URL.getName());
        Map<IpSlaProperties.IpSlaPropertyType, IpSlaProperty> map = new HashMap<>();
        for (Object child : ftpUrlProperty.getChildren()) {
            if (child instanceof IpSlaProperty) {
                IpSlaProperty prop = (IpSlaProperty) child;
                map.put(prop.getIpslaPropertyType(), prop);
            }
        }
        IpSlaProperty useDefault = map.get(IpSlaProperties.IpSlaPropertyType.IS_USE_DEFAUL);
        boolean isUseDefault = (boolean) useDefault.getValue();

        // The editable flags are updated before the URL is rebuilt, so the rows lock even if
        // building the URL throws.
        map.get(IpSlaProperties.IpSlaPropertyType.USERNAME).setEditable(!isUseDefault);
        map.get(IpSlaProperties.IpSlaPropertyType.PASSWORD).setEditable(!isUseDefault);

        String address = map.get(IpSlaProperties.IpSlaPropertyType.ADDRESS).getValue().toString();
        if (!isUseDefault) {
            String username = map.get(IpSlaProperties.IpSlaPropertyType.USERNAME).getValue().toString();
            String password = map.get(IpSlaProperties.IpSlaPropertyType.PASSWORD).getValue().toString();
            ftpUrlProperty.setValue(new UrlString("ftp://" + username + ":" + password + "@" + address));
        } else {
            ftpUrlProperty.setValue(new UrlString("ftp://" + address));
        }
        propertyTableModel.fireTableDataChanged();
    }

    private void updateUrlProperty() {
        IpSlaProperty urlProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.HTTP_URL.getName());
        IpSlaProperty addressProperty = (IpSlaProperty) (urlProperty.getChildren().get(0));
        urlProperty.setValue(new UrlString("http://" + addressProperty.getValue().toString()));
        propertyTableModel.fireTableDataChanged();
    }

    /**
     * Each codec change overwrites packets, interval and size with that codec's values from
     * CodecType, discarding what the user typed. The four rows looked up must be in the model, so
     * this only works for entries that have them. The codec value must be non-null, or the getters
     * on it fail.
     */
    private void updateCodecProperty() {
        IpSlaProperty codecProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CODEC_TYPE.getName());
        IpSlaProperty packetsProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PACKETS.getName());
        IpSlaProperty intervalProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.INTERVAL.getName());
        IpSlaProperty sizeProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.JITTER_SIZE.getName());
        IpSlaProperty advantageFactorProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ADVANTAGE_FACTOR.getName());

        JitterIpSla.CodecType type = (JitterIpSla.CodecType) codecProperty.getValue();

        advantageFactorProperty.setEditable((type != JitterIpSla.CodecType.NONE));
        packetsProperty.setValue(type.getNumberOfPackets());
        intervalProperty.setValue(type.getInterval());
        sizeProperty.setValue(type.getPacketSize());
        propertyTableModel.fireTableDataChanged();
    }

    /**
     * The micro flag must be a non-null Boolean, since it is unboxed. For example, flag true with
     * unit NONE makes unit and high probing editable and leaves the clock rate locked. Flag false
     * locks all three.
     */
    private void updateMicroPrecisionProperty() {
        IpSlaProperty isMicoProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_MICRO.getName());
        IpSlaProperty clockRateProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_RATE.getName());
        IpSlaProperty clockUnitProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_UNIT.getName());
        IpSlaProperty highProbingProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_HIGH_PROBING.getName());

        Boolean isMicro = (Boolean) isMicoProperty.getValue();
        clockUnitProperty.setEditable(isMicro);
        clockRateProperty.setEditable(isMicro);
        highProbingProperty.setEditable(isMicro);

        // The rate needs a real unit: a null or NONE unit relocks the row that was just unlocked.
        if (isMicro) {
            JitterIpSla.ClockRateUnit unit = (JitterIpSla.ClockRateUnit) clockUnitProperty.getValue();
            if (unit == null || unit == JitterIpSla.ClockRateUnit.NONE) {
                clockRateProperty.setEditable(false);
            }
        }
        propertyTableModel.fireTableDataChanged();
    }

    /**
     * The rate is editable only when the unit row is editable and holds ABSOLUTE or PERCENT, or
     * any other unit except NONE. A locked unit row always locks the rate.
     */
    private void updateClockToleranceProperty() {
        IpSlaProperty clockRateProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_RATE.getName());
        IpSlaProperty clockUnitProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_UNIT.getName());
        if (!clockUnitProperty.isEditable()) {
            clockRateProperty.setEditable(false);
        } else {
            JitterIpSla.ClockRateUnit unit = (JitterIpSla.ClockRateUnit) clockUnitProperty.getValue();
            if (unit == null || unit == JitterIpSla.ClockRateUnit.NONE) {
                clockRateProperty.setEditable(false);
            } else {
                clockRateProperty.setEditable(true);
            }
        }
        propertyTableModel.fireTableDataChanged();
    }


    /**
     * The two history rows follow the flag. It must be a non-null Boolean, or unboxing it fails.
     */
    private void updateEnhancedHistoryProperty() {
        IpSlaProperty enhancedHistProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ENHANCED_HIST.getName());
        IpSlaProperty ehIntervalProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ENHANCED_HIST_INTERVAL.getName());
        IpSlaProperty ehBucketsProperty = (IpSlaProperty) propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ENHANCED_HIST_BUCKET.getName());

        Boolean isEnhancedHist = (Boolean) enhancedHistProperty.getValue();
        ehBucketsProperty.setEditable(isEnhancedHist);
        ehIntervalProperty.setEditable(isEnhancedHist);
        propertyTableModel.fireTableDataChanged();
    }


    /**
     * Reads rows by display name for the entry type and passes each value to the entity's setter.
     * Each setter returns the entity to keep, so the result is always assigned back to
     * selectedIpsla. A row that is missing for the type makes getProperty return null and the read
     * fail. The UNKNOWN type matches no case and also skips the common settings.
     */
    @Override
    protected void updateModel() {
        IpSla.Type type = selectedIpsla.getType();
        Object value;
        String vrf = null;
        switch (type) {
            // The destination must be non-null because toString is called on it. The optional text
            // fields map null and "" to null.
            case DHCP:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((DhcpIpSla) selectedIpsla).setDestAddress(value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                String sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((DhcpIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CIRCUIT_ID.getName()).getValue();
                String circuitId = value == null ? "" : value.toString();
                selectedIpsla = ((DhcpIpSla) selectedIpsla).setCircuitId(circuitId.isEmpty() ? null : circuitId);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.REMOTE_ID.getName()).getValue();
                String remoteId = value == null ? "" : value.toString();
                selectedIpsla = ((DhcpIpSla) selectedIpsla).setRemoteId(remoteId.isEmpty() ? null : remoteId);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SUBNET_MASK.getName()).getValue();
                String subnet = value == null ? "" : value.toString();
                selectedIpsla = ((DhcpIpSla) selectedIpsla).setSubnetMask(subnet.isEmpty() ? null : subnet);
                break;
            // Unlike HTTP, the name server is passed through toString without an empty check, so
            // it must be non-null. A source port of null or 0 means no source port.
            case DNS:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((DnsIpSla) selectedIpsla).setDestAddress(value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.NAME_SERVER_IP.getName()).getValue();
                selectedIpsla = ((DnsIpSla) selectedIpsla).setNameServerAddress(value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((DnsIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_PORT.getName()).getValue();
                selectedIpsla = ((DnsIpSla) selectedIpsla).setSourcePort(value == null || value.equals(0) ? null : (Integer) value);
                break;
            case FTP:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.FTP_URL.getName()).getValue();
                selectedIpsla = ((FtpIpSla) selectedIpsla).setDestAddress(value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((FtpIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_ACTIVE.getName()).getValue();
                selectedIpsla = ((FtpIpSla) selectedIpsla).setActive((Boolean) value);
                break;
            case HTTP:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.HTTP_URL.getName()).getValue();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setDestAddress(value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.NAME_SERVER_IP.getName()).getValue();
                String nameServer = value == null ? "" : value.toString();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setNameServerAddress(nameServer.isEmpty() ? null : nameServer);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_PORT.getName()).getValue();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setSourcePort(value == null || value.equals(0) ? null : (Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_GET.getName()).getValue();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setGet((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_CACHE.getName()).getValue();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setCache((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VERSION.getName()).getValue();
                String version = value == null ? "" : value.toString();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setVersion(version.isEmpty() ? null : version);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PROXY.getName()).getValue();
                String proxy = value == null ? "" : value.toString();
                selectedIpsla = ((HttpIpSla) selectedIpsla).setProxy(proxy.isEmpty() ? null : proxy);
                break;
            case JITTER:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setDestAddress((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_PORT.getName()).getValue();
                // A destination port of null or 0 becomes 0 here, while a source port of null or 0
                // becomes null.
                selectedIpsla = ((JitterIpSla) selectedIpsla).setDestPort((value == null || value.equals(0)) ? 0 : (Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_PORT.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setSourcePort(value == null || value.equals(0) ? null : (Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_CONTROL.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setControl((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CODEC_TYPE.getName()).getValue();
                JitterIpSla.CodecType codec = (JitterIpSla.CodecType) value;
                selectedIpsla = ((JitterIpSla) selectedIpsla).setCodecType(codec);

                // The advantage factor is kept only for the three real codecs. NONE and null clear
                // it whatever the row holds.
                Integer advantageFactor = null;
                if (codec == JitterIpSla.CodecType.G711ALAW || codec == JitterIpSla.CodecType.G711ULAW || codec == JitterIpSla.CodecType.G729A) {
                    value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ADVANTAGE_FACTOR.getName()).getValue();
                    advantageFactor = (Integer) value;
                }
                selectedIpsla = ((JitterIpSla) selectedIpsla).setAdvantageFactor(advantageFactor);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PACKETS.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setPackets((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.JITTER_SIZE.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setSize((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.INTERVAL.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setInterval((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_MICRO.getName()).getValue();
                Boolean isMicro = (Boolean) value;
                selectedIpsla = ((JitterIpSla) selectedIpsla).setMicroPrecision(isMicro);

                // With micro precision on, the rate is stored only for ABSOLUTE or PERCENT; any
                // other unit clears it. With it off, the unit is set to NONE, the rate is cleared
                // and high probing is forced false, whatever the locked rows still hold.
                if (isMicro) {
                    value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_UNIT.getName()).getValue();
                    JitterIpSla.ClockRateUnit unit = (JitterIpSla.ClockRateUnit) value;
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setClockUnit(unit);

                    if (unit != JitterIpSla.ClockRateUnit.ABSOLUTE && unit != JitterIpSla.ClockRateUnit.PERCENT) {
                        selectedIpsla = ((JitterIpSla) selectedIpsla).setClockRate(null);
                    } else {
                        value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.CLOCK_RATE.getName()).getValue();
                        selectedIpsla = ((JitterIpSla) selectedIpsla).setClockRate((Integer) value);
                    }

                    value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_HIGH_PROBING.getName()).getValue();
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setHighProbing((Boolean) value);
                } else {
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setClockUnit(JitterIpSla.ClockRateUnit.NONE);
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setClockRate(null);
                    selectedIpsla = ((JitterIpSla) selectedIpsla).setHighProbing(false);
                }

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VERIFY_DATA.getName()).getValue();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setVerifyData((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VRF.getName()).getValue();
                vrf = value == null ? "" : value.toString();
                selectedIpsla = ((JitterIpSla) selectedIpsla).setVrf(vrf.isEmpty() ? null : vrf);
                break;
            case ICMP_JITTER:
                // A local variable of the concrete type is used, and selectedIpsla is assigned
                // once at the end. A null source becomes null, but an empty source string is
                // passed through as "".
                IcmpJitterIpSla icmpJitterIpSla = (IcmpJitterIpSla) selectedIpsla;
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                icmpJitterIpSla = icmpJitterIpSla.setDestAddress(value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                icmpJitterIpSla = icmpJitterIpSla.setSourceAddress((value == null) ? null : value.toString());

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ICMP_JITTER_PACKETS.getName()).getValue();
                icmpJitterIpSla = icmpJitterIpSla.setPackets((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ICMP_JITTER_INTERVAL.getName()).getValue();
                icmpJitterIpSla = icmpJitterIpSla.setInterval((Integer) value);

                selectedIpsla = icmpJitterIpSla;
                break;
            case VIDEO:
                // Every value is cast and passed as is, with no mapping of empty text or 0 ports
                // to null.
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setDestAddress((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_PORT.getName()).getValue();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setDestPort((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setSourceAddress((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_PORT.getName()).getValue();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setSourcePort((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.TRAFFIC_PROFILE.getName()).getValue();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setTrafficProfile((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DURATION.getName()).getValue();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setDuration((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VRF.getName()).getValue();
                vrf = value == null ? "" : value.toString();
                selectedIpsla = ((VideoIpSla) selectedIpsla).setVrf(vrf.isEmpty() ? null : vrf);
                break;
            case ECHO:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setDestAddress((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_INTER.getName()).getValue();
                String interName = null;
                if (value != null) {
                    if (!value.toString().equals("<none>")) {
                        interName = value.toString();
                    }
                }
                selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSourceInterfaceName(interName);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SIZE.getName()).getValue();
                selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setSize((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VERIFY_DATA.getName()).getValue();
                selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setVerifyData((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VRF.getName()).getValue();
                vrf = value == null ? "" : value.toString();
                selectedIpsla = ((IcmpEchoIpSla) selectedIpsla).setVrf(vrf.isEmpty() ? null : vrf);
                break;
            case UDP_ECHO:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setDestAddress(value.toString());

                // The destination port is cast as is, while a source port of null or 0 becomes
                // null.
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_PORT.getName()).getValue();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setDestPort((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_PORT.getName()).getValue();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setSourcePort((value == null || value.equals(0)) ? null : (Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.IS_CONTROL.getName()).getValue();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setControl((Boolean) value);

                // An empty data pattern is stored as null.
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DATA_PATTERN.getName()).getValue();
                String dataPattern = value == null ? "" : value.toString();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setDataPattern(dataPattern.isEmpty() ? null : dataPattern);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.UDP_ECHO_SIZE.getName()).getValue();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setSize((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VERIFY_DATA.getName()).getValue();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setVerifyData((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VRF.getName()).getValue();
                vrf = value == null ? "" : value.toString();
                selectedIpsla = ((UdpEchoIpSla) selectedIpsla).setVrf(vrf.isEmpty() ? null : vrf);
                break;
            case PATH_ECHO:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setDestAddress((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PATH_LIST.getName()).getValue();

                if (value instanceof String[]) {
                    String[] pathList = (String[]) value;
                    List<String> addressSet = new ArrayList<>();
                    for (String s : pathList) {
                        if (s.trim().length() > 0) {
                            addressSet.add(s);
                        }
                    }
                    selectedIpsla = ((PathEchoIpSla) selectedIpsla).setLsrPathList(addressSet);
                } else {
                    selectedIpsla = ((PathEchoIpSla) selectedIpsla).setLsrPathList(Collections.EMPTY_LIST);
                }

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);


                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SIZE.getName()).getValue();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setSize((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.HOPS_KEPT.getName()).getValue();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setHopsOfStatsKept((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PATHS_KEPT.getName()).getValue();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setPathsOfStatsKept((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SAMPLES_KEPT.getName()).getValue();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setSamplesOfHistoryKept((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VERIFY_DATA.getName()).getValue();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setVerifyData((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VRF.getName()).getValue();
                vrf = value == null ? "" : value.toString();
                selectedIpsla = ((PathEchoIpSla) selectedIpsla).setVrf(vrf.isEmpty() ? null : vrf);
                break;
            case PATH_JITTER:
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DESTINATION_IP.getName()).getValue();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setDestAddress((String) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PATH_LIST.getName()).getValue();

                // Same path list rule as path echo: blank entries are dropped and any other value
                // type gives an empty list.
                if (value instanceof String[]) {
                    String[] pathList = (String[]) value;
                    List<String> addressSet = new ArrayList<>();
                    for (String s : pathList) {
                        if (s.trim().length() > 0) {
                            addressSet.add(s);
                        }
                    }
                    selectedIpsla = ((PathJitterIpSla) selectedIpsla).setLsrPathList(addressSet);
                } else {
                    selectedIpsla = ((PathJitterIpSla) selectedIpsla).setLsrPathList(Collections.EMPTY_LIST);
                }

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SOURCE_IP.getName()).getValue();
                sourceIp = value == null ? "" : value.toString();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setSourceAddress(sourceIp.isEmpty() ? null : sourceIp);


                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.SIZE.getName()).getValue();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setSize((Integer) value);

                // Path jitter has its own interval and packet rows, separate from the plain jitter
                // ones.
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PATH_JITTER_INTERVAL.getName()).getValue();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setInterval((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.PATH_JITTER_PACKETS.getName()).getValue();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setNumOfPackets((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VERIFY_DATA.getName()).getValue();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setVerifyData((Boolean) value);

                // Only path jitter has the target-only flag.
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.TARGET_ONLY.getName()).getValue();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setTargetOnly((Boolean) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.VRF.getName()).getValue();
                vrf = value == null ? "" : value.toString();
                selectedIpsla = ((PathJitterIpSla) selectedIpsla).setVrf(vrf.isEmpty() ? null : vrf);
                break;
        }

        // The common settings apply to every known type, after the type-specific setters, so they
        // build on the entity those setters returned.
        if (type != IpSla.Type.UNKNOWN) {
            updateCommonProperties();
        }
    }

    /**
     * The type is read once, before any setter runs, and picks which rows are read. Each type list
     * below must match the rows IpSlaProperties builds for that type, since asking for a missing
     * row fails. Owner and tag map "" to null; frequency and timeout are cast as is.
     */
    private void updateCommonProperties() {
        IpSla.Type type = selectedIpsla.getType();
        Object value;
        value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.OWNER.getName()).getValue();
        String owner = value == null ? "" : value.toString();
        selectedIpsla = selectedIpsla.setOwner(owner.isEmpty() ? null : owner);
        value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.TAG.getName()).getValue();
        String tag = value == null ? "" : value.toString();
        selectedIpsla = selectedIpsla.setTag(tag.isEmpty() ? null : tag);

        value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.FREQUENCY.getName()).getValue();
        selectedIpsla = selectedIpsla.setFrequency((Integer) value);

        value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.TIMEOUT.getName()).getValue();
        selectedIpsla = selectedIpsla.setTimeout((Integer) value);
        // ICMP jitter keeps its threshold in its own row with its own range. Both rows go to the
        // same setThreshold.
        if (type != IpSla.Type.ICMP_JITTER) {
            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.THRESHOLD.getName()).getValue();
            selectedIpsla = selectedIpsla.setThreshold((Integer) value);
        } else {
            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ICMP_JITTER_THRESHOLD.getName()).getValue();
            selectedIpsla = selectedIpsla.setThreshold((Integer) value);
        }

        // Statistics settings apply to every type except path jitter. Buckets and lives are
        // narrowed further, excluding HTTP, jitter, video and ICMP jitter as well.
        if (type != IpSla.Type.PATH_JITTER) {
            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.STAT_DIST_INTERVAL.getName()).getValue();
            selectedIpsla = selectedIpsla.setStatsDistInterval((Integer) value);

            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.HOURS_OF_STATS.getName()).getValue();
            selectedIpsla = selectedIpsla.setHoursOfStatsKept((Integer) value);

            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.DIST_OF_STATS.getName()).getValue();
            selectedIpsla = selectedIpsla.setDistOfStatsKept((Integer) value);
            if ((type != IpSla.Type.HTTP) && (type != IpSla.Type.JITTER) && (type != IpSla.Type.PATH_JITTER) && (type != IpSla.Type.VIDEO) && (type != IpSla.Type.ICMP_JITTER)) {
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.BUCKETS.getName()).getValue();
                selectedIpsla = selectedIpsla.setBucketsKept((Integer) value);

                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.LIVES.getName()).getValue();
                selectedIpsla = selectedIpsla.setLivesKept((Integer) value);
            }
        }
        // Enhanced history: false clears both values. True stores them only when interval and
        // bucket are both Integers; otherwise the entity keeps its previous history values. The
        // flag value must be non-null for equals to be called.
        if ((type == IpSla.Type.JITTER) || (type == IpSla.Type.ECHO) || (type == IpSla.Type.UDP_ECHO) || (type == IpSla.Type.VIDEO) || (type == IpSla.Type.ICMP_JITTER)) {
            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ENHANCED_HIST.getName()).getValue();
            if (value.equals(Boolean.FALSE)) {
                selectedIpsla = selectedIpsla.setEnhancedHistory(null, null);
            } else {
                value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ENHANCED_HIST_INTERVAL.getName()).getValue();
                Object value2 = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.ENHANCED_HIST_BUCKET.getName()).getValue();
                if (value instanceof Integer && value2 instanceof Integer) {
                    selectedIpsla = selectedIpsla.setEnhancedHistory((Integer) value, (Integer) value2);
                }
            }
        }

        // Only these six types carry a filter type, taken from the combo box as a FilterType.
        if ((type == IpSla.Type.DHCP) || (type == IpSla.Type.DNS) || (type == IpSla.Type.FTP) || (type == IpSla.Type.ECHO) || (type == IpSla.Type.UDP_ECHO) || (type == IpSla.Type.PATH_ECHO)) {
            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.FILTER_TYPE.getName()).getValue();
            selectedIpsla = selectedIpsla.setFilterType((IpSla.FilterType) value);
        }

        // For these types a non-Integer TOS value, null included, clears TOS rather than leaving
        // the old value.
        if ((type == IpSla.Type.FTP) || (type == IpSla.Type.HTTP) || (type == IpSla.Type.JITTER) || (type == IpSla.Type.ECHO) || (type == IpSla.Type.UDP_ECHO) || (type == IpSla.Type.PATH_ECHO) || (type == IpSla.Type.PATH_JITTER) || (type == IpSla.Type.ICMP_JITTER) ) {
            value = propertyTableModel.getProperty(IpSlaProperties.IpSlaPropertyType.TOS.getName()).getValue();
            if (value instanceof Integer) {
                selectedIpsla = selectedIpsla.setTos((Integer) value);
            } else {
                selectedIpsla = selectedIpsla.setTos(null);
            }
        }


    }


    /**
     * The rows and their listeners are cleared before the inherited clearing runs.
     */
    @Override
    protected void clearPanel() {
        clearProperties();
        super.clearPanel();
    }

    /**
     * Removes exactly the listeners loadDetail added: updater from every top-level row, the URL
     * listeners from each child, and the dependency listeners from their rows. It then empties the
     * list and the model. A second call does nothing, since the list is already empty.
     */
    public void clearProperties() {
        for (IpSlaProperty property : ipslaProperties) {
            property.removePropertyChangeListener(updater);
            IpSlaProperties.IpSlaPropertyType propertyType = property.getIpslaPropertyType();
            switch (propertyType) {
                case FTP_URL:
                    for (Object child : property.getChildren()) {
                        if (child instanceof IpSlaProperty) {
                            IpSlaProperty prop = (IpSlaProperty) child;
                            prop.removePropertyChangeListener(ftpUrlPropertyChangeListener);
                        }
                    }
                    break;
                case HTTP_URL:
                    for (Object child : property.getChildren()) {
                        if (child instanceof IpSlaProperty) {
                            IpSlaProperty prop = (IpSlaProperty) child;
                            prop.removePropertyChangeListener(httpUrlPropertyChangeListener);
                        }
                    }
                    break;
                case CODEC_TYPE:
                    property.removePropertyChangeListener(codecPropertyChangeListener);
                    break;
                case IS_MICRO:
                    property.removePropertyChangeListener(microPrecisionPropertyChangeListener);
                    break;
                case CLOCK_UNIT:
                    property.removePropertyChangeListener(clockTolerancePropertyChangeListener);
                    break;
                case ENHANCED_HIST:
                    property.removePropertyChangeListener(enhancedHistoryPropertyChangeListener);
                    break;
            }

        }

        ipslaProperties.clear();
        propertyTableModel.setOriginalProperties(Collections.emptyList());
    }


    /**
     * Integer cell editor with its own formatted field. After a permanent focus change it selects
     * the whole text when the cell was not selected, and moves the caret to the end when it was.
     */
    public static class IntegerFormattedTextFieldCellEditor extends AbstractCellEditor implements TableCellEditor {

        /**
         * The same kind of integer formatter serves both as the default and the display formatter,
         * so the text looks the same while and after editing.
         */
        final DefaultFormatterFactory integerFormatterFactory = new DefaultFormatterFactory(Formatters.getIntegerFormatter(true, false), Formatters.getIntegerFormatter(true, false));
        private JFormattedTextField field;
        private boolean isSelected = false;

        public IntegerFormattedTextFieldCellEditor() {
            field = new JFormattedTextField(integerFormatterFactory) {
                @Override
                protected void processFocusEvent(FocusEvent e) {
                    super.processFocusEvent(e);
                    // Temporary focus changes, such as a popup opening, leave the caret alone.
                    if (e.isTemporary()) {
                        return;
                    }
                    // Deferred until the focus event is handled, so the caret changes are not
                    // undone by the field's own focus handling. isSelected is read at that later
                    // point.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSelected) {
                                setCaretPosition(0);
                                moveCaretPosition(field.getText().length());
                            } else {
                                setCaretPosition(field.getText().length());
                            }

                        }
                    });
                }
            };
        }

        /**
         * Text typed but not yet committed is committed first; if it cannot be parsed, the last
         * committed value is returned.
         */
        public Object getCellEditorValue() {
            // When the text cannot be parsed, getValue returns what setValue or the last
            // successful commit stored, so a cell opened on null with unparsable text yields null.
            try {
                field.commitEdit();
            } catch (ParseException e) {
                // keep the last committed value
            }
            return field.getValue();
        }

        /**
         * The border is cleared so the field fits the cell. isSelected is recorded here for the
         * deferred caret logic in the focus handler.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            field.setBorder(BorderFactory.createEmptyBorder());
            field.setValue(value);
            this.isSelected = isSelected;
            return field;
        }
    }


    /**
     * A new editor with its own field is made on each create, so editors never share text or
     * selection state.
     */
    public static class IntegerFormattedTextFieldCellEditorFactory implements CellEditorFactory {
        public CellEditor create() {
            return new IntegerFormattedTextFieldCellEditor();
        }
    }

    /**
     * The names are copied when the factory is built, so later changes to the caller's list are
     * not shown. Each editor offers them as String choices, in list order.
     */
    public static class ListComboBoxCellEditorFactory implements CellEditorFactory {

        private final List<String> data;

        public ListComboBoxCellEditorFactory(List<String> data) {
            ValidationUtils.checkNull(data);
            this.data = new ArrayList<>(data);
        }

        public CellEditor create() {
            return new ListComboBoxCellEditor(data.toArray(), String.class);
        }
    }

    /**
     * Each editor is a JIDE formatted field for the given class. The formatter comes from the
     * editor context the factory is registered with.
     */
    public static class ClassTypeFormattedTextFieldCellEditorFactory implements CellEditorFactory {

        private final Class<?> type;

        public ClassTypeFormattedTextFieldCellEditorFactory(Class<?> type) {
            ValidationUtils.checkNull(type);
            this.type = type;
        }

        public CellEditor create() {
            return new FormattedTextFieldCellEditor(type);
        }
    }

    /**
     * The choices array is stored by reference, not copied, so the shared static arrays above back
     * every combo box created from them.
     */
    public static class ArrayListComboBoxCellEditorFactory implements CellEditorFactory {

        private final Object[] data;
        private final Class<?> type;

        public ArrayListComboBoxCellEditorFactory(Object[] data, Class<?> type) {
            ValidationUtils.checkNull(data);
            ValidationUtils.checkNull(type);
            this.data = data;
            this.type = type;
        }

        public CellEditor create() {
            return new ListComboBoxCellEditor(data, type);
        }
    }

    /**
     * Each create returns a fresh string array editor, used by the path list rows.
     */
    public static class StringArrayCellEditorFactory implements CellEditorFactory {
        public CellEditor create() {
            return new StringArrayCellEditor();
        }
    }
}
