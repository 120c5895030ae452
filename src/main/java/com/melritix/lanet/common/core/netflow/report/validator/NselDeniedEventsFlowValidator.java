/*
 * Selects flows by a firewall event code. Exactly one of the FW_EVENT and FW_HSL_EVENT fields must
 * be present, and the field that is present must hold 3.
 */
package com.melritix.lanet.common.core.netflow.report.validator;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import net.jcip.annotations.Immutable;

@Immutable
public class NselDeniedEventsFlowValidator implements ReportFlowValidator {

	@Override
	public boolean isFlowValid(FlexDataRecord flexDataRecord) {
		FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
		// IPFIX records use the SnmpInfoElements definitions; every other version uses
		// SnmpInfoElementsV9.
		InfoElement<UnsignedByte> fwEventInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.FW_EVENT : SnmpInfoElementsV9.FW_EVENT;
		InfoElement<UnsignedByte> fwHslEventInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.FW_HSL_EVENT : SnmpInfoElementsV9.FW_HSL_EVENT;

		UnsignedByte fwEvent;
		try {
			// An unreadable value rejects the flow at once; an absent field yields null, which the
			// final test handles.
			fwEvent = flexDataRecord.readFieldValueOrNull(fwEventInfoElement);
		} catch (InvalidDataException e) {
			return false;
		}
		UnsignedByte fwHslEvent;
		try {
			fwHslEvent = flexDataRecord.readFieldValueOrNull(fwHslEventInfoElement);
		} catch (InvalidDataException e) {
			return false;
		}
		// Traces: FW_EVENT 3 with no HSL field gives true; HSL 3 with no FW_EVENT gives true. Both
		// fields present, even when both are 3, gives false. Both fields absent also gives false.
		return (fwHslEvent == null && fwEvent != null && fwEvent.intValue() == 3) || (fwEvent == null && fwHslEvent != null && fwHslEvent.intValue() == 3);

	}
}
