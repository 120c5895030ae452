package com.melritix.lanet.commons.text;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.DeviceId;

public class DeviceIdToStringParser implements ToStringParser<DeviceId> {
    private final boolean useSystemName;
    private final String nullValueString;

    /**
     * Creates DeviceIdToStringParser
     *
     * @param useSystemName   specifies whether the system name or the host name will be used
     * @param nullValueString string to output if value to parse is null
     */
    public DeviceIdToStringParser(boolean useSystemName, String nullValueString) {
        // Null is rejected, so a null DeviceId always maps to a non-null string.
        ValidationUtils.checkNull(nullValueString);
        this.useSystemName = useSystemName;
        this.nullValueString = nullValueString;
    }

    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(DeviceId value) throws Exception {
        if (value == null) {
            return this.getNullValueString();
        }

        // The null-value string replaces only a null DeviceId, not a null name.
        return this.useSystemName ? value.getSystemName() : value.getHostName();

    }
}
