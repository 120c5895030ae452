package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.AvcSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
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

@SuppressWarnings("serial")
public class AvcSystemTableModel extends NFSystemTableModel {

	/**
	 * AvcSystemField the avc system field values
	 */
	public enum AvcSystemField {
		/**
		 * Constant order sets the order of the added columns, both in the table and in the CSV
		 * file. Reordering moves the columns.
		 */
		ND_SUM("ND Sum", SnmpInfoElements.ART_NETWORK_TIME_SUM.getId()), 
		RETRANSMISSIONS("Retransmissions", SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId()), 
		CND_AVG("CND Avg", SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM.getId()), 
		SND_AVG("SND Avg", SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM.getId()), 
		ND_AVG("ND Avg", SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId()),
		AD_AVG("AD Avg", SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId());
		
		private final String displayName;
		private final InfoElementId infoElementId;

		/**
		 * @return the avc field display name
		 */
		public String getDisplayName() {
			return displayName;
		}

		/**
		 * @return the avc field info elements id
		 */
		public InfoElementId getInfoElementId() {
			return infoElementId;
		}

		/**
		 * AvcSystemField to construct a avc system field enumeration
		 * 
		 * @param displayName the field display name
		 * @param infoElementId the field info elements id
		 */
		private AvcSystemField(String displayName, InfoElementId infoElementId) {
			this.displayName = displayName;
			this.infoElementId = infoElementId;
		}
	}

	private final FlowTechnologyType flowTechType;
	
	/**
	 * Columns below this index come from the parent model. Columns at or above it map to
	 * AvcSystemField by offset. With ten NFSystemField values, columns 0–8 are base columns and
	 * column 9 is ND_SUM.
	 */
	private static int BASE_VALUES_COUNT = NFSystemField.values().length - 1;

	public AvcSystemTableModel(ClientServices services, FlowTechnologyType flowTechType) {
		super(services);
		this.flowTechType = flowTechType;
	}

	/**
	 * Overrides getColumnName so that the AvcSystemField enum supplies
	 * the names of the columns added for the AVC tech type.
	 */
	@Override
	public String getColumnName(int column) {
		if (column < BASE_VALUES_COUNT) {
			return super.getColumnName(column);
		}
		else {
			int medianetFieldIndex = column - BASE_VALUES_COUNT;
			// Column 9 with a base count of 9 gives index 0 (ND_SUM). A column past the last
			// constant throws ArrayIndexOutOfBoundsException.
			return AvcSystemField.values()[medianetFieldIndex].getDisplayName();
		}
	}

	/**
	 * Overrides getColumnCount to add the columns of the AvcSystemField enum
	 * for the AVC tech type.
	 */
	@Override
	public int getColumnCount() {
		// Adds one column per AvcSystemField constant after the parent's columns.
		return super.getColumnCount() + AvcSystemField.values().length;
	}

	/**
	 * Overrides getValueAt so that the AvcSystemField enum selects
	 * the values of the columns added for the AVC tech type.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object value = null;
		// Same bound as BASE_VALUES_COUNT, computed inline.
		if (columnIndex < NFSystemField.values().length - 1) {
			return super.getValueAt(rowIndex, columnIndex);
		}
		else {
			// Rows are addressed by position in the iteration order of getSystemFlows(), so
			// rowIndex must be below its size. The collection is copied to an array on every call.
			SystemFlow systemFlow = getSystemFlows().toArray(new SystemFlow[getSystemFlows().size()])[rowIndex];

			// Rows that are not AvcSystemFlow get null in every added column.
			if (systemFlow instanceof AvcSystemFlow) {
				AvcSystemFlow avcSystemFlow = (AvcSystemFlow) systemFlow;
				int medianetFieldIndex = columnIndex - BASE_VALUES_COUNT;

				AvcSystemField field = AvcSystemField.values()[medianetFieldIndex];

				switch (field) {
					case ND_SUM:
						value = avcSystemFlow.getNetworkDelaySum();
						break;

					case RETRANSMISSIONS:
						value = avcSystemFlow.getRetransmissions();
						break;
					
					case CND_AVG:
						value = avcSystemFlow.getClientNetworkDelayAvg();
						break;
						
					case SND_AVG:
						value = avcSystemFlow.getServerNetworkDelayAvg();
						break;
						
					case ND_AVG:
						value = avcSystemFlow.getNetworkDelayAvg();
						break;
						
					case AD_AVG:
						value = avcSystemFlow.getApplicationDelayAvg();
						break;
						
					// Not reached while every constant has a case. A new constant without a case
					// shows an empty string.
					default:
						value = "";
						break;
				}
			}
		}
		return value;
	}

	/**
	 * Overrides getColumnClass; the columns added for the AVC tech type
	 * hold Long values.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex < BASE_VALUES_COUNT) {
			return super.getColumnClass(columnIndex);
		}
		else {
			// Every added column reports Long, so the table treats these cells as numbers.
			return Long.class;
		}
	}

	/**
	 * Overrides NFSystemTableModel.getInfoElementId so that the AvcSystemField enum
	 * supplies the info element ids of the columns added for the AVC tech type.
	 */
	@Override
	public InfoElementId getInfoElementId(int columnIndex) {
		if (columnIndex < BASE_VALUES_COUNT) {
			return super.getInfoElementId(columnIndex);
		}
		else {
			int avcFieldIndex = columnIndex - BASE_VALUES_COUNT;
			AvcSystemField field = AvcSystemField.values()[avcFieldIndex];
			return field.getInfoElementId();
		}
	}

	@Override
	FlowTechnologyType getFlowTechnologyType() {
		return flowTechType;
	}

	@Override
	LinkedHashMap<Integer, SystemFlow> getFilteredFlows(LinkedHashMap<Integer, SystemFlow> allSystemFlows) {
		LinkedHashMap<Integer, SystemFlow> filteredFlows = new LinkedHashMap<>();
		for (Map.Entry<Integer, SystemFlow> entry : allSystemFlows.entrySet()) {
			SystemFlow flow = entry.getValue();
			
			if (flow instanceof AvcSystemFlow) {
				filteredFlows.put(entry.getKey(), flow);
			}
		}
		return filteredFlows;
	}
	
	@Override
	public void saveToCsv(File file) {
		// Rows end with the platform line separator.
		String lf = System.getProperty("line.separator");
		try (OutputStream out = new FileOutputStream(file);
				// The file is always written as UTF-8.
				Writer writer = new OutputStreamWriter(out, "utf-8")) {

			// Write out the header row first
			for (int c = 0; c < getColumnCount(); c++) {
				String colName = this.getColumnName(c);

				// Overwrite header name so filter csv lists properly.
				if ("Color".equals(colName)) {
					colName = "Filter Name";
				}

				// If the first cell of the column is a color object, the column is skipped.
				// We also want to skip the SrcPort column entirely.
				if ((getRowCount() > 0 && this.getValueAt(0, c) instanceof Color) || NFSystemField.SRC_PORT.getDisplayName().equals(colName)) {
					continue;
				}

				writer.write(colName);

				if (c < getColumnCount() - 1) {
					writer.write(',');
				}
			}

			// End of header row
			writer.write(lf);

			// initialize the field trackers
			NFSystemField systemField = NFSystemField.values()[0];
			// Both trackers keep their last value across columns. avcField stays ND_SUM in base
			// columns, so the Long branches below match only their own AVC columns. The DSCP
			// branch relies on systemField being set from the base column.
			AvcSystemField avcField = AvcSystemField.values()[0];

			// Now write out the columns, row by row.
			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 0; c < getColumnCount(); c++) {
					if(c < BASE_VALUES_COUNT){
						// Now we wish to check the field type for the current column.
						systemField = NFSystemField.values()[c];
						// Also we want to skip the SrcPort column entirely.
						if (systemField == NFSystemField.SRC_PORT) {
							continue;
						}
					}
					else {
						avcField = AvcSystemField.values()[c - BASE_VALUES_COUNT];
					}
					

					// Convert the cell value to its text form; color cells are skipped.
					Object object = this.getValueAt(r, c);
					if (object instanceof Color) {
						continue;
					}

					String value;
					
					if (object instanceof ResolvedColorMappingDefinition) {
						ResolvedColorMappingDefinition mapping = (ResolvedColorMappingDefinition) object;
						value = mapping.getLabel();
					}
					else if (object instanceof NFIpAddressBean) {
						NFIpAddressBean bean = (NFIpAddressBean) object;

						// A bean with no address writes an empty cell.
						if (bean.getIpAddress() == null) {
							value = "";
						}
						else {
							// Check the user's preference for whether DNS names may be shown
							// when no address mapping is found.
							boolean useDnsLookup = services.getClientPreferences().getGeneralBooleanPreference("useDnsLookup");

							String dnsName = bean.getDnsName();
							IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
							String ipName = IpNameUtils.getIpName(bean.getIpAddress(), dnsName, true, ipAddressProperties, services.getClientPreferences());

							// A mapped name wins. The DNS name is used only when it is non-empty
							// and the useDnsLookup preference is on. Otherwise the formatted
							// address is written.
							if (ipName != null) {
								value = ipName;
							}
							else if (dnsName != null && !dnsName.isEmpty() && useDnsLookup) {
								value = dnsName;
							}
							else {
								value = bean.getIpAddress().format();
							}
						}
					}
					else if (object instanceof LiveActionCountry) {
						LiveActionCountry country = (LiveActionCountry) object;
						value = country.getName();
					}
					else if ((object instanceof Integer) && systemField == NFSystemField.DSCP) {
						// If the DSCP lookup throws IllegalArgumentException, the raw number is
						// written instead.
						try {
							Dscp dscp = com.melritix.lanet.commons.core.ip.port.Dscp.values().get((Integer) object);
							value = dscp.getDisplayName();
						}
						catch (IllegalArgumentException e) {
							value = ((Integer) object).toString();
						}
					}
					else if ((object instanceof Long) && avcField == AvcSystemField.CND_AVG) {
						value = ((Long) object).toString();
					}
					
					else if ((object instanceof Long) && avcField == AvcSystemField.SND_AVG) {
						value = ((Long) object).toString();
					}
					
					else if ((object instanceof Long) && avcField == AvcSystemField.AD_AVG) {
						value = ((Long) object).toString();
					}
					
					else if (object != null) {
						value = object.toString();
					}
					else {
						value = "";
					}

					// If we happen to have a comma in the output, we need to insert quotes around
					// the whole thing in order for the csv to be valid.
					value = StringEscapeUtils.escapeCsv(value);
					writer.write(value.toString());

					if (c < getColumnCount() - 1) {
						writer.write(',');
					}
				}
				
				// End of row.
				writer.write(lf);
			}
		}
		catch (IOException e) {
			// Write errors are shown in a dialog and not rethrown.
			JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(), "Save NetFlow Data", JOptionPane.ERROR_MESSAGE);
		}
	}
}
