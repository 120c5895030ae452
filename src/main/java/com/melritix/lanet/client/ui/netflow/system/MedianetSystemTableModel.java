/*
 * Extends the base flow system table with one extra column per MedianetField, found by subtracting
 * BASE_VALUES_COUNT from the column index, so each extra column's name, class, value and info
 * element follow the enum's declaration order. Indexes below that offset go to the superclass.
 * Extra cells are read from MedianetSystemFlow rows, and getFilteredFlows keeps only such flows.
 * saveToCsv walks the same columns to write a UTF-8 CSV file, turns rich cell objects into text
 * and leaves out Color cells.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.MedianetSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;

public class MedianetSystemTableModel extends NFSystemTableModel {
	

	/**
	 * Extra columns in display order: each constant's ordinal is its column offset past
	 * BASE_VALUES_COUNT, so reordering or inserting constants changes which getter and column
	 * class each index gets.
	 */
	public enum MedianetField {
	
		RTP_SSRC("RTP SSRC", SnmpInfoElements.RTP_SSRC.getId()),
		PACKET_LOST_PERCENTAGE("Packet Loss %", SnmpInfoElements.FRACTION_LOST.getId()),
		INTERARRIVAL_JITTER_MEAN("Interarrival Jitter Mean", SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId()),
		LOSS_EVENT_COUNT("Loss Event Count", SnmpInfoElements.LOSS_EVENT_COUNT.getId()),
		/**
		 * Built with the one-argument constructor, so its info element id stays null and
		 * getInfoElementId returns null for this column.
		 */
		DSCP_IVP6_TRAFFIC("DSCP IPV6 Traffic"),
		MEDIA_BIT_RATE("Media Bit Rate", SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId()),
		PACKET_RATE("Media Packet Rate", SnmpInfoElements.MEDIA_PACKET_RATE.getId()),
		MEDIA_PACKET_DROPPED("Packet Loss Count", SnmpInfoElements.PACKET_LOSS_COUNT.getId()),
		MEDIA_PACKET_LOST_RATE("Packets Lost Rate", SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId()),
		INTERARRIVAL_JITTER_MIN("Interarrival Jitter Min", SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId()),
		INTERARRIVAL_JITTER_MAX("Interarrival Jitter Max", SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId());
		
	    private String displayName;
		private InfoElementId fieldType;
	    
	    public String getDisplayName() {
			return displayName;
		}
	    
		public InfoElementId getInfoElementId() {
			return fieldType;
		}
	    
	    MedianetField(String displayName) {
	    	this.displayName = displayName;
	    }
	    
	    MedianetField(String displayName, InfoElementId fieldType) {
	    	this.displayName = displayName;
	    	this.fieldType = fieldType;
	    }
	}
	
	/**
	 * First index of the extra columns, one less than the number of NFSystemField constants: with
	 * 20 constants, columns 0 to 18 go to the superclass and column 19 is RTP_SSRC.
	 */
	private static int BASE_VALUES_COUNT = NFSystemField.values().length - 1;	
	private final FlowTechnologyType flowTechType;

	public MedianetSystemTableModel(ClientServices services, FlowTechnologyType flowTechType) {
		super(services);
		this.flowTechType = flowTechType;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex < BASE_VALUES_COUNT) {
			return super.getColumnName(columnIndex);
		}
		// With BASE_VALUES_COUNT 19, column 21 gives index 2, INTERARRIVAL_JITTER_MEAN; an index
		// past the last constant throws ArrayIndexOutOfBoundsException.
		int medianetFieldIndex = columnIndex - BASE_VALUES_COUNT; 
		return MedianetField.values()[medianetFieldIndex].getDisplayName();
	}

	@Override
	public int getColumnCount() {
		// Adds the extra columns to however many columns the superclass reports.
		return super.getColumnCount() + MedianetField.values().length;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object value = null;
		if (columnIndex < BASE_VALUES_COUNT) {
			return super.getValueAt(rowIndex, columnIndex);
		}
		// Copies the flow collection to a new array on every cell read and picks the row by
		// position, so rows follow that collection's iteration order and a rowIndex past its size
		// throws.
		SystemFlow systemFlow = this.getSystemFlows().toArray(new SystemFlow[getSystemFlows().size()])[rowIndex];
		// A row that is not a MedianetSystemFlow leaves value null, so its extra cells come back
		// empty instead of failing.
		if (systemFlow instanceof MedianetSystemFlow) {
			MedianetSystemFlow medianetSystemFlow = (MedianetSystemFlow) systemFlow;		
			int medianetFieldIndex = columnIndex - BASE_VALUES_COUNT; 
			MedianetField field = MedianetField.values()[medianetFieldIndex];
			switch (field) {
			case RTP_SSRC:
				value = medianetSystemFlow.getRtpSsrc();
				break;
			case PACKET_LOST_PERCENTAGE:
				value = medianetSystemFlow.getFractionLost();
				break;
			case INTERARRIVAL_JITTER_MEAN:
				value = medianetSystemFlow.getInterarrivalJitterMean();
				break;
			case LOSS_EVENT_COUNT:
				value = medianetSystemFlow.getLossEventCount();
				break;
			case DSCP_IVP6_TRAFFIC:
				value = medianetSystemFlow.getDscpIpv6TrafficClass();
				break;
			case MEDIA_BIT_RATE:
				value = medianetSystemFlow.getMediaBitRate();
				break;
			case PACKET_RATE:
				value = medianetSystemFlow.getMediaPacketRate();
				break;
			case MEDIA_PACKET_DROPPED:
				value = medianetSystemFlow.getPacketLossCount();
				break;
			case MEDIA_PACKET_LOST_RATE:
				value = medianetSystemFlow.getPacketsLostRate();
				break;
			case INTERARRIVAL_JITTER_MIN:
				value = medianetSystemFlow.getInterarrivalJitterMin();
				break;
			case INTERARRIVAL_JITTER_MAX:
				value = medianetSystemFlow.getInterarrivalJitterMax();
				break;
			// Every constant has its own case, so this branch runs only for a constant added
			// without one.
			default:
				value = "";
			}
		}
		return value;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex < BASE_VALUES_COUNT) {
			return super.getColumnClass(columnIndex);
		}
		int medianetFieldIndex = columnIndex - BASE_VALUES_COUNT; 
		MedianetField field = MedianetField.values()[medianetFieldIndex];
		// Fractions and jitter report Double, counts and rates report Long, and RTP_SSRC and
		// DSCP_IVP6_TRAFFIC fall through to Integer.
		if (field == MedianetField.PACKET_LOST_PERCENTAGE || field == MedianetField.INTERARRIVAL_JITTER_MEAN
				|| field == MedianetField.INTERARRIVAL_JITTER_MIN || field == MedianetField.INTERARRIVAL_JITTER_MAX) {
			return Double.class;
		} else if (field == MedianetField.LOSS_EVENT_COUNT || field == MedianetField.MEDIA_BIT_RATE
					|| field == MedianetField.PACKET_RATE || field == MedianetField.MEDIA_PACKET_DROPPED
					|| field == MedianetField.MEDIA_PACKET_LOST_RATE) {
			return Long.class;
		} 
		
		return Integer.class;
	}
	
	@Override
	public InfoElementId getInfoElementId(int columnIndex) {
		if (columnIndex < BASE_VALUES_COUNT) {
			return super.getInfoElementId(columnIndex);
		}
		int medianetFieldIndex = columnIndex - BASE_VALUES_COUNT; 
		MedianetField field = MedianetField.values()[medianetFieldIndex];
		return field.getInfoElementId();
	}
	
	@Override
	FlowTechnologyType getFlowTechnologyType() {
		return flowTechType;
	}
	
	@Override
	LinkedHashMap<Integer, SystemFlow> getFilteredFlows(LinkedHashMap<Integer, SystemFlow> allSystemFlows) {	
		LinkedHashMap<Integer, SystemFlow> filteredFlows = new LinkedHashMap<Integer, SystemFlow>();
		for (Map.Entry<Integer, SystemFlow> entry : allSystemFlows.entrySet()) {
			SystemFlow flow = entry.getValue();
			if (flow instanceof MedianetSystemFlow) {
				filteredFlows.put(entry.getKey(), flow);
			}
		}
		return filteredFlows;
	}
	
	@Override
	public void saveToCsv(File file) {		
		try (OutputStream out = new FileOutputStream(file);
				Writer writer = new OutputStreamWriter(out, "utf-8")) {
	        // Rows end with the platform line separator rather than a fixed one.
	        String lf = System.getProperty("line.separator");			
			for (int c = 0; c < getColumnCount(); c++) {
				String colName = getColumnName(c);	
				// The Color column is headed Filter Name, because a color mapping cell is written
				// as its label.
				if ("Color".equals(colName)) {
					colName = "Filter Name";
				}				
				// Leaves out the header of any column whose first-row value is a Color, matching
				// the row loop that skips Color cells; with no rows every header is written.
				if (getRowCount() == 0 || getValueAt(0, c) instanceof Color == false) {
					writer.write(colName);					
					if (c < getColumnCount() - 1) {
						writer.write(',');
					}
				}
			}			
			writer.write(lf);			
			// These track the enum constant of the current column so the type checks below can
			// tell a DSCP Integer from other values; each keeps its last value while the other
			// range of columns is walked.
			NFSystemField systemField = NFSystemField.values()[0];
			MedianetField mediaField = MedianetField.values()[0];
			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 0; c < getColumnCount(); c++) {
					if (c < BASE_VALUES_COUNT) {
						systemField = NFSystemField.values()[c];
					} else {
						mediaField = MedianetField.values()[c - BASE_VALUES_COUNT];
					}
					  
					Object o = getValueAt(r, c);
					if (o instanceof Color == false) {
						String value;
						if (o instanceof ResolvedColorMappingDefinition) {
							ResolvedColorMappingDefinition mapping = (ResolvedColorMappingDefinition) o;
							value = mapping.getLabel();
						} else if (o instanceof NFIpAddressBean) {
							NFIpAddressBean bean = (NFIpAddressBean) o;
							// A bean with no address becomes an empty field.
							if (bean.getIpAddress() == null) {
								value = "";
							} else {
								boolean useDnsLookup = services.getClientPreferences().getGeneralBooleanPreference("useDnsLookup");
								String dnsName = bean.getDnsName();						
								IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
								ClientPreferences preferences = services.getClientPreferences();
								// Name order: the IpNameUtils name first, then the DNS name only
								// if it is non-empty and the useDnsLookup preference is on,
								// otherwise the formatted address.
								String ipName = IpNameUtils.getIpName(bean.getIpAddress(), dnsName, true, ipAddressProperties, preferences);
								if (ipName != null) {
									value = ipName;
								} else if (dnsName != null && !dnsName.isEmpty() && useDnsLookup) {
									value = dnsName;
								} else {
									value = bean.getIpAddress().format();
								}
							}
						} else if (o instanceof LiveActionCountry) {
							LiveActionCountry country = (LiveActionCountry) o;
							value = country.getName();
						} else if (o instanceof Integer && systemField == NFSystemField.DSCP) {
							try {
								// An Integer in the DSCP column is written as its DSCP display
								// name; a lookup that throws IllegalArgumentException falls back
								// to the number.
								Dscp dscp = Dscp.values().get((Integer) o);
								value = dscp.getDisplayName();
							} catch(IllegalArgumentException e) {
								value = ((Integer) o).toString();
							}
						}else if ( o instanceof Long 	&& mediaField== MedianetField.RTP_SSRC) {		 
							value =((Long)o).toString();
						}else if ( o instanceof Double && mediaField== MedianetField.INTERARRIVAL_JITTER_MEAN) {			
							value =((Double)o).toString();				
						}else if ( o instanceof Long 	&& mediaField== MedianetField.LOSS_EVENT_COUNT) {		 
							value =((Long)o).toString();
						}else if ( o instanceof Double && mediaField== MedianetField.PACKET_LOST_PERCENTAGE) {			
							value =((Double)o).toString();						
						}else if ( o instanceof Short && mediaField== MedianetField.DSCP_IVP6_TRAFFIC) {			
							value =((Short)o).toString();
						} else if (o != null) {
							value = o.toString();
						} else {
							// A null cell becomes an empty field.
							value = "";
						}
						// A value containing a comma, a quote or a line break is wrapped in double
						// quotes, its quotes doubled, so it stays a single CSV field.
						value = StringEscapeUtils.escapeCsv(value);
						writer.write(value);
						if (c < getColumnCount() - 1) {
							writer.write(',');
						}
					}
				}
				writer.write(lf);
			}		
		} catch (IOException e) {
			// Any IOException, including failure to open the file, is shown in an error dialog
			// with no parent window; the stream and writer are closed by try-with-resources.
			JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(), "Save NetFlow Data", JOptionPane.ERROR_MESSAGE);
		}
	}	
}
