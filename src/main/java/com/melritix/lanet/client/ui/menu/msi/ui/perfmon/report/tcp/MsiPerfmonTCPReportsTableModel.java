/*
 * A JIDE style table model presents report elements as TCP report rows: one row per element and
 * one column per constant of the plain TCP column enum, in that enum's order. setData replaces the
 * rows with the result's version 3 elements and then calls the inherited orderColumns. Cell values
 * come from one method that reads an element's IP or TCP statistics, or its own sequence, time and
 * confidence fields. That method shows "-" when the needed statistics group is absent, and it also
 * feeds the CSV export in saveData.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsTableModel;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class MsiPerfmonTCPReportsTableModel extends MsiPerfmonReportsTableModel implements ModelSubscriber, StyleTableModel {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Holds the rows in insertion order from the last setData; the list is cleared and refilled in
	 * place, never reassigned.
	 */
	private final List<ReportElement> reportList = new ArrayList<>();
		
	public MsiPerfmonTCPReportsTableModel() {
		super();
	}
	
	@Override
	public String getColumnName(int column) {
		// The column number is the enum ordinal; an index of 33 or more throws
		// ArrayIndexOutOfBoundsException here.
		return MsiPerfmonTCPReportsTableColumn.values()[column].getDisplayName();
	}
	
	@Override
	public int getRowCount() {
		if (reportList != null) {
			final int rowCount = reportList.size();
			return rowCount;
		} else {
			return 0;
		}
	}

	@Override
	public int getColumnCount() {
		return MsiPerfmonTCPReportsTableColumn.values().length;
	}
	
	/**
	 * Returns the whole element behind a model row, with only ArrayList's own bounds check.
	 */
	public ReportElement getValueAt(int rowIndex) {
		return reportList.get(rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Cell reads go through a copy of reportList taken on each call.
		List<ReportElement> list = new ArrayList<ReportElement>();
		list.addAll(reportList);
		ReportElement msiEndpoint = list.get(rowIndex);
		//Checking to make sure we don't have a column that doesn't exist.
		if(columnIndex>MsiPerfmonTCPReportsTableColumn.values().length-1) {
			return null;
		}
		MsiPerfmonTCPReportsTableColumn column = MsiPerfmonTCPReportsTableColumn.values()[columnIndex];
		
		return getValueAt(column, msiEndpoint, false);
	}
	
	/**
	 * The first switch returns "-" when the statistics group a column needs is null, so the second
	 * switch can dereference it safely. For example, an element without TCP statistics shows "-"
	 * under RTT Min (ms) but still shows its Seq Num and IP values.
	 */
	public Object getValueAt(MsiPerfmonTCPReportsTableColumn column, ReportElement report, boolean isString) {
		switch (column) {
			case DATA_OCTETS_COUNT:
			case DATA_PACKET_COUNT:
			case LOST_EVENT_COUNT:
			case OCTETS_LOST:
			case OCTETS_OUT_OF_ORDER:
			case OCTETS_REORDERED:
			case OCTETS_RETRANS:
			case PACKET_LOST:
			case PACKET_REORDERED:
			case PACKET_RETRANS:
			case RTT_AVERAGE_MS:
			case RTT_COUNT:
			case RTT_MAX_MS:
			case RTT_MIN_MS:
			case RTT_SAMPLE_MS:
			case RTT_SMOOTHED_MS:
			case RTT_SUM_MS:
			case RTT_VAR_MS:
			case TCP_PACKET_COUNT:
				if(report.getTcpStatistics() == null) {
					return "-";
				}
				break;
			case BIT_RATE:
			case DSCP:
			case DSCP_MASK:
			case DSCP_NUM:
			case OCTETS_COUNT:
			case PACKET_COUNT:
			case PACKET_RATE:
			case TTL:
			case TTL_MAX:
			case TTL_MIN:
				if(report.getIpStatistics() == null) {
					return "-";
				}
				break;
			// Seq Num, time and confidence columns need no statistics group and fall through to
			// the second switch.
			default:
				break;
		}
		
		switch (column) {
			case DATA_OCTETS_COUNT: return report.getTcpStatistics().getDataOctetsCount();
			case DATA_PACKET_COUNT: return report.getTcpStatistics().getDataPktCount();
			case LOST_EVENT_COUNT: return report.getTcpStatistics().getLostEventCount();
			case OCTETS_LOST: return report.getTcpStatistics().getOctetsLost();
			case OCTETS_OUT_OF_ORDER: return report.getTcpStatistics().getOctetsOutoforder();
			case OCTETS_REORDERED: return report.getTcpStatistics().getOctetsReordered();
			case OCTETS_RETRANS: return report.getTcpStatistics().getOctetsRetrans();
			case PACKET_LOST: return report.getTcpStatistics().getPktLost();
			case PACKET_REORDERED: return report.getTcpStatistics().getPktReordered();
			case PACKET_RETRANS: return report.getTcpStatistics().getPktRetrans();
			case RTT_AVERAGE_MS: return report.getTcpStatistics().getRttAverageMs();
			case RTT_COUNT: return report.getTcpStatistics().getRttCount();
			case RTT_MAX_MS: return report.getTcpStatistics().getRttMaxMs();
			case RTT_MIN_MS: return report.getTcpStatistics().getRttMinMs();
			case RTT_SAMPLE_MS: return report.getTcpStatistics().getRttSampleMs();
			case RTT_SMOOTHED_MS: return report.getTcpStatistics().getRttSmoothedMs();
			case RTT_SUM_MS: return report.getTcpStatistics().getRttSumMs();
			case RTT_VAR_MS: return report.getTcpStatistics().getRttVarMs();
			case TCP_PACKET_COUNT: return report.getTcpStatistics().getPktCount();
			
			case BIT_RATE: return report.getIpStatistics().getBitRateKbps();
			case DSCP: return report.getIpStatistics().getDscp();
			case DSCP_MASK: return report.getIpStatistics().getDscpMask();
			case DSCP_NUM: return report.getIpStatistics().getDscpNum();
			case OCTETS_COUNT: return report.getIpStatistics().getOctetsCount();
			case PACKET_COUNT: return report.getIpStatistics().getPktCount();
			case PACKET_RATE: return report.getIpStatistics().getPktRate();
			case TTL: return report.getIpStatistics().getTtl();
			case TTL_MAX: return report.getIpStatistics().getTtlMax();
			case TTL_MIN: return report.getIpStatistics().getTtlMin();
			
			case END_TIME: return report.getIntervalEndTime();
			case LOSS_OF_CONFIDENCE: return report.isLossOfConfidence();
			case SEQ_NUM: return report.getSeqNumber();
			case START_TIME: return report.getIntervalStartTime();
			// Every constant has a case above, so this branch is reached only if a column is added
			// to the enum without a matching case here.
			default:
				throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		// A new left-aligned style is built for every cell, numeric columns included.
		final CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		// Returning true makes JIDE apply getCellStyleAt.
		return true;
	}
	
	@Override
	public void setData(MsiPerformanceMonitorReportResult reportElements) {
		// Clearing first makes each call replace the rows rather than append to them.
		reportList.clear();
		reportList.addAll(reportElements.getVersion3Results());		
		// Runs after the rows are loaded.
		orderColumns();
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Every column is declared String, whatever type the cell value actually has.
		return String.class;
	}

	@Override
	public void update(ModelEvent event) {
		
	}

	@Override
	public void saveData(final Window parent, final File file) {
		// Try-with-resources closes the writer and the stream even on error. Output is UTF-8, and
		// FileOutputStream truncates any existing file.
		try (FileOutputStream out = new FileOutputStream(file);
				Writer writer = new OutputStreamWriter(out, "utf-8")) {
			// Rows end with the platform line separator.
			final String lf = System.getProperty("line.separator");
			// The header row holds the column labels separated by commas, with no trailing comma.
			for (int c = 0; c < getColumnCount(); c++) {
				writer.write(getColumnName(c));
				if (c < (getColumnCount() - 1)) 
					writer.write(',');
            }
            writer.write(lf);
			List<ReportElement> list = new ArrayList<ReportElement>();
			list.addAll(reportList);
			// Rows are written in reportList order, not the table's sorted view order, because
			// model indices are used directly.
			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 0; c < getColumnCount(); c++) {
					ReportElement msiEndpoint = list.get(r);
					MsiPerfmonTCPReportsTableColumn column = MsiPerfmonTCPReportsTableColumn.values()[c];
					// String.valueOf writes a null cell as "null" and a boolean as "true" or
					// "false".
					String value = String.valueOf(getValueAt(column, msiEndpoint, true));
					// A value containing a comma is quoted, so 1,234 is written as "1,234" and
					// stays one field.
					if(value.contains(",")) {
						String newValue = "\"" +value+ "\"";
						value = newValue;
					}
					writer.write(value);
					if (c < (getColumnCount() - 1)) 
		            	writer.write(',');
	            }
				writer.write(lf);
			}
		} catch (IOException e) {
			// The error is shown over the given parent window, and the file may be left partly
			// written.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}
}
