/*
 * Tests MongoAlertingStorageAndStatusManager against an in-memory MongoDB server started per test:
 * an alert built from a test event is bulk-written to the alerts collection and then read back or
 * written twice. Each test builds its own server, client, collection manager, stub-based
 * AlertDefinitionManager and storage. The first three are closed in reverse order in finally, so a
 * failing assertion still releases the port.
 */
package com.melritix.lanet.server.core.alerts2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.TestEventGenerator.TestEventPayload;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.database.MongoAlertsCollectionManager;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MongoAlertingStorageAndStatusManagerTest {

    private static <T> T none(Class<T> type) {
        // A dynamic proxy of the interface whose every method returns null, used where a
        // collaborator is required but its answers are not.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    /** The server stores each new alert with its event's payload (AlertDocument holds AlertingEventImpl<?>). */
    @Test
    void alertWithPayloadIsStoredAndReadBack() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port; getLocalAddress below gives the one bound.
        server.bind("127.0.0.1", 0);
        MongoClient client = new MongoClient(new ServerAddress(server.getLocalAddress()));
        // The collection manager works on the livenx database of this in-memory server.
        MongoAlertsCollectionManager collectionManager = new MongoAlertsCollectionManager(client.getDatabase("livenx"));
        try {
            // Collaborators are null-returning stubs or null; only the application group
            // properties is a real instance.
            AlertDefinitionManager definitions = new AlertDefinitionManager(none(SdfConfigManager.class), none(SitesManager.class),
                    new ApplicationGroupPropertiesImpl(), null, null, none(WanService.class), none(UserDefinedEntityProperties.class),
                    none(SiteResolver.class), null, none(HierarchyMonitorModel.class));
            MongoAlertingStorageAndStatusManager storage = new MongoAlertingStorageAndStatusManager(
                    collectionManager.getAlertsCollection(), new AlertQueryConversion(definitions));
            TestEventPayload payload = new TestEventPayload("t-1", DefaultAlertLabel.CRITICAL, "s1");
            // The alert key is built from the same id, t-1, that the payload carries.
            AlertDto<?> alert = AlertDto.createNewAlert(UUID.randomUUID(), AlertIdentifierType.TEST_ALERT,
                    new AlertKey.AlertKeyBuilder(AlertIdentifierType.TEST_ALERT).with("t-1").build(),
                    new AlertingEventImpl<>(AlertIdentifierType.TEST_ALERT, UUID.randomUUID(), DefaultAlertLabel.CRITICAL, payload));

            // bulkWrite takes the alerts to write and a second, empty list; its result holds one
            // entry for the single insert.
            assertEquals(1, storage.bulkWrite(Collections.singletonList(alert), Collections.emptyList()).size());
            List<AlertDto<?>> stored = storage.getStoredAlerts();

            assertEquals(1, stored.size());
            assertEquals(alert.getId(), stored.get(0).getId());
            // The payload read back must equal the one written, by TestEventPayload's equals, so
            // it survives storage.
            assertEquals(payload, stored.get(0).getLatestEvent().getPayload());
        } finally {
            // Closed in reverse order of creation.
            collectionManager.close();
            client.close();
            server.shutdown();
        }
    }

    /** An insert that fails in the batch (duplicate id) is left out of the result instead of throwing. */
    @Test
    void failedInsertIsDroppedFromResult() {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        MongoClient client = new MongoClient(new ServerAddress(server.getLocalAddress()));
        MongoAlertsCollectionManager collectionManager = new MongoAlertsCollectionManager(client.getDatabase("livenx"));
        try {
            AlertDefinitionManager definitions = new AlertDefinitionManager(none(SdfConfigManager.class), none(SitesManager.class),
                    new ApplicationGroupPropertiesImpl(), null, null, none(WanService.class), none(UserDefinedEntityProperties.class),
                    none(SiteResolver.class), null, none(HierarchyMonitorModel.class));
            MongoAlertingStorageAndStatusManager storage = new MongoAlertingStorageAndStatusManager(
                    collectionManager.getAlertsCollection(), new AlertQueryConversion(definitions));
            AlertDto<?> alert = AlertDto.createNewAlert(UUID.randomUUID(), AlertIdentifierType.TEST_ALERT,
                    new AlertKey.AlertKeyBuilder(AlertIdentifierType.TEST_ALERT).with("t-1").build(),
                    new AlertingEventImpl<>(AlertIdentifierType.TEST_ALERT, UUID.randomUUID(), DefaultAlertLabel.CRITICAL,
                            new TestEventPayload("t-1", DefaultAlertLabel.CRITICAL, "s1")));

            // The same alert twice gives the same id twice, so the second insert fails; the result
            // holds only the first and no exception escapes.
            assertEquals(1, storage.bulkWrite(Arrays.asList(alert, alert), Collections.emptyList()).size());
        } finally {
            collectionManager.close();
            client.close();
            server.shutdown();
        }
    }
}
