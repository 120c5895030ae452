/*
 * Shows ACL statistics for one device in a resizable modal dialog. showDialog first fetches the
 * statistics behind a progress window, then builds the dialog with a Dialog or Frame owner,
 * restores saved window preferences, applies a minimum size and shows it. The content is a
 * ShowAclPanel created in the constructor from those statistics and handed over through
 * createContentPanel, and the button panel holds a single Close button. Both Close and the
 * window's close box go through performCloseWindow, which saves the window preferences before
 * disposing.
 */
package com.melritix.lanet.client.ui.acl;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.routing.forwardingtable.ShowAclPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.acl.AclStatistics;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

/*
 *
 * Dialog used to show ACL Statistics
 *
 */
public class ViewAclStatisticsDlg extends StandardDialog {

    private static final String FRAME_TITLE = "View ACL Statistics";
    /**
     * Minimum size of the area inside the window borders; showDialog adds the insets to it.
     */
    private static final Dimension MIN_SIZE = new Dimension(600, 350);

    private ShowAclPanel showAclPanel;
    private final ClientServices services;
    /**
     * Set by both constructors and needed again at close time to save the window state.
     */
    private final ClientPreferences preferences;

    /**
     * The two constructors differ only in owner type, because the superclass takes either a Frame
     * or a Dialog owner; the title is computed in the super call, before the instance exists,
     * which is why generateFrameTitle is static.
     */
    private ViewAclStatisticsDlg(Frame parent, boolean modal, DeviceSerial deviceSerial,
            Map<String, AclStatistics> initialStatistics, ClientServices services) {
        super(parent, generateFrameTitle(deviceSerial, services), modal);
        this.services = services;
        this.preferences = services.getClientPreferences();

        this.showAclPanel = new ShowAclPanel(deviceSerial, initialStatistics, services);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                performCloseWindow();
            }
        });
    }

    private ViewAclStatisticsDlg(Dialog parent, boolean modal, DeviceSerial deviceSerial,
            Map<String, AclStatistics> initialStatistics, ClientServices services) {
        super(parent, generateFrameTitle(deviceSerial, services), modal);
        this.services = services;
        this.preferences = services.getClientPreferences();

        this.showAclPanel = new ShowAclPanel(deviceSerial, initialStatistics, services);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                performCloseWindow();
            }
        });
    }

    /**
     * Throws IllegalArgumentException for a null serial. If the fetch raises
     * ConnectionUnavailableException, it returns without showing anything; other exceptions from
     * the fetch reach the caller. Because the dialog is modal, the final setVisible blocks until
     * it is closed.
     */
    public static void showDialog(Window parent, final DeviceSerial deviceSerial, final ClientServices services)
            throws Exception {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        try {
            // Runs the statistics retriever from ShowAclPanel behind a progress window owned by
            // parent; the dialog is built only after it returns.
            Map<String, AclStatistics> initialStatistics = UiUtils.runWithProgressWindow(
                    new AbandoningCancellable<>(ShowAclPanel.makeCallableAclStatisticsRetriever(services, deviceSerial)),
                    parent,
                    "Loading ACL Statistics...");

            final ViewAclStatisticsDlg dialog;
            // Any parent that is not a Dialog is cast to Frame, so parent must be a Dialog, a
            // Frame or null.
            if (parent instanceof Dialog) {
                dialog = new ViewAclStatisticsDlg((Dialog) parent, true, deviceSerial, initialStatistics, services);
            } else {
                dialog = new ViewAclStatisticsDlg((Frame) parent, true, deviceSerial, initialStatistics, services);
            }

            ClientPreferences preferences = services.getClientPreferences();
            ClientPreferencesUtils.loadWindowPreferences(preferences, dialog);
            // pack() sizes the window to its preferred size, so copying the current size, as left
            // by loadWindowPreferences, into the preferred size makes pack keep it.
            dialog.setPreferredSize(new Dimension(dialog.getWidth(), dialog.getHeight()));

            Insets insets = dialog.getInsets();
            // The insets are added so the inner area is at least 600 by 350; for example, insets
            // of 8 left, 8 right, 30 top and 8 bottom give a minimum of 616 by 388.
            dialog.setMinimumSize(new Dimension(insets.left + insets.right + MIN_SIZE.width,
                    insets.top + insets.bottom + MIN_SIZE.height));
            dialog.setResizable(true);
            dialog.pack();
            dialog.setVisible(true);
        } catch (ConnectionUnavailableException e) {
            // A missing connection ends the call silently, without an error message.
            return;
        }

    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.jidesoft.dialog.StandardDialog#createBannerPanel()
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.jidesoft.dialog.StandardDialog#createButtonPanel()
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The Close button takes the same path as the window's close box.
        panel.add(new JButton(new ActionBean().setName("Close").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performCloseWindow();
            }
        })));
        return panel;
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.jidesoft.dialog.StandardDialog#createContentPanel()
     */
    @Override
    public JComponent createContentPanel() {
        return showAclPanel;
    }

    private static String generateFrameTitle(DeviceSerial deviceSerial, ClientServices services) {
        DeviceInfo deviceInfo;
        // Appends the device's system name and address only when the serial is non-null and the
        // config manager returns device info for it; otherwise the plain title is used.
        if ((deviceSerial != null) && (deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial)) != null) {
            return FRAME_TITLE + " - " + deviceInfo.getSystemNameAndAddress();
        }
        return FRAME_TITLE;
    }

    private void performCloseWindow() {
        // Preferences are saved while the window still has its size and position, before it is
        // hidden and disposed.
        ClientPreferencesUtils.saveWindowPreference(preferences, this);
        this.setVisible(false);
        this.dispose();
    }
}
