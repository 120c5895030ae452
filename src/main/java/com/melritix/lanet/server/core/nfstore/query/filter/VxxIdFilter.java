/*
 * Accepts only flow records whose combined VXX id, read as an UnsignedLong, matches the int given
 * at construction; null records and records lacking the id are rejected.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

public class VxxIdFilter implements Filter {

  private final int vxxIdValue;

  public VxxIdFilter(int vxxIdValue) {
    this.vxxIdValue = vxxIdValue;
  }

  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    if (flexDataRecord == null) {
      return false;
    }

    final UnsignedLong vxxId = DataRecordExtractors.COMBINED_VXX_ID.extract(flexDataRecord.getDataRecord());

    if (vxxId == null) {
      return false;
    }

    // The match uses the extracted id's intValue rather than the UnsignedLong itself.
    return vxxId.intValue() == this.vxxIdValue;
  }

  @Override
  public void setCountryLookup(CountryLookup countryLookup) {
    // Do nothing
  }

  @Override
  public boolean isValid() {
    return true;
  }

}
