/*
 * Scans a batch of QoS query items and gives each distinct class name, interface name and
 * interface description a number starting at 1, in first-seen order. It also collects per-device
 * application id-to-name tables from NBAR items. Descriptions come from the hierarchy monitor
 * model, looked up by device serial and interface name. After the scan, process inverts each table
 * into a number-string-to-name map and registers it with the options manager: the class, interface
 * and description tables for all technologies, and the application tables once per device.
 */
package com.melritix.lanet.commons.core.qos.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds index mappings for class, interface, interface description and application names,
 * and registers them as dynamic options in a {@link FlexFlowOptionsManager}.
 *
 */
public class QosQueryDataNameMappings {
	/**
	 * Numbers are assigned as size plus one, so they stay dense from 1 as long as entries are only
	 * added.
	 */
	private final Map<String, Integer> classNameMapping                 = new HashMap<String, Integer>();
	/**
	 * Per device serial, maps application id to name, merged across every NBAR item seen for that
	 * device.
	 */
	private final Map<DeviceSerial, Map<Integer, String>> applicationNameMapping      = new HashMap<DeviceSerial, Map<Integer, String>>();
	/**
	 * Keyed by name only, not by device, so the same interface name on two devices shares one
	 * number.
	 */
	private final Map<String, Integer> interfaceNameMapping             = new HashMap<String, Integer>();
	/**
	 * Identical description text on different interfaces or devices shares one number.
	 */
	private final Map<String, Integer> interfaceDescMapping             = new HashMap<String, Integer>();
	/**
	 * Receives the mappers built at the end of each process call.
	 */
	private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
	private final HierarchyMonitorModel monitorModel;

	public QosQueryDataNameMappings(HierarchyMonitorModel monitorModel) {
		ValidationUtils.checkNull(monitorModel);
		this.monitorModel = monitorModel;
	}

	/**
	 * The tables are never cleared, so they grow across calls: numbers from an earlier batch stay
	 * valid, and new names continue the sequence.
	 */
	public void process(List<QosQueryData> qosQueryData){
		// Create mapping tables
		for(QosQueryData qosQueryDataItem : qosQueryData) {
			// The three type checks are separate ifs rather than an else chain, so an item
			// implementing more than one of these types is handled by each matching block. The
			// repeated lookups find existing numbers and add nothing new.
			if(qosQueryDataItem instanceof QosClassData){
				QosClassData qosClassDataItem = (QosClassData)qosQueryDataItem;
				// collect class name index
				String className = qosClassDataItem.getClassName();
				Integer classNameIndex = this.classNameMapping.get(className);
				if(classNameIndex == null){
					// If class names voice, video and voice arrive in that order, voice gets 1,
					// video gets 2, and the second voice reuses 1. A null name is a valid HashMap
					// key and gets a number too.
					classNameIndex = this.classNameMapping.size()  + 1;
					this.classNameMapping.put(className, classNameIndex);
				}
				// collect interface name index
				String interfaceName = qosClassDataItem.getInterfaceName();
				Integer interfaceNameIndex = this.interfaceNameMapping.get( interfaceName );
				if(interfaceNameIndex == null){
					interfaceNameIndex = this.interfaceNameMapping.size()  + 1;
					this.interfaceNameMapping.put(interfaceName, interfaceNameIndex);
				}
				// collect description interface name index
				String interfaceDescription = null;
				// When the model has no such interface, or the interface has no description, the
				// description table is left untouched for this item.
				InterfaceMonitorModel interfaceMonitorModel = monitorModel.getInterface(qosQueryDataItem.getDeviceSerial(), interfaceName);
				if(interfaceMonitorModel!=null){
					interfaceDescription = interfaceMonitorModel.getDescription();
				}
				if(interfaceDescription!=null){
					Integer interfaceDesriptionIndex = this.interfaceDescMapping.get ( interfaceDescription );
					if(interfaceDesriptionIndex == null){
						interfaceDesriptionIndex = this.interfaceDescMapping.size()  + 1;
						this.interfaceDescMapping.put(interfaceDescription, interfaceDesriptionIndex);
					}
				}
			}
			if(qosQueryDataItem instanceof QosNbarData){
				QosNbarData qosNbarDataItem = (QosNbarData)qosQueryDataItem;
				// application name mapping
				Map<Integer, String> applicationMap = this.applicationNameMapping.get( qosNbarDataItem.getDeviceSerial() );
				// A new map is made only for a device seen for the first time. The put below
				// stores it, and for a known device it reinstalls the same map.
				if(applicationMap == null) {
					applicationMap = new HashMap<Integer, String>();
				}
				// putAll lets a later item replace the name of an application id already recorded
				// for the same device.
				applicationMap.putAll ( qosNbarDataItem.getApplicationIdToNameMap() );
				this.applicationNameMapping.put( qosNbarDataItem.getDeviceSerial(), applicationMap);

				// collect interface name index
				String interfaceName = qosNbarDataItem.getInterfaceName();
				Integer interfaceNameIndex = this.interfaceNameMapping.get( interfaceName );
				if(interfaceNameIndex == null){
					interfaceNameIndex = this.interfaceNameMapping.size()  + 1;
					this.interfaceNameMapping.put(interfaceName, interfaceNameIndex);
				}
				// collect description interface name index
				String interfaceDescription = null;
				InterfaceMonitorModel interfaceMonitorModel = monitorModel.getInterface(qosQueryDataItem.getDeviceSerial(), interfaceName);
				if(interfaceMonitorModel!=null){
					interfaceDescription = interfaceMonitorModel.getDescription();
				}
				if(interfaceDescription!=null){
					Integer interfaceDesriptionIndex = this.interfaceDescMapping.get ( interfaceDescription );
					if(interfaceDesriptionIndex == null){
						interfaceDesriptionIndex = this.interfaceDescMapping.size()  + 1;
						this.interfaceDescMapping.put(interfaceDescription, interfaceDesriptionIndex);
					}
				}
			}
			if(qosQueryDataItem instanceof QosInterfaceData){
				QosInterfaceData qosInterfaceDataItem = (QosInterfaceData)qosQueryDataItem;
				// collect interface name index
				String interfaceName = qosInterfaceDataItem.getInterfaceName();
				Integer interfaceNameIndex = this.interfaceNameMapping.get( interfaceName );
				if(interfaceNameIndex == null){
					interfaceNameIndex = this.interfaceNameMapping.size()  + 1;
					this.interfaceNameMapping.put(interfaceName, interfaceNameIndex);
				}
				// collect description interface name index
				String interfaceDescription = null;
				InterfaceMonitorModel interfaceModel = monitorModel.getInterface(qosQueryDataItem.getDeviceSerial(), interfaceName);
				if(interfaceModel!=null){
					interfaceDescription = interfaceModel.getDescription();
				}
				if(interfaceDescription!=null){
					Integer interfaceDesriptionIndex = this.interfaceDescMapping.get ( interfaceDescription );
					if(interfaceDesriptionIndex == null){
						interfaceDesriptionIndex = this.interfaceDescMapping.size()  + 1;
						this.interfaceDescMapping.put(interfaceDescription, interfaceDesriptionIndex);
					}
				}
			}

		}
		// create dynamic options for Qos class
		HashMap<String, String> mappingMap = new HashMap<String, String>();
		// Inverts the table, writing the number as a decimal string, so voice mapped to 1 becomes
		// "1" mapped to "voice". The result is registered for the QoS class info element under the
		// all-technologies display name.
		for(Map.Entry<String, Integer> mappingIdEntry : this.classNameMapping.entrySet()) {
			mappingMap.put ( String.valueOf( mappingIdEntry.getValue() ), mappingIdEntry.getKey() );
		}
		InfoElementId id = SnmpInfoElements.LIVEACTION_QOS_CLASS.getId();
		FlexFlowOptionsMapper mapper = new FlexFlowOptionsMapper(id, mappingMap);
		this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(),id, mapper);

		// create dynamic options for Application
		mappingMap = new HashMap<String, String>();
		// Application ids already come as numbers from the items, so the keys are the ids
		// themselves as strings, and each device gets its own mapper through addDevice. With no
		// device entries nothing is registered here, while the other three mappers are registered
		// even when empty.
		for(Map.Entry<DeviceSerial, Map<Integer, String>> deviceMappingsEntry : this.applicationNameMapping.entrySet()) {
			mappingMap = new HashMap<String, String>();
			for(Map.Entry<Integer, String> mappingIdEntry : deviceMappingsEntry.getValue().entrySet()) {
				mappingMap.put ( String.valueOf ( mappingIdEntry.getKey() ), mappingIdEntry.getValue() );
			}
			mapper = new FlexFlowOptionsMapper( SnmpInfoElements.APPLICATION_ID.getId(), mappingMap);
			this.flexFlowOptionsManager.addDevice(deviceMappingsEntry.getKey(), FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.APPLICATION_ID.getId(), mapper);
		}

		// create dynamic options for Interfaces
		mappingMap = new HashMap<String, String>();
		for(Map.Entry<String, Integer> mappingIdEntry : this.interfaceNameMapping.entrySet()) {
			mappingMap.put ( String.valueOf( mappingIdEntry.getValue() ), mappingIdEntry.getKey() );
		}
		// Interface numbers are registered against the output SNMP interface info element id.
		mapper = new FlexFlowOptionsMapper( SnmpInfoElements.OUTPUT_SNMP.getId(), mappingMap);
		this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), mapper);
		// create dynamic option for interfaces description
		mappingMap = new HashMap<String, String>();
		for(Map.Entry<String, Integer> mappingIdEntry : this.interfaceDescMapping.entrySet()) {
			mappingMap.put ( String.valueOf( mappingIdEntry.getValue() ), mappingIdEntry.getKey() );
		}
		// Description numbers go to a separate element id, so they stay apart from the interface
		// numbers, which also start at 1.
		mapper = new FlexFlowOptionsMapper( SnmpInfoElements.LIVEACTION_MAPPING_FIELD.getId(), mappingMap);
		this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_MAPPING_FIELD.getId(), mapper);
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller affect the numbers that later
	 * process calls hand out.
	 */
	public Map<String, Integer> getClassNameMapping(){
		return this.classNameMapping;
	}

	public Map<String, Integer> getInterfaceNameMapping(){
		return this.interfaceNameMapping;
	}

	public Map<String, Integer> getInterfaceDescriptionMapping(){
		return this.interfaceDescMapping;
	}

	/**
	 * Holds this class's mappers only after process has run; before that it is the manager as
	 * constructed, with nothing added here.
	 */
	public FlexFlowOptionsManager getFlexFlowOptionsManager(){
		return this.flexFlowOptionsManager;
	}
}
