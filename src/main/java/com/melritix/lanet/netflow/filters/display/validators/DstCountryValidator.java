package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

/**
 * Validator for destination country values within the NFStore filter framework.
 */
public class DstCountryValidator extends AbstractCountryValidator<NFValueObject> {
    /**
     * The list is kept by reference, not copied. Later changes by the caller change which
     * countries match.
     */
    private final List<String> countryFilterValues;
    private final boolean matchNoData;

    /**
     * Constructor. Constructs validator from the country filter values.
     * @param countryFilterValues The country filter values which must not be null.
     * @throws NullPointerException If <code>countryFilterValues</code> is null.
     */
    public DstCountryValidator(List<String> countryFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(countryFilterValues);
        this.countryFilterValues = countryFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<String> getCountryFilterValues() {
        return this.countryFilterValues;
    }

    @Override
    public String getCountryCode(NFValueObject valueObject) {
        LiveActionCountry country = valueObject.getDestinationCountry();
        // Only the country's code is exposed for matching. A record without a destination country
        // yields null, which counts as no data.
        return country != null ? country.getCode() : null;
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }

}
