/*
 * Emits a "sitesSampled" telemetry event whose payload holds the number of SITE-type tags known to
 * the user-defined entity properties service, plus a fixed payload version.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

public class SitesSample implements Sampled {

    private ReplicateUserDefinedEntityProperties userDefinedEntityProperties;

    public SitesSample(ReplicateUserDefinedEntityProperties userDefinedEntityProperties) {
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    public TelemetryEvent<SitesSampleData> takeSample() {
        SitesSampleData sitesSampleData = new SitesSampleData();
        sitesSampleData.setNumSites(getNumberOfSites());
        return new TelemetryEvent<>("sitesSampled", sitesSampleData);
    }

    private int getNumberOfSites() {
        // The site count is the size of the collection returned for the SITE tag type.
        return userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE).size();
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class SitesSampleData {
        /**
         * Payload version is fixed at "2" and is exposed through getVersion.
         */
        private final String version = "2";
        private int numSites;

        public String getVersion() {
            return version;
        }

        public int getNumSites() {
            return numSites;
        }

        public void setNumSites(int numSites) {
            this.numSites = numSites;
        }
    }
}
