/*
 * Holds one aggregated flow seen across devices: its fixed tuple (both IP addresses, both ports,
 * protocol index, DSCP), its country and application details, and running totals that callers add
 * to segment by segment. Equality and the cached hash use only the tuple, so flows with the same
 * tuple collapse together in hash collections whatever their IDs, devices or totals. Each instance
 * gets a random flow ID, and the related ID starts equal to it. The device set, per-device TTLs
 * and threshold results are mutable and build up through their add and set methods; no method
 * synchronizes.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemFlow {
	private static final Logger LOGGER = LogManager.getLogger();
	
	private UUID flowId = UUID.randomUUID();
	/**
	 * Set from flowId, which is declared above and so already holds its random value; setFlowId
	 * later leaves this field unchanged.
	 */
	private UUID relatedFlowId = flowId;

	private final int srcPort;
	private final int destPort;
	private final int protocolIndex;
	private final int dscpValue;
	private final LiveActionCountry sourceCountry;
	private final LiveActionCountry destinationCountry;
	private final NFIpAddressBean sourceIpAddressBean;
	private final NFIpAddressBean destinationIpAddressBean;
	
	private long totalByteCount = 0;
	private float totalBitRate = 0.0f;
	
	/**
	 * Cache for hashCode(), where 0 means not yet computed.
	 */
	private volatile int hashCode = 0;
	
	private ResolvedColorMappingDefinition resolvedColorMappingDefinition;
	private String applicationName;
	
	/** Set of the device serials that this flow aggregated through */
	private final Set<DeviceSerial> devices = new HashSet<>();
	
	/**
	 * TTL per device; only non-null TTLs are stored, so a lookup returns null both for an unknown
	 * device and for one never given a TTL.
	 */
	private HashMap<DeviceSerial, Short> deviceIpTtls = new HashMap<>();
	
	private Set<String> fieldsExceedingThresholds;
	
	private Set<InfoElementId> infoElementsExceedingThresholds;

	/**
	 * Starts at 1 to count the flow that created this instance; each add() call raises it by one.
	 */
	private int numFlows = 1;

	public SystemFlow(NFIpAddressBean sourceIpAddressBean, NFIpAddressBean destinationIpAddressBean, 
			int srcPort,  int destPort,
			int protocolIndex, int dscpValue, LiveActionCountry srcCountryWrapper,
			LiveActionCountry dstCountryWrapper, ResolvedColorMappingDefinition resolvedColorMappingDefinition, String applicationName) {
			super();
			this.srcPort = srcPort;
			this.destPort = destPort;
			this.protocolIndex = protocolIndex;
			this.dscpValue = dscpValue;
			this.sourceCountry = srcCountryWrapper;
			this.destinationCountry = dstCountryWrapper;
			this.resolvedColorMappingDefinition = resolvedColorMappingDefinition;
			this.applicationName = applicationName;
			this.sourceIpAddressBean = sourceIpAddressBean;
			this.destinationIpAddressBean = destinationIpAddressBean;
	}
	
	/**
	 * Copies the tuple, countries, color mapping and application name, but gets a new random
	 * flowId and starts with zero totals, no threshold sets and numFlows of 1. Devices come from
	 * the given list, not from the source flow, while the source's TTLs are copied in.
	 */
	public SystemFlow(SystemFlow systemFlow, List<DeviceSerial> devices) {
		this(systemFlow.getSourceIpAddressBean(), systemFlow.getDestinationIpAddressBean(), 
			systemFlow.getSrcPort(), systemFlow.getDestPort(), 
			systemFlow.getProtocolIndex(), systemFlow.getDscpValue(), systemFlow.getSourceCountry(),
			systemFlow.getDestinationCountry(), systemFlow.getResolvedColorMappingDefinition(), 
		    systemFlow.getApplicationName());
				
		this.addDeviceSerial(devices);
		setIpTtlsForDevices(systemFlow.getAllDeviceIpTtls());
		
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if (obj == null || getClass() != obj.getClass()) {
	         return false;
	      }
		
		// The compared fields are the ones hashed in hashCode, which keeps equal flows in the same
		// bucket; flowId, devices, countries, totals and application name play no part.
		return   sourceIpAddressBean.getIpAddress().equals(((SystemFlow) obj).getSourceIpAddressBean().getIpAddress())
			&&   destinationIpAddressBean.getIpAddress().equals(((SystemFlow) obj).getDestinationIpAddressBean().getIpAddress())	
			&& srcPort == ((SystemFlow) obj).getSrcPort() 
			&& destPort == ((SystemFlow) obj).getDestPort() 
			&& protocolIndex == ((SystemFlow) obj).getProtocolIndex()
			&& dscpValue == ((SystemFlow) obj).getDscpValue();
	}

	@Override
	public int hashCode() {
		// Reads the volatile field once; if two threads race, both compute the same value, so the
		// second write is harmless. A tuple whose hash works out to 0 is recomputed on every call.
		int result = hashCode;
		if (result == 0) {
			// Starting at 7, each field f folds in as 59 * hash + f, so order matters: source port
			// 80 with destination 443 hashes differently from the reverse.
			int hash = 7;
	        hash = 59 * hash + (this.sourceIpAddressBean != null ? this.sourceIpAddressBean.getIpAddress().hashCode() : 0);
	        hash = 59 * hash + (this.destinationIpAddressBean != null ? this.destinationIpAddressBean.getIpAddress().hashCode() : 0);
	        hash = 59 * hash + this.srcPort;
	        hash = 59 * hash + this.destPort;
	        hash = 59 * hash + this.protocolIndex;
	        hash = 59 * hash + this.dscpValue;
			this.hashCode = hash;
		}
		return this.hashCode;
	}

	public void addDeviceSerial(DeviceSerial deviceSerial) {
		devices.add(deviceSerial);
	}
	
	public void addDeviceSerial(List<DeviceSerial> deviceSerials) {
		devices.addAll(deviceSerials);
	}
	
	public Set<DeviceSerial> getDevices() {
		// Returns the live set, so changes made by callers affect this flow.
		return devices;
	}

	/**
	 * @return the destPort
	 */
	public int getDestPort() {
		return destPort;
	}

	public UUID getFlowId() {
		return flowId;
	}

	public void setFlowId(UUID flowId) {
		// Clears the hash cache, so the next hashCode call recomputes it from the tuple fields.
		this.hashCode = 0;
		this.flowId = flowId;
	}
	
	public void setRelatedFlowId(UUID relatedFlowId) {
		ValidationUtils.checkNull(relatedFlowId);
		this.relatedFlowId = relatedFlowId;
	}

	public UUID getRelatedFlowId() {
		return relatedFlowId;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public int getProtocolIndex() {
		return protocolIndex;
	}

	public int getDscpValue() {
		return dscpValue;
	}

	/**
	 * @return the sourceCountry
	 */
	public LiveActionCountry getSourceCountry() {
		return sourceCountry;
	}

	/**
	 * @return the destinationCountry
	 */
	public LiveActionCountry getDestinationCountry() {
		return destinationCountry;
	}

	public String getApplicationName() {
		return applicationName;
	}
	
	/**
	 * @return the sourceIpAddressBean
	 */
	public NFIpAddressBean getSourceIpAddressBean() {
		return sourceIpAddressBean;
	}

	/**
	 * @return the destinationIpAddressBean
	 */
	public NFIpAddressBean getDestinationIpAddressBean() {
		return destinationIpAddressBean;
	}

	public long getTotalByteCount() {
		return totalByteCount;
	}

	public void addByteCountFromSegment(long byteCount) {
		// Adds with no overflow check, so a total past Long.MAX_VALUE wraps to a negative number.
		totalByteCount = totalByteCount + byteCount;
	}

	public float getTotalBitRate() {
		return totalBitRate;
	}

	public void addBitRateFromSegment(float bitRate) {
		totalBitRate = totalBitRate + bitRate;
	}
	
	public void setIpTtlForDevice(DeviceSerial device, Short ipTttl) {
		// A null TTL is skipped rather than stored, so it never removes or replaces an existing
		// entry for that device.
		if(ipTttl != null) {
			deviceIpTtls.put(device, ipTttl);
		}
	}
	
	public Short getIpTtlForDevice(DeviceSerial device) {
		return deviceIpTtls.get(device);
	}
	
	public void setIpTtlsForDevices(Map<DeviceSerial, Short> deviceToIpTtlMap) {
		// Entries in the argument replace any TTL already held for the same device; a null value
		// in the map is stored as it is.
		deviceIpTtls.putAll(deviceToIpTtlMap);
	}
	
	public Map<DeviceSerial, Short> getAllDeviceIpTtls() {
		// Returns a copy, so callers cannot change this flow's map through it.
		return new HashMap<>(deviceIpTtls);
	}

	/**
	 * @return the resolvedColorMappingDefinition
	 */
	public ResolvedColorMappingDefinition getResolvedColorMappingDefinition() {
		return resolvedColorMappingDefinition;
	}
	
	public long getNumFlows() {
		return numFlows;
	}

	public void add(NetFlowEntry netFlowEntry) {
		// Only counts the entry; its contents are not read here.
		numFlows++;
	}
	
	public boolean hasExceededThresholds() {
		// Looks only at the info-element set; the field-name set has no effect on the result.
		return (infoElementsExceedingThresholds != null) && !infoElementsExceedingThresholds.isEmpty();
	}
	
	public Set<String> getFieldsExceedingThresholds() {
		return fieldsExceedingThresholds;
	}
	
	public void setFieldsExceedingThresholds(Set<String> exceedingThresholdFields) {
		this.fieldsExceedingThresholds = exceedingThresholdFields;
	}
	
	public Set<InfoElementId> getInfoElementsExceedingThresholds() {
		return infoElementsExceedingThresholds;
	}
	
	public void setInfoElementsExceedingThresholds(Set<InfoElementId> exceedingThresholdFields) {
		// Merges into the existing set instead of replacing it, unlike
		// setFieldsExceedingThresholds; a null argument throws NullPointerException from addAll or
		// from the HashSet constructor.
		if (this.infoElementsExceedingThresholds != null) {
			this.infoElementsExceedingThresholds.addAll(exceedingThresholdFields);
		} else {
			this.infoElementsExceedingThresholds = new HashSet<>(exceedingThresholdFields);
		}
		// The message is built only when debug logging is on and the argument is non-empty; names
		// are joined with commas, so two elements give "A, B".
		if (!exceedingThresholdFields.isEmpty() && LOGGER.isDebugEnabled()) {
			StringBuilder message = new StringBuilder("Info Elements Exceeding Thresholds: ");
			for (Iterator<InfoElementId> iterator = exceedingThresholdFields.iterator(); iterator.hasNext();) {
				InfoElementId exceedingThresholdField = iterator.next();
				// Looks each ID up in SnmpInfoElements so the log shows its name rather than the
				// raw ID.
				InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(exceedingThresholdField);
				message.append(infoElement.getName());
				if (iterator.hasNext()) {
					message.append(", ");
				}
			}

			LOGGER.debug(message.toString());
		}
	}

	/**
	 * Builds newline-separated label and value lines from the IDs and tuple; toString prefixes the
	 * simple class name, so subclass instances show their own type.
	 */
	protected String getSystemFlowAttributesString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Flow ID: ").append(flowId.toString());
		sb.append('\n');
		sb.append("Related Flow ID: ").append(relatedFlowId.toString());
		sb.append('\n');
		sb.append("Source IP: ").append(sourceIpAddressBean.getIpAddress().format()); //$NON-NLS-1$
		sb.append('\n');
		sb.append("Source Port: ").append(getSrcPort());
		sb.append('\n');
		sb.append("Destination IP: ").append(destinationIpAddressBean.getIpAddress().format()); //$NON-NLS-1$
		sb.append('\n');
		sb.append("Destination Port: ").append(getDestPort());
		sb.append('\n');
		sb.append("Protocol Index: ").append(getProtocolIndex());
		sb.append('\n');
		sb.append("DSCP: ").append(getDscpValue());
		sb.append('\n');
		sb.append("Application Name: ").append(getApplicationName());
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + '\n' + getSystemFlowAttributesString();
	}

}
