/*
 * Translates SNMP credential selections between REST requests, the internal
 * SnmpConnectionSettingsSpec variants and the response form sent back. getSpecFromRequest reads
 * the request's type string and builds the matching spec, first checking that a named profile or
 * the default credentials exist. createResponse goes the other way: it switches on the spec's enum
 * type, emits the same type strings ("manual", "profile", "default", "snmpCredentialsStore",
 * "unspecified") and adds credential details looked up from the managers.
 * convertConnectionSettingsToSpec and resolveSettingsToSpec wrap raw settings in an explicit spec,
 * or fall back to a supplied spec or the default spec. All methods are static and share no state.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreConverter;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.ManualSnmpCredentialRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.ProfileSnmpCredentialRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.TypedSnmpCredentialRequest;
import com.melritix.lanet.server.rest.responses.snmp.SnmpConnectionSettingsSpecResponse;
import com.melritix.lanet.server.rest.responses.snmp.SnmpCredentialsStoreResponseSettings;

public class SnmpConnectionSettingsSpecUtils {

    /**
     * Non-null settings are wrapped in an ExplicitSnmpConnectionSettingsSpec, and null settings
     * yield the given fallback, so (null, Unspecified) returns the Unspecified singleton. The
     * fallback goes through ValidationUtils.checkNull first, even when it ends up unused.
     */
    public static SnmpConnectionSettingsSpec convertConnectionSettingsToSpec(SnmpConnectionSettings snmpConnectionSettings, SnmpConnectionSettingsSpec defaultSnmpConnectionSettingsSpec) {
        ValidationUtils.checkNull(defaultSnmpConnectionSettingsSpec);

        if (snmpConnectionSettings != null)
            return new ExplicitSnmpConnectionSettingsSpec(snmpConnectionSettings);
        else
            return defaultSnmpConnectionSettingsSpec;
    }

    /**
     * When useDefault is true the settings argument is ignored. When it is false, null settings
     * still fall back to the default spec, so only (false, non-null) gives an explicit spec.
     * Unlike the "default" branch of getSpecFromRequest, nothing here checks that default settings
     * are configured.
     */
    public static SnmpConnectionSettingsSpec resolveSettingsToSpec(boolean useDefault, SnmpConnectionSettings snmpConnectionSettings) {
        return useDefault ? DefaultSnmpConnectionSettingsSpec.getInstance() : convertConnectionSettingsToSpec(snmpConnectionSettings, DefaultSnmpConnectionSettingsSpec.getInstance());
    }

    public static SnmpConnectionSettingsSpec getSpecFromRequest(TypedSnmpCredentialRequest snmpCredentialRequest, ConnectionSettingsManager connectionSettingsManager, SnmpCredentialsStoreManager snmpCredentialsStoreManager) throws IllegalArgumentException {
        // Init.
        ValidationUtils.checkNull(snmpCredentialRequest);
        ValidationUtils.checkNull(snmpCredentialsStoreManager);
        // The type string selects the spec variant and fixes which concrete request class
        // getCredential() must return for the casts below; a mismatch ends in ClassCastException.
        final String type = snmpCredentialRequest.getType();

        switch (type) {
            // Manual credentials are converted into settings. If the conversion yields null, the
            // result falls back to the Unspecified spec, not the default one.
            case "manual":
                // Init.
                final ManualSnmpCredentialRequest manualCredentialRequest = (ManualSnmpCredentialRequest) snmpCredentialRequest.getCredential();
                final SnmpConnectionSettings snmpConnectionSettings = SnmpCredentialsStoreConverter.convertBasicRequest(manualCredentialRequest);

                // Done.
                return convertConnectionSettingsToSpec(snmpConnectionSettings, UnspecifiedSnmpConnectionSettingsSpec.getInstance());

            // The profile is looked up only to reject unknown ids. The returned spec keeps just
            // the id, so the settings themselves are fetched again when a response is built.
            case "profile":
                final String id = ((ProfileSnmpCredentialRequest) snmpCredentialRequest.getCredential()).getId();
                final ConfiguredSnmpConnectionSettings profile = snmpCredentialsStoreManager.getProfile(id);
                // Check.
                if (profile == null)
                    throw new IllegalArgumentException("The request does not contain a valid SNMP credential store profile: " + id);

                // Done.
                return new ProfileSnmpConnectionSettingsSpec(id);

            case "default":

                // Choosing the default is refused with IllegalStateException, not the declared
                // IllegalArgumentException, when no default settings are configured.
                if (connectionSettingsManager.getDefaultSnmpConnectionSettings() == null) throw new IllegalStateException("Default credentials have not been configured");

                // Done
                return DefaultSnmpConnectionSettingsSpec.getInstance();

            case "snmpCredentialsStore":
                // Done
                return SnmpCredentialStoreConnectionSettingsSpec.getInstance();

            case "unspecified":
                // Done
                return UnspecifiedSnmpConnectionSettingsSpec.getInstance();

            // String switches compare with equals, so matching is case-sensitive and "Manual", for
            // example, lands here.
            default:
                throw new IllegalArgumentException("Unrecognized request type: " + type);
        }
    }

    /**
     * Inverts getSpecFromRequest: each spec type maps back to the request type string it was
     * parsed from. For default, profile and explicit specs it also fills in the converted SNMP
     * version, the port and the full converted settings.
     */
    public static SnmpConnectionSettingsSpecResponse createResponse(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec, ConnectionSettingsManager connectionSettingsManager, SnmpCredentialsStoreManager snmpCredentialsStoreManager) throws IllegalArgumentException, IllegalStateException {
        ValidationUtils.checkNull(snmpConnectionSettingsSpec);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(snmpCredentialsStoreManager);

        String type;
        String credPrimaryId;
        String credName;
        String credSnmpVersion;
        Integer credSnmpPort;
        SnmpCredentialsStoreResponseSettings settingsReponse;

        switch (snmpConnectionSettingsSpec.getType()) {
            case DEFAULT:
                type = "default";
                credPrimaryId = null;
                credName = null;
                final SnmpConnectionSettings defaultSnmpConnectionSettings = connectionSettingsManager.getDefaultSnmpConnectionSettings();
                // If no default is configured, the response still reports type "default" but with
                // null version, port and settings, whereas getSpecFromRequest would refuse that
                // selection.
                settingsReponse = defaultSnmpConnectionSettings != null ? SnmpCredentialsStoreConverter.convert(defaultSnmpConnectionSettings) : null;
                credSnmpVersion = defaultSnmpConnectionSettings != null ? SnmpCredentialsStoreConverter.convert(defaultSnmpConnectionSettings.getSnmpVersion()) : null;
                credSnmpPort = defaultSnmpConnectionSettings != null ? defaultSnmpConnectionSettings.getPort() : null;
                return new SnmpConnectionSettingsSpecResponse(type, credPrimaryId, credName, credSnmpVersion, credSnmpPort, settingsReponse);

            case SNMP_CREDENTIALS_STORE_PROFILE:
                type = "profile";
                // A spec of this type must be a ProfileSnmpConnectionSettingsSpec, otherwise the
                // cast throws ClassCastException.
                credPrimaryId = ((ProfileSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec).getId();
                // The profile is re-read because the spec holds only its id. A profile deleted
                // after the spec was built leads to the IllegalStateException below.
                final ConfiguredSnmpConnectionSettings profileSettings = snmpCredentialsStoreManager.getProfile(credPrimaryId);

                // Check.
                if (profileSettings == null)
                    throw new IllegalStateException("Profile ID Not Found: " + credPrimaryId);

                credName = profileSettings != null ? profileSettings.getName() : null;
                credSnmpVersion = SnmpCredentialsStoreConverter.convert(profileSettings.getSettings().getSnmpVersion());
                credSnmpPort = profileSettings.getSettings().getPort();
                settingsReponse = SnmpCredentialsStoreConverter.convert(profileSettings.getSettings());
                return new SnmpConnectionSettingsSpecResponse(type, credPrimaryId, credName, credSnmpVersion, credSnmpPort, settingsReponse);

            // Store-wide and unspecified selections name no single credential, so only the type
            // string is set and name, version, port and settings are null.
            case SNMP_CREDENTIALS_STORE:
                type = "snmpCredentialsStore";
                credPrimaryId = null;

                // Done.
                return new SnmpConnectionSettingsSpecResponse(type, credPrimaryId, null, null, null, null);

            case UNSPECIFIED:
                type = "unspecified";
                credPrimaryId = null;

                // Done.
                return new SnmpConnectionSettingsSpecResponse(type, credPrimaryId, null, null, null, null);

            case EXPLICIT:
                type = "manual";
                credPrimaryId = null;

                // Init.
                final ExplicitSnmpConnectionSettingsSpec explicitSnmpConnectionSettingsSpec = (ExplicitSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec;
                // Explicit specs carry their own settings, so no manager lookup is needed here;
                // the name stays null.
                final SnmpConnectionSettings snmpConnectionSettings = explicitSnmpConnectionSettingsSpec.getSnmpConnectionSettings();
                settingsReponse = SnmpCredentialsStoreConverter.convert(snmpConnectionSettings);
                return new SnmpConnectionSettingsSpecResponse(type, credPrimaryId, null, SnmpCredentialsStoreConverter.convert(snmpConnectionSettings.getSnmpVersion()), snmpConnectionSettings.getPort(), settingsReponse);
        }
        // Reached only for an enum constant with no case above, since each handled case returns
        // directly.
        throw new IllegalArgumentException("Unsupported SNMP connection settings specification type: " + snmpConnectionSettingsSpec.getType().name());
    }

    private SnmpConnectionSettingsSpecUtils() {
    }

}
