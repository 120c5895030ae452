/*
 * Modal dialog that removes one applied service policy from the service ports the user checks.
 * showDialog first makes sure the configuration model has at least one applied policy, then
 * builds, packs, centres and shows the dialog. The policy combo box selects which tree model is
 * built: hidden root, then interface-name nodes, then ServicePort leaves. A listener on the tree's
 * check selection turns the OK action on and off. Both panels share the changer, combo box, tree
 * and okAction. The content-panel listeners read okAction, which only createButtonPanel assigns,
 * so both panels must exist before the user can interact. On OK, each checked port gets a remove
 * op through the changer.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.JideUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnapplyPolicyDlg extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One shared factory that builds the change ops sent to the changer on OK.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    /**
     * Source of the configuration model, read when the tree is built and the OK press is checked,
     * and the target of every remove op.
     */
    private ConfigChanger changer;
    /**
     * Policy to preselect; it may be null or absent from the list, and then the combo keeps its
     * default first entry.
     */
    private String initialPolicyName;
    private JComboBox policyCombo;
    private CheckBoxTree interfaceTree;
    /**
     * Assigned in createButtonPanel and toggled by the listeners set up in createContentPanel.
     */
    private Action okAction;

    /**
     * Shows an information message instead of the dialog when no policy is applied anywhere, so
     * the combo box is never empty. makeInterfaceTreeModel relies on this, because it rejects a
     * null policy name.
     */
    public static void showDialog(Window parent, String title, ConfigChanger changer, String initialPolicyName) {
        if (changer.getConfigModel().getServicePolicyPolicyNames().isEmpty()) {
            String message = "There are no policies applied to any interfaces.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            UnapplyPolicyDlg dialog = makeDialog(parent, title, changer, initialPolicyName);
            dialog.setResizable(false);
            dialog.pack();
            UiUtils.centerWindow(dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Chooses between the Frame and Dialog owner constructors. A parent that is neither, including
     * null, reaches the Dialog constructor as a null owner.
     */
    private static UnapplyPolicyDlg makeDialog(Window parent, String title, ConfigChanger changer, String initialPolicyName) {
        if (parent instanceof Frame) {
            return new UnapplyPolicyDlg((Frame) parent, title, changer, initialPolicyName);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            return new UnapplyPolicyDlg(dialog, title, changer, initialPolicyName);
        }
    }

    /**
     * Both constructors make the dialog modal and reject a null changer at once, since every later
     * step reads its model.
     */
    private UnapplyPolicyDlg(Frame parent, String title, ConfigChanger changer, String initialPolicyName) {
        super(parent, title, true);
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        this.changer = changer;
        this.initialPolicyName = initialPolicyName;
    }

    private UnapplyPolicyDlg(Dialog parent, String title, ConfigChanger changer, String initialPolicyName) {
        super(parent, title, true);
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        this.changer = changer;
        this.initialPolicyName = initialPolicyName;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // make the policy combo box
        List<String> policies = new ArrayList<String>(changer.getConfigModel().getServicePolicyPolicyNames());
        // Policy names are sorted with the shared primary collator, so the list order follows that
        // collator rather than plain String order.
        Collections.sort(policies, Utils.getPrimaryCollator());
        JPanel policyPanel = new JPanel();
        policyPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
        policyPanel.setLayout(new BorderLayout());
        policyPanel.add(new JLabel("Select a policy:"), BorderLayout.NORTH);
        DefaultComboBoxModel comboModel = new DefaultComboBoxModel(policies.toArray(new String[policies.size()]));
        policyCombo = new JComboBox(comboModel);
        policyCombo.setPreferredSize(new Dimension(320, 25));
        // DefaultComboBoxModel already selects the first entry when built from a non-empty array.
        // The index lookup only moves the selection when initialPolicyName is in the list; a null
        // or unknown name gives -1 and the first sorted policy stays selected.
        int selectedIndex = comboModel.getIndexOf(initialPolicyName);
        if (selectedIndex != -1) {
            policyCombo.setSelectedIndex(selectedIndex);
        }
        policyPanel.add(policyCombo, BorderLayout.CENTER);

        // make the interface tree
        JPanel interfacePanel = new JPanel(new BorderLayout(2, 2));
        interfacePanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
        panel.add(policyPanel, BorderLayout.NORTH);
        panel.add(interfacePanel, BorderLayout.CENTER);
        MultilineLabel label = new MultilineLabel("Select the interfaces you would like to remove this policy from:");
        label.setLineWrap(true);
        label.setWrapStyleWord(true);
        interfacePanel.add(label, BorderLayout.NORTH);
        interfaceTree = new CheckBoxTree();
        // The root node only groups the interface nodes, so it is hidden and handles are drawn for
        // its children instead.
        interfaceTree.setRootVisible(false);
        interfaceTree.setShowsRootHandles(true);
        interfaceTree.setCellRenderer(new TreeRenderer());
        interfacePanel.add(new JScrollPane(interfaceTree), BorderLayout.CENTER);
        // The first tree is built for whichever policy the combo ended up selecting, so the view
        // matches the combo before any event fires.
        String policyName = (String) policyCombo.getSelectedItem();
        interfaceTree.setModel(makeInterfaceTreeModel(policyName));
        SdfUiUtils.expandAll(interfaceTree);

        // A change of selection fires both a DESELECTED and a SELECTED event; acting only on
        // SELECTED rebuilds the tree once per change.
        policyCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String policyName = (String) policyCombo.getSelectedItem();
                    interfaceTree.setModel(makeInterfaceTreeModel(policyName));
                    SdfUiUtils.expandAll(interfaceTree);
                    // OK is turned off so that nothing is removed for the new policy until the
                    // user checks ports in the rebuilt tree.
                    okAction.setEnabled(false);
                }
            }
        });

        interfaceTree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // OK is enabled only while at least one node is checked.
                okAction.setEnabled(!interfaceTree.getCheckBoxTreeSelectionModel().isSelectionEmpty());
            }
        });

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The OK action is stored in the okAction field as it is created, because the
        // content-panel listeners and the lines below need it.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Let's check if any selections modify policies applied to multiple interfaces via a shared map class
                ConfigModel model = changer.getConfigModel();

                boolean apply = true;

                // The set collapses checked ports that are equal under ServicePort's equals and
                // hashCode, so each distinct port gets one remove op.
                Set<ServicePort> ports = new HashSet<ServicePort>();
                Map<String, List<String>> mapClassInterfaceMap = new LinkedHashMap<String, List<String>>();
                for (TreePath path : JideUtils.getCheckedTreePaths(interfaceTree)) {
                    // Only paths with three components, ending at a ServicePort leaf, are
                    // collected. A checked path ending at an interface node or the root is skipped
                    // here.
                    if (path.getPathCount() == 3) { // root -> interface -> service port nodes
                        ServicePort port = (ServicePort) ((DefaultMutableTreeNode) path.getPathComponent(2)).getUserObject();
                        ports.add(port);
                        if (port instanceof FrameRelayServicePort) {
                            String mapClassName = ((FrameRelayServicePort) port).getMapClassName();
                            // For each map class seen, the code scans every interface in the model
                            // for a FrameRelay entry with the same map class name. The class is
                            // kept only when more than one interface uses it. Example: if two
                            // subinterfaces both name map class "A", the map gets "A" with both
                            // names, and the warning lists both.
                            if (!mapClassInterfaceMap.containsKey(mapClassName)) {
                                List<String> interfaces = new ArrayList<String>();
                                for (String interfaceName : model.getInterfaceNames()) {
                                    FrameRelay frameRelay = model.getFrameRelay(interfaceName);
                                    if (frameRelay != null && mapClassName.equals(frameRelay.getMapClassName())) {
                                        interfaces.add(interfaceName);
                                    }
                                }
                                if (interfaces.size() > 1) {
                                    mapClassInterfaceMap.put(mapClassName, interfaces);
                                }
                            }
                        }
                    }
                }

                // The warning appears only when a checked frame-relay port's map class is shared.
                // Removing the policy from such a class affects every interface that uses it, not
                // just the one under which it was checked.
                if (!mapClassInterfaceMap.isEmpty()) {
                    StringBuilder buf = new StringBuilder();
                    for (Map.Entry<String, List<String>> entry : mapClassInterfaceMap.entrySet()) {
                        buf.append(String.format("You are removing a policy from map class \"%s\", which is being used by multiple interfaces.  The interfaces which the policy will effectively be removed from are:\n\n%s\n\n",
                                entry.getKey(), StringUtils.join(entry.getValue(), "\n")));
                    }
                    buf.append("Do you want to continue?");

                    // A read-only, wrapping, transparent text area in a fixed-size scroll pane
                    // holds the message, so a long list of interfaces scrolls instead of
                    // stretching the option pane.
                    JTextArea textArea = new JTextArea(buf.toString());
                    textArea.setEditable(false);
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.setOpaque(false);

                    JScrollPane textPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    textPane.setBorder(null);
                    textPane.setPreferredSize(new Dimension(400, 150));

                    int answer = JOptionPane.showConfirmDialog(UnapplyPolicyDlg.this, textPane, getTitle(),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Any answer other than OK, including closing the confirm box, sets apply to
                    // false, and the dialog then closes without changing anything.
                    if (answer != JOptionPane.OK_OPTION) {
                        apply = false;
                    }
                }

                if (apply) {
                    // Ports are removed one at a time in HashSet iteration order. Each
                    // performChange goes straight to the changer, so ports handled before a
                    // failure stay changed.
                    for (ServicePort port : ports) {
                        try {
                            changer.performChange(opFactory.makeRemoveServicePolicyOp(port));
                        } catch (InvalidChangeException ice) {
                            LOGGER.error("failed to remove service policy", ice);
                            JOptionPane.showMessageDialog(UnapplyPolicyDlg.this,
                                    "The policy could not be removed from all selected interfaces. Removal stopped, and some interfaces may still have the policy applied.\n\n"
                                            + ice.getMessage(),
                                    getTitle(), JOptionPane.ERROR_MESSAGE);
                            setVisible(false);
                            dispose();
                            return;
                        }
                    }
                }

                // This point is reached after a full removal or a declined warning; either way the
                // dialog is hidden and disposed.
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.CANCEL_BUTTON);
        // OK starts disabled because nothing is checked yet.
        okAction.setEnabled(false);

        // Enter fires the OK action and Escape fires Cancel, through StandardDialog's default
        // actions.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);
        return panel;
    }

    /**
     * Builds a fresh tree model for one policy: it lists candidate service ports for each
     * interface, then keeps only those the model reports as carrying that policy.
     */
    private TreeModel makeInterfaceTreeModel(String policyName) {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        //
        // build the tree model
        //

        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        ConfigModel model = changer.getConfigModel();

        List<String> interfaceNames = new ArrayList<String>();
        interfaceNames.addAll(model.getInterfaceNames());
        // Interface names are sorted by natural String order, not by the collator used for the
        // policy list.
        Collections.sort(interfaceNames);

        for (String interfaceName : interfaceNames) {
            // Candidates per interface: two plain ports, two queuing ports on NX-OS, two
            // frame-relay ports when a map class is set, one output port per NHRP group, and two
            // per VLAN range. Example: an NX-OS interface with a map class and one VLAN range
            // gives eight candidates, so the capacity of 6 is only a starting size.
            List<ServicePort> ports = new ArrayList<ServicePort>(6);

            ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT));
            ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT));

            if (model.getDeviceCapabilities().getOsType() == CiscoOsType.NX_OS) {
                // NX-OS supports queuing policy maps
                ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT, PolicyMapType.QUEUING));
                ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT, PolicyMapType.QUEUING));
            }

            FrameRelay frameRelay = model.getFrameRelay(interfaceName);
            String mapClassName;
            // The assignment inside the condition keeps the map class name only when a FrameRelay
            // entry exists and names a map class; otherwise no frame-relay ports are added.
            if (frameRelay != null && (mapClassName = frameRelay.getMapClassName()) != null) {
                ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.INPUT));
                ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.OUTPUT));
            }

            List<String> nhrpGroups = model.getNhrpInterfaceGroups(interfaceName);
            if (nhrpGroups != null) {
                for (String nhrpGroup : nhrpGroups) {
                    // DMVPN ports are added for the output direction only.
                    ports.add(new DmvpnServicePort(interfaceName, nhrpGroup, InterfaceDirection.OUTPUT));
                }
            }

            List<String> vlanRanges = model.getInterfaceVlanRanges(interfaceName);
            if (vlanRanges != null) {
                for (String vlanRange : vlanRanges) {
                    ports.add(new PerPortVlanRangeServicePort(interfaceName, vlanRange, InterfaceDirection.INPUT));
                    ports.add(new PerPortVlanRangeServicePort(interfaceName, vlanRange, InterfaceDirection.OUTPUT));
                }
            }

            // filter out all but the service ports this policy is applied to
            Iterator<ServicePort> iter = ports.iterator();
            while (iter.hasNext()) {
                ServicePort port = iter.next();
                // A candidate stays only if the model holds a ServicePolicy pairing that port with
                // the given policy name.
                if (!model.hasServicePolicy(new ServicePolicy(port, policyName))) {
                    iter.remove();
                }
            }

            // Interfaces with no remaining ports get no node, so the tree shows only interfaces
            // where the policy is applied.
            if (!ports.isEmpty()) {
                DefaultMutableTreeNode interfaceNode = new DefaultMutableTreeNode(interfaceName);
                root.add(interfaceNode);
                for (ServicePort port : ports) {
                    interfaceNode.add(new DefaultMutableTreeNode(port));
                }
            }
        }

        return treeModel;
    }

    /**
     * Shows ServicePort leaves as short labels with a direction icon, and other nodes as their own
     * string with an interface icon.
     */
    private class TreeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded,
                                                      boolean isLeaf, int row, boolean hasFocus) {
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (node.getUserObject() instanceof ServicePort) {
                ServicePort port = (ServicePort) node.getUserObject();
                InterfaceDirection id = port.getInterfaceDirection();

                // Interface ports show only the direction. Frame-relay ports add the map class
                // name, VLAN-range ports add the range, and DMVPN ports show only the group name.
                // Any other port type throws, so a new type needs a case here.
                switch (port.getType()) {
                case INTERFACE:
                    label.setText(id.getDisplayName());
                    break;
                case FRAME_RELAY:
                    label.setText(String.format("Map class \"%s\" %s", ((FrameRelayServicePort) port).getMapClassName(), id.getDisplayName()));
                    break;
                case DMVPN:
                    label.setText(String.format("DMVPN Group \"%s\"", ((DmvpnServicePort) port).getGroupName()));
                    break;
                case VLAN_RANGE:
                    PerPortVlanRangeServicePort vlanPort = (PerPortVlanRangeServicePort) port;
                    label.setText(String.format("VLANs \"%s\" %s", vlanPort.getVlanRange(), vlanPort.getInterfaceDirection().getDisplayName()));
                    break;
                default:
                    throw new RuntimeException("unhandled service port type: " + port.getType());
                }

                // set the appropriate icon
                if (id == InterfaceDirection.INPUT) {
                    label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png"));
                } else if (id == InterfaceDirection.OUTPUT) {
                    label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png"));
                }

            } else {
                // Interface nodes hold the interface name as their user object, so toString shows
                // that name.
                label.setText(value.toString());
                label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png"));
            }

            return label;
        }
    }
}
