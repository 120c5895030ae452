/*
 * Builds the legend area for one QoS chart: a command bar with a title naming the data type and
 * unit, an Options menu, and a scrollable legend table below it. The constructor creates an empty
 * legend list for a selection model and a tree table model, wraps that model in a total model, and
 * hands all three to the scroll pane, which then handles selection, display and export of rows.
 * New data arrives through newLegendData, unit changes through setUnitType, and dispose releases
 * the tree table model. Menu actions and listener registration are forwarded to the scroll pane.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.qos.clazz.QosClassChartsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.melritix.lanet.commons.ui.preferences.UnitType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosLegendPanel extends JPanel implements LegendDataListener<QosLegend> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Kept for reading the unit preference here and for the export file dialog later.
     */
    private ClientPreferences preferences;

    private UnitType unitType;

    private String interfaceName;

    private QosChartType chartType;

    private JLabel titleLabel;

    private QosLegendTableScrollPane scrollPane;

    private CommandBar toolBar;

    private JMenu optionsMenu;

    private QosLegendTreeTableModel model;
    
    private String deviceName;

    public QosLegendPanel(
            ClientServices services,
            DeviceSerial deviceSerial,
            String deviceName,
            String interfaceName,
            String interfaceSpeed,
            QosChartType chartType,
            QosClassChartsManager qosClassChartManager,
            boolean reportSorting) {
        super();
        this.interfaceName = interfaceName;
        this.chartType = chartType;
        preferences = services.getClientPreferences();
        // The unit comes from the general string preference legendUnitType mapped to a UnitType;
        // createCommandBar reads it to choose the title's unit.
        String pref = preferences.getGeneralStringPreference("legendUnitType");
        unitType = UnitType.getEnumForName(pref);

        setLayout(new BorderLayout());
        this.deviceName = deviceName;
        
        // Starts empty, so the selection model begins with no entries; rows arrive later through
        // newLegendData.
        List<QosLegend> legends =
                new ArrayList<QosLegend>(0);
        QosLegend totalLegend =
                new QosLegend("Total", new ArrayList<String>());
        QosLegendSelectionModel<QosLegend> selectionModel =
                new QosLegendSelectionModel<QosLegend>(legends);
        model =
                new QosLegendTreeTableModel(services, deviceSerial, interfaceName, legends, selectionModel, chartType, reportSorting);
        // The total model wraps the main model and holds the total row, which starts as a legend
        // named Total with an empty list.
        QosLegendTreeTableTotalModel totalModel =
                new QosLegendTreeTableTotalModel(model, totalLegend);
        scrollPane =
                new QosLegendTableScrollPane(services, deviceSerial, deviceName, interfaceName, interfaceSpeed, this.model, totalModel, selectionModel, chartType, qosClassChartManager);
        add(scrollPane, BorderLayout.CENTER);
        add(createCommandBar(), BorderLayout.NORTH);
    }

    private CommandBar createCommandBar() {
        toolBar = new CommandBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.setMenuBar(true);
        toolBar.setPaintBackground(false);
        toolBar.setStretch(true);
        String unitString = "";
        // Percent when the unit is Percentage; otherwise packets per second for interface and
        // interface-drop data and kilobits per second for everything else, so an INTERFACE_DROP
        // chart outside percentage mode gets the Pps unit.
        if (unitType == UnitType.Percentage) {
            unitString = Unit.Percent.getName();
        } else {
            if (chartType.getDataType() == QosDataType.INTERFACE || chartType.getDataType() == QosDataType.INTERFACE_DROP) {
                unitString = Unit.Pps.toString();
            } else {
                unitString = Unit.Kbps.getName();
            }
        }
        // The title reads as the data type description, then " in ", then the unit string.
        String title = chartType.getDataType().getDescription() + " in " + unitString;
        titleLabel = new JLabel(title);
        toolBar.add(titleLabel);
        // The expansion takes up the free space so the Options menu added next sits at the far end
        // of the stretched bar.
        toolBar.addExpansion();

        optionsMenu = new JMenu("Options");
        optionsMenu.setIcon(SDFIconsFactory.getImageIcon(
                "/com/melritix/lanet/commons/ui/images/option.png"));
        // Places the menu text before its icon.
        optionsMenu.setHorizontalTextPosition(SwingConstants.LEADING);
        optionsMenu.setIconTextGap(4);

        Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectAll.png");
        optionsMenu.add(new AbstractAction("Select All", icon) {
            public void actionPerformed(ActionEvent e) {
                scrollPane.selectAllLegends();
            }
        });

        icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectNone.png");
        optionsMenu.add(new AbstractAction("Select None",
                icon) {
            public void actionPerformed(ActionEvent e) {
                scrollPane.deselectAllLegends();
            }
        });

        icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export.png");
        optionsMenu.add(new AbstractAction("Export Legend Data",
                icon) {
            public void actionPerformed(ActionEvent e) {
                exportData();
            }
        });

        toolBar.add(optionsMenu);
        return toolBar;
    }

    public void setTopN(int topN) {
    }
    
    /**
     * Repeats the unit choice made in createCommandBar so the title follows the new unit, then
     * passes the unit on to the scroll pane.
     */
    public void setUnitType(UnitType unitType) {
		this.unitType = unitType;

		String unitString = "";
		if (unitType == UnitType.Percentage) {
			unitString = Unit.Percent.getName();
		} else {
			if (chartType.getDataType() == QosDataType.INTERFACE || chartType.getDataType() == QosDataType.INTERFACE_DROP) {
				unitString = Unit.Pps.toString();
			} else {
				unitString = Unit.Kbps.getName();
			}
		}
		String title = chartType.getDataType().getDescription() + " in " + unitString;
		titleLabel.setText(title);

		scrollPane.setUnitType(unitType);
    }

	public void resetPeak() {
		chartType.getDirection();
	}

    private void exportData() {
		// A null file from the dialog means nothing is written.
		File file = ClientDialogs.promptExportLegendData(preferences, JideSwingUtilities.getFrame(this));
		if (file != null) {
            // try-with-resources closes the writer whether or not writing succeeds; the scroll
            // pane writes the rows through this same open writer after the header.
            try (FileWriter out = new FileWriter(file)) {
                
                // write header
                String info = deviceName + " - " + interfaceName + " - " + chartType.getDirection();
                // The header is a single line of device name, interface name, direction and title
                // joined by " - " and ended by the platform line separator.
                info = info + " - " + titleLabel.getText() + System.getProperty("line.separator");
                out.write(info);
                
                // write legend info
				scrollPane.writeOutLegendTableData(file, out);
			} catch (IOException ex) {
				// An IOException from opening or writing is both shown to the user and logged;
				// whatever was already written stays in the file.
				JOptionPane.showMessageDialog(this,
						"An exception has occurred." + "\n" + ex,
						"Export Legend Data", JOptionPane.ERROR_MESSAGE);
				LOGGER.error("Error exporting legend data.", ex);
			}
		}
	}
    
    public void addLegendSelectionListener(LegendSelectionListener l) {
        scrollPane.addLegendSelectionListener(l);
    }
    
    public void removeLegendSelectionListener(LegendSelectionListener l) {
        scrollPane.removeLegendSelectionListener(l);
    }

    public QosChartType getChartType() {
        return chartType;
    }

    /**
     * Replaces the table's legends and total row with the ones carried by the event.
     */
    @Override
    public void newLegendData(QosLegendDataEvent<QosLegend> e) {
        scrollPane.updateLegends(e.getNewLegends(), e.getTotalLegend());
    }
    
    public QosLegendTableScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Only detaches the label from the bar; the field still refers to it, so setUnitType keeps
     * updating the detached label.
     */
    public void removeTitleLabel() {
        toolBar.remove(titleLabel);
    }

    public void removeOptionsMenu() {
        toolBar.remove(optionsMenu);
    }
    
    public JMenu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * Only the tree table model is disposed here.
     */
    public void dispose() {
        model.dispose();
    }
}
