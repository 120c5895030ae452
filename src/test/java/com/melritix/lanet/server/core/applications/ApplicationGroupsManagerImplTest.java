/*
 * Exercises application group mappings over an empty temporary data directory. The manager falls
 * back to the bundled defaults, the replicable properties fire their state as the bytes of the
 * mapping file, and updating a group's members changes which group an application maps to. Each
 * test builds its properties on two file paths in the directory that do not exist yet.
 */
package com.melritix.lanet.server.core.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableApplicationGroupProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertiesChangeEvent;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertiesStateDto;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupFileUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationGroupsManagerImplTest {

    /** With no mapping file in the data directory, the groups come from applicationgroupmappings-default.xml. */
    @Test
    void defaultApplicationGroupsLoadOnAFreshDataDirectory(@TempDir File dataDir) {
        // Both mapping paths name files that do not exist in the fresh directory.
        ApplicationGroupPropertiesImpl properties = new ApplicationGroupPropertiesImpl(
                new File(dataDir, "applicationgroupmappings.xml"), new File(dataDir, "applicationgroupmappingsv4.xml"));
        ApplicationGroupsManagerImpl manager = new ApplicationGroupsManagerImpl(properties);

        // Four groups, the count of the defaults; ftp-data is expected in ftp-group.
        assertEquals(4, manager.getApplicationGroups().size());
        assertEquals("ftp-group", manager.getGroupForApplication("ftp-data").getName());
    }

    /** The state the server replicates to its nodes is the mapping file; on a fresh start it holds the default groups. */
    @Test
    void replicatedStateOfAFreshServerHoldsTheDefaultGroups(@TempDir File dataDir) throws Exception {
        ReplicableApplicationGroupProperties properties = new ReplicableApplicationGroupProperties(
                new File(dataDir, "applicationgroupmappings.xml"), new File(dataDir, "applicationgroupmappingsv4.xml"));
        // Completed by the listener with the state's bytes; get below waits for it.
        CompletableFuture<byte[]> state = new CompletableFuture<>();
        properties.addChangeListener(new ReplicableStateEventChangeListener() {
            @Override
            public void stateFired(ReplicablePropertiesStateDto dto) {
                state.complete(dto.getByteArray());
            }

            // Change events are not needed for this check and are ignored.
            @Override
            public void changeEvent(ReplicablePropertiesChangeEvent event) {
            }
        });
        // The listener is added first, so fireState reaches it; otherwise get would time out after
        // ten seconds.
        properties.fireState();

        byte[] replicated = state.get(10, TimeUnit.SECONDS);
        // The bytes parsed as a mapping file must equal all properties the instance holds.
        assertEquals(properties.getAllProperties(), ApplicationGroupFileUtils.loadXMLFile(new ByteArrayInputStream(replicated)));
    }

    /** An application taken out of a group no longer maps to that group. */
    @Test
    void applicationRemovedFromAGroupNoLongerMapsToIt(@TempDir File dataDir) {
        ApplicationGroupsManagerImpl manager = new ApplicationGroupsManagerImpl(new ApplicationGroupPropertiesImpl(
                new File(dataDir, "applicationgroupmappings.xml"), new File(dataDir, "applicationgroupmappingsv4.xml")));
        // A new group with two members, web-a and web-b.
        ApplicationGroup group = manager.addApplicationGroup("web-group",
                Arrays.asList(new ApplicationMember("web-a"), new ApplicationMember("web-b")));

        // Replaces the member list with web-a alone.
        manager.updateApplicationGroupApplications(group.getId(), Collections.singletonList(new ApplicationMember("web-a")));

        // null: web-b now maps to no group.
        assertNull(manager.getGroupForApplication("web-b"));
    }
}
