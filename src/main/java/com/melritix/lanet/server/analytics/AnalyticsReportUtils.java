package com.melritix.lanet.server.analytics;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * Contains helper methods for analytics reports.
 */
public class AnalyticsReportUtils
{
   /**
    * Replaces a serial number field in a {@link Recordset} with an alternate {@link DeviceSerial}.
    *
    * @param recordset the recordset to transform
    * @param sourceField the name of the string field to convert to a {@link DeviceSerial}.
    * @param replacementFieldName the name of the new {@link DeviceSerial} field to
    *                             replace the source field.
    *
    */
   public static void replaceSerialField(Recordset recordset,
                                         String sourceField,
                                         String replacementFieldName)
   {
      // The replacement field is added and filled before the source is removed, because the update
      // reads values from the source field. The two names must differ, or the final removal
      // deletes the new field.
      ValidationUtils.checkNull(recordset);
      ValidationUtils.checkNull(sourceField);
      ValidationUtils.checkNull(replacementFieldName);

      // add the planned field first
      recordset.addField(new FieldDef(replacementFieldName, "DeviceSerial", true));

      // update the planned field with values from the source field
      recordset.update()
            .set(replacementFieldName, sourceField, AnalyticsReportUtils::toSerial)
            .execute();

      // now it is safe to delete the source field
      recordset.removeField(sourceField);
   }

   private static DeviceSerial toSerial(String serial)
   {
      // A null serial stays null, so rows without a serial carry an empty DeviceSerial value
      // instead of failing the update.
      return (serial == null ? null : new DeviceSerial(serial));
   }
}
