/*
 * Keeps a registry of VSOM servers and of the cameras and media servers found on them, plus a map
 * from each device IP string to its device name. The server list is persisted in a PropNodeStore
 * under a "vsomservers" node with encrypted passwords, while the device list is persisted to an
 * XML file that is read at construction and rewritten after each refresh. The refresh methods ask
 * VsomRestService for each server's devices and rebuild `devices` and `ipNameMap` while holding
 * the `servers` monitor. A query id kept in `activeQueries` lets `cancelRefresh` stop a refresh
 * before its remaining servers. Each public mutating operation acquires the ShutdownSynchronizer
 * and releases it in a finally block.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VsomServiceImpl implements VsomService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Guards operations against shutdown; `addVsomServer`, `removeVsomServer` and both
     * `refreshData` methods throw IllegalStateException when `acquire` fails.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * After construction this list is modified only inside `synchronized (servers)` blocks, but
     * `getDevices` hands the same list to callers.
     */
    private final List<VsomDevice> devices;
    /**
     * Keyed by the IP string exactly as reported by VSOM or read from the XML file, with the
     * device name as value; if two devices share an IP, the one added last wins.
     */
    private final Map<String, String> ipNameMap;
    /**
     * Reassigned only in the constructor, from the config store, so the list object used as the
     * lock stays the same for the object's lifetime.
     */
    private List<VsomServer> servers;
    private final PropNodeStore configStore;
    /**
     * Holds the ids of refreshes in progress; removing an id makes the refresh loop skip every
     * server it has not yet started.
     */
    private final Set<String> activeQueries;
    private File saveFile;
    private final VsomRestService vsomRestService;
    private final NodeManager nodeManager;

    /**
     * Classpath resource that the entity resolver in `loadXMLFile` returns when the parser asks
     * for `CONFIG_SCHEMA_URI`.
     */
    private static final String CONFIG_SCHEMA_RESOURCE = "vsommapping.xsd";
    private static final String CONFIG_SCHEMA_URI = "http://www.lanvoto.com/xml-schema/xmlns/vsommapping.xsd";
    private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Element and attribute names shared by `saveDevices` and `loadXMLFile`; changing one breaks
     * reading of files already on disk and must match the schema.
     */
    private static final String ROOT_NAME = "vsomdevices";
    private static final String PROPERTY_NAME = "property";
    private static final String ADDRESS_NAME = "address";
    private static final String COMMON_NAME_NAME = "common_name";
    private static final String SERVER_NAME_NAME = "server_ip";
    private static final String DEVICE_NAME_NAME = "device_ip";
    private static final String DEVICE_TYPE_NAME = "device_type";
    private static final String NODE_ID_NAME = "node_id";
    private static final String NODE_NAME_NAME = "node_name";

    /**
     * `configStore` may be null, which leaves the server list empty, but `saveFile` must not be
     * null because `exists()` is called on it; a read failure from the store propagates as
     * PropNodeStoreException.
     */
    public VsomServiceImpl(final PropNodeStore configStore,
                           File saveFile, NodeManager nodeManager, VsomRestService vsomRestService) throws PropNodeStoreException, IOException {
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(vsomRestService);
        this.devices = new ArrayList<>();
        this.servers = new ArrayList<>();
        this.ipNameMap = new ConcurrentHashMap<>();
        this.activeQueries = new ConcurrentHashSet();
        this.configStore = configStore;
        this.saveFile = saveFile;
        this.vsomRestService = vsomRestService;
        this.nodeManager = nodeManager;
        if (this.configStore != null) {
            Config config = readConfig();
            if (config != null) {
                this.servers = config.getServers();
            }
        }
        // Rebuilds the IP map from the saved devices, skipping empty IP strings, which
        // `loadXMLFile` stores as "" when an address has no `device_ip` attribute.
        if (this.saveFile.exists()) {
            this.devices.addAll(loadXMLFile(saveFile));
            for (VsomDevice device : devices) {
                for (String ip : device.getIps()) {
                    if (!ip.isEmpty()) {
                        ipNameMap.put(ip, device.getName());
                    }
                }
            }
        }
    }

    @Override
    public boolean isVsom(MappingAddress address) {
        // Matches only when `address.format()` yields the same string used as a key, so formatting
        // differences cause a miss.
        return ipNameMap.containsKey(address.format());
    }

    @Override
    public List<VsomDevice> getDevices() {
        // Returns the live list, not a copy.
        return this.devices;
    }

    @Override
    public String getVsomResolution(String ipAddress) {
        return ipNameMap.get(ipAddress);
    }

    /**
     * Keeps list order on update: with servers [A, B, C] and a new B' equal to B, B is removed at
     * index 1 and B' is inserted there, giving [A, B', C]; an unknown server is appended.
     */
    @Override
    public void addVsomServer(VsomServer newServer) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("VsomServiceImpl is shut down.");
        }
        try {
            synchronized (servers) {
                int index = checkAndRemoveServer(newServer);
                if (index >= 0) {
                    servers.add(index, newServer);
                } else {
                    servers.add(newServer);
                }
                try {
                    // Rewrites the whole server list to the store; on failure only an error is
                    // logged and the in-memory list keeps the change.
                    writeConfig(new Config(servers));
                } catch (PropNodeStoreException e) {
                    LOGGER.error("Unable to store the VSOM configuration file while adding a server");
                }
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Besides dropping the server, removes every device whose server IP equals the server's host
     * name and drops those devices' IPs from the map.
     */
    @Override
    public void removeVsomServer(VsomServer server) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("VsomServiceImpl is shut down.");
        }
        try {
            synchronized (servers) {
                checkAndRemoveServer(server);
                List<VsomDevice> markedForDeletion = new ArrayList<>();
                for (VsomDevice device : devices) {
                    if (device.getServerIp().equals(server.getVsomHostName())) {
                        markedForDeletion.add(device);
                    }
                }
                devices.removeAll(markedForDeletion);
                for (VsomDevice device : markedForDeletion) {
                    ipNameMap.keySet().removeAll(device.getIps());
                }
                try {
                    writeConfig(new Config(servers));
                } catch (PropNodeStoreException e) {
                    LOGGER.error("Unable to store the VSOM configuration file while adding a server");
                }
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public List<VsomServer> getServers() {
        // Copies the list without taking the `servers` lock.
        return Collections.unmodifiableList(new ArrayList(this.servers));
    }

    public void close() {
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
        }
    }

    /**
     * Full refresh: all devices and IP mappings are cleared first, so a cancelled refresh leaves
     * the servers it skipped with no devices at all.
     */
    @Override
    public String refreshData(String queryId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("VsomServiceImpl is shut down.");
        }
        try {
            // Registers the id so `cancelRefresh` can remove it while the loop runs.
            this.activeQueries.add(queryId);
            String errorMessage = "";
            synchronized (servers) {
                this.devices.clear();
                this.ipNameMap.clear();
                for (VsomServer server : servers) {
                    boolean serverError = false;
                    // Checked once per server, so cancellation takes effect between servers rather
                    // than during a REST call.
                    if (this.activeQueries.contains(queryId)) {
                        try {
                            VsomRestServiceImpl.VsomNodeResult deviceResult = vsomRestService.getDevices(server);
                            // Error text from each server is appended, so with two failing servers
                            // the result holds both messages run together.
                            if (!deviceResult.getErrorMsg().isEmpty() && !serverError) {
                                errorMessage += deviceResult.getErrorMsg();
                                serverError = true;
                            }

                            List<Vsm7ApiPojos.Device> cams = deviceResult.getCameras();
                            for (Vsm7ApiPojos.Device dev : cams) {
                                String name = dev.name;
                                // A nameless device still gets an entry, and its IPs map to this
                                // placeholder.
                                if (name.isEmpty()) {
                                    name = "Unnamed Camera";
                                }
                                List<String> ips = new ArrayList<>();
                                // Only non-empty IP addresses are mapped; a device with none is
                                // still added, with an empty IP list.
                                for (Vsm7ApiPojos.NetworkInterfaces netInt : dev.networkConfig.networkInterfaces) {
                                    String ipAddress = netInt.ipAddress;
                                    if (!ipAddress.isEmpty()) {
                                        ipNameMap.put(ipAddress, name);
                                        ips.add(netInt.ipAddress);
                                    }
                                }
                                this.devices.add(new VsomDevice(server.getVsomHostName(), name, ips, VsomDevice.Type.CAMERA, server.getNodeId(), server.getNodeName()));
                            }

                            List<Vsm7ApiPojos.Device> mediaservers = deviceResult.getServers();
                            for (Vsm7ApiPojos.Device dev : mediaservers) {
                                String name = dev.name;
                                if (name.isEmpty()) {
                                    name = "Unnamed Media Server";
                                }
                                List<String> ips = new ArrayList<>();
                                for (Vsm7ApiPojos.NetworkInterfaces netInt : dev.networkConfig.networkInterfaces) {
                                    String ipAddress = netInt.ipAddress;
                                    if (!ipAddress.isEmpty()) {
                                        ipNameMap.put(ipAddress, name);
                                        ips.add(netInt.ipAddress);
                                    }
                                }
                                this.devices.add(new VsomDevice(server.getVsomHostName(), name, ips, VsomDevice.Type.MEDIA_SERVER, server.getNodeId(), server.getNodeName()));
                            }
                        } catch (NodeUnavailableException e) {
                            // Assigns rather than appends, so the returned message holds only this
                            // text and error text added after it.
                            errorMessage = "Unable to connect to node: " + server.getNodeName();
                        }
                    }
                }
            }
            // Runs after the lock is released and also after a cancelled refresh, so the file
            // reflects whatever was collected.
            try {
                saveDevices(this.saveFile);
            } catch (IOException e) {
                LOGGER.error("Unable to save VSOM devices", e);
            }
            return errorMessage;
        } finally {
            // Removed here so the id can be reused and a later `cancelRefresh` with it has no
            // effect.
            this.activeQueries.remove(queryId);
            shutdown.release();
        }
    }

    /**
     * Partial refresh of the given servers only; they need not be in the configured list, and
     * devices of other servers are left untouched.
     */
    @Override
    public String refreshData(List<VsomServer> servers, String queryId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("VsomServiceImpl is shut down.");
        }
        try {
            this.activeQueries.add(queryId);
            String errorMessage = "";
            synchronized (this.servers) {
                for (VsomServer server : servers) {

                    // Removal happens before the cancellation check, so after a cancel the
                    // remaining given servers still lose their devices but are not queried again.
                    List<VsomDevice> removeMe = new ArrayList<>();
                    for (VsomDevice dev : this.devices) {
                        if (server.getVsomHostName().equals(dev.getServerIp())) {
                            removeMe.add(dev);
                        }
                    }
                    for (VsomDevice delete : removeMe) {
                        devices.remove(delete);
                        ipNameMap.keySet().removeAll(delete.getIps());
                    }

                    // When the id has been cancelled, the server's old devices are already gone
                    // and nothing replaces them.
                    if (this.activeQueries.contains(queryId)) {
                        try {
                            VsomRestServiceImpl.VsomNodeResult deviceResult = vsomRestService.getDevices(server);
                            if (!deviceResult.getErrorMsg().isEmpty()) {
                                errorMessage += deviceResult.getErrorMsg();
                            }

                            List<Vsm7ApiPojos.Device> cams = deviceResult.getCameras();
                            for (Vsm7ApiPojos.Device dev : cams) {
                                String name = dev.name;
                                if (name.isEmpty()) {
                                    name = "Unnamed Camera";
                                }
                                List<String> ips = new ArrayList<>();
                                for (Vsm7ApiPojos.NetworkInterfaces netInt : dev.networkConfig.networkInterfaces) {
                                    String ipAddress = netInt.ipAddress;
                                    if (!ipAddress.isEmpty()) {
                                        ipNameMap.put(ipAddress, name);
                                        ips.add(netInt.ipAddress);
                                    }
                                }
                                this.devices.add(new VsomDevice(server.getVsomHostName(), name, ips, VsomDevice.Type.CAMERA, server.getNodeId(), server.getNodeName()));
                            }

                            List<Vsm7ApiPojos.Device> mediaservers = deviceResult.getServers();
                            for (Vsm7ApiPojos.Device dev : mediaservers) {
                                String name = dev.name;
                                if (name.isEmpty()) {
                                    name = "Unnamed Media Server";
                                }
                                List<String> ips = new ArrayList<>();
                                for (Vsm7ApiPojos.NetworkInterfaces netInt : dev.networkConfig.networkInterfaces) {
                                    String ipAddress = netInt.ipAddress;
                                    if (!ipAddress.isEmpty()) {
                                        ipNameMap.put(ipAddress, name);
                                        ips.add(netInt.ipAddress);
                                    }
                                }
                                this.devices.add(new VsomDevice(server.getVsomHostName(), name, ips, VsomDevice.Type.MEDIA_SERVER, server.getNodeId(), server.getNodeName()));
                            }
                        } catch (NodeUnavailableException e) {
                            // Replaces any earlier accumulated error text, as in the full refresh.
                            errorMessage = "Unable to connect to node: " + server.getNodeName();
                        }
                    }
                }
            }
            try {
                saveDevices(this.saveFile);
            } catch (IOException e) {
                LOGGER.error("Unable to save VSOM devices", e);
            }
            return errorMessage;
        } finally {
            this.activeQueries.remove(queryId);
            shutdown.release();
        }
    }

    /**
     * Clears every stored server before writing, so the store mirrors the given list exactly; it
     * runs as one store operation.
     */
    private void writeConfig(final Config config) throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                clearVsomSettings(root);
                for (VsomServer server : config.getServers()) {
                    setVsomSettings(root, server);
                }
                return null;
            }
        });
    }

    /**
     * Each child name under "vsomservers" is taken as a host name; servers lacking a stored node
     * id fall back to the local node's id.
     */
    private Config readConfig() throws PropNodeStoreException {
        return configStore.perform(new PropNodeOp<Config>() {
            @Override
            public Config perform(PropNode root) throws Exception {
                if (root.hasChild("vsomservers")) {
                    PropNode endpoints = root.getChild("vsomservers");
                    List<VsomServer> foundServers = new ArrayList<>();
                    for (PropNode server : endpoints.getChildren()) {
                        foundServers.add(getVsomSettings(root, server.getName(), VsomServiceImpl.this.nodeManager.getLocalNodeId()));
                    }
                    return new Config(foundServers);
                }
                return new Config(new ArrayList<VsomServer>());
            }
        });
    }

    /**
     * Compares with `equals`, removes only the first match and returns its index, or -1 when there
     * is none; callers hold the `servers` lock.
     */
    private int checkAndRemoveServer(VsomServer newServer) {
        int markedIndex = -1;
        for (int i = 0; i < servers.size(); ++i) {
            if (servers.get(i).equals(newServer)) {
                markedIndex = i;
                break;
            }
        }
        if (markedIndex >= 0) {
            servers.remove(markedIndex);
            return markedIndex;
        }
        return -1;
    }

    /**
     * Wraps the list it is given without copying, so `writeConfig` iterates the live `servers`
     * list under the caller's lock.
     */
    private static class Config {

        private List<VsomServer> servers;

        public Config(List<VsomServer> servers) {
            this.servers = servers;
        }

        public List<VsomServer> getServers() {
            return servers;
        }
    }

    @Override
    public Map<String, String> getIpMap() {
        // Returns the live concurrent map, which refreshes clear and refill.
        return ipNameMap;
    }

    @Override
    public void cancelRefresh(String queryId) {
        // Only stops servers not yet started; a REST call already in progress runs to completion
        // and its devices are still added.
        this.activeQueries.remove(queryId);
    }

    @Override
    public String getQueryId() {
        // Draws UUIDs until one is not active; the id is not reserved until `refreshData` adds it.
        String queryId = "";
        do {
            queryId = UUID.randomUUID().toString();
        } while (this.activeQueries.contains(queryId));
        return queryId;
    }

    /**
     * Overwrites the file with one `property` element per device and one `address` child per IP.
     */
    private void saveDevices(File file) throws IOException {
        Document doc = DocumentHelper.createDocument();
        Element rootNode = doc.addElement(ROOT_NAME);
        rootNode.add(new Namespace("xsi", SCHEMA_INSTANCE_NAMESPACE));
        rootNode.addAttribute("xsi:noNamespaceSchemaLocation", CONFIG_SCHEMA_URI);

        for (VsomDevice p : this.devices) {
            String commonName = "";
            if (p.getName() != null) {
                commonName = p.getName();
            }
            Element property = rootNode.addElement(PROPERTY_NAME);
            property.addAttribute(COMMON_NAME_NAME, commonName);
            property.addAttribute(SERVER_NAME_NAME, p.getServerIp());
            // Stores the enum ordinal, so reordering `VsomDevice.Type` changes what saved files
            // mean when read back.
            property.addAttribute(DEVICE_TYPE_NAME, Integer.toString(p.getType().ordinal()));
            property.addAttribute(NODE_NAME_NAME, p.getNodeName());
            property.addAttribute(NODE_ID_NAME, p.getNodeId().getUuid().toString());
            for (String ip : p.getIps()) {
                Element addressEle = property.addElement(ADDRESS_NAME);
                addressEle.addAttribute(DEVICE_NAME_NAME, ip);
            }
        }

        OutputFormat format = OutputFormat.createPrettyPrint();
        XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
        try {
            writer.write(doc);
        } finally {
            writer.close();
        }
    }

    /**
     * The file stream is closed by try-with-resources after parsing.
     */
    private List<VsomDevice> loadXMLFile(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return loadXMLFile(stream);
        }
    }

    /**
     * Validates against the schema; a missing node id becomes the local node and a missing type
     * becomes CAMERA.
     */
    private List<VsomDevice> loadXMLFile(InputStream inputStream) throws IOException {
        NodeId defaultNode = this.nodeManager.getLocalNodeId();
        List<VsomDevice> devices = new ArrayList<>();
        InputStream in = new BufferedInputStream(inputStream);
        try {
            SAXReader reader = new SAXReader();
            // Resolves the schema URI from the classpath instead of fetching it; other system ids
            // return null, leaving default resolution.
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return systemId.equals(CONFIG_SCHEMA_URI) ? new InputSource(getClass().getResourceAsStream(CONFIG_SCHEMA_RESOURCE)) : null;
                }
            });
            reader.setFeature("http://xml.org/sax/features/validation", true);
            reader.setFeature("http://apache.org/xml/features/validation/schema", true);
            // Rejects documents with a DOCTYPE, so DTD entities cannot be declared.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(in);

            // Selects every `property` element directly under the `vsomdevices` root, in document
            // order.
            List<?> nodes = document.selectNodes(String.format("//%s/%s", ROOT_NAME, PROPERTY_NAME));
            for (Object node : nodes) {

                Node entry = (Node) node;

                String name = entry.valueOf("@" + SERVER_NAME_NAME);
                if (name == null) {
                    name = "";
                }
                String commonName = entry.valueOf("@" + COMMON_NAME_NAME);
                if (commonName == null) {
                    commonName = "";
                }
                String nodeName = entry.valueOf("@" + NODE_NAME_NAME);
                if (nodeName == null) {
                    nodeName = "";
                }

                String nodeId = entry.valueOf("@" + NODE_ID_NAME);
                if (nodeId == null || nodeId.isEmpty()) {
                    nodeId = defaultNode.getUuid().toString();
                }

                String typeOrdinal = entry.valueOf("@" + DEVICE_TYPE_NAME);
                VsomDevice.Type type = VsomDevice.Type.CAMERA;
                if (typeOrdinal != null && !typeOrdinal.isEmpty()) {
                    // A non-numeric `device_type` throws NumberFormatException, which is not
                    // caught here and propagates out of the constructor.
                    type = VsomDevice.Type.fromOrdinal(Integer.parseInt(typeOrdinal));
                } else {
                    type = VsomDevice.Type.CAMERA;
                }
                List<String> ips = new ArrayList();
                // Collects every descendant `address` element; one without a `device_ip` attribute
                // still adds an entry, empty or "".
                List<?> addresses = entry.selectNodes(String.format(".//%s", ADDRESS_NAME));
                for (Object address : addresses) {
                    Node singleAddress = (Node) address;
                    String deviceIp = singleAddress.valueOf("@" + DEVICE_NAME_NAME);
                    if (deviceIp == null) {
                        deviceIp = "";
                    }
                    ips.add(deviceIp);
                }

                // A malformed `node_id` makes `UUID.fromString` throw IllegalArgumentException,
                // which is also not caught.
                devices.add(new VsomDevice(name, commonName, ips, type, new NodeId(UUID.fromString(nodeId)), nodeName));
            }

            return devices;
        } catch (SAXException se) {
            // Ignore Schema errors...the file is invalid
            return devices;
        } catch (DocumentException de) {
            // Ignore XML file errors, the file is invalid!

            LOGGER.warn("File contents are invalid...ignoring.", de);
            return devices;
        }
    }

    /**
     * Entries are keyed by host name, so two servers with the same host overwrite each other; the
     * password is encrypted here and decrypted in `getVsomSettings`.
     */
    public static void setVsomSettings(PropNode root, VsomServer server) {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(server);
        PropNode endpointsNode = null;
        if (root.hasChild("vsomservers")) {
            endpointsNode = root.getChild("vsomservers");
        } else {
            endpointsNode = root.addChild("vsomservers");
        }

        PropNode endpointNode = endpointsNode.addOrReplaceChild(server.getVsomHostName());
        endpointNode.putString("domain", server.getVsomDomain());
        endpointNode.putString("username", server.getVsomUserName());
        endpointNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(server.getVsomUserPassword()));
        endpointNode.putString("nodeId", server.getNodeId().getUuid().toString());
        endpointNode.putString("nodeName", server.getNodeName());
    }

    /**
     * Creates the "vsomservers" node when absent, so `setVsomSettings` and `readConfig` always
     * find it afterwards.
     */
    public static void clearVsomSettings(PropNode root) {
        ValidationUtils.checkNull(root);
        PropNode serverNode = null;
        if (root.hasChild("vsomservers")) {
            serverNode = root.getChild("vsomservers");
        } else {
            serverNode = root.addChild("vsomservers");
        }
        serverNode.removeChildren();

    }

    /**
     * Expects "vsomservers" and the host child to exist; `readConfig` only calls it for children
     * it has just enumerated.
     */
    private static VsomServer getVsomSettings(PropNode root, String host, NodeId defaultNodeId) throws NoSuchObjectException, Exception {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(host);
        ValidationUtils.checkNull(defaultNodeId);
        PropNode endpointsNode = root.getChild("vsomservers");
        PropNode endpointNode = endpointsNode.getChild(host);

        String domain = endpointNode.getString("domain");
        String username = endpointNode.getString("username");
        String password = ConfigPropNodeEncryptionUtils.decryptString(endpointNode.getString("password"));
        // Servers saved without a node name or node id read back as "Unknown" and as
        // `defaultNodeId`; a malformed stored id throws.
        String nodeName = "Unknown";
        if (endpointNode.hasString("nodeName")) {
            nodeName = endpointNode.getString("nodeName");
        }
        NodeId nodeId = defaultNodeId;
        if (endpointNode.hasString("nodeId")) {
            nodeId = new NodeId(UUID.fromString(endpointNode.getString("nodeId")));
        }

        return new VsomServer(host, username, password, domain, nodeId, nodeName);

    }
}
