/*
 * Builds an in-memory image of a router's class-based QoS setup by reading SNMP tables and linking
 * the rows into a parent/child hierarchy of policy maps, class maps, match statements and actions.
 * Every SNMP read is wrapped in a task and handed to one executor. activate() submits the router
 * information read and waits, then submits the DSCP-to-CoS read and the object reads, and waits
 * again, raising an exception if the executor caught any. Object construction relies on three
 * lookup lists (config index, parent index, object type) filled by tasks submitted just before the
 * construction task. Each construct method resolves its parent through those lists and recurses to
 * build a missing parent first. The collections created by allocateResources() are shared with the
 * model classes through the getters and must exist before any retrieval runs.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMap;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstances;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMaps;
import com.melritix.lanet.cbqosviewer.routerimage.inter.Interfaces;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatement;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatementInstance;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatementInstances;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatements;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceAction;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActionInstances;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActions;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMap;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMapInstance;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMapInstances;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMaps;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingAction;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionInstances;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActions;
import com.melritix.lanet.cbqosviewer.routerimage.redaction.REDAction;
import com.melritix.lanet.cbqosviewer.routerimage.redaction.REDActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.redaction.REDActionInstances;
import com.melritix.lanet.cbqosviewer.routerimage.redaction.REDActions;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetAction;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetActionInstances;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetActions;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSAction;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActionInstances;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.RouterObjectType;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.device.vendor.CiscoSnmpOID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serializable, but the SNMP target, executor, managers, cache, messenger and lookup lists are
 * transient. A deserialized copy therefore keeps the built collections and router values but has
 * those fields unset (null). Anything that submits tasks or searches the lookup lists needs a
 * live, constructed instance.
 */
public class Router implements Serializable
{

    // ///////////////////////////////////////////////////////////////////////////
    // DATA
    // ///////////////////////////////////////////////////////////////////////////

    private static final transient Logger LOGGER = LogManager.getLogger();

    // DATABASE MODEL
    /**
     * Represents list of router interfaces.
     */
    protected Interfaces interfaces;
    /**
     * Represents list of policy maps configured on this router.
     */
    protected PolicyMaps policyMaps;
    /**
     * Represents list of resolved policy map instances for this router.
     */
    protected PolicyMapInstances policyMapInstances;
    /**
     * Represents list of class maps configured on this router.
     */
    protected ClassMaps classMaps;
    /**
     * Represents list of resolved class map instances for this router.
     */
    protected ClassMapInstances classMapInstances;
    /**
     * Represents list of match statements configured on this router.
     */
    protected MatchStatements matchStatements;
    /**
     * Represents list of resolved match statements instances for this router.
     */
    protected MatchStatementInstances matchStatementInstances;
    /**
     * Represents list of queuing actions configured on this router.
     */
    protected QueueingActions queueingActions;
    /**
     * Represents list of resolved queuing action instances for this router.
     */
    protected QueueingActionInstances queueingActionInstances;
    /**
     * Represents list of set actions configured on this router.
     */
    protected SetActions setActions;
    /**
     * Represents list of resolved set action instances for this router.
     */
    protected SetActionInstances setActionInstances;
    /**
     * Represents list of traffic shaping actions configured on this router.
     */
    protected TSActions tsActions;
    /**
     * Represents list of resolved traffic shaping action instances for this
     * router.
     */
    protected TSActionInstances tsActionInstances;
    /**
     * Represents list of police actions configured on this router.
     */
    protected PoliceActions policeActions;
    /**
     * Represents list of resolved police action instances for this router.
     */
    protected PoliceActionInstances policeActionInstances;
    /**
     * Represents list of random early detection actions configured on this
     * router.
     */
    protected REDActions redActions;
    /**
     * Represents list of resolved random early detection actions instances for
     * this router.
     */
    protected REDActionInstances redActionInstances;

    /**
     * Key of the device this image belongs to; it is not transient, so it is kept through
     * serialization together with the model.
     */
    protected final DeviceSerial deviceSerial;
    /**
     * SNMP session obtained from the SnmpManager in the constructor and changed there to one retry
     * and a ten-second timeout. The executor below is built around this same target.
     */
    protected final transient SnmpTarget snmpConn;
    /**
     * Runs every SnmpRetrieveTask this router or its collections submit. activate() and
     * waitForAllTasks() block on it, and activate() reads the exceptions it records from tasks.
     */
    protected final transient SnmpRetrievalSerialExecutor snmpRequestExecutor;

    /**
     * Passed on only to Interfaces in allocateResources(); transient, so a deserialized copy does
     * not have it.
     */
    protected final transient SdfConfigManager configManager;

    /**
     * Like the config manager, handed only to Interfaces when the collections are allocated.
     */
    protected final transient AlertsManager alertsManager;
    /**
     * Handed only to Interfaces; required non-null by the constructor even though nothing else in
     * this class reads it.
     */
    protected final transient ConfigModelCache configModelCache;
    /**
     * Kept for other code through getCliMessenger(); nothing in this class sends messages with it.
     */
    protected final transient CliMessenger cliMessenger;

    /**
     * DSCP value mapped to CoS value. Only the task in retrieveDscpToCosTable fills it, and only
     * when the CSQ MIB was detected; otherwise it stays empty. It is created once in the
     * constructor and never replaced, so refreshRouterObjects() leaves its contents as they were.
     */
    private final HashMap<Integer, Integer> dscpToCosMap;

    // ROUTER INFORMATION
    /**
     * Instance containing more info about the device.
     */
    protected DeviceInfo deviceInfo;

    /**
     * <tt>true</tt> if this router is QoS enabled on its interfaces, <tt>false</tt> otherwise.
     */
    protected boolean usePortQoS;

    /**
     * <tt>true</tt> if this router support the CISCO-SATCK-QOS-MIB extension, <tt>false</tt> otherwise.
     */
    protected boolean useCsqMib;

    /**
     * System description value retrieved from router.
     */
    private MibViewerValue<String> sysDescr;

    /**
     * Container for router values used by statistics.
     */
    private RouterStats stats;

    /**
     * Rows of the config index column as (full returned OID, value string) pairs. The list is
     * recreated empty in recursiveSNMPHelper before the task that fills it is submitted.
     * getConfigIndex searches it linearly, costing one pass per lookup.
     */
    private transient ArrayList<ImmutablePair<Oid, String>> configIndexList;
    /**
     * Rows of the parent object index column as (full OID, value string) pairs. It has the same
     * life cycle as the config index list and is searched linearly by getParentIndex.
     */
    private transient ArrayList<ImmutablePair<Oid, String>> parentObjectList;
    /**
     * Rows of the object type column. The value is converted to RouterObjectType as it is stored,
     * so getObjectType returns the enum directly, or null when no row has the requested OID.
     */
    private transient ArrayList<ImmutablePair<Oid, RouterObjectType>> objectTypeList;

    // ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a router object.
     *
     * @param deviceSerial
     * @param cliMessenger
     * @param configManager
     * @param alertsManager
     * @param snmpConnectionInfo
     *            Instance used to establish SNMP connection.
     * @param configModelCache
     * @param snmpManager
     *            Instance used to retrieve existing or create a new SNMP
     *            connection.
     */
    public Router(final DeviceSerial deviceSerial,
            final CliMessenger cliMessenger,
            final SdfConfigManager configManager,
            final AlertsManager alertsManager, final SnmpConnectionInfo snmpConnectionInfo,
            final ConfigModelCache configModelCache,
            final SnmpManager snmpManager)
    {
        // Every collaborator is required. Each null argument is rejected with an
        // IllegalArgumentException naming it, before any field is assigned or any SNMP target is
        // requested.
        super();

        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        if (cliMessenger == null) {
            throw new IllegalArgumentException("cliMessenger is null");
        }

        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }

        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }

        if (snmpConnectionInfo == null) {
            throw new IllegalArgumentException("snmpConnectionInfo is null");
        }

        if (configModelCache == null) {
            throw new IllegalArgumentException("configModelCache is null");
        }

        if (snmpManager == null) {
            throw new IllegalArgumentException("snmpManager is null");
        }

        this.deviceSerial = deviceSerial;
        this.configModelCache = configModelCache;

        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.cliMessenger = cliMessenger;

        // The target comes from the shared SnmpManager rather than being created here. The retry
        // and timeout setters that follow act on whatever object the manager returned for this
        // connection info.
        this.snmpConn = snmpManager.getSnmpTarget(snmpConnectionInfo);
        this.snmpConn.setRetries(1);
        this.snmpConn.setTimeoutSeconds(10);

        // The executor's thread name carries the formatted device address, so each router's SNMP
        // thread can be told apart by name.
        this.snmpRequestExecutor = new SnmpRetrievalSerialExecutor(snmpConnectionInfo.getAddress().format() + " CBQoS SNMP Thread", snmpConn);
        // Starts empty; it is filled later only by the DSCP task, and only when useCsqMib is true.
        this.dscpToCosMap = new HashMap<>();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // METHODS
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Allocate resources, retrieving router information for "dashboard" and
     * building structure for the hierarchy.
     */
    public void activate() throws Exception
    {
        // allocateResources() must run first, because every retrieve and construct step works on
        // the collections it creates. A second activate() also replaces any earlier collections
        // with empty ones.
        allocateResources();

        // The router information task sets useCsqMib, and retrieveDscpToCosTable reads that flag
        // right away on the calling thread. The queue is therefore drained before that check.
        retrieveRouterInformation();

        this.snmpRequestExecutor.waitUntilEmpty();

        // Only the first recorded exception is used to build the one thrown here, and activation
        // stops before the object reads are submitted.
        if (this.snmpRequestExecutor.isCaughtException()) {
            throw new Exception(this.snmpRequestExecutor.getCaughtExceptions().get(0));
        }

        // Runs after the drain above, so it sees the detected useCsqMib. When the flag is false it
        // submits nothing and the map stays empty.
        retrieveDscpToCosTable();

        retrieveRouterObjects();

        // This second drain makes activate() return only after the executor reports its queue
        // empty. At that point the object rows submitted above have been read and linked.
        this.snmpRequestExecutor.waitUntilEmpty();

        // The executor's exception record is checked again, so a failure in any object read or in
        // the construction task ends activate() with an exception.
        if (this.snmpRequestExecutor.isCaughtException()) {
            throw new Exception(this.snmpRequestExecutor.getCaughtExceptions().get(0));
        }
    }

    /**
     * Allocate resources and create new instances for the objects.
     */
    public void allocateResources()
    {
        // Each collection is constructed with this router as its back reference; only Interfaces
        // also gets the config cache, config manager and alerts manager. Calling this again
        // discards all seventeen previous objects. References obtained earlier from the getters
        // then point at the old model.
        this.interfaces = new Interfaces(this, this.configModelCache, this.configManager, this.alertsManager);
        this.policyMaps = new PolicyMaps(this);
        this.policyMapInstances = new PolicyMapInstances(this);
        this.classMaps = new ClassMaps(this);
        this.classMapInstances = new ClassMapInstances(this);
        this.matchStatements = new MatchStatements(this);
        this.matchStatementInstances = new MatchStatementInstances(this);
        this.queueingActions = new QueueingActions(this);
        this.queueingActionInstances = new QueueingActionInstances(this);
        this.setActions = new SetActions(this);
        this.setActionInstances = new SetActionInstances(this);
        this.tsActions = new TSActions(this);
        this.tsActionInstances = new TSActionInstances(this);
        this.policeActions = new PoliceActions(this);
        this.policeActionInstances = new PoliceActionInstances(this);
        this.redActions = new REDActions(this);
        this.redActionInstances = new REDActionInstances(this);
    }

    /**
     * Retrieve information needed on dashboard and from general router
     * information part.
     */
    private void retrieveRouterInformation()
    {
        // Three scalar reads, each on instance .0: system description, port QoS index type and the
        // CSQ DSCP rewrite flag. The response processor reads the results by position, so the
        // order of this list must match indexes 0, 1 and 2 there.
        List<Oid> requestList =
                Arrays.asList(
                        SnmpValues.sysDescr.getOid().append(0),
                        SnmpValues.cportQosIndexTypeNew.getOid().append(0),
                        CiscoSnmpOID.csqDscpRewriteEnable.getOid().append(0));

        submitSnmpTask(new SnmpRetrieveListTask<>(this, requestList,
                new SnmpResponseProcessor()
                {
                    @Override
                    public void processResponse(List<SnmpVarBind> result)
                    {
                        // A null result list means no answer. Stats are still created, with CSQ
                        // support off, so getStats() is non-null after activation. sysDescr,
                        // usePortQoS and useCsqMib keep their current values, which are null and
                        // false on a first activation.
                        if (result == null) {
                            Router.this.stats = new RouterStats(false);
                            return;
                        }

                        Router.this.sysDescr = MibViewerValue.parseString(result.get(0));
                        // A feature counts as present only when the varbind has a variable whose
                        // string form is not the literal NULL. For example, a router answering
                        // NULL for the DSCP rewrite object gets useCsqMib false, and RouterStats
                        // is built with false.
                        Router.this.usePortQoS = result.get(1).getVariable() != null && !"NULL".equals(result.get(1).getVariableString());
                        Router.this.useCsqMib = result.get(2).getVariable() != null && !"NULL".equals(result.get(2).getVariableString());
                        Router.this.stats = new RouterStats(Router.this.useCsqMib);
                    }
                }));
    }

    /**
     * Retrieve router data needed to create database structures.
     */
    protected void retrieveRouterObjects()
    {
        // Interface retrieval is requested before the QoS object hierarchy, through the same
        // router and its executor.
        interfaces.retrieveAllInterfaces();

        recursiveSNMPHelper();
    }

    /**
     * Run multiples snmpretrieve commands recursively to get required
     * information for the objects.
     *
     */
    private void recursiveSNMPHelper()
    {

        // These are requested before the construction task below. Each construct method attaches
        // its new instance to the configuration object with the same config index, and only logs a
        // warning when no such object is found.
        policyMaps.retrieveAllPolicyMaps();
        classMaps.retrieveAllClassMaps();
        matchStatements.retrieveAllMatchStatements();
        queueingActions.retrieveAllQueueingActions();
        setActions.retrieveAllSetActions();
        tsActions.retrieveAllTSActions();
        policeActions.retrieveAllPoliceActions();
        redActions.retrieveAllREDActions();

        // initialize lists for looking up parent information
        configIndexList = new ArrayList<ImmutablePair<Oid, String>>();
        // The three lookup lists, including the config index list assigned just above, are
        // replaced on each call. Rows from an earlier refresh are therefore never searched again.
        parentObjectList = new ArrayList<ImmutablePair<Oid, String>>();
        objectTypeList = new ArrayList<ImmutablePair<Oid, RouterObjectType>>();

        // These three tasks fill the lookup lists, and the construction task submitted next reads
        // all three. It therefore depends on the executor running tasks in submission order.
        retrieveConfigIndexList();
        retrieveParentObjectList();
        retrieveObjectTypeList();

        // Walks the object type column and builds an instance for each row whose type is one of
        // the eight handled types and whose instance is not found yet.
        submitSnmpTask(new SnmpRetrieveTask<Router>(this)
        {
            @Override
            public void run(final SnmpTarget target) throws Exception
            {
                Oid myOid;

                // CBQoSObjectTypes
                myOid = CiscoClassBasedQosMib.cbQosObjectsType.getOid();
                target.setOid(myOid);
                // Bulk retrieval settings: up to 50 repetitions per request and no non-repeating
                // varbinds. Every column walk in this class uses the same values.
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                try {
                    List<SnmpVarBind> snmpResults = target.getColumn();

                    // Construct every object instance not built yet, by its type
                    for (SnmpVarBind varBind : snmpResults) {

                        Oid returnedOid = varBind.getOid();

                        // Key in the two-arc form the collections and lookups use: the formatted
                        // last two arcs of the returned OID with the first character dropped. When
                        // the formatted suffix is .3.9 the key is 3.9, and the lookup helpers
                        // rebuild .3.9 by putting a dot in front.
                        String objectIndexString = returnedOid.takeLastN(2).format().substring(1);

                        String objectType = varBind.getVariableString();

                        // The policy index is taken from the returned OID. It is later joined with
                        // a parent's object index to form the parent's two-arc key.
                        int policyIndex = returnedOid.getLast(1);
                        String policyIndexString = String.valueOf(policyIndex);

                        // Both lookups return null when no stored row has this object's OID, and
                        // the results are wrapped in ConfigIndex and ObjectIndex as they are.
                        String configIndex = getConfigIndex(policyIndexString, objectIndexString);

                        // used to get the parent
                        String parentIndex = getParentIndex(policyIndexString, objectIndexString);

                        // Type strings are compared with each RouterObjectType's value(), and rows
                        // of any other type are skipped. The existence check stops a second
                        // instance from being built for a row already handled. An example is a
                        // class map already created as the parent of an earlier match statement
                        // row.
                        if (objectType.equals(RouterObjectType.CLASSMAP.value())) {
                            ClassMapInstance cmi = getClassMapInstances().get(new ObjectIndex(objectIndexString));
                            if (cmi == null) {
                                constructClassMap(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.POLICYMAP.value())) {
                            // Policy map instances are looked up through PolicyMaps here, not
                            // through the PolicyMapInstances collection that
                            // getIntanceByIdentifier uses.
                            PolicyMapInstance pmi = getPolicyMaps().getPolicyMapInstance(new ObjectIndex(objectIndexString));
                            if (pmi == null) {
                                constructPolicyMap(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.MATCHSTATEMENT.value())) {
                            // Match statement rows and the action rows below follow the same
                            // pattern: look up by key in their instance collection and construct
                            // only on a miss.
                            MatchStatementInstance msi = getMatchStatementInstances().get(new ObjectIndex(objectIndexString));
                            if (msi == null) {
                                constructMatchStatement(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.QUEUEINGACTION.value())) {
                            QueueingActionInstance qai = getQueueingActionInstances().get(new ObjectIndex(objectIndexString));
                            if (qai == null) {
                                constructQueueingAction(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.RANDOMDETECT.value())) {
                            REDActionInstance rai = getREDActionInstances().get(new ObjectIndex(objectIndexString));
                            if (rai == null) {
                                constructREDAction(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.TRAFFICSHAPING.value())) {
                            TSActionInstance tsai = getTSActionInstances().get(new ObjectIndex(objectIndexString));
                            if (tsai == null) {
                                constructTSAction(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.POLICEACTION.value())) {
                            PoliceActionInstance pai = getPoliceActionInstances().get(new ObjectIndex(objectIndexString));
                            if (pai == null) {
                                constructPoliceAction(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        } else if (objectType.equals(RouterObjectType.SETACTION.value())) {
                            SetActionInstance sai = getSetActionInstances().get(new ObjectIndex(objectIndexString));
                            if (sai == null) {
                                constructSetAction(new ObjectIndex(objectIndexString), new ConfigIndex(configIndex), new ObjectIndex(parentIndex), new ObjectIndex(policyIndexString));
                            }
                        }
                    }
                } catch (SnmpException se) {
                    // An SnmpException from the column walk is wrapped and rethrown, which ends
                    // this task. Instances built from rows already processed stay in their
                    // collections.
                    throw new Exception("Unable to retrieve config index list",
                            se);
                }
            }
        });
    }

    /**
     * Retrieves all config indexes used to get parent information.
     */
    private void retrieveConfigIndexList()
    {
        // Each row is stored with its full returned OID, so getConfigIndex can match it against
        // the column OID followed by a two-arc key.
        submitSnmpTask(new SnmpRetrieveTask<Router>(this)
        {
            @Override
            public void run(final SnmpTarget target) throws Exception
            {
                Oid myOid;

                myOid = CiscoClassBasedQosMib.cbQosConfigIndex.getOid();
                target.setOid(myOid);
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                List<SnmpVarBind> snmpResults = target.getColumn();
                for (SnmpVarBind varBind : snmpResults)
                {
                    // Values are kept as strings; the callers wrap them in ConfigIndex.
                    Router.this.configIndexList.add(new ImmutablePair<>(varBind.getOid(), varBind.getVariableString()));
                }
            }
        });
    }

    /**
     * Retrieves all parent Oids for the parentIndex
     */
    private void retrieveParentObjectList()
    {
        // Fills parentObjectList with every row of the parent index column, keyed by full OID, for
        // getParentIndex.
        submitSnmpTask(new SnmpRetrieveTask<Router>(this)
        {
            @Override
            public void run(final SnmpTarget target) throws Exception
            {
                Oid myOid;

                myOid = CiscoClassBasedQosMib.cbQosParentObjectsIndex.getOid();
                target.setOid(myOid);
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                try {
                    List<SnmpVarBind> snmpResults = target.getColumn();
                    for (SnmpVarBind varBind : snmpResults)
                    {
                        // The parent value is kept as a string. The value 0 later marks a policy
                        // map with no parent in constructPolicyMap.
                        Router.this.parentObjectList.add(new ImmutablePair<>(varBind.getOid(), varBind.getVariableString()));
                    }

                } catch (SnmpException se) {
                    throw new Exception("Unable to retrieve parent object list",
                            se);
                }
            }
        });
    }

    /**
     * Retrieves all object types for the objectIndex
     */
    private void retrieveObjectTypeList()
    {
        // Walks the same object type column as the construction task, but only to index types by
        // OID for the parent lookups in the construct methods.
        submitSnmpTask(new SnmpRetrieveTask<Router>(this)
        {
            @Override
            public void run(final SnmpTarget target) throws Exception
            {
                Oid myOid;

                myOid = CiscoClassBasedQosMib.cbQosObjectsType.getOid();
                target.setOid(myOid);
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                try {
                    List<SnmpVarBind> snmpResults = target.getColumn();
                    for (SnmpVarBind varBind : snmpResults)
                    {
                        // The string value is converted to the enum as it is inserted. For a row
                        // with an unrecognised value, getObjectType returns whatever
                        // getTypeByValue gave here.
                        Router.this.objectTypeList.add(new ImmutablePair<>(varBind.getOid(), RouterObjectType.getTypeByValue(varBind.getVariableString())));
                    }

                } catch (SnmpException se) {
                    throw new Exception("Unable to retrieve parent object list",
                            se);
                }
            }
        });
    }

    /**
     * Reads the DSCP-to-CoS mapping column into dscpToCosMap. It does nothing unless the router
     * information task detected the CSQ MIB, and activate() waits for that task first, so the flag
     * read here is current.
     */
    private void retrieveDscpToCosTable()
    {
        if (useCsqMib == false) {
            // TODO : get it from config file or show "No map available"
            return;
        }

        submitSnmpTask(new SnmpRetrieveTask<Router>(this)
        {
            @Override
            public void run(final SnmpTarget target)
            {
                // The walk starts at the DSCP mapping column and uses the same bulk settings as
                // the other column reads.
                target.setOid(CiscoSnmpOID.csqDscpMappingDscp.getOid());
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                List<SnmpVarBind> snmpResults;

                try {
                    snmpResults = target.getColumn();
                    for (SnmpVarBind queueVarBind : snmpResults)
                    {
                        // Each row maps the last arc of its OID to the integer in its value, and a
                        // repeated last arc overwrites the earlier entry. For example, a row whose
                        // OID ends in 10 with value 1 stores 10 -> 1.
                        int dscp = queueVarBind.getOid().last();
                        int cos = Integer.parseInt(queueVarBind.getVariableString());
                        Router.this.dscpToCosMap.put(dscp, cos);
                    }

                } catch (SnmpException ex) {
                    // Unlike the other tasks, an SNMP failure here is only logged and run returns
                    // normally. activate() therefore does not fail on it, and the map keeps only
                    // what it already held.
                    LOGGER.error("", ex);
                }
            }
        });
    }

    /**
     * Finds an object's config index by building the full OID of its row in the config index
     * column: the column OID with a dot and the two-arc key appended. It then scans
     * configIndexList for an equal OID. The first match wins, and null means no row; for example,
     * key 3.9 searches for the column OID followed by .3.9.
     */
    private String getConfigIndex(String policyIndex, String objectIndex)
    {
        Oid key = CiscoClassBasedQosMib.cbQosConfigIndex.getOid().append(new Oid("." + objectIndex));
        for (int i = 0; i < this.configIndexList.size(); i++)
        {
            if (this.configIndexList.get(i).getFirst().equals(key)) {
                return this.configIndexList.get(i).getSecond();
            }
        }

        return null;
    }

    /**
     * Same scan over parentObjectList. The string found is the parent's object index, which
     * callers join with the policy index; 0 marks a top-level policy map in constructPolicyMap.
     */
    private String getParentIndex(String policyIndex, String objectIndex)
    {
        Oid key = CiscoClassBasedQosMib.cbQosParentObjectsIndex.getOid().append(new Oid("." + objectIndex));
        for (int i = 0; i < this.parentObjectList.size(); i++)
        {
            if (this.parentObjectList.get(i).getFirst().equals(key)) {
                return this.parentObjectList.get(i).getSecond();
            }
        }

        return null;
    }

    /**
     * Same scan over objectTypeList, returning the stored enum. It is used only to decide which
     * kind of parent an object has.
     */
    private RouterObjectType getObjectType(String policyIndex, String objectIndex)
    {
        Oid key = CiscoClassBasedQosMib.cbQosObjectsType.getOid().append(new Oid("." + objectIndex));
        for (int i = 0; i < this.objectTypeList.size(); i++)
        {
            if (this.objectTypeList.get(i).getFirst().equals(key)) {
                return this.objectTypeList.get(i).getSecond();
            }
        }

        return null;
    }

    /**
     * Builds a policy map instance and attaches it to the PolicyMap with the same config index, or
     * only logs a warning when none exists. A parent index of 0 makes it top-level. Otherwise the
     * parent must be a class map, which is built first if absent. Any other parent type returns
     * null with nothing attached.
     */
    private PolicyMapInstance constructPolicyMap(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        PolicyMapInstance pmi = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        // if pmi has no parent, just add to policy map
        if (parentIndex.toString().equals("0")) {

            pmi = new PolicyMapInstance(this, configIndex, objectIndex);
            PolicyMap policyMap = this.policyMaps.getPolicyMap(configIndex);

            if (policyMap != null) {
                policyMap.addPolicyMapInstance(pmi);
            } else {
                LOGGER.warn("Unable to get PolicyMap with configIndex " + configIndex);
            }

        } else {
            // The parent's key joins this object's policy index and the parent index. For example,
            // policy 3 with parent 12 gives 3.12, the same two-arc form as the keys built in the
            // column walk.
            parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
            parent_policyIndex = policyIndex;

            // get parent object type and handle accordingly to
            // <CMI, PMI, MSI, QAI>
            parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());

            // The parent's own config and parent indexes are looked up now, so the parent can be
            // constructed if it does not exist yet.
            parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

            parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

            if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
                ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);
                // Mutual recursion: constructClassMap may itself build a policy map parent. Nested
                // policies therefore climb until they reach a top-level policy map or an instance
                // that already exists.
                if (parent_cmi == null) {
                    // if parent object is not in database construct it
                    parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
                }
                // Add to map and object
                pmi = new PolicyMapInstance(this, parent_cmi, configIndex, objectIndex);
                // The new instance is attached by its own config index, not the parent's, so it
                // joins the PolicyMap configured under that index.
                PolicyMap policyMap = this.policyMaps.getPolicyMap(configIndex);

                if (policyMap != null) {
                    policyMap.addPolicyMapInstance(pmi);
                } else {
                    LOGGER.warn("Unable to get PolicyMap with configIndex " + configIndex);
                }
            }
        }
        return pmi;
    }

    /**
     * A class map instance hangs under either a policy map instance or a match statement instance,
     * and a missing parent is constructed first. Any other parent type returns null, and nothing
     * is attached to a ClassMap.
     */
    private ClassMapInstance constructClassMap(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        ClassMapInstance cmi = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        // Fetched before the type check so that either branch can pass them on when it has to
        // build the parent.
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        // For a policy map parent, the lookup goes through PolicyMaps, the same source the column
        // walk checks for existing policy map instances.
        if (parent_objectType.equals(RouterObjectType.POLICYMAP)) {
            PolicyMapInstance parent_pmi = getPolicyMaps().getPolicyMapInstance(parent_objectIndex);
            if (parent_pmi == null) {
                // if parent object is not in database construct it
                parent_pmi = constructPolicyMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            cmi = new ClassMapInstance(this, parent_pmi, configIndex, objectIndex);

            ClassMap classMap = this.classMaps.getClassMap(configIndex);

            if (classMap != null) {
                classMap.addClassMapInstance(cmi);
            } else {
                LOGGER.warn("Unable to get ClassMap with configIndex " + configIndex);
            }

        } else if (parent_objectType.equals(RouterObjectType.MATCHSTATEMENT)) {
            // A match statement parent needs a class map parent of its own, so building it
            // continues the recursion through constructMatchStatement.
            MatchStatementInstance parent_msi = getMatchStatementInstances().get(parent_objectIndex);
            if (parent_msi == null) {
                // if parent object is not in database construct it
                parent_msi = constructMatchStatement(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            cmi = new ClassMapInstance(this, parent_msi, configIndex, objectIndex);

            ClassMap classMap = this.classMaps.getClassMap(configIndex);

            if (classMap != null) {
                classMap.addClassMapInstance(cmi);
            } else {
                LOGGER.warn("Unable to get ClassMap with configIndex " + configIndex);
            }
        }

        return cmi;
    }

    /**
     * Accepts only a class map parent, which is built first when missing, and returns null for any
     * other parent type. The result is attached to the MatchStatement with its own config index,
     * or a warning is logged.
     */
    private MatchStatementInstance constructMatchStatement(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)

    {
        MatchStatementInstance msi = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
            ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);

            if (parent_cmi == null) {
                // if parent object is not in database construct it
                parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            msi = new MatchStatementInstance(this, parent_cmi, configIndex, objectIndex);

            MatchStatement matchStatement = this.matchStatements.getMatchStatement(configIndex);
            if (matchStatement != null) {
                matchStatement.addMatchStatementInstance(msi);
            } else {
                LOGGER.warn("Unable to get MatchStatement with configIndex " + configIndex);
            }
        }
        return msi;
    }

    /**
     * The parent must be a class map instance, built if absent. The new instance is attached to
     * the QueueingAction with the same config index, or a warning is logged. Any other parent type
     * returns null.
     */
    private QueueingActionInstance constructQueueingAction(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        QueueingActionInstance qai = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
            ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);

            if (parent_cmi == null) {
                parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            qai = new QueueingActionInstance(this, parent_cmi, configIndex, objectIndex);
            QueueingAction queuingAction = this.queueingActions.getQueueingAction(configIndex);

            if (queuingAction != null) {
                queuingAction.addQueueingActionInstance(qai);
            } else {
                LOGGER.warn("Unable to get QueueingAction with configIndex " + configIndex);
            }
        }

        return qai;
    }

    /**
     * Same parent rule as the other actions: only a class map parent is accepted and built on
     * demand. The instance is attached to the REDAction found by config index.
     */
    private REDActionInstance constructREDAction(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        REDActionInstance rai = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
            ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);

            if (parent_cmi == null) {
                parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            rai = new REDActionInstance(this, parent_cmi, configIndex, objectIndex);
            REDAction redAction = this.redActions.getREDAction(configIndex);

            if (redAction != null) {
                redAction.addREDActionInstance(rai);
            } else {
                LOGGER.warn("Unable to get REDAction with configIndex " + configIndex);
            }
        }

        return rai;
    }

    /**
     * Only a class map parent is accepted and built on demand. The instance is attached to the
     * TSAction found by config index, or a warning is logged.
     */
    private TSActionInstance constructTSAction(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        TSActionInstance tsai = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
            ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);

            if (parent_cmi == null) {
                parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            tsai = new TSActionInstance(this, parent_cmi, configIndex, objectIndex);

            TSAction tsAction = this.tsActions.getTSAction(configIndex);
            if (tsAction != null) {
                tsAction.addTSActionInstance(tsai);
            } else {
                LOGGER.warn("Unable to get TSAction with configIndex " + configIndex);
            }
        }

        return tsai;
    }

    /**
     * Only a class map parent is accepted and built on demand. The instance is attached to the
     * PoliceAction found by config index; a null return means the parent was of another type.
     */
    private PoliceActionInstance constructPoliceAction(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        PoliceActionInstance pai = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
            ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);

            if (parent_cmi == null) {
                parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            pai = new PoliceActionInstance(this, parent_cmi, configIndex, objectIndex);
            PoliceAction policeAction = this.policeActions.getPoliceAction(configIndex);

            if (policeAction != null) {
                policeAction.addPoliceActionInstance(pai);
            } else {
                LOGGER.warn("Unable to get PoliceAction with configIndex " + configIndex);
            }
        }

        return pai;
    }

    /**
     * Only a class map parent is accepted and built on demand. The instance is attached to the
     * SetAction found by config index, or a warning is logged.
     */
    private SetActionInstance constructSetAction(ObjectIndex objectIndex, ConfigIndex configIndex, ObjectIndex parentIndex, ObjectIndex policyIndex)
    {
        SetActionInstance sai = null;

        ObjectIndex parent_objectIndex = null;
        ObjectIndex parent_policyIndex = null;
        RouterObjectType parent_objectType = null;
        ObjectIndex parent_parentIndex = null;
        ConfigIndex parent_configIndex = null;

        parent_objectIndex = new ObjectIndex(policyIndex.index + "." + parentIndex.index);
        parent_policyIndex = policyIndex;

        // get parent object type and handle accordingly to <CMI, PMI, MSI,
        // QAI>
        parent_objectType = getObjectType(parent_policyIndex.toString(), parent_objectIndex.toString());
        parent_configIndex = new ConfigIndex(getConfigIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));
        parent_parentIndex = new ObjectIndex(getParentIndex(parent_policyIndex.toString(), parent_objectIndex.toString()));

        if (parent_objectType.equals(RouterObjectType.CLASSMAP)) {
            ClassMapInstance parent_cmi = getClassMapInstances().get(parent_objectIndex);

            if (parent_cmi == null) {
                parent_cmi = constructClassMap(parent_objectIndex, parent_configIndex, parent_parentIndex, parent_policyIndex);
            }
            // Add to map and object
            sai = new SetActionInstance(this, parent_cmi, configIndex, objectIndex);

            SetAction setAction = this.setActions.getSetAction(configIndex);
            if (setAction != null) {
                setAction.addSetActionInstance(sai);
            } else {
                LOGGER.warn("Unable to get SetAction with configIndex " + configIndex);
            }

        }

        return sai;
    }

    /**
     * Recreate all router objects.
     */
    public void refreshRouterObjects() throws Exception
    {
        // Replaces every collection and resubmits the object reads, but neither waits for them nor
        // checks executor exceptions. Callers must call waitForAllTasks() before reading the
        // model. Router information and the DSCP map are not read again.
        allocateResources();
        retrieveRouterObjects();
    }

    public ClassMaps getClassMaps()
    {
        return this.classMaps;
    }

    public ClassMapInstances getClassMapInstances()
    {
        return this.classMapInstances;
    }

    public Interfaces getInterfaces()
    {
        return this.interfaces;
    }

    public MatchStatements getMatchStatements()
    {
        return this.matchStatements;
    }

    public MatchStatementInstances getMatchStatementInstances()
    {
        return this.matchStatementInstances;
    }

    public PolicyMaps getPolicyMaps()
    {
        return this.policyMaps;
    }

    public PolicyMapInstances getPolicyMapInstances()
    {
        return this.policyMapInstances;
    }

    public QueueingActions getQueueingActions()
    {
        return this.queueingActions;
    }

    public QueueingActionInstances getQueueingActionInstances()
    {
        return this.queueingActionInstances;
    }

    public SetActions getSetActions()
    {
        return this.setActions;
    }

    public SetActionInstances getSetActionInstances()
    {
        return this.setActionInstances;
    }

    public TSActions getTSActions()
    {
        return this.tsActions;
    }

    public TSActionInstances getTSActionInstances()
    {
        return this.tsActionInstances;
    }

    public PoliceActions getPoliceActions()
    {
        return this.policeActions;
    }

    public PoliceActionInstances getPoliceActionInstances()
    {
        return this.policeActionInstances;
    }

    public REDActions getREDActions()
    {
        return this.redActions;
    }

    public REDActionInstances getREDActionInstances()
    {
        return this.redActionInstances;
    }

    public MibViewerValue<String> getSysDescr()
    {
        return this.sysDescr;
    }

    /**
     * Submit task to be executed when it will be possible.
     *
     * @param task
     */
    public void submitSnmpTask(final SnmpRetrieveTask<?> task)
    {
        // The task is queued on the executor, not run here. Completion is observed through
        // waitForAllTasks() or activate().
        this.snmpRequestExecutor.execute(task);
    }

    public MibViewerValue<String> getIosVersion()
    {
        // This accessor and the next three need setDeviceInfo() to have been called. While
        // deviceInfo is null, dereferencing it throws a NullPointerException. Each call wraps a
        // fresh value.
        return new MibViewerValue<>(this.deviceInfo.getIosVersion().toString());
    }

    public MibViewerValue<String> getRouterModel()
    {
        return new MibViewerValue<>(this.deviceInfo.getVendorProduct().getDisplayName());
    }

    public MibViewerValue<String> getSysName()
    {
        return new MibViewerValue<>(this.deviceInfo.getSystemName());
    }

    public MibViewerValue<String> getHostname()
    {
        return new MibViewerValue<>(this.deviceInfo.getAddress().format());
    }

    public RouterStats getStats()
    {
        // Null until the router information task has run; after activation it is always set, even
        // when the router gave no answer.
        return this.stats;
    }

    public void setStats(final RouterStats stats)
    {
        // Null is rejected so getStats() cannot be turned back to null once stats exist.
        if (stats == null) {
            throw new IllegalArgumentException("stats is null");
        }

        this.stats = stats;
    }

    /**
     * Helper method which return instance with corresponding instance identifier. Related
     * object types are interfaces, policies, classes, matches, actions.
     *
     * @param identifier
     *            Instance identifier used to retrieve instance from cache
     * @return Device instance or <code>null</code> if there is none
     */
    public RouterInstanceObject<?, ? extends RouterStatsObject> getIntanceByIdentifier(final InstanceIdentifier identifier)
    {
        // Dispatches on the identifier type to the collection holding that kind of instance, and
        // looks up the object index there. An index the collection does not hold gives whatever
        // its get returns. A type outside the nine handled cases throws a RuntimeException.
        if (identifier == null) {
            throw new IllegalArgumentException("identifier is null");
        }

        ObjectIndex index = identifier.getObjectIndex();

        switch (identifier.getType()) {
        case CLASS_MAP:
            return this.classMapInstances.get(index);
        case INTERFACE:
            return this.interfaces.get(index);
        case MATCH_STATEMENT:
            return this.matchStatementInstances.get(index);
        case POLICE_ACTION:
            return this.policeActionInstances.get(index);
        case POLICY_MAP:
            return this.policyMapInstances.get(index);
        case QUEUEING_ACTION:
            return this.queueingActionInstances.get(index);
        case RED_ACTION:
            return this.redActionInstances.get(index);
        case SET_ACTION:
            return this.setActionInstances.get(index);
        case TS_ACTION:
            return this.tsActionInstances.get(index);

        default:
            throw new RuntimeException("Unsupported identifier type: " + identifier.getType());
        }
    }

    public DeviceSerial getDeviceSerial()
    {
        return deviceSerial;
    }

    /**
     * Define local variable for device info.
     *
     * @param deviceInfo
     */
    public void setDeviceInfo(final DeviceInfo deviceInfo)
    {
        // Must be set before getIosVersion, getRouterModel, getSysName or getHostname is called;
        // null is rejected here.
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        this.deviceInfo = deviceInfo;
    }

    public void releaseResource()
    {
        // Shuts down the executor that runs every SNMP task of this router, including those
        // submitted by its collections.
        this.snmpRequestExecutor.shutdown();
    }

    /**
     * Wait for all SNMP requests to be done.
     */
    public void waitForAllTasks()
    {
        // Blocks through the executor's sync. refreshRouterObjects() leaves this wait to its
        // callers.
        this.snmpRequestExecutor.sync();
    }

    public Map<Integer, Integer> getDscpToCosMap()
    {
        // Returns the field itself, not a copy, so changes made by a caller show up in this
        // router's map.
        return this.dscpToCosMap;
    }

    public boolean usePortQoS()
    {
        // Set only by the router information task; false until that task has run, and when the
        // router answered NULL or gave no value.
        return this.usePortQoS;
    }

    public boolean useCsqMib()
    {
        // Set only by the router information task. It decides both whether the DSCP map is read
        // and how RouterStats is built.
        return this.useCsqMib;
    }

    public CliMessenger getCliMessenger() {
        return cliMessenger;
    }

}
