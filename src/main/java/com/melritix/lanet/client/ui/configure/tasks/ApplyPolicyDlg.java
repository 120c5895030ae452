/*
 * Shows a modal dialog for applying one of a device configuration's policies to chosen interface
 * directions and related service ports, and records each application as a change through a
 * ConfigChanger. A static entry point checks its inputs and builds the dialog with a Frame or
 * Dialog owner. The content panel pairs a policy combo (on NX-OS, a policy-type combo too) with a
 * check-box tree of interfaces and their service ports. Changing the policy rebuilds the tree,
 * keeping matching checks. The OK action collects the checked ports, warns when a frame-relay map
 * class is shared, then performs one add-service-policy change per port.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;
import com.jidesoft.swing.MultilineLabel;
import com.jidesoft.tree.TreeUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.JideUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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

/**
 * A dialog used to apply a policy to a set of interfaces.
 */
public class ApplyPolicyDlg extends StandardDialog {
    /**
     * Used only to log failed service-policy changes from the OK action.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();
    private final ClientPreferences preferences;

    /**
     * Created in createButtonPanel; enabled by updateOkAction only when a policy is selected and
     * at least one tree check is set.
     */
    private Action okAction;
    /**
     * Source of the ConfigModel read throughout and the target of every change the OK action
     * performs.
     */
    private ConfigChanger changer;
    /**
     * Interfaces offered in the tree: the caller's list (copied), or every interface in the model
     * when the caller passed null.
     */
    private List<String> interfaceNames;
    private JComboBox<String> policyCombo;
    /**
     * Two levels below a hidden root: one node per interface name, each with one leaf per
     * ServicePort, so a checked leaf's path has three components.
     */
    private CheckBoxTree interfaceDirectionTree;
    /**
     * Fixed at construction from the device capabilities; selects both the layout of the policy
     * panel and the kind of interface ports built in createTreeModel.
     */
    private final CiscoOsType osType;
    /**
     * Created only for NX-OS; stays null on IOS.
     */
    private JComboBox<PolicyMapType> policyTypeCombo;
    /**
     * Preselected in the policy combo only when it is one of the model's policy names; otherwise
     * the first name is selected.
     */
    private String initialPolicyName;

    /**
     * Validates the arguments, then builds, packs, centres and shows the modal dialog. A null
     * changer, an empty interface list, or names absent from the model throw
     * IllegalArgumentException. A null list means all interfaces of the model.
     */
    public static void showDialog(ClientPreferences preferences, Window parent, String title, ConfigChanger changer, String initialPolicyName, List<String> interfaceNames) {
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }

        ConfigModel model = changer.getConfigModel();
        if (interfaceNames != null) {
            if (interfaceNames.isEmpty()) {
                throw new IllegalArgumentException("interfaceNames is empty");
            }
            if (!model.getInterfaceNames().containsAll(interfaceNames)) {
                throw new IllegalArgumentException("interfaceNames contains interfaces not in the model");
            }
            // Copies the caller's list, so later changes to it do not reach the dialog.
            interfaceNames = new ArrayList<String>(interfaceNames);
        } else {
            interfaceNames = model.getInterfaceNames();
        }

        // With no policies the combo would be empty and OK could never be enabled, so only an
        // information message is shown and no dialog is built.
        if (model.getPolicyNames().isEmpty()) {
            // Doesn't make sense to show the dialog since there are no policies
            String message = "There are no existing policies on this device.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        ApplyPolicyDlg dialog = ApplyPolicyDlg.makeDialog(preferences, parent, title, changer, initialPolicyName, interfaceNames);
        dialog.setResizable(true);
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }


    /**
     * Chooses the constructor by owner type: a Frame owner uses the Frame constructor, a Dialog
     * owner the Dialog one, and any other Window (or null) becomes a null Dialog owner.
     */
    private static ApplyPolicyDlg makeDialog(ClientPreferences preferences, Window parent, String title, ConfigChanger changer, String initialPolicyName, List<String> interfaceNames) {
        if (parent instanceof Frame) {
            return new ApplyPolicyDlg(preferences, (Frame) parent, title, changer, initialPolicyName, interfaceNames);
        } else {
            Dialog dialog = (parent instanceof Dialog) ? (Dialog) parent : null;
            return new ApplyPolicyDlg(preferences, dialog, title, changer, initialPolicyName, interfaceNames);
        }
    }

    /**
     * Modal dialog owned by a Frame; throws IllegalStateException when the model has no device
     * capabilities, because the OS type is needed to build the panel and tree.
     */
    private ApplyPolicyDlg(ClientPreferences preferences, Frame parent, String title, ConfigChanger changer, String initialPolicyName, List<String> interfaceNames) {
        super(parent, true);
        if (changer.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException("Unable to determine capabilities for device.");
        }
        this.preferences = preferences;
        this.osType = changer.getConfigModel().getDeviceCapabilities().getOsType();
        init(title, changer, initialPolicyName, interfaceNames);
    }

    /**
     * Same as the Frame constructor, but owned by a Dialog (possibly null).
     */
    private ApplyPolicyDlg(ClientPreferences preferences, Dialog parent, String title, ConfigChanger changer, String initialPolicyName, List<String> interfaceNames) {
        super(parent, true);
        if (changer.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException("Unable to determine capabilities for device.");
        }
        this.preferences = preferences;
        this.osType = changer.getConfigModel().getDeviceCapabilities().getOsType();
        init(title, changer, initialPolicyName, interfaceNames);
    }

    /**
     * Stores the shared state; the components themselves are built later by the create*Panel
     * methods.
     */
    private void init(String title, ConfigChanger changer, String initialPolicyName, List<String> interfaceNames) {
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        this.changer = changer;
        this.interfaceNames = interfaceNames;
        this.initialPolicyName = initialPolicyName;

        setTitle(title);
        // Closing from the window frame disposes the dialog without applying anything, like
        // Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    @Override
    public JComponent createBannerPanel() {
        // No banner is shown above the content.
        return null;
    }

    /**
     * Builds the policy selection area and the interface tree and wires their listeners. On IOS
     * the combo holds every policy name sorted by the primary collator. On NX-OS that combo is
     * replaced by an empty one, which the policy-type listener fills with the names of the chosen
     * type.
     */
    public JComponent createContentPanel() {
        List<String> policyNames = new ArrayList<>(changer.getConfigModel().getPolicyNames());
        // Collator order keeps names that differ only in case or accents next to each other.
        Collections.sort(policyNames, Utils.getPrimaryCollator());
        this.policyCombo = new JComboBox<String>(policyNames.toArray(new String[0]));

        if (this.initialPolicyName != null && policyNames.contains(this.initialPolicyName)) {
            this.policyCombo.setSelectedItem(this.initialPolicyName);
        } else if (policyNames.size() > 0) {
            policyCombo.setSelectedIndex(0);
        }

        JPanel policyPanel = new JPanel();
        policyPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
        policyPanel.setLayout(new BorderLayout());

        // On NX-OS the combo built above is discarded; the list is refilled by type in the
        // listener below, in the model's own name order, without sorting.
        if (osType == CiscoOsType.NX_OS) {
            policyCombo = new JComboBox<String>();
            PolicyMapType[] types = new PolicyMapType[]{PolicyMapType.QOS, PolicyMapType.QUEUING};
            policyTypeCombo = new JComboBox<PolicyMapType>(types);
            policyTypeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
            policyTypeCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // get list of policies
                    List<String> policyNames = new ArrayList<>(changer.getConfigModel().getPolicyNames());

                    // clear combo list
                    ActionListener[] listeners = policyCombo.getActionListeners();
                    // The combo's listeners are detached while refilling, so adding items does not
                    // rebuild the tree once per item; the single setSelectedIndex below then
                    // triggers one rebuild.
                    for (ActionListener listener : listeners) {
                        policyCombo.removeActionListener(listener);
                    }
                    policyCombo.removeAllItems();

                    // fill it with policies of the selected type
                    for (String policyName : policyNames) {
                        // Only policies whose PolicyMapType equals the selected type are kept; for
                        // example, with QUEUING selected a QOS policy is skipped.
                        PolicyMapType type = changer.getConfigModel().getPolicy(policyName).getType();
                        if (type.equals(policyTypeCombo.getSelectedItem())) {
                            policyCombo.addItem(policyName);
                        }
                    }
                    for (ActionListener listener : listeners) {
                        policyCombo.addActionListener(listener);
                    }

                    // enable only if there are some item in the combo list
                    policyCombo.setEnabled(policyCombo.getItemCount() > 0);
                    // When no policy has the chosen type, the combo is left disabled with no
                    // selection, so getSelectedPolicyName returns null and OK stays disabled.
                    if (policyCombo.getItemCount() > 0) {
                        policyCombo.setSelectedIndex(0);
                    }
                }
            });

            JPanel policyTypePanel = new JPanel(new BorderLayout());
            policyTypePanel.add(new JLabel("Select a policy type:"), BorderLayout.NORTH);
            policyTypePanel.add(policyTypeCombo, BorderLayout.CENTER);
            policyTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

            JPanel policyNamePanel = new JPanel(new BorderLayout());
            policyNamePanel.add(new JLabel("Select a policy:"), BorderLayout.NORTH);
            policyNamePanel.add(policyCombo, BorderLayout.CENTER);
            policyNamePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

            policyPanel.add(policyTypePanel, BorderLayout.NORTH);
            policyPanel.add(policyNamePanel, BorderLayout.SOUTH);
        }
        // Any OS type other than IOS and NX-OS gets an empty policy panel here.
        if (osType == CiscoOsType.IOS) {
            policyPanel.add(new JLabel("Select a policy:"), BorderLayout.NORTH);
            policyPanel.add(policyCombo, BorderLayout.CENTER);
        }
        // Fixes the width at 320 pixels and keeps the combo's own preferred height.
        policyCombo.setPreferredSize(new Dimension(320, policyCombo.getPreferredSize().height));
        policyCombo.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // Rebuilds the tree for the newly selected policy before OK is
                        // re-evaluated, because NX-OS interface ports carry the policy's type.
                        updateTree();
                        updateOkAction();
                    }
                });

        JPanel interPanel = new JPanel(new BorderLayout(2, 2));
        interPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
        interPanel.setLayout(new BorderLayout());
        MultilineLabel label = new MultilineLabel("Select the interfaces to which you want to apply this policy:");
        interPanel.add(label, BorderLayout.NORTH);

        interfaceDirectionTree = new CheckBoxTree();

        // The root is hidden and the handles shown, so the interface nodes look like the top
        // level.
        interfaceDirectionTree.setRootVisible(false);
        interfaceDirectionTree.setShowsRootHandles(true);

        // On NX-OS the combo is still empty at this point, so this builds a root-only tree until a
        // type is selected.
        TreeModel treeModel = createTreeModel(getSelectedPolicyName());
        interfaceDirectionTree.setModel(treeModel);
        TreeUtils.expandAll(interfaceDirectionTree, true);

        // Renders service-port leaves with a type-specific label and a direction icon that also
        // shows whether a service policy is already set; interface nodes show their name with the
        // interface icon.
        interfaceDirectionTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                if (node.getUserObject() instanceof ServicePort) {
                    ServicePort port = (ServicePort) node.getUserObject();
                    InterfaceDirection id = port.getInterfaceDirection();
                    String labelText;
                    // For example, a frame-relay port for map class "MC1" reads as Map class "MC1"
                    // followed by the direction's display name; a DMVPN label shows only the
                    // group, since those ports are only built for output.
                    switch (port.getType()) {
                        case INTERFACE :
                            labelText = id.getDisplayName();
                            break;
                        case FRAME_RELAY :
                            labelText = String.format("Map class \"%s\" %s",
                                    ((FrameRelayServicePort) port).getMapClassName(),
                                    id.getDisplayName());
                            break;
                        case DMVPN :
                            labelText = String.format("DMVPN Group \"%s\"",
                                    ((DmvpnServicePort) port).getGroupName());


                            break;
                        case VLAN_RANGE :
                            PerPortVlanRangeServicePort vlanPort = (PerPortVlanRangeServicePort)port;
                            labelText = String.format("VLANs \"%s\" %s",
                                    vlanPort.getVlanRange(),
                                    vlanPort.getInterfaceDirection().getDisplayName());
                            break;
                        default:
                            // Any new ServicePort type has to get a case here, or rendering the
                            // tree throws.
                            throw new RuntimeException("unhandled service port type: " + port.getType());
                    }

                    ConfigModel model = changer.getConfigModel();
                    // When the port already has a service policy, its name is appended after a
                    // colon and the "policy" icon is used; otherwise the "nopolicy" icon for the
                    // same direction.
                    if (model.hasServicePolicyForServicePort(port)) {
                        labelText += ": " + model.getServicePolicyForServicePort(port).getPolicyName();
                        if (id == InterfaceDirection.INPUT) {
                            label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png"));
                        } else if (id == InterfaceDirection.OUTPUT) {
                            label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png"));
                        }
                    } else {
                        if (id == InterfaceDirection.INPUT) {
                            label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png"));
                        } else if (id == InterfaceDirection.OUTPUT) {
                            label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_norm.png"));
                        }
                    }

                    label.setText(labelText);
                } else {
                    label.setText(value.toString());
                    label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png"));
                }
                return label;
            }
        });

        CheckBoxTreeSelectionModel selectionModel = interfaceDirectionTree.getCheckBoxTreeSelectionModel();

        // Each check or uncheck re-evaluates whether OK may be enabled.
        selectionModel.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                updateOkAction();
            }
        });

        interPanel.add(new JScrollPane(interfaceDirectionTree), BorderLayout.CENTER);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(policyPanel, BorderLayout.NORTH);
        contentPanel.add(interPanel, BorderLayout.CENTER);

        // On NX-OS, selects the policy type of the first policy after sorting by type, which is
        // the smallest existing type by the enum's natural order; this fires the type listener,
        // which fills the policy combo and builds the tree.
        if (osType == CiscoOsType.NX_OS) {
            // select first type
            List<Policy> policies = new ArrayList<>(changer.getConfigModel().getPolicies());
            Collections.sort(policies, new Comparator<Policy>() {
                @Override
                public int compare(Policy policy1, Policy policy2) {
                    return policy1.getType().compareTo(policy2.getType());
                }
            });

            // With no policies the type combo keeps its default selection; showDialog already
            // returns before building a dialog in that case.
            if (!policies.isEmpty()) {
                policyTypeCombo.setSelectedItem(policies.get(0).getType());
            }
        }

        return contentPanel;
    }

    /**
     * Builds OK and Cancel and registers them as the dialog's default and default-cancel actions.
     * OK starts disabled until a policy and a checkbox are selected.
     */
    public ButtonPanel createButtonPanel() {

        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // OK button.
        panel.add(new JButton(okAction = new ActionBean()
                .setName("OK")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Build a collection of "service ports" based on the check box tree.
                        ConfigModel model = changer.getConfigModel();
                        // Cleared only when the user declines the shared map class confirmation.
                        boolean apply = true;

                        String policyName = getSelectedPolicyName();
                        // A set, so ports that are equal by their equals method are applied once
                        // even if checked more than once.
                        Set<ServicePort> ports = new HashSet<ServicePort>();

                        // We need to track this in order to warn the user if the policy will be applied to a map
                        // class that is being used by multiple interfaces.
                        Map<String, List<String>> mapClassInterfaceMap = new LinkedHashMap<String, List<String>>(); /* mapClassName ->
                                                                                                                             {interfaceNames} */

                        for (TreePath path : JideUtils.getCheckedTreePaths(interfaceDirectionTree)) {
                            // Only three-component paths (root, interface, port) identify a single
                            // service port; checked interface nodes themselves are not added.
                            if (path.getPathCount() == 3) {
                                ServicePort port = (ServicePort) ((DefaultMutableTreeNode) path.getPathComponent(2)).getUserObject();
                                ports.add(port);

                                if (port instanceof FrameRelayServicePort) {
                                    String mapClassName = ((FrameRelayServicePort) port).getMapClassName();
                                    // Each map class is scanned once; the interface list is
                                    // searched over the whole model, not just the interfaces shown
                                    // in the tree.
                                    if (!mapClassInterfaceMap.containsKey(mapClassName)) {
                                        List<String> interfaces = new ArrayList<String>();
                                        for (String interfaceName : model.getInterfaceNames()) {
                                            FrameRelay frameRelay = model.getFrameRelay(interfaceName);
                                            if (frameRelay != null && mapClassName.equals(frameRelay.getMapClassName())) {
                                                interfaces.add(interfaceName);
                                            }
                                        }
                                        // A warning is recorded only when more than one interface
                                        // uses the map class; for example, "MC1" used by two
                                        // serial interfaces gives one entry listing both.
                                        if (interfaces.size() > 1) {
                                            mapClassInterfaceMap.put(mapClassName, interfaces);
                                        }
                                    }
                                }
                            }
                        }

                        // The warning is shown only when the "applyPolicy" confirmation preference
                        // is on; otherwise the changes go ahead without asking.
                        if (!mapClassInterfaceMap.isEmpty() && preferences.getConfirmDlgPreference("applyPolicy")) {
                            StringBuilder buf = new StringBuilder();
                            for (Map.Entry<String, List<String>> entry : mapClassInterfaceMap.entrySet()) {
                                buf.append(String.format(
                                        "You are applying a policy to map class \"%s\", which is being used by multiple interfaces.  The interfaces which the policy will effectively be applied to are:\n\n%s\n\n",
                                        entry.getKey(), StringUtils.join(entry.getValue(), "\n")
                                ));
                            }
                            buf.append("Do you want to continue?");
                            String message = buf.toString();
                            int n = SDFConfirmDialog.showSDFConfirmationDialog(preferences, UiUtils.getParentWindow(ApplyPolicyDlg.this), "applyPolicy", message, getTitle());
                            // Any answer other than the first option (0) cancels; the dialog still
                            // closes below without applying changes.
                            if (n != 0) {
                                apply = false;
                            }
                        }
                        if (apply) {
                            // Ports are applied one at a time in the set's iteration order; a
                            // failure stops the loop, and changes already performed remain in the
                            // changer.
                            for (ServicePort port : ports) {
                                try {
                                    changer.performChange(opFactory.makeAddServicePolicyOp(port, policyName));
                                } catch (InvalidChangeException ice) {
                                    String msg = "";

                                    // The cause's message is preferred when there is one,
                                    // otherwise the exception's own message is shown.
                                    if (ice.getCause() == null) {
                                        msg = ice.getMessage();
                                    } else {
                                        msg = ice.getCause().getMessage();
                                    }

                                    JOptionPane.showMessageDialog(ApplyPolicyDlg.this, msg, "Error", JOptionPane.ERROR_MESSAGE);
                                    LOGGER.error("failed to add service policy", ice);
                                    // On failure the dialog is hidden and disposed, as on the
                                    // success path below.
                                    setVisible(false);
                                    dispose();

                                    return;
                                }
                            }
                        }
                        // Reached after a successful apply or a declined confirmation; both close
                        // the dialog.
                        setVisible(false);
                        dispose();
                    }
                })
        ), "AFFIRMATIVE");
        okAction.setEnabled(false);

        // Cancel button.
        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean()
                .setName("Cancel")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                        dispose();
                    }
                })
        ), "CANCEL");

        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * OK needs both a non-empty checkbox selection and a selected policy; either one missing
     * disables it.
     */
    private void updateOkAction() {
        boolean isSelected = policyCombo.getSelectedItem() != null;
        okAction.setEnabled(!interfaceDirectionTree.getCheckBoxTreeSelectionModel().isSelectionEmpty() && isSelected);
    }

    /**
     * Builds the tree for the given policy: for each interface (sorted by collator) two interface
     * ports (input and output), then frame-relay map-class ports, DMVPN group ports and VLAN-range
     * ports found in the model. A null policy gives a root-only tree.
     */
    private TreeModel createTreeModel(String policyName) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("All interface directions");
        DefaultTreeModel treeModel = new DefaultTreeModel(root);

        if (policyName == null) {
            return treeModel; // Empty tree
        }

        ConfigModel model = changer.getConfigModel();

        // Use the primary collator to sort because there may be both fast
        // ethernet and gig ethernet interfaces.
        List<String> interfaceNames = new ArrayList<String>(this.interfaceNames);
        Collections.sort(interfaceNames, Utils.getPrimaryCollator());

        for (String interfaceName : interfaceNames) {
            // Six is only the starting capacity; more ports are added when an interface has
            // several NHRP groups or VLAN ranges.
            List<ServicePort> ports = new ArrayList<ServicePort>(6);
            switch (osType) {
            case IOS:
                ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT));
                ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT));
                break;
            case NX_OS:
                // On NX-OS the interface ports carry the selected policy's type, so changing to a
                // policy of another type builds different port objects.
                PolicyMapType policyType = changer.getConfigModel().getPolicy(policyName).getType();
                ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT, policyType));
                ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT, policyType));
                break;
            default:
                // Only IOS and NX-OS are supported; any other OS type throws here once a policy is
                // selected.
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
            }

            FrameRelay frameRelay = model.getFrameRelay(interfaceName);
            String mapClassName;
            // A map-class port pair is added only when the interface has frame relay with a
            // non-null map class name.
            if (frameRelay != null && (mapClassName = frameRelay.getMapClassName()) != null) {
                ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.INPUT));
                ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.OUTPUT));
            }

            List<String> nhrpGroups = model.getNhrpInterfaceGroups(interfaceName);
            if (nhrpGroups != null) {
                for (String nhrpGroup : nhrpGroups) {
                    // DMVPN ports are built only for the output direction, one per NHRP group.
                    ports.add(new DmvpnServicePort(interfaceName, nhrpGroup, InterfaceDirection.OUTPUT));
                }
            }

            List<String> vlanRanges = model.getInterfaceVlanRanges(interfaceName);
            if (vlanRanges != null) {
                for (String vlanRange : vlanRanges) {
                    // Each VLAN range on the interface gives an input and an output port.
                    ports.add(new PerPortVlanRangeServicePort(interfaceName, vlanRange, InterfaceDirection.INPUT));
                    ports.add(new PerPortVlanRangeServicePort(interfaceName, vlanRange, InterfaceDirection.OUTPUT));
                }
            }

            // Every interface gets at least its two interface ports, so each interface becomes a
            // node.
            if (!ports.isEmpty()) {
                DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(interfaceName);
                root.add(treeNode);
                for (ServicePort port : ports) {
                    treeNode.add(new DefaultMutableTreeNode(port));
                }
            }
        }

        return treeModel;
    }

    /**
     * Returns null when the combo has no selection (index -1), for example an NX-OS type with no
     * policies.
     */
    private String getSelectedPolicyName() {
        int index = policyCombo.getSelectedIndex();
        return (index >= 0) ? policyCombo.getItemAt(index) : null;
    }

    /**
     * Rebuilds the tree for the current policy while keeping the user's checks: the checked paths
     * are read from the old model first, then each is mapped onto the new model by comparing user
     * objects.
     */
    private void updateTree() {
        String policyName = getSelectedPolicyName();
        List<TreePath> checkedPaths = JideUtils.getCheckedTreePaths(interfaceDirectionTree);

        TreeModel treeModel = createTreeModel(policyName);
        CheckBoxTreeSelectionModel selectionModel = interfaceDirectionTree.getCheckBoxTreeSelectionModel();
        // The selection is cleared before the model is swapped, so no paths from the old model
        // remain selected.
        selectionModel.clearSelection();
        interfaceDirectionTree.setModel(treeModel);

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        for (TreePath path : checkedPaths) {
            // Only leaf (port) checks are carried over; a port with no equal object in the new
            // tree is silently dropped.
            if (path.getPathCount() == 3) {
                TreePath newPath = getPathWithMatchingUserObjects(root, path);
                if (newPath != null) {
                    selectionModel.addSelectionPath(newPath);
                }
            }
        }

        // The new model starts collapsed, so it is expanded again.
        TreeUtils.expandAll(interfaceDirectionTree, true);
    }

    /**
     * Finds a node in the new tree whose user-object path has the same length as the given path
     * and equal user objects at each level (via Objects.equals), returning its path, or null if
     * none matches. For example, old root, "Serial0/0", input port matches the new node whose path
     * holds an equal root string, interface name and port.
     */
    private static TreePath getPathWithMatchingUserObjects(DefaultMutableTreeNode root, TreePath path) {
        // Depth-first order returns the first match found; the root and interface levels must
        // match too, as the first two user objects are compared.
        for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object[] objects = node.getUserObjectPath();
            if (objects.length == path.getPathCount()) {
                boolean equal = true;
                for (int i = 0; i < objects.length; i++) {
                    Object o = ((DefaultMutableTreeNode) path.getPathComponent(i)).getUserObject();
                    if (!Objects.equals(objects[i], o)) {
                        equal = false;
                        break;
                    }
                }

                if (equal) {
                    return new TreePath(node.getPath());
                }
            }
        }

        return null;
    }
}
