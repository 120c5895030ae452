/*
 * Accepts records whose flow direction matches a configured NFDataDirection, comparing the
 * direction extracted from the raw data record with that direction's flow data value.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

import net.jcip.annotations.Immutable;

@Immutable
public class DirectionFilter implements Filter {

  private final NFDataDirection dataDirection;

  public DirectionFilter(final NFDataDirection dataDirection) {
    ValidationUtils.checkNull(dataDirection);

    this.dataDirection = dataDirection;
  }

  @Override
  public boolean accept(final FlexDataRecord flexDataRecord) {
    final Integer direction = DataRecordExtractors.FLOW_DIRECTION_AS_INTEGER.extract(flexDataRecord.getDataRecord());

    // Records with no direction are always accepted. The extracted Integer is narrowed to a byte
    // before the comparison, so only its low eight bits count; for example 1 and 257 both compare
    // as 1.
    return direction == null ? true : dataDirection.getFlowDataValue() == direction.byteValue();
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public void setCountryLookup(final CountryLookup countryLookup) {
    // Do nothing since this filter doesn't need country lookup.
  }
}
