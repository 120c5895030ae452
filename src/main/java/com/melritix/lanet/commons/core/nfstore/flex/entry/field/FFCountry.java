/*
 * Resolves a flow's country from a record field rather than from its own bytes. The info element
 * is fixed when the object is built, and newInstance passes it on to the copy. The country stays
 * null until setFlexDataEntry runs. That method reads the field's unsigned integer, turns it into
 * a code string with CountryCodeEncoder, and looks the code up with CountryParser. Only a
 * successful lookup sets the country.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.maxmind.geoip.Country;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFCountry extends AbstractFlexFlowFieldValue<LiveActionCountry, Integer> implements
        FlexFlowFieldDerivedValue<LiveActionCountry, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Kept so that subclasses can fall back to other data in the entry when the field gives no
     * country.
     */
    protected FlexDataEntry entry;

    /**
     * Null until setFlexDataEntry finds a mapped country; subclasses may also fill it in.
     */
    protected LiveActionCountry country;

    private final InfoElement<UnsignedInteger> infoElement;

    public FFCountry(InfoElement<UnsignedInteger> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
    }

    @Override
    public FlexFlowFieldValue<LiveActionCountry, Integer> newInstance(byte[] value) {
        return new FFCountry(infoElement, value);
    }

    @Override
    public LiveActionCountry getObjectValue() {
        return country;
    }

    /**
     * The field keeps no integer form of its own, so the raw value is always null.
     */
    @Override
    public Integer getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        FlexDataRecord flexDataRecord = entry.getFlexDataRecord();

        // Stays null if the field is absent or the read throws, and in either case the country is
        // left as it was.
        UnsignedInteger countryAsInteger = null;
        try {
            countryAsInteger = flexDataRecord.readFieldValueOrNull(this.infoElement);
        } catch (InvalidDataException e) {
            // The read failure is logged and swallowed, so the caller never sees the exception.
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LOGGER.error(String.format("Unable to read the country: %s", e.getLocalizedMessage()));
            LOGGER.error(stackTrace);
        }

        // Decoding needs both steps: the integer becomes a code string, and that code must also
        // resolve to a known Country.
        if (countryAsInteger != null) {
            String code = CountryCodeEncoder.decode(countryAsInteger.intValue());
            Country country = CountryParser.getCountryFromCode(code);
            if (country != null) {
                // The result is rebuilt from the lookup's own code and name, not from the decoded
                // string.
                this.country = new LiveActionCountry(country.getCode(), country.getName());
            } else {
                LOGGER.error("Country has an integer and code but no mapping: " + countryAsInteger.intValue() + ", " + code + ", " + country);
            }
        }
    }

    /**
     * The element given to the constructor is the only one used, so later element ids are ignored.
     */
    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // No-op
    }

}
