/*
 * Represents a site as an alert source field whose display value and raw value are both the site
 * name. The public constructor labels it "Site". The two factories reuse the private constructor
 * to label it a source site or a destination site instead.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class SiteSourceField extends AbstractAlertDisplaySourceField
{
    private final JsonRawValue rawValue;

    public SiteSourceField(String siteName)
    {
        super(AlertDisplaySourceFieldType.SITE, siteName);
        rawValue = new JsonRawValue(siteName);
    }

    private SiteSourceField(String siteName, String label)
    {
        super(AlertDisplaySourceFieldType.SITE, label, siteName);
        rawValue = new JsonRawValue(siteName);
    }

    public static SiteSourceField newSourceSiteSourceField(String siteName)
    {
        return new SiteSourceField(siteName, "Source Site");
    }

    public static SiteSourceField newDestinationSiteSourceField(String siteName)
    {
        return new SiteSourceField(siteName, "Destination Site");
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }

    private static final class JsonRawValue
    {
        @JsonProperty
        private final String siteName;

        JsonRawValue(String siteName)
        {
            ValidationUtils.checkNull(siteName);
            this.siteName = siteName;
        }

        public String getSiteName()
        {
            return siteName;
        }
    }
}
