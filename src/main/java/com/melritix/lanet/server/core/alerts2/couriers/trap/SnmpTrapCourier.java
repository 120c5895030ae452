/*
 * Sends alerts as SNMP traps to targets resolved once at construction. deliver computes the trap
 * OID and variable bindings once per alert and sends the same trap to each target. Each send sits
 * between acquire and release on a shutdown synchronizer, which lets shutdown wait for sends in
 * progress before clearing local users from SNMPv3 targets. A failure at one target is logged and
 * does not stop delivery to the rest.
 */
package com.melritix.lanet.server.core.alerts2.couriers.trap;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.AlertDtoToSnmpVarMapper;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpV3Target;

import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

@ThreadSafe
public class SnmpTrapCourier implements AlertCourier
{
  private static final Logger LOGGER = LogManager.getLogger();
  private static final AlertCourierType COURIER_TYPE = AlertCourierType.SNMP_TRAP;

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  private final SnmpManager snmpManager;
  private final List<SnmpTarget> trapDestinations;
  private final AlertDtoToSnmpVarMapper mapper;

  public SnmpTrapCourier(SnmpManager snmpManager,
                         AlertDisplayFormatterManager displayFormatterManager,
                         List<SnmpConnectionInfo> trapDestinations)
  {
    ValidationUtils.checkAllNull(snmpManager, displayFormatterManager, trapDestinations);
    this.snmpManager = snmpManager;
    // Connection infos are turned into targets through the SNMP manager once, here; the target
    // list does not change afterwards.
    this.trapDestinations = trapDestinations.stream().map(this.snmpManager::getSnmpTarget).collect(Collectors.toList());
    this.mapper = new AlertDtoToSnmpVarMapper(displayFormatterManager);
  }

  @Override
  public void deliver(AlertDto<?> data)
  {
    // A null alert is ignored instead of rejected.
    if (data == null)
      return;
    if (!this.trapDestinations.isEmpty())
    {
      // The OID and bindings are built once, outside the loop, and the same values go to every
      // target.
      OID trapOid = this.mapper.getTrapOidForAlertDto(data);
      List<VariableBinding> varBinds = this.mapper.mapAlertDtoToVarBinds(data);
      // When acquire fails, that target is skipped without sending; release runs only after a
      // successful acquire.
      for (SnmpTarget target : this.trapDestinations)
        if (this.shutdownSynchronizer.acquire())
          try
          {
            target.sendVarBindsAsTrap(trapOid, varBinds);
          }
          catch (SnmpException e)
          {
            // A failed send is logged as a warning and the loop goes on to the next target.
            LOGGER.warn("Failed to deliver alert as snmp trap", e);
          }
          finally
          {
            this.shutdownSynchronizer.release();
          }
    }
  }

  @Override
  public AlertCourierType getAlertCourierType()
  {
    return COURIER_TYPE;
  }

  @Override
  public void shutdown()
  {
    // The synchronizer is shut down first so that no send is still using a target while its USM
    // users are cleared.
    this.shutdownSynchronizer.shutdownAndWait();
    for (SnmpTarget target : this.trapDestinations)
      if (target instanceof SnmpV3Target)
        ((SnmpV3Target) target).clearLocalUsersFromUSM();
  }
}
