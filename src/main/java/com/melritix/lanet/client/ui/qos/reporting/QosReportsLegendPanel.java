/*
 * A Swing panel that shows the legend table of one QoS chart, with a command bar above it holding
 * a unit-aware title and an Options menu. The constructor reads the legend unit preference and
 * creates one empty legend list. That list is shared by a selection model and a tree-table model,
 * and both are wrapped in a QosReportLegendTableScrollPane that does the actual table work.
 * Pre-policy, post-policy and class-drop charts also get a policy combo box stacked above the
 * table. Later legend data arrives through newLegendData, and the listener-registration methods
 * delegate to the scroll pane or the combo box.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.qos.interfce.LegendDataListener;
import com.melritix.lanet.client.ui.qos.interfce.LegendSelectionListener;
import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegend;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendDataEvent;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendSelectionModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.monitor.samplebase.constants.SampleBaseConstants;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.melritix.lanet.commons.ui.preferences.UnitType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosReportsLegendPanel extends JPanel
        implements LegendDataListener<QosBaseLegend> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final ClientPreferences preferences;

    private final QosChartType chartType;
    private final DeviceSerial deviceSerial;
    private final String deviceName;
    private final String interfaceName;
    private final Date start;
    private final Date end;
    private JPanel parent;
    /**
     * Resolved from the general "legendUnitType" preference; it only matters for the unit chosen
     * in the title.
     */
    private UnitType unitType;
    /**
     * Null until updatePolicyCombo first runs, which for policy chart types happens during
     * construction, when it is set to SampleBaseConstants.NO_POLICY.
     */
    private String currentPolicyName = null;

    /**
     * Its text is both the visible title and part of the header line written by exportData.
     */
    private JLabel titlaLabel;

    private QosReportLegendTableScrollPane scrollPane;
    /**
     * Only assigned in the constructor's policy branch, so the policy methods below rely on the
     * chart's data type being PRE_POLICY, POST_POLICY or CLASS_DROP.
     */
    private JComboBox policyCombo;

    public QosReportsLegendPanel(
            final JPanel parent,
            final ClientServices services,
            final DeviceSerial deviceSerial,
            final String deviceName,
            final String interfaceName,
            final Date start,
            final Date end,
            final QosChartType chartType,
            final QoSHistoricalChartType qosHistoricalChartType) {
        super();

        this.parent = parent;
        this.services = services;
        // The preference lookup must happen before createCommandBar runs, because the title's unit
        // depends on unitType.
        this.preferences = services.getClientPreferences();
        String pref = this.preferences.getGeneralStringPreference("legendUnitType");
        this.unitType = UnitType.getEnumForName(pref);

        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.start = start;
        this.end = end;
        this.chartType = chartType;
        this.deviceName = deviceName;

        super.setOpaque(false);
        super.setLayout(new BorderLayout());

        // Starts empty; the same list instance is handed to both the selection model and the
        // tree-table model so they see the same legends once data arrives.
        final List<QosBaseLegend> legends = new ArrayList<>(0);
        final QosLegendSelectionModel<QosBaseLegend> selectionModel =
                new QosLegendSelectionModel<>(legends);
        final QosReportLegendTreeTableModel model =
                new QosReportLegendTreeTableModel(qosHistoricalChartType, legends, selectionModel);
        this.scrollPane =
                new QosReportLegendTableScrollPane(
                        services, model, selectionModel, deviceSerial, interfaceName);

        // The command bar is built after scrollPane is assigned; its menu actions look up
        // scrollPane only when clicked.
        super.add(createCommandBar(), BorderLayout.NORTH);
        QosDataType chartDataType = chartType.getDataType();
        // These three data types carry a policy dimension, so the combo is placed NORTH and the
        // table CENTER inside an inner panel that fills this panel's centre.
        if (chartDataType == QosDataType.PRE_POLICY
                || chartDataType == QosDataType.POST_POLICY
                || chartDataType == QosDataType.CLASS_DROP) {
            JPanel panel = new JPanel();
            this.policyCombo = this.createPolicyComboBox();
            panel.setLayout(new BorderLayout());
            panel.add(this.policyCombo, BorderLayout.NORTH);
            panel.add(this.scrollPane, BorderLayout.CENTER);
            super.add(panel, BorderLayout.CENTER);
        } else {
            super.add(this.scrollPane, BorderLayout.CENTER);
        }
    }

    private CommandBar createCommandBar() {
        final CommandBar toolBar = new CommandBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.setMenuBar(true);
        toolBar.setPaintBackground(false);
        toolBar.setOpaque(false);
        toolBar.setBackground(Color.WHITE);
        toolBar.setStretch(true);

        String unitString = "";

        // The checks run in order, so the Percentage preference wins over the data type; for
        // example, an INTERFACE chart with a Percentage preference is titled in percent rather
        // than pps.
        if (UnitType.Percentage.equals(unitType)
                || QosDataType.CPU_MEMORY_USAGE.equals(chartType.getDataType())
                || QosDataType.INTERFACE_UTILIZATION.equals(chartType.getDataType())) {
            unitString = Unit.Percent.getName();
        } else if (QosDataType.INTERFACE.equals(chartType.getDataType())
                || QosDataType.INTERFACE_DROP.equals(chartType.getDataType())) {
            unitString = Unit.Pps.toString();
        } else {
            // Any data type not matched above, with a non-percentage preference, falls back to
            // Kbps.
            unitString = Unit.Kbps.getName();
        }

        final String title = chartType.getDataType().getDescription() + " in " + unitString;
        titlaLabel = new JLabel(title);
        toolBar.add(titlaLabel);

        // The expansion separates the left-aligned title from the Options menu that follows it.
        toolBar.addExpansion();

        final JMenu optionsMenu = new JMenu("Options");
        optionsMenu.setOpaque(false);
        optionsMenu.setIcon(
                SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/option.png"));
        // LEADING puts the "Options" text before its icon.
        optionsMenu.setHorizontalTextPosition(SwingConstants.LEADING);
        optionsMenu.setIconTextGap(4);
        Icon icon =
                SDFIconsFactory.getImageIcon(
                        "/com/melritix/lanet/commons/ui/images/selectAll.png");
        optionsMenu.add(
                new AbstractAction("Select all", icon) {
                    public void actionPerformed(ActionEvent e) {
                        scrollPane.selectAllLegends();
                    }
                });
        icon =
                SDFIconsFactory.getImageIcon(
                        "/com/melritix/lanet/commons/ui/images/selectNone.png");
        optionsMenu.add(
                new AbstractAction("Select none", icon) {
                    public void actionPerformed(ActionEvent e) {
                        scrollPane.deselectAllLegends();
                    }
                });
        icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export.png");
        optionsMenu.add(
                new AbstractAction("Export legend data", icon) {
                    public void actionPerformed(ActionEvent e) {
                        exportData();
                    }
                });

        toolBar.add(optionsMenu);

        return toolBar;
    }

    private JComboBox createPolicyComboBox() {
        // The initial combo holds only the no-policy entry until updatePolicyCombo is called with
        // real policy names.
        String policyName = SampleBaseConstants.NO_POLICY;
        List<String> policyList = new ArrayList<>();
        policyList.add(policyName);
        return createPolicyComboBox(policyList, policyName);
    }

    private JComboBox createPolicyComboBox(List<String> policyList, String currentPolicy) {
        policyCombo = new JComboBox();
        updatePolicyCombo(policyList, currentPolicy);
        return policyCombo;
    }

    /**
     * Rebuilds the combo's items and then selects currentPolicy; an empty list gets NO_POLICY
     * appended, which changes the caller's own list. Removing and re-adding items can fire item
     * events to any listener added through addPolicySelectionListener.
     */
    public void updatePolicyCombo(List<String> policyList, String currentPolicy) {
        this.currentPolicyName = currentPolicy;
        policyCombo.removeAllItems();
        if (policyList.size() == 0) policyList.add(SampleBaseConstants.NO_POLICY);

        for (String policy : policyList) {
            policyCombo.addItem(policy);
        }
        policyCombo.setSelectedItem(this.currentPolicyName);
    }

    /**
     * Only touches the combo when the name actually differs, so repeating the same policy does not
     * fire a new selection. currentPolicyName is dereferenced here, so updatePolicyCombo must have
     * run first.
     */
    public void updateCurrentPolicy(String currentPolicy) {
        if (!this.currentPolicyName.equals(currentPolicy)) {
            this.currentPolicyName = currentPolicy;
            policyCombo.setSelectedItem(currentPolicy);
        }
    }

    private void exportData() {
        // A null file means the user closed the prompt without choosing one, and nothing is
        // written.
        File file =
                ClientDialogs.promptExportLegendData(this.preferences, JideSwingUtilities.getFrame(this));
        if (file != null) {
            try (FileWriter out = new FileWriter(file)) {
                // The switch has only a default branch, so every chart type is exported the same
                // way.
                switch (this.chartType) {
                    default:
                        // Header line, for example "core1 - <direction> - Class drops in Kbps",
                        // followed by an empty line before the table rows.
                        out.write(
                                this.deviceName
                                        + " - "
                                        + this.chartType.getDirection()
                                        + " - "
                                        + this.titlaLabel.getText()
                                        + System.getProperty("line.separator"));
                        out.write(String.format("%n"));
                        // The scroll pane writes the table rows through the same open writer, so
                        // they follow the header; try-with-resources closes the writer afterwards.
                        scrollPane.writeOutLegendTableData(file, out);
                        break;
                }
            } catch (IOException ex) {
                // Write failures are reported to the user and logged rather than propagated.
                JOptionPane.showMessageDialog(
                        this,
                        "An exception has occurred.\n" + ex,
                        "Export Legend Data",
                        JOptionPane.ERROR_MESSAGE);
                LOGGER.error("Error exporting legend data.", ex);
            }
        }
    }

    public void addLegendSelectionListener(final LegendSelectionListener l) {
        scrollPane.addLegendSelectionListener(l);
    }

    public void removeLegendSelectionListener(final LegendSelectionListener l) {
        scrollPane.removeLegendSelectionListener(l);
    }

    public QosChartType getChartType() {
        return chartType;
    }

    @Override
    public void newLegendData(final QosLegendDataEvent<QosBaseLegend> e) {
        // Replaces the table's legends with the event's new set; this is how chart data reaches
        // the panel.
        scrollPane.updateLegends(e.getNewLegends());
    }

    /**
     * Requires the policy combo to exist (see policyCombo).
     */
    public void addPolicySelectionListener(ItemListener listener) {
        policyCombo.addItemListener(listener);
    }
}
