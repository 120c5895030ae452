/*
 * Shows a modal dialog where the user picks a node and enters SNMP connection settings, then hands
 * the choice back to the caller once the dialog is closed. The constructor only stores its inputs.
 * createContentPanel builds the node combo and an embedded SnmpCredentialPanel, and it uses
 * okButton, so createButtonPanel must run before it. The OK button stays enabled only while the
 * credential panel reports valid info, and this is checked again on every panelUpdateEvent. After
 * the dialog closes, the caller reads isAffirmative, getNodeId and the settings getters.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.component.SnmpCredentialPanel;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SnmpConnectionSettingsDialog extends StandardDialog implements WizardPanelListener {

    /**
     * Must be non-null; it supplies the node manager and is passed on to the credential panel.
     */
    private final ClientServices clientServices;
    /**
     * Kept so the credential panel can be given the same owner window.
     */
    private final Window parent;

    private SnmpCredentialPanel snmpCredentialPanel;
    private JComboBox<NodeInfo> nodeCombo;
    /**
     * Starting node; null is replaced by the local node in createContentPanel, and a new combo
     * selection overwrites it.
     */
    private NodeId nodeId;
    /**
     * Optional settings used to prefill the credential panel; null leaves the panel unfilled.
     */
    private SnmpConnectionSettings snmpConnectionSettings;
    private JButton okButton;
    /**
     * Starts as CANCEL, so closing the dialog any way other than the OK button counts as a cancel.
     */
    private int answer = JOptionPane.CANCEL_OPTION;

    public SnmpConnectionSettingsDialog(ClientServices clientServices, Window parent, NodeId nodeId, SnmpConnectionSettings snmpConnectionSettings) {
        super(parent);

        // Only clientServices is checked here; a null nodeId or snmpConnectionSettings is handled
        // later in createContentPanel.
        ValidationUtils.checkNull(clientServices);

        this.clientServices = clientServices;
        this.parent = parent;
        this.nodeId = nodeId;
        this.snmpConnectionSettings = snmpConnectionSettings;

        // Modal, so the caller's setVisible(true) blocks until the dialog is hidden or disposed.
        setModal(true);
    }

    @Override
    public JComponent createBannerPanel() {
        // Null means the dialog has no banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                answer = JOptionPane.OK_OPTION;
                // The dialog is hidden rather than disposed, so the caller gets control back and
                // can still read the node and settings from the live components.
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                answer = JOptionPane.CANCEL_OPTION;
                // Cancel disposes the dialog; the answer is set back to CANCEL so isAffirmative
                // returns false.
                dispose();
            }
        });

        panel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        panel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        // node
        JLabel nodeLabel = new JLabel("Node");
        nodeLabel.setMinimumSize(new Dimension(120, 22));
        nodeLabel.setPreferredSize(new Dimension(120, 22));

        nodeCombo = new JComboBox<NodeInfo>();
        nodeCombo.setMinimumSize(new Dimension(290, 22));
        nodeCombo.setPreferredSize(new Dimension(290, 22));

        NodeManager nodeManager = clientServices.getNodeManager();

        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
        // Sorts the manager's list in place with the local node first and the rest by name, e.g.
        // local "zeta", "beta", "alpha" ends up as zeta, alpha, beta.
        Collections.sort(nodeInfos, new Comparator<NodeInfo>() {
            @Override
            public int compare(NodeInfo node1, NodeInfo node2) {
                if (node1.isLocal()) {
                    return -1;
                }
                if (node2.isLocal()) {
                    return 1;
                }
                return node1.getName().compareTo(node2.getName());
            }
        });
        for (NodeInfo node : nodeInfos) {
            nodeCombo.addItem(node);
        }
        // With no starting node, the local node becomes the default selection.
        if (nodeId == null) {
            nodeId = nodeManager.getLocalNodeId();
        }
        // This runs before the item listener is added, so the preselection does not go through the
        // listener; nodeId already holds the right value.
        nodeCombo.setSelectedItem(nodeManager.getNodeInfo(nodeId));

        nodeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires a DESELECTED event for the old item; only the
                // SELECTED event updates nodeId.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    NodeInfo nodeInfo = (NodeInfo) nodeCombo.getSelectedItem();
                    nodeId = nodeInfo.getNodeId();
                }
            }
        });
        nodeCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);
                // Nodes are shown by name; any other value falls back to its toString.
                if (value instanceof NodeInfo) {
                    label.setText(((NodeInfo) value).getName());
                } else {
                    label.setText(value.toString());
                }
                return label;
            }
        });

        JPanel nodePanel = new JPanel();
        nodePanel.setLayout(new JideBoxLayout(nodePanel, JideBoxLayout.X_AXIS));
        nodePanel.add(nodeLabel, JideBoxLayout.FIX);
        nodePanel.add(nodeCombo, JideBoxLayout.FIX);

        // center panel
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());

        snmpCredentialPanel = new SnmpCredentialPanel(clientServices, parent, false, false);
        // Prefill only when the caller gave existing settings.
        if (snmpConnectionSettings != null) {
            snmpCredentialPanel.updateSnmpCredentials(snmpConnectionSettings);
        }
        // Sets the OK state for the initial contents, because the listener added next reacts only
        // to later changes.
        okButton.setEnabled(snmpCredentialPanel.validInfo());
        snmpCredentialPanel.addWizardPanelListener(this);

        centerPanel.add(snmpCredentialPanel, BorderLayout.CENTER);

        // main panel
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(460, 300));
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(nodePanel, JideBoxLayout.FIX);
        panel.add(centerPanel, JideBoxLayout.FIX);

        return panel;
    }

    @Override
    public void panelUpdateEvent(WizardPanelEvent event) {
        // Called by the credential panel on each change, so OK follows the current validity.
        okButton.setEnabled(snmpCredentialPanel.validInfo());
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    /**
     * This and getSnmpConnectionSettings delegate to the credential panel, so they work only after
     * createContentPanel has run.
     */
    public boolean isUsingDefaultSetting() {
        return snmpCredentialPanel.usingDefaultSettings();
    }

    public SnmpConnectionSettings getSnmpConnectionSettings() {
        return snmpCredentialPanel.getSnmpConnectionSettings();
    }

    /**
     * True only after the OK button was pressed.
     */
    public boolean isAffirmative() {
        return answer == JOptionPane.OK_OPTION;
    }
}
