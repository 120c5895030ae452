/*
 * Represents an SNMP OID index as an alert source field labelled "OID Index", with the formatted
 * OID as its display value. JsonRawValue carries the event time, the device serial, the same
 * formatted OID and the configuration UUID, all converted to strings.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.time.Instant;
import java.util.UUID;

public class OidSourceField
        extends AbstractAlertDisplaySourceField
{
    private final JsonRawValue rawValue;

    public OidSourceField(Instant time, DeviceSerial deviceSerial, Oid oidIndex, UUID oidConfigId)
    {
        super(AlertDisplaySourceFieldType.OID_INDEX, oidIndex.format());

        ValidationUtils.checkNull(time);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(oidIndex);
        ValidationUtils.checkNull(oidConfigId);

        // All four inputs have passed the checks above before the raw value is built from them.
        rawValue = new JsonRawValue(time, deviceSerial, oidIndex, oidConfigId);
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }

    public class JsonRawValue
    {
        @JsonProperty
        private final String time;

        @JsonProperty
        private final String deviceSerial;

        @JsonProperty
        private final String oidIndex;

        @JsonProperty
        private final String oidConfigId;

        /**
         * Converts each input to a string once. The time goes through ResponseUtils, the serial
         * through getSerialString and the OID through format(). The UUID goes through toString(),
         * which gives the standard hyphenated 36-character form.
         */
        JsonRawValue(Instant time, DeviceSerial deviceSerial, Oid oidIndex, UUID oidConfigId)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(oidIndex);
            ValidationUtils.checkNull(oidConfigId);

            this.time = ResponseUtils.convertToStandardTime(time);
            this.deviceSerial = deviceSerial.getSerialString();
            this.oidIndex = oidIndex.format();
            this.oidConfigId = oidConfigId.toString();
        }

        public String getTime()
        {
            return time;
        }

        public String getDeviceSerial()
        {
            return deviceSerial;
        }

        public String getOidIndex()
        {
            return oidIndex;
        }

        public String getOidConfigId()
        {
            return oidConfigId;
        }
    }
}
