/*
 * Holds a snapshot of per-interface status and traffic counters as MibViewerValue wrappers and
 * builds the SNMP task that refreshes them. Every field starts as NOT_RETRIEVED;
 * getRefreshStatsTask creates a list-retrieval task whose response processor overwrites the
 * fields, setting all of them to RETRIEVAL_ERROR when the response is empty. getInputErrorCount
 * and getDropCount combine the stored counters on each call, skipping any counter that reports an
 * error. The refresh method only builds the task, so the getters show fresh values only after the
 * caller runs it and its response is processed.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.IfOperStatusType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.device.vendor.CiscoSnmpOID;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceSummaryStats extends RouterStatsObject {

    private final static Logger LOGGER = LogManager.getLogger();

    private MibViewerValue<IfOperStatusType> operStatus;
    private MibViewerValue<IfOperStatusType> administrativeStatus;
    private MibViewerValue<Long> inputRate;
    private MibViewerValue<Long> outputRate;
    private MibViewerValue<Long> outErrors;
    private MibViewerValue<Long> inputDrops;
    private MibViewerValue<Long> inputRunts;
    private MibViewerValue<Long> inputGiants;
    private MibViewerValue<Long> inputCRC;
    private MibViewerValue<Long> outputDrops;

    public InterfaceSummaryStats(InstanceIdentifier instanceIdentifier) {
        super(instanceIdentifier);
        // Every field starts as the shared NOT_RETRIEVED marker until a refresh response replaces
        // it.
        operStatus = MibViewerValue.NOT_RETRIEVED;
        administrativeStatus = MibViewerValue.NOT_RETRIEVED;
        inputRate = MibViewerValue.NOT_RETRIEVED;
        outputRate = MibViewerValue.NOT_RETRIEVED;
        outErrors = MibViewerValue.NOT_RETRIEVED;
        inputDrops = MibViewerValue.NOT_RETRIEVED;
        inputRunts = MibViewerValue.NOT_RETRIEVED;
        inputGiants = MibViewerValue.NOT_RETRIEVED;
        inputCRC = MibViewerValue.NOT_RETRIEVED;
        outputDrops = MibViewerValue.NOT_RETRIEVED;
    }

    /**
     * @return the operStatus
     */
    public MibViewerValue<IfOperStatusType> getOperStatus() {
        return operStatus;
    }

    /**
     * @return the administrativeStatus
     */
    public MibViewerValue<IfOperStatusType> getAdministrativeStatus() {
        return administrativeStatus;
    }

    /**
     * @return the inputRate
     */
    public MibViewerValue<Long> getInputRate() {
        return inputRate;
    }

    /**
     * @return the outputRate
     */
    public MibViewerValue<Long> getOutputRate() {
        return outputRate;
    }

    /**
     * @return the outErrors
     */
    public MibViewerValue<Long> getOutErrors() {
        return outErrors;
    }

    /**
     * @return the inputDrops
     */
    public MibViewerValue<Long> getInputDrops() {
        return inputDrops;
    }

    /**
     * @return the inputRunts
     */
    public MibViewerValue<Long> getInputRunts() {
        return inputRunts;
    }

    /**
     * @return the inputGiants
     */
    public MibViewerValue<Long> getInputGiants() {
        return inputGiants;
    }

    /**
     * @return the inputCRC
     */
    public MibViewerValue<Long> getInputCRC() {
        return inputCRC;
    }

    /**
     * @return the outputDrops
     */
    public MibViewerValue<Long> getOutputDrops() {
        return outputDrops;
    }

    /**
     * Sums runts, giants and CRC errors, skipping any counter whose isError is true; e.g. runts 2,
     * giants in error and CRC 5 give 7. The sum is wrapped in a new value even when all three are
     * skipped, giving a wrapped 0 rather than one of the error markers.
     */
    public MibViewerValue<Long> getInputErrorCount() {
        long total = 0;
        if (!inputRunts.isError()) {
            total += inputRunts.getValue();
        }
        if (!inputGiants.isError()) {
            total += inputGiants.getValue();
        }
        if (!inputCRC.isError()) {
            total += inputCRC.getValue();
        }
        return new MibViewerValue<Long>(total);
    }

    /**
     * Same rule for input and output queue drops: e.g. input 10 with output in error gives 10. The
     * total accumulates in a long and is recomputed from the current fields on every call.
     */
    public MibViewerValue<Long> getDropCount() {
        long total = 0;
        if (!inputDrops.isError()) {
            total += inputDrops.getValue();
        }
        if (!outputDrops.isError()) {
            total += outputDrops.getValue();
        }
        return new MibViewerValue<Long>(total);
    }

    /**
     * Only builds the refresh task and returns it; submitting it is left to the caller. The
     * interface number comes from the instance identifier's object index, which must parse as an
     * int or NumberFormatException is thrown here.
     */
    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {

        // extract interface index
        int index = Integer.parseInt(instanceIdentifier.getObjectIndex().getValue());

        // create list of Oids to retrieve
        List<Oid> requestList;
        // Ten OIDs, each with the interface index appended, drawn from two OID sources; the
        // processor reads result positions 0 to 9 in exactly this order, so this list and the
        // assignments below must stay aligned.
        requestList = Arrays.asList(
                SnmpValues.ifOperStatus.getOid().append(index),
                SnmpValues.ifAdminStatus.getOid().append(index),
                CiscoSnmpOID.locIfInBitsSec.getOid().append(index),
                CiscoSnmpOID.locIfOutBitsSec.getOid().append(index),
                SnmpValues.ifOutErrors.getOid().append(index),
                CiscoSnmpOID.locIfInputQueueDrops.getOid().append(index),
                CiscoSnmpOID.locIfOutputQueueDrops.getOid().append(index),
                CiscoSnmpOID.locIfInRunts.getOid().append(index),
                CiscoSnmpOID.locIfInGiants.getOid().append(index),
                CiscoSnmpOID.locIfInCRC.getOid().append(index));

        // The task is bound to this object, and the processor's assignments update this instance's
        // fields.
        return new SnmpRetrieveListTask<RouterStatsObject>(

                this,

                requestList,

                new SnmpResponseProcessor() {

                    @Override
                    public void processResponse(List<SnmpVarBind> result) {

                        // An empty response means nothing came back, so all ten fields become
                        // RETRIEVAL_ERROR instead of keeping values from an earlier refresh.
                        if (result.isEmpty()) {
                            operStatus = MibViewerValue.RETRIEVAL_ERROR;
                            administrativeStatus = MibViewerValue.RETRIEVAL_ERROR;
                            inputRate = MibViewerValue.RETRIEVAL_ERROR;
                            outputRate = MibViewerValue.RETRIEVAL_ERROR;
                            outErrors = MibViewerValue.RETRIEVAL_ERROR;
                            inputDrops = MibViewerValue.RETRIEVAL_ERROR;
                            outputDrops = MibViewerValue.RETRIEVAL_ERROR;
                            inputRunts = MibViewerValue.RETRIEVAL_ERROR;
                            inputGiants = MibViewerValue.RETRIEVAL_ERROR;
                            inputCRC = MibViewerValue.RETRIEVAL_ERROR;
                            return;
                        }

                        // Fields are assigned in result order, with both status columns parsed as
                        // IfOperStatusType. A failure at position n, such as a short list throwing
                        // at get(n), leaves earlier fields refreshed and later ones at their
                        // previous values, and the exception is logged and swallowed so the
                        // processor returns normally.
                        try {

                            operStatus = MibViewerValue.parseIfOperStatusType(result.get(0));
                            administrativeStatus = MibViewerValue.parseIfOperStatusType(result.get(1));
                            inputRate = MibViewerValue.parseLong(result.get(2));
                            outputRate = MibViewerValue.parseLong(result.get(3));
                            outErrors = MibViewerValue.parseLong(result.get(4));
                            inputDrops = MibViewerValue.parseLong(result.get(5));
                            outputDrops = MibViewerValue.parseLong(result.get(6));
                            inputRunts = MibViewerValue.parseLong(result.get(7));
                            inputGiants = MibViewerValue.parseLong(result.get(8));
                            inputCRC = MibViewerValue.parseLong(result.get(9));

                        } catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                });
    }

}
