/*
 * Turns a 24-byte QoS classification hierarchy value into display text by splitting it into six
 * 4-byte ids, a policy id followed by five class ids, each converted to an int. Without an options
 * mapper, the text is the policy id, a dot, and the non-zero class ids joined by "->". With a
 * mapper for the policy info element, the policy id is resolved to a name through the mapper's
 * options map. With a mapper for the class info element, the five class ids are resolved and shown
 * as names, followed by the raw ids in parentheses. For names to appear, the mapper must be set
 * through the setter before getClassificationString is called.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QoSClassificationHierarchy {

	private static final Logger LOGGER = LogManager.getLogger();

	private byte[] hierarchyValue;

	/**
	 * Optional; when null, ids are printed as numbers only. A mapper whose info element id matches
	 * neither the policy id nor the class id yields an empty string.
	 */
	private FlexFlowOptionsMapper flexFlowOptionsMapper;

	public QoSClassificationHierarchy(byte[] hierarchyValue) {
		this.hierarchyValue = hierarchyValue;
	}

	public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
		this.flexFlowOptionsMapper = flexFlowOptionsMapper;
	}

	public String getClassificationString() {
		// Any other length, including an empty array, gives an empty string rather than a partial
		// decode; a null array would throw here.
		if(this.hierarchyValue.length != 24) {
			LOGGER.debug("hierarchy byte value is not 24 bytes");
			return "";
		}

		StringBuilder sb = new StringBuilder();

		byte[] policyIdArray = Arrays.copyOfRange(this.hierarchyValue, 0, 4);
		byte[] classId1Array = Arrays.copyOfRange(this.hierarchyValue, 4, 8);
		byte[] classId2Array = Arrays.copyOfRange(this.hierarchyValue, 8, 12);
		byte[] classId3Array = Arrays.copyOfRange(this.hierarchyValue, 12, 16);
		byte[] classId4Array = Arrays.copyOfRange(this.hierarchyValue, 16, 20);
		byte[] classId5Array = Arrays.copyOfRange(this.hierarchyValue, 20, 24);

		int policyId = FFDataHelper.byteArrayToInt(policyIdArray);
		int classId1 = FFDataHelper.byteArrayToInt(classId1Array);
		int classId2 = FFDataHelper.byteArrayToInt(classId2Array);
		int classId3 = FFDataHelper.byteArrayToInt(classId3Array);
		int classId4 = FFDataHelper.byteArrayToInt(classId4Array);
		int classId5 = FFDataHelper.byteArrayToInt(classId5Array);

		// These numeric strings are the defaults when no name is found; a zero id becomes "0",
		// which appendClasses treats as absent.
		String policy = String.valueOf(policyId);
		String class1 = String.valueOf(classId1);
		String class2 = String.valueOf(classId2);
		String class3 = String.valueOf(classId3);
		String class4 = String.valueOf(classId4);
		String class5 = String.valueOf(classId5);

		if (this.flexFlowOptionsMapper != null) {
			if (SnmpInfoElements.C3PL_POLICY_CCE_ID.getId().equals(this.flexFlowOptionsMapper.getInfoElementId())
					&& this.flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() != null) {

				Map<Object, NetFlowEntry> entryMap = this.flexFlowOptionsMapper.getOptionsMap();
				// The lookup key wraps the raw 4 bytes of the policy id, not the decoded int.
				NetFlowEntry entry = entryMap.get(new FFDefaultIntegerValue(policyIdArray));
				if (entry != null) {

					Object returnObject = this.flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
					policy = String.valueOf(returnObject);
				}
				// A zero policy id prints only its bracket, " (0)"; policy 7 mapped to the name
				// "gold" prints "gold (7)".
				if (policyId != 0) {
					sb.append(policy);
				}
				sb.append(" (").append(policyId).append(")");
			} else if (SnmpInfoElements.C3PL_CLASS_CCE_ID.getId().equals(this.flexFlowOptionsMapper.getInfoElementId())
					&& this.flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() != null) {

				Map<Object, NetFlowEntry> entryMap = this.flexFlowOptionsMapper.getOptionsMap();

				class1 = getMappedClassName(entryMap, classId1Array, class1);
				class2 = getMappedClassName(entryMap, classId2Array, class2);
				class3 = getMappedClassName(entryMap, classId3Array, class3);
				class4 = getMappedClassName(entryMap, classId4Array, class4);
				class5 = getMappedClassName(entryMap, classId5Array, class5);

				appendClasses(sb, class1, class2, class3, class4, class5);

				sb.append(" (");
				appendClassIds(sb, classId1, classId2, classId3, classId4, classId5);
				sb.append(")");
			}
		} else {
			sb.append(policy).append(". ");
			appendClasses(sb, class1, class2, class3, class4, class5);
		}
		return sb.toString();
	}

	/**
	 * Returns the processor's value for the entry keyed by the raw 4 bytes when one exists;
	 * otherwise it returns the special name below or the numeric default.
	 */
	private String getMappedClassName(Map<Object, NetFlowEntry> entryMap, byte[] classId, String defaultValue) {
		FFDefaultIntegerValue ffIntValue = new FFDefaultIntegerValue(classId);
		NetFlowEntry entry = entryMap.get(ffIntValue);
		if (entry != null) {
			Object returnObject = this.flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
			return String.valueOf(returnObject);
		}
		// 0x0639 - class-default
		if (ffIntValue.getRawValue().intValue() == 1593) {
			return "class-default";
		}

		return defaultValue;
	}

	/**
	 * Skips entries equal to "0" and writes "->" before each kept entry that is not at position 0,
	 * so classes "5", "0", "7" give "5->7".
	 */
	private void appendClasses(StringBuilder sb, String... classes) {
		for (int i = 0; i < classes.length; i++) {
			String className = classes[i];
			if (!"0".equals(className)) {
				if (i > 0) {
					sb.append("->");
				}
				sb.append(className);
			}
		}
	}

	/**
	 * Same joining rule as appendClasses but on the int ids, so 12, 0, 1593 gives "12->1593".
	 */
	private void appendClassIds(StringBuilder sb, int... ids) {
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			if (id != 0) {
				if (i > 0) {
					sb.append("->");
				}
				sb.append(id);
			}
		}
	}
}
