package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;

/**
 * The PDU and the max repetitions result of an SNMP query
 */
@Immutable
public final class PduMaxRepetitionsResult {
  /**
   * The SNMP PDU used by the query
   */
  private final PDU pdu;

  /**
   * The last max repetitions result from the query
   */
  private final MaxRepetitionsResult maxRepetitionsResult;

  /**
   * @param pdu                    the query pdu
   * @param oldMaxRepetitions      previous max repetitions value
   * @param newMaxRepetitions      new max repetitions value
   * @param polledOids             polled OIDs
   * @param isDataCapped           true if the requested data exceeded the maximum allowed and had to be cropped, false otherwise
   */
  public PduMaxRepetitionsResult(final PDU pdu,
                                 int oldMaxRepetitions, int newMaxRepetitions,
                                 final List<OID> polledOids, boolean isDataCapped) {

    // pdu and polledOids go through checkNull before any field is set; the two max repetitions
    // counts and the capped flag are stored without any range check.
    ValidationUtils.checkNull(pdu);
    ValidationUtils.checkNull(polledOids);

    this.pdu = pdu;
    // The four query values are grouped into one MaxRepetitionsResult, so this class only pairs
    // that result with the PDU that produced it.
    this.maxRepetitionsResult = new MaxRepetitionsResult(oldMaxRepetitions,
                                                         newMaxRepetitions,
                                                         polledOids,
                                                         isDataCapped);
  }

  /**
   * @return the pdu used for the query
   */
  public PDU getPdu() {
    // Returns the same PDU instance given to the constructor, so changes made to it through here
    // are seen by every holder of this result.
    return pdu;
  }

  /**
   * @return the latest max-repetitions result
   */
  public MaxRepetitionsResult getMaxRepetitionsResult() {
    return maxRepetitionsResult;
  }


  @Override
  public String toString() {
    return getClass().getSimpleName() + "[pdu=" + pdu + ", maxRepetitionsResult=" + maxRepetitionsResult + "]";
  }
}
