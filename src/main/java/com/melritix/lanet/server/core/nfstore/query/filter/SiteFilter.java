/*
 * Decides whether a flow record belongs to one named site by reading the site field chosen at
 * construction and comparing it with the requested name. The field can be the source site, the
 * destination site, or the combined element, which tests both. When the record stores no site, the
 * key maker is asked to derive one, so matches can come from computed names as well as stored
 * ones. Read errors are logged and the record is rejected.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteFilter implements Filter {
    private static final String UNSUPPORTED_INFO_ELEMENT_ERROR = "Unsupported InfoElement in site Filter: %s";
    private static final InfoElement<String> SOURCE = SnmpInfoElements.LIVEACTION_SOURCE_SITE;
    private static final InfoElement<String> DESTINATION = SnmpInfoElements.LIVEACTION_DESTINATION_SITE;
    /**
     * The only elements the constructor accepts: source site, destination site and the combined
     * element.
     */
    private static final Set<InfoElement> SITE_ELEMENTS;
    private static final Logger LOGGER = LogManager.getLogger();
    private final String siteName;
    private final InfoElement<String> infoElement;

    // Computes site names for records that carry none
    private FlexSiteAddressKeyMaker flexSiteAddressKeyMaker;

    static {
        ImmutableSetBuilder<InfoElement> builder = new ImmutableSetBuilder();
        builder.add(SOURCE);
        builder.add(DESTINATION);
        builder.add(SnmpInfoElements.LIVEACTION_SITE_COMBINED);
        SITE_ELEMENTS = builder.freeze();
    }

    public SiteFilter(String siteName, InfoElement<String> infoElement, FlexSiteAddressKeyMaker flexSiteAddressKeyMaker) {
        ValidationUtils.checkNull(siteName);
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(flexSiteAddressKeyMaker);
        this.siteName = siteName;
        this.flexSiteAddressKeyMaker = flexSiteAddressKeyMaker;
        // Any other element is logged and rejected with IllegalArgumentException, so accept only
        // ever sees one of these three.
        if (SITE_ELEMENTS.contains(infoElement)) {
            this.infoElement = infoElement;
        } else {
            String errorMessage = String.format(UNSUPPORTED_INFO_ELEMENT_ERROR, infoElement.getName());
            LOGGER.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        try {
            // Compared by id, so the combined element is recognized even when a different instance
            // with the same id is passed.
            if (infoElement.getId().equals(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId())) {
                return acceptCombined(flexDataRecord);
            } else {
                String storedSite = flexDataRecord.readFieldValueOrNull(infoElement);
                // Only a missing value triggers the fallback; a stored site that differs from
                // siteName is rejected without consulting the key maker.
                if (storedSite == null) {
                    // Try to calculate site to maybe find one
                    storedSite = flexSiteAddressKeyMaker.extractSiteName(flexDataRecord);
                    return siteName.equals(storedSite);
                }
                return siteName.equals(storedSite);
            }
        } catch (InvalidDataException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    private boolean acceptCombined(FlexDataRecord flexDataRecord) throws InvalidDataException {
        String srcSite = flexDataRecord.readFieldValueOrNull(SOURCE);
        String dstSite = flexDataRecord.readFieldValueOrNull(DESTINATION);

        // A stored match on either side wins at once; e.g. siteName "A" with source "B" and
        // destination "A" is accepted.
        if (siteName.equals(srcSite) || siteName.equals(dstSite)) {
            return true;
        } else if (srcSite == null && dstSite == null) {
            srcSite = flexSiteAddressKeyMaker.extractSiteName(flexDataRecord, SOURCE.getId());
            dstSite = flexSiteAddressKeyMaker.extractSiteName(flexDataRecord, DESTINATION.getId());
            return (siteName.equals(srcSite) || siteName.equals(dstSite));
        } else {
            return false;
        }
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Rejects a null resolver, then forwards it to the key maker that the fallbacks use.
     */
    public void setServices(SiteResolver siteResolver) {
        ValidationUtils.checkNull(siteResolver);
        flexSiteAddressKeyMaker.setServices(siteResolver);
    }
}
