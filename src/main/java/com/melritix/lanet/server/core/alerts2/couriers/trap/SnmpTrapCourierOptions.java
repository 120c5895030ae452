/*
 * Immutable options value for the SNMP trap courier, tagged with the SNMP_TRAP type and holding
 * the list of trap destinations. Equality, hashing and the string form depend only on that list.
 */
package com.melritix.lanet.server.core.alerts2.couriers.trap;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfigOptions;

import java.util.List;
import java.util.Objects;

public class SnmpTrapCourierOptions extends AlertCourierConfigOptions
{
  private final List<SnmpConnectionInfo> trapDestinations;

  public SnmpTrapCourierOptions(List<SnmpConnectionInfo> trapDestinations)
  {
    super(Type.SNMP_TRAP);
    ValidationUtils.checkNull(trapDestinations);
    // A null list is rejected before it is stored as an immutable list.
    this.trapDestinations = CollectionUtils.toImmutableList(trapDestinations);
  }

  public List<SnmpConnectionInfo> getRecipients()
  {
    return this.trapDestinations;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Comparing classes exactly means an instance of a subclass is never equal to an instance of
    // this class.
    if (o == null || getClass() != o.getClass()) return false;
    SnmpTrapCourierOptions that = (SnmpTrapCourierOptions) o;
    // List equality depends on order, so the same destinations listed in a different order compare
    // unequal.
    return Objects.equals(trapDestinations, that.trapDestinations);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(trapDestinations);
  }

  @Override
  public String toString()
  {
    return "SnmpTrapCourierOptions{" +
           "trapDestinations=" + trapDestinations +
           '}';
  }
}
