/*
 * Shows a modal dialog listing the devices that lose configuration when the given IP SLA system
 * tests are removed, then drives the removal in two background tasks. After construction, a
 * deferred preparation task reloads device configurations and builds the removal commands. Its
 * result goes into deviceConfigureStatusMap, which enables the action buttons. OK runs the removal
 * task on that map and then deletes each test from the system test manager. Both tasks report each
 * device to valueUpdated, which recolours that device's status icon.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.TestDoesNotExistException;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The dialog registers itself as the per-device listener on both tasks, so it must exist before
 * either task starts.
 */
public class IpSlaSystemTestRemoveStatusDialog extends JDialog implements ValueUpdateListener<Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus>>
{
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Stays null until the preparation task returns. After that it holds, for each device, the
     * configure object and its removal status, which Preview CLI, View Errors and OK all read. It
     * is volatile because it is replaced by task results that may come from other threads.
     */
    private volatile Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> deviceConfigureStatusMap;

    private final JTextArea textArea = new JTextArea();
    private final JPanel deviceListPanel = new JPanel(new GridBagLayout());
    private final JScrollPane scrollPane = new JScrollPane();

    private final JButton viewErrorsButton = new JButton("View Errors");
    private final JButton previewCliButton = new JButton("Preview CLI");
    private final JButton saveToDeviceButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Filled once by initDeviceList. valueUpdated uses it to find the label to recolour for a
     * device serial, and OK sets every label in it to an hourglass.
     */
    private Map<DeviceSerial, JLabel> deviceStatusIconMap;

    private List<IpSlaSystemTest> systemTests;
    private ClientServices services;

    public IpSlaSystemTestRemoveStatusDialog(Frame parent, List<IpSlaSystemTest> systemTests,
                                             ClientServices services) {
        super(parent, true);
        init(systemTests, services);
    }

    public IpSlaSystemTestRemoveStatusDialog(Dialog parent, List<IpSlaSystemTest> systemTests,
                                             ClientServices services) {
        super(parent, true);
        init(systemTests, services);
    }

    public IpSlaSystemTestRemoveStatusDialog(Window parent, List<IpSlaSystemTest> systemTests,
                                             ClientServices services) {
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        init(systemTests, services);
    }

    /**
     * Shared by all three constructors, which differ only in owner type and modality. It validates
     * its arguments before any widget is built, so null tests or services fail fast.
     */
    private void init(List<IpSlaSystemTest> systemTests, ClientServices services) {
        ValidationUtils.checkNull(systemTests);
        ValidationUtils.checkNull(services);

        this.systemTests = systemTests;
        this.services = services;

        // Singular only when exactly one test is given: one test gives "Remove IP SLA System
        // Test", while zero or two give "...Tests".
        setTitle("Remove IP SLA System Test" + (systemTests.size() == 1 ? "" : "s"));
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        textArea.setOpaque(false);
        textArea.setFont(deviceListPanel.getFont());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setRows(1);
        textArea.setText("IP SLA tests will be removed from the following devices. Do you want to continue?");

        scrollPane.setViewportView(deviceListPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        deviceListPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel buttonPanel = getButtonPanel();

        // The device rows are built before pack so the scroll pane's preferred size includes them.
        initDeviceList();

        // Enter activates Cancel rather than OK, so pressing Enter cannot start a removal by
        // accident.
        getRootPane().setDefaultButton(cancelButton);

        GridBagConstraints textAreaConstraints = new GridBagConstraints(0, 0, 2, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0);
        add(textArea, textAreaConstraints);

        GridBagConstraints scrollPaneConstraints = new GridBagConstraints(0, 1, 2, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0);
        add(scrollPane, scrollPaneConstraints);

        GridBagConstraints buttonPanelConstraints = new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 8, 8, 8), 0, 0);
        add(buttonPanel, buttonPanelConstraints);


        // With no map yet, View Errors, Preview CLI and OK start disabled, leaving only Cancel
        // until preparation succeeds.
        setDeviceConfigStatusMap(null);

        pack();
        // These are pinned after pack so the OK button and button row keep their packed size when
        // the dialog is resized.
        saveToDeviceButton.setMinimumSize(saveToDeviceButton.getPreferredSize());
        buttonPanel.setMinimumSize(buttonPanel.getPreferredSize());
        buttonPanel.validate();
        // The width cannot go below the packed width, but the height keeps the default minimum, so
        // the screen-height clamp below can still shrink it.
        setMinimumSize(new Dimension(getPreferredSize().width, getMinimumSize().height));
        validate();

        // Shrink the dialog if it is taller than the usable screen area
        GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle rect = graphicsEnv.getMaximumWindowBounds();
        // For example, a packed height of 1200 on a screen whose usable height is 1040 becomes
        // 1040; the scroll pane takes up the loss.
        if (getHeight() > rect.height) {
            setSize(new Dimension(getWidth(), rect.height));
        }

        // Posted to a later event-dispatch cycle so the constructor finishes, and the caller can
        // show the dialog, before the preparation task starts.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                List<IpSlaSystemTest> systemTests = IpSlaSystemTestRemoveStatusDialog.this.systemTests;
                IpSlaSystemTestRemovePrepTask prepTask = new IpSlaSystemTestRemovePrepTask(IpSlaSystemTestRemoveStatusDialog.this.services, systemTests);
                // Added before the task runs so device icons change as each device is prepared,
                // not only at the end.
                prepTask.addDeviceConfiguredListener(IpSlaSystemTestRemoveStatusDialog.this);
                try {
                    Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> result = UiUtils.runWithProgressWindow(prepTask, UiUtils.getParentWindow(IpSlaSystemTestRemoveStatusDialog.this), "Reloading Device Configurations and Generating Commands...");
                    // A cancelled preparation closes the dialog. Otherwise the result enables the
                    // buttons.
                    if (prepTask.isCanceled()) {
                        dispose();
                    } else {
                        setDeviceConfigStatusMap(result);
                    }
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                    SdfUiUtils.showMessage(IpSlaSystemTestRemoveStatusDialog.this, "IP SLA System Test Configuration Error", IpSlaSystemTestUiUtils.getExceptionRootCauseMessage(ex), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    private void showErrorDialog() {
        // Builds the error HTML from whatever map is current, so after OK it shows removal errors
        // rather than preparation errors.
        IpSlaSystemTestUiUtils.showModalHtmlTextDialog(SdfUiUtils.getParentWindow(getOwner()), "View Errors", IpSlaSystemTestUiUtils.getErrorsHtmlString(services, deviceConfigureStatusMap, null));
    }

    private JPanel getButtonPanel() {
        //=============================================================
        // View Errors button
        //=============================================================
        viewErrorsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showErrorDialog();
            }
        });

        //=============================================================
        // Preview CLI button
        //=============================================================
        previewCliButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IpSlaSystemTestUiUtils.showModalHtmlTextDialog(SdfUiUtils.getParentWindow(getOwner()),
                        "Preview CLI",
                        IpSlaSystemTestUiUtils.getPreviewCliHtmlString(services, deviceConfigureStatusMap, null));
            }
        });

        //=============================================================
        // Save to Device button
        //=============================================================
        saveToDeviceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every device first shows an hourglass, and valueUpdated replaces each one as its
                // device reports.
                for (JLabel deviceLabel : deviceStatusIconMap.values()) {
                    deviceLabel.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"));
                }

                // Consumes the map from preparation. OK is enabled only once that map is non-null.
                IpSlaSystemTestRemoveConfigTask configureTask = new IpSlaSystemTestRemoveConfigTask(services, deviceConfigureStatusMap);
                configureTask.addDeviceConfiguredListener(IpSlaSystemTestRemoveStatusDialog.this);
                try {
                    Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> result = UiUtils.runWithProgressWindow(configureTask, IpSlaSystemTestRemoveStatusDialog.this, "Removing IP SLA system test" + (systemTests.size() == 1 ? " from the devices..." : "s from the devices..."));
                    // Stored even when cancelled, so the map reflects whatever the task returned.
                    setDeviceConfigStatusMap(result);
                    if (!configureTask.isCanceled()) {
                        boolean hasErrors = IpSlaSystemTestUiUtils.hasErrors(result);
                        viewErrorsButton.setEnabled(hasErrors);
                        // After a completed run, OK and Preview CLI are disabled so the same
                        // removal cannot be sent twice.
                        saveToDeviceButton.setEnabled(false);
                        previewCliButton.setEnabled(false);

                        IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();
                        // Each test is removed from the manager after the device step finishes,
                        // even when some devices reported errors. Each removal is caught on its
                        // own, so one missing test shows a message and the rest are still removed.
                        for (IpSlaSystemTest systemTest : systemTests) {
                            try {
                                manager.removeTest(systemTest);
                            } catch (TestDoesNotExistException tdnee) {
                                LOGGER.error("", tdnee);
                                SdfUiUtils.showMessage(IpSlaSystemTestRemoveStatusDialog.this,
                                        "IP SLA System Test Configuration Error",
                                        "The IP SLA system test could not be removed because it had already been removed.",
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }

                        // With errors, the dialog is hidden before the error window opens. The
                        // finally block then disposes it.
                        if (hasErrors) {
                            setVisible(false);
                            showErrorDialog();
                        }
                    } else {
                        SdfUiUtils.showMessage(IpSlaSystemTestRemoveStatusDialog.this,
                                "Warning",
                                "The removal of the IP SLA system test was canceled. The IP SLA system test might have been only partially removed. Re-run the wizard to re-configure the test.",
                                JOptionPane.WARNING_MESSAGE);
                    }

                } catch (Exception ex) {
                    LOGGER.error("", ex);
                    SdfUiUtils.showMessage(IpSlaSystemTestRemoveStatusDialog.this, "IP SLA System Test Configuration Error", IpSlaSystemTestUiUtils.getExceptionRootCauseMessage(ex), JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The dialog always closes after OK, whether removal succeeded, was cancelled
                    // or threw.
                    dispose();
                }
            }
        });

        //=============================================================
        // Cancel button
        //=============================================================
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closing here skips the removal entirely. No device or manager change happens
                // unless OK was pressed.
                dispose();
            }
        });

        //=============================================================
        // Button panel setup
        //=============================================================
        JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 4, 0));
        buttonPanel.add(viewErrorsButton);
        buttonPanel.add(previewCliButton);
        buttonPanel.add(saveToDeviceButton);
        buttonPanel.add(cancelButton);

        return buttonPanel;
    }

    private void initDeviceList() {
        // Returns the serial-to-label map that links task callbacks to the rows shown in the list.
        deviceStatusIconMap = IpSlaSystemTestUiUtils.populateDeviceStatusIconPanel(deviceListPanel, systemTests, services);
    }


    /**
     * Null disables all three action buttons. A non-null map enables OK and Preview CLI, and
     * enables View Errors only if some device has errors; the scan stops at the first one found.
     */
    private void setDeviceConfigStatusMap(Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus>> deviceConfigStatusMap) {
        deviceConfigureStatusMap = deviceConfigStatusMap;
        if (deviceConfigureStatusMap != null) {
            boolean hasErrors = false;
            for (Pair<IpSlaConfigure, IpSlaDeviceConfigRemovalStatus> pair : deviceConfigureStatusMap.values()) {
                if (IpSlaSystemTestUiUtils.hasErrors(pair)) {
                    hasErrors = true;
                    break;
                }
            }
            viewErrorsButton.setEnabled(hasErrors);
            saveToDeviceButton.setEnabled(true);
            previewCliButton.setEnabled(true);
        } else {
            viewErrorsButton.setEnabled(false);
            saveToDeviceButton.setEnabled(false);
            previewCliButton.setEnabled(false);
        }
    }

    @Override
    public void valueUpdated(Pair<DeviceSerial, IpSlaDeviceConfigRemovalStatus> updatedValue)
    {
        ValidationUtils.checkNull(updatedValue);

        final JLabel deviceLabel = deviceStatusIconMap.get(updatedValue.getFirst());
        if (deviceLabel != null) {
            final Icon icon;
            // A null status gives blue. A status with no device error and empty validation and
            // configuration error lists gives green. Anything else gives red.
            if (updatedValue.getSecond() == null) {
                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
            } else if ((updatedValue.getSecond().getDeviceError() == null) &&
                    (updatedValue.getSecond().getValidationErrors().isEmpty()) &&
                    (updatedValue.getSecond().getConfigurationErrors().isEmpty())) {
                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
            } else {
                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
            }

            // The label and icon are final so the runnable can capture them for a deferred run.
            Runnable runnable = new Runnable() {
                public void run() {
                    deviceLabel.setIcon(icon);
                    deviceListPanel.validate();
                }
            };

            // On the event-dispatch thread the icon changes at once. From a worker thread it is
            // queued with invokeLater.
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        } else
            LOGGER.debug("Icon label for device {} not found", () -> updatedValue.getFirst().getSerialString());
    }
}
