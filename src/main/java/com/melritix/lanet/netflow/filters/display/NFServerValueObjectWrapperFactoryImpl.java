/*
 * Builds NFValueObject wrappers for FlexDataRecords; one FlexDataRecordAttributeMapper, created
 * from the CountryLookup at construction, is shared by every FlexDataRecordWrapper this factory
 * returns.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

public class NFServerValueObjectWrapperFactoryImpl implements NFServerValueObjectWrapperFactory {

    private final FlexDataRecordAttributeMapper flexDataRecordAttributeMapper;

    public NFServerValueObjectWrapperFactoryImpl(CountryLookup countryLookup) {
        flexDataRecordAttributeMapper = new FlexDataRecordAttributeMapper(countryLookup);
    }

    @Override
    public NFValueObject getFlowValueObjectWrapper(FlexDataRecord valueObject) {
        // The record is passed to ValidationUtils.checkNull before any wrapper is built.
        ValidationUtils.checkNull(valueObject);
        return new FlexDataRecordWrapper(flexDataRecordAttributeMapper, valueObject);
    }
}
