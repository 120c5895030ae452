/*
 * Builds one IP SLA quick test from form entries and reports its validity to the owning dialog
 * after every change. Text edits and type changes run entriesChanged. That method shows or hides
 * the port row, enables the responder box, looks up which monitored device owns the destination,
 * and passes the result of isValidTest to the dialog's preview and OK buttons. A topology
 * listener, added in the constructor and removed through removeListenerFromTopology, writes a
 * selected device or interface address into the destination field, which triggers the same
 * validation. getTest turns valid entries into the matching IpSla subclass.
 */
package com.melritix.lanet.client.ui.ipsla.system.quicktest;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.awt.Component;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * The test part of the quick test dialog: test number, type, source interface address, destination
 * address (and port for UDP tests), and whether to start the test at once and to turn on the IP
 * SLA responder on the destination device. Selecting a device or interface in the topology while
 * the dialog is open fills in the destination. The panel tells the dialog when its entries form a
 * valid test, so the dialog can enable Preview CLI and Save to Device.
 */
public class IpSlaQuickTestPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Types a quick test offers: those that need only a destination address (and a port). */
    private static final IpSla.Type[] QUICK_TEST_TYPES = {
            IpSla.Type.ECHO, IpSla.Type.JITTER, IpSla.Type.UDP_ECHO, IpSla.Type.ICMP_JITTER,
            IpSla.Type.PATH_ECHO, IpSla.Type.PATH_JITTER };

    /** Port the Cisco IP SLA responder conventionally listens on for jitter tests. */
    private static final int DEFAULT_DEST_PORT = 16384;

    /**
     * Sentinel first entry of the source list. getTest maps it to a null source, and
     * setDeviceSerial re-adds it on every rebuild so the list is never empty.
     */
    private static final String ANY_SOURCE = "<Any>";

    private final HierarchyMonitorModel hierarchyModel;
    private final BasicSelectionContext<Set> topologySelectionManager;
    private final IpSlaQuickTestDialog dialog;
    /**
     * When false, the OK button stays disabled even for a valid test, while Preview CLI still
     * follows validity.
     */
    private final boolean haveCapabilityAccess;
    private final SelectionListener<Set> topologyListener;

    private final JTextField idField = new JTextField(10);
    /**
     * Offers exactly the QUICK_TEST_TYPES, so getTest's switch sees only those values.
     */
    private final JComboBox<IpSla.Type> typeCombo = new JComboBox<>(QUICK_TEST_TYPES);
    private final JComboBox<String> sourceCombo = new JComboBox<>();
    private final JTextField destinationField = new JTextField(20);
    private final JLabel destPortLabel = new JLabel("Destination Port");
    private final JTextField destPortField = new JTextField(Integer.toString(DEFAULT_DEST_PORT), 6);
    private final JLabel destDeviceLabel = new JLabel(" ");
    private final JCheckBox startTestBox = new JCheckBox("Start test now", true);
    private final JCheckBox responderBox = new JCheckBox("Set up responder on destination device", true);
    private final JLabel hintLabel = new JLabel("Select a device or interface in the topology to use it as the destination.");

    /**
     * Source device the test is for; while it is null every test is invalid.
     */
    private DeviceSerial deviceSerial;
    /**
     * Recomputed on every entriesChanged from the destination text. It is null when the text is
     * not an IPv4 address or no monitored device has it.
     */
    private DeviceSerial destDeviceSerial;
    /**
     * Guards removeListenerFromTopology so the listener is removed only once, however often that
     * method is called.
     */
    private boolean listening;
    /**
     * False while the constructor runs: the dialog builds this panel before its buttons, so it is
     * told about the entries only afterwards (they start invalid, the destination being empty).
     */
    private boolean constructed;

    /**
     * services, topologySelectionManager and dialog must be non-null. deviceSerial and interfaceIp
     * may be null, which leaves no device chosen or keeps the "<Any>" source.
     */
    public IpSlaQuickTestPanel(ClientServices services, BasicSelectionContext<Set> topologySelectionManager,
            DeviceSerial deviceSerial, String interfaceIp, IpSlaQuickTestDialog dialog, boolean haveCapabilityAccess) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topologySelectionManager);
        ValidationUtils.checkNull(dialog);
        this.hierarchyModel = services.getHierarchyMonitorModel();
        this.topologySelectionManager = topologySelectionManager;
        this.dialog = dialog;
        this.haveCapabilityAccess = haveCapabilityAccess;

        // Two columns: labels at natural width, and fields growing to fill the rest.
        setLayout(new MigLayout("", "[][grow,fill]", ""));
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        // The combo holds IpSla.Type values, so getType can cast the selection; only the shown
        // text is replaced by the display name.
        typeCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                final Object shown = value instanceof IpSla.Type ? ((IpSla.Type) value).getDisplayName() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        typeCombo.setSelectedItem(IpSla.Type.ECHO);

        add(new JLabel("Test Number"));
        add(idField, "wrap");
        add(new JLabel("Type"));
        add(typeCombo, "wrap");
        add(new JLabel("Source Address"));
        add(sourceCombo, "wrap");
        add(new JLabel("Destination Address"));
        add(destinationField, "wrap");
        // Blank first-column cell that puts the destination device label under the destination
        // field.
        add(new JLabel(""));
        add(destDeviceLabel, "wrap");
        add(destPortLabel);
        // growx 0 keeps the port field at its six-column width instead of filling the column.
        add(destPortField, "growx 0, wrap");
        add(startTestBox, "span 2, wrap");
        add(responderBox, "span 2, wrap");
        add(hintLabel, "span 2");

        // Every insert, removal or attribute change in the three text fields revalidates, so the
        // buttons track each keystroke.
        DocumentListener validator = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                entriesChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                entriesChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                entriesChanged();
            }
        };
        idField.getDocument().addDocumentListener(validator);
        destinationField.getDocument().addDocumentListener(validator);
        destPortField.getDocument().addDocumentListener(validator);
        typeCombo.addActionListener(e -> entriesChanged());

        topologyListener = new SelectionListener<Set>() {
            @Override
            public void selectionChanged(final SelectionEvent<Set> event) {
                // Deferred onto the Swing event thread. The setText it leads to fires the document
                // listener and so revalidates the entries.
                SwingUtilities.invokeLater(() -> destinationSelected(event.getNewSelection()));
            }
        };
        topologySelectionManager.addSelectionListener(topologyListener);
        listening = true;

        // Builds the source list and proposes a test number. entriesChanged runs here but, with
        // constructed still false, leaves the dialog's buttons alone.
        setDeviceSerial(deviceSerial);
        // Selected only after the list is built. An address not in the list leaves the "<Any>"
        // entry selected, because a non-editable JComboBox ignores unknown items.
        if (interfaceIp != null) {
            sourceCombo.setSelectedItem(interfaceIp);
        }
        constructed = true;
    }

    /**
     * Shows the source device's interface addresses and proposes its first free test number. A null
     * serial means no device is chosen; the test cannot then be saved.
     */
    public void setDeviceSerial(DeviceSerial serial) {
        this.deviceSerial = serial;
        // Kept so that, when the list is rebuilt for another device that also has this address,
        // the chosen address survives. Otherwise the selection falls back to "<Any>", which
        // becomes selected as the first item added.
        final Object previousSource = sourceCombo.getSelectedItem();
        sourceCombo.removeAllItems();
        sourceCombo.addItem(ANY_SOURCE);
        if (serial != null) {
            final List<InterfaceMonitorModel> interfaces = hierarchyModel.getInterfacesForRouter(serial);
            if (interfaces != null) {
                for (InterfaceMonitorModel imm : interfaces) {
                    final String ip = imm.getIpAddressString();
                    // Only addresses that parse as IPv4 are offered; empty or unparsable interface
                    // addresses are skipped.
                    if (ip != null && !ip.isEmpty() && Ipv4Address.tryParse(ip) != null) {
                        sourceCombo.addItem(ip);
                    }
                }
            }
            // A null from the dialog leaves the number blank, which keeps the test invalid until
            // the user types one.
            final Integer id = dialog.getFirstValidId(serial);
            idField.setText(id == null ? "" : id.toString());
        } else {
            idField.setText("");
        }
        if (previousSource != null) {
            sourceCombo.setSelectedItem(previousSource);
        }
        entriesChanged();
    }

    /** Fills the destination from the first device or interface of a topology selection. */
    private void destinationSelected(Set selection) {
        // An empty or cleared selection leaves the current destination as it is.
        if (selection == null || selection.isEmpty()) {
            return;
        }
        // The first element in the set's iteration order that yields an address wins. An interface
        // without an address, or a device with no model or address, is skipped and the loop moves
        // on.
        for (Object obj : selection) {
            if (obj instanceof InterfaceId) {
                final InterfaceId id = (InterfaceId) obj;
                final InterfaceMonitorModel imm = hierarchyModel.getInterface(id.getDeviceSerial(), id.getInterfaceName());
                if (imm != null && imm.getIpAddressString() != null && !imm.getIpAddressString().isEmpty()) {
                    destinationField.setText(imm.getIpAddressString());
                    return;
                }
            } else if (obj instanceof DeviceSerial) {
                final RouterMonitorModel rmm = hierarchyModel.getRouter((DeviceSerial) obj);
                if (rmm != null && rmm.getAddress() != null) {
                    destinationField.setText(rmm.getAddress().toString());
                    return;
                }
            }
        }
    }

    /**
     * Finds the monitored device that owns the destination address: a device whose management
     * address it is, or one with an interface using it. Null when no monitored device has it.
     */
    private DeviceSerial findDeviceByAddress(String address) {
        // Management addresses are checked on every device before any interface. So when one
        // device manages an address that is also an interface address elsewhere, the managing
        // device is returned.
        for (RouterMonitorModel rmm : hierarchyModel.getRouters()) {
            if (rmm.getAddress() != null && address.equals(rmm.getAddress().toString())) {
                return rmm.getSerial();
            }
        }
        for (RouterMonitorModel rmm : hierarchyModel.getRouters()) {
            final List<InterfaceMonitorModel> interfaces = hierarchyModel.getInterfacesForRouter(rmm.getSerial());
            if (interfaces == null) {
                continue;
            }
            for (InterfaceMonitorModel imm : interfaces) {
                // Exact string comparison against the stored address text, with no normalisation
                // of the entry.
                if (address.equals(imm.getIpAddressString())) {
                    return rmm.getSerial();
                }
            }
        }
        return null;
    }

    private IpSla.Type getType() {
        return (IpSla.Type) typeCombo.getSelectedItem();
    }

    /**
     * Only JITTER and UDP_ECHO tests carry a destination port; other types ignore the port field,
     * even when it holds bad text.
     */
    private boolean needsPort() {
        final IpSla.Type type = getType();
        return type == IpSla.Type.JITTER || type == IpSla.Type.UDP_ECHO;
    }

    /**
     * Refreshes the visible state and pushes validity to the dialog. It is called from every text
     * or type change and from setDeviceSerial.
     */
    private void entriesChanged() {
        final boolean port = needsPort();
        destPortLabel.setVisible(port);
        destPortField.setVisible(port);
        final IpSla.Type type = getType();
        // The responder option applies only to JITTER. getSetupResponderOnDest reports false
        // whenever the box is disabled, even though the box starts checked.
        responderBox.setEnabled(type == IpSla.Type.JITTER);

        final String destination = destinationField.getText().trim();
        // The device lookup runs only for text that parses as IPv4, so incomplete addresses typed
        // along the way skip the scan of all devices.
        destDeviceSerial = Ipv4Address.tryParse(destination) == null ? null : findDeviceByAddress(destination);
        if (destDeviceSerial != null) {
            final RouterMonitorModel rmm = hierarchyModel.getRouter(destDeviceSerial);
            // Falls back to the serial's own text when the device has no monitor model.
            destDeviceLabel.setText(rmm == null ? destDeviceSerial.toString() : "Device: " + rmm.getHostNameOrAddress());
        } else {
            // A single space rather than an empty string, so the label keeps its row height.
            destDeviceLabel.setText(" ");
        }

        if (constructed) {
            final boolean valid = isValidTest();
            dialog.updatePreviewButton(valid);
            dialog.updateOkButton(valid && haveCapabilityAccess);
        }
        // Needed because showing or hiding the port row changes the layout.
        revalidate();
        repaint();
    }

    /**
     * Parsed as a long so that numbers above Integer.MAX_VALUE return null instead of failing. For
     * example, "0", "-3" and "3000000000" give null, and "42" gives 42.
     */
    private Integer parseId() {
        try {
            final long id = Long.parseLong(idField.getText().trim());
            return id >= 1 && id <= Integer.MAX_VALUE ? (int) id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Integer parsePort() {
        try {
            final int p = Integer.parseInt(destPortField.getText().trim());
            // Valid ports are 1 to 65535: "16384" passes, while "0", "70000" and non-numeric text
            // give null.
            return p >= 1 && p <= 65535 ? p : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The port is checked only for types that need one. For example, an ECHO test with blank port
     * text is still valid.
     */
    private boolean isValidTest() {
        return deviceSerial != null && parseId() != null
                && Ipv4Address.tryParse(destinationField.getText().trim()) != null
                && (!needsPort() || parsePort() != null);
    }

    /**
     * The test described by the entries, or null while they are incomplete or invalid.
     */
    public IpSla getTest() {
        if (!isValidTest()) {
            return null;
        }
        // parseId cannot be null here, because isValidTest has just checked it.
        final String id = parseId().toString();
        final String destination = destinationField.getText().trim();
        final Object sourceItem = sourceCombo.getSelectedItem();
        // The "<Any>" entry, or no selection at all, is passed on as a null source.
        final String source = sourceItem == null || ANY_SOURCE.equals(sourceItem) ? null : sourceItem.toString();
        switch (getType()) {
            case JITTER:
                return new JitterIpSla(id, destination, parsePort(), source, null);
            case UDP_ECHO:
                return new UdpEchoIpSla(id, destination, parsePort(), source, null, true);
            case ICMP_JITTER:
                return new IcmpJitterIpSla(id, destination, source);
            case PATH_ECHO:
                return new PathEchoIpSla(id, destination, source);
            case PATH_JITTER:
                return new PathJitterIpSla(id, destination, source);
            case ECHO:
            // ECHO, and any type not listed above, falls through to an ICMP echo test.
            default:
                return new IcmpEchoIpSla(id, destination, source, null, null, false);
        }
    }

    public boolean isStartTest() {
        return startTestBox.isSelected();
    }

    public boolean getSetupResponderOnDest() {
        return responderBox.isEnabled() && responderBox.isSelected();
    }

    /** The monitored device owning the destination address, or null when it is not monitored. */
    public DeviceSerial getDestDeviceSerial() {
        return destDeviceSerial;
    }

    /** Stops following topology selections; called when the dialog closes or saves. */
    public void removeListenerFromTopology() {
        // Calls after the first, for example a close following a save, do nothing.
        if (listening) {
            topologySelectionManager.removeSelectionListener(topologyListener);
            listening = false;
        }
    }
}
