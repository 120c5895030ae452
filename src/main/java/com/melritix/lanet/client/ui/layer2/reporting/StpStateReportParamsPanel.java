/*
 * Builds a single-row Swing panel that collects the parameters of an STP state report: a date/time
 * chooser, a VLAN combo, a device combo with a "..." filter-dialog button, and a button bound to
 * the execute action. getReportParams reads the controls into an StpStateReportParams, and
 * setReportParams pushes such an object back into them. Two listeners registered in the
 * constructor keep the combos current. Router changes in the monitor model rebuild the VLAN list
 * through updateVlanComboModel, and added or updated historical devices rebuild the device list
 * through updateDeviceComboModel. close removes both listeners again.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.system.test.DeviceIdListCellRenderer;
import com.melritix.lanet.client.ui.netflow.device.CurrentTimeCalendarCombo;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class StpStateReportParamsPanel
        extends AbstractLanReportParamsPanel<StpStateReportParams> {

    /**
     * Sentinel first entry of the device combo. Its empty serial string is what getReportParams
     * checks to send a null serial, meaning every device is queried.
     */
    private static final DeviceId ALL_DEVICES_ID =
            new DeviceId(new DeviceSerial(""), "All Devices");
    /**
     * Zero serves twice: as the placeholder item drawn as "No VLANs", and as that placeholder's
     * position in the combo (removeItemAt and setSelectedIndex). The merge loop also never removes
     * items that are not above zero.
     */
    private static final int NO_VLANS = 0;

    /**
     * Mirrors the VLAN indexes currently listed in the combo. It is empty exactly while the
     * placeholder is shown, which updateVlanComboModel uses to detect the placeholder.
     */
    private volatile Set<Integer> vlanIndexSet = new HashSet<Integer>();

    private final CurrentTimeCalendarCombo dateTimeCombo;
    private final JComboBox<Integer> vlanCombo;
    private final JComboBox<DeviceId> deviceCombo;
    private final JButton openFilterDeviceDialogButton;
    private final JButton executeButton = new JButton();

    private final ClientServices services;
    private final TimeService timeService;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final ClientPreferences clientPreferences;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Both listener instances are kept so close can unregister the same objects that were added.
     */
    private final MonitorModelListener monitorModelListener;
    private final HistoricalDeviceInfoListener deviceInfoListener;

    public StpStateReportParamsPanel(
            ClientServices services, Action executeReportAction) {

        // Nulls are rejected before any listener is registered or component built.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(executeReportAction);

        this.services = services;
        this.timeService = services.getTimeService();
        this.configManager = services.getSdfConfigManager();
        this.monitorModel = services.getHierarchyMonitorModel();
        this.clientPreferences = services.getClientPreferences();

        // initialize the HistoricalDeviceInfoService and listener
        // for updating the device combo when new devices appear
        this.historicalDeviceInfoService =
                services.getHistoricalDeviceInfoService();
        this.deviceInfoListener = new DeviceInfoListener();
        this.historicalDeviceInfoService.addListener(deviceInfoListener);

        // Fields read by the helpers must already be set. createDeviceCombo calls
        // updateDeviceComboModel, which uses services and historicalDeviceInfoService.
        this.dateTimeCombo = createDateTimeCombo();

        JLabel vlanLabel = new JLabel("VLAN:");
        vlanLabel.setForeground(Color.WHITE);

        this.vlanCombo = createVlanCombo();
        this.openFilterDeviceDialogButton = createDeviceDialogButton();
        this.deviceCombo = createDeviceCombo();

        executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        executeButton.setAction(executeReportAction);
        executeButton.setMinimumSize(executeButton.getPreferredSize());
        // Under the Windows XP look and feel the button is made non-opaque, matching the panel's
        // own setOpaque(false).
        if (UiUtils.isWindowsXpLnFActive()) {
            executeButton.setOpaque(false);
        }

        // initialize the vlanCombo
        updateVlanComboModel();

        // initialize the MonitorModelListener
        this.monitorModelListener = new MonitorModelListener();
        // Registered after the first VLAN fill, so every later router event updates a combo that
        // already has at least one item.
        monitorModel.addMonitorModelListener(monitorModelListener);

        // initialize this panel's layout and add the components
        setLayout(new GridBagLayout());
        setOpaque(false);

        // All six components sit in row 0, columns 0 to 5, with a 12 px top inset. Only the
        // execute button's column has weightx 1.0, so it takes all extra width and the other
        // controls stay at preferred width on the left.
        GridBagConstraints dateTimeComboConstraints =
                new GridBagConstraints(
                        0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.BOTH,
                        new Insets(12, 0, 0, 0), 0, 0);

        GridBagConstraints vlanLabelConstraints =
                new GridBagConstraints(
                        1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL,
                        new Insets(12, 6, 0, 0), 0, 0);

        GridBagConstraints vlanComboConstraints =
                new GridBagConstraints(
                        2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL,
                        new Insets(12, 4, 0, 0), 0, 0);

        GridBagConstraints deviceComboConstraints =
                new GridBagConstraints(
                        3, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL,
                        new Insets(12, 4, 0, 0), 0, 0);

        GridBagConstraints deviceButtonConstraints =
                new GridBagConstraints(
                        4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL,
                        new Insets(12, 4, 0, 0), 0, 0);

        GridBagConstraints executeReportConstraints =
                new GridBagConstraints(
                        5, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL,
                        new Insets(12, 4, 0, 0), 0, 0);

        add(dateTimeCombo, dateTimeComboConstraints);
        add(vlanLabel, vlanLabelConstraints);
        add(vlanCombo, vlanComboConstraints);
        add(deviceCombo, deviceComboConstraints);
        add(openFilterDeviceDialogButton, deviceButtonConstraints);
        add(executeButton, executeReportConstraints);
    }

    /**
     * Wires the chooser popup's two buttons. OK closes the popup and commits the date picked in
     * the chooser. The current-time button closes it and switches the combo to current-time mode.
     */
    private CurrentTimeCalendarCombo createDateTimeCombo() {
        final CurrentTimeCalendarCombo combo =
                new CurrentTimeCalendarCombo(timeService);

        JButton okButton = (JButton) combo.getOkButton();
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                combo.setPopupVisible(false);
                combo.setDate(combo.getChooserDate());
            }
        });

        JButton currentTimeButton = (JButton) combo.getCurrentTimeButton();
        currentTimeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                combo.setPopupVisible(false);
                combo.setCurrentTime();
            }
        });

        // use the preferred size as the minimum
        combo.setMinimumSize(combo.getPreferredSize());
        return combo;
    }

    /**
     * Toggles the date, VLAN, device and execute controls together; the "..." filter button is
     * left as it is.
     */
    private void setControlsEnabledState(boolean enabled) {
        dateTimeCombo.setEnabled(enabled);
        vlanCombo.setEnabled(enabled);
        deviceCombo.setEnabled(enabled);
        executeButton.setEnabled(enabled);
    }

    /**
     * Updates the VLAN combo in place instead of swapping its model, so the user's selection can
     * survive. The indexes from Layer2Utils are de-duplicated by the LinkedHashSet and sorted
     * ascending, then merged into the existing items.
     */
    private void updateVlanComboModel() {
        Set<Integer> deviceVlanIndexes =
                new LinkedHashSet<Integer>(
                        Layer2Utils.getAllVlanIndexes(configManager, monitorModel));

        List<Integer> vlanIndexes =
                new ArrayList<Integer>(deviceVlanIndexes);
        Collections.sort(vlanIndexes);

        // vlan indices list may be empty,
        // so check and adjust the GUI component accordingly
        boolean vlansExist = !vlanIndexes.isEmpty();

        if (vlansExist) {
            // there are VLANS on the devices
            // merge the sorted VLAN index list into the combo box list

            // remove the "no vlans" item before merging
            if (vlanIndexSet.isEmpty() && (vlanCombo.getItemCount() == 1)) {
                vlanCombo.removeItemAt(NO_VLANS);
            }
            vlanIndexSet.clear();
            vlanIndexSet.addAll(vlanIndexes);

            // cache the previously selected index, if any
            int selectedIndex = vlanCombo.getSelectedIndex();
            Object selectedVlan = vlanCombo.getSelectedItem();

            // Walks the new sorted list and the combo items side by side. Example: combo [2,5,9]
            // and new [3,5]. At index 0, 2 is smaller than 3 and is removed; 3 < 5, so 3 is
            // inserted, giving [3,5,9]. At index 1, 5 equals 5 and is kept. At index 2 the list is
            // exhausted and 9 is trimmed, leaving [3,5].
            int index = 0;
            for (Iterator<Integer> iterator = vlanIndexes.iterator(); iterator.hasNext(); ) {
                Integer newVlanIndex = iterator.next();
                Integer existingVlanIndex = vlanCombo.getItemAt(index);

                // verify no junk values exist before the vlan we want to process
                while (index < vlanCombo.getItemCount()
                        && existingVlanIndex != null
                        && newVlanIndex > existingVlanIndex
                        && existingVlanIndex > NO_VLANS) {

                    // Removing shifts the next item into this slot, so it is re-read before the
                    // loop test runs again.
                    vlanCombo.removeItemAt(index);
                    existingVlanIndex = vlanCombo.getItemAt(index);
                }

                // if missing or smaller than the existing item, insert at the current location
                if (existingVlanIndex == null ||
                        newVlanIndex < existingVlanIndex) {

                    // Equal values fall through without inserting, so an item already present is
                    // kept rather than duplicated.
                    vlanCombo.insertItemAt(newVlanIndex, index);
                }

                index++;
                // Only after the last new value are leftover larger items removed. getItemAt
                // returns null past the end, which ends the trim loop.
                if (!iterator.hasNext()) {
                    // iterator has no more elements so cleanup the rest
                    while (vlanCombo.getItemAt(index) != null) {
                        vlanCombo.removeItemAt(index);
                    }
                }
            }

            // reset the selected index to what it was before updating,
            // unless nothing was previously selected or the selected
            // index is no longer valid.
            if (selectedVlan != null && vlanIndexSet.contains(selectedVlan)) {
                // the previously selected vlan still exists, reselect it
                vlanCombo.setSelectedItem(selectedVlan);
            } else if (selectedIndex < 0) {
                // no previous selection, select the first vlan in the list
                vlanCombo.setSelectedIndex(0);
            } else if (selectedIndex >= vlanCombo.getItemCount()) {
                // the previously selected index is no longer valid,
                // select the last value in the list
                vlanCombo.setSelectedIndex(vlanCombo.getItemCount() - 1);
            } else {
                // valid selected index value, reset the previously selected
                vlanCombo.setSelectedIndex(selectedIndex);
            }
            // Re-enabled here because the empty branch disables the combo while the placeholder is
            // shown.
            vlanCombo.setEnabled(true);
        } else {
            // vlanIndexes list is empty, reset the content
            vlanIndexSet.clear();
            // With no VLANs the combo holds only the placeholder 0, selected and disabled, so
            // getReportParams then reports VLAN 0.
            vlanCombo.removeAllItems();
            vlanCombo.addItem(NO_VLANS);
            vlanCombo.setSelectedIndex(NO_VLANS);
            vlanCombo.setEnabled(false);
        }
        // Marks the combo for re-layout, since its preferred width can change with its items.
        vlanCombo.invalidate();
    }

    private JComboBox<Integer> createVlanCombo() {
        JComboBox<Integer> combo = new JComboBox<Integer>();

        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {

                JLabel cellRenderer =
                        (JLabel) super.getListCellRendererComponent(
                                list, value, index, isSelected, cellHasFocus);
                // The null test runs first, so the cast and unboxing only apply to real items.
                // Both an empty selection and the placeholder render as "No VLANs".
                if (value == null || (Integer) value == NO_VLANS) {
                    cellRenderer.setText("No VLANs");
                }
                return cellRenderer;
            }
        });
        return combo;
    }

    /**
     * Builds a fresh model from the service's sorted device list, narrowed by
     * UserDeviceUtils.filterViewableDeviceIds, then puts the all-devices sentinel first so the
     * filter never removes it. Items added directly to the old model, such as an unknown device
     * from setReportParams, are not carried over.
     */
    private void updateDeviceComboModel(JComboBox<DeviceId> combo) {
        // Read from the old model before the swap. DefaultComboBoxModel.setSelectedItem does not
        // check membership, so this selection is kept even if the device is no longer listed.
        Object selectedItem = combo.getSelectedItem();
        Vector<DeviceId> deviceIdList =
                new Vector<DeviceId>(historicalDeviceInfoService.getSortedDeviceIdList());
        deviceIdList = UserDeviceUtils.filterViewableDeviceIds(services, deviceIdList);

        // add the 'ALL_DEVICES' item to the front of the combo box
        deviceIdList.add(0, ALL_DEVICES_ID);

        DefaultComboBoxModel<DeviceId> comboModel =
                new DefaultComboBoxModel<DeviceId>(deviceIdList);

        if (selectedItem != null) {
            // reset the previously selected device
            comboModel.setSelectedItem(selectedItem);
            combo.setEnabled(true);
        } else if (comboModel.getSize() > 0) {
            // no previously selected device, but we have devices, select 1st
            comboModel.setSelectedItem(comboModel.getElementAt(0));
            combo.setEnabled(true);
        } else {
            // no previous selection and no devices available,
            // set selection to null and disable combo box
            comboModel.setSelectedItem(null);
            combo.setEnabled(false);
        }

        // Installing the new model makes the combo show the new list and selection at once.
        combo.setModel(comboModel);
        combo.repaint();
    }

    /**
     * The first fill runs with no prior selection, so the all-devices sentinel at position 0
     * starts selected.
     */
    private JComboBox<DeviceId> createDeviceCombo() {
        JComboBox<DeviceId> combo = new JComboBox<DeviceId>();

        combo.setRenderer(new DeviceIdListCellRenderer(clientPreferences));
        updateDeviceComboModel(combo);
        return combo;
    }

    private JButton createDeviceDialogButton() {
        JButton deviceDialogButton = new JButton("...");
        deviceDialogButton.setOpaque(false);

        deviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Window window =
                        SwingUtilities.getWindowAncestor(StpStateReportParamsPanel.this);
                // The owner stays null when the panel's window is not a Frame or the panel is not
                // yet in a window; the instanceof test alone already excludes null.
                Frame frame =
                        (window != null && (window instanceof Frame) ?
                                (Frame) window : null);

                // The dialog is handed the device combo itself, together with the services, rather
                // than a selected value.
                FilterDeviceDialog.showDialog(
                        frame, true, deviceCombo, services);
            }
        });

        return deviceDialogButton;
    }

    /**
     * With a date, VLAN and device all selected, returns the chosen timestamp, the VLAN as a short
     * and the device serial. If any one is missing, it returns fallback params: the current time
     * from timeService, the first VLAN item (or null) and a null device.
     */
    @Override
    public StpStateReportParams getReportParams() {
        boolean currentTime = dateTimeCombo.isCurrentTime();
        Date date = dateTimeCombo.getDate();
        Integer vlanIndex = (Integer) vlanCombo.getSelectedItem();
        DeviceId deviceId = (DeviceId) deviceCombo.getSelectedItem();

        if (date == null || vlanIndex == null || deviceId == null) {
            vlanIndex = (vlanCombo.getItemCount() > 0
                    ? vlanCombo.getItemAt(0) : null);

            return new StpStateReportParams(
                    currentTime,
                    timeService.getCurrentTimeMillis(),
                    (vlanIndex != null ? vlanIndex.shortValue() : null),
                    null);
        }

        DeviceSerial deviceSerial = deviceId.getDeviceSerial();
        // if the selected deviceId is ALL_DEVICES_ID, pass a null deviceSerial
        if (deviceSerial.getSerialString().isEmpty()) {
            deviceSerial = null;
        }

        return new StpStateReportParams(
                currentTime, date.getTime(), vlanIndex.shortValue(), deviceSerial);
    }

    /**
     * Applies the date first and current-time mode after it, so in current-time mode the stored
     * timestamp is replaced by the live time.
     */
    @Override
    public void setReportParams(StpStateReportParams reportParams) {
        ValidationUtils.checkNull(reportParams);

        final boolean currentTime = reportParams.isCurrentTime();
        final Date date = new Date(reportParams.getTimestamp());
        dateTimeCombo.setDate(date);
        if (currentTime) {
            dateTimeCombo.setCurrentTime();
        }

        final Short selectedVlanIndex = reportParams.getVlanIndex();
        if (selectedVlanIndex == null && vlanCombo.getItemCount() > 0) {
            // don't reset the selected item to null if there are VLANS loaded
            vlanCombo.setSelectedIndex(0);
        } else {
            // The short is widened to int so it boxes to an Integer equal to the combo items.
            // JComboBox.setSelectedItem ignores a value not in a non-editable list, so an unknown
            // VLAN leaves the selection unchanged.
            vlanCombo.setSelectedItem((int) selectedVlanIndex);
        }

        final DeviceId deviceId;
        if (reportParams.shouldQueryAllDevices()) {
            // chose ALL_DEVICES_ID
            deviceId = ALL_DEVICES_ID;
        } else {
            DeviceSerial deviceSerial = reportParams.getDeviceToQuery();
            if (historicalDeviceInfoService.
                    hasHistoricalDeviceInfo(deviceSerial)) {

                // A known device takes its DeviceId from the same service that fills the combo, so
                // it can match an existing entry.
                deviceId =
                        historicalDeviceInfoService.
                                getModifiedDeviceId(deviceSerial);
            } else {
                // A device without historical info is appended to the current model under a
                // placeholder name so it can still be selected. The next device rebuild drops it
                // from the list, though the selection itself stays.
                String deviceName =
                        "Unknown Device (" + deviceSerial.getSerialString() + ")";
                deviceId = new DeviceId(deviceSerial, deviceName);
                deviceCombo.addItem(deviceId);
            }
        }
        deviceCombo.setSelectedItem(deviceId);
    }

    @Override
    public void setExecuteReportAction(Action executeReportAction) {
        ValidationUtils.checkNull(executeReportAction);

        executeButton.setAction(executeReportAction);
        // Overrides the enabled state set by setAction, following whether the VLAN combo has any
        // items; the placeholder counts as one.
        executeButton.setEnabled(vlanCombo.getItemCount() > 0);
    }

    @Override
    public void close() {
        // After close the combos no longer follow monitor-model or device-info changes.
        monitorModel.removeMonitorModelListener(monitorModelListener);
        historicalDeviceInfoService.removeListener(deviceInfoListener);
    }

    @Override
    public void clickExecuteButton() {
        // Fires the bound action as if clicked. A disabled button's model ignores the press, so
        // nothing runs then.
        executeButton.doClick();
    }

    /**
     * Rebuilds the device list only when devices were added or updated. An event with an empty
     * added-or-updated map leaves the combo unchanged.
     */
    private class DeviceInfoListener implements HistoricalDeviceInfoListener {
        @Override
        public void stateChanged(HistoricalDeviceInfoStateChangedEvent event) {
            HistoricalDeviceInfoStateChangeResult result = event.getStateChangeResult();

            // update the device combo box if new or updated devices are discovered
            Map<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedDeviceInfoMap =
                    result.getAddedOrUpdatedHistoricalDevicesMap();

            if (!addedOrUpdatedDeviceInfoMap.isEmpty()) {
                updateDeviceComboModel(deviceCombo);
            }
        }
    }

    /**
     * Router configuration changes, additions and removals all rebuild the VLAN list from scratch
     * through the merge in updateVlanComboModel.
     */
    private class MonitorModelListener extends MonitorModelAdapter {
        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(
                RouterMonitorModel router) {

            updateVlanComboModel();
        }

        @Override
        public void routerAdded(RouterMonitorModel router) {
            updateVlanComboModel();
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
            updateVlanComboModel();
        }

        /**
         * VLAN-level events are deliberately left empty. The VLAN combo changes only on the
         * router-level events above.
         */
        @Override
        public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) { }

        @Override
        public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) { }
    }
}
