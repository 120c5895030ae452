/*
 * Wraps one SNMP agent endpoint and runs GET, GETNEXT, GETBULK, table and SNMPv2 trap requests
 * against it through SNMP4J, returning values as SnmpVarBind lists. The public instance methods
 * pass the object's snmp, target, pdu, OID list and repetition settings to static helpers. Those
 * helpers refill the shared pdu, send it, and hand the response to a ResponseValidator, by default
 * validateResponse, which turns timeouts, error statuses and USM report PDUs into exceptions. Each
 * GETBULK the helpers build goes through getBulkPdu and the SnmpGetBulkWrapper. getColumn and
 * getColumnsWithNonRepeaters call it in a loop, starting each request from the last accepted
 * binding, until a binding leaves its column, is an exception value or stops increasing. Because
 * every request clears and reuses the one pdu, calls on one instance must not overlap.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.ex.SnmpAuthorizationException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpPduException;
import com.melritix.lanet.commons.main.SDFLoggerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public abstract class SnmpTarget {
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
    /**
     * Read once in the static block from the snmp.max.repetitions property. When it is non-null it
     * replaces every positive maxRepetitions sent in a GETBULK; when it is null the requested
     * value is used.
     */
    private static final Integer MAX_REPETITIONS_OVERRIDE;
    protected final LiveActionSnmp snmp;
    protected final AbstractTarget target;
    /**
     * Request PDU reused by every call on this instance: each helper clears it, sets the type and
     * bindings, then sends it, so it only ever holds the latest request.
     */
    protected final PDU pdu;
    protected final SnmpConnectionInfo connectionInfo;
    /**
     * By default the first OID is sent once as a non-repeater and each remaining OID is repeated
     * up to maxRepetitions times per GETBULK.
     */
    protected int nonRepeaters = 1;
    protected int maxRepetitions = 50;
    /**
     * Starts empty, so getVarBind throws IllegalStateException until setOid or setOids is called.
     */
    protected List<Oid> oids = CollectionUtils.emptyImmutableList();
    private final SnmpGetBulkWrapper snmpWrapper;

    public SnmpTarget(LiveActionSnmp snmp, AbstractTarget target, PDU pdu, SnmpConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(snmpWrapper);

        this.snmp = snmp;
        this.target = target;
        this.pdu = pdu;
        this.connectionInfo = connectionInfo;
        this.snmpWrapper = snmpWrapper;
        // Every new target starts with a 10 second timeout, which setTimeoutSeconds stores as
        // 10000 ms.
        setTimeoutSeconds(10);
    }

    public SnmpConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    public void setRetries(int retries) {
        target.setRetries(retries);
    }

    public void setTimeoutSeconds(int timeout) {
        // SNMP4J timeouts are in milliseconds, so for example 3 seconds is stored as 3000.
        target.setTimeout(timeout * 1000);
    }

    public int getNonRepeaters() {
        return this.nonRepeaters;
    }

    public void setNonRepeaters(int nonRepeaters) {
        if (nonRepeaters < 0) {
            throw new IllegalArgumentException("nonRepeaters is negative");
        } else {
            this.nonRepeaters = nonRepeaters;
        }
    }

    public int getMaxRepetitions() {
        return this.maxRepetitions;
    }

    /**
     * Zero is accepted here, but getBulkPdu throws IllegalArgumentException when nonRepeaters and
     * maxRepetitions are both zero.
     */
    public void setMaxRepetitions(int maxRepetitions) {
        if (maxRepetitions < 0) {
            throw new IllegalArgumentException("maxRepetitions is negative");
        } else {
            this.maxRepetitions = maxRepetitions;
        }
    }

    public void setOid(Oid oid) {
        if (oid == null) {
            throw new IllegalArgumentException("oid is null");
        } else {
            // Replaces any earlier list with a one-element list, so getOid afterwards returns this
            // OID.
            this.oids = CollectionUtils.toImmutableList(new Oid[]{oid});
        }
    }

    public Oid getOid() {
        // Only the first OID is reported, and null means no OID has been set.
        return this.oids.isEmpty() ? null : this.oids.get(0);
    }

    public void setOids(List<Oid> oids) {
        if (oids == null) {
            throw new IllegalArgumentException("oids is null");
        } else {
            this.oids = CollectionUtils.toImmutableList(oids);
        }
    }

    /**
     * Subclasses supply context handling; nothing in this class reads a context itself.
     */
    public abstract void setContext(String context);

    public abstract void appendContext(String context);

    public Ipv4Address getDestinationAddress() {
        return this.connectionInfo.getAddress();
    }

    public SnmpVarBind getVarBind() throws SnmpException {
        // Unlike getNextVarBind and getColumn, this path checks for an empty OID list before
        // reading the first entry.
        if (this.oids.isEmpty()) {
            throw new IllegalStateException("No OIDs specified.");
        } else {
            return getVarBind(this.snmp, this.target, this.pdu, this.oids.get(0), this::validateResponse);
        }
    }

    public String getVarString() throws SnmpException {
        return this.getVarBind().getVariableString();
    }

    public List<SnmpVarBind> getVarBinds() throws SnmpException {
        // Sends all configured OIDs in one GET; the result keeps the response order, with one
        // SnmpVarBind per binding.
        return getVarBinds(this.snmp, this.target, this.pdu, this.oids, this::validateResponse);
    }

    public SnmpVarBind getNextVarBind() throws SnmpException {
        // Sends a GETNEXT for the first configured OID only and returns the first binding the
        // agent gives after it.
        return getNextVarBind(this.snmp, this.target, this.pdu, this.oids.get(0), this::validateResponse);
    }

    public List<SnmpVarBind> getBulkVarBinds() throws SnmpException {
        // Makes a single GETBULK with the current nonRepeaters and maxRepetitions. No looping or
        // subtree filtering is done, so the result can run past the requested subtrees.
        return getBulkVarBinds(this.snmp, this.target, this.pdu, this.oids, this.nonRepeaters, this.maxRepetitions, this::validateResponse, this.connectionInfo, this.snmpWrapper);
    }

    public List<SnmpVarBind> getColumn() throws SnmpException {
        // Walks the subtree of the first OID only, using maxRepetitions per request; nonRepeaters
        // is ignored because getColumn always sends 0.
        return getColumn(this.snmp, this.target, this.pdu, this.oids.get(0), this.maxRepetitions, this::validateResponse, this.connectionInfo, this.snmpWrapper);
    }

    public List<List<SnmpVarBind>> getColumnsWithNonRepeaters() throws SnmpException {
        // Returns one inner list per GETBULK round; getColumnsWithNonRepeaters describes the
        // layout of each inner list.
        return getColumnsWithNonRepeaters(this.snmp, this.target, this.pdu, this.oids, this.nonRepeaters, this.maxRepetitions, this::validateResponse, this.connectionInfo, this.snmpWrapper);
    }

    public List<TableEvent> getTable() throws SnmpException {
        // Table retrieval goes to SNMP4J TableUtils with its own PDU factory. The shared pdu, the
        // repetition fields and validateResponse are not used here, and errors are reported inside
        // the TableEvent objects.
        TableUtils tableUtils = new TableUtils(this.snmp, new DefaultPDUFactory());
        OID[] oidArray = new OID[this.oids.size()];
        int i = 0;

        Oid oid;
        for(Iterator<Oid> iterator = this.oids.iterator(); iterator.hasNext(); ++i) {
            oid = iterator.next();
            oidArray[i] = new OID(oid.toIntegers());
        }

        // Null lower and upper bounds ask for every row of each column OID.
        return tableUtils.getTable(this.target, oidArray, null, null);
    }

    /**
     * Default ResponseValidator, passed as a method reference to the static helpers. A missing
     * event or response means no answer arrived within the target timeout. Otherwise the PDU is
     * returned only if it reports no error, holds at least one binding and is a response PDU.
     */
    PDU validateResponse(ResponseEvent event, AbstractTarget target) throws SnmpException, SnmpTimeoutException, SnmpAuthorizationException {
        ValidationUtils.checkNull(target);
        if (event != null && event.getResponse() != null) {
            PDU responsePdu = event.getResponse();
            // A zero error status and a zero error index mean success; a positive value in either
            // goes to the error branches below.
            if (responsePdu.getErrorIndex() <= 0 && responsePdu.getErrorStatus() <= 0) {
                if (responsePdu.size() < 1) {
                    throw new SnmpException(target.getAddress() + ": responsePdu is empty");
                } else {
                    VariableBinding variable = responsePdu.get(0);
                    if (variable == null) {
                        throw new SnmpException(target.getAddress() + ": variableBinding is null");
                    } else {
                        OID oid = variable.getOid();
                        // -94 is SNMP4J's signed-byte code for a response PDU. Any other type,
                        // such as an SNMPv3 report, is classified by the OID of its first binding.
                        // A USM counter match becomes SnmpAuthorizationException with that type's
                        // code; anything else becomes a generic SnmpException.
                        if (responsePdu.getType() != -94) {
                            UsmErrorType type = UsmErrorType.getTypeByOid(oid);
                            if (type != null) {
                                throw new SnmpAuthorizationException(type.getDisplayName() + " on " + target.getAddress(), type.getErrorCode());
                            } else {
                                throw new SnmpException("Snmp error PDU Type: " + responsePdu.getType() + " Oid: " + oid + " Destination: " + target.getAddress());
                            }
                        } else {
                            return responsePdu;
                        }
                    }
                }
            } else if (responsePdu.getErrorStatus() == 1) {
                // Error status 1, tooBig in SNMP, is raised as the more specific SnmpPduException
                // with the status attached. Every other status becomes SnmpException with the same
                // message.
                throw new SnmpPduException(target.getAddress() + ":" + responsePdu.getErrorStatusText() + " " + responsePdu.getErrorIndex() + " " + responsePdu.getErrorStatus(), responsePdu.getErrorStatus());
            } else {
                throw new SnmpException(target.getAddress() + ":" + responsePdu.getErrorStatusText() + " " + responsePdu.getErrorIndex() + " " + responsePdu.getErrorStatus(), responsePdu.getErrorStatus());
            }
        } else {
            // With the default 10 second timeout the message ends with "timeout: 10000ms".
            throw new SnmpTimeoutException("Request timed out to " + target.getAddress() + "; timeout: " + target.getTimeout() + "ms");
        }
    }

    /**
     * Builds an SNMPv2 trap in the shared pdu. sysUpTime must come first and snmpTrapOID second,
     * ahead of the caller's bindings, which keep their list order.
     */
    public void sendVarBindsAsTrap(OID trapOid, List<VariableBinding> bindings) throws SnmpException {
        ValidationUtils.checkAllNull(new Object[]{trapOid, bindings});
        this.pdu.clear();
        // -89 is SNMP4J's signed-byte code for an SNMPv2 trap PDU.
        this.pdu.setType(-89);
        // The uptime binding holds a newly constructed TimeTicks rather than a measured uptime.
        TimeTicks uptime = new TimeTicks();
        this.pdu.add(new VariableBinding(SnmpConstants.sysUpTime, uptime));
        this.pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
        Iterator<VariableBinding> iterator = bindings.iterator();

        while(iterator.hasNext()) {
            VariableBinding binding = iterator.next();
            this.pdu.add(binding);
        }

        try {
            // A send failure is wrapped in SnmpException, the same checked type the polling
            // methods throw.
            this.snmp.send(this.pdu, this.target);
        } catch (IOException e) {
            throw new SnmpException("Failed to send trap", e);
        }
    }

    protected static SnmpVarBind getVarBind(Snmp snmp, AbstractTarget target, PDU pdu, Oid oid, SnmpTarget.ResponseValidator responseValidator) throws SnmpException {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(responseValidator);
        // Clearing first drops bindings left by any earlier request on the shared pdu; -96 is
        // SNMP4J's signed-byte code for GET.
        pdu.clear();
        pdu.setType(-96);
        pdu.add(new VariableBinding(new OID(oid.toIntegers())));

        try {
            ResponseEvent responseEvent = snmp.get(pdu, target);
            PDU responsePdu = responseValidator.validate(responseEvent, target);
            // Only the first binding is wrapped; the validator has already made sure at least one
            // exists.
            return new SnmpVarBind(responsePdu.get(0));
        } catch (IOException e) {
            // Only transport I/O errors are logged here; timeouts and agent errors come out of the
            // validator without logging.
            POLLING_LOGGER.warn("Failed to poll OID " + oid.format(), e);
            throw new SnmpException("PDU cannot be sent to target: " + e.getMessage(), e);
        }
    }

    protected static List<SnmpVarBind> getVarBinds(Snmp snmp, AbstractTarget target, PDU pdu, List<Oid> oids, SnmpTarget.ResponseValidator responseValidator) throws SnmpException {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkEmptyCollection(oids, "No OIDs specified.");
        ValidationUtils.checkNull(responseValidator);
        pdu.clear();
        pdu.setType(-96);

        Oid oid;
        // The loop's update clause adds a GET binding for each OID after it is read, so the PDU
        // holds the OIDs in list order.
        for(Iterator<Oid> iterator = oids.iterator(); iterator.hasNext(); pdu.add(new VariableBinding(new OID(oid.toIntegers())))) {
            oid = iterator.next();
        }

        try {
            ResponseEvent responseEvent = snmp.get(pdu, target);
            PDU responsePdu = responseValidator.validate(responseEvent, target);
            return (List)responsePdu.getVariableBindings().stream().map(SnmpVarBind::new).collect(Collectors.toList());
        } catch (IOException e) {
            POLLING_LOGGER.warn("Failed to poll OIDs: " + oids.stream().map(Oid::format).collect(Collectors.joining(", ")), e);
            throw new SnmpException("PDU cannot be sent to target: " + e.getMessage(), e);
        }
    }

    protected static SnmpVarBind getNextVarBind(Snmp snmp, AbstractTarget target, PDU pdu, Oid oid, SnmpTarget.ResponseValidator responseValidator) throws SnmpException {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(responseValidator);
        pdu.clear();
        // -95 is SNMP4J's signed-byte code for GETNEXT; the agent answers with the OID that
        // follows the given one in lexicographic order.
        pdu.setType(-95);
        pdu.add(new VariableBinding(new OID(oid.toIntegers())));

        try {
            ResponseEvent responseEvent = snmp.getNext(pdu, target);
            PDU responsePdu = responseValidator.validate(responseEvent, target);
            return new SnmpVarBind(responsePdu.get(0));
        } catch (IOException e) {
            POLLING_LOGGER.warn("Failed to poll the next OID for " + oid.format(), e);
            throw new SnmpException("PDU cannot be sent to target: " + e.getMessage(), e);
        }
    }

    protected static List<SnmpVarBind> getBulkVarBinds(Snmp snmp, AbstractTarget target, PDU pdu, List<Oid> oids, int nonRepeaters, int maxRepetitions, SnmpTarget.ResponseValidator responseValidator, SnmpConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) throws SnmpException {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkEmptyCollection(oids);
        ValidationUtils.checkNull(responseValidator);
        ValidationUtils.checkNull(connectionInfo);
        // Request bindings carry only an OID. List order matters: the first nonRepeaters entries
        // are treated as non-repeaters by the agent.
        List<VariableBinding> variableBindings = (List)oids.stream().map((oid) -> {
            return new VariableBinding(new OID(oid.toIntegers()));
        }).collect(Collectors.toList());
        // The invocation id is built from the requested OIDs and passed through to the wrapper.
        GetBulkInvocationId invocationId = new GetBulkInvocationId(oids);
        PDU responsePdu = getBulkPdu(invocationId, variableBindings, nonRepeaters, maxRepetitions, snmp, target, pdu, responseValidator, connectionInfo, snmpWrapper);
        return (List)responsePdu.getVariableBindings().stream().map(SnmpVarBind::new).collect(Collectors.toList());
    }

    protected static List<SnmpVarBind> getColumn(Snmp snmp, AbstractTarget target, PDU pdu, Oid oid, int maxRepetitions, SnmpTarget.ResponseValidator responseValidator, SnmpConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) throws SnmpException {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(responseValidator);
        ValidationUtils.checkNull(connectionInfo);
        List<SnmpVarBind> varBindList = new ArrayList<>();
        // rootOid bounds the walk, and a binding outside this subtree ends it.
        OID rootOid = new OID(oid.toIntegers());
        // tempVarBind is where the next request resumes. It starts at the root and moves to the
        // last accepted binding, so each GETBULK continues after the previous response.
        VariableBinding tempVarBind = new VariableBinding(rootOid);
        OID prevOid = null;
        boolean isDone = false;
        // One invocation id, built from the root OID, is reused for every round of this walk.
        List<Oid> oids = CollectionUtils.toImmutableList(new Oid[]{oid});
        GetBulkInvocationId invocationId = new GetBulkInvocationId(oids);
        while(!isDone) {
            // Column walks always send 0 non-repeaters, so a maxRepetitions of 0 makes getBulkPdu
            // throw IllegalArgumentException.
            PDU responsePdu = getBulkPdu(invocationId, CollectionUtils.toImmutableList(new VariableBinding[]{tempVarBind}), 0, maxRepetitions, snmp, target, pdu, responseValidator, connectionInfo, snmpWrapper);
            Iterator<? extends VariableBinding> iterator = responsePdu.getVariableBindings().iterator();

            while(iterator.hasNext()) {
                VariableBinding variableBinding = iterator.next();
                // The walk ends at a binding that leaves the root subtree, is an exception value,
                // or is not greater than the previous same-length OID, and that binding is not
                // added. With root 1.3.6.1.2.1.2.2.1.2, a response reaching 1.3.6.1.2.1.2.2.1.3.1
                // stops at that binding.
                if (!isVariableBindingValid(variableBinding, rootOid, prevOid, target.getAddress())) {
                    isDone = true;
                    break;
                }

                varBindList.add(new SnmpVarBind(variableBinding));
                prevOid = variableBinding.getOid();
                tempVarBind = variableBinding;
            }
        }

        return varBindList;
    }

    protected static List<List<SnmpVarBind>> getColumnsWithNonRepeaters(Snmp snmp, AbstractTarget target, PDU pdu, List<Oid> oids, int nonRepeaters, int maxRepetitions, SnmpTarget.ResponseValidator responseValidator, SnmpConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) throws SnmpException {
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkEmptyCollection(oids);
        ValidationUtils.checkNull(responseValidator);
        ValidationUtils.checkNull(connectionInfo);
        // nonRepeaters may equal the OID count; then no column repeats, and the first round ends
        // the loop.
        if (nonRepeaters > oids.size()) {
            throw new IllegalArgumentException("nonRepeaters must be less than or equal to the size of the OIDs list: nonRepeaters =" + nonRepeaters + ", oidsSize=" + oids.size());
        } else {
            List<OID> snmp4jOids = new ArrayList<>();
            List<VariableBinding> nonRepeatersVariableBindings = new ArrayList<>();
            List<VariableBinding> latestColumnVariableBindings = new ArrayList<>();

            int oidIndex = 0;
            for(Iterator<Oid> iterator = oids.iterator(); iterator.hasNext(); ++oidIndex) {
                Oid oid = iterator.next();
                OID snmp4jOid = new OID(oid.toIntegers());
                snmp4jOids.add(snmp4jOid);
                // The first nonRepeaters OIDs are fixed values re-sent unchanged each round; the
                // rest are column cursors that advance.
                if (oidIndex < nonRepeaters) {
                    nonRepeatersVariableBindings.add(new VariableBinding(snmp4jOid));
                } else {
                    latestColumnVariableBindings.add(new VariableBinding(snmp4jOid));
                }
            }

            GetBulkInvocationId invocationId = new GetBulkInvocationId(oids);
            List<List<SnmpVarBind>> resultVarBindLists = new ArrayList<>();
            boolean isDone = false;

            // Each round sends the non-repeaters first, then the latest cursor for each column.
            // For OIDs [A, B, C], nonRepeaters 1 and maxRepetitions 2, the response A', B1, C1,
            // B2, C2 is added as one inner list, and the next request starts from B2 and C2.
            while(!isDone) {
                List<VariableBinding> variableBindings = new ArrayList<>(nonRepeatersVariableBindings);
                variableBindings.addAll(latestColumnVariableBindings);
                PDU responsePdu = getBulkPdu(invocationId, variableBindings, nonRepeaters, maxRepetitions, snmp, target, pdu, responseValidator, connectionInfo, snmpWrapper);
                SnmpTarget.VariableBindingsResult varBindsResult = getProcessedVariableBindings(snmp4jOids, nonRepeaters, responsePdu.getVariableBindings(), true, target.getAddress());
                // The loop stops after the first round whose response leaves a subtree, breaks the
                // increasing order, holds an exception value or is cut short; the bindings
                // accepted in that round are still added.
                isDone = varBindsResult.hasNonMatchingorMissingValues();
                resultVarBindLists.add(varBindsResult.getVarBinds());
                latestColumnVariableBindings = varBindsResult.getMaxRepetitionsVarBinds();
            }

            return resultVarBindLists;
        }
    }

    /**
     * Splits one GETBULK response into non-repeater values and complete rows of column values. It
     * returns the accepted bindings in response order, optionally the newest accepted binding per
     * column for resuming, and a flag that is true when the caller should stop.
     */
    private static SnmpTarget.VariableBindingsResult getProcessedVariableBindings(List<OID> oids, int nonRepeaters, Vector<? extends VariableBinding> variableBindings, boolean includeLatestMaxRepetitionsVarBinds, Address targetAddress) {
        ValidationUtils.checkEmptyCollection(oids);
        ValidationUtils.checkNull(variableBindings);
        ValidationUtils.checkNull(targetAddress);
        // A response that is empty or shorter than nonRepeaters gives an empty list with the stop
        // flag set.
        if (!variableBindings.isEmpty() && variableBindings.size() >= nonRepeaters) {
            ImmutableListBuilder<SnmpVarBind> varBindListBuilder = new ImmutableListBuilder();
            ImmutableListBuilder<VariableBinding> latestMaxRepetitionsValuesBuilder = new ImmutableListBuilder();
            boolean nonMatchingOrMissingValues = false;

            int i;
            // Non-repeater values are taken as they are, without subtree or order checks.
            for(i = 0; i < nonRepeaters; ++i) {
                VariableBinding variableBinding = variableBindings.get(i);
                varBindListBuilder.add(new SnmpVarBind(variableBinding));
            }

            if (oids.size() > nonRepeaters) {
                List<OID> maxRepetitionsOids = oids.subList(nonRepeaters, oids.size());
                // No bindings after the non-repeaters means the columns returned nothing, so the
                // caller stops.
                if (i >= variableBindings.size()) {
                    nonMatchingOrMissingValues = true;
                }

                while(!nonMatchingOrMissingValues && i < variableBindings.size()) {
                    // Only whole rows are read. With 2 columns, 2 non-repeaters and 5 bindings,
                    // one row is read at indexes 2 and 3, and the leftover binding at index 4 sets
                    // the stop flag.
                    if (i + maxRepetitionsOids.size() > variableBindings.size()) {
                        nonMatchingOrMissingValues = true;
                    } else {
                        for(int maxRepetitionsOidIndex = 0; maxRepetitionsOidIndex < maxRepetitionsOids.size(); ++maxRepetitionsOidIndex) {
                            OID maxRepetitionsOid = maxRepetitionsOids.get(maxRepetitionsOidIndex);
                            // A column's previous OID comes from the row before it in this same
                            // response. The builder starts empty on every call, so the first row
                            // gets only the subtree and exception checks.
                            OID previousOid = maxRepetitionsOidIndex < latestMaxRepetitionsValuesBuilder.size() ? latestMaxRepetitionsValuesBuilder.get(maxRepetitionsOidIndex).getOid() : null;
                            VariableBinding variableBinding = variableBindings.get(i);
                            // Bindings are matched to columns by position, so one invalid value
                            // ends processing mid-row; values already accepted from that row stay
                            // in the result.
                            if (!isVariableBindingValid(variableBinding, maxRepetitionsOid, previousOid, targetAddress)) {
                                nonMatchingOrMissingValues = true;
                                break;
                            }

                            varBindListBuilder.add(new SnmpVarBind(variableBinding));
                            // Overwriting by column index keeps only the newest binding per
                            // column, which becomes that column's resume point.
                            if (includeLatestMaxRepetitionsVarBinds) {
                                if (maxRepetitionsOidIndex < latestMaxRepetitionsValuesBuilder.size()) {
                                    latestMaxRepetitionsValuesBuilder.set(maxRepetitionsOidIndex, variableBinding);
                                } else {
                                    latestMaxRepetitionsValuesBuilder.add(variableBinding);
                                }
                            }

                            ++i;
                        }
                    }
                }
            } else {
                // With no repeating OIDs there is no column to continue, so the caller must stop.
                nonMatchingOrMissingValues = true;
            }

            // Without includeLatestMaxRepetitionsVarBinds, the resume list in the result is empty.
            return includeLatestMaxRepetitionsVarBinds ? new SnmpTarget.VariableBindingsResult(varBindListBuilder.freeze(), latestMaxRepetitionsValuesBuilder.freeze(), nonMatchingOrMissingValues) : new SnmpTarget.VariableBindingsResult(varBindListBuilder.freeze(), nonMatchingOrMissingValues);
        } else {
            return new SnmpTarget.VariableBindingsResult(CollectionUtils.emptyImmutableList(), true);
        }
    }

    /**
     * Sends one GETBULK on the shared pdu through snmpWrapper and returns the validated response
     * PDU.
     */
    protected static PDU getBulkPdu(GetBulkInvocationId invocationId, List<VariableBinding> variableBindings, int nonRepeaters, int maxRepetitions, Snmp snmp, AbstractTarget target, PDU pdu, SnmpTarget.ResponseValidator responseValidator, SnmpConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) throws SnmpException {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkEmptyCollection(variableBindings);
        ValidationUtils.checkNull(snmp);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(responseValidator);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(snmpWrapper);
        if (nonRepeaters == 0 && maxRepetitions == 0) {
            throw new IllegalArgumentException("Both nonRepeaters and maxRepetitions cannot be 0.");
        } else {
            pdu.clear();
            // -91 is SNMP4J's signed-byte code for GETBULK.
            pdu.setType(-91);
            pdu.addAll(variableBindings);
            pdu.setNonRepeaters(nonRepeaters);
            // The override replaces positive values only. With snmp.max.repetitions set to 20, a
            // request for 50 is sent as 20, while a request for 0 stays 0.
            int adjustedMaxRepetitions = maxRepetitions > 0 && MAX_REPETITIONS_OVERRIDE != null ? MAX_REPETITIONS_OVERRIDE : maxRepetitions;
            pdu.setMaxRepetitions(adjustedMaxRepetitions);
            // The callable holds the request and its validation. It is not run here; it is handed
            // to the wrapper together with the invocation id and the effective repetition count.
            SnmpCallable<PDU> snmpCallable = () -> {
                ResponseEvent responseEvent = snmp.getBulk(pdu, target);
                return responseValidator.validate(responseEvent, target);
            };

            try {
                return snmpWrapper.getBulkPdu(invocationId, adjustedMaxRepetitions, snmpCallable, target, pdu, connectionInfo);
            } catch (IOException e) {
                // An IOException from the wrapper is logged with the target address and rethrown
                // as SnmpException.
                POLLING_LOGGER.warn("PDU cannot be sent to target " + connectionInfo.getAddress().format(), e);
                throw new SnmpException("PDU cannot be sent to target: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Combines the three stop tests used by the column walks. The OID must lie in rootOid's
     * subtree, the value must not be an exception, and the OID must be greater than previousOid
     * when both have the same length; a null previousOid passes the last test.
     */
    private static boolean isVariableBindingValid(VariableBinding variableBinding, OID rootOid, OID previousOid, Address targetAddress) {
        ValidationUtils.checkNull(variableBinding);
        ValidationUtils.checkNull(rootOid);
        ValidationUtils.checkNull(targetAddress);
        OID oid = variableBinding.getOid();
        return oid.startsWith(rootOid) && !isVariableBindingException(variableBinding, targetAddress) && isOidIncreasing(rootOid, previousOid, oid, targetAddress);
    }

    private static boolean isVariableBindingException(VariableBinding variableBinding, Address targetAddress) {
        ValidationUtils.checkNull(variableBinding);
        ValidationUtils.checkNull(targetAddress);
        if (variableBinding.isException()) {
            // 130 is the SNMP syntax tag for endOfMibView, the normal end of a walk, so it is not
            // logged. Other exception values are logged, but all of them count as exceptions.
            if (variableBinding.getSyntax() != 130) {
                POLLING_LOGGER.warn("Exception in varBinding (" + variableBinding.toValueString() + ") " + targetAddress + " - " + variableBinding.getOid());
            }

            return true;
        } else {
            return false;
        }
    }

    private static boolean isOidIncreasing(OID rootOID, OID prevOid, OID currentOid, Address targetAddress) {
        ValidationUtils.checkNull(rootOID);
        ValidationUtils.checkNull(currentOid);
        ValidationUtils.checkNull(targetAddress);
        // OIDs of different lengths are not compared, so this check does not test them. When the
        // lengths match and the current OID is not greater, the agent is repeating or going
        // backwards, which would make the walk loop, so false is returned.
        if (prevOid != null && prevOid.size() == currentOid.size() && !isOidIncreasing(prevOid, currentOid)) {
            // numSubIds counts the sub-identifiers below the root, for example 1 for an 11-part
            // OID under a 10-part root.
            int numSubIds = currentOid.size() - rootOID.size();
            POLLING_LOGGER.warn("Possible infinite loop detected on {} {} - {} : {}", targetAddress, numSubIds, currentOid, prevOid);
            return false;
        } else {
            return true;
        }
    }

    private static boolean isOidIncreasing(OID first, OID second) {
        // OID.min picks the smaller of the two OIDs. If that is second, then second is not greater
        // than first: for first ending 2.5 and second ending 2.3 the result is false, and equal
        // OIDs also give false.
        OID tempOID = OID.min(second, first);
        if (tempOID.equals(second)) {
            return false;
        } else {
            return true;
        }
    }

    static {
        // Runs once when the class loads, so later changes to the property are not seen by this
        // class.
        MAX_REPETITIONS_OVERRIDE = ApplicationProperties.getIntProperty("snmp.max.repetitions");
    }

    /**
     * Takes the raw event and the target and either returns the response PDU that callers may read
     * or throws. The static helpers accept it as a parameter, so other checks can be passed in.
     */
    public interface ResponseValidator {
        PDU validate(ResponseEvent responseEvent, AbstractTarget target) throws SnmpException, SnmpTimeoutException, SnmpAuthorizationException;
    }

    /**
     * Result of getProcessedVariableBindings: the accepted values, the newest binding per column
     * used to start the next request, and whether the caller should stop.
     */
    private static final class VariableBindingsResult {
        private final ImmutableList<SnmpVarBind> varBinds;
        private final ImmutableList<VariableBinding> maxRepetitionsVarBinds;
        private final boolean nonMatchingOrMissingValues;

        public VariableBindingsResult(List<SnmpVarBind> varBinds, List<VariableBinding> maxRepetitionsVarBinds, boolean nonMatchingOrMissingValues) {
            ValidationUtils.checkNull(varBinds);
            ValidationUtils.checkNull(maxRepetitionsVarBinds);
            this.varBinds = CollectionUtils.toImmutableList(varBinds);
            this.maxRepetitionsVarBinds = CollectionUtils.toImmutableList(maxRepetitionsVarBinds);
            this.nonMatchingOrMissingValues = nonMatchingOrMissingValues;
        }

        public VariableBindingsResult(List<SnmpVarBind> varBinds, boolean nonMatchingOrMissingValues) {
            this(varBinds, CollectionUtils.emptyImmutableList(), nonMatchingOrMissingValues);
        }

        public ImmutableList<SnmpVarBind> getVarBinds() {
            return this.varBinds;
        }

        public ImmutableList<VariableBinding> getMaxRepetitionsVarBinds() {
            return this.maxRepetitionsVarBinds;
        }

        public boolean hasNonMatchingorMissingValues() {
            return this.nonMatchingOrMissingValues;
        }
    }

    /**
     * Maps USM statistics counter OIDs, as carried in SNMPv3 report PDUs, to a display name and an
     * error code passed into SnmpAuthorizationException.
     */
    private enum UsmErrorType {
        UNSUPPORTED_SEC_LEVEL("Unsupported Security Level", new OID("1.3.6.1.6.3.15.1.1.1.0"), 1403),
        NOT_IN_TIME_WINDOW("Not in time window", new OID("1.3.6.1.6.3.15.1.1.2.0"), 1411),
        UNKNOWN_USER_NAMES("Unknown user names", new OID("1.3.6.1.6.3.15.1.1.3.0"), 1404),
        UNKNOWN_ENGINE_ID("Unknown Engine Id", new OID("1.3.6.1.6.3.15.1.1.4.0"), 1410),
        WRONG_DIGEST("Wrong digest", new OID("1.3.6.1.6.3.15.1.1.5.0"), 1407),
        DECRYPTION_ERRORS("Decryption errors", new OID("1.3.6.1.6.3.15.1.1.6.0"), 1406);

        private final String displayName;
        private final OID oid;
        private final int errorCode;

        private UsmErrorType(String displayName, OID oid, int errorCode) {
            this.displayName = displayName;
            this.oid = oid;
            this.errorCode = errorCode;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public OID getOid() {
            return this.oid;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        /**
         * Matches by prefix, so an OID that begins with a counter's OID maps to that type. A null
         * OID or no match returns null, and validateResponse then throws a generic SnmpException.
         */
        public static UsmErrorType getTypeByOid(OID oid) {
            if (oid == null) {
                return null;
            } else {
                UsmErrorType[] types = values();
                int length = types.length;

                for(int index = 0; index < length; ++index) {
                    UsmErrorType type = types[index];
                    if (oid.startsWith(type.oid)) {
                        return type;
                    }
                }

                return null;
            }
        }
    }
}
