/*
 * Tests that NodeBusinessHoursManagerImpl.getAllResources, called while updateAllResource is part
 * way through, returns the new resources rather than the cleared state. Two latches pause the
 * writer inside the update, and a reader thread is started and left blocked. The writer is then
 * released and both threads are joined.
 */
package com.melritix.lanet.server.core.businesshours.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeBusinessHoursManagerImplTest {

    /** A lookup made while updateAllResource has cleared the maps waits for the refill. */
    @Test
    void lookupDuringUpdateSeesRefilledResources(@TempDir File dir) throws Exception {
        // Every FileLocations method returns the temporary directory.
        FileLocations fileLocations = (FileLocations) Proxy.newProxyInstance(FileLocations.class.getClassLoader(), new Class<?>[]{FileLocations.class},
                (proxy, method, args) -> dir);
        SitesManager sitesManager = (SitesManager) Proxy.newProxyInstance(SitesManager.class.getClassLoader(), new Class<?>[]{SitesManager.class},
                (proxy, method, args) -> null);
        NodeBusinessHoursManagerImpl manager = new NodeBusinessHoursManagerImpl(fileLocations, sitesManager);
        BusinessHoursResource resource = new BusinessHoursResource("default", null, new BusinessHoursResource.TimeSettings(
                Collections.singleton(SerializableDayOfWeek.MONDAY), LocalTime.of(8, 0), LocalTime.of(17, 0), ZoneId.of("UTC"), false));
        // Fills the manager once, so the later update starts from a populated state.
        manager.updateAllResource(Collections.singletonList(resource));

        CountDownLatch cleared = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first stream() is taken after both maps are cleared; it holds the update there.
        List<BusinessHoursResource> update = new ArrayList<BusinessHoursResource>(Collections.singletonList(resource)) {
            @Override
            public Stream<BusinessHoursResource> stream() {
                // Tells the test the writer has reached this point, then holds it until release is
                // counted down.
                cleared.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An interrupt while paused ends the update with an exception.
                    throw new IllegalStateException(e);
                }
                return super.stream();
            }
        };
        Thread writer = new Thread(() -> manager.updateAllResource(update));
        writer.start();
        // Waits until the writer is paused inside updateAllResource.
        cleared.await();

        AtomicReference<List<BusinessHoursResource>> seen = new AtomicReference<>();
        Thread reader = new Thread(() -> seen.set(manager.getAllResources()));
        reader.start();
        // Spins until the reader is BLOCKED, which Java reports while a thread waits to enter a
        // monitor, or until it has ended.
        while (reader.isAlive() && reader.getState() != Thread.State.BLOCKED) {
            Thread.onSpinWait();
        }
        // Releases the writer so it can finish the refill.
        release.countDown();
        writer.join();
        reader.join();

        // The reader must have got the single refilled resource, not an empty list.
        assertEquals(Collections.singletonList(resource), seen.get());
        manager.close();
    }
}
