/*
 * A BFD rollup sample keyed by the device serial and interface name at each end of a tunnel
 * instead of by WAN IP. convert builds one from an InfluxRecord in either of two stored layouts,
 * chosen by ViptelaBfdRollupService.isV2Record. V2 records carry serials, interface names and
 * max/min/sum/count for each metric. Other records carry WAN IPs, which are resolved through
 * WanService, and a single value per metric. In both layouts the localToRemote flag decides which
 * stored end becomes local, and any failure yields null rather than an exception.
 */
package com.melritix.lanet.server.viptela.influx;

import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.viptela.ViptelaBfdRollupService;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;

import java.time.Duration;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class BfdRollupRecord2 implements TimedRecord {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * This logger is built through createThrottled with an interval argument of 60 * 1000, so
   * repeated conversion failures are rate limited instead of each being logged. Only convert uses
   * it.
   */
  private static final MsgLogger INFLUX_RECORD_CONVERT_ERROR = Log4jMsgLoggers.createThrottled( LOGGER, Level.ERROR, "failed to convert influx record to rollup record: %1$s", 60 * 1000 );

  private final long timeStampInNanos;

  private final String slaClassIndex;

  private final ViptelaStatusMetric jitterStatusMetric;
  private final ViptelaStatusMetric lossStatusMetric;
  private final ViptelaStatusMetric latencyStatusMetric;

  private final DeviceSerial localDeviceSerial;
  private final String localInterfaceName;
  private final DeviceSerial remoteDeviceSerial;
  private final String remoteInterfaceName;

  public BfdRollupRecord2(long timeStampInNanos, DeviceSerial localDeviceSerial, String localInterfaceName, DeviceSerial remoteDeviceSerial, String remoteInterfaceName, String slaClassIndex, ViptelaStatusMetric jitterStatusMetric, ViptelaStatusMetric lossStatusMetric,
      ViptelaStatusMetric latencyStatusMetric) {
    // The object fields are checked in the same order as the arguments. The timestamp, as a
    // primitive, is not checked.
    ValidationUtils.checkNull( localDeviceSerial );
    ValidationUtils.checkEmptyString( localInterfaceName );
    ValidationUtils.checkNull( remoteDeviceSerial );
    ValidationUtils.checkEmptyString( remoteInterfaceName );
    ValidationUtils.checkEmptyString( slaClassIndex );
    ValidationUtils.checkNull( jitterStatusMetric );
    ValidationUtils.checkNull( lossStatusMetric );
    ValidationUtils.checkNull( latencyStatusMetric );

    this.localDeviceSerial = localDeviceSerial;
    this.localInterfaceName = localInterfaceName;
    this.remoteDeviceSerial = remoteDeviceSerial;
    this.remoteInterfaceName = remoteInterfaceName;
    this.timeStampInNanos = timeStampInNanos;
    this.slaClassIndex = slaClassIndex;
    this.jitterStatusMetric = jitterStatusMetric;
    this.lossStatusMetric = lossStatusMetric;
    this.latencyStatusMetric = latencyStatusMetric;
  }

  /**
   * Rebuilds the record with every field except the timestamp copied, so the constructor checks
   * run again on the copy.
   */
  @Override
  public BfdRollupRecord2 withTimeStampInNanos(long timeStampInNanos) {
    return new BfdRollupRecord2(timeStampInNanos, localDeviceSerial, localInterfaceName, remoteDeviceSerial, remoteInterfaceName, slaClassIndex, jitterStatusMetric, lossStatusMetric,
        latencyStatusMetric);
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

  public DeviceSerial getLocalDeviceSerial() {
    return localDeviceSerial;
  }

  public String getLocalInterfaceName() {
    return localInterfaceName;
  }

  public DeviceSerial getRemoteDeviceSerial() {
    return remoteDeviceSerial;
  }

  public String getRemoteInterfaceName() {
    return remoteInterfaceName;
  }

  @Override
  public long getTimeStampInNanos() {
    return timeStampInNanos;
  }


  /**
   * Returns null in three cases: the non-v2 layout cannot resolve either WAN IP, or any exception
   * occurs during conversion. Callers must handle null. wanService is only used in the non-v2
   * branch.
   */
  public static BfdRollupRecord2 convert(InfluxRecord influxRecord, WanService wanService) {
    ValidationUtils.checkNull( influxRecord );
    try {

      // Stored time is in milliseconds; for example, 1500 ms becomes 1,500,000,000 ns. Overflow in
      // toNanos throws ArithmeticException, which the catch below turns into null.
      long timeStampNanos = Duration.ofMillis( influxRecord.getTimeMillis() ).toNanos();
      // This is a boxed Boolean, so a missing localToRemote field makes the if tests below throw
      // NullPointerException during unboxing. That exception is caught and the method returns
      // null.
      Boolean srcToDst = influxRecord.getBoolean( "localToRemote" );

      DeviceSerial localDeviceSerial;
      String localInterfaceName;
      DeviceSerial remoteDeviceSerial;
      String remoteInterfaceName;

      // The metric parts start as null, and the non-v2 branch fills only the max values. For
      // old-layout records, min, sum and count therefore reach ViptelaStatusMetric as null.
      Long jitterMax = null;
      Long jitterMin = null;
      Long jitterSum = null;
      Long jitterCount = null;

      Long lossMax = null;
      Long lossMin = null;
      Long lossSum = null;
      Long lossCount = null;

      Long latencyMax = null;
      Long latencyMin = null;
      Long latencySum = null;
      Long latencyCount = null;

      if ( ViptelaBfdRollupService.isV2Record( influxRecord ) == true ) {

        // A true flag keeps the stored local side as local. Otherwise both ends are swapped:
        // stored local A and remote B with the flag false give local B and remote A.
        if ( srcToDst ) {

          String localDeviceSerialString = influxRecord.getString( "localDeviceSerial" );
          localDeviceSerial = new DeviceSerial( localDeviceSerialString );
          localInterfaceName = influxRecord.getString( "localInterfaceName" );

          String remoteDeviceSerialString = influxRecord.getString( "remoteDeviceSerial" );
          remoteDeviceSerial = new DeviceSerial( remoteDeviceSerialString );
          remoteInterfaceName = influxRecord.getString( "remoteInterfaceName" );

        } else {
          String localDeviceSerialString = influxRecord.getString( "remoteDeviceSerial" );
          localDeviceSerial = new DeviceSerial( localDeviceSerialString );
          localInterfaceName = influxRecord.getString( "remoteInterfaceName" );

          String remoteDeviceSerialString = influxRecord.getString( "localDeviceSerial" );
          remoteDeviceSerial = new DeviceSerial( remoteDeviceSerialString );
          remoteInterfaceName = influxRecord.getString( "localInterfaceName" );

        }

        jitterMax = influxRecord.getLong( "jitterMax" );
        jitterMin = influxRecord.getLong( "jitterMin" );
        jitterSum = influxRecord.getLong( "jitterSum" );
        jitterCount = influxRecord.getLong( "jitterCount" );

        lossMax = influxRecord.getLong( "lossMax" );
        lossMin = influxRecord.getLong( "lossMin" );
        lossSum = influxRecord.getLong( "lossSum" );
        lossCount = influxRecord.getLong( "lossCount" );

        latencyMax = influxRecord.getLong( "latencyMax" );
        latencyMin = influxRecord.getLong( "latencyMin" );
        latencySum = influxRecord.getLong( "latencySum" );
        latencyCount = influxRecord.getLong( "latencyCount" );
      } else {
        String srcWanIp;
        String dstWanIp;

        // The same orientation rule as the v2 branch, applied here to the WAN IPs before they are
        // resolved to interfaces.
        if ( srcToDst ) {
          srcWanIp = influxRecord.getString( "localWanIp" );
          dstWanIp = influxRecord.getString( "remoteWanIp" );
        } else {
          srcWanIp = influxRecord.getString( "remoteWanIp" );
          dstWanIp = influxRecord.getString( "localWanIp" );
        }

        // Each IP is resolved to an interface entity. A miss on either end returns null right
        // away, without logging, unlike the exception path.
        InterfaceEntityId localInterfaceEntity = wanService.getInterfaceEntityFromWanInterfaceIp( new Ipv4Address( srcWanIp ) );
        if ( localInterfaceEntity == null ) {
          return null;
        }

        InterfaceEntityId remoteInterfaceEntity = wanService.getInterfaceEntityFromWanInterfaceIp( new Ipv4Address( dstWanIp ) );
        if ( remoteInterfaceEntity == null ) {
          return null;
        }

        localDeviceSerial = localInterfaceEntity.getDeviceSerial();
        localInterfaceName = localInterfaceEntity.getInterfaceName();
        remoteDeviceSerial = remoteInterfaceEntity.getDeviceSerial();
        remoteInterfaceName = remoteInterfaceEntity.getInterfaceName();

        // Old-layout records hold one value per metric, and it is stored in the max slot.
        jitterMax = influxRecord.getLong( "jitter" );
        lossMax = influxRecord.getLong( "loss" );
        latencyMax = influxRecord.getLong( "latency" );
      }

      // The SLA class index and the three status strings are read from the same field names in
      // both layouts.
      String slaClassIndex = influxRecord.getString( "slaClassIndex" );

      String jitterStatus = influxRecord.getString( "jitterStatus" );
      String lossStatus = influxRecord.getString( "lossStatus" );
      String latencyStatus = influxRecord.getString( "latencyStatus" );

      // Each status string is mapped to FlowStatus through getEnumForStoredValue. The constructor
      // checks run here, and any exception raised by them or by the mapping is caught below.
      return new BfdRollupRecord2( timeStampNanos, localDeviceSerial, localInterfaceName, remoteDeviceSerial, remoteInterfaceName, slaClassIndex,
          new ViptelaStatusMetric( FlowStatus.getEnumForStoredValue( jitterStatus ), jitterMax, jitterMin, jitterSum, jitterCount ),
          new ViptelaStatusMetric( FlowStatus.getEnumForStoredValue( lossStatus ), lossMax, lossMin, lossSum, lossCount ),
          new ViptelaStatusMetric( FlowStatus.getEnumForStoredValue( latencyStatus ), latencyMax, latencyMin, latencySum, latencyCount ) );
    } catch ( Exception e ) {
      // The full stack trace goes to the throttled logger, and the method returns null, so a bad
      // record reaches the caller as null rather than as a thrown exception.
      INFLUX_RECORD_CONVERT_ERROR.log( DebugUtils.getStackTraceString( e ) );
      return null;
    }
  }

}
