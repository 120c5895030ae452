/*
 * Shows a read-only review step of the QoS template wizard and, when NEXT is pressed, pushes the
 * updated configuration to the device. The constructor registers a page listener. On event 3199 it
 * fills the interface field, policy name field and details tree from the shared
 * TemplateWizardModel. On event 3200 from the NEXT button it runs the device update under a
 * progress window and reacts to the outcome. createWizardContent must have built the fields before
 * those events, since the listener writes into them, and the Preview CLI button turns the model's
 * update commands into CLI text for the device's OS type.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.swing.MultilineLabel;
import com.jidesoft.wizard.StepsPane;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "HardCodedStringLiteral", "MagicNumber" })
class PolicyDetailsPage extends AbstractTemplateWizardPage
{
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String DESCRIPTION = "The following policy will be saved to your device and applied to the specified interface.  Any conflicted settings are highlighted in red.  Once you have reviewed the details below, click next to save the policy to your device.";

    // These three widgets are created in createWizardContent and only filled by the page listener,
    // so they are null until the content has been built.
    private JTextField interfaceField;
    private JTextField policyNameField;
    private JTree detailsTree;
    private ConfigModel cleanModel;
    private final ClientServices services;
    // Decides which button event setupWizardButtons fires for NEXT: 3301 when true, 3302
    // otherwise.
    private final boolean haveCapabilityAccess;
    private JButton previewCliButton;
    // Owner dialog for the device update and the CLI preview; the NEXT handler shadows this name
    // with a local Dialog, so the save callable reaches this field as
    // PolicyDetailsPage.this.parent.
    private final JDialog parent;
    // The same wizard model handed to the superclass, kept here so the listener and the preview
    // action can read the policy, serial, config models and update commands.
    private final TemplateWizardModel model;

    public PolicyDetailsPage(ClientServices services,
                             String title,
                             final TemplateWizardModel model,
                             StepsPane stepsPane,
                             final boolean haveCapabilityAccess,
                             JDialog parent)
    {
        super(title, DESCRIPTION, model, stepsPane);

        this.services = services;
        this.haveCapabilityAccess = haveCapabilityAccess;
        this.parent = parent;
        this.model = model;

        addPageListener(new PageListener()
        {
            @Override
            public void pageEventFired(PageEvent pageEvent)
            {
                switch (pageEvent.getID()) {
                case 3199:
                    // Shows the port name and the display name of its direction separated by one
                    // space, or "(none)" when no service port was chosen.
                    InterfaceServicePort servicePort = model.getServicePort();
                    if (servicePort != null) {
                        interfaceField.setText(String.format("%s %s",
                                servicePort.getName(),
                                servicePort.getInterfaceDirection().getDisplayName()));
                    } else {
                        interfaceField.setText("(none)");
                    }

                    PolicyModel policy = model.getPolicy();
                    List<PolicyConflictResolution> resolutions = model.getConflictResolutions();

                    policyNameField.setText(policy.getPolicyName());
                    // Rebuilt each time this event fires, so the tree always reflects the policy
                    // and conflict resolutions currently held in the wizard model.
                    detailsTree.setModel(new PolicyTreeModel(policy, resolutions));

                    // Expanded after the model is set, because a newly installed tree model starts
                    // with its nodes collapsed.
                    SdfUiUtils.expandAll(detailsTree);

                    break;
                case 3200:
                    Object source = pageEvent.getSource();
                    // Only the button named NEXT starts the save; any other source falls through
                    // to allow closing below.
                    if (source instanceof JButton
                            && Objects.equals(((JButton) source).getName(), "NEXT")) {

                        final Window parentWindow = SwingUtilities.getWindowAncestor(PolicyDetailsPage.this);
                        // Each of these is null when the page is not inside a window of that type.
                        final Dialog parent = parentWindow instanceof Dialog ? (Dialog)parentWindow : null;
                        final WizardDialog wizard = parentWindow instanceof WizardDialog ? (WizardDialog)parentWindow : null;

                        // Marked as saved before the attempt; only the unconfigured-connection
                        // branch below sets it back to false.
                        model.setSavedChanges(true);
                        try {
                            // The callable returns null on success and otherwise a pair of the
                            // freshly loaded device model and the failure, so result == null means
                            // the save went through.
                            ImmutablePair<ConfigModel, Exception> result = UiUtils.runWithProgressWindow(new Callable<ImmutablePair<ConfigModel, Exception>>()
                            {
                                @Override
                                public ImmutablePair<ConfigModel, Exception> call()
                                        throws ConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException
                                {
                                    try {
                                        services.getDeviceConfigManager().updateConfig(
                                                "Create QoS Policy From Template",
                                                PolicyDetailsPage.this.parent,
                                                model.getSerial(),
                                                model.getConfigModel(),
                                                model.getUpdatedModel(),
                                                true,
                                                false,
                                                true
                                                );
                                    } catch (ConnectionUnconfiguredException cue) {
                                        // Rethrown unwrapped so the outer catch can show its
                                        // message and keep the wizard open.
                                        throw cue;
                                    } catch (Exception e) {
                                        // Any other failure reloads the device's model from the
                                        // config model cache so it can be compared with the model
                                        // the wizard assumed.
                                        LOGGER.error("failed to save config to router", e);
                                        ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(
                                                services.getConfigModelCache(), model.getSerial(), false);
                                        return ImmutablePair.makePair(routerModel, e);
                                    }
                                    return null;
                                }
                            }, parent, "Saving to device...");

                            // Closing is allowed only after a successful save.
                            setAllowClosing(result == null);
                            if (result != null) {
                                String title = "Save to Device";
                                String message = "Could not save changes to the device.\n" + result.getSecond().getMessage();
                                JOptionPane.showMessageDialog(parentWindow, message, title, JOptionPane.ERROR_MESSAGE);
                                ConfigModel newModel = result.getFirst();

                                // If the reloaded model equals the one the wizard already holds,
                                // nothing more happens and the page stays put; otherwise the
                                // wizard is rebased on the device state.
                                boolean equals = Objects.equals(model.getConfigModel(), newModel);
                                if (!equals) {
                                    model.setConfigModel(newModel);
                                    // The page switch is deferred with invokeLater so it runs
                                    // after the current event handling; NEXT then gets event 3302,
                                    // the same one fired when capability access is missing.
                                    SwingUtilities.invokeLater(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            wizard.setCurrentPage("Choose a Template Type");
                                        }
                                    });
                                    fireButtonEvent(3302, "NEXT");
                                }
                            }
                        } catch (ConnectionUnconfiguredException cue) {
                            // Undoes the earlier saved flag, shows the exception text and keeps
                            // the wizard from closing.
                            model.setSavedChanges(false);
                            JOptionPane.showMessageDialog(UiUtils.getParentWindow(parent), cue.getMessage());
                            setAllowClosing(false);
                        } catch (Exception e) {
                            LOGGER.error("failed to reload router config", e);
                            String title = "Save to Device";
                            String message = "Could not save changes to device.  The wizard could not be re-synchronized" +
                                    " with the current device state, and must be closed.";
                            // The long message goes into a scroll pane of preferred size 100 by 75
                            // with no border, so it is shown in a small scrolling area.
                            JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
                            scrollPane.setBorder(null);
                            scrollPane.setPreferredSize(new Dimension(100, 75));
                            JOptionPane.showMessageDialog(parentWindow, scrollPane, title, JOptionPane.ERROR_MESSAGE);
                            parentWindow.setVisible(false);
                        }
                        break;
                    }
                    // Event 3200 from any source other than NEXT only allows closing.
                    setAllowClosing(true);
                    break;
                }

            }
        });
    }

    @Override
    public void setupWizardButtons() {
        // NEXT gets 3301 when the user has capability access and 3302 otherwise.
        fireButtonEvent(haveCapabilityAccess ? 3301 : 3302, "NEXT");
    }

    @Override
    public JComponent createWizardContent() {
        // Labels sit in a non-growing first column while fields fill the second; an unrelated gap
        // separates the two field rows from the details label, and growprio 101 with fill gives
        // the tree's row extra height ahead of the others.
        JPanel panel = new JPanel(new MigLayout("insets 0 n n n, fill", "[grow 0][grow 1, fill]", "[][]unrelated[][growprio 101, fill]"));

        // interface name
        JLabel interfaceLabel = new JLabel("Interface:");
        interfaceField = new JTextField();
        interfaceField.setEditable(false);

        // qos policy name
        JLabel policyNameLabel = new JLabel("Policy name:");
        policyNameField = new JTextField();
        policyNameField.setEditable(false);

        // Details Tree
        JLabel detailsLabel = new JLabel("Policy Details");
        // Starts with no model; the page listener installs a PolicyTreeModel each time it fills
        // the page.
        detailsTree = new JTree((TreeModel)null);
        detailsTree.setCellRenderer(PolicyTreeModel.getRenderer());
        detailsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        JScrollPane detailsPane = new JScrollPane(detailsTree,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        previewCliButton = new JButton();
        previewCliButton.setAction(new ActionBean()
            .setName("Preview CLI")
            .setActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try {
                        // Without device capabilities no OS type is known, so this throws into the
                        // catch below, which logs it and shows the generic error dialog.
                        if (model.getConfigModel().getDeviceCapabilities() == null) {
                            throw new IllegalStateException("Unable to determine device capabilities for device " +
                                model.getSerial().getSerialString() + ".");
                        }
                        StringBuffer buffer = new StringBuffer();
                        CiscoOsType osType = model.getConfigModel().getDeviceCapabilities().getOsType();
                        // Writes the CLI text for the model's update commands, in the syntax of
                        // that OS type, into the buffer.
                        ConfigUtils.generateCliCommands(model.getUpdateCommands(), buffer, osType);
                        SdfUiUtils.showModalTextDialog(parent, "Preview CLI", buffer.toString());
                    } catch (Exception ex) {
                        LOGGER.error("failed to generate CLI commands", ex);
                        String message = "An error occured while generating the CLI commands.";
                        String title = "Preview CLI";
                        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                    }
                }
            })
        );


        panel.add(policyNameLabel, "");
        panel.add(policyNameField, "wrap");

        panel.add(interfaceLabel, "");
        panel.add(interfaceField, "wrap");

        panel.add(detailsLabel, "span 2, wrap");
        // Label and tree span both columns, and the button then starts the next row in the label
        // column.
        panel.add(detailsPane, "span 2, growx 1, wrap");

        panel.add(previewCliButton, "");

        return panel;
    }

    @Override
    protected void updateModel()
    {
    }

    @Override
    public void showHelp()
    {
        SdfHelpUtil.getInstance().showHelp("TemplateWizard.PolicyDetails");
    }
}
