/*
 * Builds the router's interface set from an SNMP walk of the ifIndex and ifDescr columns. Each row
 * becomes a plain interface, unless the device's config model has a switchport config under that
 * description. In that case a port-QoS or switch interface is created and its TX queue type is
 * fetched over CLI. Before the walk, the same SNMP task loads the entity alias mapping and, when
 * port QoS is on, the port QoS counters into maps that other code reads through the getters.
 * Lookups by ifIndex, name or VLAN scan the set in order.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.QueueTypeParser;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.device.vendor.CiscoSnmpOID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Interfaces extends RouterInstanceSet<BaseInterface<?, ?>> {
    private static final Logger LOGGER = LogManager.getLogger();

    private transient ConfigModelCache configModelCache;
    private transient SdfConfigManager configManager;
    private transient AlertsManager alertsManager;
    
    /**
     * Maps an ifIndex to the entity index read from the alias mapping table; stays empty when
     * router.useCsqMib() is false.
     */
    private final Map<Integer, Integer> ifIndexToEntityIndexMap;
    /**
     * Cache of TX queue types per interface index, filled only by retrieveTxQueueType.
     */
    private final Map<ObjectIndex, MibViewerValue<String>> ifIndexToTxQueueTypeMap;
    /**
     * Port QoS counters keyed by their full row OID; a later retrieval overwrites entries with the
     * same OID and keeps the others.
     */
    private final transient Map<Oid, Long> portQosStatsMap;

    public Interfaces(Router router,
            ConfigModelCache configModelCache,
            SdfConfigManager configManager,
            AlertsManager alertsManager) {
        // Each collaborator goes through checkNull before any field is assigned.
        ValidationUtils.checkNull(router);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        this.router = router;
        this.configModelCache = configModelCache;
        this.configManager = configManager;
        this.alertsManager = alertsManager;
        ifIndexToEntityIndexMap = new HashMap<>();
        ifIndexToTxQueueTypeMap = new HashMap<>();
        portQosStatsMap = new HashMap<>();
    }

    public long getNumInterfaces() {
        return size();
    }
    
    public void retrieveAllInterfaces() {
        // The walk runs inside an SnmpRetrieveTask handed to the router, which supplies the
        // SnmpTarget used for every request below.
        router.submitSnmpTask(new SnmpRetrieveTask<Interfaces>(this) {
            @Override
            public void run(SnmpTarget t) {
                // Both auxiliary tables are loaded on the same target before any interface is
                // created below.
                retrieveEntityAliasMappingTable(t);
                
                if (router.usePortQoS()) {
                    retrievePortQosStats(t);
                }

                ConfigModel configModel = null;
                Map<String, SwitchportConfig> switchportConfigs = new HashMap<>();
                // If the config model cannot be loaded, the error is logged and switchportConfigs
                // stays empty, so every row becomes a StandardInterface.
                try {
                    configModel = configModelCache.getValue(router.getDeviceSerial());
                    switchportConfigs = configModel.getAllSwitchportConfigs();
                } catch (AsyncCacheLoadException e) {
                    LOGGER.error("", e);
                }

                List<Oid> baseOids = Arrays.asList(SnmpValues.ifIndex.getOid(), SnmpValues.ifDescr.getOid());
                t.setOids(baseOids);
                // Each GETBULK asks for up to 50 repetitions of both columns, with no
                // non-repeaters.
                t.setMaxRepetitions(50);
                t.setNonRepeaters(0);

                // Holds the ifIndex value of the last processed row; each new request starts after
                // it.
                int lastGoodRowIndex = 0;
                for (;;) {
                    SnmpVarBind[][] snmpResults = null;
                    try {
                        // The bulk response interleaves both columns; split it into one list per column
                        List<SnmpVarBind> ifIndexTable = new ArrayList<>();
                        List<SnmpVarBind> ifDescTable = new ArrayList<>();
                        List<SnmpVarBind> varBinds = t.getBulkVarBinds();
                        // Even positions go to the ifIndex list and odd positions to the ifDescr
                        // list, e.g. [ifIndex.1, ifDescr.1, ifIndex.2, ifDescr.2] gives
                        // [ifIndex.1, ifIndex.2] and [ifDescr.1, ifDescr.2].
                        for (int i = 0; i < varBinds.size(); i++) {
                            if (i%2 == 0) {
                                ifIndexTable.add(varBinds.get(i));
                            } else {
                                ifDescTable.add(varBinds.get(i));
                            }
                        }
                        
                        snmpResults = new SnmpVarBind[2][];
                        snmpResults[0] = ifIndexTable.toArray(new SnmpVarBind[ifIndexTable.size()]);
                        snmpResults[1] = ifDescTable.toArray(new SnmpVarBind[ifDescTable.size()]);
                    } catch (SnmpException ex) {
                        LOGGER.error("", ex);
                        snmpResults = null;
                    }

                    // Stop if no results
                    if ((snmpResults == null) || (snmpResults.length < baseOids.size())
                            || (snmpResults[0].length == 0) || (snmpResults[1].length == 0)
                            || (snmpResults[0][0] == null) || (snmpResults[1][0] == null)) {
                        // A failed request, a missing column or an empty or null first row ends
                        // the walk.
                        break;
                    }
                    
                    // start CliLogger
                    CompoundCliLogger compoundLogger = 
                            CliLoggerUtils.createDefaultCompoundCliLogger();

                    // One compound logger collects the CLI exchanges of every TX queue lookup in
                    // this batch. The finally block reports it once per batch, even when the loop
                    // returns early.
                    try {
                        // Process the results
                        for (int rowIndex = 0; (rowIndex < snmpResults[0].length) && (snmpResults[1].length > rowIndex)
                                && (snmpResults[0][rowIndex] != null) && (snmpResults[1][rowIndex] != null); rowIndex++) {
                            // Rows are read pairwise until the shorter column ends or either
                            // column has a null entry.
                            SnmpVarBind ifIndexBind = snmpResults[0][rowIndex];
                            SnmpVarBind ifNameBind = snmpResults[1][rowIndex];

                            // Stop if the returned OID does not start with the one we used
                            if ((!ifIndexBind.getOid().startsWith(baseOids.get(0))) || (!ifNameBind.getOid().startsWith(baseOids.get(1)))) {
                                // Returning ends the whole task, not just this batch; it is how
                                // the walk finishes once the agent moves past the requested
                                // columns, and the finally block still runs.
                                return;
                            }

                            // The ifIndex column's value is the index itself, so it serves both as
                            // the ObjectIndex and as the resume point.
                            String ifIndex = ifIndexBind.getVariableString();
                            String ifName = ifNameBind.getVariableString();

                            // Save the last row index that we got so we can use it as a base for the next OID
                            lastGoodRowIndex = Integer.parseInt(ifIndex);

                            // Add the interface to the router
                            try {
                                // Switchport configs are keyed by interface name and looked up
                                // with the ifDescr value. An IllegalArgumentException thrown while
                                // building or adding this row's interface skips only that row.
                                SwitchportConfig switchportConfig = switchportConfigs.get(ifName);
                                if (switchportConfig == null) {
                                    StandardInterface inter = new StandardInterface(router, new ObjectIndex(ifIndex));
                                    inter.addObjectToRouter();
                                } else {
                                    BaseSwitchInterface<?> switchInterface = null;
                                    
                                    ObjectIndex objectIndex = new ObjectIndex(ifIndex);
                                    // With port QoS on, the interface also gets this Interfaces
                                    // set, which holds the port QoS counters loaded at the start
                                    // of the task.
                                    if (router.usePortQoS()) {
                                        switchInterface = new PortQoSInterface(router, objectIndex, switchportConfig, Interfaces.this);
                                    }
                                    else {
                                        switchInterface = new SwitchInterface(router, objectIndex, switchportConfig);
                                    }
                                    
                                    // A failed queue type lookup is logged, and the switch
                                    // interface is still added to the router.
                                    try {
                                        retrieveTxQueueType(objectIndex, ifName, compoundLogger);
                                    } catch (Exception ex) {
                                        LOGGER.error("Unable to retrieve TX queue type", ex);
                                    }
                                    
                                    switchInterface.addObjectToRouter();
                                }
                            } catch (IllegalArgumentException e) {
                                // Do nothing
                            }
                        }
                    }
                    finally {
                        // The device id used for alerting is derived from the serial, the config
                        // manager and the CLI connection info, and the same connection info
                        // supplies the address and user names.
                        DeviceSerial deviceSerial = getRouter().getDeviceSerial();
                        CliConnectionInfo connectionInfo = router.getCliMessenger().getConnectionInfo();
                        DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, 
                                configManager, 
                                connectionInfo);
                        
                        CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get TX Queue Type", compoundLogger, 
                                deviceId,
                                connectionInfo.getAddress(),
                                connectionInfo.getUsername(),
                                connectionInfo.getLaUsername(),
                                alertsManager);
                    }

                    // Prepare new request 
                    List<Oid> requestOids = new ArrayList<>(baseOids.size());
                    // Appending the last index makes GETBULK continue after that row, e.g. a batch
                    // ending at ifIndex 12 makes the next request start from ifIndex.12 and
                    // ifDescr.12.
                    for (Oid oid : baseOids) {
                        requestOids.add(oid.append(lastGoodRowIndex));
                    }
                    t.setOids(requestOids);
                }
            }

        });

    }

    private void retrieveEntityAliasMappingTable(SnmpTarget t) {
        if (!router.useCsqMib()) {
            return;
        }
        
        // Walks the single alias mapping column with up to 50 repetitions per request.
        List<Oid> baseOids = Arrays.asList(CiscoSnmpOID.entAliasMappingIdentifier.getOid());
        t.setOids(baseOids);
        t.setMaxRepetitions(50);
        t.setNonRepeaters(0);
        int lastGoodRowIndex = 0;

        try {
            List<SnmpVarBind> snmpResults = t.getColumn();
            
            for (SnmpVarBind mappingVarBind : snmpResults) {
                // The entity index comes from the row OID via getLast(1), and the row's value is
                // itself an OID string.
                int entityIndex = mappingVarBind.getOid().getLast(1);
                String ifIndexOidString = mappingVarBind.getVariableString();
                
                try {
                    Oid ifIndexOid = Oid.parse(ifIndexOidString);
                    // Only values under the ifIndex OID are kept. For example, row entity 1001
                    // with a value ending in ifIndex.5 stores 5 -> 1001. Unparseable values are
                    // logged and skipped.
                    if (ifIndexOid.startsWith(CiscoSnmpOID.ifIndex.getOid())) {
                        int index = ifIndexOid.last();
                        
                        ifIndexToEntityIndexMap.put(index, entityIndex);
                    }
                } catch (ParseException pe) {
                    LOGGER.error("", pe);
                }
            }
            
        } catch (SnmpException ex) {
            LOGGER.error("", ex);
        }
    }

    public SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>> getRefreshVlanInterfacesTask(int vlanNumber)  {
        return new SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>>(new HashMap<>()) {
            @Override
            public void run(SnmpTarget t) throws Exception {
                // The user object is the HashMap created for this task, so each call of
                // getRefreshVlanInterfacesTask collects into its own map.
                Map<InstanceIdentifier, InterfaceSummaryStats> statsMap = getUserObject();
                
                // Port QoS counters are refreshed on this target before any interface's summary
                // stats task runs.
                retrievePortQosStats(t);
                
                for (BaseInterface<?, ?> inter : Interfaces.this) {
                    if (inter.getVlanMembership().contains(vlanNumber)) {
                        // Casts the interface's stats to InterfaceStats, then runs its summary
                        // refresh on the same target and records it under the interface's instance
                        // identifier.
                        InterfaceSummaryStats summaryStats = ((InterfaceStats)inter.getStats()).getSummaryStats();
                        summaryStats.getRefreshStatsTask().run(t);
                        statsMap.put(inter.getInstanceIdentifier(), summaryStats);                            
                    }
                }
            }
        };
    }

    public void retrievePortQosStats(SnmpTarget t) {
        Oid baseOid = SnmpValues.cportQosStatsEntry.getOid();
        // Walks the whole cportQosStatsEntry subtree, up to 50 repetitions per request.
        t.setOid(baseOid);
        t.setMaxRepetitions(50);
        
        try {
            List<SnmpVarBind> snmpResults = t.getColumn();
            
            for (SnmpVarBind varBind : snmpResults) {
                // Each value is parsed as a decimal long and stored under the varbind's full OID.
                Long value = Long.parseLong(varBind.getVariableString());
                portQosStatsMap.put(varBind.getOid(), value);
            }
        } catch (SnmpException ex) {
            LOGGER.error("", ex);
        }
    }

    public Map<Oid, Long> getPortQosStatsMap() {
        // Returns the live map, so later retrievals are visible through it.
        return portQosStatsMap;
    }

    /**
     * Collects, in set order, every interface whose VLAN membership contains the number; an empty
     * list means no match.
     */
    public List<BaseInterface<?, ?>> getVlanInterfaces(int vlanNumber) {
        List<BaseInterface<?, ?>> interfaces = new ArrayList<>();
        for (BaseInterface<?, ?> inter : this) {
            if (inter.getVlanMembership().contains(vlanNumber)) {
                interfaces.add(inter);
            }
        }
        return interfaces;
    }

    public MibViewerValue<String> retrieveTxQueueType(ObjectIndex ifIndex, String interfaceName, CliLogger cliLogger)
            throws Exception {
        // A cached value is returned without contacting the device.
        MibViewerValue<String> txQueueType = ifIndexToTxQueueTypeMap.get(ifIndex);
        if (txQueueType == null) {
            CliMessenger messenger = router.getCliMessenger();
            // Without a CLI messenger nothing is cached and null is returned, so a later call
            // tries again; an exception from the parser likewise leaves the cache untouched.
            if (messenger != null) {
                txQueueType = new MibViewerValue<>(QueueTypeParser.retrieveTxQueueType(messenger, interfaceName, cliLogger));
                ifIndexToTxQueueTypeMap.put(ifIndex, txQueueType);
            }
        }
        return txQueueType;
    }

    public MibViewerValue<String> getTxQueueType(ObjectIndex ifIndex) {
        return ifIndexToTxQueueTypeMap.get(ifIndex);
    }

    /**
     * Returns null when the alias table had no entry for this ifIndex.
     */
    public Integer getEntityIndex(int ifIndex) {
        return ifIndexToEntityIndexMap.get(ifIndex);
    }

    public BaseInterface<?, ?> getInterface(String ifIndex) {
        // Linear scan comparing each interface's ifIndex with an ObjectIndex built from the
        // string; returns the first match or null.
        for (int i = 0; i < size(); i++) {
            BaseInterface<?, ?> inter = get(i);
            if (inter.getIfIndex().equals(new ObjectIndex(ifIndex))) {
                return inter;
            }
        }
        return null;
    }

    public BaseInterface<?, ?> getInterfaceByName(String name) {
        for (int i = 0; i < size(); i++) {
            BaseInterface<?, ?> inter = get(i);
            // Exact, case-sensitive name comparison; returns the first match or null.
            if (inter.getName().equals(name)) {
                return inter;
            }
        }
        return null;
    }
}
