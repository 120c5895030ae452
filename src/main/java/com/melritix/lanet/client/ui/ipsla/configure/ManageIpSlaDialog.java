/*
 * Edits the IP SLA tests of one device in a modal dialog whose content is an IpSlaEntriesPanel,
 * with buttons to view validation errors, save to the device, preview the generated CLI, close and
 * open help. The static entry point builds the dialog, may preselect one test, and blocks in
 * setVisible until the user closes it, after which dispose closes the entries panel and detaches
 * the config listener. Button state is recomputed from the IpSlaConfigure on each config change
 * event and after each save attempt. Saving runs behind a progress window: full success marks the
 * changer clean, and a partial failure reverts the model to the ConfigModel returned with the
 * error.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManageIpSlaDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String TITLE = "Manage Tests";

    private final ClientServices services;

    private final DeviceSerial serial;

    private final IpSlaConfigure ipslaConfigure;

    private JButton saveButton;

    private JButton viewErrorsButton;

    private JButton previewCliButton;

    private IpSlaEntriesPanel entriesTab;

    private ActionBean closeAction;

    private final boolean haveCapabilityAccess;

    /**
     * Config change events may arrive on any thread, so the button refresh runs directly on the
     * event dispatch thread and is queued onto it otherwise, because Swing components must only be
     * touched there.
     */
    private final ConfigChangeListener buttonsConfigChangeListener = new ConfigChangeListener() {
        @Override
        public void configChanged(ConfigChangeEvent e) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    updateButtons();
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }
    };

    /**
     * Preselection happens only when the configuration contains ipslaId; for any other id no row
     * is selected and the dialog opens normally.
     */
    public static void showManageIpSlaDialog(Frame parent, ClientServices services, DeviceSerial serial, IpSlaConfigure ipslaConfigure, String ipslaId, boolean haveCapabilityAccess)
            throws ConfigException {
        ManageIpSlaDialog dialog = new ManageIpSlaDialog(parent, services, serial, ipslaConfigure, haveCapabilityAccess);
        dialog.setMinimumSize(new Dimension(850, 710));
        dialog.setResizable(true);

        if (ipslaConfigure.hasIpSla(ipslaId)) {
            IpSla initialIpSla = ipslaConfigure.getIpSla(ipslaId);
            dialog.entriesTab.selectRow(initialIpSla);
        }

        showDialog(dialog);
    }

    /**
     * The dialog is modal, so setVisible(true) returns only after it is hidden, for example by the
     * Close button; the dispose that follows then releases the entries panel and the listener.
     */
    private static void showDialog(ManageIpSlaDialog dialog) {
        UiUtils.centerWindow(dialog);
        dialog.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Null services, serial or configuration are rejected before anything is built;
     * haveCapabilityAccess is used only to gate the save button.
     */
    private ManageIpSlaDialog(Frame parent, ClientServices services, DeviceSerial serial, IpSlaConfigure ipslaConfigure, boolean haveCapabilityAccess) {
        super(parent, true);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(ipslaConfigure);
        this.services = services;
        this.serial = serial;
        this.ipslaConfigure = ipslaConfigure;
        this.haveCapabilityAccess = haveCapabilityAccess;

        String nameAndAddress = services.getSdfConfigManager().getDeviceInfo(serial).getSystemNameAndAddress();
        setTitle(TITLE + " - " + nameAndAddress);

        String routerName = services.getSdfConfigManager().getDeviceInfo(serial).getHostName();

        // The entries panel is created here, before StandardDialog asks for the content and button
        // panels, because createContentPanel returns it and updateButtons reads its field
        // validity.
        entriesTab = new IpSlaEntriesPanel(services, ipslaConfigure, routerName);
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // The listener is registered on ipslaConfigure, which the caller passes in and may keep
        // after the dialog closes; removing it stops config events from refreshing buttons of a
        // disposed dialog.
        entriesTab.close();
        ipslaConfigure.removeConfigChangeListener(buttonsConfigChangeListener);
        removeAll();
        super.dispose();
    }

    /** {@inheritDoc} */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public ButtonPanel createButtonPanel() {
        // updateButtons reads viewErrorsButton, saveButton, previewCliButton and closeAction, so
        // it is first called only at the end of this method once all four are set.
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // View Errors button
        viewErrorsButton = new JButton(new ActionBean().setName("View Errors").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The error text shows the entries panel's field errors first, then the model
                // validation errors formatted against the current config model.
                String message = ConfigModelUtils.getValidationErrorsDisplayString(ipslaConfigure.getConfigModel(), ipslaConfigure.getValidationErrors());
                String errors = entriesTab.getErrorMessage();
                SdfUiUtils.showModalTextDialog(ManageIpSlaDialog.this, "View Validation Errors", errors + "\n" + message);
            }
        }));
        viewErrorsButton.setForeground(Color.RED);
        panel.add(viewErrorsButton, "ALTERNATIVE");

        // Save Button
        Action save = new ActionBean().setName("Save to Device").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                saveToDevice();
            }
        });
        saveButton = new JButton(save);
        panel.add(saveButton, "ALTERNATIVE");

        // Preview CLI button
        Action previewCli = new ActionBean().setName("Preview CLI").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    // Capabilities supply the OS type that decides the CLI syntax; when they are
                    // missing, the IllegalStateException thrown here is caught by the generic
                    // handler below and shown as an error dialog.
                    if (ipslaConfigure.getConfigModel().getDeviceCapabilities() == null) {
                        throw new IllegalStateException("Unable to determine device capabilities.");
                    }
                    CiscoOsType osType = ipslaConfigure.getConfigModel().getDeviceCapabilities().getOsType();
                    StringBuffer buffer = new StringBuffer();
                    // Only the pending update commands are rendered for the OS type and displayed;
                    // nothing is sent to the device.
                    ConfigUtils.generateCliCommands(ipslaConfigure.getUpdateCommands(), buffer, osType);
                    SdfUiUtils.showModalTextDialog(ManageIpSlaDialog.this, "Preview CLI", buffer.toString());
                } catch (InvalidConfigException ice) {
                    LOGGER.error("Failed to generate CLI commands", ice);
                    JOptionPane.showMessageDialog(ManageIpSlaDialog.this, "An error occurred while generating the CLI commands.\n" + ice, "Preview CLI", JOptionPane.ERROR_MESSAGE);
                } catch (Exception e) {
                    LOGGER.error("Failed to generate CLI commands", e);
                    JOptionPane.showMessageDialog(ManageIpSlaDialog.this, "An error occurred while generating the CLI commands.\n" + e, "Preview CLI", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        previewCliButton = new JButton(previewCli);
        panel.add(previewCliButton, "ALTERNATIVE");

        // Close Button
        closeAction = new ActionBean().setName("Close").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Hiding the dialog ends the modal setVisible call in showDialog, which then
                // disposes it.
                ManageIpSlaDialog.this.setVisible(false);
            }
        });
        panel.add(new JButton(closeAction), "ALTERNATIVE");

        // Help Button
        Action helpAction = new ActionBean().setName("Help").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        });
        panel.add(new JButton(helpAction), "HELP");

        // Buttons are set from the current state before listening, so they are correct even if no
        // change event ever arrives.
        updateButtons();
        ipslaConfigure.addConfigChangeListener(buttonsConfigChangeListener);

        return panel;
    }

    /** {@inheritDoc} */
    @Override
    public JComponent createContentPanel() {
        return entriesTab;
    }

    private void showHelp() {
        SdfHelpUtil.getInstance().showHelp("IP SLA");
    }

    /** Saves the current changes to device and updates the UI state based on the result. */
    private void saveToDevice() {
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // saveToRouterAndReturnResult yields null on full success or a pair of a ConfigModel
            // and the failure; on success the callable also loads the device's model from the
            // cache and hands it to finishSaveToRouter, all behind the progress window.
            ImmutablePair<ConfigModel, Exception> result = UiUtils.runWithProgressWindow(
                    new Callable<ImmutablePair<ConfigModel, Exception>>() {
                        @Override
                        public ImmutablePair<ConfigModel, Exception> call() throws ConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException, AsyncCacheLoadException {
                            ImmutablePair<ConfigModel, Exception> result = ipslaConfigure.saveToRouterAndReturnResult(ManageIpSlaDialog.this);
                            if (result == null) {
                                ConfigModel cleanConfigModel = services.getConfigModelCache().getValue(serial, 0);
                                ipslaConfigure.finishSaveToRouter(cleanConfigModel);
                            }
                            return result;
                        }
                    }, ManageIpSlaDialog.this, "Saving to device...");
            // On success the changer is marked clean; otherwise the configuration is reverted to
            // the returned ConfigModel and the pair's exception message is shown with a warning
            // that part of the change may already be applied.
            if (result == null) {
                ipslaConfigure.markChangerClean();
            } else {
                ipslaConfigure.revert(result.getFirst());
                String title = "Save to Device";
                String message = "Could not save all changes to the device.  A partial configuration change may have occurred.\n" + result.getSecond().getMessage();
                JOptionPane.showMessageDialog(ManageIpSlaDialog.this, message, title, JOptionPane.ERROR_MESSAGE);
            }
        } catch (ConnectionUnavailableException cue) {
            // no action required
        } catch (ConnectionUnconfiguredException cue) {
        } catch (Exception e) {
            LOGGER.error("failed to reload router config", e);
            String title = "Save to Device";
            String message = "Could not save changes to device.  Manage IP SLA Tests dialog could not be re-synchronized with the current device state, and must be closed.";
            JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
            scrollPane.setBorder(null);
            // The message sits in a borderless scroll pane with a 200x75 preferred size, so the
            // long MultilineLabel text wraps instead of widening the option pane.
            scrollPane.setPreferredSize(new Dimension(200, 75));

            JOptionPane.showMessageDialog(ManageIpSlaDialog.this, scrollPane, title, JOptionPane.ERROR_MESSAGE);
            setVisible(false);
        } finally {
            // Runs on every path, so the buttons reflect the outcome and the wait cursor is always
            // cleared.
            updateButtons();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /** Updates the UI state for the buttons based on the configuration state and available changes. */
    private void updateButtons() {
        // Example: a valid model with a pending change and valid fields but no capability access
        // enables Preview CLI, disables Save to Device, hides View Errors and labels the close
        // button Cancel.
        boolean isValid = ipslaConfigure.isValidConfig();
        boolean hasChange = ipslaConfigure.hasValidChange();
        boolean isAllFieldsValid = entriesTab.isAllFieldsValid();

        viewErrorsButton.setVisible(!isValid || !isAllFieldsValid);
        saveButton.setEnabled(isValid && hasChange && isAllFieldsValid && haveCapabilityAccess);
        previewCliButton.setEnabled(isValid && hasChange && isAllFieldsValid);
        // Renaming the shared ActionBean relabels the close button: Cancel while a change is
        // pending, Close otherwise.
        closeAction.setName(hasChange ? "Cancel" : "Close");
    }
}
