/*
 * Shows a modal dialog that lets the user choose which QoS service policies to remove from one
 * named interface, then removes the chosen ones through the shared ConfigChanger. showDialog first
 * checks the config model and only opens the dialog when the interface has at least one policy.
 * createContentPanel builds two lists that run in parallel by index: one of candidate service
 * ports and one of their checkboxes. The OK handler walks these lists together, warns when a
 * selected frame relay map class is shared by several interfaces, then issues one remove operation
 * per selected port. The OK handler needs okAction, which createButtonPanel assigns, and the
 * content panel's initial button update also depends on okAction already being set.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnapplyPolicyDlg2 extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared factory for the remove-service-policy operations that the OK handler passes to the
     * changer.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    private ConfigChanger changer;
    private String interfaceName;
    /**
     * Decides which enabled checkboxes start selected; if it is null, equals never matches, so
     * every box starts unselected.
     */
    private InterfaceDirection initialDirection;
    /**
     * Assigned in createButtonPanel and enabled or disabled by the checkbox listener in
     * createContentPanel; a null value when that listener first runs would throw.
     */
    private Action okAction;
    /**
     * Each index here matches the same index in checks, and the OK handler relies on that pairing
     * to map a selected box back to its port.
     */
    private List<ServicePort> ports;
    private List<JCheckBox> checks;

    /**
     * The dialog is modal, so setVisible(true) blocks until it is hidden. When the interface has
     * no policies, only an information message is shown and no dialog is built.
     */
    public static void showDialog(Window parent, String title, ConfigChanger changer, String interfaceName,
                                  InterfaceDirection initialDirection) {
        if (!changer.getConfigModel().getServicePolicyInterfaceNames().contains(interfaceName)) {
            String message = "There are no policies applied to interface \"" + interfaceName + "\".";
            JOptionPane.showMessageDialog(
                parent,
                message,
                title,
                JOptionPane.INFORMATION_MESSAGE);
        } else {
            UnapplyPolicyDlg2 dialog = makeDialog(parent, title, changer, interfaceName, initialDirection);
            dialog.pack();
            // Resizing is switched off after pack so the dialog keeps the size that fits its rows.
            dialog.setResizable(false);
            UiUtils.centerWindow(dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Chooses a constructor that matches the owner's type, because StandardDialog takes either a
     * Frame or a Dialog owner.
     */
    private static UnapplyPolicyDlg2 makeDialog(Window parent, String title, ConfigChanger changer, String interfaceName,
                                                InterfaceDirection initialDirection) {
        if (parent instanceof Frame) {
            return new UnapplyPolicyDlg2((Frame) parent, title, changer, interfaceName, initialDirection);
        } else {
            // A null parent, or a Window that is neither a Frame nor a Dialog, gives a dialog with
            // no owner.
            Dialog dialog = (parent instanceof Dialog) ? (Dialog) parent : null;
            return new UnapplyPolicyDlg2(dialog, title, changer, interfaceName, initialDirection);
        }
    }

    private UnapplyPolicyDlg2(Frame parent, String title, ConfigChanger changer, String interfaceName,
                              InterfaceDirection initialDirection) {
        // Creates the dialog as modal. The null checks run after this call because a constructor
        // must call super first.
        super(parent, title, true);
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        this.changer = changer;
        this.interfaceName = interfaceName;
        this.initialDirection = initialDirection;
    }

    private UnapplyPolicyDlg2(Dialog parent, String title, ConfigChanger changer, String interfaceName,
                              InterfaceDirection initialDirection) {
        super(parent, title, true);
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        this.changer = changer;
        this.interfaceName = interfaceName;
        this.initialDirection = initialDirection;
    }

    /**
     * Returning null leaves the dialog without a banner area.
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        @SuppressWarnings("SpellCheckingInspection") final MigLayout layout = new MigLayout();
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JLabel instructionsLabel = new JLabel(String.format(
            "Select the policies to remove from interface \"%s\":", interfaceName));

        ConfigModel model = changer.getConfigModel();

        // A capacity of 6 covers the most ports this method adds: two plain interface ports, two
        // NX-OS queuing ports and two frame relay ports.
        ports = new ArrayList<>(6);

        ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT));
        ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT));

        // Only NX-OS devices get the extra queuing-type ports for each direction, so on other OS
        // types the list starts with two entries.
        if (changer.getConfigModel().getDeviceCapabilities().getOsType() == CiscoOsType.NX_OS) {
            ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT, PolicyMapType.QUEUING));
            ports.add(new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT, PolicyMapType.QUEUING));
        }

        // get frame relay map class
        FrameRelay frameRelay = model.getFrameRelay(interfaceName);
        String mapClassName;
        // mapClassName is assigned inside the condition. Frame relay ports are added only when the
        // interface has frame relay and that frame relay names a map class.
        if (frameRelay != null && (mapClassName = frameRelay.getMapClassName()) != null) {
            ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.INPUT));
            ports.add(new FrameRelayServicePort(mapClassName, InterfaceDirection.OUTPUT));
        }

        // Created in the same order as ports, so checks.get(i) is always the box for ports.get(i).
        checks = new ArrayList<>(ports.size());

        for (ServicePort port : ports) {
            InterfaceDirection id = port.getInterfaceDirection();

            JCheckBox check = new JCheckBox();
            checks.add(check);

            JLabel label = new JLabel();
            String portName;
            // Builds the row caption from the port kind. For example, a frame relay port with map
            // class "MC1" on input reads as "Map class \"MC1\"" followed by the input direction's
            // display name.
            switch (port.getType()) {
                case INTERFACE:
                    portName = id.getDisplayName();
                    break;
                case FRAME_RELAY:
                    portName = String.format("Map class \"%s\" %s", ((FrameRelayServicePort) port).getMapClassName(),
                        id.getDisplayName());
                    break;
                case DMVPN:
                    portName = String.format("NHRP Group \"%s\"", ((DmvpnServicePort) port).getGroupName());
                    break;
                case VLAN_RANGE: {
                    PerPortVlanRangeServicePort vlanPort = (PerPortVlanRangeServicePort) port;
                    portName = String.format("VLANs \"%s\" %s", vlanPort.getVlanRange(),
                        vlanPort.getInterfaceDirection().getDisplayName());
                    break;
                }
                default:
                    // Any port type that has no caption case here stops dialog construction with
                    // an exception.
                    throw new RuntimeException("unhandled service port type: " + port.getType());
            }

            String policyName;

            // enable the checkbox only if a policy is applied
            if (model.hasServicePolicyForServicePort(port)) {
                // Pre-selects every applied port whose direction equals initialDirection. For
                // example, with INPUT on NX-OS, both the plain input port and the queuing input
                // port start checked if both have policies.
                check.setSelected(id.equals(initialDirection));

                policyName = model.getServicePolicyForServicePort(port).getPolicyName();

                label.setText(String.format("%s: %s", portName, policyName));
                label.setIcon(SDFIconsFactory.getImageIcon(id == InterfaceDirection.INPUT
                    ? "/com/melritix/lanet/commons/ui/images/policy_in_norm.png"
                    : "/com/melritix/lanet/commons/ui/images/policy_out_norm.png"));
            } else {
                // A disabled box cannot be checked by the user, so ports with no applied policy
                // are never sent for removal.
                check.setEnabled(false);

                String noServicePolicy = "<none>";

                if (port.getType() == ServicePort.Type.INTERFACE) {
                    InterfaceServicePort ifPort = (InterfaceServicePort) port;
                    if (ifPort.getPolicyType() == PolicyMapType.QUEUING) {
                        switch (ifPort.getInterfaceDirection()) {
                            case INPUT:
                                noServicePolicy = "<default-in-policy>";
                                break;
                            case OUTPUT:
                                noServicePolicy = "<default-out-policy>";
                                break;
                            default:
                                String msg = "Unsupported interface direction: ";
                                msg = msg + ifPort.getInterfaceDirection();
                                throw new IllegalArgumentException(msg);
                        }
                    }
                }

                label.setText(String.format("%s: %s", portName, noServicePolicy));
                // Any direction other than INPUT gets the output icon, both here and in the
                // applied-policy branch above.
                label.setIcon(SDFIconsFactory.getImageIcon(id == InterfaceDirection.INPUT
                    ? "/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png"
                    : "/com/melritix/lanet/commons/ui/images/nopolicy_out_norm.png"));
            }

            // The "wrap" constraint ends the MigLayout row after the label, so each port takes one
            // row of checkbox and label.
            panel.add(check, "");
            panel.add(label, "wrap");
        }

        // Enables OK only while at least one checkbox is selected, so OK can never run with an
        // empty selection.
        ActionListener updater = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean selected = false;
                for (JCheckBox check : checks) {
                    if (check.isSelected()) {
                        selected = true;
                        break;
                    }
                }

                okAction.setEnabled(selected);
            }
        };

        for (JCheckBox check : checks) {
            check.addActionListener(updater);
        }

        // Sets OK's starting state from the initial selections. If no applied port matches
        // initialDirection, OK starts disabled.
        updater.actionPerformed(null);

        // FlowLayout keeps the grid at its preferred size and centres it instead of stretching it
        // across the dialog.
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        centerPanel.add(panel);

        JPanel container = new JPanel(new BorderLayout());
        container.add(instructionsLabel, BorderLayout.NORTH);
        container.add(centerPanel, BorderLayout.CENTER);
        container.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        return container;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        panel.add(new JButton(okAction = new ActionBean()
            .setName("OK")
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {

                    ConfigModel model = changer.getConfigModel();

                    boolean apply = true;

                    // This local list shadows the field and holds only the selected ports, in
                    // display order.
                    List<ServicePort> ports = new ArrayList<>(UnapplyPolicyDlg2.this.ports.size());

                    // Keyed by map class name; insertion order keeps the warning text in the same
                    // order the ports were selected.
                    Map<String, List<String>> mapClassInterfaceMap = new LinkedHashMap<>();

                    for (int i = 0; i < checks.size(); i++) {
                        if (checks.get(i).isSelected()) {
                            ServicePort port = UnapplyPolicyDlg2.this.ports.get(i);
                            ports.add(port);

                            //--- handle frame relay map class
                            if (port instanceof FrameRelayServicePort) {
                                String mapClassName = ((FrameRelayServicePort) port).getMapClassName();

                                // The input and output frame relay ports share one map class, so
                                // each map class is scanned against the interfaces only once.
                                if (!mapClassInterfaceMap.containsKey(mapClassName)) {
                                    List<String> interfaces = new ArrayList<>();

                                    // look through all interfaces and grab any that refer to the same map class
                                    for (String interfaceName : model.getInterfaceNames()) {
                                        FrameRelay frameRelay = model.getFrameRelay(interfaceName);

                                        if (frameRelay != null && mapClassName.equals(frameRelay.getMapClassName())) {
                                            interfaces.add(interfaceName);
                                        }
                                    }

                                    // if we found more than one interface in the list then the user is unapplying a
                                    // policy on a map class that we need to warn them about.
                                    if (interfaces.size() > 1) {
                                        mapClassInterfaceMap.put(mapClassName, interfaces);
                                    }
                                }
                            }
                        }
                    }

                    // show warnings about the map classes that will be affected
                    if (!mapClassInterfaceMap.isEmpty()) {
                        StringBuilder buf = new StringBuilder();

                        for (Map.Entry<String, List<String>> entry : mapClassInterfaceMap.entrySet()) {
                            // Adds one paragraph per shared map class, listing every interface
                            // that uses it, one per line.
                            buf.append(String.format(
                                "You are removing a policy from map class \"%s\", which is " +
                                    "being used by multiple interfaces.  The interfaces which the policy will " +
                                    "effectively be removed from are:\n\n%s\n\n",
                                entry.getKey(), StringUtils.join(entry.getValue(), "\n")
                            ));
                        }

                        buf.append("Do you want to continue?");

                        JTextArea textArea = new JTextArea(buf.toString());
                        textArea.setEditable(false);
                        textArea.setLineWrap(true);
                        textArea.setWrapStyleWord(true);
                        textArea.setOpaque(false);

                        // The warning goes in a fixed 400 by 150 scroll pane so that long
                        // interface lists scroll instead of making the confirm dialog grow.
                        JScrollPane textPane = new JScrollPane(
                            textArea,
                            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                        );

                        textPane.setBorder(null);
                        textPane.setPreferredSize(new Dimension(400, 150));

                        // Cancel, or closing the confirm box, sets apply to false. The dialog
                        // still closes below, and nothing is removed.
                        if (JOptionPane.showConfirmDialog(
                            UnapplyPolicyDlg2.this,
                            textPane,
                            UnapplyPolicyDlg2.this.getTitle(),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE
                        ) != JOptionPane.OK_OPTION) {
                            apply = false;
                        }
                    }

                    if (apply) {
                        // Ports are removed one at a time in display order. Each remove goes
                        // through the changer as its own change.
                        for (ServicePort port : ports) {
                            try {
                                changer.performChange(opFactory.makeRemoveServicePolicyOp(port));
                            } catch (InvalidChangeException ice) {
                                LOGGER.error("failed to remove service policy", ice);

                                JOptionPane.showMessageDialog(
                                    UnapplyPolicyDlg2.this,
                                    "Failed to remove the service policy: " + ice.getMessage()
                                        + "\nPolicies removed before this failure stay removed.",
                                    UnapplyPolicyDlg2.this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);

                                // On failure the dialog is hidden and disposed on this path.
                                UnapplyPolicyDlg2.this.setVisible(false);
                                UnapplyPolicyDlg2.this.dispose();
                                return;
                            }
                        }
                    }

                    // Reached both after all removals succeed and after the user declines the
                    // warning, so the dialog closes in either case.
                    UnapplyPolicyDlg2.this.setVisible(false);
                    UnapplyPolicyDlg2.this.dispose();
                }
            })
        ), "AFFIRMATIVE");

        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean()
            .setName("Cancel")
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Cancel closes the dialog without touching the model.
                    UnapplyPolicyDlg2.this.setVisible(false);
                    UnapplyPolicyDlg2.this.dispose();
                }
            })
        ), "CANCEL");

        // Registers the OK and Cancel actions as the dialog's default and default-cancel actions.
        // Both paths run the same listeners as the buttons, and this is the point where okAction
        // becomes non-null.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

}
