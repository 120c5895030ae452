/*
 * One BFD rollup sample for a tunnel, identified by source and destination WAN IP strings and an
 * SLA class index. It carries a nanosecond timestamp and three status metrics, for jitter, loss
 * and latency. Through TimedRecord, callers re-time a sample with withTimeStampInNanos, which
 * builds a new instance instead of changing this one.
 */
package com.melritix.lanet.server.viptela.influx;

import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class BfdRollupRecord implements TimedRecord {

  private static final Logger LOGGER = LogManager.getLogger();
  private static final MsgLogger INFLUX_RECORD_CONVERT_ERROR = Log4jMsgLoggers.createThrottled( LOGGER, Level.ERROR, "failed to convert influx record to rollup record: %1$s", 60 * 1000 );

  /**
   * Nothing checks this value, so any long, zero or negative included, is accepted.
   */
  private final long timeStampInNanos;

  private final String srcWanIp;
  private final String dstWanIp;

  private final String slaClassIndex;

  private final ViptelaStatusMetric jitterStatusMetric;
  private final ViptelaStatusMetric lossStatusMetric;
  private final ViptelaStatusMetric latencyStatusMetric;

  public BfdRollupRecord(long timeStampInNanos, String srcWanIp, String dstWanIp, String slaClassIndex, ViptelaStatusMetric jitterStatusMetric, ViptelaStatusMetric lossStatusMetric,
      ViptelaStatusMetric latencyStatusMetric) {
    // All six object arguments are validated before any field is assigned. The three strings get
    // the empty-string check, while the status metrics only need to be non-null.
    ValidationUtils.checkEmptyString( srcWanIp );
    ValidationUtils.checkEmptyString( dstWanIp );
    ValidationUtils.checkEmptyString( slaClassIndex );

    ValidationUtils.checkNull( jitterStatusMetric );
    ValidationUtils.checkNull( lossStatusMetric );
    ValidationUtils.checkNull( latencyStatusMetric );

    this.srcWanIp = srcWanIp;
    this.dstWanIp = dstWanIp;
    this.timeStampInNanos = timeStampInNanos;
    this.slaClassIndex = slaClassIndex;
    this.jitterStatusMetric = jitterStatusMetric;
    this.lossStatusMetric = lossStatusMetric;
    this.latencyStatusMetric = latencyStatusMetric;
  }

  /**
   * The covariant return type lets callers keep a BfdRollupRecord without casting. The copy goes
   * back through the constructor, so the same validation runs again on the copied fields.
   */
  @Override
  public BfdRollupRecord withTimeStampInNanos(long timeStampInNanos) {
    return new BfdRollupRecord(timeStampInNanos, srcWanIp, dstWanIp, slaClassIndex, jitterStatusMetric, lossStatusMetric, latencyStatusMetric);
  }

  public String getSlaClassIndex() {
    return slaClassIndex;
  }

  public ViptelaStatusMetric getJitterStatusMetric() {
    return jitterStatusMetric;
  }

  public ViptelaStatusMetric getLossStatusMetric() {
    return lossStatusMetric;
  }

  public ViptelaStatusMetric getLatencyStatusMetric() {
    return latencyStatusMetric;
  }

  public String getSrcWanIp() {
    return srcWanIp;
  }

  public String getDstWanIp() {
    return dstWanIp;
  }

  @Override
  public long getTimeStampInNanos() {
    return timeStampInNanos;
  }
}
