/*
 * Builds a panel where the user picks an NBAR2 attribute, then a group within it, and sees that
 * group's protocols with their descriptions in a table; picking a single protocol is optional.
 * initPanel splits each protocol-map key of the form "attribute group" into an attribute-to-groups
 * map and a key-to-protocols map. It also chains the listeners: choosing an attribute refills the
 * group box, and choosing a group puts a new table model in place and clears selectedProtocol.
 * selectedProtocol itself is only set from outside through the setter. If the device config has no
 * classes, the combo boxes and table stay empty.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class implementing NBAR2 Protocols panel
 */
public class Nbar2ProtocolPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final JComboBox attributeComboBox = new JComboBox();
    private final JComboBox groupComboBox = new JComboBox();
    /**
     * changeSelection is called with toggle forced on and extend off, so clicking a selected row
     * clears it and at most one row is ever selected. This fits protocol selection being optional.
     */
    private final JTable nbar2Table = new JTable() {

        /**
         * @{@inheritDoc}
         */
        @Override
        public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
            super.changeSelection(rowIndex, columnIndex, true, false);
        }
    };
    private final ConfigModel model;

    /**
     * The keys are attribute names and the values are their group names. Being a TreeMap, it puts
     * the attribute combo items in sorted key order.
     */
    private final Map<String, List<String>> attributesMap = new TreeMap<>();
    /**
     * The keys are the full "attribute group" strings and the values are the protocols for that
     * group; GroupComboBoxListener reads from it.
     */
    private final Map<String, List<String>> groupsMap = new TreeMap<>();
    /**
     * Maps a protocol name to its description text. It is loaded in initPanel and read when the
     * table is filled.
     */
    private Map<String, String> descriptionsMap;

    private static final String OPTIONAL_MSG = "(Protocol selection is optional.)";

    /**
     * Starts as the empty string, meaning no protocol is chosen. It is reset to empty whenever the
     * table model is replaced.
     */
    private String selectedProtocol = "";

    private static final int WIDTH = 300;
    private static final int HEIGHT = 155;

    /**
     * Constructor.
     *
     * @param clientServices
     * @param deviceInfo
     * @param editor
     */
    public Nbar2ProtocolPanel(ClientServices clientServices, DeviceInfo deviceInfo, ConfigEditor editor) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(editor);

        this.model = editor.getConfigModel();

        // The components are laid out before the early return, so the panel is fully built even
        // when there is no data to fill it.
        addComponents();

        if (this.model.getClasses().isEmpty()) {
            LOGGER.info("[" + deviceInfo.getSerial().getSerialString() + "] Device has no classes.");
            return;
        }
        initPanel();
    }

    /**
     * Fills the attribute combo box from the NBAR2 protocol data and wires its listener.
     */
    private void initPanel() {
        ActionListener listener = null;
        // Any existing listener is detached while the items are replaced. The handler dereferences
        // the selected item, so it must not run while the box is empty. It is reattached
        // afterwards.
        if (this.attributeComboBox.getActionListeners().length > 0) {
            listener = this.attributeComboBox.getActionListeners()[0];
            this.attributeComboBox.removeActionListener(listener);
        }
        this.attributeComboBox.removeAllItems();

        final Map<String, Set<String>> nbar2Map = Nbar2Utils.retrieveNbar2Protocols();
        this.descriptionsMap = Nbar2Utils.retrieveNbar2ProtocolDescriptions();
        for (String key : nbar2Map.keySet()) {
            // Each key holds an attribute and a group separated by whitespace; for example, "A B"
            // adds "B" to the groups of "A" and creates an empty protocol list under "A B".
            final String[] k = key.split("\\s+");
            if (this.attributesMap.get(k[0]) == null) {
                this.attributesMap.put(k[0], new ArrayList<String>());
            }
            this.attributesMap.get(k[0]).add(k[1]);

            if (this.groupsMap.get(key) == null) {
                this.groupsMap.put(key, new ArrayList<String>());
            }
        }
        // A second pass fills the protocol lists, once every key already has its list from the
        // first pass.
        for (Map.Entry<String, Set<String>> entry : nbar2Map.entrySet()) {
            for (String value : entry.getValue()) {
                this.groupsMap.get(entry.getKey()).add(value);
            }
        }

        for (String key : this.attributesMap.keySet()) {
            this.attributeComboBox.addItem(key);
        }

        if (listener == null) {
            // On the first call a new handler is created. On later calls the previous one is put
            // back, so handlers never pile up.
            this.attributeComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    ActionListener groupComboBoxListener = null;
                    if (Nbar2ProtocolPanel.this.groupComboBox.getActionListeners().length > 0) {
                        groupComboBoxListener = Nbar2ProtocolPanel.this.groupComboBox.getActionListeners()[0];
                        Nbar2ProtocolPanel.this.groupComboBox.removeActionListener(groupComboBoxListener);
                    }
                    Nbar2ProtocolPanel.this.groupComboBox.removeAllItems();

                    // The groups are shown in the order they were added to the attribute's list
                    // while looping over the keys.
                    for (String key : Nbar2ProtocolPanel.this.attributesMap
                            .get(Nbar2ProtocolPanel.this.attributeComboBox.getSelectedItem().toString())) {

                        Nbar2ProtocolPanel.this.groupComboBox.addItem(key);
                    }

                    if (groupComboBoxListener == null) {
                        Nbar2ProtocolPanel.this.groupComboBox.addActionListener(new GroupComboBoxListener());
                    } else {
                        Nbar2ProtocolPanel.this.groupComboBox.addActionListener(groupComboBoxListener);
                    }
                    // Selecting the first group fires the group listener, which puts that group's
                    // protocols in the table.
                    Nbar2ProtocolPanel.this.groupComboBox.setSelectedIndex(0);
                }
            });
            if (this.attributeComboBox.getItemCount() > 0) {
                // Items were added while no listener was attached, so the first attribute is
                // selected explicitly to fire the chain above and fill both the group box and the
                // table.
                this.attributeComboBox.setSelectedIndex(0);
            }
        } else {
            this.attributeComboBox.addActionListener(listener);
        }

        // Both boxes get the panel's fixed width and keep their natural height.
        this.attributeComboBox.setPreferredSize(new Dimension(WIDTH, this.attributeComboBox.getPreferredSize().height));
        this.groupComboBox.setPreferredSize(new Dimension(WIDTH, this.groupComboBox.getPreferredSize().height));
    }

    /**
     * Class implementing model for NBAR2 table.
     */
    private class Nbar2TableModel extends AbstractTableModel {

        private final List<Nbar2Info> protocols;

        /**
         * @param protocols
         */
        public Nbar2TableModel(List<Nbar2Info> protocols) {
            super();
            // The list is copied, so the model keeps its own rows even if the caller's list
            // changes.
            this.protocols = new ArrayList<>(protocols);
        }

        /**
         * @{@inheritDoc}
         */
        @Override
        public String getColumnName(int columnIndex) {
            if (columnIndex < 0 || columnIndex > 1) {
                throw new IllegalArgumentException("Invalid column index.");
            }

            if (columnIndex == 0) {
                return "Protocol";
            } else if (columnIndex == 1) {
                return "Description";
            } else {
                throw new IllegalArgumentException("Invalid row index.");
            }
        }

        /**
         * @{@inheritDoc}
         */
        @Override
        public int getColumnCount() {
            return 2;
        }

        /**
         * @{@inheritDoc}
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * @{@inheritDoc}
         */
        @Override
        public int getRowCount() {
            return this.protocols.size();
        }

        /**
         * @{@inheritDoc}
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex < 0 || columnIndex > 1) {
                throw new IllegalArgumentException("Invalid column index.");
            }
            if (columnIndex == 0) {
                return this.protocols.get(rowIndex).getProtocol();
            } else if (columnIndex == 1) {
                return this.protocols.get(rowIndex).getDescription();
            } else {
                throw new IllegalArgumentException("Invalid row index.");
            }
        }
    }

    /**
     * Class maintaining information about NBAR2 protocol.
     */
    private class Nbar2Info {

        private final String protocol;
        private final String description;

        /**
         * Constructor.
         *
         * @param protocol
         * @param description
         */
        public Nbar2Info(String protocol, String description) {
            // A protocol name must be non-empty and its description non-null; this is why the
            // group listener swaps a missing description for "".
            ValidationUtils.checkEmptyString(protocol);
            ValidationUtils.checkNull(description);

            this.protocol = protocol;
            this.description = description;
        }

        /**
         * Getter.
         *
         * @return
         */
        public String getProtocol() {
            return this.protocol;
        }

        /**
         * Getter.
         *
         * @return
         */
        public String getDescription() {
            return this.description;
        }

    }

    /**
     * Class listening for selection of group.
     */
    private class GroupComboBoxListener implements ActionListener {

        /**
         * @{@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            final String attribute = Nbar2ProtocolPanel.this.attributeComboBox.getSelectedItem().toString();
            final String group = Nbar2ProtocolPanel.this.groupComboBox.getSelectedItem().toString();

            // The key is rebuilt by joining attribute and group with a single space. The lookup
            // therefore relies on the protocol-map keys using exactly that form.
            final List<String> protocols = Nbar2ProtocolPanel.this.groupsMap.get(attribute + " " + group);
            final List<Nbar2Info> nbar2Protocols = new ArrayList<>();

            for (String p : protocols) {
                String description = Nbar2ProtocolPanel.this.descriptionsMap.get(p);
                if (description == null) {
                    LOGGER.warn("Missing description for NBAR application {}", p);
                    description = "";
                }
                nbar2Protocols.add(new Nbar2Info(p, description));
            }

            // A new model replaces the table contents. Any earlier row choice no longer applies,
            // so the selected protocol is reset right after.
            Nbar2ProtocolPanel.this.nbar2Table.setModel(new Nbar2TableModel(nbar2Protocols));
            Nbar2ProtocolPanel.this.selectedProtocol = "";
        }
    }

    /**
     * Setter.
     *
     * @param selectedProtocol
     */
    public void setSelectedProtocol(String selectedProtocol) {
        this.selectedProtocol = selectedProtocol;
    }

    /**
     * Getter.
     *
     * @return
     */
    public String getSelectedProtocol() {
        return this.selectedProtocol;
    }

    /**
     * Getter.
     *
     * @return
     */
    public JTable getNbar2Table() {
        return this.nbar2Table;
    }

    /**
     * Add components.
     */
    private void addComponents() {

        // MigLayout with a single column and no outer gaps; the rows are the label, the attribute
        // box, the group box and the table, with 11 px and 8 px gaps after the first two.
        setLayout(new MigLayout(
                "",
                "0[]0",
                "0[]11[]8[][]0"));

        StringBuilder msg = new StringBuilder("<html><body>Select group and sub group to create match");
        msg.append(" on all protocols<br>listed. ");
        msg.append("Selecting individual protocol is optional.</body></html>");

        JLabel descriptionLabel = new JLabel(msg.toString());
        add(descriptionLabel, "cell 0 0");
        add(this.attributeComboBox, "cell 0 1");
        add(this.groupComboBox, "cell 0 2");

        JPanel valuesPanel = new JPanel(new BorderLayout());
        this.nbar2Table.setShowHorizontalLines(false);
        this.nbar2Table.setShowVerticalLines(false);
        this.nbar2Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scrollPane = new JScrollPane(this.nbar2Table);
        scrollPane.getViewport().setBackground(Color.WHITE);
        valuesPanel.add(scrollPane, BorderLayout.CENTER);
        // The table area is capped at the same width as the combo boxes and a fixed height, so
        // long protocol lists scroll instead of growing the panel.
        valuesPanel.setMaximumSize(new Dimension(WIDTH, HEIGHT));
        valuesPanel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        add(valuesPanel, "cell 0 3");
    }

    /**
     * Getter.
     *
     * @return
     */
    public JComboBox getAttributeComboBox() {
        return this.attributeComboBox;
    }

    /**
     * Getter.
     *
     * @return
     */
    public JComboBox getGroupComboBox() {
        return this.groupComboBox;
    }
}
