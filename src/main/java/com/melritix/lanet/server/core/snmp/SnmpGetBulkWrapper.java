package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

import java.io.IOException;

import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;

/**
 * Each SnmpManagerImpl uses one wrapper for all its targets; targets from getBasicSnmpTarget
 * always use a pass-through wrapper, so batching applies only to getSnmpTarget targets.
 */
public interface SnmpGetBulkWrapper {

  /**
   * Runs the request in {@code callable}.
   * <p/>
   * It may be adjusted to allow some sort of batch processing before running the request as long as the requestor doesn't
   * expect the {@code maxRepetitions} given in parameter to be honored within a single query. The maximum repetitions
   * used by the runner must only be returned within the returned result. Note that when the batch processing occurs,
   * this method cannot guarantee that the callable will be executed.
   *
   * @param invocationId  The invocation id
   * @param maxRepetitions The number of successive GetNext queries the agent should execute as part of this GetBulk
   *                       operation.
   * @param callable      The request to run within a batch. Should not be {@code null}.
   * @param pdu        The pdu prepared for the GetBulk request, not responsible for the initialization of the maxRepetitions.
   * @return the response received as a results of the execution.
   */
  public PDU getBulkPdu(GetBulkInvocationId invocationId,
                        int maxRepetitions,
                        SnmpCallable<PDU> callable,
                        AbstractTarget snmpTarget,
                        PDU pdu,
                        SnmpConnectionInfo snmpConnectionInfo) throws IOException, SnmpException;

}
