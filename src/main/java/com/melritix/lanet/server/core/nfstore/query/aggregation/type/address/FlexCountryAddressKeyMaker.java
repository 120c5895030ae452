/*
 * Builds a one-field aggregation key holding an encoded country code for a flow record. The
 * extractor first uses a country value already stored in the record under the output element. Only
 * when that is absent does it look the country up from the source or destination IPv4 address,
 * chosen by which address element the key maker was built with, and otherwise it falls back to the
 * unknown country. The CountryLookup is supplied through setServices after construction and is not
 * serialized, so without it every fallback yields the unknown country; build failures are logged
 * and give a null key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexCountryAddressKeyMaker implements FlexKeyMaker, CountryLookupServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;
    /**
     * This is the address element whose value drives the country lookup; it is also the only id
     * reported by getRequiredIds.
     */
    protected final InfoElementId countryInfoElementIdToRead;
    protected final InfoElementId countryInfoElementIdToWrite;
    protected final InfoElement<UnsignedInteger> countryInfoElementToWrite;
    private final boolean isDestinationCountry;
    private final boolean isSourceCountry;
    /**
     * Being transient, this is null after deserialization, and in copies made by makeNew, until
     * setServices is called again.
     */
    protected transient CountryLookup countryLookup;

    public FlexCountryAddressKeyMaker(final InfoElementId countryInfoElementIdToRead, final InfoElement<UnsignedInteger> countryInfoElementIdToWrite,
                                      final Template keyTemplate) {
        ValidationUtils.checkNull(countryInfoElementIdToRead);
        ValidationUtils.checkNull(countryInfoElementIdToWrite);
        ValidationUtils.checkNull(keyTemplate);
        this.countryInfoElementIdToRead = countryInfoElementIdToRead;
        this.countryInfoElementIdToWrite = countryInfoElementIdToWrite.getId();
        this.countryInfoElementToWrite = countryInfoElementIdToWrite;

        this.keyTemplate = keyTemplate;
        // The element map is derived once from the key template and shared by every builder this
        // instance creates.
        keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(this.keyTemplate));

        // Only the IPv4 destination and source address ids enable a lookup; for any other read id
        // both flags are false, and a record with no stored country always gets the unknown
        // country.
        isDestinationCountry = SnmpInfoElements.IPV4_DST_ADDR.getId().equals(this.countryInfoElementIdToRead);
        isSourceCountry = SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(this.countryInfoElementIdToRead);
    }

    @Override
    public FlexCountryAddressKeyMaker makeNew() {
        // The copy shares the ids and template but not the country lookup, so setServices must be
        // called on it as well.
        return new FlexCountryAddressKeyMaker(countryInfoElementIdToRead, countryInfoElementToWrite, keyTemplate);
    }

    @Override
    public void setServices(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        this.countryLookup = countryLookup;
    }

    public Map<InfoElementId, InfoElement<?>> getKeyTemplateMap() {
        return keyTemplateMap;
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.toImmutableSet(countryInfoElementIdToRead);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);

        return dataRecord -> {
            try {
                // This reads the element being written, not the address element, so a country
                // already present in the record is reused without a lookup.
                UnsignedInteger encodedCountry = dataRecord.readFieldValueOrNull(countryInfoElementToWrite);
                if (encodedCountry == null) {
                    LiveActionCountry country = CountryLookup.UNKNOWN_COUNTRY;
                    if (countryLookup != null) {
                        if (isDestinationCountry) {
                            country = countryLookup.getCountryOrUnknown(NetFlowEntryBusinessLogic.getDstIpv4Address(dataRecord));
                        } else if (isSourceCountry) {
                            country = countryLookup.getCountryOrUnknown(NetFlowEntryBusinessLogic.getSrcIpv4Address(dataRecord));
                        }
                    }
                    // Example: with no lookup set, a record lacking the country field gets the
                    // encoded code of CountryLookup.UNKNOWN_COUNTRY.
                    encodedCountry = new UnsignedInteger(TypeConversionUtils.encodeCountryCode(country.getCode()));
                }
                dataRecordBuilder.addFieldValue(encodedCountry);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing drops any partial value so the shared builder starts empty for the next
                // record.
                dataRecordBuilder.clear();
            }
            return null;
        };

    }
}
