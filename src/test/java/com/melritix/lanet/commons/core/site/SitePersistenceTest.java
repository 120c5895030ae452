/*
 * Writes a fully populated site and a minimal site, together with their region and the site API
 * state, to an XML file in a temporary directory. It then reads the file back and converts it to
 * sites again. Regions are converted first because the site conversion takes them as input to link
 * each site's region. The rebuilt list must equal the original list.
 */
package com.melritix.lanet.commons.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.site.regions.Region;
import com.melritix.lanet.commons.core.site.regions.RegionType;
import com.melritix.lanet.commons.core.site.regions.RegionXmlConverter;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SitePersistenceTest {

    /**
     * JUnit supplies a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void sitesWrittenToTheSitesFileReadBackEqual() throws Exception {
        ImmutableLinkedRegion region = new ImmutableLinkedRegion(new Region(UUID.randomUUID(), "North America", "NA", RegionType.CONTINENT), null);
        // The first site sets every optional attribute: a subnet and a single address as IP
        // ranges, coordinates, a mailing address with one null field, the region, the data-center
        // flag and an employee count.
        Site hq = new Site("1", "HQ").toBuilder()
                .withIpRanges(new HashSet<>(Arrays.asList(
                        IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.1.0.0/16"),
                        IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.2.0.1"))))
                .withGeoLocation(new Site.GeoLocation(37.5, -122.25))
                .withMailingAddress(new Site.MailingAddress("1 Main St", null, "Springfield", "CA", "90000", "US"))
                .withRegion(region)
                .isDataCenter(true)
                .withNumberOfEmployees(12)
                .toSite();
        // Only an id and a name, so unset fields must round-trip too.
        Site branch = new Site("2", "Branch");
        List<Site> sites = Arrays.asList(hq, branch);

        SitePersistence persistence = new SitePersistence();
        // The container has three parts: site elements, region elements and the API state element.
        persistence.writeFile(dir.toFile(), "sites.xml", new SiteXMLContainer(SiteXMLConverter.convertSitesToXMLElements(sites),
                RegionXmlConverter.convertToXml(Collections.singletonList(region)),
                SiteXMLConverter.convertSiteApiStateToXMLElement(new SiteApiState(true))));
        SiteXMLContainer read = persistence.readFile(dir.toFile(), "sites.xml");

        // The rebuilt regions must exist before the sites are converted, because the site
        // conversion links regions from this list.
        List<ImmutableLinkedRegion> regions = RegionXmlConverter.convertNodesFromXml(read.getRegionXmlElementsList());
        // List equality also checks order, so the sites must come back in the order they were
        // written.
        assertEquals(sites, SiteXMLConverter.convertXMLElementsToSites(read.getSiteXmlElementsList(), regions));
        // The user-configured flag was written as true and must read back as true.
        assertEquals(true, SiteXMLConverter.convertXMLElementToSiteApiState(read.getSiteApiState()).isConfiguredByUser());
    }
}
