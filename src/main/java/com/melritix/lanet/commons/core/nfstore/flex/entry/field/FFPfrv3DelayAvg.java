/*
 * Supplies an average delay for a flex-flow row by reading it from the attached entry's data
 * record rather than from the field's own bytes. setFlexDataEntry must be called first, or the
 * value stays 0.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class FFPfrv3DelayAvg extends AbstractFlexFlowFieldValue<Long, Long> implements FlexFlowFieldDerivedValue<Long, Long>, Comparable<FFPfrv3DelayAvg> {

  private FlexDataEntry entry;

  public FFPfrv3DelayAvg(byte[] value) {
    super(value);
  }

  @Override
  public FFPfrv3DelayAvg newInstance(byte[] value) {
    return new FFPfrv3DelayAvg(value);
  }

  @Override
  public Long getObjectValue() {
    // No entry attached yet, so the value is 0.
    if (entry == null) {
      return 0l;
    }
    final DataRecord dataRecord = entry.getDataRecord();
    // The shared extractor computes the average. A null result is reported as 0.
    final Double avg = DataRecordExtractors.PFRV3_DELAY_AVERAGE.extract(dataRecord);
    if(avg == null) return 0l;
    // Truncates toward zero, so 12.9 becomes 12.
    return avg.longValue();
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
  public int compareTo(FFPfrv3DelayAvg o) {
    Long thisBitRate = this.getObjectValue();
    Long otherBitRate = o.getObjectValue();

    return thisBitRate.compareTo(otherBitRate);
  }

  @Override
  public String toString() {
    // Prints the whole-number value with three decimals, for example 12 becomes "12.000".
    final Long objectValue = getObjectValue();
    return String.format("%.3f", objectValue.floatValue());
  }
}
