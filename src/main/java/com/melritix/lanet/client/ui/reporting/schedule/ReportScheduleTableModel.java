/*
 * Builds the data behind a schedule grid: one row for each custom report that passes the license
 * check, sorted by name, with a name column, a technology column and four checkbox columns for
 * hourly, daily, weekly and monthly. At construction the manager's current schedule is split per
 * period into reports that pass the check, which the checkboxes read and edit, and reports that
 * fail, which are set aside and never edited. Checkbox edits and the bulk add and clear methods
 * change only the passing lists and then fire a full data change. The getAll* methods return the
 * passing entries plus the set-aside ones, so a caller also gets back the schedule entries the
 * grid never displayed.
 */
package com.melritix.lanet.client.ui.reporting.schedule;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A model for the table in {@link ReportScheduleTablePanel}
 */
public class ReportScheduleTableModel extends AbstractTableModel {

	/**
	 * Rows of the table in name order; a row index in every method below means
	 * allReports.get(rowIndex).
	 */
	private final List<CustomReport> allReports;

	/**
	 * Each period has a pair of lists: the first holds scheduled reports that passed the license
	 * check and is what the checkboxes show and edit; its "notSupported" partner holds the rest
	 * and is only read back by the matching getAll* method.
	 */
	private final List<CustomReport> hourlyReports;
	private final List<CustomReport> notSupportedHourlyReports;

	private final List<CustomReport> dailyReports;
	private final List<CustomReport> notSupportedDailyReports;

	private final List<CustomReport> weeklyReports;
	private final List<CustomReport> notSupportedWeeklyReports;

	private final List<CustomReport> monthlyReports;
	private final List<CustomReport> notSupportedMonthlyReports;

	/**
	 * Package-visible so the panel can compare header text against these names; TYPE heads the
	 * second column.
	 */
	static final String TYPE = "Technology";
	static final String HOURLY = "Hourly";
	static final String DAILY = "Daily";
	static final String WEEKLY = "Weekly";
	static final String MONTHLY = "Monthly";

	/**
	 * This order fixes the indices the switch statements rely on: 0 name, 1 technology, 2 to 5
	 * hourly, daily, weekly, monthly.
	 */
	private static String[] COLUMN_NAMES = { "Report", TYPE, HOURLY, DAILY, WEEKLY, MONTHLY };

	public ReportScheduleTableModel(ClientServices services) {
		ValidationUtils.checkNull(services);
		
		// init empty lists
		this.hourlyReports = new ArrayList<CustomReport>();
		this.dailyReports = new ArrayList<CustomReport>();
		this.weeklyReports = new ArrayList<CustomReport>();
		this.monthlyReports = new ArrayList<CustomReport>();
		
		this.notSupportedHourlyReports = new ArrayList<CustomReport>();
		this.notSupportedDailyReports = new ArrayList<CustomReport>();
		this.notSupportedWeeklyReports = new ArrayList<CustomReport>();
		this.notSupportedMonthlyReports = new ArrayList<CustomReport>();
		
		// get reports schedule info
		ReportSchedule schedule = services.getReportManager().getReportSchedule();
		
		// create supported/not supported lists based on scheduled reports
		populateReportLists(services, schedule.getHourlyReports(), this.hourlyReports, this.notSupportedHourlyReports);
		// The same split is done for each remaining period; every schedule list is handled on its
		// own, so one report can land in several period lists.
		populateReportLists(services, schedule.getDailyReports(), this.dailyReports, this.notSupportedDailyReports);
		populateReportLists(services, schedule.getWeeklyReports(), this.weeklyReports, this.notSupportedWeeklyReports);
		populateReportLists(services, schedule.getMonthlyReports(), this.monthlyReports, this.notSupportedMonthlyReports);
		
		// get all reports
		this.allReports = new ArrayList<CustomReport>();
		// Rows come from every custom report the manager returns, whether scheduled or not, and
		// reports that fail the license check get no row.
		List<CustomReport> reports = new ArrayList<CustomReport>(services.getReportManager().getCustomReports());
		for(CustomReport r : reports) {
			if(ReportScheduleUtils.isCustomReportSupported(services.getClientLicensePropertiesService(), r)) {
				// if supported add to list
				this.allReports.add(r);
			}
		}
		
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because upper-case
		// letters have lower char values; a null name would throw NullPointerException here.
		Collections.sort(allReports, new Comparator<CustomReport>() {
			@Override
			public int compare(CustomReport o1, CustomReport o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
	}
	
	/**
	 * This method takes the 'inputReports' list, decides which report should get 
	 * placed in the 'supportedReports' and which ones placed in the 'notSupportedReports'
	 */
	private void populateReportLists(ClientServices services, List<CustomReport> inputReports, List<CustomReport> supportedReports, List<CustomReport> notSupportedReports) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(inputReports);
		ValidationUtils.checkNull(supportedReports);
		ValidationUtils.checkNull(notSupportedReports);
		
		// Input order is kept in both outputs, and the outputs are appended to rather than
		// cleared, so each call needs fresh lists.
		for(CustomReport c : inputReports) {
			if(ReportScheduleUtils.isCustomReportSupported(services.getClientLicensePropertiesService(), c)) {
				supportedReports.add(c);
			} else {
				notSupportedReports.add(c);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public int getRowCount() {
		return allReports.size();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the name column is locked; column 1 counts as editable, but its String value
		// reaches setValueAt as a non-Boolean and is dropped there.
		return columnIndex != 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		// The index goes to a name and back to an index through COLUMN_NAMES; getColumnName first
		// throws IllegalArgumentException for indices outside 0 to 5, and with the distinct names
		// the lookup returns the same index.
		String column = this.getColumnName(columnIndex);
		int col = Arrays.asList(COLUMN_NAMES).indexOf(column);
		
		switch (col) {
		case 0:
			return allReports.get(rowIndex).getName();
		case 1:
			return allReports.get(rowIndex).getTechnology().toString();
		case 2:
			// The checkbox is ticked when hasReport finds this row's report in the period's
			// passing list.
			return ReportScheduleUtils.hasReport(hourlyReports, allReports.get(rowIndex));
		case 3:
			return ReportScheduleUtils.hasReport(dailyReports, allReports.get(rowIndex));
		case 4:
			return ReportScheduleUtils.hasReport(weeklyReports, allReports.get(rowIndex));
		case 5:
			return ReportScheduleUtils.hasReport(monthlyReports, allReports.get(rowIndex));
		default:
			throw new IllegalArgumentException("col must be between 0 and 5, inclusive");
		}
	}

	void addHourlyReports() {
		// Replaces the passing hourly list with every row, and the unsupported hourly entries stay
		// as they were; fireTableDataChanged makes the JTable repaint every checkbox.
		this.hourlyReports.clear();
		this.hourlyReports.addAll(allReports);
		this.fireTableDataChanged();
	}

	void addDailyReports() {
		this.dailyReports.clear();
		this.dailyReports.addAll(allReports);
		this.fireTableDataChanged();
	}

	void addWeeklyReports() {
		this.weeklyReports.clear();
		this.weeklyReports.addAll(allReports);
		this.fireTableDataChanged();
	}
	
	void addMonthlyReports() {
		this.monthlyReports.clear();
		this.monthlyReports.addAll(allReports);
		this.fireTableDataChanged(); 
	}

	/**
	 * Empties only the passing list, so unsupported scheduled entries still come back from
	 * getAllHourlyReports.
	 */
	void clearHourlyReports() {
		this.hourlyReports.clear();
		this.fireTableDataChanged();
	}

	void clearDailyReports() {
		this.dailyReports.clear();
		this.fireTableDataChanged();
	}

	void clearWeeklyReports() {
		this.weeklyReports.clear();
		this.fireTableDataChanged();
	}
	
	void clearMonthlyReports() {
		this.monthlyReports.clear();
		this.fireTableDataChanged();
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Values that are not Boolean are ignored and fire no event.
		if (!(value instanceof Boolean)) {
			return;
		}
		
		String column = this.getColumnName(columnIndex);
		int col = Arrays.asList(COLUMN_NAMES).indexOf(column);
		
		boolean b = (Boolean) value;
		CustomReport report = this.allReports.get(rowIndex);
		
		List<CustomReport> temp;
		
		switch (col) {
		case 2:
			if (b) {
				this.hourlyReports.add(report);
			} else {
				// Unchecking takes the list returned by removeReport and writes it back into the
				// same list object, because the field is final and the getters read that object.
				temp = ReportScheduleUtils.removeReport(this.hourlyReports, report);
				this.hourlyReports.clear();
				this.hourlyReports.addAll(temp);
			}
			break;
		case 3:
			if (b) {
				this.dailyReports.add(report);
			} else {
				temp = ReportScheduleUtils.removeReport(this.dailyReports, report);
				this.dailyReports.clear();
				this.dailyReports.addAll(temp);
			}
			break;
		case 4:
			if (b) {
				this.weeklyReports.add(report);
			} else {
				temp = ReportScheduleUtils.removeReport(this.weeklyReports, report);
				this.weeklyReports.clear();
				this.weeklyReports.addAll(temp);
			}
			break;
		case 5:
			if (b) {
				this.monthlyReports.add(report);
			} else {
				temp = ReportScheduleUtils.removeReport(this.monthlyReports, report);
				this.monthlyReports.clear();
				this.monthlyReports.addAll(temp);
			}
			break;
		default:
			// Reached only by a Boolean set on column 0 or 1.
			throw new IllegalArgumentException("only columns 2, 3, 4, 5 are editable");
		}
		
		// Fires one whole-table change instead of a single-cell update.
		this.fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		
		// Returning Boolean.class makes JTable render and edit columns 2 to 5 as checkboxes.
		switch (columnIndex) {
		case 0: // first column is name
			return String.class;
		case 1: // second column is technology
			return String.class;
		case 2: // all other columns are checkboxes
		case 3:
		case 4:
		case 5:
			return Boolean.class;
		default:
			throw new IllegalArgumentException("col must be between 0 and 5, inclusive");
		}

	}

	@Override
	public String getColumnName(int columnIndex) {
		// Both getValueAt and setValueAt go through this check, so a bad index fails here with the
		// column count in the message.
		if (columnIndex < 0 || columnIndex >= COLUMN_NAMES.length) {
			throw new IllegalArgumentException(String.format("Unable to get column name for index %d. Table has %d columns",
					columnIndex, COLUMN_NAMES.length));
		}

		return COLUMN_NAMES[columnIndex];
	}
	
	public List<CustomReport> getAllHourlyReports() {
		// Passing entries come first, then unsupported ones, in a new list on each call, so
		// changing the result leaves the model as it was.
		List<CustomReport> reports = new ArrayList<CustomReport>(this.hourlyReports);
		reports.addAll(this.notSupportedHourlyReports);
		return reports;
	}
	
	public List<CustomReport> getAllDailyReports() {
		List<CustomReport> reports = new ArrayList<CustomReport>(this.dailyReports);
		reports.addAll(this.notSupportedDailyReports);
		return reports;
	}
	
	public List<CustomReport> getAllWeeklyReports() {
		List<CustomReport> reports = new ArrayList<CustomReport>(this.weeklyReports);
		reports.addAll(this.notSupportedWeeklyReports);
		return reports;
	}
	
	public List<CustomReport> getAllMonthlyReports() {
		List<CustomReport> reports = new ArrayList<CustomReport>(this.monthlyReports);
		reports.addAll(this.notSupportedMonthlyReports);
		return reports;
	}
}
