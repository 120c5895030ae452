/*
 * Displays layer 2 QoS queue threshold statistics for one device by polling it asynchronously and
 * sending each result to one of two table models. The four-filter table is on screen at first, and
 * the first poll result fixes the layout: a DEFAULT-type result switches to the single-filter
 * default table. Each filter combo box rebuilds its model's filter from the checked labels, and
 * one shared label shows the latest poll time. Polling starts at the end of the constructor and
 * stops only in close().
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingEvent;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerListener;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanQosQueueThresholdPanel extends JPanel implements ModelSubscriber {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices clientServices;
    private final DeviceSerial deviceSerial;
    private final LanDetailedPollingManagerListener lanDetailedPollingManagerListener;
    private final LanQosQueueThresholdTableModel tableModel;
    private final LanQosQueueThresholdTable table;
    private final LanQosDefaultQueueThresholdTableModel defaultTableModel;
    private final LanQosDefaultQueueThresholdTable defaultTable;
    private final JScrollPane scrollPane;
    /**
     * Set when any non-DEFAULT result arrives and never cleared; it is read only on the first
     * poll, to choose the layout.
     */
    private boolean isDiffLayerTwoType = false;
    /**
     * Guards the one-time layout decision, so later poll results never rearrange the panel.
     */
    private boolean isFirstRun = true;
    /**
     * Only one label instance exists, and each top panel adds it; Swing moves a component when it
     * gets a new parent, so after a switch the label sits in the default panel.
     */
    private final JLabel lastPollTimeStamp;
    /**
     * Labels come from the filter enum so that getEnumFromDisplayName can map combo box selections
     * back to constants.
     */
    private final String options[] = {
        LanQosQueueThresholdFilter.QUEUE_DROPS.getDisplayName(),
        LanQosQueueThresholdFilter.PRIORITY_QUEUE.getDisplayName(),
        LanQosQueueThresholdFilter.INBOUND_QUEUE.getDisplayName(),
        LanQosQueueThresholdFilter.OUTBOUND_QUEUE.getDisplayName()
    };
    /**
     * Only the first option starts checked, which matches the QUEUE_DROPS filter the constructor
     * sets on the four-filter model.
     */
    private final String defaultSelected[] = {options[0]};

    private final String options2[] = {
        LanQosDefaultQueueThresholdFilter.QUEUE_DROPS.getDisplayName()
    };
    private final String defaultSelected2[] = {options[0]};
    private JScrollPane scrollPane2;
    private JPanel topPanel;
    private SimpleDateFormat pollDateFormatter;

    public LanQosQueueThresholdPanel(Window parent, ClientServices clientServices, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(deviceSerial);

        this.clientServices = clientServices;
        this.deviceSerial = deviceSerial;

        // This runs before any child is added, so at this point it affects only this panel.
        JideSwingUtilities.setOpaqueRecursively(this, false);
        lastPollTimeStamp = new JLabel("Last Poll: Never");
        HistoricalDeviceInfoService historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();

        setBackground(Color.white);
        tableModel = new LanQosQueueThresholdTableModel(deviceSerial, historicalDeviceInfoService);
        table = new LanQosQueueThresholdTable(tableModel, this.deviceSerial, clientServices);
        table.setBackground(Color.white);

        // The device's cached config value is read once here and passed to the default model; this
        // panel never fetches it again.
        defaultTableModel = new LanQosDefaultQueueThresholdTableModel(this.deviceSerial, clientServices.getConfigModelCache().getCachedValue(deviceSerial), historicalDeviceInfoService);
        defaultTable = new LanQosDefaultQueueThresholdTable(defaultTableModel, this.deviceSerial, clientServices);
        defaultTable.setBackground(Color.white);
        // Shows poll times as weekday, month, day, year, 12-hour time with AM/PM, and time zone.
        pollDateFormatter = new SimpleDateFormat("EEE MMM d yyyy hh:mm:ss a zzz");

        // Three rows: the filter bar, which does not shrink; the table, which takes the spare
        // height; and the notes at the bottom.
        setLayout(new MigLayout("", "[grow]", "[shrink 0][grow][bottom]"));

        topPanel = createPanel();
        add(topPanel, "cell 0 0, growx");

        // Created now but added only if the first poll switches to the default layout.
        scrollPane2 = new JScrollPane(defaultTable);
        scrollPane = new JScrollPane(table);
        add(scrollPane, "cell 0 1, grow");

        JPanel bottomPanel = createBottomPanel();
        add(bottomPanel, "cell 0 2, growx");

        // Both models start filtered to queue drops before any poll arrives.
        List<LanQosQueueThresholdFilter> defaultFilters = new ArrayList<>();
        defaultFilters.add(LanQosQueueThresholdFilter.QUEUE_DROPS);
        tableModel.setFilter(defaultFilters);

        List<LanQosDefaultQueueThresholdFilter> defaultFilters2 = new ArrayList<>();
        defaultFilters2.add(LanQosDefaultQueueThresholdFilter.QUEUE_DROPS);
        defaultTableModel.setFilter(defaultFilters2);

        lanDetailedPollingManagerListener = new LanDetailedPollingManagerListener() {

            @Override
            public void firePollingData(LanDetailedPollingEvent event) {
                // Each event carries one data set, and its type picks which model is refreshed;
                // the other model keeps its previous data.
                final QosQueueThresholdData qosQueueThresholdData = event.getData();
                // Passed as a supplier, so size() is evaluated only when debug logging is enabled.
                LOGGER.debug("queue threshold map: {}", () -> qosQueueThresholdData.size());

                if (qosQueueThresholdData.getType() == QosQueueThresholdData.DataType.DEFAULT) {
                    defaultTableModel.setData(qosQueueThresholdData);
                    defaultTableModel.fireTableDataChanged();
                } else {
                    // Set before the first-run check below, so a non-DEFAULT first result keeps
                    // the initial four-filter layout.
                    isDiffLayerTwoType = true;
                    tableModel.setData(qosQueueThresholdData);
                    tableModel.fireTableDataChanged();
                }

                // On the first poll, switch to the default layout unless the device reported a different layer 2 type
                if (isFirstRun) {
                    isFirstRun = false;
                    // For example, if the first result is DEFAULT, the top bar and table are
                    // replaced by the default bar and table; if a later result is not DEFAULT, its
                    // model is updated but stays off screen.
                    if (!isDiffLayerTwoType) {

                        remove(scrollPane);
                        remove(topPanel);
                        // createDefaultPanel adds lastPollTimeStamp again, which moves it out of
                        // the top panel that was just removed.
                        add(createDefaultPanel(), "cell 0 0, growx");
                        add(scrollPane2, "cell 0 1, grow");
                        repaint();
                    }
                }

                // A query time of zero counts as a failed poll; any other value is treated as
                // epoch milliseconds and formatted.
                if (qosQueueThresholdData.getQueryTime() == 0) {
                    lastPollTimeStamp.setText("Last Poll: Failed");
                } else {
                    lastPollTimeStamp.setText("Last Poll: " + pollDateFormatter.format(new Date(qosQueueThresholdData.getQueryTime())));
                }

                // Forces a new layout pass so that swapped children and longer label text are laid
                // out again.
                invalidate();
                validate();
            }
        };

        repaint();

        // Registered last because the listener must exist first, and it uses the tables, scroll
        // panes and label built above.
        this.clientServices.getLanDetailedPollingManagerAsync().startPolling(deviceSerial, lanDetailedPollingManagerListener, null);
    }

    /**
     * Builds the initial filter bar for the four-filter table; after a layout switch it is
     * removed.
     */
    private JPanel createPanel() {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new MigLayout("", "[][205px][grow]", "[shrink 0]"));

        JLabel lblVlan = new JLabel("Filter:");
        topPanel.add(lblVlan, "cell 0 0,alignx left,aligny center");

        CheckBoxListComboBox checkBoxListComboBox = new CheckBoxListComboBox(options);
        checkBoxListComboBox.setSelectedItem(defaultSelected);
        checkBoxListComboBox.setEditable(false);
        topPanel.add(checkBoxListComboBox, "cell 1 0,growx,growy 0");
        checkBoxListComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<LanQosQueueThresholdFilter> filters = new ArrayList<>();
                // Only String selections are mapped; an empty selection gives an empty filter
                // list, and an unknown label adds null.
                for (Object selectedObject : ((CheckBoxListComboBox) e.getSource()).getSelectedObjects()) {
                    if (selectedObject instanceof String) {
                        filters.add(LanQosQueueThresholdFilter.getEnumFromDisplayName((String) selectedObject));
                    }
                }
                tableModel.setFilter(filters);
                // Fired after setFilter so the table reads its rows again under the new filter.
                tableModel.fireTableDataChanged();
            }
        });

        topPanel.add(lastPollTimeStamp, "cell 2 0, growx");

        return topPanel;
    }

    /**
     * Same shape as createPanel but drives the default model with its own filter enum; it is built
     * only inside the poll listener, on a layout switch.
     */
    private JPanel createDefaultPanel() {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new MigLayout("", "[][205px][grow]", "[shrink 0]"));

        JLabel lblVlan = new JLabel("Filter:");
        topPanel.add(lblVlan, "cell 0 0,alignx left,aligny center");

        CheckBoxListComboBox checkBoxListComboBox = new CheckBoxListComboBox(options2);
        checkBoxListComboBox.setSelectedItem(defaultSelected2);
        checkBoxListComboBox.setEditable(false);
        topPanel.add(checkBoxListComboBox, "cell 1 0,growx, growy 0");
        checkBoxListComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<LanQosDefaultQueueThresholdFilter> filters = new ArrayList<>();
                Object[] checkedObjects = ((CheckBoxListComboBox) e.getSource()).getSelectedObjects();
                for (Object selectedObject : checkedObjects) {
                    if (selectedObject instanceof String) {
                        filters.add(LanQosDefaultQueueThresholdFilter.getEnumFromDisplayName((String) selectedObject));
                    }
                }
                defaultTableModel.setFilter(filters);
                defaultTableModel.fireTableDataChanged();
            }
        });

        topPanel.add(lastPollTimeStamp, "cell 2 0,growx");

        return topPanel;
    }

    private JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel();
        // The note row and the DSCP legend row share the panel's height between them.
        bottomPanel.setLayout(new MigLayout("", "[grow]", "[grow][grow]"));

        final String msg = "<html>*Note: Support is currently available for 7600, Catalyst 6500, Catalyst 3750/3560, Catalyst 2960, Metro 2400, and Metro 3400 Cisco device series.<html>";
        JLabel noteLabel = new JLabel(msg);

        JLabel dscpLegendLabel = new JLabel("<html>DSCP Legend: " + getDscpLegendContent() + "<html>");

        bottomPanel.add(noteLabel, "cell 0 0,grow,wrap");
        bottomPanel.add(dscpLegendLabel, "cell 0 1, growx");

        return bottomPanel;
    }

    /**
     * Stops polling with the same listener instance that was passed to startPolling; both tables
     * are cleaned up even if only one was ever shown.
     */
    public void close() {
        table.cleanUp();
        defaultTable.cleanUp();
        clientServices.getLanDetailedPollingManagerAsync().stopPolling(deviceSerial, lanDetailedPollingManagerListener, null);
    }

    /**
     * Subscription events are ignored; only the polling listener drives this panel.
     */
    @Override
    public void update(ModelEvent event) {
        // NOOP
    }

    /**
     * Joins every StandardDscp constant as value(name), with a comma and space between entries and
     * none after the last; entries A and B give "vA(nA), vB(nB)", and an empty enum gives an empty
     * string.
     */
    private String getDscpLegendContent() {
        StandardDscp[] standardDscpArray = StandardDscp.values();
        StringBuilder dscpLegendStringBuilder = new StringBuilder();
        for (int index = 0; index < standardDscpArray.length; index++) {
            dscpLegendStringBuilder.append(standardDscpArray[index].getValue());
            dscpLegendStringBuilder.append("(").append(standardDscpArray[index].getDisplayName()).append(")");
            if (index + 1 < standardDscpArray.length) {
                dscpLegendStringBuilder.append(", ");
            }
        }

        return dscpLegendStringBuilder.toString();
    }

}
