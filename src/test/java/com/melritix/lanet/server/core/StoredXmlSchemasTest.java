/*
 * Round-trips each of the server's XML stores through the JUnit temporary directory: one instance
 * or persistence object writes a small piece of data, then a fresh instance or a read call loads
 * the same file, and the test compares what comes back with what went in. The custom applications,
 * business hours and topology layout tests also pass the written file to validate, with the schema
 * located by schemaBeside. A file the writer produces that breaks its shipped XSD therefore fails
 * the test even when the reader accepts it.
 */
package com.melritix.lanet.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerImpl;
import com.melritix.lanet.commons.core.customapp.ManageCustomApplicationsUtils;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddMappingOp;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.SiteStateChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesImpl;
import com.melritix.lanet.commons.core.vsom.VsomRestService;
import com.melritix.lanet.commons.core.vsom.VsomRestServiceImpl;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.VsomServiceImpl;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursPersistence;
import com.melritix.lanet.server.core.businesshours.BusinessHoursStorageConfiguration;
import com.melritix.lanet.server.core.businesshours.BusinessHoursStorageResource;
import com.melritix.lanet.server.core.ip.properties.IpAddressPropertiesImpl;
import com.melritix.lanet.server.core.topologyLayoutManager.EntityPosition;
import com.melritix.lanet.server.core.topologyLayoutManager.LayoutXmlModel;
import com.melritix.lanet.server.core.topologyLayoutManager.TopologyLayoutPersistence;
import com.melritix.lanet.server.core.topologyLayoutManager.TopologyLayoutXmlModel;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each XML store is written by its own writer and read back by its reader. The dom4j readers
 * validate against the schema beside their class; the JAXB stores and the custom applications
 * file are checked against theirs here.
 */
class StoredXmlSchemasTest {

    /**
     * Holds every file the tests write, since each store is given a path under it.
     */
    @TempDir
    File dir;

    @Test
    void ipMappingsAreReadBack() throws Exception {
        File file = new File(dir, "ipmapping.xml");
        // A single address, parsed with the mode that accepts IPv4 or IPv6, is both the key
        // written and the key looked up.
        MappingAddress address = new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.1.2.3"));
        IpAddressPropertiesImpl properties = new IpAddressPropertiesImpl(file);
        // The change goes in as a one-element batch of operations.
        properties.performChanges(Collections.singletonList(new IpAddressAddMappingOp("webserver", address)));
        // Shut down before a second instance opens the same file, so the read below depends only
        // on what the first one left on disk.
        properties.shutdown();

        // A new instance built on the file must resolve the address to the stored common name.
        assertEquals("webserver", new IpAddressPropertiesImpl(file).getCommonName(address));
    }

    @Test
    void entityTagsSiteRangesAndDataCentersAreReadBack() throws Exception {
        File file = new File(dir, "entity_properties.xml");
        // One site tag serves three stores at once: a device's tag, the site's IP ranges and the
        // data-center set.
        EntityTag site = EntityTag.newSiteInstance("Mill Street");
        IpAddressRange range = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.1.0.0/16");
        // The tag assignment and the site state change are applied in one batch; the site state
        // change maps the site to its one range, marks it as a data center and passes an empty
        // third set.
        new UserDefinedEntityPropertiesImpl(null, file).performChanges(Arrays.asList(
                new EntityTagChangeOp(new DeviceEntityId(new DeviceSerial("FTX1")), site, 1),
                new SiteStateChangeOp(CollectionUtils.toImmutableMap(Collections.singletonMap(site, CollectionUtils.toImmutableSet(range))),
                        CollectionUtils.toImmutableSet(site), CollectionUtils.emptyImmutableSet())));

        // Reading with a new instance over the same file shows the three parts were written, not
        // only held in memory.
        UserDefinedEntityPropertiesImpl read = new UserDefinedEntityPropertiesImpl(null, file);
        // Each collection must hold exactly the one value written: the device serial, the range
        // and the site.
        assertEquals(Collections.singleton(new DeviceEntityId(new DeviceSerial("FTX1"))), read.getEntityIdsForTag(site));
        assertEquals(Collections.singleton(range), read.getIpRangesForSite(site));
        assertEquals(Collections.singleton(site), read.getDataCenterSites());
    }

    @Test
    void vsomDevicesAreReadBack() throws Exception {
        File file = new File(dir, "vsomdevicemappings.xml");
        // A random node id, so the test depends on no fixed value.
        NodeId nodeId = new NodeId(UUID.randomUUID());
        // A proxy NodeManager that answers getLocalNodeId with that id and null for any other
        // method; the server given to refreshData below carries the same id.
        NodeManager nodeManager = (NodeManager) Proxy.newProxyInstance(NodeManager.class.getClassLoader(), new Class<?>[] {NodeManager.class},
                (proxy, method, args) -> "getLocalNodeId".equals(method.getName()) ? nodeId : null);
        Vsm7ApiPojos.NetworkInterfaces networkInterface = new Vsm7ApiPojos.NetworkInterfaces();
        networkInterface.ipAddress = "10.1.2.3";
        Vsm7ApiPojos.Device camera = new Vsm7ApiPojos.Device();
        camera.name = "Lobby camera";
        camera.networkConfig = new Vsm7ApiPojos.NetworkConfig();
        // The camera's only interface carries the address later used for the lookup.
        camera.networkConfig.networkInterfaces = new Vsm7ApiPojos.NetworkInterfaces[] {networkInterface};
        // The REST service is a lambda that returns the same result for any server: one camera, an
        // empty second list and no network access.
        VsomRestService rest = server -> new VsomRestServiceImpl.VsomNodeResult(Collections.singletonList(camera), Collections.emptyList(), "");

        VsomServiceImpl vsom = new VsomServiceImpl(null, file, nodeManager, rest);
        // refreshData gets one server and the service's current query id; the read-back below
        // needs it to have written the camera to the file.
        vsom.refreshData(Collections.singletonList(new VsomServer("vsom.local", "operator", "", "local", nodeId, "Local")), vsom.getQueryId());

        // A second service over the same file, with no refresh, must resolve the camera's address
        // to its name.
        assertEquals("Lobby camera", new VsomServiceImpl(null, file, nodeManager, rest).getVsomResolution("10.1.2.3"));
    }

    @Test
    void customApplicationsFileAndShippedDefaultsFitTheSchema() throws Exception {
        File file = new File(dir, "customapplications.xml");
        // The application carries one IPv4 range, TCP on ports 8080 to 8081 and a one-element set
        // of long values, so each kind of field is written.
        CustomApplication application = new CustomApplication(UUID.randomUUID(), "Intranet", "internal web",
                Collections.singletonList(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, "10.2.0.0/16")),
                new PortMap(Collections.singleton(StandardIpProtocol.TCP), Collections.singletonList(new PortRange(8080, 8081))),
                Collections.singleton(13L));
        CustomApplicationsManagerImpl manager = new CustomApplicationsManagerImpl(file);
        manager.addCustomApplication(application);
        // Shut down before validation and reading, so both see the file as the manager leaves it.
        manager.shutdown();

        URL schema = schemaBeside(ManageCustomApplicationsUtils.class, "custom_applications.xsd");
        // The file the manager wrote must fit the schema.
        validate(schema, new StreamSource(file));
        // The default applications file shipped beside CustomApplicationsManager must fit the same
        // schema; getResource returns null if it is missing, and the toString call then fails the
        // test with a NullPointerException.
        validate(schema, new StreamSource(CustomApplicationsManager.class.getResource("defaultCustomApps.xml").toString()));
        // A fresh manager reading the file returns the one application, compared with
        // CustomApplication's equals.
        assertEquals(Collections.singletonList(application), new CustomApplicationsManagerImpl(file).getCustomApplications());
    }

    @Test
    void businessHoursAreReadBackAndFitTheSchema() throws Exception {
        BusinessHoursStorageConfiguration configuration = new BusinessHoursStorageConfiguration();
        // One resource with two days, opening and closing times as strings, a zone id and false
        // for the last argument.
        configuration.setBusinessHoursResources(Collections.singletonList(new BusinessHoursStorageResource("1", "Mill Street",
                new BusinessHoursStorageResource.TimeSettingsStorage(Arrays.asList(SerializableDayOfWeek.MONDAY, SerializableDayOfWeek.FRIDAY),
                        "08:00", "17:30", "UTC", false))));
        BusinessHoursPersistence persistence = new BusinessHoursPersistence();
        // writeFile takes the directory and file name separately; the same pair locates the file
        // for validation and reading.
        persistence.writeFile(dir, BusinessHoursPersistence.BUSINESS_HOURS_STORED_FILE, configuration);

        validate(schemaBeside(BusinessHoursPersistence.class, "business_hours.xsd"),
                new StreamSource(new File(dir, BusinessHoursPersistence.BUSINESS_HOURS_STORED_FILE)));
        // The configuration read back must equal the one written, as its equals defines.
        assertEquals(configuration, persistence.readFile(dir, BusinessHoursPersistence.BUSINESS_HOURS_STORED_FILE));
    }

    @Test
    void topologyLayoutsAreReadBackAndFitTheSchema() throws Exception {
        // One layout for user admin at site-1 with a single position; the fractional and negative
        // coordinates check that both survive the round trip.
        LayoutXmlModel layout = new LayoutXmlModel("admin", "site-1", Collections.singleton(new EntityPosition("FTX1", 10.5, -20)));
        TopologyLayoutPersistence persistence = new TopologyLayoutPersistence();
        // writeFile is given the user name; the validation below expects the result at admin.xml
        // in the same directory.
        persistence.writeFile(dir, "admin", new TopologyLayoutXmlModel(Collections.singleton(layout)));

        validate(schemaBeside(TopologyLayoutPersistence.class, "topologyLayout.xsd"), new StreamSource(new File(dir, "admin.xml")));
        // readFile takes only the directory, and must return the one layout written.
        assertEquals(Collections.singleton(layout), persistence.readFile(dir).getAllSiteLayouts());
    }

    /** The schema as the persistence classes load it: a class-relative resource. */
    private static URL schemaBeside(Class<?> type, String name) {
        // Class.getResource resolves a name without a leading slash against the class's package,
        // so the schema must sit beside the class on the classpath.
        URL schema = type.getResource(name);
        assertNotNull(schema, name + " is not shipped beside " + type.getName());
        return schema;
    }

    private static void validate(URL schema, StreamSource xml) throws Exception {
        // Builds a W3C XML Schema validator from the schema URL; validate throws SAXException when
        // the document does not conform, failing the calling test.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator().validate(xml);
    }
}
