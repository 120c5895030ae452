// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// One discovery run. Settings (Properties):
//   IPDIncludeSubnets            addresses to probe (see IPDAddressRanges)
//   IPDMaxHops                   how many route next-hops to follow from those addresses (default 0)
//   IPDSNMPCredentials.N         credentials tried in order (see IPDCredential); IPDCommunityStrings
//                                adds SNMPv2c communities on port 161; IPDUseSNMPv2=false drops v2c
//   IPDBasicExtension.X.class    table processors run on every SNMP host (with .shouldRun=true)
//   IPDSNMPTimeout, IPDSNMPRetries, IPDThreads   optional: ms per request (3000), retries (1),
//                                parallel probes (16)
// A host's vendor profile is named after its enterprise (1.3.6.1.4.1.N of sysObjectID) as SNMP4J's
// OID text format names it - e.g. "cisco" once a MIB defining it is loaded - else "enterpriseN",
// under the root profile "SNMPRoot".
package com.logikos.discovery.core;

import com.logikos.discovery.snmp.protocol.AtiPdu;
import com.logikos.discovery.vendorcore.AtiVendorSpecification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.snmp4j.PDU;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class AtiIPDDiscovery {

    private static final AtiVendorSpecification ROOT_PROFILE = new AtiVendorSpecification("SNMPRoot", null);
    private static final String EXTENSION_PREFIX = "IPDBasicExtension.";
    private static final int MAX_TABLE_ROWS = 100_000;
    private static final List<VariableBinding> SYSTEM = Arrays.asList(new VariableBinding(IPDBasicCollector.SYS_OBJECT_ID),
            new VariableBinding(IPDBasicCollector.SYS_DESCR), new VariableBinding(IPDBasicCollector.SYS_NAME),
            new VariableBinding(IPDBasicCollector.SYS_LOCATION));

    private final List<AtiIPDExternalInterface> externalInterfaces = new CopyOnWriteArrayList<>();
    private final Object pauseLock = new Object();
    private volatile boolean stopped;
    private boolean paused;

    public void registerExternalInterface(AtiIPDExternalInterface externalInterface) {
        externalInterfaces.add(externalInterface);
    }

    /**
     * Runs the discovery and returns when every address is done or stop() was called. configRoot
     * and staticDir name the configuration tree the settings were read from.
     */
    public void execute(String configRoot, String staticDir, Properties properties) {
        stopped = false;
        Hashtable<String, String> found = new Hashtable<>();
        ExecutorService pool = Executors.newFixedThreadPool(intSetting(properties, "IPDThreads", 16));
        try (IPDSnmpSession session = new IPDSnmpSession()) {
            progress("", "", "Discovery started with the configuration in " + configRoot + " (" + staticDir + ")");
            Scan scan = new Scan(session, credentials(properties, session), processors(properties), properties, pool, found);
            IPDAddressRanges.expand(properties.getProperty("IPDIncludeSubnets", ""))
                    .forEach((subnet, addresses) -> addresses.forEach(address -> scan.submit(address, subnet, 0)));
            scan.await();
        } catch (Exception e) {
            error("", "", "Discovery failed: " + e.getMessage(), e);
        } finally {
            pool.shutdownNow();
        }
        externalInterfaces.forEach(i -> i.basicDiscoveryComplete(found));
        boolean completed = !stopped;
        externalInterfaces.forEach(i -> i.discoveryComplete(completed));
    }

    public void stop() {
        stopped = true;
        resume();
    }

    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /** Waits while paused; false once stopped. */
    private boolean awaitRunnable() {
        synchronized (pauseLock) {
            while (paused && !stopped) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return !stopped;
    }

    public void debug(AtiIPDHost host, String message) {
        externalInterfaces.forEach(i -> i.debugMessage(host.subnet(), host.address(), message));
    }

    private void progress(String subnet, String address, String message) {
        externalInterfaces.forEach(i -> i.progressMessage(subnet, address, message));
    }

    private void error(String subnet, String address, String message, Exception e) {
        externalInterfaces.forEach(i -> i.errorMessage(subnet, address, message, e));
    }

    private List<IPDCredential> credentials(Properties properties, IPDSnmpSession session) {
        boolean useV2 = !"false".equalsIgnoreCase(properties.getProperty("IPDUseSNMPv2", "true").trim());
        List<String> texts = new ArrayList<>();
        for (int i = 0; properties.containsKey("IPDSNMPCredentials." + i); i++) {
            texts.add(properties.getProperty("IPDSNMPCredentials." + i));
        }
        for (String community : properties.getProperty("IPDCommunityStrings", "").split(",")) {
            if (!community.trim().isEmpty()) {
                texts.add("2\t161\t" + community.trim());
            }
        }
        List<IPDCredential> credentials = new ArrayList<>();
        for (String text : texts) {
            try {
                IPDCredential credential = IPDCredential.parse(text);
                if (credential.version() == 3 || useV2) {
                    session.register(credential);
                    credentials.add(credential);
                }
            } catch (RuntimeException e) {
                error("", "", "Ignoring an SNMP credential: " + e.getMessage(), e);
            }
        }
        return credentials;
    }

    private List<AtiIPDSNMPTableProcessor> processors(Properties properties) {
        List<AtiIPDSNMPTableProcessor> processors = new ArrayList<>();
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            if (key.startsWith(EXTENSION_PREFIX) && key.endsWith(".class")) {
                String extension = key.substring(0, key.length() - ".class".length());
                if (Boolean.parseBoolean(properties.getProperty(extension + ".shouldRun", "false").trim())) {
                    try {
                        processors.add((AtiIPDSNMPTableProcessor) Class.forName(properties.getProperty(key).trim())
                                .getConstructor(AtiIPDDiscovery.class).newInstance(this));
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        error("", "", "Cannot load discovery extension " + extension + ": " + e, null);
                    }
                }
            }
        }
        return processors;
    }

    private static int intSetting(Properties properties, String key, int defaultValue) {
        String value = properties.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    private static AtiVendorSpecification profileOf(OID sysObjectId) {
        OID enterprises = IPDBasicCollector.ENTERPRISES;
        if (!sysObjectId.startsWith(enterprises) || sysObjectId.size() <= enterprises.size()) {
            return ROOT_PROFILE;
        }
        OID enterprise = new OID(sysObjectId.getValue(), 0, enterprises.size() + 1);
        String name = enterprise.format();
        return new AtiVendorSpecification(name.contains(".") ? "enterprise" + enterprise.last() : name, ROOT_PROFILE);
    }

    /** The probes of one run: every address once, each on a pool thread. */
    private final class Scan {

        private final IPDSnmpSession session;
        private final List<IPDCredential> credentials;
        private final List<AtiIPDSNMPTableProcessor> processors;
        private final ExecutorService pool;
        private final Map<String, String> found;
        private final int timeout;
        private final int retries;
        private final int maxHops;
        private final Set<String> seen = ConcurrentHashMap.newKeySet();
        private int pending;

        Scan(IPDSnmpSession session, List<IPDCredential> credentials, List<AtiIPDSNMPTableProcessor> processors,
             Properties properties, ExecutorService pool, Map<String, String> found) {
            this.session = session;
            this.credentials = credentials;
            this.processors = processors;
            this.pool = pool;
            this.found = found;
            this.timeout = intSetting(properties, "IPDSNMPTimeout", 3000);
            this.retries = intSetting(properties, "IPDSNMPRetries", 1);
            this.maxHops = intSetting(properties, "IPDMaxHops", 0);
        }

        void submit(String address, String subnet, int hops) {
            if (stopped || !seen.add(address)) {
                return;
            }
            synchronized (this) {
                pending++;
            }
            pool.execute(() -> {
                try {
                    probe(new AtiIPDHost(AtiIPDDiscovery.this, address, subnet, hops));
                } finally {
                    synchronized (this) {
                        pending--;
                        notifyAll();
                    }
                }
            });
        }

        synchronized void await() throws InterruptedException {
            while (pending > 0) {
                wait();
            }
        }

        private void probe(AtiIPDHost host) {
            if (!awaitRunnable()) {
                return;
            }
            try {
                PDU system = null;
                IPDCredential answered = null;
                for (int i = 0; i < credentials.size() && system == null; i++) {
                    Target target = credentials.get(i).target(host.address(), timeout, retries);
                    PDU response = session.get(target, SYSTEM);
                    Variable objectId = response == null ? null : response.getVariable(IPDBasicCollector.SYS_OBJECT_ID);
                    if (objectId instanceof OID) {
                        host.target(target);
                        system = response;
                        answered = credentials.get(i);
                    }
                }
                if (system == null) {
                    debug(host, "no SNMP answer");
                    return;
                }
                progress(host.subnet(), host.address(), "answers SNMP");
                host.profile(profileOf((OID) system.getVariable(IPDBasicCollector.SYS_OBJECT_ID)));
                IPDBasicCollector collector = new IPDBasicCollector(session, host.target(), host);
                collector.collect(system, answered);
                found.put(host.address(), host.node.shipment().order("Node", host.address()).get("sysName", host.address()));
                if (host.hops() < maxHops) {
                    collector.nextHops().forEach(next -> submit(next, "hop " + (host.hops() + 1), host.hops() + 1));
                }
                for (AtiIPDSNMPTableProcessor processor : processors) {
                    if (!awaitRunnable()) {
                        return;
                    }
                    run(processor, host);
                }
                externalInterfaces.forEach(i -> i.shipment(host.node.shipment()));
            } catch (Exception e) {
                error(host.subnet(), host.address(), "Discovery of the host failed: " + e.getMessage(), e);
            }
        }

        /** One processor on one host; a processor keeps per-host state, so it serves one host at a time. */
        private void run(AtiIPDSNMPTableProcessor processor, AtiIPDHost host) throws IOException {
            synchronized (processor) {
                host.processorState(0);
                if (!processor.processHost(host)) {
                    return;
                }
                do {
                    AtiPdu request = new AtiPdu();
                    processor.setSnmpType(request, host);
                    processor.addVars(request, host);
                    boolean table = processor.checkForTable(host);
                    for (int rows = 0; rows < MAX_TABLE_ROWS && !stopped; rows++) {
                        AtiPdu response = session.send(host.target(), request);
                        if (response == null || !processor.processRow(response, host) || !table
                                || !advances(request, response)) {
                            break;
                        }
                        request = new AtiPdu();
                        request.setMsgTypeGetNext();
                        for (VariableBinding binding : response.getVariableBindings()) {
                            request.addVar(binding.getOid().getValue());
                        }
                    }
                } while (!stopped && processor.anotherTable(host));
                processor.buildForHost(host);
            }
        }

        /** Guards a walk against agents that answer GETNEXT with the same or an earlier OID. */
        private boolean advances(AtiPdu request, AtiPdu response) {
            List<VariableBinding> asked = request.getVariableBindings();
            List<VariableBinding> answered = response.getVariableBindings();
            return !asked.isEmpty() && !answered.isEmpty() && answered.get(0).getOid().compareTo(asked.get(0).getOid()) > 0;
        }
    }
}
