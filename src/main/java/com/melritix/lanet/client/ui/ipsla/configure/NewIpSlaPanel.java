/*
 * Builds a dialog form for a new IP SLA test and turns the entries into the IpSla subclass for the
 * chosen type. Changing the type runs updateFields, which relabels the destination and shows only
 * the name server and port fields that type uses. buildIpSla later reads those same visibility
 * flags to decide which ports to check. OK validates and, on success, stores the test and disposes
 * the dialog, so the caller reads getNewIpsla after the dialog closes; any error shows a message
 * and keeps the form open. The suggested number and the duplicate check both ask the
 * IpSlaConfigure given at construction.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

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

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Entry of a new IP SLA test: its number, its type and what the type needs to run, the
 * destination (an address, or a URL for FTP and HTTP), the name server of a DNS test, the ports of
 * UDP tests and an optional source address. The other settings start at their defaults and are
 * edited afterwards with the test's properties. OK builds the test; Cancel leaves none.
 */
public class NewIpSlaPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Closed by OK and Cancel, and used as the parent of error messages.
     */
    private final JDialog dialog;
    private final IpSlaConfigure ipslaConfigure;

    private final JTextField idField = new JTextField(8);
    /**
     * Only the types in CREATION_SUPPORTED can be picked; a listed type missing from the switch in
     * buildIpSla still gets an error rather than a test.
     */
    private final JComboBox<IpSla.Type> typeCombo = new JComboBox<>(IpSla.Type.CREATION_SUPPORTED);
    private final JLabel destinationLabel = new JLabel();
    private final JTextField destinationField = new JTextField(25);
    private final JLabel nameServerLabel = new JLabel("Name Server");
    private final JTextField nameServerField = new JTextField(25);
    private final JLabel destPortLabel = new JLabel("Destination Port");
    private final JTextField destPortField = new JTextField(6);
    private final JLabel sourcePortLabel = new JLabel("Source Port");
    private final JTextField sourcePortField = new JTextField(6);
    private final JTextField sourceField = new JTextField(25);

    /**
     * Null until OK builds a test; Cancel sets it to null, so a cancelled dialog yields null.
     */
    private IpSla newIpsla;

    public NewIpSlaPanel(JDialog dialog, IpSlaConfigure ipslaConfigure) {
        this.dialog = dialog;
        this.ipslaConfigure = ipslaConfigure;
        // Two columns: labels, then fields that take the remaining width where they are added with
        // growx.
        setLayout(new MigLayout("", "[][grow]", ""));

        // Only a proposal; the user may change it, and buildIpSla checks it against the device
        // again.
        idField.setText(nextFreeId());
        typeCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Shows each type by its display name instead of the enum constant's name; any
                // other value, such as null, passes through unchanged.
                final Object shown = value instanceof IpSla.Type ? ((IpSla.Type) value).getDisplayName() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        // The listener is added after this selection, so it does not fire here; the constructor
        // calls updateFields once at its end instead.
        typeCombo.setSelectedItem(IpSla.Type.ECHO);
        typeCombo.addActionListener(e -> updateFields());

        add(new JLabel("Number"));
        add(idField, "wrap");
        add(new JLabel("Type"));
        add(typeCombo, "wrap");
        add(destinationLabel);
        add(destinationField, "growx, wrap");
        add(nameServerLabel);
        add(nameServerField, "growx, wrap");
        add(destPortLabel);
        add(destPortField, "wrap");
        add(sourcePortLabel);
        add(sourcePortField, "wrap");
        add(new JLabel("Source Address (optional)"));
        add(sourceField, "growx, wrap");

        final JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            final IpSla ipsla = buildIpSla();
            if (ipsla != null) {
                // Only a fully validated test is kept; on error the dialog stays open with the
                // entries unchanged.
                newIpsla = ipsla;
                dialog.dispose();
            }
        });
        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {
            newIpsla = null;
            dialog.dispose();
        });
        // span 2 places the button across both columns, split 2 lets Cancel share that cell, right
        // aligns them and gaptop sets them off from the fields.
        add(okButton, "span 2, split 2, right, gaptop 10");
        add(cancelButton);
        // Enter pressed in a field triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        // Sets the labels and visibility for Echo; before this the destination label is empty and
        // every optional field is shown.
        updateFields();
    }

    /** The test built when OK was pressed, or null when the dialog was cancelled. */
    public IpSla getNewIpsla() {
        return newIpsla;
    }

    /** One more than the highest test number on the device, or 1. */
    private String nextFreeId() {
        // Starting at 0 gives 1 for a device with no tests or only non-numeric ids; ids "3", " 10
        // " and "abc" give 11.
        long highest = 0;
        for (String id : ipslaConfigure.getIpSlaIds()) {
            try {
                highest = Math.max(highest, Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                // Ids that are not numbers do not count.
                continue;
            }
        }
        return Long.toString(highest + 1);
    }

    private IpSla.Type getType() {
        return (IpSla.Type) typeCombo.getSelectedItem();
    }

    private void updateFields() {
        final IpSla.Type type = getType();
        // FTP and HTTP take a URL, DNS a host name, and the rest an address; only the label
        // changes, not the field.
        final boolean url = type == IpSla.Type.FTP || type == IpSla.Type.HTTP;
        destinationLabel.setText(url ? "URL" : type == IpSla.Type.DNS ? "Host Name to Resolve" : "Destination Address");
        final boolean dns = type == IpSla.Type.DNS;
        nameServerLabel.setVisible(dns);
        nameServerField.setVisible(dns);
        // Jitter, UDP echo and video need a destination port, and only video also needs a source
        // port.
        final boolean destPort = type == IpSla.Type.JITTER || type == IpSla.Type.UDP_ECHO || type == IpSla.Type.VIDEO;
        destPortLabel.setVisible(destPort);
        destPortField.setVisible(destPort);
        final boolean sourcePort = type == IpSla.Type.VIDEO;
        sourcePortLabel.setVisible(sourcePort);
        sourcePortField.setVisible(sourcePort);
        // Makes the changed labels and visibility take effect on screen.
        revalidate();
        repaint();
    }

    /** Builds the test from the entries, or tells the user what is missing and returns null. */
    private IpSla buildIpSla() {
        final String id = idField.getText().trim();
        try {
            // Parsing as a long lets numbers beyond the int range get the range message, so
            // 3000000000 is out of range, while "1.5" or an empty field gets the whole-number
            // message.
            if (Long.parseLong(id) < 1 || Long.parseLong(id) > Integer.MAX_VALUE) {
                return error("The number must be from 1 to " + Integer.MAX_VALUE + ".");
            }
        } catch (NumberFormatException e) {
            return error("The number must be a whole number.");
        }
        // Checked with the trimmed text, so " 5 " is caught when test 5 exists.
        if (ipslaConfigure.hasIpSla(id)) {
            return error("The device already has a test with number " + id + ".");
        }
        final String destination = destinationField.getText().trim();
        if (destination.isEmpty()) {
            return error(destinationLabel.getText() + " is required.");
        }
        // An empty source becomes null for the constructors below; for HTTP it also selects the
        // short constructor.
        final String source = sourceField.getText().trim().isEmpty() ? null : sourceField.getText().trim();
        final IpSla.Type type = getType();
        Integer destPort = null;
        Integer sourcePort = null;
        // Ports are checked only when updateFields has shown the field for this type, so text left
        // in a hidden field is ignored.
        if (destPortField.isVisible()) {
            destPort = port(destPortField.getText());
            if (destPort == null) {
                return error("The destination port must be from 1 to 65535.");
            }
        }
        // Video is the only type with a source port field, and the only type that requires a
        // source address.
        if (sourcePortField.isVisible()) {
            sourcePort = port(sourcePortField.getText());
            if (sourcePort == null) {
                return error("The source port must be from 1 to 65535.");
            }
            if (source == null) {
                return error("A video test needs its source address.");
            }
        }
        switch (type) {
            case DHCP:
                return new DhcpIpSla(id, destination, source, null, null, null);
            case DNS:
                // The name server is checked only for DNS, after the shared checks, so its error
                // comes last.
                final String nameServer = nameServerField.getText().trim();
                if (nameServer.isEmpty()) {
                    return error("The name server is required.");
                }
                return new DnsIpSla(id, destination, nameServer, source, null);
            case ECHO:
                return new IcmpEchoIpSla(id, destination, source, null, null, false);
            case FTP:
                return new FtpIpSla(id, destination, source, false);
            case HTTP:
                // Without a source, the two-argument constructor is used; with one, the long
                // constructor gets the source and null or false for the remaining settings.
                return source == null ? new HttpIpSla(id, destination)
                        : new HttpIpSla(id, true, destination, source, null, null, null, false, null);
            case ICMP_JITTER:
                return new IcmpJitterIpSla(id, destination, source);
            case JITTER:
                return new JitterIpSla(id, destination, destPort, source, null);
            case PATH_ECHO:
                return new PathEchoIpSla(id, destination, source);
            case PATH_JITTER:
                return new PathJitterIpSla(id, destination, source);
            case UDP_ECHO:
                return new UdpEchoIpSla(id, destination, destPort, source, null, true);
            case VIDEO:
                // The video constructor takes the source and its port before the destination,
                // unlike the other constructors here.
                return new VideoIpSla(id, source, sourcePort, destination, destPort, null, null, null);
            default:
                // Reached by any creatable type not handled above; error returns null, so OK keeps
                // the dialog open.
                return error("Tests of type " + type.getDisplayName() + " cannot be created.");
        }
    }

    /**
     * Returns the port, or null for text that is not an integer or lies outside 1 to 65535; "0"
     * and "70000" give null, and " 80 " gives 80.
     */
    private static Integer port(String text) {
        try {
            final int port = Integer.parseInt(text.trim());
            return port >= 1 && port <= 65535 ? port : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private IpSla error(String message) {
        // Shown over the dialog; the null result lets callers write return error(...) in one step.
        JOptionPane.showMessageDialog(dialog, message, "New IP SLA", JOptionPane.ERROR_MESSAGE);
        return null;
    }
}
