/*
 * Supplies a peak delay for a flex-flow row by reading one unsigned field from the attached
 * entry's data record instead of decoding the field's own bytes. A missing entry, a missing field
 * or unreadable data all yield 0, so callers never see null from getObjectValue.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFPfrv3DelayPeak extends AbstractFlexFlowFieldValue<Long, Long> implements FlexFlowFieldDerivedValue<Long, Long>, Comparable<FFPfrv3DelayPeak> {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Set through setFlexDataEntry. Until then, getObjectValue returns 0.
   */
  private FlexDataEntry entry;

  public FFPfrv3DelayPeak(byte[] value) {
    super(value);
  }

  @Override
  public FFPfrv3DelayPeak newInstance(byte[] value) {
    return new FFPfrv3DelayPeak(value);
  }

  @Override
  public Long getObjectValue() {
    if (entry == null) {
      return 0l;
    }

    // Stays 0 when the record lacks the peak field.
    long peak = 0L;
    try {
      // Reads the delay-peak SNMP info element as an unsigned integer, so it is widened to long
      // without a sign problem.
      final UnsignedInteger lossSum = entry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK);
      if(lossSum != null){
        peak = lossSum.longValue();
      }
    } catch (InvalidDataException e) {
      // Bad data is logged at debug level only and treated as 0, so a corrupt record shows as zero
      // peak rather than failing the row.
      LOGGER.debug("", e);
      return 0l;
    }
    return peak;
  }

  @Override
  public Long getRawValue() {
    return null;
  }

  @Override
  public void setFlexDataEntry(FlexDataEntry entry) {
    this.entry = entry;
  }

  @Override
  public void setInfoElementId(InfoElementId infoElementId) {

  }

  @Override
  public int compareTo(FFPfrv3DelayPeak o) {
    Long thisBitRate = this.getObjectValue();
    Long otherBitRate = o.getObjectValue();

    return thisBitRate.compareTo(otherBitRate);
  }

  @Override
  public String toString() {
    // Shows the long with three decimals, for example 250 becomes "250.000".
    final Long objectValue = getObjectValue();
    return String.format("%.3f", objectValue.floatValue());
  }
}
