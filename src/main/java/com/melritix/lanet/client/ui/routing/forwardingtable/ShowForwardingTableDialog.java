/*
 * Swing dialog that shows the forwarding tables of several devices, one tab per device, and keeps
 * at most one copy of itself in a static field. showDialog builds that copy on first use, restores
 * its saved size and position, and adds or selects a tab for each requested device. Tabs are found
 * by comparing their titles with each device's system name. Each tab is filled asynchronously from
 * the forwarding table manager and reloaded when that manager reports a change or the route filter
 * changes. A tab is removed when the monitor model reports its router gone. Closing the window, or
 * removing the last tab, clears the static field, saves the window preferences, unregisters the
 * three listeners and disposes the dialog.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeEvent;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog showing the forwarding tables of one or more devices, one tab per device.
 */
public class ShowForwardingTableDialog extends StandardDialog implements ChangeListener,
        ForwardingTableEventListener, RouteFilterChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();


    private static final String FRAME_TITLE = "Show Routing Table";

    /**
     * The one live dialog. showDialog sets it and performCloseWindow clears it, so the first
     * showDialog after a close builds a new dialog.
     */
    private static ShowForwardingTableDialog instance = null;

    /**
     * Minimum size of the area inside the window borders; showDialog adds the window insets to it.
     */
    private static final Dimension MIN_SIZE = new Dimension(880, 400);

    /**
     * Assigned only in createContentPanel; every tab lookup and refresh reads it.
     */
    private JideTabbedPane tabbedPane;
    private JButton closeButton;

    /**
     * Kept as a field so performCloseWindow can remove the same object it registered.
     */
    private final MonitorListener monitorListener = new MonitorListener();

    private final ClientServices services;
    private final ClientPreferences preferences;


    /**
     * Constructor for a Frame owner. It registers this dialog with the forwarding table manager,
     * the route filter manager and the monitor model, and only performCloseWindow undoes those
     * registrations. The title is computed inside the super call, before any field is set, which
     * is why generateFrameTitle is static and takes services as an argument.
     */
    private ShowForwardingTableDialog(final Frame parent, final boolean modal, final DeviceSerial deviceSerial, final ClientServices services) {
        super(parent, generateFrameTitle(services, deviceSerial), modal);

        this.services = services;
        this.preferences = services.getClientPreferences();
        this.services.getForwardingTableManager().addForwardingTableListener(this);
        this.services.getRouteFilterSettingsManager().addRouteFilterChangeListener(this);

        // The Close button and the window-closing event both go through performCloseWindow, so
        // both save preferences and unregister listeners.
        this.closeButton = new JButton(new ActionBean()
                .setName("Close")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        performCloseWindow();
                    }
                }));

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                performCloseWindow();
            }
        });

        // Add monitor listener
        services.getHierarchyMonitorModel().addMonitorModelListener(monitorListener);
    }

    /**
     * Same body as the Frame constructor but for a Dialog owner; a change to either constructor
     * must be copied to the other.
     */
    private ShowForwardingTableDialog(final Dialog parent, final boolean modal, final DeviceSerial deviceSerial, final ClientServices services) {
        super(parent, generateFrameTitle(services, deviceSerial), modal);

        this.services = services;
        this.preferences = services.getClientPreferences();
        this.services.getForwardingTableManager().addForwardingTableListener(this);
        this.services.getRouteFilterSettingsManager().addRouteFilterChangeListener(this);

        this.closeButton = new JButton(new ActionBean()
                .setName("Close")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        performCloseWindow();
                    }
                }));

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                performCloseWindow();
            }
        });

        // Add monitor listener
        services.getHierarchyMonitorModel().addMonitorModelListener(monitorListener);
    }


    /**
     * False both before the first showDialog and after a close, because performCloseWindow nulls
     * the field.
     */
    public static boolean isDialogVisible() {
        return ((instance != null) && instance.isVisible());
    }

    /**
     * Returns null before the first showDialog and after any close.
     */
    public static ShowForwardingTableDialog getInstance() {
        return instance;
    }

    /**
     * Rejects a null serial. Any parent that is not a Dialog is cast to Frame, so the parent must
     * be a Dialog, a Frame or null. The dialog is always non-modal. Later calls reuse the existing
     * dialog and only add or select a tab.
     */
    public static void showDialog(Window parent, final DeviceSerial deviceSerial, final ClientServices services) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        if (instance == null) {
            if (parent instanceof Dialog) {
                instance = new ShowForwardingTableDialog((Dialog) parent, false, deviceSerial, services);
            } else {
                instance = new ShowForwardingTableDialog((Frame) parent, false, deviceSerial, services);
            }

            final ClientPreferences preferences = services.getClientPreferences();

            // Saved preferences are loaded first so that the size copied below is the restored
            // one.
            ClientPreferencesUtils.loadWindowPreferences(preferences, instance);

            // Copying the current size into the preferred size makes pack() keep the restored size
            // instead of shrinking to the content.
            instance.setPreferredSize(new Dimension(instance.getWidth(), instance.getHeight()));
            final Insets insets = instance.getInsets();
            // Example: with insets of 30 at the top and 8 on each other side, the minimum becomes
            // 880+16 by 400+38, which is 896 by 438.
            instance.setMinimumSize(new Dimension(insets.left + insets.right + MIN_SIZE.width, insets.top
                    + insets.bottom + MIN_SIZE.height));
            instance.setResizable(true);
            instance.pack();
        }
        instance.addRouter(deviceSerial);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The Close button is the only button in the panel.
        panel.add(closeButton, ButtonPanel.AFFIRMATIVE_BUTTON);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        final JPanel panel = new JPanel(new BorderLayout());

        tabbedPane = new JideTabbedPane(JideTabbedPane.TOP);
        tabbedPane.setTabResizeMode(1);
        // Close buttons are shown on each tab; clicking one runs the close action set in
        // addRouter.
        tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
        tabbedPane.setShowCloseButtonOnTab(true);
        tabbedPane.setShowCloseButton(true);
        tabbedPane.setBoldActiveTab(true);
        // Selection changes call stateChanged, which retitles the dialog after the selected
        // device.
        tabbedPane.addChangeListener(this);
        panel.add(tabbedPane, BorderLayout.CENTER);

        return panel;
    }


    /**
     * If a tab for the device is already open, it is selected and null is returned, so callers get
     * a panel only for a newly added tab. Otherwise, once the tab count reaches the
     * routingMaxForwardingTableTabs preference, the oldest tab (index 0) is dropped first.
     * Example: with a limit of 5 and 5 tabs open, the first is removed and the new one becomes the
     * fifth.
     */
    public ShowForwardingTablePanel addRouter(final DeviceSerial deviceSerial,
                                              final ForwardingTableEntrySelection initialSelection) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        final Integer index = getTabIndexByDeviceSerial(deviceSerial);

        if (index != null) {
            tabbedPane.setSelectedIndex(index);
            return null;
        }

        final int max = preferences.getGeneralIntPreference("routingMaxForwardingTableTabs");

        if (tabbedPane.getTabCount() >= max) {
            // Dropping a tab here bypasses performRemoveTab, so it never closes the window.
            tabbedPane.removeTabAt(0);
        }

        // The serial string is only a fallback for the window title when the device has no
        // DeviceInfo.
        String name = deviceSerial.getSerialString();

        final DeviceInfo deviceInfo;
        if ((deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial)) != null) {
            name = deviceInfo.getSystemNameAndAddress();
        }

        setTitle("Show forwarding table for " + name);

        final ShowForwardingTablePanel forwardingTablePanel = new ShowForwardingTablePanel(services, deviceSerial, true, false, initialSelection);
        // The tab title is the system name, which every lookup by serial compares against.
        tabbedPane.addTab(getSystemName(deviceSerial), forwardingTablePanel);

        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);

        // The close action is replaced on each add with the same behaviour; it acts only when the
        // event source is a ShowForwardingTablePanel.
        tabbedPane.setCloseAction(new ActionBean().setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof ShowForwardingTablePanel) {
                    final ShowForwardingTablePanel panel = (ShowForwardingTablePanel) e.getSource();

                    performRemoveTab(panel.getDeviceSerial());
                }
            }
        }));

        // Monitor-only devices get no initial load here; later change and filter events still call
        // the refresh for them.
        if (!services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial)) {
            refreshForwardingTableFromSampleBase(deviceSerial);
        }

        return forwardingTablePanel;
    }

    /**
     * Returns the index of the first tab whose title equals the device's system name, or null when
     * there is no match or no DeviceInfo. Two devices that share a system name resolve to the same
     * tab.
     */
    private Integer getTabIndexByDeviceSerial(DeviceSerial serial) {
        Integer index = null;
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            String deviceName = getSystemName(serial);
            if (deviceName != null) {

                if (tabbedPane.getTitleAt(i).equals(deviceName)) {
                    return i;
                }
            }
        }
        return index;
    }


    /**
     * Adds the device with no initial entry selection.
     */
    public ShowForwardingTablePanel addRouter(final DeviceSerial deviceSerial) {
        return addRouter(deviceSerial, null);
    }

    /**
     * Does nothing when the device has no tab.
     */
    public void showTab(DeviceSerial deviceSerial) {
        Integer index = getTabIndexByDeviceSerial(deviceSerial);
        if (index != null) {
            tabbedPane.setSelectedIndex(index);
        }
    }

    /**
     * Uses the same title match as getTabIndexByDeviceSerial but reports only whether a match
     * exists.
     */
    public boolean isDeviceLoaded(DeviceSerial serial) {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            String deviceName = getSystemName(serial);
            if (deviceName != null) {
                if (tabbedPane.getTitleAt(i).equals(deviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the most recent results, limited to routingMaxForwardingTableEntries rows and
     * filtered by the current filter settings. The panel is captured before the request, so the
     * result still goes to that panel even if its tab is removed before the reply arrives.
     */
    private void refreshForwardingTableFromSampleBase(final DeviceSerial deviceSerial) {
        final Integer tabIndex = getTabIndexByDeviceSerial(deviceSerial);
        if (tabIndex == null) {
            return;
        }
        final ShowForwardingTablePanel forwardingTablePanel = (ShowForwardingTablePanel) tabbedPane.getComponentAt(tabIndex);
        if (forwardingTablePanel == null) {
            return;
        }

        final int max = preferences.getGeneralIntPreference("routingMaxForwardingTableEntries");

        final NodeId nodeId = services.getSdfConfigManager().getNodeIdForDevice(deviceSerial);
        services.getForwardingTableManager().getMostRecentFullForwardingTableResults(
                nodeId,
                deviceSerial,
                services.getRouteFilterSettingsManager().getFilterSettings(),
                max,
                new AsyncCallback<FilteredForwardingTableResults>() {
                    @Override
                    public void onSuccess(final FilteredForwardingTableResults results) {
                        // Update the view on the event dispatch thread
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                forwardingTablePanel.refreshForwardingTableView(results);
                            }
                        });
                    }

                    // A failed fetch is dropped and the panel keeps what it last showed.
                    @Override
                    public void onFailure(final Throwable t) {
                    }
                });
    }

    /**
     * Throws on a null serial and returns null when the device has no tab.
     */
    public ShowForwardingTablePanel getPanel(final DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        final Integer index = getTabIndexByDeviceSerial(serial);

        if (index == null) {
            return null;
        }

        return (ShowForwardingTablePanel) tabbedPane.getComponentAt(index);
    }

    /**
     * The field is cleared first, so isDialogVisible turns false and the next showDialog builds a
     * fresh dialog. The window preferences are saved before dispose, and the listeners are removed
     * so the managers and the monitor model stop calling this dialog.
     */
    private void performCloseWindow() {
        instance = null;
        this.setVisible(false);

        final ClientPreferences preferences = services.getClientPreferences();
        ClientPreferencesUtils.saveWindowPreference(preferences, this);

        this.services.getForwardingTableManager().removeForwardingTableListener(this);
        services.getRouteFilterSettingsManager().removeRouteFilterChangeListener(this);

        // Remove monitor listener
        services.getHierarchyMonitorModel().removeMonitorModelListener(monitorListener);

        this.dispose();
    }

    /**
     * The emptiness check runs even when no tab matched, so a call for an unknown device still
     * closes a dialog that has no tabs.
     */
    private void performRemoveTab(final DeviceSerial deviceSerial) {
        final Integer tabIndex = getTabIndexByDeviceSerial(deviceSerial);
        if (tabIndex != null) {
            tabbedPane.remove(tabIndex);
        }

        if (tabbedPane.getTabCount() == 0) {
            performCloseWindow();
        }
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        // Assumes every tab component is a ShowForwardingTablePanel. When the last tab goes, the
        // selection is null and the title falls back to the bare frame title.
        final ShowForwardingTablePanel tab = (ShowForwardingTablePanel) tabbedPane.getSelectedComponent();

        if (tab != null) {
            setTitle(generateFrameTitle(services, tab.getDeviceSerial()));
        } else {
            setTitle(generateFrameTitle(services, null));
        }
    }

    /**
     * Appends the device's system name and address when DeviceInfo exists; otherwise returns the
     * bare title.
     */
    private static String generateFrameTitle(final ClientServices services, final DeviceSerial deviceSerial) {
        final DeviceInfo deviceInfo;

        if ((deviceSerial != null) && ((deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial)) != null)) {
            return FRAME_TITLE + " - " + deviceInfo.getSystemNameAndAddress();
        }

        return FRAME_TITLE;
    }

    /**
     * Returns null for a null serial or when the device has no DeviceInfo.
     */
    private String getSystemName(DeviceSerial deviceSerial) {
        final DeviceInfo deviceInfo;

        if ((deviceSerial != null) && ((deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial)) != null)) {
            return deviceInfo.getSystemName();
        }
        return null;
    }

    /**
     * When the monitor model reports a router removed, its tab is dropped, and the dialog closes
     * if that was the last tab.
     */
    private class MonitorListener extends MonitorModelAdapter {

        @Override
        public void routerRemoved(final DeviceSerial serial) {
            performRemoveTab(serial);
        }
    }

    /**
     * The supplied results are ignored and the tab is reloaded, so the current filter settings and
     * entry limit apply.
     */
    @Override
    public void forwardingTableChanged(final DeviceSerial serial, final FullForwardingTableResults results) {
            final Integer tabIndex = getTabIndexByDeviceSerial(serial);
            if (tabIndex == null) {
                return;
            }
            final ShowForwardingTablePanel forwardingTablePanel = (ShowForwardingTablePanel) tabbedPane.getComponentAt(tabIndex);
            if (forwardingTablePanel == null) {
                return;
            }

            // Reload from the sample base instead of using the passed results
            refreshForwardingTableFromSampleBase(serial);
    }

    /**
     * Every open tab is reloaded with the new filter settings, each through its own asynchronous
     * request.
     */
    @Override
    public void routeFilterChanged(final RouteFilterChangeEvent e) {

        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            ShowForwardingTablePanel forwardingTablePanel = (ShowForwardingTablePanel) tabbedPane.getComponentAt(i);
            refreshForwardingTableFromSampleBase(forwardingTablePanel.getDeviceSerial());
        }
    }
}
