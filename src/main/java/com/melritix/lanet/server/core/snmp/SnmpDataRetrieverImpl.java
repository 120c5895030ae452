package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.snmp.SnmpObject;

/**
 * Reads single SNMP values for a device identified by serial, using the connection settings stored
 * for that device.
 */
public class SnmpDataRetrieverImpl implements SnmpDataRetriever {

  /**
   * Allows us to shutdown this SnmpDataRetriever.
   */
  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
  private final ConnectionSettingsManager connectionSettingsManager;

  /**
   * A connection manager for SNMP capabilities.
   */
  private final SnmpManager snmpManager;

  /**
   * Construct a new SnmpDataRetriever that retrieves SnmpObjects for a given OID, using the SNMP
   * connection information of the given device.
   *
   * @param connectionSettingsManager the connectionSettingsManager to read from for SNMP connections information.
   * @param snmpManager               the snmpManager to use to access the SnmpTarget.
   */
  public SnmpDataRetrieverImpl(SnmpManager snmpManager, ConnectionSettingsManager connectionSettingsManager) {
    ValidationUtils.checkNull(connectionSettingsManager);
    ValidationUtils.checkNull(snmpManager);
    this.connectionSettingsManager = connectionSettingsManager;
    this.snmpManager = snmpManager;
  }

  @Override
  public SnmpObject getSnmpObject(DeviceSerial serial, Oid oid) throws ConnectionUnavailableException {
    SnmpObject myObject = null;
    // No connection info for the serial throws ConnectionUnavailableException, while a device that
    // is known but fails the query yields null.
    SnmpConnectionInfo connInfo = connectionSettingsManager.getSnmpConnectionInfo(serial);
    if (connInfo != null) {
      SnmpTarget target = snmpManager.getSnmpTarget(connInfo);
      target.setOid(oid);
      try {
        SnmpVarBind varBind = target.getVarBind();
        // A response whose variable is null also yields a null result.
        if (varBind.getVariable() != null) {
          myObject = new SnmpObject(varBind.getVariableString(), varBind.getVariable().getType());
        }
      } catch (SnmpException se) {
        // Any SnmpException, such as a timeout, becomes null, so callers cannot tell a failed
        // query from an absent value.
        myObject = null;
      }
    } else {
      throw new ConnectionUnavailableException("could not locate device");
    }
    return myObject;
  }

  public void close() {
    // Shuts down only this retriever's own synchronizer; the SnmpManager it was given is left
    // open.
    shutdown.shutdownAndWait();
  }

}
