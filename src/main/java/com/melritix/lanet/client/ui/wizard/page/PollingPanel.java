/*
 * A wizard page for choosing a polling rate and which features to poll (flows, QoS, IP SLA,
 * routing, LAN). It shows checkboxes according to the client's license features and, when settings
 * are given, the device's NetFlow polling type. Callers push state in through either updatePanel
 * overload. Those record "enabled" and "selected" flags, then re-run evalCheckboxes to apply them
 * to the checkboxes. Any checkbox or polling-rate change sends a VALID_INFO event to every
 * registered WizardPanelListener through ModelUpdater. The getters read the result back, and a
 * disabled checkbox always reads as false.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class PollingPanel extends JPanel {
    /**
     * One renderer instance is shared and set again on every combo reload, so rates show as
     * readable durations instead of raw millisecond numbers.
     */
    private final ListCellRenderer timeRenderer = new TimeRenderer();

    /**
     * Notified in registration order by firePanelUpdated. Duplicates are allowed, and a listener
     * added twice is called twice.
     */
    private List<WizardPanelListener> listeners = new ArrayList<WizardPanelListener>();

    /**
     * Desired checked state for each feature, applied by evalCheckboxes only when the matching
     * checkbox is enabled. These defaults hold until updatePanel copies values from
     * DeviceSettingsModel.
     */
    private boolean selectNetflow = true;
    private boolean selectQoS = true;
    private boolean selectIpsla = true;
    private boolean selectRouting = false;
    private boolean selectLan = false;

    /**
     * Whether each checkbox may be toggled. When false, setCheckBox also forces that box
     * unchecked, whatever its select flag says.
     */
    private boolean enableNetflowCheckbox = true;
    private boolean enableQosCheckBox = true;
    private boolean enableIpslaCheckBox = true;
    private boolean enableRoutingCheckBox = true;
    private boolean enableLanCheckBox = true;

    private final ClientServices services;

    /**
     * Creates new form PollingPanel
     */
    public PollingPanel(ClientServices services) {
        // initComponents must run before the following steps, because they dereference the
        // component fields it creates. loadPollRateCombo replaces the placeholder "Item" strings
        // with Long millisecond values, which getPollingRate's cast relies on.
        this.services = services;
        initComponents();
        // Replaces the short placeholder text set in initComponents with the two-line HTML note.
        annotationLabel.setText("<html>* LAN polling occurs every 15 minutes<br>* For SNMP v3, please see the User Guide on configuring LAN polling.<html>");
        loadPollRateCombo(PollingInterval.getDefaultIntervalInMillis());
        // Null settings means only license features decide visibility here, and the NetFlow
        // polling-type check is skipped.
        evalCheckboxes(null);
        // The updater is attached after the initial setup, so the setup above reaches no
        // ModelUpdater.
        setModelUpdater(new ModelUpdater());
    }

    /**
     * deviceSettings must be non-null, since it is dereferenced directly. Enable flags and
     * selection flags are stored first, and then evalCheckboxes applies both together. The combo
     * is then reloaded so the device's own interval is selected.
     */
    public void updatePanel(DeviceSettingsModel deviceSettings, boolean netflowEnabled, boolean qosEnabled,
                            boolean ipslaEnabled, boolean routingEnabled, boolean lanEnabled) {

        this.enableNetflowCheckbox = netflowEnabled;
        this.enableIpslaCheckBox = ipslaEnabled;
        this.enableQosCheckBox = qosEnabled;
        this.enableRoutingCheckBox = routingEnabled;
        this.enableLanCheckBox = lanEnabled;

        // Sets the flow box directly. evalCheckboxes below overwrites it again through setCheckBox
        // whenever the flow box is shown.
        this.flowCheckbox.setSelected(deviceSettings.isEnableNetflowPoll());
        this.selectIpsla = deviceSettings.isEnableIpslaPoll();
        this.selectNetflow = deviceSettings.isEnableNetflowPoll();
        this.selectQoS = deviceSettings.isEnableQosPoll();
        this.selectRouting = deviceSettings.isEnableRoutingPoll();
        this.selectLan = deviceSettings.isEnableLanPoll();

        evalCheckboxes(deviceSettings);

        loadPollRateCombo(deviceSettings.getPollInterval());
    }

    /**
     * Changes only which boxes may be toggled and keeps the current select flags. Passing null to
     * evalCheckboxes skips the NetFlow polling-type check.
     */
    public void updatePanel(boolean enableNetflowCheckbox, boolean enableQosCheckBox,
                            boolean enableIpslaCheckBox, boolean enableRoutingCheckBox, boolean enableLanCheckBox) {

        this.enableNetflowCheckbox = enableNetflowCheckbox;
        this.enableQosCheckBox = enableQosCheckBox;
        this.enableIpslaCheckBox = enableIpslaCheckBox;
        this.enableRoutingCheckBox = enableRoutingCheckBox;
        this.enableLanCheckBox = enableLanCheckBox;

        evalCheckboxes(null);
    }

    public void addWizardPanelListener(WizardPanelListener panelListener) {
        if (panelListener == null) {
            throw new IllegalArgumentException("panelListener is null");
        }
        listeners.add(panelListener);
    }

    /**
     * Returns false for a disabled box even if it is somehow checked. Together with setCheckBox,
     * this means disabled features are never reported as polled.
     */
    public boolean getIpslaPollingEnabled() {
        if (ipslaCheckbox.isEnabled()) {
            return ipslaCheckbox.isSelected();
        } else {
            return false;
        }
    }

    public boolean getRoutingPollingEnabled() {
        if (routingCheckbox.isEnabled()) {
            return routingCheckbox.isSelected();
        } else {
            return false;
        }
    }

    public boolean getQoSPollingEnabled() {
        if (qosCheckbox.isEnabled()) {
            return qosCheckbox.isSelected();
        } else {
            return false;
        }
    }

    public boolean getFlowPollingEnabled() {
        if (flowCheckbox.isEnabled()) {
            return flowCheckbox.isSelected();
        } else {
            return false;
        }
    }

    public boolean getLanPollingEnabled() {
        if (lanCheckbox.isEnabled()) {
            return lanCheckbox.isSelected();
        } else {
            return false;
        }
    }

    /**
     * Assumes the selected item is a Long, which holds once loadPollRateCombo has run. Returns
     * milliseconds, for example 900000 for a 15 minute rate.
     */
    public long getPollingRate() {
        return ((Long) pollRateCombo.getSelectedItem()).longValue();
    }

    /**
     * Each feature is shown only if the license allows it. A visible box then gets its enabled and
     * checked state from the matching enable and select flags. The license service is queried
     * again on every call.
     */
    private void evalCheckboxes(DeviceSettingsModel deviceSettings) {
        // Flow Polling.
        boolean showFlowCheckBox = services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();

        // If the managed device is listed as none under NetFLow Polling Type.
        if (deviceSettings != null && (deviceSettings.getNetflowPollingType().equals(NetflowPollingType.NONE))) {
            showFlowCheckBox = false;
        }

        if (showFlowCheckBox) {
            setCheckBox(flowCheckbox, enableNetflowCheckbox, selectNetflow);
        }

        // The flow box's visibility is set on every call, following showFlowCheckBox.
        flowCheckbox.setVisible(showFlowCheckBox);

        // QoS Polling
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled()) {
            setCheckBox(qosCheckbox, enableQosCheckBox, selectQoS);
        } else {
            qosCheckbox.setVisible(false);
        }

        // IPSLA Polling
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isIpSlaEnabled()) {
            setCheckBox(ipslaCheckbox, enableIpslaCheckBox, selectIpsla);
        } else {
            ipslaCheckbox.setVisible(false);
        }

        // Routing Polling
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isRoutingEnabled()) {
            setCheckBox(routingCheckbox, enableRoutingCheckBox, selectRouting);
        } else {
            routingCheckbox.setVisible(false);
        }

        // LAN Polling
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isLanEnabled()) {
            setCheckBox(lanCheckbox, enableLanCheckBox, selectLan);
        } else {
            lanCheckbox.setVisible(false);
            // The annotation only describes LAN polling, so it is hidden along with the LAN box.
            annotationLabel.setVisible(false);
        }

        // If there no checkboxes show, remove the label
        if (!qosCheckbox.isVisible() && !flowCheckbox.isVisible() && !ipslaCheckbox.isVisible() &&
                !routingCheckbox.isVisible() && !lanCheckbox.isVisible()) {
            pollFeaturesLabel.setText("");
        } else {
            pollFeaturesLabel.setText("Poll the following features");
        }
    }

    /**
     * A disabled box is always unchecked. For example, enableCheckBox=false with setChecked=true
     * still leaves the box cleared.
     */
    private void setCheckBox(JCheckBox checkbox, boolean enableCheckBox, boolean setChecked) {
        checkbox.setEnabled(enableCheckBox);
        if (!enableCheckBox) {
            checkbox.setSelected(false);
        } else {
            checkbox.setSelected(setChecked);
        }
    }

    /**
     * The same updater listens to all five checkboxes and the rate combo, so any user change to
     * this page notifies the wizard listeners.
     */
    private void setModelUpdater(AbstractModelUpdater modelUpdater) {
        ipslaCheckbox.addActionListener(modelUpdater);
        qosCheckbox.addActionListener(modelUpdater);
        flowCheckbox.addActionListener(modelUpdater);
        routingCheckbox.addActionListener(modelUpdater);
        lanCheckbox.addActionListener(modelUpdater);
        pollRateCombo.addActionListener(modelUpdater);
    }

    /**
     * A new model is built each time from PollingInterval's standard list. For example, a device
     * interval of 420000 that is not in the list is appended at the end and selected. An interval
     * of zero or less selects the default interval's position in the standard list.
     */
    private void loadPollRateCombo(long interval) {
        Vector<Long> intervals = new Vector<Long>(PollingInterval.getMillisList());
        pollRateCombo.setModel(new DefaultComboBoxModel(intervals));
        if (interval > 0) {
            if (!PollingInterval.getMillisList().contains(interval)) {
                // Adds the custom value to this combo's model only. The list returned by
                // getMillisList is not modified here.
                pollRateCombo.addItem(interval);
            }

            pollRateCombo.setSelectedItem(interval);
        } else {
            pollRateCombo.setSelectedIndex(PollingInterval.getMillisList().indexOf(PollingInterval.getDefaultIntervalInMillis()));
        }
        pollRateCombo.setRenderer(timeRenderer);
    }


    /**
     * Runs synchronously on the calling thread, which is the Swing event thread when triggered by
     * component actions.
     */
    private void firePanelUpdated(WizardPanelEvent event) {
        for (WizardPanelListener panelListener : listeners) {
            panelListener.panelUpdateEvent(event);
        }
    }

    @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        pollRateLabel = new JLabel();
        pollRateCombo = new JComboBox<String>();
        pollFeaturesLabel = new JLabel();
        flowCheckbox = new JCheckBox();
        qosCheckbox = new JCheckBox();
        ipslaCheckbox = new JCheckBox();
        lanCheckbox = new JCheckBox();
        routingCheckbox = new JCheckBox();
        annotationLabel = new JLabel();

        pollRateLabel.setText("Polling Rate");

        // Temporary String items, replaced by Long values in loadPollRateCombo before any getter
        // can read them.
        pollRateCombo.setModel(new DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        pollFeaturesLabel.setText("Poll the following features:");

        flowCheckbox.setSelected(true);
        flowCheckbox.setText("Flows");

        qosCheckbox.setSelected(true);
        qosCheckbox.setText("QoS");

        ipslaCheckbox.setText("IP SLA");
        ipslaCheckbox.setName("pollingPanel"); // NOI18N

        lanCheckbox.setText("LAN*");
        lanCheckbox.setName("pollingPanel"); // NOI18N

        routingCheckbox.setText("Routing");
        routingCheckbox.setName("pollingPanel"); // NOI18N

        annotationLabel.setText("* LAN polling");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Nested groups give the annotation, LAN and routing rows their own container gaps. The
        // flow box can stretch from 279 px upward, and the combo is fixed at 194 px wide.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(71, 71, 71)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(annotationLabel)
                                                .addContainerGap())
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(lanCheckbox)
                                                        .addContainerGap())
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(routingCheckbox)
                                                                .addContainerGap())
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(flowCheckbox, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                                                                        .addComponent(qosCheckbox)
                                                                        .addComponent(ipslaCheckbox)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(pollRateLabel)
                                                                                .addGap(18, 18, 18)
                                                                                .addComponent(pollRateCombo, GroupLayout.PREFERRED_SIZE, 194, GroupLayout.PREFERRED_SIZE))
                                                                        .addComponent(pollFeaturesLabel))
                                                                .addGap(50, 50, 50))))))
        );
        // Top-to-bottom order: the rate label and combo on one baseline, then the heading, flow,
        // QoS, IP SLA, routing, LAN and the annotation.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(48, 48, 48)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(pollRateLabel)
                                        .addComponent(pollRateCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(pollFeaturesLabel)
                                .addGap(16, 16, 16)
                                .addComponent(flowCheckbox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(qosCheckbox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(ipslaCheckbox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(routingCheckbox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(lanCheckbox)
                                .addGap(18, 18, 18)
                                .addComponent(annotationLabel)
                                .addGap(28, 28, 28))
        );
    }// </editor-fold>


    /**
     * Testing
     */
    public static void main(String[] args) {
        // Passed straight to the constructor, which calls
        // services.getClientLicensePropertiesService() through evalCheckboxes.
        final ClientServices services = null;

        // Frame creation is queued on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame myFrame = new JFrame();

                myFrame.setSize(new Dimension(520, 450));
                myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                PollingPanel pollingPanel = new PollingPanel(services);
                myFrame.setContentPane(pollingPanel);
                myFrame.setVisible(true);
            }
        });
    }

    /**
     * Registered as an action listener by setModelUpdater. Its update reports this panel as the
     * event source with type VALID_INFO to every listener.
     */
    public class ModelUpdater extends AbstractModelUpdater {

        public void update() {
            firePanelUpdated(new WizardPanelEvent(PollingPanel.this, WizardPanelEvent.Type.VALID_INFO));
        }
    }

    // Variables declaration - do not modify
    private JLabel annotationLabel;
    private JCheckBox flowCheckbox;
    private JCheckBox ipslaCheckbox;
    private JCheckBox lanCheckbox;
    private JLabel pollFeaturesLabel;
    /**
     * A raw type, because it holds Strings from initComponents at first and Longs after
     * loadPollRateCombo.
     */
    private JComboBox pollRateCombo;
    private JLabel pollRateLabel;
    private JCheckBox qosCheckbox;
    private JCheckBox routingCheckbox;
    // End of variables declaration

    /**
     * Time ListCellRenderer.
     */
    private static final class TimeRenderer extends DefaultListCellRenderer {

        /**
         * Starts from the default label, then replaces its text for positive Long values with a
         * duration built by repeated division. For example, 90061001 gives 1 ms, then 90061 s → 1
         * s, 1501 min → 1 min, 25 h → 1 h, and 1 day. The result is "1 day 1 hour 1 minute 1
         * second 1 millisecond".
         */
        public Component getListCellRendererComponent(JList list,
                                                      Object value, int index, boolean selected,
                                                      boolean cellHasFocus) {

            Component c = super.getListCellRendererComponent(list, value, index,
                    selected, cellHasFocus);

            if (c instanceof JLabel && value instanceof Long) {
                JLabel label = (JLabel) c;
                long time = ((Long) value).longValue();
                // Zero, negative and non-Long values keep the default text set by the superclass.
                if (time > 0) {
                    // Millisecond.
                    long millis = (time % 1000);
                    time /= 1000;
                    // Second.
                    long seconds = (time % 60);
                    time /= 60;
                    // Minute.
                    long minutes = (time % 60);
                    time /= 60;
                    // Hour.
                    long hours = (time % 24);
                    time /= 24;
                    // Day.
                    long days = time;

                    StringBuffer buf = new StringBuffer();
                    // Zero units are skipped and a unit is pluralised only above one. For example,
                    // 900000 ms renders as just "15 minutes", and 3600000 as "1 hour".
                    if (days > 0) {
                        buf.append(days).append(" day");
                        if (days > 1) {
                            buf.append("s");
                        }
                    }
                    if (hours > 0) {
                        // Adds a separating space only after an earlier unit has been written, so
                        // the text never starts with a space.
                        if (buf.length() > 0) buf.append(" ");
                        buf.append(hours).append(" hour");
                        if (hours > 1) {
                            buf.append("s");
                        }
                    }
                    if (minutes > 0) {
                        if (buf.length() > 0) buf.append(" ");
                        buf.append(minutes).append(" minute");
                        if (minutes > 1) {
                            buf.append("s");
                        }
                    }
                    if (seconds > 0) {
                        if (buf.length() > 0) buf.append(" ");
                        buf.append(seconds).append(" second");
                        if (seconds > 1) {
                            buf.append("s");
                        }
                    }
                    if (millis > 0) {
                        if (buf.length() > 0) buf.append(" ");
                        buf.append(millis).append(" millisecond");
                        if (millis > 1) {
                            buf.append("s");
                        }
                    }
                    label.setText(buf.toString());
                }
            }
            return c;
        }
    }

}
