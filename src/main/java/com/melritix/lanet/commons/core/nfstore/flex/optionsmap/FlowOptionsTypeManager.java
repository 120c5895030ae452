/*
 * Builds a fixed registry of flow options types. Each type pairs a type name with the flow
 * technologies it applies to, a key field, a value processor, and lists of fields a record must
 * carry and must not carry. The registry is a map keyed by type name. It is filled once in the
 * constructor, using the template configuration fetched for ALL, and is only read afterwards:
 * callers look a type up by name or take copies of all types or of their names.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * All state is set in the constructor, and the three public methods only read the map or copy it.
 */
public class FlowOptionsTypeManager {
	/**
	 * Shared instance built through the private constructor with a fresh
	 * FlexFlowTemplateConfigurationManager. It is created when the class initializes, so the
	 * configuration lookup for ALL runs at that point.
	 */
	public static final FlowOptionsTypeManager DEFAULT_INSTANCE = new FlowOptionsTypeManager();

	private final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager;
	/**
	 * Template configuration for ALL, read once in the constructor; every single-value processor
	 * below takes its field definition from it.
	 */
	private final FlexFlowTemplateConfiguration configuration;
	/**
	 * Keyed by each type's getTypeName(), so a second put under the same name would replace the
	 * earlier type.
	 */
	private final Map<String, FlowOptionsType> flowOptionsTypes = new HashMap<>();

	/**
	 * Names used as map keys. Only constants actually passed to a FlowOptionsType in the
	 * constructor become keys, and looking up any other name returns null.
	 */
	public static final String NBAR_MAPPING = "NBAR Mapping";
	public static final String NBAR_SUB_MAPPING = "NBAR Sub Application Mapping";
	public static final String INTERFACE_MAPPING = "Interface Mapping";
	public static final String FLOW_SAMPLER_MAPPING = "Flow Sampler Mapping";
	public static final String TRAFFIC_CLASS_MAPPING = "Traffic Class Mapping";
	public static final String POLICY_CONFIG = "Policy Config";
	public static final String PFR_REASON = "PFR Reason";
	public static final String AVC_HOST = "AVC Host";
	public static final String AVC_CLASS = "AVC Classmap";
	public static final String AVC_POLICY = "AVC Policymap";
	public static final String AVC_MACE_QUEUE_FLOW = "AVC MACE Queue Flow";
	public static final String FW_HSL_EXT_EVENT = "Firewall HSL Extended Event";
	public static final String FW_ZONEPAIR = "Firewall Zonepair";
	public static final String FW_CLASS = "Firewall Class";
	public static final String VRF = "VRF";
	public static final String WIRELESS_USERNAME = "Wireless Usermac";
	public static final String CTS_SRC_GROUP_TAG = "CTS GROUP TAG";
	public static final String WIRELESS_SSID_ID_TO_SSID = "Wireless SSID ID to SSID";

	/**
	 * Configuration name passed to getFlexFlowTemplateConfiguration when the constructor loads the
	 * field definitions.
	 */
	public static final String ALL = "ALL";

	/**
	 * Used only by DEFAULT_INSTANCE; every other caller supplies its own configuration manager
	 * through the public constructor.
	 */
	private FlowOptionsTypeManager() {
		this(new FlexFlowTemplateConfigurationManager());
	}

	/**
	 * The manager goes through ValidationUtils.checkNull before it is stored or asked for the ALL
	 * configuration. Each block below follows the same order: clear the three lists, fill them,
	 * build one type, then put it in the map.
	 */
	public FlowOptionsTypeManager(FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager) {
		ValidationUtils.checkNull(flexFlowTemplateConfigurationManager);
		this.flexFlowTemplateConfigurationManager = flexFlowTemplateConfigurationManager;
		configuration = this.flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration(ALL);
		// Scratch lists shared by every registration below. Each block clears all three first, so
		// fields added for one type are not in the lists when the next block fills them.
		List<InfoElementId> requiredFields = new ArrayList<InfoElementId>();
		List<InfoElementId> mustNotHaveFields = new ArrayList<InfoElementId>();
		// Only AVC_CLASS, AVC_POLICY and CTS_SRC_GROUP_TAG receive this list, through the
		// seven-argument constructor. In every other block it is cleared but not passed.
		List<InfoElementId> mappedDataFieldTypes = new ArrayList<InfoElementId>();

		FlowOptionsType type = null;
		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.L4_DST_PORT_MAX.getId());
		requiredFields.add(SnmpInfoElements.L4_DST_PORT_MIN.getId());
		requiredFields.add(SnmpInfoElements.L4_SRC_PORT_MIN.getId());
		requiredFields.add(SnmpInfoElements.L4_SRC_PORT_MAX.getId());
		requiredFields.add(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
		requiredFields.add(SnmpInfoElements.APPLICATION_ID.getId());
		requiredFields.add(SnmpInfoElements.DST_MASK.getId());
		requiredFields.add(SnmpInfoElements.PACKAGE_ID.getId());
		requiredFields.add(SnmpInfoElements.SRC_MASK.getId());
		requiredFields.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
		requiredFields.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
		// Traffic class records require all eleven listed fields, are keyed by APPLICATION_ID and
		// apply to PFR only. The value comes from FlowOptionsTypeEntryValueProcessor rather than
		// from a single template field.
		type = new FlowOptionsType<>(TRAFFIC_CLASS_MAPPING, Arrays.asList(FlowTechnologyType.PFR.getDisplayName()), SnmpInfoElements.APPLICATION_ID.getId(),
		        new FlowOptionsTypeEntryValueProcessor(), requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.PACKAGE_ID.getId());
		requiredFields.add(SnmpInfoElements.PFR_THRESHOLD.getId());
		requiredFields.add(SnmpInfoElements.VENDOR7.getId());
		requiredFields.add(SnmpInfoElements.PFR_STATUS.getId());
		requiredFields.add(SnmpInfoElements.PFR_PRIORITY.getId());
		requiredFields.add(SnmpInfoElements.MOS_QUALITY.getId());
		requiredFields.add(SnmpInfoElements.ACCESS_STRING.getId());
		requiredFields.add(SnmpInfoElements.LINK_GROUP_NAME.getId());
		// The technology is given as one display name rather than a list, unlike the block above.
		// Eight fields are required, keyed by PACKAGE_ID.
		type = new FlowOptionsType<>(POLICY_CONFIG, FlowTechnologyType.PFR.getDisplayName(), SnmpInfoElements.PACKAGE_ID.getId(),
		        new FlowOptionsTypeEntryValueProcessor(), requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.APPLICATION_ID.getId());
		requiredFields.add(SnmpInfoElements.APPLICATION_NAME.getId());
		// The IPv4 addresses that the traffic class type requires are listed here as
		// must-not-have. So a record holding the traffic class type's required fields cannot also
		// satisfy NBAR mapping's lists, although both are keyed by APPLICATION_ID.
		mustNotHaveFields.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
		mustNotHaveFields.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
		// The value for each APPLICATION_ID key is read from the APPLICATION_NAME template field.
		FlowOptionsTypeSingleValueProcessor processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.APPLICATION_NAME.getId()));
		// Six technology names are listed here, UNKNOWN among them; CTS_SRC_GROUP_TAG below uses
		// the same six.
		type = new FlowOptionsType<>(NBAR_MAPPING, Arrays.asList(FlowTechnologyType.AVC.getDisplayName(), FlowTechnologyType.MEDIANET.getDisplayName(),
		        FlowTechnologyType.NETFLOW.getDisplayName(), FlowTechnologyType.WIRELESS.getDisplayName(), FlowTechnologyType.NSEL.getDisplayName(),
		        FlowTechnologyType.UNKNOWN.getDisplayName()), SnmpInfoElements.APPLICATION_ID.getId(), processor, requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.FLOW_SAMPLER_ID.getId());
		requiredFields.add(SnmpInfoElements.SAMPLER_NAME.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.SAMPLER_NAME.getId()));
		// Applies to every name returned by FlowTechnologyTypeDefinitionManager.getAllTypeNames
		// rather than to a fixed list.
		type = new FlowOptionsType<>(FLOW_SAMPLER_MAPPING, FlowTechnologyTypeDefinitionManager.getAllTypeNames(), SnmpInfoElements.FLOW_SAMPLER_ID.getId(), processor,
		        requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.PFR_REASON_ID.getId());
		requiredFields.add(SnmpInfoElements.INFO_STRING.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.INFO_STRING.getId()));
		type = new FlowOptionsType<>(PFR_REASON, FlowTechnologyType.PFR.getDisplayName(), SnmpInfoElements.PFR_REASON_ID.getId(), processor, requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.AVC_HOST.getId());
		requiredFields.add(SnmpInfoElements.AVC_URI.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.AVC_URI.getId()));
		type = new FlowOptionsType<>(AVC_HOST, FlowTechnologyType.AVC.getDisplayName(), SnmpInfoElements.AVC_HOST.getId(), processor, requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.C3PL_CLASS_CCE_ID.getId());
		requiredFields.add(SnmpInfoElements.C3PL_CLASS_TYPE.getId());
		requiredFields.add(SnmpInfoElements.C3PL_CLASS_NAME.getId());
		// This extra field type goes through the seven-argument constructor. AVC_POLICY and
		// CTS_SRC_GROUP_TAG do the same with their own field.
		mappedDataFieldTypes.add(SnmpInfoElements.LIVEACTION_AVC_CLASS_HIERARCHY.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.C3PL_CLASS_NAME.getId()));
		type = new FlowOptionsType<>(AVC_CLASS, Arrays.asList(FlowTechnologyType.AVC.getDisplayName(), FlowTechnologyType.UNKNOWN.getDisplayName()),
		        SnmpInfoElements.C3PL_CLASS_CCE_ID.getId(), processor, requiredFields, mustNotHaveFields, mappedDataFieldTypes);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.C3PL_POLICY_CCE_ID.getId());
		requiredFields.add(SnmpInfoElements.C3PL_POLICY_TYPE.getId());
		requiredFields.add(SnmpInfoElements.C3PL_POLICY_NAME.getId());
		mappedDataFieldTypes.add(SnmpInfoElements.POLICY_QOS_CLASSIFICATION_HIERARCHY.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.C3PL_POLICY_NAME.getId()));
		type = new FlowOptionsType<>(AVC_POLICY, Arrays.asList(FlowTechnologyType.AVC.getDisplayName(), FlowTechnologyType.UNKNOWN.getDisplayName()),
		        SnmpInfoElements.C3PL_POLICY_CCE_ID.getId(), processor, requiredFields, mustNotHaveFields, mappedDataFieldTypes);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.POLICY_QOS_QUEUE_INDEX.getId());
		// Key and value come from the same field, POLICY_QOS_QUEUE_INDEX, which is also the only
		// required field.
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.POLICY_QOS_QUEUE_INDEX.getId()));
		type = new FlowOptionsType<>(AVC_MACE_QUEUE_FLOW, FlowTechnologyType.AVC.getDisplayName(), SnmpInfoElements.POLICY_QOS_QUEUE_INDEX.getId(), processor, requiredFields,
		        mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.FW_HSL_EXT_EVENT.getId());
		// The value field FW_HSL_EXT_EVENT_DESC is not in the required list; only the event key
		// is. The zonepair and class blocks below follow the same pattern with their name fields.
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.FW_HSL_EXT_EVENT_DESC.getId()));
		type = new FlowOptionsType<>(FW_HSL_EXT_EVENT, FlowTechnologyType.NSEL.getDisplayName(), SnmpInfoElements.FW_HSL_EXT_EVENT.getId(), processor, requiredFields,
		        mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.FW_ZONEPAIR_ID.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.FW_ZONEPAIR_NAME.getId()));
		type = new FlowOptionsType<>(FW_ZONEPAIR, FlowTechnologyType.NSEL.getDisplayName(), SnmpInfoElements.FW_ZONEPAIR_ID.getId(), processor, requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		// The key is VENDOR2, while the value is read from FW_CLASS_NAME.
		requiredFields.add(SnmpInfoElements.VENDOR2.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.FW_CLASS_NAME.getId()));
		type = new FlowOptionsType<>(FW_CLASS, FlowTechnologyType.NSEL.getDisplayName(), SnmpInfoElements.VENDOR2.getId(), processor, requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId());
		requiredFields.add(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId());
		// Wireless usernames use the entry value processor, keyed by client MAC address.
		type = new FlowOptionsType<>(WIRELESS_USERNAME, FlowTechnologyType.WIRELESS.getDisplayName(), SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId(),
		        new FlowOptionsTypeEntryValueProcessor(), requiredFields, mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.CTS_SRC_GROUP_TAG.getId());
		requiredFields.add(SnmpInfoElements.CTS_SRC_GROUP_TAG_NAME.getId());
		// CTS_DST_GROUP_TAG goes in the mapped-data list, not in the required list.
		mappedDataFieldTypes.add(SnmpInfoElements.CTS_DST_GROUP_TAG.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.CTS_SRC_GROUP_TAG_NAME.getId()));
		type = new FlowOptionsType<>(CTS_SRC_GROUP_TAG, Arrays.asList(FlowTechnologyType.AVC.getDisplayName(), FlowTechnologyType.MEDIANET.getDisplayName(),
		        FlowTechnologyType.NETFLOW.getDisplayName(), FlowTechnologyType.WIRELESS.getDisplayName(), FlowTechnologyType.NSEL.getDisplayName(),
		        FlowTechnologyType.UNKNOWN.getDisplayName()), SnmpInfoElements.CTS_SRC_GROUP_TAG.getId(), processor, requiredFields, mustNotHaveFields, mappedDataFieldTypes);
		flowOptionsTypes.put(type.getTypeName(), type);

		requiredFields.clear();
		mustNotHaveFields.clear();
		mappedDataFieldTypes.clear();
		requiredFields.add(SnmpInfoElements.WLAN_SSID_ID.getId());
		requiredFields.add(SnmpInfoElements.WIRELESS_SSID.getId());
		processor = new FlowOptionsTypeSingleValueProcessor<>(configuration.getFlexFlowTemplateField(SnmpInfoElements.WIRELESS_SSID.getId()));
		type = new FlowOptionsType<>(WIRELESS_SSID_ID_TO_SSID, FlowTechnologyType.WIRELESS.getDisplayName(), SnmpInfoElements.WLAN_SSID_ID.getId(), processor, requiredFields,
		        mustNotHaveFields);
		flowOptionsTypes.put(type.getTypeName(), type);
	}

	/**
	 * Plain HashMap lookup, so the name must match a registered name exactly, including case. An
	 * absent name or null returns null.
	 */
	public FlowOptionsType getFlowOptionsType(String type) {
		return flowOptionsTypes.get(type);
	}

	public Set<FlowOptionsType> getFlowTechnologyTypes() {
		// Returns a new HashSet holding the registered types, so adding to or removing from it
		// leaves the registry unchanged.
		return new HashSet(flowOptionsTypes.values());
	}

	public SortedSet<String> getFlowTechnologyTypeNames() {
		// Copies the names into a TreeSet in natural String order, which is case-sensitive. For
		// example, "AVC Classmap" sorts before "AVC Host", and "CTS GROUP TAG" before "Firewall
		// Class".
		return new TreeSet<>(flowOptionsTypes.keySet());
	}
}
