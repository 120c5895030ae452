/*
 * Computes a performance-rate double from the attached entry's data record rather than from its
 * own bytes. Each field is looked up through SnmpInfoElements for the template's flow version. A
 * reported average perf-rate field is returned directly. Otherwise the client and server byte sums
 * (with IN_BYTES standing in when both are zero) and the transaction-time sum go to
 * FlexIntervalDataUtils.calculatePerformanceRate. Missing or unreadable sum fields count as zero
 * after logging, and the raw value is always null.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFAvcPerfRate extends AbstractFlexFlowFieldValue<Double, Long>
		implements FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFAvcPerfRate> {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null until setFlexDataEntry runs; until then getObjectValue returns 0.0.
	 */
	private FlexDataEntry entry;
	
    
    /**
     * Constructor.
     * 
     * @param value
     *            the byte array
     */
    public FFAvcPerfRate(byte[] value) {
        super(value);
    }
    
    @Override
    public FFAvcPerfRate newInstance(byte[] value) {
        return new FFAvcPerfRate(value);
    }

	@Override
	public Double getObjectValue() {
		if (this.entry == null) {
			// Returning 0.0 rather than null lets compareTo unbox the value when no entry is
			// attached.
			return 0.0;
		}

		// check if the export has the delta average
		InfoElement<UnsignedInteger> versionedAverageElement = SnmpInfoElements.getInfoElement(
				entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.LIVEACTION_AVG_PERF_RATE);
		// A present average field wins over any calculation; if reading it fails, the calculation
		// below runs instead.
		if (entry.getDataRecord().hasInfoElementId(versionedAverageElement.getId())) {
			try {
				// The unsigned value is taken as a long and widened to double.
				return ((double) entry.getDataRecord().readFieldValue(versionedAverageElement).longValue());
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("", e);
			}
		}

		// Otherwise Calculate the delta average from the sums
		long artClientBytes = 0;
		// Stays 0 when the field is absent or its read fails, as does the server sum below.
		InfoElement<UnsignedLong> versionedArtClientBytes = SnmpInfoElements.getInfoElement(
				entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.ART_CLIENT_BYTES);
		if (entry.getDataRecord().hasInfoElementId(versionedArtClientBytes.getId())) {
			try {
				artClientBytes = entry.getDataRecord().readFieldValue(versionedArtClientBytes).longValue();
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("", e);
			}
		}
		long artServerBytes = 0;
		InfoElement<UnsignedLong> versionedArtServerBytes = SnmpInfoElements.getInfoElement(
				entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.ART_SERVER_BYTES);
		if (entry.getDataRecord().hasInfoElementId(versionedArtServerBytes.getId())) {
			try {
				artServerBytes = entry.getDataRecord().readFieldValue(versionedArtServerBytes).longValue();
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("", e);
			}
		}
		
		
		// If both sum-fields are zero, use total IN_BYTES instead
		if ((artClientBytes + artServerBytes) == 0) {
			// Only artClientBytes takes IN_BYTES, so server bytes stay 0. For example, sums of 0
			// and 0 with 1200 in-bytes pass 1200 and 0 on. Without IN_BYTES, both stay 0.
			InfoElement<UnsignedLong> versionedInBytes = SnmpInfoElements
					.getInfoElement(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.IN_BYTES);
			if (entry.getDataRecord().hasInfoElementId(versionedInBytes.getId())) {
				try {
					artClientBytes = entry.getDataRecord().readFieldValue(versionedInBytes).longValue();
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("", e);
				}
			}
		}

		// Defaults to 0 when the transaction-time sum is absent or unreadable.
		long transactionTime = 0;
		InfoElement<UnsignedInteger> versionedTransactionTimeSum = SnmpInfoElements.getInfoElement(
				entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.ART_TOTAL_TRANSACTION_TIME_SUM);
		if (entry.getDataRecord().hasInfoElementId(versionedTransactionTimeSum.getId())) {
			try {
				transactionTime = entry.getDataRecord().readFieldValue(versionedTransactionTimeSum).longValue();
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("", e);
			}
		}

		return FlexIntervalDataUtils.calculatePerformanceRate(artClientBytes, artServerBytes, transactionTime);
	}

	@Override
	public Long getRawValue() {
		return null;
	}

	@Override
	public void setFlexDataEntry(FlexDataEntry entry) {
		this.entry = entry;
	}

	/**
	 * The element id is ignored; fields are chosen by flow version.
	 */
	@Override
	public void setInfoElementId(InfoElementId infoElementId) {
		// unused method

	}

	@Override
	public int compareTo(FFAvcPerfRate o) {
        // Both values are recomputed from their records on every comparison.
        Double thisBitRate = getObjectValue();
        Double otherBitRate = o.getObjectValue();

        return thisBitRate.compareTo(otherBitRate);
	}

}
