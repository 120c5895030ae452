/*
 * Accepts a record when a resolver built over the given custom applications derives an application
 * from its raw data record. At construction the list is copied into the filter's own list, and the
 * SimpleCustomApplicationResolver is built once over that copy, so later changes to the caller's
 * list reach neither of them.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.SimpleCustomApplicationResolver;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter that keeps only traffic that is part of a set of {@link CustomApplication}s.
 */
public class CustomApplicationsFilter implements Filter, Serializable {

  private final List<CustomApplication> customApplications = new ArrayList<>();

  private final SimpleCustomApplicationResolver resolver;

  public CustomApplicationsFilter(final List<CustomApplication> customApplications) {
    ValidationUtils.checkNull(customApplications);

    this.customApplications.addAll(customApplications);
    resolver = new SimpleCustomApplicationResolver(this.customApplications);
  }

  @Override
  public boolean accept(final FlexDataRecord flexDataRecord) {

    // With no custom applications every record is rejected without running the extractor;
    // otherwise a non-null derived application counts as a match.
    if (!customApplications.isEmpty()) {
      final DerivedApplication derivedApplication = DataRecordExtractors.extractCustomApplication(resolver).extract(flexDataRecord.getDataRecord());
      return derivedApplication != null;
    }
    return false;
  }

  @Override
  public void setCountryLookup(final CountryLookup countryLookup) {
    // Do nothing since this filter doesn't need country lookup.
  }

  @Override
  public boolean isValid() {
    return false;
  }
}
