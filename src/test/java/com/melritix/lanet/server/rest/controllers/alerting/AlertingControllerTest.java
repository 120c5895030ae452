/*
 * Runs AlertingController in-process against an in-memory MongoDB server, wiring its alert
 * definitions, display formatters, storage and incident manager by hand. Two alerts of different
 * types are written straight to storage. The controller's alert list is then read with and without
 * a category filter, checking that DEVICE_INTERFACE keeps only the interface-down alert. The
 * collection manager, the client and the server are closed in finally, in that order.
 */
package com.melritix.lanet.server.rest.controllers.alerting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertQueryConversion;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.MongoAlertingStorageAndStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.TestEventGenerator.TestEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator.InterfaceDownEvent;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowCoordinator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.database.MongoAlertsCollectionManager;
import com.melritix.lanet.server.rest.responses.alerting.AlertResponse;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AlertingControllerTest {

    /** Answers every call with nothing (an empty set or map where one is asked for). */
    private static <T> T none(Class<T> type) {
        // Only the exact declared types Set and Map are matched, so a method declared to return a
        // List, or a Set subtype such as HashSet, gets null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType() == Set.class ? Collections.emptySet()
                        : method.getReturnType() == Map.class ? Collections.emptyMap() : null));
    }

    /**
     * Each alert gets fresh random ids for itself and its event, a key built from its type plus
     * the given string, and the CRITICAL label.
     */
    private static <T extends EventPayload> AlertDto<T> alert(AlertIdentifierType type, String key, T payload) {
        return AlertDto.createNewAlert(UUID.randomUUID(), type, new AlertKey.AlertKeyBuilder(type).with(key).build(),
                new AlertingEventImpl<>(type, UUID.randomUUID(), DefaultAlertLabel.CRITICAL, payload));
    }

    /** GET /alerting/alerts?category=... lists the stored alerts of that category only. */
    @Test
    void alertsAreFilteredByTheCategoryParameter() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 binds a free loopback port, and the client then connects to whatever address the
        // server reports.
        server.bind("127.0.0.1", 0);
        MongoClient client = new MongoClient(new ServerAddress(server.getLocalAddress()));
        // Storage below reads and writes the alerts collection of this one database, so the
        // controller sees exactly the alerts written in this test.
        MongoAlertsCollectionManager collectionManager = new MongoAlertsCollectionManager(client.getDatabase("livenx"));
        // The temporary directory only feeds the file locations the incident manager is built
        // with.
        File dir = Files.createTempDirectory("alerting").toFile();
        try {
            // Collaborators the test does not exercise are either null or answer-nothing proxies;
            // application groups use a real ApplicationGroupPropertiesImpl.
            AlertDefinitionManager definitions = new AlertDefinitionManager(none(SdfConfigManager.class), none(SitesManager.class),
                    new ApplicationGroupPropertiesImpl(), null, null, none(WanService.class), none(UserDefinedEntityProperties.class),
                    none(SiteResolver.class), null, none(HierarchyMonitorModel.class));
            // Storage gets the raw alerts collection and a query conversion built on the same
            // definitions the controller holds.
            MongoAlertingStorageAndStatusManager storage = new MongoAlertingStorageAndStatusManager(
                    collectionManager.getAlertsCollection(), new AlertQueryConversion(definitions));
            AlertingController controller = new AlertingController();
            controller.alertDefinitionManager = definitions;
            controller.alertDisplayFormatterManager = new AlertDisplayFormatterManager(definitions.getDisplayFormatters());
            // The same storage object is passed in all three roles, so the retrieval manager reads
            // exactly what bulkWrite stores below.
            controller.alertingStorageAndStatusManager = new ServerAlertRetrievalAndUserStatusManager(storage, storage, storage);
            // The incident manager comes from a coordinator built on an in-memory property store,
            // the same retrieval manager and formatters, and the temporary file locations.
            controller.serviceNowIncidentManager = new ServiceNowCoordinator(new InMemoryPropNodeStore(), new InternetProxyManager(),
                    controller.alertingStorageAndStatusManager, controller.alertDisplayFormatterManager,
                    new FileLocationsImpl(dir, dir, dir)).getIncidentManager();
            // The interface-down alert carries a device serial, an interface name and index, and
            // four node statuses; it is kept so its id can be compared with the filtered result.
            AlertDto<?> interfaceDown = alert(AlertIdentifierType.INTERFACE_DOWN, "d1", new InterfaceDownEvent(new DeviceSerial("SER1"), "Gi0/1", 3,
                    QosNodeStatus.NORMAL, QosNodeStatus.DOWN, QosNodeStatus.NORMAL, QosNodeStatus.NORMAL));
            // Both alerts go in one bulk write, with an empty second list.
            storage.bulkWrite(Arrays.asList(interfaceDown, alert(AlertIdentifierType.TEST_ALERT, "t-1",
                    new TestEventPayload("t-1", DefaultAlertLabel.CRITICAL, "s1"))), Collections.emptyList());

            // Without a category, both stored alerts come back.
            assertEquals(2, controller.getAlerts(false, false, null, null, null, null, null, null).size());
            // The category is the fifth argument. With DEVICE_INTERFACE, one result is expected,
            // so the test alert's type must fall outside that category.
            List<AlertResponse> deviceInterface = controller.getAlerts(false, false, null, null, "DEVICE_INTERFACE", null, null, null);
            assertEquals(1, deviceInterface.size());
            // The response's alert id is the string form of the stored alert's UUID.
            assertEquals(interfaceDown.getId().toString(), deviceInterface.get(0).getAlertId());
        } finally {
            collectionManager.close();
            client.close();
            server.shutdown();
        }
    }
}
