/*
 * Renders the legend name cell with a color swatch for leaf legends and orange text when drops
 * apply to it. With the public constructor there is no chart type or monitor model, so the
 * legend's own hasDrop flag decides. With the chart-type constructor the hierarchy monitor model
 * decides: interface-drop charts check the interface's inbound or outbound drops by direction, and
 * other charts look for the legend's last two path elements among the service policy's classes
 * with drops. Otherwise the foreground goes back to the table's normal or selection color.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class QosLegendRenderer extends DefaultTableCellRenderer {
    /**
     * Null when built through the public constructor, which switches rendering to the legend's own
     * drop flag.
     */
    private final QosChartType chartType;

    private final ColorsService colorsService;

    private final DeviceSerial serial;

    private final String interfaceName;

    /**
     * Set only by the chart-type constructor; every use sits behind a non-null chartType check.
     */
    private final HierarchyMonitorModel monitorModel;

    public QosLegendRenderer(ClientServices services, DeviceSerial serial, String interfaceName) {
        super();
        ValidationUtils.checkNull(services);
        this.serial = serial;
        this.interfaceName = interfaceName;
        chartType = null;
        monitorModel = null;
        colorsService = services.getCSPColorsService();
    }

    /**
     * A null chart type is rejected here because this constructor exists to take the monitor-model
     * path.
     */
    QosLegendRenderer(ClientServices services, QosChartType chartType, DeviceSerial serial, String interfaceName) {
        super();
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(chartType);

        this.chartType = chartType;
        this.serial = serial;
        this.interfaceName = interfaceName;
        monitorModel = services.getHierarchyMonitorModel();
        colorsService = services.getCSPColorsService();
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Values that are not legend rows stay as the superclass drew them.
        if (!(value instanceof QosBaseLegendRow)) {
            return label;
        }

        QosBaseLegendRow<?> legendRow = (QosBaseLegendRow<?>) value;
        QosBaseLegend legend = legendRow.getLegend();

        label.setHorizontalAlignment(SwingConstants.LEADING);
        label.setText(legend.getName());

        // Only leaves get a swatch; the legend's own color is used if set, otherwise a color is
        // looked up by legend name through the colors service. Non-leaf rows clear the icon
        // because the label is reused across cells.
        if (legend.getIsLeaf()) {
            Color color = legend.getColor();
            if (color == null) {
                color = LiveActionColorUtils.getColor(colorsService, legend.getName());
            }
            ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
            label.setIcon(colorIcon);
        } else      {
            label.setIcon(null);
        }

        // Shows the interface drops in the legend. This is not perfect as there is no time
        // reference for them.

        if (chartType != null) {
            if (chartType == QosChartType.IN_INTERFACE_DROP || chartType == QosChartType.OUT_INTERFACE_DROP) {
                setInterfaceDropsColor(table, label, isSelected);
            } else if (serial != null) {
                // we want to put the class in orange
                ServicePolicyMonitorModel policyModel = monitorModel.getServicePolicy(serial, interfaceName, chartType.getDirection());
                if (policyModel != null) {
                    boolean hasDrops = false;
                    for (String clazz : policyModel.getClassesWithDrops()) {
                        // Copied to a list so its last two elements can be read by index.
                        List<String> path = new ArrayList<>(legend.getPath());

                        // does not make sense to change the label color if the class is not a child of a policy
                        if (path.size() > 1) {
                            // Classes are matched as policy/class: a path ending in Policy1 then
                            // Voice matches the entry Policy1/Voice. A one-element path never
                            // matches.
                            String policyName = path.get(path.size() - 2);
                            String className = path.get(path.size() - 1);
                            if (clazz.equals(policyName + "/" + className)) {
                                hasDrops = true;
                                break;
                            }
                        }
                    }
                    setLabelColor(table, isSelected, label, hasDrops);
                } else {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                }
            } else {
                label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            }
        } else if (legend.hasDrop()) {
            label.setForeground(Color.ORANGE);
        } else {
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }

        return label;
    }

    private void setInterfaceDropsColor(JTable table, JLabel label, boolean isSelected) {
        // Without a serial or an interface model the label keeps the foreground the superclass
        // gave it.
        if (serial == null) {
            return;
        }
        InterfaceMonitorModel interfaceModel = monitorModel.getInterface(serial, interfaceName);
        if (interfaceModel == null) {
            return;
        }
        // The chart's direction decides which drop flag counts: an input chart turns orange only
        // for inbound drops, an output chart only for outbound ones.
        if (interfaceModel.hasIfDropsIn() && chartType.getDirection().equals(InterfaceDirection.INPUT)) {
            label.setForeground(Color.ORANGE);
        } else if (interfaceModel.hasIfDropsOut() && chartType.getDirection().equals(InterfaceDirection.OUTPUT)) {
            label.setForeground(Color.ORANGE);
        } else {
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }
    }

    /**
     * Orange when drops were found, otherwise the table's normal or selection foreground depending
     * on whether the row is selected.
     */
    private static void setLabelColor(JTable table, boolean isSelected, JLabel label, boolean hasDrops) {
        if (hasDrops) {
            label.setForeground(Color.ORANGE);
        } else {
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }
    }
}
