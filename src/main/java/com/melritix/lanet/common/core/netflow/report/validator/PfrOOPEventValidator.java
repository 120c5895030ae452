/*
 * Admits a flow only when its PFR_REASON_ID field is present, readable and equal to one of a fixed
 * set of codes, reading the field through the element set that matches the record's flow version.
 */
package com.melritix.lanet.common.core.netflow.report.validator;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import net.jcip.annotations.Immutable;

/**
 * The flow is valid for the OOP Event report only when pfrReason is one of these values.
 */
@Immutable
public class PfrOOPEventValidator implements ReportFlowValidator {

	@Override
	public boolean isFlowValid(FlexDataRecord flexDataRecord) {
		FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
		// IPFIX selects SnmpInfoElements; every other version falls to SnmpInfoElementsV9.
		InfoElement<UnsignedInteger> reasonInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.PFR_REASON_ID : SnmpInfoElementsV9.PFR_REASON_ID;
		UnsignedInteger pfrReason;
		try {
			pfrReason = flexDataRecord.readFieldValueOrNull(reasonInfoElement);
		} catch (InvalidDataException e) {
			return false;
		}
		// An absent reason cannot match any code, so the flow is rejected.
		if (pfrReason == null) {
			return false;
		}
		int rawValue = pfrReason.intValue();
		// The accepted codes form two consecutive runs, 0x00020001 to 0x00020013 and 0x01010000 to
		// 0x01010007. Neighbours such as 0x00020000, 0x00020014 or 0x01010008 are rejected.
		// Accepting another code means adding one more inequality term here.
		if (rawValue != 0x00020001 && rawValue != 0x00020002 && rawValue != 0x00020003 && rawValue != 0x00020004 && rawValue != 0x00020005 && rawValue != 0x00020006 && rawValue != 0x00020007
				&& rawValue != 0x00020008 && rawValue != 0x00020009 && rawValue != 0x0002000A && rawValue != 0x0002000B && rawValue != 0x0002000C && rawValue != 0x0002000D && rawValue != 0x0002000E
				&& rawValue != 0x0002000F && rawValue != 0x00020010 && rawValue != 0x00020011 && rawValue != 0x00020012 && rawValue != 0x00020013 && rawValue != 0x01010000 && rawValue != 0x01010001
				&& rawValue != 0x01010002 && rawValue != 0x01010003 && rawValue != 0x01010004 && rawValue != 0x01010005 && rawValue != 0x01010006 && rawValue != 0x01010007) {
			return false;
		}
		return true;
	}

}
