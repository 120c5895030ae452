package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Chooses which kinds of interfaces to add on every device of a multi-device add: ethernet,
 * tunnel, serial and multilink interfaces, each up to an optional count, and VLAN interfaces by
 * VLAN number ("1,10,20-25"). An empty count means no limit of its own. Listeners hear whether
 * the entries are valid after every change.
 */
public class MultiDeviceInterfacePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final int maxInterfaces;
    private final List<WizardPanelListener> listeners = new CopyOnWriteArrayList<>();

    private final JCheckBox ethernetCheckBox = new JCheckBox("Ethernet");
    private final JTextField ethernetField = new JTextField(6);
    private final JCheckBox tunnelCheckBox = new JCheckBox("Tunnel");
    private final JTextField tunnelField = new JTextField(6);
    private final JCheckBox serialCheckBox = new JCheckBox("Serial");
    private final JTextField serialField = new JTextField(6);
    private final JCheckBox multiLinkCheckBox = new JCheckBox("Multilink");
    private final JTextField multiLinkField = new JTextField(6);
    private final JCheckBox vlanCheckBox = new JCheckBox("VLAN");
    private final JTextField vlanField = new JTextField(20);

    /** @param maxInterfaces the largest count that may be entered for one kind */
    public MultiDeviceInterfacePanel(int maxInterfaces) {
        this.maxInterfaces = maxInterfaces;
        setLayout(new MigLayout("", "[][][grow]", ""));

        add(new JLabel("Interface Type"));
        add(new JLabel("Maximum Number"), "wrap");
        addRow(ethernetCheckBox, ethernetField);
        addRow(tunnelCheckBox, tunnelField);
        addRow(serialCheckBox, serialField);
        addRow(multiLinkCheckBox, multiLinkField);
        add(vlanCheckBox);
        add(vlanField, "span 2, growx, wrap");
        add(new JLabel("VLAN numbers are separated by commas, with ranges such as 20-25."), "skip 1, span 2, wrap");
        vlanField.setEnabled(false);

        final AbstractModelUpdater updater = new AbstractModelUpdater() {
            @Override
            public void update() {
                updateEnabledFields();
                final WizardPanelEvent event = new WizardPanelEvent(MultiDeviceInterfacePanel.this,
                        validInfo() ? WizardPanelEvent.Type.VALID_INFO : WizardPanelEvent.Type.INVALID_INFO);
                for (WizardPanelListener listener : listeners) {
                    listener.panelUpdateEvent(event);
                }
            }
        };
        for (JCheckBox checkBox : new JCheckBox[] { ethernetCheckBox, tunnelCheckBox, serialCheckBox, multiLinkCheckBox, vlanCheckBox }) {
            checkBox.addActionListener(updater);
        }
        for (JTextField field : new JTextField[] { ethernetField, tunnelField, serialField, multiLinkField, vlanField }) {
            field.getDocument().addDocumentListener(updater);
        }
    }

    private void addRow(JCheckBox checkBox, JTextField field) {
        field.setEnabled(false);
        add(checkBox);
        add(field, "wrap");
    }

    private void updateEnabledFields() {
        ethernetField.setEnabled(ethernetCheckBox.isSelected());
        tunnelField.setEnabled(tunnelCheckBox.isSelected());
        serialField.setEnabled(serialCheckBox.isSelected());
        multiLinkField.setEnabled(multiLinkCheckBox.isSelected());
        vlanField.setEnabled(vlanCheckBox.isSelected());
    }

    public void addWizardPanelListener(WizardPanelListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isEthernetSelected() {
        return ethernetCheckBox.isSelected();
    }

    public boolean isTunnelSelected() {
        return tunnelCheckBox.isSelected();
    }

    public boolean isSerialSelected() {
        return serialCheckBox.isSelected();
    }

    public boolean isMultiLinkSelected() {
        return multiLinkCheckBox.isSelected();
    }

    public boolean isVlanSelected() {
        return vlanCheckBox.isSelected();
    }

    /** The ethernet limit, or 0 for none. */
    public int getEthernetNumber() {
        return count(ethernetField);
    }

    public int getTunnelNumber() {
        return count(tunnelField);
    }

    public int getSerialNumber() {
        return count(serialField);
    }

    public int getMultiLinkNumber() {
        return count(multiLinkField);
    }

    /** The chosen VLANs as interface names ("vlan10"); empty when none or the entry is malformed. */
    public String[] getVLANs() {
        final List<String> vlans = parseVlans(vlanField.getText());
        return vlans == null ? new String[0] : vlans.toArray(new String[0]);
    }

    /** True when VLANs are chosen but the VLAN entry cannot be read. */
    public boolean hasVlanParseError() {
        return vlanCheckBox.isSelected() && parseVlans(vlanField.getText()) == null;
    }

    /** Every chosen kind has a readable count (or none) and the VLAN entry can be read. */
    public boolean validInfo() {
        return validCount(ethernetCheckBox, ethernetField) && validCount(tunnelCheckBox, tunnelField)
                && validCount(serialCheckBox, serialField) && validCount(multiLinkCheckBox, multiLinkField)
                && !hasVlanParseError();
    }

    private boolean validCount(JCheckBox checkBox, JTextField field) {
        return !checkBox.isSelected() || count(field) >= 0;
    }

    /** 0 for an empty field, -1 for an entry that is not a count from 1 to the maximum. */
    private int count(JTextField field) {
        final String text = field.getText().trim();
        if (text.isEmpty()) {
            return 0;
        }
        try {
            final int value = Integer.parseInt(text);
            return value >= 1 && value <= maxInterfaces ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads "1,10,20-25" as vlan1, vlan10 and vlan20 to vlan25. VLAN numbers run from 1 to 4094.
     * Returns null for an entry that cannot be read; an empty entry gives no VLANs.
     */
    static List<String> parseVlans(String text) {
        final List<String> vlans = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return vlans;
        }
        try {
            for (String part : text.split(",")) {
                final String item = part.trim();
                final int dash = item.indexOf('-');
                final int first = Integer.parseInt((dash < 0 ? item : item.substring(0, dash)).trim());
                final int last = dash < 0 ? first : Integer.parseInt(item.substring(dash + 1).trim());
                if (first < 1 || last > 4094 || first > last) {
                    return null;
                }
                for (int vlan = first; vlan <= last; vlan++) {
                    vlans.add("vlan" + vlan);
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return vlans;
    }
}
