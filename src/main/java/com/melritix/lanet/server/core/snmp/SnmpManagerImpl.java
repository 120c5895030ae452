package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Owns the UDP transport and the Snmp instance shared by every target it creates, and hands each
 * target its get-bulk wrapper.
 */
public class SnmpManagerImpl implements SnmpManager, BasicSnmpManager {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final SnmpGetBulkWrapper PASSTHROUGH_GET_BULK_WRAPPER = new NoOpSnmpGetBulkWrapper();

  /**
   * Port 0 lets the operating system choose any free local UDP port.
   */
  public static final int SNMP_DEFAULT_PORT = 0;

  static {
    // Register additional privacy protocols
    SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
    // The static block runs once per class load and registers these protocols in the process-wide
    // SecurityProtocols instance, so every Snmp session in the JVM can use them.
    SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
    SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
  }

  private final LiveActionSnmp snmpObject;
  private final SnmpGetBulkWrapper snmpWrapper;

  /**
   * Creates an SNMP management object that runs the get-bulk queries through the given wrapper
   */
  public SnmpManagerImpl(final LocalEngineIdProvider localEngineIdProvider,
                         final SnmpGetBulkWrapper snmpWrapper,
                         final int port) throws UnknownHostException, IOException {
    ValidationUtils.checkNull(localEngineIdProvider);
    ValidationUtils.checkNull(snmpWrapper);
    // Negative ports are rejected; 0 still means an operating-system-chosen port.
    ValidationUtils.checkNegative(port);
    this.snmpWrapper = snmpWrapper;

    // Create Transport Mapping
    LOGGER.info("Starting SNMP manager using port: " + port);
    DefaultUdpTransportMapping transportMapping = null;
    try {
      transportMapping = new DefaultUdpTransportMapping(new UdpAddress(port));
      // Requests a 64 MiB buffer (67,108,864 bytes). The operating system may grant less, so the
      // size actually obtained is logged next.
      transportMapping.setReceiveBufferSize(67_108_864);
      LOGGER.info("SNMP using received buffer size (Byte): " + transportMapping.getReceiveBufferSize());
      LOGGER.info("SNMP using max inbound message size (Byte): " + transportMapping.getMaxInboundMessageSize());
      LOGGER.info("SNMP using socket timeout: " + transportMapping.getSocketTimeout());
    } catch (Exception e) {
      // Verify if the port is in use
      if (ExceptionUtils.containsNestedException(e, BindException.class)) {
        // A BindException anywhere in the cause chain means the port is taken and gets its own
        // status message. Every failure is rethrown after the status is set.
        ServerStatusService.setErrorStatus("SNMP manager port " + port + " is currently in use by another process.");
      } else {
        ServerStatusService.setErrorStatus();
      }
      throw e;
    }

    // Start transport mapping
    transportMapping.listen();

    // Create Snmp object
    snmpObject = new LiveActionSnmp(transportMapping);

    // Register the user-based security model used for SNMPv3 messages
    USM usm = new USM(
        SecurityProtocols.getInstance(),
        new OctetString(MPv3.createLocalEngineID()),
        0);
    // Registered in the process-wide SecurityModels instance, so it applies to all SNMPv3 traffic
    // in the JVM.
    SecurityModels.getInstance().addSecurityModel(usm);

    // The provider's engine ID is used as the local engine ID, with engine boots and time both
    // starting at 0.
    snmpObject.setLocalEngine(localEngineIdProvider.getLocalEngineIdBytes(), 0, 0);
  }

  /**
   * Creates an SNMP management object on the default port that passes get-bulk queries through unchanged
   */
  public SnmpManagerImpl(final LocalEngineIdProvider localEngineIdProvider) throws UnknownHostException, IOException {
    // Chains to the pass-through wrapper on port 0.
    this(localEngineIdProvider, SNMP_DEFAULT_PORT);
  }

  /**
   * Creates an SNMP management object that passes get-bulk queries through unchanged
   *
   * @param port the port to open the manager on
   */
  public SnmpManagerImpl(final LocalEngineIdProvider localEngineIdProvider, final int port) throws UnknownHostException,
                                                                                                   IOException {
    this(localEngineIdProvider, PASSTHROUGH_GET_BULK_WRAPPER, port);
  }

  /**
   * @param connectionInfo The connection information for the device used to retrieve the snmp target.
   * @return A SNMP target that suits the underlying connection info.
   */
  @Override
  public SnmpTarget getSnmpTarget(final SnmpConnectionInfo connectionInfo) {
    // Anything that is not Snmp3ConnectionInfo is cast to Snmp2ConnectionInfo. Another subtype
    // throws ClassCastException, and a null passes the cast and reaches SnmpV2Target as null.
    if (connectionInfo instanceof Snmp3ConnectionInfo) {
      return new SnmpV3Target(snmpObject, (Snmp3ConnectionInfo) connectionInfo, snmpWrapper);
    }
    return new SnmpV2Target(snmpObject, (Snmp2ConnectionInfo) connectionInfo, snmpWrapper);
  }

  /**
   * @param connectionInfo The connection information for the device used to retrieve the snmp target.
   * @return A SNMP target that suits the underlying connection info and bypass group requests
   */
  @Override
  public SnmpTarget getBasicSnmpTarget(final SnmpConnectionInfo connectionInfo) {
    ValidationUtils.checkNull(connectionInfo);
    if (connectionInfo instanceof Snmp3ConnectionInfo) {
      return new SnmpV3Target(snmpObject, (Snmp3ConnectionInfo) connectionInfo, PASSTHROUGH_GET_BULK_WRAPPER);
    }
    return new SnmpV2Target(snmpObject, (Snmp2ConnectionInfo) connectionInfo, PASSTHROUGH_GET_BULK_WRAPPER);
  }

  /**
   * @param connectionInfo The SNMP connection settings of the engine ID to remove.
   */
  @Override
  public void removeCachedEngineId(SnmpConnectionInfo connectionInfo) {
    if (connectionInfo instanceof Snmp3ConnectionInfo) {
      snmpObject.removeCachedEngineId(new UdpAddress(connectionInfo.getAddress().format() + "/" + connectionInfo.getPort()).toString());
    }
  }

}
