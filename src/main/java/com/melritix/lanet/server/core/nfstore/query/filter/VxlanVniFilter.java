/*
 * Accepts only flow records whose VN_ID element equals the VNI given at construction; a null
 * record, or a record without that element, is rejected.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

public class VxlanVniFilter implements Filter {

  private final int vniValue;

  public VxlanVniFilter(int vniValue) {
    this.vniValue = vniValue;
  }

  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    if (flexDataRecord == null) {
      return false;
    }

    // This local shadows the field, hence this.vniValue below.
    Integer vniValue = DataRecordExtractors.VN_ID.extract(flexDataRecord.getDataRecord());

    if (vniValue == null) {
      return false;
    }

    // The Integer is unboxed here, so values are compared, not references.
    return vniValue == this.vniValue;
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
