/*
 * Checks that one batch that both tags a device with a new site and defines that site's IP ranges
 * leaves those ranges on the site held by the sites manager. The sites manager loads from an empty
 * temp directory, and the properties service writes its file into the same directory.
 */
package com.melritix.lanet.server.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.SiteTagDefinitionChangeOp;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplicateUserDefinedEntityPropertiesImplTest {

    @TempDir
    Path dataDir;

    @Test
    void newSiteTaggedAndDefinedInOneBatchKeepsItsRanges() throws Exception {
        File dir = dataDir.toFile();
        ReplicateSitesManagerImpl sitesManager = new ReplicateSitesManagerImpl(new FileLocationsImpl(dir, dir, dir));
        // Loads before first use; the fresh directory holds no saved sites.
        sitesManager.load();
        ReplicateUserDefinedEntityPropertiesImpl properties = new ReplicateUserDefinedEntityPropertiesImpl(null, null,
                sitesManager, new File(dir, "EntityProperties.xml"));
        EntityTag site = EntityTag.newSiteInstance("Branch");
        Set<IpAddressRange> ranges = Collections.singleton(IpAddressRange.parseIpv4AddressRange("10.1.0.0/16"));

        // The tag op comes first and the definition second, in the same list, so both are handled
        // by one performChanges call.
        properties.performChanges(Arrays.asList(
                new EntityTagChangeOp(new DeviceEntityId(new DeviceSerial("FTX0001")), site, EntityTagChangeOp.ADD),
                new SiteTagDefinitionChangeOp(site, ranges, null)));
        // the sites listener writes the properties file on the event thread: let it finish
        SerialExecutors.EVENT_DISPATCH_EXECUTOR.sync();

        assertEquals(ranges, sitesManager.getSiteByName("Branch").getIpRanges());
    }
}
