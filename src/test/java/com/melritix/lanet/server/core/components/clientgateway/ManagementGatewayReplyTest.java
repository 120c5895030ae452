/*
 * Runs both ends of the management debug call inside one Camel context over an in-VM,
 * non-persistent ActiveMQ broker. The server end is a route from the gateway's private broker URL
 * into a debug service whose heap dump method returns a prepared file. The console end is
 * ManagementRoutes plus a proxy on its debug endpoint. The assertion requires the reply to come
 * back as a File equal to the one returned.
 */
package com.melritix.lanet.server.core.components.clientgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.camel.util.ProxyHelper;
import com.melritix.lanet.server.management.service.ManagementDebugService;
import com.melritix.lanet.server.management.service.ManagementDebugServiceImpl;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagementGatewayReplyTest {

    @TempDir
    Path tempDir;

    /**
     * The console's Generate Heap Dump shows the path of the File the server's debug service
     * returns: the reply must carry the File itself, not the dump's bytes.
     */
    @Test
    void fileReplyReachesTheConsoleAsFile() throws Exception {
        final File dump = Files.write(tempDir.resolve("dump.hprof"), new byte[] { 1, 2, 3 }).toFile();
        // The server URL is a private static field, read by reflection so the test listens on the
        // same endpoint the gateway uses.
        final Field url = ClientGatewayComponent.class.getDeclaredField("MANAGEMENT_CAMEL_BROKER_INOUT_URL");
        url.setAccessible(true);
        final String serverUrl = (String) url.get(null);

        final String broker = "vm://management-reply-test?broker.persistent=false&broker.useJmx=false";
        final CamelContext context = new DefaultCamelContext();
        // One ActiveMQ component on the same broker is registered under both the activemq scheme
        // and the management scheme, so URLs of either kind meet on the embedded broker.
        for (String scheme : new String[] { "activemq", ClientGatewayComponent.MANAGEMENT_BROKER_PROTOCOL }) {
            final ActiveMQComponent component = ActiveMQComponent.activeMQComponent(broker);
            component.setTrustAllPackages(true); // java.io.File is among every program's org.apache.activemq.SERIALIZABLE_PACKAGES
            context.addComponent(scheme, component);
        }
        context.addRoutes(new ManagementRoutes());
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                // The anonymous subclass replaces only the heap dump method, so no real dump is
                // taken.
                from(serverUrl).bean(new ManagementDebugServiceImpl() {
                    @Override
                    public File sanitizedHeapDump(String fileName) {
                        return dump;
                    }
                });
            }
        });
        context.start();
        try {
            final ManagementDebugService proxy = ProxyHelper.createProxy(context.getEndpoint(ManagementRoutes.MANAGEMENT_DEBUG_SERVICE_URL), ManagementDebugService.class);
            // Passing null as the file name works here because the override ignores its argument.
            assertEquals(dump, proxy.sanitizedHeapDump(null));
        } finally {
            context.stop();
        }
    }
}
