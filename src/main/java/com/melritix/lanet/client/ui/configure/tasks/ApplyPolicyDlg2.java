/*
 * Lets the user attach one existing policy map as a service policy on a service port (an
 * interface, frame relay map class, DMVPN NHRP group or VLAN range) through a ConfigChanger. The
 * static showDialog runs every precondition check and builds the list of offered policy names
 * before any window is created, showing an error message and returning instead when a check fails.
 * Construction stores the changer, the port and a sorted copy of the names, and the content and
 * button panels then read those fields. The OK action builds an add-service-policy change for the
 * selected name and hands it to the changer, after which the dialog closes.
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog whose instances are only created through showDialog, which first confirms that the
 * port exists, has no service policy yet and has at least one applicable policy.
 */
public class ApplyPolicyDlg2 extends StandardDialog {

 private static final Logger LOGGER = LogManager.getLogger();
 /**
  * Shared factory for add-service-policy operations, used both to test candidates in showDialog
  * and to make the real change in the OK action.
  */
 private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

  /**
   * Receives the change on OK and also supplies the config model for the frame relay interface
   * scan.
   */
  private ConfigChanger changer;
  private ServicePort servicePort;
  /**
   * Sorted private copy of the names passed in; the combo box is filled from it in this order.
   */
  private List<String> policyNames;
  /**
   * Created in createContentPanel and read by the OK action for the selected name.
   */
  private JComboBox<String> policyCombo;

  public static void showDialog(
    final Window parent,
    final String title,
    final ConfigChanger changer,
    final ServicePort servicePort,
    final PolicyMapType policyType)
  {
        // All three arguments are checked up front because later steps dereference them;
        // policyType is otherwise only read on NX-OS.
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }

        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        if (policyType == null) {
            throw new IllegalArgumentException("policyType is null");
        }

        final ConfigModel model = changer.getConfigModel();

        // The port must already be present in the model. The message wording depends on the port
        // type, and an unknown type throws instead of showing a message.
        if (!model.hasServicePort(servicePort)) {
            String message;
            switch (servicePort.getType()) {
                case INTERFACE:
                    message = "The specified interface does not exist.";
                    break;
                case FRAME_RELAY:
                    message = "The specified map class does not exist.";
                    break;
                case DMVPN:
                    message = "The specified NHRP group does not exist.";
                    break;
                case VLAN_RANGE:
                    message = "The specified VLAN group does not exist.";
                    break;
                default:
                    throw new RuntimeException("Unhandled service port type: " + servicePort.getType());
            }
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A port that already has a service policy stops the flow before any names are gathered.
        if (model.hasServicePolicyForServicePort(servicePort)) {
            String message;
            switch (servicePort.getType()) {
                case INTERFACE:
                    message = "A service policy already exists on the specified interface.";
                    break;
                case FRAME_RELAY:
                    message = "A service policy already exists on the specified map class.";
                    break;
                case DMVPN:
                    message = "A service policy already exists for the specified NHRP group";
                    break;
                case VLAN_RANGE:
                    message = "A service policy already exists for the specified VLAN group";
                    break;
                default:
                    throw new RuntimeException("Unhandled service port type: " + servicePort.getType());
            }
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            return;
        }

     // Outside NX-OS every policy name in the model is a candidate, whatever policyType is.
     List<String> policyNames = changer.getConfigModel().getPolicyNames();
        final CiscoOsType osType = model.getDeviceCapabilities().getOsType();
        // On NX-OS the candidates are narrowed to policies whose own type equals policyType; only
        // QOS and QUEUING are accepted and any other type throws IllegalArgumentException. For
        // example, with P1 of type QOS and P2 of type QUEUING and policyType QUEUING, only P2
        // remains.
        if (osType == CiscoOsType.NX_OS) {
     policyNames = new ArrayList<>();
          switch (policyType) {
                case QOS:
                    for (final String policyName : model.getPolicyNames()) {
                        if (model.getPolicy(policyName).getType() == PolicyMapType.QOS) {
                            policyNames.add(policyName);
                        }
                    }
                    break;
                case QUEUING:
                    for (final String policyName : model.getPolicyNames()) {
                        if (model.getPolicy(policyName).getType() == PolicyMapType.QUEUING) {
                            policyNames.add(policyName);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported policy map type: " + policyType);
            }
        }

     // Each candidate is kept only if the changer reports that adding it to this exact port is a
     // valid change, so the combo lists only names that pass isValidChange.
     final List<String> availablePolicyNames = new ArrayList<>(policyNames.size());
        for (final String policyName : policyNames) {
            if (changer.isValidChange(OP_FACTORY.makeAddServicePolicyOp(servicePort, policyName))) {
                availablePolicyNames.add(policyName);
            }
        }

        // An empty result means nothing can be applied, so no dialog is built; this also keeps the
        // non-empty precondition that init enforces.
        if (availablePolicyNames.isEmpty()) {
            String message;
            switch (servicePort.getType()) {
                case INTERFACE:
                    message = "There are no policies that can be validly applied to that interface.";
                    break;
                case FRAME_RELAY:
                    message = "There are no policies that can be validly applied to that map class.";
                    break;
                case DMVPN:
                    message = "There are no policies that can be validly applied to that NHRP group.";
                    break;
                case VLAN_RANGE:
                    message = "There are no policies that can be validly applied to that VLAN group.";
                    break;
                default:
                    throw new RuntimeException("Unhandled service port type: " + servicePort.getType());
            }
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // pack sizes the window from the panels; the dialog is modal, so setVisible(true) blocks
        // until the OK or Cancel action disposes it.
        final ApplyPolicyDlg2 dialog = makeDialog(parent, title, changer, servicePort, availablePolicyNames);
        dialog.pack();
        dialog.setResizable(false);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
  }

  private static ApplyPolicyDlg2 makeDialog(
           final Window parent,
           final String title,
           final ConfigChanger changer,
           final ServicePort servicePort,
           final List<String> policyNames)
  {
        // A Frame owner uses the Frame constructor; any other Window is used as a Dialog owner if
        // it is one, otherwise the dialog gets a null owner.
        if (parent instanceof Frame) {
            return new ApplyPolicyDlg2((Frame) parent, title, changer, servicePort, policyNames);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            return new ApplyPolicyDlg2(dialog, title, changer, servicePort, policyNames);
        }
  }

    private ApplyPolicyDlg2(
      final Frame parent,
      final String title,
      final ConfigChanger changer,
      final ServicePort servicePort,
      final List<String> policyNames)
    {
        super(parent, title, true);
        init(changer, servicePort, policyNames);
    }

    private ApplyPolicyDlg2(
      final Dialog parent,
      final String title,
      final ConfigChanger changer,
      final ServicePort servicePort,
      final List<String> policyNames)
    {
        super(parent, title, true);
        init(changer, servicePort, policyNames);
    }

    /**
     * Shared by both constructors. The checks do not depend on showDialog having run, and an empty
     * list is rejected since the combo must hold an entry for OK to apply.
     */
    private void init(
      final ConfigChanger changer,
      final ServicePort servicePort,
      final List<String> policyNames)
    {
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }

        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        if (policyNames == null) {
            throw new IllegalArgumentException("policyNames is null");
        }

        if (policyNames.isEmpty()) {
            throw new IllegalArgumentException("policyNames is empty");
        }

        this.changer = changer;
        this.servicePort = servicePort;
        // The list is copied before sorting so the caller's list keeps its original order.
        this.policyNames = new ArrayList<>(policyNames);
        // Sorted with the collator from Utils.getPrimaryCollator() rather than natural String
        // order.
        Collections.sort(this.policyNames, Utils.getPrimaryCollator());

        pack();
        setVisible(false);
    }

  /**
   * No banner area is shown above the content.
   */
  public JComponent createBannerPanel() {
        return null;
    }

    public JComponent createContentPanel() {
        final JPanel panel = new JPanel();
        final GroupLayout layout = new GroupLayout(panel);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        panel.setLayout(layout);

        final JLabel instructionsLabel;
        // The instruction names the direction and the port; the port is cast to its concrete class
        // to read its identifying name, so the type reported by getType must match the runtime
        // class or a ClassCastException follows.
        switch (servicePort.getType()) {
            case INTERFACE:
                instructionsLabel = new JLabel("Select the policy to apply to the "
                        + servicePort.getInterfaceDirection().getDisplayName()
                        + " of interface "
                        + ((InterfaceServicePort) servicePort).getName()
                        + ":");
                break;
            case FRAME_RELAY:
                instructionsLabel = new JLabel("Select the policy to apply to the "
                        + servicePort.getInterfaceDirection().getDisplayName()
                        + " of map class "
                        + ((FrameRelayServicePort) servicePort).getMapClassName()
                        + ":");
                break;
            case DMVPN:
                instructionsLabel = new JLabel("Select the policy to apply to the "
                        + servicePort.getInterfaceDirection().getDisplayName()
                        + " of NHRP group "
                        + ((DmvpnServicePort) servicePort).getGroupName()
                        + " of interface "
                        + ((DmvpnServicePort) servicePort).getInterfaceName()
                        + ":");
                break;
            case VLAN_RANGE:
                instructionsLabel = new JLabel("Select the policy to apply to the "
                        + servicePort.getInterfaceDirection().getDisplayName()
                        + " of VLANs "
                        + ((PerPortVlanRangeServicePort) servicePort).getVlanRange()
                        + ":");
                break;
            default:
                throw new RuntimeException("unhandled service port type: " + servicePort.getType());
        }

        // The combo shows the sorted names; built from a non-empty array, its first entry starts
        // selected.
        policyCombo = new JComboBox<>(policyNames.toArray(new String[0]));
        // Caps the combo's width at the label's preferred width so it does not grow past the label
        // in the parallel horizontal group, while keeping its own preferred height.
        policyCombo.setMaximumSize(new Dimension(
                instructionsLabel.getPreferredSize().width,
                policyCombo.getPreferredSize().height));

        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(instructionsLabel)
                .addComponent(policyCombo)
        );

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(instructionsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(policyCombo)
        );

        return panel;
    }

    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // OK applies the selected policy, asking for confirmation first in the frame relay case
        // below.
        final Action okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                boolean apply = true;

                // A map class can be referenced by several interfaces, so the interfaces whose
                // frame relay settings name this map class are collected. For example, if Serial0
                // and Serial1 both use map class MC, the list has two entries and the warning
                // appears; with one or none, the policy is applied without asking.
                if (servicePort instanceof FrameRelayServicePort) {
                    final ConfigModel model = changer.getConfigModel();
                    final List<String> interfaces = new ArrayList<>();
                    final String mapClassName = ((FrameRelayServicePort) servicePort).getMapClassName();
                    for (final String interfaceName : model.getInterfaceNames()) {
                        final FrameRelay frameRelay = model.getFrameRelay(interfaceName);
                        if (frameRelay != null && mapClassName.equals(frameRelay.getMapClassName())) {
                            interfaces.add(interfaceName);
                        }
                    }

                    if (interfaces.size() > 1) {
                        final String message =
                                String.format("You are applying a policy to map class \"%s\", which is being used by multiple interfaces.  The interfaces to which the policy will be effectively applied are:\n\n%s\n\nDo you want to continue?"
                                        , mapClassName
                                        , StringUtils.join(interfaces, "\n"));

                        // The message goes in a read-only, word-wrapping text area inside a
                        // 400x150 scroll pane, so a long interface list scrolls instead of
                        // enlarging the confirm box.
                        final JTextArea textArea = new JTextArea(message);
                        textArea.setEditable(false);
                        textArea.setLineWrap(true);
                        textArea.setWrapStyleWord(true);
                        textArea.setOpaque(false);

                        final JScrollPane textPane = new JScrollPane(textArea,
                                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                        textPane.setBorder(null);
                        textPane.setPreferredSize(new Dimension(400, 150));

                        // Any answer other than OK, including closing the box, skips the change,
                        // but the dialog still closes below.
                        if (JOptionPane.showConfirmDialog(ApplyPolicyDlg2.this, textPane, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                            apply = false;
                        }
                    }
                }
            if (apply) {
                    try {
                        // The cast holds because the combo was built from a String array.
                        final String policyName = (String) policyCombo.getSelectedItem();
                        changer.performChange(OP_FACTORY.makeAddServicePolicyOp(servicePort, policyName));
                    } catch (Exception e) {
                        LOGGER.error("Error while applying policy", e);
                        final String message = "The policy could not be applied.";
                        JOptionPane.showMessageDialog(ApplyPolicyDlg2.this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Reached after success, failure or a declined confirmation alike, so the dialog
                // never stays open after OK.
                setVisible(false);
                dispose();
            }
        });
        panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

        final Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

        // Registers OK and Cancel as the dialog's default and cancel actions, so StandardDialog's
        // default and cancel keys run the same listeners as the buttons.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }
}
