/*
 * Wraps one IpSlaGroupSchedule as a ChangeOp so it can be compared, printed and applied to a
 * ConfigModel later. Applying it hands the schedule to ConfigModel.addIpSlaGroupSchedule and
 * returns that call's result. Equality and hashing depend only on the wrapped schedule, so two ops
 * built from equal schedules count as the same change.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.Objects;

public class AddIpSlaGroupScheduleOp implements ChangeOp
{
   private final IpSlaGroupSchedule ipSlaGroupSchedule;

   public AddIpSlaGroupScheduleOp(final IpSlaGroupSchedule ipslaGroupSchedule)
   {
      // Null is rejected before the field is set, through ValidationUtils.checkNull, so
      // performChange never passes a null schedule to the model and every built op carries a
      // schedule.
      ValidationUtils.<IpSlaGroupSchedule>checkNull(ipslaGroupSchedule);
      this.ipSlaGroupSchedule = ipslaGroupSchedule;
   }

   /**
    * @return the ipSlaGroupSchedule
    */
   public IpSlaGroupSchedule getIpSlaGroupSchedule()
   {
      return this.ipSlaGroupSchedule;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.addIpSlaGroupSchedule(ipSlaGroupSchedule);
   }

   @Override
   public String toString()
   {
      return "AddIpSlaGroupSchedule[ipSlaGroupSchedule=" + ipSlaGroupSchedule + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddIpSlaGroupScheduleOp))
      {
         return false;
      }
      final AddIpSlaGroupScheduleOp op = (AddIpSlaGroupScheduleOp) o;
      return Objects.equals(this.ipSlaGroupSchedule, op.ipSlaGroupSchedule);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(this.ipSlaGroupSchedule);
   }

}
