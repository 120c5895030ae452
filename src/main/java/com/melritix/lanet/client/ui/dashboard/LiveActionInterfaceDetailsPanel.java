/*
 * Shows read-only details for one selected interface, one VLAN, or the aggregate "VLANs" row of a
 * device, together with three tagging panels pointed at the same entity. setInterface stores the
 * device serial and name, rebuilds the panel's children, and then loads interface details from the
 * hierarchy monitor model, loads VLAN details, or blanks the fields. The nested monitor listener
 * compares each model event against the stored serial and name and reloads the display when they
 * match. The aggregate VLAN tracker also listens to the monitor model and supplies the description
 * for the "VLANs" row. A document filter and two static helpers limit typed text to positive
 * decimal numbers, using US number symbols.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.tagging.DefineInterfacePanel;
import com.melritix.lanet.client.ui.tagging.ServiceProviderTagPanel;
import com.melritix.lanet.client.ui.tagging.StringTagPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiveActionInterfaceDetailsPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * US symbols fix the decimal separator to '.' and the grouping separator to ',' whatever the
     * default locale is, so number filtering behaves the same on every machine.
     */
    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.US);

    /**
     * Holds the device of the current selection; it stays null until setInterface is first called,
     * and the monitor listener compares incoming events against it.
     */
    private DeviceSerial deviceSerial;
    /**
     * Name of the current selection: a real interface name, a name from which a VLAN index can be
     * parsed, or the literal "VLANs" for the aggregate row.
     */
    private String interfaceName;
    private JTextArea descriptionArea;
    private JTextField interfaceNameField;
    private JTextField ipAddressField;
    private JTextField interfaceTypeField;
    private JTextField interfaceSpeedField;
    private CollapsiblePane detailsPane;
    private DefineInterfacePanel definePanel;
    private ServiceProviderTagPanel spPanel;
    private StringTagPanel stringTagPanel;
    /**
     * Registered as a monitor model listener in the constructor so it keeps per-device aggregate
     * VLAN data, which loadVlanDetails reads for the "VLANs" row.
     */
    private final AggregateVlanDetailsTracker aggregateVlansDetailsTracker;
    private final ClientServices services;
    private final HierarchyMonitorModel monitorModel;

    /**
     * Both arguments are required; ValidationUtils rejects null before anything is stored. Each
     * tagging panel is added as a change listener on the user-defined entity properties so it can
     * react when tags change, and the starting layout is the same one setInterface builds for a
     * real interface.
     */
    public LiveActionInterfaceDetailsPanel(ClientServices services, HierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(services, "client services is null");
        ValidationUtils.checkNull(monitorModel, "monitor model is null");
        this.services = services;
        this.monitorModel = monitorModel;
        this.aggregateVlansDetailsTracker = new AggregateVlanDetailsTracker(monitorModel);
        this.monitorModel.addMonitorModelListener(this.aggregateVlansDetailsTracker);
        this.monitorModel.addMonitorModelListener(new LiveActionInterfaceDetailsPanel.MonitorListener());
        this.detailsPane = createPropertiesPanel();
        this.definePanel = new DefineInterfacePanel(services);
        this.services.getUserDefinedEntityProperties().addChangeListener(this.definePanel);
        this.spPanel = new ServiceProviderTagPanel(services);
        this.services.getUserDefinedEntityProperties().addChangeListener(this.spPanel);
        this.stringTagPanel = new StringTagPanel(services);
        this.services.getUserDefinedEntityProperties().addChangeListener(this.stringTagPanel);
        this.setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS, 5));
        // "fix" keeps each upper section at its preferred height, and "flexible" gives the string
        // tag panel the vertical space that is left over.
        this.add(this.detailsPane, "fix");
        this.add(this.definePanel, "fix");
        this.add(this.spPanel, "fix");
        this.add(this.stringTagPanel, "flexible");
    }

    /**
     * Builds the collapsible "Interface Details" section as label and field pairs stacked top to
     * bottom. It also assigns the five field members, so it has to run before any load or clear
     * method touches them.
     */
    private CollapsiblePane createPropertiesPanel() {
        CollapsiblePane pane = new CollapsiblePane("Interface Details");
        pane.setForeground(Color.black);
        JLabel nameLabel = this.createJLabel("Interface name");
        JLabel addressLabel = this.createJLabel("IP address");
        JLabel descriptionLabel = this.createJLabel("Description");
        JLabel interfaceTypeLabel = this.createJLabel("Interface type");
        JLabel interfaceSpeedLabel = this.createJLabel("Interface speed");
        this.interfaceNameField = this.createTextField("interfaceNameField");
        this.ipAddressField = this.createTextField("ipAddressField");
        this.descriptionArea = this.createTextArea("descriptionArea", 5);
        // Only five rows of the description are visible; longer text scrolls inside this pane.
        JScrollPane descriptionScroll = new JScrollPane(this.descriptionArea);
        this.interfaceTypeField = this.createTextField("interfaceTypeField");
        this.interfaceSpeedField = this.createTextField("interfaceSpeedField");
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
        panel.add(nameLabel, "fix");
        panel.add(this.interfaceNameField, "fix");
        panel.add(addressLabel, "fix");
        panel.add(this.ipAddressField, "fix");
        panel.add(descriptionLabel, "fix");
        panel.add(descriptionScroll, "fix");
        panel.add(interfaceTypeLabel, "fix");
        panel.add(this.interfaceTypeField, "fix");
        panel.add(interfaceSpeedLabel, "fix");
        panel.add(this.interfaceSpeedField, "fix");
        pane.setContentPane(panel);
        return pane;
    }

    /**
     * Takes one of three paths. If the model knows the interface, the full layout is rebuilt and
     * its details are loaded. If the name is "VLANs", or a VLAN index can be parsed from it, only
     * the details pane is added and VLAN data is loaded. Otherwise the panel is left with no
     * children and its fields are blanked. The serial and name are stored first because the
     * monitor listener later uses them to filter events.
     */
    public void setInterface(DeviceSerial deviceSerial, String interfaceName) {
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        InterfaceMonitorModel inter = this.monitorModel.getInterface(deviceSerial, interfaceName);
        // Emptying the panel first lets the VLAN path and the unknown path drop the tagging panels
        // that the interface path shows.
        this.removeAll();
        if (inter != null) {
            this.add(this.detailsPane, "fix");
            this.add(this.definePanel, "fix");
            this.add(this.spPanel, "fix");
            this.add(this.stringTagPanel, "flexible");
            this.loadInterfaceDetails(inter);
        } else {
            Integer vlanIndex = Layer2Utils.parseVlanIndexFromName(interfaceName);
            // A name that yields no VLAN index and is not the aggregate "VLANs" row has nothing to
            // show.
            if (vlanIndex == null && !"VLANs".equals(interfaceName)) {
                this.clearInterfaceDetails();
            } else {
                this.add(this.detailsPane, "fix");
                this.loadVlanDetails(deviceSerial, interfaceName);
            }
        }

    }

    private void updateInterface() {
        if (this.deviceSerial != null && this.interfaceName != null && !this.interfaceName.isEmpty() && this.monitorModel.getInterface(this.deviceSerial, this.interfaceName) == null) {
            ;
        }

    }

    /**
     * Puts every caret back to 0 so the next text shown in each field starts scrolled to its
     * beginning.
     */
    private void clearInterfaceDetails() {
        this.interfaceNameField.setText("");
        this.interfaceNameField.setCaretPosition(0);
        this.descriptionArea.setText("");
        this.descriptionArea.setCaretPosition(0);
        this.ipAddressField.setText("");
        this.ipAddressField.setCaretPosition(0);
        this.interfaceTypeField.setText("");
        this.interfaceTypeField.setCaretPosition(0);
        this.interfaceSpeedField.setText("");
        this.interfaceSpeedField.setCaretPosition(0);
    }

    /**
     * Points all three tagging panels at an InterfaceEntityId built from the model's serial and
     * name. Each field is rewritten only when its text differs from the model value, so repeated
     * status events do not reset the caret on values that have not changed. The name field shows
     * the stored interfaceName, not the model's name.
     */
    private void loadInterfaceDetails(InterfaceMonitorModel inter) {
        if (inter != null) {
            this.definePanel.setEntityId(new InterfaceEntityId(inter.getDeviceSerial(), inter.getName()));
            this.spPanel.setEntityId(new InterfaceEntityId(inter.getDeviceSerial(), inter.getName()));
            this.stringTagPanel.setEntityId(new InterfaceEntityId(inter.getDeviceSerial(), inter.getName()));
            if (!this.interfaceNameField.getText().equals(this.interfaceName)) {
                this.interfaceNameField.setText(this.interfaceName);
                this.interfaceNameField.setCaretPosition(0);
            }

            if (!this.descriptionArea.getText().equals(inter.getDescription())) {
                this.descriptionArea.setText(inter.getDescription());
                this.descriptionArea.setCaretPosition(0);
            }

            if (!this.ipAddressField.getText().equals(inter.getIpAddressString())) {
                this.ipAddressField.setText(inter.getIpAddressString());
            }

            if (!this.interfaceTypeField.getText().equals(inter.getType())) {
                this.interfaceTypeField.setText(inter.getType());
            }

            if (!this.interfaceSpeedField.getText().equals(inter.getSpeed())) {
                this.interfaceSpeedField.setText(String.valueOf(inter.getSpeed()));
            }

        }
    }

    /**
     * The tagging panels get an entity id built from the serial and the VLAN or "VLANs" name even
     * though setInterface does not add them on this path. For an indexed VLAN, both the router
     * model and the VLAN model must exist, or the fields are blanked. The "VLANs" row is filled
     * only when the tracker has data for the device.
     */
    private void loadVlanDetails(DeviceSerial deviceSerial, String interfaceName) {
        this.definePanel.setEntityId(new InterfaceEntityId(deviceSerial, interfaceName));
        this.spPanel.setEntityId(new InterfaceEntityId(deviceSerial, interfaceName));
        this.stringTagPanel.setEntityId(new InterfaceEntityId(deviceSerial, interfaceName));
        Integer vlanIndex = Layer2Utils.parseVlanIndexFromName(interfaceName);
        if (vlanIndex != null) {
            RouterMonitorModel rmm = this.monitorModel.getRouter(deviceSerial);
            VlanMonitorModel vlanModel = this.monitorModel.getVlan(deviceSerial, vlanIndex);
            // If the device or VLAN has left the model, stale values from an earlier selection
            // would otherwise stay on screen.
            if (rmm == null || vlanModel == null) {
                this.clearInterfaceDetails();
                return;
            }

            this.interfaceNameField.setText(vlanModel.getStandardVlanName());
            this.interfaceNameField.setCaretPosition(0);
            InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
            Vlan vlan = ifConfig.getVlan(vlanIndex);
            String vlanName = vlan.getName();
            // The configured name is shown as the description only when it adds something. For
            // example, if the configured name is the same as the standard VLAN name, the
            // description is left empty.
            if (!vlanName.equals(vlanModel.getStandardVlanName())) {
                this.descriptionArea.setText(vlan.getName());
            } else {
                this.descriptionArea.setText("");
            }

            this.descriptionArea.setCaretPosition(0);
            // The address is shown in the FULL format style, or "N/A" when the VLAN has none. Type
            // and speed do not apply to VLANs.
            this.ipAddressField.setText(vlanModel.getIpAddress() != null ? vlanModel.getIpAddress().format(Ipv6Address.FormatStyle.FULL) : "N/A");
            this.ipAddressField.setCaretPosition(0);
            this.interfaceTypeField.setText("N/A");
            this.interfaceTypeField.setCaretPosition(0);
            this.interfaceSpeedField.setText("N/A");
            this.interfaceSpeedField.setCaretPosition(0);
        } else {
            if ("VLANs".equals(interfaceName)) {
                // The tracker may have no row for this device yet; in that case control falls
                // through to blank the fields.
                AggregateVlanRowBean rowBean = this.aggregateVlansDetailsTracker.getAggregateVlanData(deviceSerial);
                if (rowBean != null) {
                    this.interfaceNameField.setText(interfaceName);
                    this.interfaceNameField.setCaretPosition(0);
                    this.descriptionArea.setText(rowBean.getDescription());
                    this.descriptionArea.setCaretPosition(0);
                    this.ipAddressField.setText("N/A");
                    this.ipAddressField.setCaretPosition(0);
                    this.interfaceTypeField.setText("N/A");
                    this.interfaceTypeField.setCaretPosition(0);
                    this.interfaceSpeedField.setText("N/A");
                    this.interfaceSpeedField.setCaretPosition(0);
                    return;
                }
            }

            this.clearInterfaceDetails();
        }

    }

    /**
     * Every label gets a fixed preferred size of 180 by 24. Vertical alignment 3 is
     * SwingConstants.BOTTOM, which keeps the text close to the field beneath it.
     */
    private JLabel createJLabel(String name) {
        JLabel label = new JLabel(name);
        label.setPreferredSize(new Dimension(180, 24));
        label.setVerticalAlignment(3);
        return label;
    }



    /**
     * The name argument becomes the area's initial text and is cleared at once. The area is
     * read-only, takes the panel's background so it reads like a label, and wraps at word
     * boundaries.
     */
    private JTextArea createTextArea(String name, int rows) {
        JTextArea textArea = new JTextArea(name);
        textArea.setText("");
        textArea.setRows(rows);
        textArea.setBackground(this.getBackground());
        textArea.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        return textArea;
    }

    /**
     * As with the text area, the name is only passed in as initial text and then cleared. The
     * field is read-only and uses the panel's background.
     */
    private JTextField createTextField(String name) {
        JTextField field = new JTextField(name);
        field.setText("");
        field.setBackground(this.getBackground());
        field.setEditable(false);
        return field;
    }

    /**
     * The field is editable only when the current user's role is ADMIN; every other role gets a
     * read-only field with no listeners. Enter arrives in both keyPressed and keyReleased, so a
     * single Enter press calls updateInterface twice, and losing focus calls it once more.
     */
    private JTextField createEditableTextField(String name) {
        JTextField field = new JTextField(name);
        field.setText("");
        field.setEditable(false);
        if (this.services.getCurrentUserManager().getRole() == Role.ADMIN) {
            field.setEditable(true);
            field.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    if (e.getKeyChar() == '\n') {
                        LiveActionInterfaceDetailsPanel.this.updateInterface();
                    }

                }

                public void keyPressed(KeyEvent e) {
                    if (e.getKeyChar() == '\n') {
                        LiveActionInterfaceDetailsPanel.this.updateInterface();
                    }

                }
            });
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    LiveActionInterfaceDetailsPanel.this.updateInterface();
                }
            });
        }

        return field;
    }

    /**
     * Extends the adapter so it overrides only the interface status and VLAN events. Each handler
     * reloads only when the event's serial matches the stored selection.
     */
    private class MonitorListener extends MonitorModelAdapter {
        private MonitorListener() {
        }

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
            // The serial is dereferenced directly, so events must carry a non-null serial. The
            // reload fetches the interface again from the model by the stored name instead of
            // using the event's object.
            if (serial.equals(LiveActionInterfaceDetailsPanel.this.deviceSerial) && interfce != null && Objects.equals(interfce.getName(), LiveActionInterfaceDetailsPanel.this.interfaceName)) {
                LiveActionInterfaceDetailsPanel.this.loadInterfaceDetails(LiveActionInterfaceDetailsPanel.this.monitorModel.getInterface(serial, LiveActionInterfaceDetailsPanel.this.interfaceName));
            }

        }

        @Override
        public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
            // Adding a VLAN can only change the aggregate row, so a single selected VLAN is not
            // reloaded here.
            if (Objects.equals(LiveActionInterfaceDetailsPanel.this.deviceSerial, serial) && Objects.equals("VLANs", LiveActionInterfaceDetailsPanel.this.interfaceName)) {
                LiveActionInterfaceDetailsPanel.this.loadVlanDetails(LiveActionInterfaceDetailsPanel.this.deviceSerial, LiveActionInterfaceDetailsPanel.this.interfaceName);
            }

        }

        @Override
        public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
            if (Objects.equals(LiveActionInterfaceDetailsPanel.this.deviceSerial, serial) && Objects.equals("VLANs", LiveActionInterfaceDetailsPanel.this.interfaceName)) {
                LiveActionInterfaceDetailsPanel.this.loadVlanDetails(LiveActionInterfaceDetailsPanel.this.deviceSerial, LiveActionInterfaceDetailsPanel.this.interfaceName);
            }

        }

        @Override
        public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
            // Reloads for the aggregate row or for the one VLAN whose standard name equals the
            // stored selection name.
            if (Objects.equals(LiveActionInterfaceDetailsPanel.this.deviceSerial, serial) && (Objects.equals("VLANs", LiveActionInterfaceDetailsPanel.this.interfaceName) || Objects.equals(vlan.getStandardVlanName(), LiveActionInterfaceDetailsPanel.this.interfaceName))) {
                LiveActionInterfaceDetailsPanel.this.loadVlanDetails(LiveActionInterfaceDetailsPanel.this.deviceSerial, LiveActionInterfaceDetailsPanel.this.interfaceName);
            }

        }
    }

    /**
     * Permits digits, grouping separators, and at most one decimal separator in the whole
     * document; removals are never restricted. For example, with "12.5" in the field, replacing
     * the "." at offset 2 (length 1) with ".7" leaves "12" and "5" outside the range, so a decimal
     * is allowed and the result is "12.75".
     */
    private class FloatDocumentFilter extends DocumentFilter {
        private FloatDocumentFilter() {
        }

        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            fb.remove(offset, length);
        }

        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            Document bypassDoc = fb.getDocument();
            int bypassDocLen = bypassDoc.getLength();
            // An insert checks the whole current document, since none of it is being replaced.
            boolean containsDecimal = LiveActionInterfaceDetailsPanel.containsDecimal(bypassDoc, 0, bypassDocLen);
            fb.insertString(offset, LiveActionInterfaceDetailsPanel.filterPositiveNumber(string, !containsDecimal), attr);
        }

        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            Document bypassDoc = fb.getDocument();
            int bypassDocLen = bypassDoc.getLength();
            // Only text outside the replaced range counts, so replacing the existing decimal
            // separator can bring a new one in.
            boolean containsDecimal = LiveActionInterfaceDetailsPanel.containsDecimal(bypassDoc, 0, offset) || LiveActionInterfaceDetailsPanel.containsDecimal(bypassDoc, offset + length, bypassDocLen - (offset + length));
            fb.replace(offset, length, LiveActionInterfaceDetailsPanel.filterPositiveNumber(text, !containsDecimal), attrs);
        }
    }

    /**
     * Reads the range from off to off plus len; a length of zero reads an empty string and returns
     * false.
     */
    private static boolean containsDecimal(Document doc, int off, int len) throws BadLocationException {
        char decimalSeparator = SYMBOLS.getDecimalSeparator();
        String text = doc.getText(off, len);
        return text.indexOf(decimalSeparator) != -1;
    }

    /**
     * Keeps digits and grouping separators, plus the first decimal separator when allowDecimal is
     * true, and drops everything else, including a minus sign. For example, "-1,2.3.4" with
     * allowDecimal true becomes "1,2.34". Empty input returns an empty string.
     */
    private static String filterPositiveNumber(String string, boolean allowDecimal) {
        char groupSeparator = SYMBOLS.getGroupingSeparator();
        char decimalSeparator = SYMBOLS.getDecimalSeparator();
        StringBuilder buff = new StringBuilder();
        boolean moreDecimal = allowDecimal;
        char[] chars = string.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char c = chars[i];
            if (Character.isDigit(c) || c == groupSeparator) {
                buff.append(c);
            } else if (c == decimalSeparator && moreDecimal) {
                moreDecimal = false;
                buff.append(c);
            }
        }

        return buff.toString();
    }
}
