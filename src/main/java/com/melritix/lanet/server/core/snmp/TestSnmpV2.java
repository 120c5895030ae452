/*
 * A manual SNMPv2 test driver. main opens one UDP transport, registers a user security model and
 * starts listening on a single shared LiveActionSnmp session. It builds one SnmpV2Target per
 * listed address, all on port 161 with community "public", and starts one thread per target. Each
 * thread runs repeated multi-value gets. The other static helpers exercise single gets, string
 * gets, bulk gets, column walks, per-context walks and table retrieval, logging each result.
 * Targets are stateful: each helper first sets the target's oid(s), context, timeout or bulk
 * parameters, then issues the request, and settings left by one helper carry over to the next call
 * on that target.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.mib.CiscoConfigManMib;
import com.melritix.lanet.commons.mib.CiscoMemoryPoolMib;
import com.melritix.lanet.commons.mib.CiscoNbarProtocolDiscoveryMib;
import com.melritix.lanet.commons.mib.CiscoProcessMib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.TableEvent;

public class TestSnmpV2 {

    private final static Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args) throws IOException {
        // Console logging is configured first so output from transport setup and the worker
        // threads is visible.
        Log4jUtils.configureConsoleAppender();

        TransportMapping transport = null;
        try {
            // The no-argument snmp4j constructor creates a UDP mapping on a local address and port
            // it chooses itself.
            transport = new DefaultUdpTransportMapping();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        LiveActionSnmp snmp = new LiveActionSnmp(transport);

        // The model is built with a freshly generated local engine ID and an engine-boots value of
        // 0. It is registered in snmp4j's process-wide SecurityModels singleton before listening
        // starts.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);

        // Starts receiving on the transport so replies can be delivered. Every request below is
        // issued only after this call.
        snmp.listen();

        List<String> ipAddresses = new ArrayList<String>();
        ipAddresses.add("172.17.1.113");
        // The same address is listed twice, so two targets, and later two threads, query one agent
        // at the same time through the shared session.
        ipAddresses.add("172.17.1.113");

        List<SnmpTarget> targets = new ArrayList<SnmpTarget>();
        for (String ipAddress : ipAddresses) {
            SnmpTarget target = new SnmpV2Target(snmp, new Snmp2ConnectionInfo(new Ipv4Address(ipAddress), 161, "public"));
            targets.add(target);
        }

        // Targets were built from ipAddresses in order, so index i pairs each target with its own
        // address. threadTest returns as soon as its thread starts, so main ends while the
        // non-daemon worker threads keep the JVM running.
        for (int i = 0; i < ipAddresses.size(); i++){
            threadTest(targets.get(i), ipAddresses.get(i));
        }
    }

    /**
     * The outer loop runs once. Each target gets two multi-value gets one second apart, then there
     * is a further one-second pause after all targets. An interrupted sleep is only logged and the
     * loop carries on.
     */
    private static void syncTest(List<SnmpTarget> targets, List<String> ipAddresses) {
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < ipAddresses.size(); i++) {
                LOGGER.info("\n***" + ipAddresses.get(i) + "***");
                testGetVarBinds(targets.get(i));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    LogManager.getLogger().log(Level.ERROR, "", ex);
                }
                testGetVarBinds(targets.get(i));
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                LOGGER.fatal("", ex);
            }
        }
    }

    /**
     * Each thread issues 1000 sequential getVarBinds requests on its own target, then sleeps one
     * second before ending. Concurrency exists only between threads, which share the one session.
     */
    private static void threadTest(final SnmpTarget target, final String ipAddress){
        Thread t = new Thread() {
            @Override
            public void run() {
                for(int i = 0; i < 1000; i++){
                    testGetVarBinds(target);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    LOGGER.fatal("", ex);
                }
            }

        };
        t.start();
    }

    /**
     * Walks the same column three times, changing only the context between walks. The oid, the
     * 10-second timeout and the bulk settings set here stay in force for the second and third
     * walks.
     */
    private static void testContext(SnmpTarget target) {
        target.setContext("public@1");
        target.setOid(SnmpValues.dot1dTpFdbAddress.getOid());
        target.setTimeoutSeconds(10);
        target.setNonRepeaters(0);
        // With no non-repeaters, each bulk step may return up to 50 successive rows of the column.
        target.setMaxRepetitions(50);
        LOGGER.info("\nContext 1\n");
        getColumn(target);

        LOGGER.info("\nContext 10\n");
        target.setContext("public@10");
        getColumn(target);

        LOGGER.info("\nContext empty string\n");
        target.setContext("");
        getColumn(target);
    }

    /**
     * Two phases. First it walks a column under the context set here, treating each returned value
     * as a context name. Then it fetches one scalar under each of those contexts.
     */
    private static void testStpContexts(SnmpTarget target) {
        LOGGER.info("Testing STP Contexts for " + target.getDestinationAddress().format());
        target.setContext("");
        target.setOid(SnmpValues.entLogicalCommunity.getOid());
        target.setTimeoutSeconds(10);
        target.setNonRepeaters(0);
        target.setMaxRepetitions(50);

        try {
            // A failure in this initial walk jumps to the outer catch, so no per-context query is
            // made.
            List<SnmpVarBind> contexts = target.getColumn();

            // Appending 0 addresses the scalar's single instance rather than the object itself.
            target.setOid(SnmpValues.dot1dStpTimeSinceTopologyChange.getOid().append(0));
            // The timer starts after the context walk, so the reported duration covers only the
            // per-context gets.
            long startTime = System.currentTimeMillis();

            for (SnmpVarBind varBind : contexts) {
                String context = varBind.getVariableString();
                target.setContext(context);

                // A failure for one context is logged and the loop moves on to the next context.
                try {
                    SnmpVarBind varBind2 = target.getVarBind();
                    SnmpVar topologyChangeTime = varBind2.getVariable();
                    // A missing variable is logged as null instead of calling toLong on it.
                    LOGGER.info("Context " + context + ": " + (topologyChangeTime != null ? topologyChangeTime.toLong() : null));
                } catch (SnmpException se2) {
                    LOGGER.info("Context " + context + ": Exception");
                    LOGGER.info(se2.toString());
                }
            }

            long endTime = System.currentTimeMillis();
            TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
            LOGGER.info("Completed in " + timeIntervalFormat.format(endTime - startTime));
        } catch (SnmpException se) {
            LOGGER.info("Unable to get contexts for " + target.getDestinationAddress().format());
            LOGGER.info(se.toString());
        }
    }

    /**
     * Rows are numbered from 1. Each one logs the varbind, its string form and whether the
     * variable is an SnmpVarString or SnmpVarLong. An exception ends the walk, but rows logged
     * before it stay in the output.
     */
    private static void getColumn(SnmpTarget target){
        try {
            int i = 1;
            for (SnmpVarBind varBind : target.getColumn()) {
                SnmpVar var = varBind.getVariable();
                LOGGER.info(i + " VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
                i++;
            }
        } catch (SnmpException ex) {
            LOGGER.info("", ex);
        }
    }

    /**
     * Sends one get per oid, replacing the target's single oid before each request, so a failure
     * on one oid still lets the next be tried.
     */
    private static void testGetVar(SnmpTarget target){
        LOGGER.info("**testGetVar**");
        List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.CHASSIS_ID.getOid().append(0), SnmpValues.sysUpTime.getOid().append(0));
        for (int i = 0; i < oids.size(); i++) {
            target.setOid(oids.get(i));
            try {
                SnmpVarBind varBind = target.getVarBind();
                SnmpVar var = varBind.getVariable();
                LOGGER.info("VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
            } catch (SnmpException ex) {
                LOGGER.info("", ex);
            }
        }
    }

    private static void testGetVarString(SnmpTarget target){
        LOGGER.info("**testGetVarString**");
        // CHASSIS_ID appears both with and without the .0 instance suffix, so getVarString is
        // exercised on the object oid as well as on its instance.
        List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.CHASSIS_ID.getOid().append(0), SnmpValues.CHASSIS_ID.getOid(), SnmpValues.sysUpTime.getOid().append(0));
        for (int i = 0; i < oids.size(); i++) {
            target.setOid(oids.get(i));
            try {
                String var = target.getVarString();
                LOGGER.info(var);
            } catch (SnmpException ex) {
                LOGGER.info("", ex);
            }
        }
    }

    /**
     * Both oids go in one request. The 20-second timeout and single retry remain set on the target
     * after this method returns.
     */
    private static void testGetVarBinds2(SnmpTarget target){
        LOGGER.info("**testGetVarBind**");
        List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.sysUpTime.getOid().append(0));
        target.setTimeoutSeconds(20);
        target.setRetries(1);
        target.setOids(oids);
        try {
            List<SnmpVarBind> varArray = target.getVarBinds();
            for (int i = 0; i < varArray.size(); i++) {
                SnmpVar var = varArray.get(i).getVariable();
                LOGGER.info("VarBind: " + varArray.get(i) + " VarBind.get: " + varArray.get(i).getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
            }
        } catch (SnmpException ex) {
            LOGGER.info("", ex);
        }
    }

    private static void testGetVarBinds(SnmpTarget target){
        LOGGER.info("**testGetVarBind**");
        // Three scalar instances are fetched in one request. Timeout and retries are not touched,
        // so whatever the target already holds applies.
        List<Oid> oids = Arrays.asList(SnmpValues.sysName.getOid().append(0), SnmpValues.CHASSIS_ID.getOid().append(0), SnmpValues.sysUpTime.getOid().append(0));
        target.setOids(oids);
        try {
            List<SnmpVarBind> varArray = target.getVarBinds();
            for (int i = 0; i < varArray.size(); i++) {
                SnmpVar var = varArray.get(i).getVariable();
                LOGGER.info("VarBind: " + varArray.get(i) + " VarBind.get: " + varArray.get(i).getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
            }
        } catch (SnmpException ex) {
            LOGGER.info("", ex);
        }
    }

    private static void testGetBulkNonRepeaters(SnmpTarget target){
        LOGGER.info("**testGetBulk**");
        List<Oid> oids = Arrays.asList(
            SnmpValues.sysUpTime.getOid(),
            CiscoProcessMib.cpmCPUTotal1minRev.getOid(),
            CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(),
            CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(),
            CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid(),
            CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid(),
            CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid()
        );
        target.setOids(oids);
        // Non-repeaters is 7 and exactly 7 oids are listed, so with max-repetitions 0 every oid is
        // treated as a non-repeater. The response carries at most one successor per oid, at most 7
        // varbinds in all.
        target.setNonRepeaters(7);
        target.setMaxRepetitions(0);
        try {
            List<SnmpVarBind> varArray = target.getBulkVarBinds();
            for (SnmpVarBind varBind : varArray) {
                SnmpVar var = varBind.getVariable();
                LOGGER.info("VarBind: " + varBind + " VarBind.get: " + varBind.getVariableString() + " " + var + " " + (var instanceof SnmpVarString) + " " + (var instanceof SnmpVarLong));
            }
        } catch (SnmpException ex) {
            LOGGER.info("", ex);
        }
    }

    private static void testGetBulk(SnmpTarget target){
        LOGGER.info("**testGetBulk" + target.getDestinationAddress().getDisplayName() + " **");
        // Wrapped in an ArrayList so the target receives a modifiable list.
        List<Oid> oids = new ArrayList<> (Arrays.asList(new Oid(".1.3.6.1.2.1.4.20.1.3"), new Oid(".1.3.6.1.4.1.9.9.387.1.7.8.1.3"), new Oid(".1.3.6.1.4.1.9.9.244.1.2.1.1.2")));
        // All three oids repeat, each returning up to 50 successors per bulk request.
        target.setNonRepeaters(0);
        target.setOids(oids);
        target.setMaxRepetitions(50);
        try {
            int i = 1;

            for (SnmpVarBind varBind : target.getBulkVarBinds()) {
                SnmpVar var = varBind.getVariable();

                i++;
            }
        } catch (SnmpException ex) {
            // On failure the target's connection address is used as the log message, so the log
            // shows which agent failed.
            LOGGER.info(target.getConnectionInfo().getAddress(), ex);
        }
    }

    private static void testGetColumn(SnmpTarget target) {
        // Walks a single column with a 10-second timeout and 50 repetitions per bulk step.
        target.setOid(CiscoNbarProtocolDiscoveryMib.cnpdSupportedProtocolsName.getOid());
        target.setTimeoutSeconds(10);
        target.setNonRepeaters(0);
        target.setMaxRepetitions(50);
        try {
            int i = 1;
            for (SnmpVarBind varBind : target.getColumn()) {
                SnmpVar var = varBind.getVariable();

                i++;
            }
        } catch (SnmpException ex) {
            LOGGER.info("", ex);
        }
    }

    private static void testGetTable(SnmpTarget target){
        // Fourteen column oids are requested together. getTable returns snmp4j TableEvents, one
        // per row or per error.
        List<Oid> oids = new ArrayList<>(Arrays.asList(new Oid(".1.3.6.1.2.1.2.2.1.4"), new Oid(".1.3.6.1.2.1.2.2.1.6"),
            new Oid(".1.3.6.1.2.1.4.20"), SnmpValues.ifInOctets.getOid(), SnmpValues.ifOutOctets.getOid(),
            SnmpValues.ifOperStatus.getOid(), SnmpValues.ifAdminStatus.getOid(),
            SnmpValues.ifInDiscards.getOid(), SnmpValues.ifOutDiscards.getOid(),
            new Oid(".1.3.6.1.2.1.2.2.1.12"),
            SnmpValues.ifInUcastPkts.getOid(), SnmpValues.ifOutUcastPkts.getOid(),
            SnmpValues.ifInNUcastPkts.getOid(), SnmpValues.ifOutNUcastPkts.getOid()));
        target.setOids(oids);
        try {
            List<TableEvent> events = target.getTable();
            for (TableEvent row : events) {
                VariableBinding[] varBinds = row.getColumns();
                // varBinds[0] is logged before the error check, so it is printed for error rows
                // too, or "null" when the row has no column array.
                LOGGER.info(row.getIndex() + " " + (varBinds != null ? varBinds[0] : null) + " " + row.getErrorMessage() + " " + row.isError() + " " + row.getException());
                StringBuilder buf = new StringBuilder();
                // isError is checked on every iteration, so an error row adds no cells. Null cells
                // are printed as "null" to keep column positions visible.
                for (int i = 0; !row.isError() && i < varBinds.length; i++) {
                    if (varBinds[i] == null)
                        buf.append("null ");
                    else
                        buf.append(varBinds[i].getVariable() + " ");
                }
                // For an error row this logs an empty line.
                LOGGER.info(buf.toString());
            }
        } catch (SnmpException ex) {
            LOGGER.info("", ex);
        }
    }
}
