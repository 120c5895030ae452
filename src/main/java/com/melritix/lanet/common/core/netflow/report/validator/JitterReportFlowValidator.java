/*
 * Accepts a flow for the jitter report only when it carries a nonzero RTP_SSRC value and a defined
 * INTERARRIVAL_JITTER_MEAN value, both read through the element set that matches the record's flow
 * version.
 */
package com.melritix.lanet.common.core.netflow.report.validator;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class JitterReportFlowValidator implements ReportFlowValidator {

	@Override
	public boolean isFlowValid(FlexDataRecord flexDataRecord) {
		FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

		List<InfoElementId> infoElementIds = new ArrayList<>();
		// Any version other than IPFIX, NetFlow v9 included, uses the SnmpInfoElementsV9
		// definitions.
		InfoElement<UnsignedInteger> ssrcInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.RTP_SSRC : SnmpInfoElementsV9.RTP_SSRC;
		infoElementIds.add(ssrcInfoElement.getId());
		InfoElement<UnsignedInteger> jitterMeanInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERARRIVAL_JITTER_MEAN : SnmpInfoElementsV9.INTERARRIVAL_JITTER_MEAN;
		infoElementIds.add(jitterMeanInfoElement.getId());

		// This check rejects only records that have neither element; a record holding just one of
		// them gets past it and is settled by the reads below.
		if (!flexDataRecord.hasAnyInfoElementIds(infoElementIds)) {
			return false;
		}
		try {
			// If the SSRC cannot be read, the exception is caught below and the flow is rejected.
			UnsignedInteger ssrcValue = flexDataRecord.readFieldValue(ssrcInfoElement);
			if (ssrcValue.intValue() == 0) {
				return false;
			}
			UnsignedInteger jitterMean = flexDataRecord.readFieldValueOrNull(jitterMeanInfoElement);
			// 4294967295 is the largest unsigned 32-bit value and is treated as undefined; both it
			// and an absent jitter mean reject the flow.
			if ((jitterMean == null) || (jitterMean != null && jitterMean.longValue() == 4294967295L)) { // 4294967295 means undefined
				return false;
			}
			return true;
		} catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
			return false;
		}
	}

}
