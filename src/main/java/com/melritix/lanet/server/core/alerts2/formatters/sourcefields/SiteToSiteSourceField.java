/*
 * Represents a source-to-destination site pair under the "Site Pair" label. The display value
 * joins both names, so "North" and "South" give "North to South". JsonRawValue keeps the two names
 * separately.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class SiteToSiteSourceField extends AbstractAlertDisplaySourceField
{
    public class JsonRawValue
    {
        @JsonProperty
        private final String sourceSite;

        @JsonProperty
        private final String destinationSite;

        JsonRawValue(String sourceSite, String destinationSite)
        {
            // Both names are passed together to ValidationUtils.checkAllNull before being stored.
            ValidationUtils.checkAllNull(sourceSite, destinationSite);
            this.sourceSite = sourceSite;
            this.destinationSite = destinationSite;
        }

        public String getSourceSite()
        {
            return sourceSite;
        }

        public String getDestinationSite()
        {
            return destinationSite;
        }
    }

    private final JsonRawValue rawValue;

    public SiteToSiteSourceField(String sourceSite, String destinationSite)
    {
        super(AlertDisplaySourceFieldType.SITE_PAIR, sourceSite + " to " + destinationSite);
        rawValue = new JsonRawValue(sourceSite, destinationSite);
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }
}
