/*
 * Turns one requested SNMP trap recipient into connection settings. For SNMPv3 it can backfill
 * passwords the request left out. It does this from the courier's current options, matching the
 * stored recipient by address and version, so a client can resend a recipient without repeating
 * its secrets.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3Credentials;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourierOptions;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreConverter;
import com.melritix.lanet.server.rest.requests.snmp.SnmpConnectionInfoRequest;

public final class SnmpTrapCourierOptionsRequestConverter {

    /**
     * Throws even if reached by reflection, so the class can only be used through its static
     * methods.
     */
    private SnmpTrapCourierOptionsRequestConverter() {
        throw new IllegalStateException();
    }

    /**
     * Returns the settings decoded from the request unchanged, except in one case: a V3 request
     * with a missing auth or enc password that matches a stored V3 recipient at the same address.
     */
    public static SnmpConnectionSettings convertSnmpConnectionRequest(
            final SnmpTrapCourierOptions oldCourierOptions, final SnmpConnectionInfoRequest snmpRequest
    ) {
        ValidationUtils.checkAllNull(oldCourierOptions, snmpRequest);
        final Ipv4Address address = snmpRequest.getAddress();
        // Decodes the requested settings first. The version check below depends on the decoded
        // result, not on the raw request.
        final SnmpConnectionSettings requestedConnectionSettings = SnmpCredentialsStoreConverter.convertBasicRequest(
                snmpRequest.getSnmpSettings()
        );

        if (requestedConnectionSettings.getSnmpVersion().equals(SnmpVersion.V3)) {
            final Snmp3ConnectionSettings v3RequestedConnectionSettings =
                    (Snmp3ConnectionSettings) requestedConnectionSettings;

            // The lookup runs if either password is null. Only the null one is replaced later,
            // because the merge keeps any password the request did supply.
            if (v3RequestedConnectionSettings.getAuthPassword() == null ||
                    v3RequestedConnectionSettings.getEncPassword() == null) {
                // findAny picks an arbitrary entry if several stored V3 recipients share this
                // address.
                final SnmpConnectionInfo oldConnectionInfo = oldCourierOptions.getRecipients().stream()
                        .filter(connectionInfo -> connectionInfo.getAddress().equals(address) &&
                                connectionInfo.getSnmpVersion().equals(SnmpVersion.V3))
                        .findAny()
                        .orElse(null);

                // With no stored match, the requested settings are returned with their null
                // passwords still in place.
                if (oldConnectionInfo != null) {
                    return mergev3Settings((Snmp3ConnectionSettings) oldConnectionInfo.getSettings(),
                            v3RequestedConnectionSettings
                    );
                }
            }
        }

        return requestedConnectionSettings;
    }

    /**
     * Merges each password separately, with the new value winning whenever it is non-null.
     * Example: new auth "x" with enc null, and old auth "a" with enc "b", gives auth "x" and enc
     * "b". The non-credential params always come from the new settings.
     */
    private static Snmp3ConnectionSettings mergev3Settings(
            final Snmp3ConnectionSettings oldConnectionSettings, final Snmp3ConnectionSettings newConnectionSettings
    ) {
        ValidationUtils.checkAllNull(oldConnectionSettings, newConnectionSettings);
        final Snmp3Credentials oldCredentials = oldConnectionSettings.getCredentials();
        final Snmp3Credentials mergedCredentials
                = new Snmp3Credentials(
                newConnectionSettings.getAuthPassword() == null ? oldCredentials.getAuthPassword() :
                        newConnectionSettings.getAuthPassword(),
                newConnectionSettings.getEncPassword() == null ? oldCredentials.getEncPassword() :
                        newConnectionSettings.getEncPassword()
        );
        return new Snmp3ConnectionSettings(newConnectionSettings.getParams(), mergedCredentials);
    }

}
