/*
 * Copies one QoS policy from a device's configuration model onto a set of chosen devices and shows
 * the result for each device. showDialog checks its inputs and shows a modal PromptDialog where
 * the user picks the policy and the target devices. It then shows a modal ProgressDialog; when
 * that window opens, it submits one CopyPolicyToDeviceTask per device to a fixed-size executor.
 * Each task merges the policy into that device's cached model, asks the user through
 * ConflictResolutionCallable when the merge had to resolve conflicts, pushes the changes, and
 * reports a Status back on the Swing event thread. All tasks share the dialog's cancel flag, two
 * apply-to-all flags, a one-permit semaphore that lets only one task at a time handle a conflict
 * prompt, and a latch that enables Close and Export once every task has finished.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.CsvWriter;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.LabeledString;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.RectIcon;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.deviceconfig.manager.ClientDeviceConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.system.test.LabeledListCellRenderer;
import com.melritix.lanet.client.ui.wizard.policy.template.PolicyTreeModel;
import com.melritix.lanet.commons.cli.ex.CliException;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleCliConversionException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeSelectionModel;

import net.jcip.annotations.Immutable;
import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a static entry point plus nested dialogs and workers; the outer class keeps no per-call
 * state, only the logger and the CSV line separator.
 */
@SuppressWarnings({
                "unchecked"
})
public class SavePolicyToRoutersDlg {

    private static final Logger LOGGER = LogManager.getLogger();
    // Line separator for multi-line detail text in exported CSV files; exportCsvFile turns each
    // bare LF in a detail into this pair.
    private static final String LINE_BREAK = "\r\n";

    // Blocks in two steps because both dialogs are modal. setVisible on the prompt returns once
    // the prompt is hidden or disposed, and only an OK exit leads on to the progress dialog, which
    // then blocks until its Close button is used. A null configModel or devices throws
    // IllegalArgumentException; an empty policy list or device list only shows an information
    // message and returns. haveCapabilityAccess gates the prompt's OK button, not the dialog
    // itself.
    public static void showDialog(final Window parent, final String title, final ConfigModel configModel, final String initialPolicyName,
                    final List<DeviceInfo> devices, final ClientServices services, final boolean haveCapabilityAccess) {

        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }
        if (devices == null) {
            throw new IllegalArgumentException("devices is null");
        }
        if (configModel.getPolicyNames().isEmpty()) {
            final String message = "There are no existing policies on this device.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (devices.isEmpty()) {
            final String message = "There are no devices.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final PromptDialog promptDialog = PromptDialog
                        .makeDialog(parent, title, configModel, initialPolicyName, devices, haveCapabilityAccess, services);
        promptDialog.pack();
        promptDialog.setResizable(false);
        UiUtils.centerWindow(promptDialog);
        promptDialog.setVisible(true);
        // cancelled is set both by Cancel and by the title-bar close, so only an OK exit reaches
        // this branch.
        if (!promptDialog.cancelled) {
            final String policyName = promptDialog.getSelectedPolicyName();
            final List<DeviceInfo> selDevices = promptDialog.getSelectedDevices();
            final ConfigModelCache configModelCache = services.getConfigModelCache();
            final ClientDeviceConfigManager clientDeviceConfigManager = services.getDeviceConfigManager();
            final ClientPreferences clientPreferences = services.getClientPreferences();

            // The name comes from the combo's selected entry, which was built from this same
            // model's policies.
            final PolicyModel policyModel = configModel.getPolicyModel(policyName);
            // Sets how many devices are worked on in parallel; it sizes the fixed executor built
            // in ProgressDialog.init.
            final int maxConcurrent = clientPreferences.getGeneralIntPreference("maxConcurrentCopyQosPolicyToDevices");
            final ProgressDialog progressDialog = ProgressDialog.makeDialog(parent, title, selDevices, configModelCache, clientDeviceConfigManager,
                            policyModel, maxConcurrent, services.getFileLocations());
            progressDialog.pack();
            progressDialog.setResizable(false);
            final Dimension size = progressDialog.getSize();
            // Caps only the height, because a long device list scrolls inside the JScrollPane from
            // createContentPanel. Example: a packed size of 420 by 900 becomes 420 by 600, while
            // 420 by 500 is left alone.
            if (size.height > 600) {
                progressDialog.setSize(size.width, 600);
            }
            UiUtils.centerWindow(progressDialog);
            progressDialog.setVisible(true);
        }
    }

    // Hands the status change to the Swing event thread, because worker threads call this and
    // setStatus changes labels and the unsynchronized errorMap. device and status must be
    // non-null; a null message leaves any earlier message for that device in place (see
    // setStatus).
    private static void updateProgress(final ProgressDialog progressDialog, final DeviceInfo device, final Status status, final String message) {
        ValidationUtils.checkNull(progressDialog);
        ValidationUtils.checkNull(device);
        ValidationUtils.checkNull(status);

        SwingUtilities.invokeLater(() -> progressDialog.setStatus(device, status, message));
    }

    // Maps a failure to a Status by walking the cause chain from t inward. The first
    // configuration, I/O or CLI exception found decides the result and stops the walk. An
    // IllegalStateException only records SKIPPED with its message and keeps walking, so a deeper
    // match wins. Example: an IllegalStateException caused by an IOException yields
    // COMMUNICATION_FAILED with the IOException's message. A chain where nothing matches yields
    // UNKNOWN_FAILURE with the fallback text.
    private static ExceptionResult resolveException(final Throwable t) {
        ValidationUtils.checkNull(t);
        Status status = null;
        String message = null;

        Throwable throwable = t;
        while (throwable != null) {
            if ((throwable instanceof InvalidConfigException) || (throwable instanceof IncompatibleConfigException)) {
                status = Status.GENERATION_FAILED;
                message = Utils.getMostSpecificMessage(throwable);
                break;
            }
            else if (throwable instanceof IOException) {
                status = Status.COMMUNICATION_FAILED;
                message = Utils.getMostSpecificMessage(throwable);
                break;
            }
            else if ((throwable instanceof CliException) || (throwable instanceof CliConfigureException)) {
                message = Utils.getMostSpecificMessage(throwable);
                // For CLI errors only the direct cause is checked for a failed conversion, which
                // counts as a generation failure rather than a command failure.
                if (throwable.getCause() instanceof IncompatibleCliConversionException) {
                    status = Status.GENERATION_FAILED;
                }
                else if ((message != null) && message.contains("values accepted")) {
                    status = Status.SUCCEEDED;
                }
                else {
                    status = Status.COMMAND_FAILED;
                }
                break;
            }
            else if (throwable instanceof IllegalStateException) {
                // No break here, so a later cause in the chain may still override this result.
                status = Status.SKIPPED;
                message = Utils.getMostSpecificMessage(throwable);
            }
            throwable = throwable.getCause();
        }
        // These fallbacks make sure ExceptionResult's non-null checks always pass.
        if (status == null) {
            status = Status.UNKNOWN_FAILURE;
        }
        if (message == null) {
            message = "The cause could not be determined.";
        }
        return new ExceptionResult(status, message);
    }

    // Pair of status and message returned by resolveException; both are required to be non-null,
    // and the defaults in resolveException ensure this.
    @Immutable
    private static final class ExceptionResult {

        private final Status status;
        private final String message;

        public ExceptionResult(final Status status, final String message) {
            ValidationUtils.checkNull(status);
            ValidationUtils.checkNull(message);
            this.status = status;
            this.message = message;
        }

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

    }

    // Worker for one target device, run on the copy executor. Every exit path, including early
    // cancellation and any failure, posts a final status and counts the shared latch down in
    // finally. That count is what lets ProgressDialog enable Close and Export after the last
    // device.
    private static final class CopyPolicyToDeviceTask implements Runnable {

        /**
         * Message shown for devices skipped because the user pressed Cancel.
         */
        private static final String CANCELED_MSG = "Canceled";
        private final String title;
        private final ConfigModelCache configModelCache;
        private final ClientDeviceConfigManager clientDeviceConfigManager;
        private final UpdateGenerator updateGenerator;
        private final PolicyModel policyModel;
        private final DeviceInfo device;
        /**
         * Whole selection, copied into an immutable list; the conflict prompt uses only its size,
         * to decide whether to offer the apply-to-all checkbox.
         */
        private final List<DeviceInfo> selDevices;
        private final ProgressDialog progressDialog;
        /**
         * ignoreAll and overwriteAll are shared by all tasks of one run; only the conflict prompt
         * sets them, and only when its checkbox is ticked.
         */
        private final AtomicBoolean ignoreAll;
        private final AtomicBoolean overwriteAll;
        /**
         * One-permit semaphore shared by all tasks. A task that acquires it either releases it
         * directly or passes that duty to ConflictResolutionCallable, whose finally releases it.
         */
        private final Semaphore conflictResolutionPermit;
        /**
         * Sized to the device count in ProgressDialog.init, with one countDown per task.
         */
        private final CountDownLatch countDownLatch;

        public CopyPolicyToDeviceTask(final String title, final ConfigModelCache configModelCache, final ClientDeviceConfigManager clientDeviceConfigManager,
                        final UpdateGenerator updateGenerator, final PolicyModel policyModel, final DeviceInfo device,
                        final List<DeviceInfo> selDevices, final ProgressDialog progressDialog, final AtomicBoolean ignoreAll, final AtomicBoolean overwriteAll,
                        final Semaphore conflictResolutionPermit, final CountDownLatch countDownLatch) {

            ValidationUtils.checkNull(title);
            ValidationUtils.checkNull(configModelCache);
            ValidationUtils.checkNull(clientDeviceConfigManager);
            ValidationUtils.checkNull(updateGenerator);
            ValidationUtils.checkNull(policyModel);
            ValidationUtils.checkNull(device);
            ValidationUtils.checkNull(selDevices);
            ValidationUtils.checkNull(progressDialog);
            ValidationUtils.checkNull(ignoreAll);
            ValidationUtils.checkNull(overwriteAll);
            ValidationUtils.checkNull(conflictResolutionPermit);
            ValidationUtils.checkNull(countDownLatch);
            this.title = title;
            this.configModelCache = configModelCache;
            this.clientDeviceConfigManager = clientDeviceConfigManager;
            this.updateGenerator = updateGenerator;
            this.policyModel = policyModel;
            this.device = device;
            this.selDevices = CollectionUtils.toImmutableList(selDevices);
            this.progressDialog = progressDialog;
            this.ignoreAll = ignoreAll;
            this.overwriteAll = overwriteAll;
            this.conflictResolutionPermit = conflictResolutionPermit;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            try {
                // Cancel before start: tasks still queued in the executor see the flag here and
                // are marked skipped without touching the device.
                if (progressDialog.cancelled.get()) {
                    SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SKIPPED, CANCELED_MSG);
                    return;
                }
                // SAVING with a null message, so the label shows progress without turning into a
                // link.
                SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SAVING, null);

                try {
                    // Current model of the target device, taken from the cache.
                    // addPolicyToConfigModel derives the target model from it and adds to
                    // resolutions each conflict it had to resolve.
                    final ConfigModel sourceModel = ConfigModelCacheUtils.loadConfigModel(configModelCache, device.getSerial(), false);
                    final List<PolicyConflictResolution> resolutions = new ArrayList<>();
                    final ConfigModel targetModel = ConfigModelUtils.addPolicyToConfigModel(sourceModel, policyModel, resolutions);
                    final String resolutionsString = ConfigModelUtils.getPolicyConflictResolutionsDisplayString(sourceModel, resolutions);
                    // Posting the conflict text now stores it in errorMap, so it stays attached to
                    // the label after the final status replaces SAVING.
                    if (!resolutionsString.isEmpty()) {
                        SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SAVING, resolutionsString);
                    }
                    // The policy as it looks after the merge; the conflict prompt shows it as a
                    // tree.
                    final PolicyModel resultPolicyModel = targetModel.getPolicyModel(policyModel.getPolicyName());

                    if (LOGGER.isDebugEnabled()) {
                        for (final PolicyConflictResolution resolution : resolutions) {
                            LOGGER.printf(Level.DEBUG, "conflict resolution: %s (%s); %s -> %s", resolution.getType(), 
                                resolution.getCauseMessage(), resolution.getSourceEntity(), resolution.getTargetEntityPre());
                        }
                    }

                    // Second cancel check, after the model work but before any prompt or device
                    // change; a task that is already past this point runs to completion.
                    if (progressDialog.cancelled.get()) {
                        SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SKIPPED, CANCELED_MSG);
                    }
                    else {
                        // Applies at once when the user has already chosen Overwrite for all, or
                        // when the merge needed no conflict resolution. Example: with two
                        // resolutions and neither flag set, apply is false and the task goes on to
                        // acquire the permit.
                        boolean apply = overwriteAll.get() || resolutions.isEmpty();
                        if (!apply && !ignoreAll.get()) {
                            // Get permission to handle possible conflict resolution
                            conflictResolutionPermit.acquire();

                            // Check flags again
                            apply = overwriteAll.get();
                            // The flags are read again after acquiring, because a prompt answered
                            // by another task while this one waited may have set one of them. If
                            // ignoreAll was set, apply stays false and the device is skipped.
                            if (!apply && !ignoreAll.get()) {
                                // Show prompt and report result
                                apply = ThreadUtils.invokeOnEdtUninterruptibly(new ConflictResolutionCallable(progressDialog, title, device, sourceModel,
                                                resultPolicyModel, resolutions, selDevices, ignoreAll, overwriteAll, conflictResolutionPermit));
                            }
                            else {
                                // No prompt will run, so the permit is released here rather than
                                // by the callable.
                                conflictResolutionPermit.release();
                            }
                        }
                        // apply is false only when Skip was chosen, for this device or for all
                        // devices.
                        if (apply) {
                            // The command list is only checked for emptiness. When the device
                            // already holds the merged policy, updateConfig is not called and the
                            // device is still reported as succeeded. Exceptions from updateConfig
                            // fall to the catch blocks below.
                            final List<UpdateCommand> updates = updateGenerator.getUpdateCommands(sourceModel, targetModel);
                            if (!updates.isEmpty()) {
                                clientDeviceConfigManager.updateConfig("Copy QoS Policy to Device", progressDialog, device.getSerial(), sourceModel,
                                                targetModel, false, false, false);
                            }
                            SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SUCCEEDED, null);
                        }
                        else {
                            SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SKIPPED, Status.SKIPPED.getDisplayName());
                        }
                    }
                }
                catch (final ConnectionUnconfiguredException | ConnectionUnavailableException cue) {
                    // Devices without a usable connection are marked skipped rather than failed,
                    // with the exception's message.
                    SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.SKIPPED, cue.getMessage());
                }
                catch (final ConfigException ce) {
                    // Configuration exceptions are reported as communication failures, with the
                    // most specific message from the chain.
                    LOGGER.error("failed to save policy to device", ce);
                    SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.COMMUNICATION_FAILED, Utils.getMostSpecificMessage(ce));
                }
                catch (final Exception e) {
                    // Everything else is classified by resolveException, including an interrupt
                    // while waiting for the permit.
                    LOGGER.error("failed to save policy to device", e);
                    final ExceptionResult result = SavePolicyToRoutersDlg.resolveException(e);
                    SavePolicyToRoutersDlg.updateProgress(progressDialog, device, result.getStatus(), result.getMessage());
                }
            }
            catch (final Exception e) {
                // Outer guard for failures outside the inner try, such as the first status calls,
                // and for anything thrown inside the inner catch blocks.
                LOGGER.warn("Unexpected exception while copying QoS policy to devices", e);
                SavePolicyToRoutersDlg.updateProgress(progressDialog, device, Status.UNKNOWN_FAILURE, e.getMessage());
            }
            finally {
                // Must run on every path; a missed countDown would leave the waiting thread
                // blocked and Close disabled for good.
                countDownLatch.countDown();
            }
        }

    }

    // Builds and shows the modal Overwrite/Skip prompt for one device's conflicts and returns true
    // for Overwrite. The task hands it to ThreadUtils.invokeOnEdtUninterruptibly and uses the
    // Boolean result. Once call runs, its finally releases the shared permit, balancing the
    // acquire the task did before creating it.
    private static class ConflictResolutionCallable implements Callable<Boolean> {

        private final Window parent;
        private final String title;
        private final DeviceInfo device;
        private final ConfigModel sourceModel;
        private final PolicyModel resultPolicyModel;
        private final List<PolicyConflictResolution> resolutions;
        private final List<DeviceInfo> selDevices;
        private final AtomicBoolean ignoreAll;
        private final AtomicBoolean overwriteAll;
        private final Semaphore conflictResolutionPermit;

        public ConflictResolutionCallable(final Window parent, final String title, final DeviceInfo device, final ConfigModel sourceModel,
                        final PolicyModel resultPolicyModel, final List<PolicyConflictResolution> resolutions, final List<DeviceInfo> selDevices,
                        final AtomicBoolean ignoreAll, final AtomicBoolean overwriteAll, final Semaphore conflictResolutionPermit) {
            // parent and title are not checked; JOptionPane accepts a null parent window.
            ValidationUtils.checkNull(device);
            ValidationUtils.checkNull(sourceModel);
            ValidationUtils.checkNull(resultPolicyModel);
            ValidationUtils.checkNull(resolutions);
            ValidationUtils.checkNull(selDevices);
            ValidationUtils.checkNull(ignoreAll);
            ValidationUtils.checkNull(overwriteAll);
            ValidationUtils.checkNull(conflictResolutionPermit);

            this.parent = parent;
            this.title = title;
            this.device = device;
            this.sourceModel = sourceModel;
            this.resultPolicyModel = resultPolicyModel;
            this.resolutions = CollectionUtils.toImmutableList(resolutions);
            this.selDevices = CollectionUtils.toImmutableList(selDevices);
            this.ignoreAll = ignoreAll;
            this.overwriteAll = overwriteAll;
            this.conflictResolutionPermit = conflictResolutionPermit;
        }

        @Override
        public Boolean call() throws Exception {
            try {
                // HTML markup in the label text provides the line breaks in the message.
                final JLabel message = new JLabel(String.format(
                                "<html>Conflicts were encountered when saving the policy on device <br>%s.<br>"
                                + "The policy is shown below, with conflicting settings highlighted<br>in red.  Do you want to continue?</html>",
                                device.getSystemNameAndAddress()));

                // The same conflict text the task already posted to the progress label, shown in
                // full on demand through the link below.
                final String detailsString = ConfigModelUtils.getPolicyConflictResolutionsDisplayString(sourceModel, resolutions);
                final JLabel detailsLink = new JLabel("View all conflicts");
                detailsLink.setForeground(Color.BLUE);
                detailsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                // Underlined blue text with a hand cursor makes a plain label look like a
                // hyperlink.
                final Map<AttributedCharacterIterator.Attribute, Object> linkAttributes = new HashMap<>();
                linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                detailsLink.setFont(detailsLink.getFont().deriveFont(linkAttributes));
                detailsLink.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        SdfUiUtils.showModalTextDialog(parent, "Conflicts", detailsString);
                    }
                });

                // Tree of the merged policy, built by PolicyTreeModel from the resolutions, fully
                // expanded, single selection, held to 400 by 200 inside a scroll pane.
                final JTree detailsTree = new JTree(new PolicyTreeModel(resultPolicyModel, resolutions));
                detailsTree.setCellRenderer(PolicyTreeModel.getRenderer());
                detailsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
                SdfUiUtils.expandAll(detailsTree);
                final JScrollPane detailsPane = new JScrollPane(detailsTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                detailsPane.setPreferredSize(new Dimension(400, 200));

                final JCheckBox allCheck = new JCheckBox("Perform this action for all devices which have conflicts");

                final JPanel panel = new JPanel(new MigLayout());
                panel.add(message, "wrap");
                panel.add(detailsPane, "wrap");
                panel.add(detailsLink, "wrap");
                // The apply-to-all checkbox is offered only when more than one device is selected;
                // otherwise it is never added and stays unselected.
                if (selDevices.size() > 1) {
                    panel.add(allCheck);
                }

                // The order of the options array fixes the answer codes: 0 is Overwrite and 1 is
                // Skip. Closing the prompt returns -1, which the next line treats as Skip.
                final int choice = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
                                null, new Object[]{
                                                "Overwrite", "Skip"
                                }, null);
                final boolean overwrite = (choice == 0);
                // With the checkbox ticked, the answer sets the matching shared flag so that later
                // tasks skip the prompt: Overwrite sets overwriteAll, and Skip or closing sets
                // ignoreAll.
                if (allCheck.isSelected()) {
                    (overwrite ? overwriteAll : ignoreAll).set(true);
                }
                return overwrite;
            }
            finally {
                // Release resources
                conflictResolutionPermit.release();
            }
        }

    }

    // Modal dialog for picking one policy from configModel and checking target devices. showDialog
    // reads the results after setVisible returns, and uses cancelled to tell Cancel or a window
    // close apart from OK, which only hides and disposes the dialog.
    private static class PromptDialog extends StandardDialog {

        /**
         * Collator used to sort the policy entries by their display text.
         */
        private static final Collator PRIMARY_COLLATOR = Utils.getPrimaryCollator();

        private ConfigModel configModel;
        private String initialPolicyName;
        private List<DeviceInfo> devices;
        private JComboBox<LabeledString> policyCombo;
        private CheckBoxList deviceList;
        private Action okAction;
        /**
         * Set by Cancel and by windowClosing; it stays false only when the dialog is left with OK.
         */
        private boolean cancelled;
        private final boolean haveCapabilityAccess;
        private JButton openFilterDialog;
        private final ClientServices services;
        private JPopupMenu popup;

        /**
         * Picks the constructor by parent type; any parent that is not a Frame is cast to Dialog.
         */
        private static PromptDialog makeDialog(final Window parent, final String title, final ConfigModel configModel, final String initialPolicyName,
                        final List<DeviceInfo> devices, final boolean haveCapabilityAccess, final ClientServices services) {
            if (parent instanceof Frame) {
                return new PromptDialog((Frame) parent, title, configModel, initialPolicyName, devices, haveCapabilityAccess, services);
            }
            else {
                return new PromptDialog((Dialog) parent, title, configModel, initialPolicyName, devices, haveCapabilityAccess, services);
            }
        }

        private PromptDialog(final Frame parent, final String title, final ConfigModel configModel, final String initialPolicyName,
                        final List<DeviceInfo> devices, final boolean haveCapabilityAccess, final ClientServices services) {
            super(parent, true);
            this.haveCapabilityAccess = haveCapabilityAccess;
            this.services = services;
            this.init(title, configModel, initialPolicyName, devices);
        }

        private PromptDialog(final Dialog parent, final String title, final ConfigModel configModel, final String initialPolicyName,
                        final List<DeviceInfo> devices, final boolean haveCapabilityAccess, final ClientServices services) {
            super(parent, true);
            this.haveCapabilityAccess = haveCapabilityAccess;
            this.services = services;
            this.init(title, configModel, initialPolicyName, devices);
        }

        /**
         * Shared body of both constructors. The device list is copied before sorting, so the
         * caller's list is not reordered. It is sorted by system name with the collator from
         * Utils.getPrimaryCollator.
         */
        private void init(final String title, final ConfigModel configModel, final String initialPolicyName, final List<DeviceInfo> devices) {
            if (configModel == null) {
                throw new IllegalArgumentException("configModel is null");
            }
            if (devices == null) {
                throw new IllegalArgumentException("devices is null");
            }

            this.configModel = configModel;
            this.initialPolicyName = initialPolicyName;
            this.devices = new ArrayList<>(devices);
            Collections.sort(this.devices, new Comparator() {

                private final Comparator comp = Utils.getPrimaryCollator();

                @Override
                public int compare(final Object o1, final Object o2) {
                    final DeviceInfo di1 = (DeviceInfo) o1;
                    final DeviceInfo di2 = (DeviceInfo) o2;
                    return this.comp.compare(di1.getSystemName(), di2.getSystemName());
                }

            });

            this.setTitle(title);
            // Closing from the title bar counts as a cancel.
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    cancelled = true;
                    dispose();
                }
            });
            // Button next to the device caption; it is created here and wired in
            // createContentPanel to open FilterDeviceDialog on deviceList.
            this.openFilterDialog = new JButton("...");
            this.openFilterDialog.setOpaque(false);

        }

        @Override
        public JComponent createBannerPanel() {
            return null;
        }

        /**
         * Builds the policy combo and the checkable device list. Device capabilities are required;
         * without them an IllegalStateException is thrown. On NX_OS each entry shows the policy
         * type in parentheses after its name, and entries are sorted by their text with
         * PRIMARY_COLLATOR.
         */
        @Override
        public JComponent createContentPanel() {
            if (this.configModel.getDeviceCapabilities() == null) {
                throw new IllegalStateException("Unable to determine device capabilities.");
            }
            final CiscoOsType osType = this.configModel.getDeviceCapabilities().getOsType();

            final List<LabeledString> policyNames = this.configModel.getPolicies()
                            .stream()
                            .map(policy -> {
                                final String policyName = policy.getName();
                                if (CiscoOsType.NX_OS == osType) {
                                    return new LabeledString(policyName, policyName + " (" + policy.getType().getDisplayName() + ")");
                                }
                                else {
                                    return new LabeledString(policyName);
                                }
                            })
                            .sorted((ls1, ls2) -> PRIMARY_COLLATOR.compare(ls1.toString(), ls2.toString())).collect(Collectors.toList());

            this.policyCombo = new JComboBox<>(policyNames.toArray(new LabeledString[policyNames.size()]));
            this.policyCombo.setRenderer(new LabeledListCellRenderer());
            this.policyCombo.setPreferredSize(new Dimension(320, 25));

            // The initial policy is found by comparing each entry's toString with
            // initialPolicyName. If nothing matches, including when the name is null, the first
            // entry is used.
            int index = policyNames.stream().map(LabeledString::toString).collect(Collectors.toList()).indexOf(this.initialPolicyName);
            if (index == -1) {
                index = 0;
            }

            // Refills deviceList each time a policy is chosen. Example: on a non-IOS source,
            // picking a QUEUING policy keeps only devices whose OS is a CiscoOS of type NX_OS,
            // while any other policy type lists every device. On an IOS source the list is left as
            // first built.
            this.policyCombo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {

                    if (PromptDialog.this.configModel.getDeviceCapabilities().getOsType() == CiscoOsType.IOS) {
                        return; // no device filtering for IOS
                    }

                    final DefaultListModel model = new DefaultListModel();
                    // getSelectedPolicyName reads the same toString value, and here that value is
                    // the key passed to getPolicy.
                    final String policy = PromptDialog.this.policyCombo.getSelectedItem().toString();
                    final PolicyMapType type = PromptDialog.this.configModel.getPolicy(policy).getType();
                    if (type == PolicyMapType.QUEUING) { // only NX routers support queuing

                        for (final DeviceInfo deviceInfo : PromptDialog.this.devices) {
                            final OS os = deviceInfo.getIosVersion();
                            if (os instanceof CiscoOS && ((CiscoOS) os).getOsType() == CiscoOsType.NX_OS) {
                                model.addElement(deviceInfo);
                            }
                        }
                    }
                    else {
                        for (final DeviceInfo deviceInfo : PromptDialog.this.devices) {
                            model.addElement(deviceInfo);
                        }
                    }

                    PromptDialog.this.deviceList.setModel(model);
                }
            });

            final JPanel policyPanel = new JPanel();
            policyPanel.setLayout(new BorderLayout());
            policyPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
            policyPanel.add(new JLabel("Select a policy:"), BorderLayout.NORTH);
            policyPanel.add(this.policyCombo, BorderLayout.CENTER);

            final JPanel devicePanel = new JPanel(new BorderLayout(2, 2));
            devicePanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));

            final MultilineLabel label = new MultilineLabel("Select the devices to which you want to save this policy:");
            devicePanel.add(label, BorderLayout.CENTER);
            devicePanel.add(this.openFilterDialog, BorderLayout.LINE_END);
            this.openFilterDialog.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Opens FilterDeviceDialog against deviceList, with this dialog as its owner.
                    FilterDeviceDialog.showDialog(PromptDialog.this, true, PromptDialog.this.deviceList, null, PromptDialog.this.services);
                }
            });

            // Starts with every device in collator order; the combo listener may replace the model
            // later.
            this.deviceList = new CheckBoxList(this.devices.toArray());
            // Any change in the checked set re-evaluates whether OK may be enabled.
            this.deviceList.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(final ListSelectionEvent e) {
                    PromptDialog.this.updateOkAction();
                }
            });
            // Shows each DeviceInfo as its system name and address; other values keep the default
            // rendering.
            this.deviceList.setCellRenderer(new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean selected, final boolean hasFocus) {
                    final Component c = super.getListCellRendererComponent(list, value, index, selected, hasFocus);
                    if (c instanceof JLabel && value instanceof DeviceInfo) {
                        final DeviceInfo device = (DeviceInfo) value;
                        final String text = device.getSystemNameAndAddress();
                        ((JLabel) c).setText(text);
                    }
                    return c;
                }
            });
            // Both press and release are forwarded because isPopupTrigger is true on press on some
            // platforms and on release on others.
            this.deviceList.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(final MouseEvent me) {
                    PromptDialog.this.showPopup(me);
                }

                @Override
                public void mouseReleased(final MouseEvent me) {
                    PromptDialog.this.showPopup(me);
                }
            });
            devicePanel.add(new JScrollPane(this.deviceList), BorderLayout.PAGE_END);

            final JPanel contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(policyPanel, BorderLayout.NORTH);
            contentPanel.add(devicePanel, BorderLayout.CENTER);
            // Selection is set last, after deviceList exists, because the combo listener writes to
            // deviceList's model.
            if (this.policyCombo.getItemCount() > 0) {
                this.policyCombo.setSelectedIndex(index);

            }
            return contentPanel;
        }

        @Override
        public ButtonPanel createButtonPanel() {
            final ButtonPanel panel = new ButtonPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

            // OK only hides and disposes; leaving cancelled false is what tells showDialog to go
            // on.
            panel.add(new JButton(this.okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    PromptDialog.this.setVisible(false);
                    PromptDialog.this.dispose();
                }
            })), ButtonPanel.AFFIRMATIVE_BUTTON);
            // Starts disabled; updateOkAction enables it once a device is checked.
            this.okAction.setEnabled(false);


            final Action cancelAction;
            panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    PromptDialog.this.cancelled = true;
                    PromptDialog.this.setVisible(false);
                    PromptDialog.this.dispose();
                }
            })), ButtonPanel.CANCEL_BUTTON);

            // Registers OK and Cancel as the dialog's default and default-cancel actions.
            this.setDefaultAction(this.okAction);
            this.setDefaultCancelAction(cancelAction);
            return panel;
        }

        /**
         * Builds the Select all / Select none menu once, on first use, and shows it at the
         * pointer.
         */
        private void showPopup(final MouseEvent me) {
            if (me.isPopupTrigger()) {
                if (this.popup == null) {
                    this.popup = new JPopupMenu();
                    this.popup.add(new AbstractAction("Select all") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            PromptDialog.this.deviceList.selectAll();
                        }
                    });
                    this.popup.add(new AbstractAction("Select none") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            PromptDialog.this.deviceList.selectNone();
                        }
                    });
                }
                this.popup.show(me.getComponent(), me.getX(), me.getY());
            }
        }

        /**
         * OK needs at least one checked device and haveCapabilityAccess; without that access it
         * stays disabled whatever is checked.
         */
        private void updateOkAction() {
            this.okAction.setEnabled(!this.deviceList.getCheckBoxListSelectionModel().isSelectionEmpty() && this.haveCapabilityAccess);
        }

        public String getSelectedPolicyName() {
            return this.policyCombo.getSelectedItem().toString();
        }

        /**
         * Returns the checked devices as an immutable list; each value is cast to DeviceInfo,
         * which is what the list is filled with.
         */
        public List<DeviceInfo> getSelectedDevices() {
            final ImmutableListBuilder<DeviceInfo> devices = new ImmutableListBuilder<>();
            for (final Object o : this.deviceList.getCheckBoxListSelectedValues()) {
                devices.add((DeviceInfo) o);
            }
            return devices.freeze();
        }

    }

    // Modal dialog with one row per target device showing its current Status; it also drives the
    // copy run. Opening the window starts the tasks, the title-bar close is ignored, and Close and
    // Export are enabled only after every task has counted down the latch.
    private static class ProgressDialog extends StandardDialog {

        private List<DeviceInfo> devices;
        private Action exportAction;
        private Action closeAction;
        private Action cancelAction;
        /**
         * Read by worker threads and set from the Cancel button on the event thread, hence atomic.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();

        /**
         * Look of plain status labels, taken from the UI defaults with fallbacks; HYPERLINK_FONT
         * is the same font underlined, used for labels that carry a message.
         */
        private static final Color LABEL_COLOR = UiResources.getColor("Label.foreground", Color.BLACK);
        private static final Font LABEL_FONT;
        private static final Color HYPERLINK_COLOR = Color.BLUE;
        private static final Font HYPERLINK_FONT;
        static {
            LABEL_FONT = UiResources.getFont("Label.font", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            final Map<AttributedCharacterIterator.Attribute, Object> hyperlinkAttributes = new HashMap<>();
            hyperlinkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            HYPERLINK_FONT = LABEL_FONT.deriveFont(hyperlinkAttributes);
        }

        /**
         * Maps each device to its status label, kept in device order so the CSV lists rows in the
         * order the dialog shows them.
         */
        private final Map<DeviceInfo, JLabel> statusLabelMap = new LinkedHashMap<>();
        /**
         * Latest status and collected message for each label; only setStatus writes it, on the
         * event thread, and the label click handler and the CSV export read it.
         */
        private final Map<JLabel, ImmutablePair<Status, String>> errorMap = new LinkedHashMap<>();

        private FileLocations fileLocations;
        private String policyName;

        /**
         * Validates before choosing a constructor; a parent that is neither a Frame nor a Dialog
         * gives a dialog with no owner.
         */
        private static ProgressDialog makeDialog(final Window parent, final String title, final List<DeviceInfo> devices,
                        final ConfigModelCache configModelCache, final ClientDeviceConfigManager clientDeviceConfigManager, final PolicyModel policyModel, final int maxConcurrent, final FileLocations fileLocations) {
            ValidationUtils.checkNull(devices);
            ValidationUtils.checkNull(configModelCache);
            ValidationUtils.checkNull(clientDeviceConfigManager);
            ValidationUtils.checkNull(policyModel);
            ValidationUtils.checkNull(fileLocations);
            if (parent instanceof Frame) {
                return new ProgressDialog((Frame) parent, title, devices, configModelCache, clientDeviceConfigManager, policyModel, maxConcurrent, fileLocations);
            }
            else {
                final Dialog dialog = (parent instanceof Dialog) ? (Dialog) parent : null;
                return new ProgressDialog(dialog, title, devices, configModelCache, clientDeviceConfigManager, policyModel, maxConcurrent, fileLocations);
            }
        }

        private ProgressDialog(final Frame parent, final String title, final List<DeviceInfo> devices, final ConfigModelCache configModelCache,
                        final ClientDeviceConfigManager clientDeviceConfigManager, final PolicyModel policyModel, final int maxConcurrent, final FileLocations fileLocations) {
            super(parent, true); // true for modal
            this.init(title, devices, configModelCache, clientDeviceConfigManager, policyModel, maxConcurrent, fileLocations);
        }

        private ProgressDialog(final Dialog parent, final String title, final List<DeviceInfo> devices, final ConfigModelCache configModelCache,
                        final ClientDeviceConfigManager clientDeviceConfigManager, final PolicyModel policyModel, final int maxConcurrent, final FileLocations fileLocations) {
            super(parent, true); // true for modal
            this.init(title, devices, configModelCache, clientDeviceConfigManager, policyModel, maxConcurrent, fileLocations);
        }

        /**
         * Sets up everything the run shares: a fixed executor of maxConcurrent threads, one
         * UpdateGenerator, the two apply-to-all flags, a one-permit semaphore and a latch that
         * counts one per device. The tasks start only once the window has opened.
         */
        private void init(final String title, final List<DeviceInfo> devices, final ConfigModelCache configModelCache,
                        final ClientDeviceConfigManager clientDeviceConfigManager, final PolicyModel policyModel, final int maxConcurrent, final FileLocations fileLocations) {
            ValidationUtils.checkNull(devices);
            ValidationUtils.checkNull(configModelCache);
            ValidationUtils.checkNull(clientDeviceConfigManager);
            ValidationUtils.checkNull(policyModel);
            ValidationUtils.checkNull(fileLocations);
            this.devices = CollectionUtils.toImmutableList(devices);
            this.setTitle(title);
            this.fileLocations = fileLocations;
            // The policy name is kept only for the suggested CSV file name.
            this.policyName = policyModel.getPolicyName();

            final ExecutorService copyPolicyExecutor = ThreadManagement.createFixedExecutorService(maxConcurrent, "Copy QoS Policy Executor");
            final UpdateGenerator updateGenerator = ConfigUtils.getUpdateGenerator();
            final AtomicBoolean ignoreAll = new AtomicBoolean();
            final AtomicBoolean overwriteAll = new AtomicBoolean();
            final Semaphore conflictResolutionPermit = new Semaphore(1);
            final CountDownLatch countDownLatch = new CountDownLatch(devices.size());

            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(final WindowEvent e) {
                    super.windowOpened(e);

                    // Submitting and waiting run on a separate thread so the event thread stays
                    // free to show statuses and conflict prompts while the tasks run.
                    ThreadManagement.performInThread(() -> {
                        for (final DeviceInfo device : devices) {
                            copyPolicyExecutor.execute(new CopyPolicyToDeviceTask("Copy QoS Policy to Device Conflict", configModelCache,
                                     clientDeviceConfigManager, updateGenerator, policyModel, device, devices, ProgressDialog.this, ignoreAll,
                                     overwriteAll, conflictResolutionPermit, countDownLatch));
                        }

                        try {
                            // Waits until every task has counted down; the finally then hands the
                            // button changes to the event thread.
                            ThreadUtils.awaitUninterruptibly(countDownLatch);
                        }
                        finally {
                            // Close on, Cancel off, Export on, once the run is over.
                            SwingUtilities.invokeLater(() -> {
                                ProgressDialog.this.setCloseEnabled(true);
                                ProgressDialog.this.setCancelEnabled(false);
                                ProgressDialog.this.setExportEnabled(true);
                            });
                        }
                    });
                }

                @Override
                public void windowClosed(final WindowEvent e) {
                    super.windowClosed(e);
                    // shutdown lets queued and running tasks finish; it does not interrupt them.
                    copyPolicyExecutor.shutdown();
                }

            });
        }

        /**
         * Swallowing WINDOW_CLOSING means the dialog can only be closed with Close, which stays
         * disabled until every task has finished.
         */
        @Override
        protected void processWindowEvent(final WindowEvent e) {
            // In order to prevent this dialog from being closed by the X (close) button
            // in the title bar, do not process this event if it's for closing the window
            if (e.getID() != WindowEvent.WINDOW_CLOSING) {
                super.processWindowEvent(e);
            }
        }

        @Override
        public JComponent createBannerPanel() {
            return null;
        }

        @Override
        public JComponent createContentPanel() {
            // Two columns, device name and status label, with an unrelated gap after the caption
            // row.
            final JPanel panel = new JPanel(new MigLayout("wrap 2", "", "[]unrel[]rel[]"));

            final JLabel caption = new JLabel("Saving to devices...");
            caption.setFont(caption.getFont().deriveFont(Font.BOLD));
            panel.add(caption, "wrap");

            // Allocate a temporary label for all statuses so that we can calculate the max size
            final JLabel temp = new JLabel();
            // Measures every Status text and icon on a scratch label and keeps the largest width
            // and the largest height, so the status column has a fixed size and rows don't shift
            // as statuses change. Example: if the widest label is 170 by 16 and the tallest is 150
            // by 18, the result is 170 by 18.
            final Dimension statusLabelSize = new Dimension(0, 0);
            for (final Status status : Status.values()) {
                temp.setText(status.getDisplayName());
                temp.setIcon(status.getIcon());
                final Dimension size = temp.getPreferredSize();
                if (statusLabelSize.width < size.width) {
                    statusLabelSize.width = size.width;
                }
                if (statusLabelSize.height < size.height) {
                    statusLabelSize.height = size.height;
                }
            }

            // Get constraints for status labels
            final String statusLabelConstraints = String.format("width %s!, height %s!, gapright indent!, wrap", statusLabelSize.width, statusLabelSize.height);

            // Each row starts as PENDING; setStatus later finds its label through statusLabelMap.
            for (final DeviceInfo device : devices) {
                final String nameText = device.getSystemNameAndAddress();
                final JLabel nameLabel = new JLabel(nameText);
                final Status status = Status.PENDING;
                final JLabel statusLabel = new JLabel(status.getDisplayName(), status.getIcon(), JLabel.LEFT);
                statusLabelMap.put(device, statusLabel);
                panel.add(nameLabel, "gapleft indent!");
                panel.add(statusLabel, statusLabelConstraints);
                // Clicking a status label shows its stored message in an error dialog titled with
                // the status name; a label with no errorMap entry does nothing.
                statusLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        final ImmutablePair<Status, String> error = errorMap.get(statusLabel);
                        if (error != null) {
                            final String title = error.getFirst().getDisplayName();
                            final String message = error.getSecond();
                            JOptionPane.showMessageDialog(rootPane, message, title, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }

            // Wrapped in a scroll pane so the 600-pixel height cap in showDialog still leaves
            // every row reachable.
            return new JScrollPane(panel);
        }

        @Override
        public ButtonPanel createButtonPanel() {
            final ButtonPanel panel = new ButtonPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

            final Component parent = this;
            // Export asks for a file and writes the current table; it stays disabled until the run
            // ends.
            panel.add(new JButton(this.exportAction = new ActionBean().setName("Export CSV").setActionListener(actionEvent -> {
                final File csvFile = promptForCsvFile(parent, fileLocations, policyName);
                if (csvFile != null) {
                    exportCsvFile(csvFile, statusLabelMap, errorMap);
                }
            })));
            this.exportAction.setEnabled(false);

            // Cancel only raises the shared flag. Queued tasks, and tasks not yet past their
            // second check, are skipped, while device updates already under way go on. Cancel also
            // serves as the default cancel action.
            panel.add(new JButton(this.cancelAction = new ActionBean().setName("Cancel").setActionListener(actionEvent -> {
                cancelled.set(true);
                cancelAction.setEnabled(false);
            })));
            this.setDefaultCancelAction(cancelAction);

            // Close is enabled by the latch-waiting thread once all tasks are done.
            panel.add(new JButton(this.closeAction = new ActionBean().setName("Close").setActionListener(actionEvent -> {
                setVisible(false);
                dispose();
            })));
            this.closeAction.setEnabled(false);
            return panel;
        }

        /**
         * Runs on the event thread via updateProgress, and a device without a row is ignored. A
         * non-null message turns the label into a link, uses the message as its tooltip, and adds
         * it on a new line after any stored message; a null message keeps the earlier one.
         * Example: SAVING with "conflict A" stores (SAVING, "conflict A"), and a later SUCCEEDED
         * with null stores (SUCCEEDED, "conflict A"), so the label stays a link.
         */
        public void setStatus(final DeviceInfo device, final Status status, final String message) {
            if (device == null) {
                throw new IllegalArgumentException("device is null");
            }
            if (status == null) {
                throw new IllegalArgumentException("status is null");
            }

            final JLabel label = statusLabelMap.get(device);
            if (label != null) {
                label.setText(status.getDisplayName());
                label.setIcon(status.getIcon());
                final ImmutablePair<Status, String> existingStatusMessage = errorMap.get(label);
                if (message != null) {
                    label.setFocusable(true);
                    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    label.setForeground(HYPERLINK_COLOR);
                    label.setFont(HYPERLINK_FONT);
                    label.setToolTipText(message);
                    final String newMessage;
                    if ((existingStatusMessage != null) && (existingStatusMessage.getSecond() != null)) {
                        newMessage = existingStatusMessage.getSecond() + "\n" + message;
                    }
                    else {
                        newMessage = message;
                    }
                    errorMap.put(label, ImmutablePair.makePair(status, newMessage));
                }
                else if (existingStatusMessage == null) {
                    label.setFocusable(false);
                    label.setCursor(null);
                    label.setForeground(LABEL_COLOR);
                    label.setFont(LABEL_FONT);
                    label.setToolTipText(null);
                    errorMap.put(label, new ImmutablePair<>(status, null));
                }
                else {
                    // An earlier message is kept and only the status changes, so the link look
                    // stays.
                    errorMap.put(label, new ImmutablePair<>(status, existingStatusMessage.getSecond()));
                }
            }
        }

        public void setCloseEnabled(final boolean enabled) {
            this.closeAction.setEnabled(enabled);
        }

        public void setCancelEnabled(final boolean enabled) {
            this.cancelAction.setEnabled(enabled);
        }

        public void setExportEnabled(final boolean enabled) {
            this.exportAction.setEnabled(enabled);
        }

        /**
         * Asks for a save location, starting in the app data directory and suggesting a
         * timestamped name built from the policy name. Returns null if the chooser is dismissed.
         */
        private static File promptForCsvFile(final Component parent, final FileLocations fileLocations, final String policyName) {

            ValidationUtils.checkNull(fileLocations);
            final JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(fileLocations.getAppDataDir());

            final GenericFileFilter filter = new GenericFileFilter();
            filter.setExtension("csv");
            filter.setDescription("*.csv");
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);

            // The policy name goes through FileUtils.makeSafeFilename before it is placed between
            // the fixed "_CopyPolicyToDevices_" part and the .csv extension.
            final String suggestedFileName = StringUtils.getDateTimeStringForFileName(System.currentTimeMillis()) + "_CopyPolicyToDevices_" 
                + FileUtils.makeSafeFilename(policyName) + ".csv";

            chooser.setSelectedFile(new File(fileLocations.getAppDataDir(), suggestedFileName));

            boolean chooseAgain;
            File csvFile;
            do {
                chooseAgain = false;
                final int result = chooser.showSaveDialog(parent);
                if (result == JFileChooser.APPROVE_OPTION) {
                    csvFile = chooser.getSelectedFile(); // Get the filename
                    final String filePathString = csvFile.getAbsolutePath(); // Get the path to the filename
                    // A missing extension is appended. Example: choosing data/report gives
                    // data/report.csv.
                    if (!filePathString.endsWith(".csv")) {
                        csvFile = new File(filePathString + ".csv");
                    }
                    // An existing file needs confirmation; answering No reopens the chooser, and
                    // any other answer keeps the chosen file.
                    if (csvFile.exists()) {
                        final int overwrite = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(csvFile.getName());
                        if (overwrite == JOptionPane.NO_OPTION) { // Don't overwrite; let them choose another file
                            chooseAgain = true;
                        }
                    }
                }
                else {
                    csvFile = null;
                }
            } while (chooseAgain);

            return csvFile;
        }

        /**
         * Writes a header row and then one row per device in statusLabelMap order, taking the
         * status and detail from errorMap. Any exception is logged and reported in a message box,
         * and try-with-resources closes the writers in reverse order.
         */
        private static void exportCsvFile(final File csvFile, final Map<DeviceInfo, JLabel> statusLabelMap, final Map<JLabel, ImmutablePair<Status, String>> errorMap) {
            ValidationUtils.checkNull(csvFile);
            ValidationUtils.checkNull(statusLabelMap);
            ValidationUtils.checkNull(errorMap);

            try (FileWriter outputWriter = new FileWriter(csvFile);
                            BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
                            CsvWriter csvWriter = new CsvWriter(bufferedWriter)) {
                csvWriter.writeField("Device Name");
                csvWriter.writeField("IP Address");
                csvWriter.writeField("Status");
                csvWriter.writeField("Detail");
                csvWriter.endRecord();

                for (final Map.Entry<DeviceInfo, JLabel> deviceEntry : statusLabelMap.entrySet()) {
                    final DeviceInfo deviceInfo = deviceEntry.getKey();
                    final JLabel label = deviceEntry.getValue();
                    final ImmutablePair<Status, String> deviceStatus = errorMap.get(label);
                    csvWriter.writeField(deviceInfo.getSystemName());
                    csvWriter.writeField(deviceInfo.getAddress().format());
                    csvWriter.writeField(deviceStatus.getFirst().getDisplayName());
                    // Each bare LF becomes CRLF while existing CRLF pairs are left alone: "a\nb"
                    // becomes "a\r\nb", and "a\r\nb" stays as it is. A null or empty detail is
                    // written as an empty field.
                    final String details = !StringUtils.isNullOrEmptyString(deviceStatus.getSecond()) ? deviceStatus.getSecond().replaceAll("(?<!\r)\n", LINE_BREAK) : "";
                    csvWriter.writeField(details);
                    csvWriter.endRecord();
                }
            }
            catch (final Exception e) {
                LOGGER.warn("Exception occurred while exporting CSV file: " + csvFile.getAbsolutePath(), e);
                JOptionPane.showMessageDialog(null, "Unable to export CSV file: " + csvFile.getAbsolutePath(), "Export CSV",
                                JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    // Per-device states shown by ProgressDialog, each with a display name and an icon; the four
    // failure kinds share one failure icon and differ only in their text.
    private enum Status {

            /**
             * PENDING has empty text and a 16 by 16 RectIcon, so a waiting row still takes up room
             * in the status column.
             */
            PENDING("", new RectIcon(16, 16)),
            SAVING("Saving", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_in_progress.gif")),
            SUCCEEDED("Succeeded", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png")),
            COMMUNICATION_FAILED("Communication failed", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png")),
            GENERATION_FAILED("Incompatible settings", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png")),
            COMMAND_FAILED("Executing command failed", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png")),
            UNKNOWN_FAILURE("Unknown failure", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png")),
            SKIPPED("Skipped", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_skipped.png"));

        private final String displayName;
        private final Icon icon;

        /**
         * Rejects a null name or icon, so a failed icon lookup shows up as an error when the enum
         * is first initialized.
         */
        Status(final String displayName, final Icon icon) {
            if (displayName == null) {
                throw new IllegalArgumentException("displayName is null");
            }
            if (icon == null) {
                throw new IllegalArgumentException("icon is null");
            }
            this.displayName = displayName;
            this.icon = icon;
        }

        public Icon getIcon() {
            return this.icon;
        }

        public String getDisplayName() {
            return this.displayName;
        }

    }

}
