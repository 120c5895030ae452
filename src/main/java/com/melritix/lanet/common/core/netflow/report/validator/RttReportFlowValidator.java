/*
 * Accepts a flow when it carries a readable ROUND_TRIP_TIME value other than the all-ones
 * sentinel. The field comes from the IPFIX or the v9 element set according to the record's flow
 * version.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class RttReportFlowValidator implements ReportFlowValidator {
	private final static Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean isFlowValid(FlexDataRecord flexDataRecord) {
		FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
		// Any version other than IPFIX uses the SnmpInfoElementsV9 definition.
		InfoElement<UnsignedInteger> roundTripTimeInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ROUND_TRIP_TIME : SnmpInfoElementsV9.ROUND_TRIP_TIME;
		try {
			// A missing field yields null rather than an exception, so only unreadable data
			// reaches the catch block.
			UnsignedInteger roundTripTime = flexDataRecord.readFieldValueOrNull(roundTripTimeInfoElement);
			if (roundTripTime == null) {
				return false;
			} else if (roundTripTime.longValue() != 4294967295L) {
				return true;
			} else {
				return false;
			}
		} catch (InvalidDataException e) {
			// Logs the full exception at error level before rejecting, so every unreadable record
			// adds a log entry.
			LOGGER.error("", e);
			return false;
		}
	}
}
