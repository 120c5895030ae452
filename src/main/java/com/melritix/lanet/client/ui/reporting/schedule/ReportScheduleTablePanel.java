/*
 * Shows the schedule model in a scrolling JTable inside a titled border and adds a right-click
 * menu to the period columns. A right click on Hourly, Daily, Weekly or Monthly opens a popup
 * whose two items call the model's add or clear method for that period, which ticks or clears that
 * column for every row. The getAll* methods hand the model's merged lists through, so the panel's
 * owner reads the edited schedule from here.
 */
package com.melritix.lanet.client.ui.reporting.schedule;

import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ReportScheduleTablePanel extends JPanel {

	/**
	 * Built once in the constructor and shared by the table, the popup actions and the getters, so
	 * checkbox edits show up in what the getters return.
	 */
	private final ReportScheduleTableModel model;

	public ReportScheduleTablePanel(ClientServices services) {
		ValidationUtils.checkNull(services);
		// One column and one row, both set to fill and grow, so the scroll pane takes the whole
		// panel.
		setLayout(new MigLayout("", "[fill,grow]", "[fill,grow]"));
		
		this.model = new ReportScheduleTableModel(services);
		
		final JTable table = new JTable(model);
		table.setShowGrid(false);
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Left clicks are left to the table's normal checkbox editing.
				if (!SwingUtilities.isRightMouseButton(e)) {
					return;
				}
				
				// column is a view index, and table.getColumnName maps it to the model's header,
				// so the name test below still matches after the user drags columns into another
				// order.
				final int column = table.columnAtPoint(e.getPoint());
				String columnName = table.getColumnName(column);
				
				// The Report and Technology columns get no menu.
				if (!ReportScheduleTableModel.HOURLY.equals(columnName) && 
						!ReportScheduleTableModel.DAILY.equals(columnName) && 
						!ReportScheduleTableModel.WEEKLY.equals(columnName) && 
						!ReportScheduleTableModel.MONTHLY.equals(columnName)) {
					return;
				}
				
				// A new popup and new items are built on each right click, and each action reads
				// the column name again when it is chosen.
				JPopupMenu popup = new JPopupMenu();

				final JMenuItem selectAllMenuItem = new JMenuItem("Schedule All");
				selectAllMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String columnName = table.getColumnName(column);
						if (ReportScheduleTableModel.HOURLY.equals(columnName)) {
							// Ticks the hourly box on every row.
							model.addHourlyReports();
						} else if (ReportScheduleTableModel.DAILY.equals(columnName)) {
							model.addDailyReports();
						} else if (ReportScheduleTableModel.WEEKLY.equals(columnName)) { 
							model.addWeeklyReports();
						} else if (ReportScheduleTableModel.MONTHLY.equals(columnName)) {
							model.addMonthlyReports();
						}
					}
				});
				popup.add(selectAllMenuItem);

				final JMenuItem deselectAllMenuItem = new JMenuItem("Un-schedule All");
				deselectAllMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String columnName = table.getColumnName(column);
						if (ReportScheduleTableModel.HOURLY.equals(columnName)) {
							// Clears the column; unsupported scheduled reports held by the model
							// are kept.
							model.clearHourlyReports();
						} else if (ReportScheduleTableModel.DAILY.equals(columnName)) {
							model.clearDailyReports();
						} else if (ReportScheduleTableModel.WEEKLY.equals(columnName)) { 
							model.clearWeeklyReports();
						} else if (ReportScheduleTableModel.MONTHLY.equals(columnName)) {
							model.clearMonthlyReports();
						}
					}
				});
				popup.add(deselectAllMenuItem);

				// The click point is already in table coordinates, so it is used as it is.
				popup.show(table, e.getX(), e.getY());
			}
		});

		JScrollPane pane = new JScrollPane(table);
		// A white viewport keeps the empty area below the last row the same colour as the rows.
		pane.getViewport().setBackground(Color.WHITE);
		pane.setBorder(null);
		
		this.setBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, 15), "Custom Reports"));
		
		JLabel text = new JLabel("The following reports are scheduled to execute daily, weekly, or both.");
		JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		textPanel.add(text);
		
		// The scroll pane goes into the single cell set up by the MigLayout constraints.
		add(pane, "cell 0 0");
	}
	
	/**
	 * The result includes scheduled reports that failed the license check, not only the rows
	 * ticked in the table.
	 */
	public List<CustomReport> getAllHourlyReports() {
		return this.model.getAllHourlyReports();
	}

	public List<CustomReport> getAllDailyReports() {
		return this.model.getAllDailyReports();
	}

	public List<CustomReport> getAllWeeklyReports() {
		return this.model.getAllWeeklyReports();
	}
	
	public List<CustomReport> getAllMonthlyReports() {
		return this.model.getAllMonthlyReports();
	}
}
