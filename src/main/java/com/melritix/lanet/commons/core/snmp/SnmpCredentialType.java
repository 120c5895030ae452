package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Function;

public enum SnmpCredentialType implements Serializable {

    UNSPECIFIED,
    DEFAULT, // Default SNMP credentials
    EXPLICIT, // Explicitly entered credentials
    SNMP_CREDENTIALS_STORE_PROFILE, // SNMP credentials from the Credential Store, as part of a Credential Profile
    SNMP_CREDENTIALS_STORE; // SNMP credentials directly from the Credentials Store (not as part of a Credential Profile)

    private static final ImmutableMap<String, SnmpCredentialType> NAME_TO_ENUM_MAP;

    static {
        // Enum constants are created before this static block runs, so values() is complete here.
        NAME_TO_ENUM_MAP = Arrays.stream(SnmpCredentialType.values())
                .collect(ImmutableCollectors.toImmutableMap(Enum::name, Function.identity()));
    }

    /**
     * Returns the {@code SnmpCredentialType} enum constant with the specified name.
     *
     * @param name The string representing the name of this enum constant.
     * @return The enum constant corresponding to the specified name, or {@code null} if there is none.
     */
    public static SnmpCredentialType getEnumFromName(String name) {
        // Exact, case-sensitive match on the constant name: "DEFAULT" yields DEFAULT, "default"
        // yields null.
        return NAME_TO_ENUM_MAP.get(name);
    }
}
