/*
 * Filters records on their fraction-lost value, which BaseFilter compares against the given value
 * using the given operator; this class supplies the extraction and the validity check.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.flexsearch.filter.FilterOperable;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;

import net.jcip.annotations.Immutable;

@Immutable
public class FractionLostFilter extends BaseFilter<UnsignedInteger> {

  public FractionLostFilter(UnsignedInteger packetLossCountValue, FilterOperable operator) {
    super(packetLossCountValue, operator);
  }

  @Override
  public UnsignedInteger extractValueFromDataRecord(FlexDataRecord flexDataRecord) {
    UnsignedInteger valueFromRecord = NetFlowEntryBusinessLogic.getFractionLost(flexDataRecord);
    return valueFromRecord;
  }

  @Override
  public boolean isValidValue(UnsignedInteger value) {
    if (value == null) {
      return false;
    }

    // A value whose low 16 bits are all set is rejected, e.g. 65535 and also 0x1FFFF, since only
    // the masked bits are compared.
    if ((value.getUnsignedValue() & 0xffff) == 65535) {
      return false;
    }

    return true;
  }

}
