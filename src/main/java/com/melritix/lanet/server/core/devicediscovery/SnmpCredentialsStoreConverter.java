/*
 * Translates SNMP credential profiles between REST request and response objects and the core
 * connection-settings model. Incoming requests are routed on their version string together with
 * the concrete settings subtype to private builders for v2c or v3 settings. Outgoing conversion
 * routes on the runtime class of the settings and maps the version enum back to the same version
 * strings. The same two stringers parse protocol names on input and format them on output. Invalid
 * input surfaces as IllegalArgumentException.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.SnmpEncProtocolStringer;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionParams;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionParams;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3Credentials;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsStoreRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsStoreRequestSettings;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsV2StoreRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsV3StoreRequest;
import com.melritix.lanet.server.rest.responses.snmp.SnmpCredentialsStoreResponse;
import com.melritix.lanet.server.rest.responses.snmp.SnmpCredentialsStoreResponseSettings;
import com.melritix.lanet.server.rest.responses.snmp.SnmpCredentialsV2StoreResponse;
import com.melritix.lanet.server.rest.responses.snmp.SnmpCredentialsV3StoreResponse;

public class SnmpCredentialsStoreConverter {
    /**
     * Shared by the request and response paths, so v3 protocol names are parsed and printed with
     * one naming scheme.
     */
    private static final EnumStringer<SnmpAuthProtocol> AUTH_STRINGER = new EnumStringer<>(SnmpAuthProtocol.class);
    private static final Stringer<SnmpEncProtocol> ENC_STRINGER = new SnmpEncProtocolStringer();
    /**
     * Matching against incoming versions ignores case, so "V2C" is accepted, but responses always
     * carry these exact lower-case constants; ALLOWABLE_VERSIONS therefore reads "v2c,v3".
     */
    public static final String SNMP_VERSION_2C = "v2c";
    public static final String SNMP_VERSION_3 = "v3";
    public static final String ALLOWABLE_VERSIONS = SNMP_VERSION_2C + "," + SNMP_VERSION_3;

    /**
     * Builds a named profile from a full store request. Profile name and port are mandatory. A
     * version is accepted only when the settings object has the matching subtype, so "v3" paired
     * with v2 settings is rejected the same way as an unknown version. The profile is built from
     * the name, the literal "0", 0L and the converted settings.
     */
    public static ConfiguredSnmpConnectionSettings convert(SnmpCredentialsStoreRequest request) {
        ValidationUtils.checkNull(request);

        String profileName = request.getProfileName();
        if (profileName == null) {
            throw new IllegalArgumentException("Profile Name is missing");
        }

        String snmpVersion = request.getSnmpVersion();
        SnmpCredentialsStoreRequestSettings settingsRequest = request.getSettings();
        Integer port = request.getPort();

        if (port == null) {
            throw new IllegalArgumentException("Port is missing");
        }

        SnmpConnectionSettings settings;
        // A null version makes equalsIgnoreCase return false on both branches, so it ends in the
        // error branch rather than failing earlier.
        if (SNMP_VERSION_2C.equalsIgnoreCase(snmpVersion) && (settingsRequest instanceof SnmpCredentialsV2StoreRequest)) {
            SnmpCredentialsV2StoreRequest requestCredentials = (SnmpCredentialsV2StoreRequest) settingsRequest;
            settings = convert(requestCredentials, port);
        } else if (SNMP_VERSION_3.equalsIgnoreCase(snmpVersion) && (settingsRequest instanceof SnmpCredentialsV3StoreRequest)) {
            SnmpCredentialsV3StoreRequest requestCredentials = (SnmpCredentialsV3StoreRequest) settingsRequest;
            settings = convert(requestCredentials, port);
        } else {
            throw new IllegalArgumentException("Unable to support SNMP Version type: " + snmpVersion);
        }
        return new ConfiguredSnmpConnectionSettings(request.getProfileName(), "0", 0L, settings);
    }

    /**
     * Converts a request that carries no profile name into bare connection settings, using the
     * same version-and-subtype routing as convert. A null or empty version is rejected up front
     * with its own message. The result is not wrapped in a profile.
     */
    public static SnmpConnectionSettings convertBasicRequest(SnmpCredentialRequest request) throws IllegalArgumentException{
        ValidationUtils.checkNull(request);

        String snmpVersion = request.getSnmpVersion();
        if (StringUtils.isNullOrEmptyString(snmpVersion)) {
            throw new IllegalArgumentException("SNMP version is not specified");
        }

        SnmpCredentialsStoreRequestSettings settingsRequest = request.getSettings();
        Integer port = request.getPort();

        SnmpConnectionSettings settings;
        if (SNMP_VERSION_2C.equalsIgnoreCase(snmpVersion) && (settingsRequest instanceof SnmpCredentialsV2StoreRequest)) {
            SnmpCredentialsV2StoreRequest requestCredentials = (SnmpCredentialsV2StoreRequest) settingsRequest;
            settings = convert(requestCredentials, port);
        } else if (SNMP_VERSION_3.equalsIgnoreCase(snmpVersion) && (settingsRequest instanceof SnmpCredentialsV3StoreRequest)) {
            SnmpCredentialsV3StoreRequest requestCredentials = (SnmpCredentialsV3StoreRequest) settingsRequest;
            settings = convert(requestCredentials, port);
        } else {
            throw new IllegalArgumentException("Unsupported SNMP Version type: " + snmpVersion);
        }
        return settings;
    }

    /**
     * Used for settings that are not a stored profile, so the response's first two arguments are
     * null. The version string and settings body come from the same helpers used for stored
     * profiles.
     */
    public static SnmpCredentialsStoreResponse convertSimpleResponse(SnmpConnectionSettings settings) {
        ValidationUtils.checkNull(settings);

        SnmpCredentialsStoreResponseSettings settingsReponse = convert(settings);
        SnmpCredentialsStoreResponse response = new SnmpCredentialsStoreResponse(null, null, convert(settings.getSnmpVersion()), settings.getPort(), settingsReponse);
        return response;
    }

    /**
     * Maps the version enum to its wire string. Any constant other than V2C or V3 throws, so each
     * new enum value needs a case here before it can be returned to clients.
     */
    public static String convert(SnmpVersion version) {
        ValidationUtils.checkNull(version);

        switch (version) {
            case V2C:
                return SNMP_VERSION_2C;
            case V3:
                return SNMP_VERSION_3;
            default:
                throw new IllegalArgumentException("Version type not supported: " + version);
        }
    }

    /**
     * Renders a stored profile as a response. Id and name come from the profile, while the
     * version, port and credential fields all come from its inner settings.
     */
    public static SnmpCredentialsStoreResponse convert(ConfiguredSnmpConnectionSettings extendedSnmpConnectionSettings) {
        ValidationUtils.checkNull(extendedSnmpConnectionSettings);

        SnmpCredentialsStoreResponseSettings settings = convert(extendedSnmpConnectionSettings.getSettings());

        String snmpVersion = convert(extendedSnmpConnectionSettings.getSettings().getSnmpVersion());
        return new SnmpCredentialsStoreResponse(extendedSnmpConnectionSettings.getId(), extendedSnmpConnectionSettings.getName(), snmpVersion, extendedSnmpConnectionSettings.getSettings().getPort(), settings);
    }

    /**
     * Chooses the response subtype from the runtime class of the settings. v3 output carries the
     * security name, both protocol names and both pass phrases; v2c output carries only the
     * community string. Any other settings class throws.
     */
    public static SnmpCredentialsStoreResponseSettings convert(SnmpConnectionSettings settings) {
        ValidationUtils.checkNull(settings);
        SnmpCredentialsStoreResponseSettings responseSettings;
        if (settings instanceof Snmp3ConnectionSettings) {
            SnmpCredentialsV3StoreResponse response = new SnmpCredentialsV3StoreResponse();
            Snmp3ConnectionSettings connectionSettings = (Snmp3ConnectionSettings) settings;
            Snmp3ConnectionParams params = connectionSettings.getParams();
            Snmp3Credentials credentials = connectionSettings.getCredentials();
            response.setSnmpSecurityName(params.getSecurityName());
            response.setSnmpAuthProtocol(AUTH_STRINGER.toString(params.getAuthProtocol()));
            response.setSnmpPrivProtocol(ENC_STRINGER.toString(params.getEncProtocol()));
            response.setSnmpAuthPassPhrase(credentials.getAuthPassword());
            response.setSnmpPrivPassPhrase(credentials.getEncPassword());
            responseSettings = response;
        } else if (settings instanceof Snmp2ConnectionSettings) {
            SnmpCredentialsV2StoreResponse response = new SnmpCredentialsV2StoreResponse();
            Snmp2ConnectionSettings connectionSettings = (Snmp2ConnectionSettings) settings;
            Snmp2ConnectionParams params = connectionSettings.getParams();
            response.setSnmpCommunity(params.getCommunityString());
            responseSettings = response;
        } else {
            throw new IllegalArgumentException("Unhandled setting type " + settings.getClass().getSimpleName());
        }
        return responseSettings;
    }

    /**
     * Port and community string go straight into the v2c params; this builder does not check the
     * community value.
     */
    private static Snmp2ConnectionSettings convert(SnmpCredentialsV2StoreRequest requestCredentials, int port) {
        ValidationUtils.checkNull(requestCredentials);

        Snmp2ConnectionParams params = new Snmp2ConnectionParams(port, requestCredentials.getSnmpCommunity());
        Snmp2ConnectionSettings snmp2ConnectionSettings = new Snmp2ConnectionSettings(params);
        return snmp2ConnectionSettings;
    }

    /**
     * Builds v3 settings, defaulting each protocol to NONE when the request omits it. For example,
     * a request that names only an auth protocol gets encProtocol NONE. A name the stringer cannot
     * parse is rethrown as IllegalArgumentException carrying the ConversionException message.
     */
    private static Snmp3ConnectionSettings convert(SnmpCredentialsV3StoreRequest requestCredentials, int port) {
        ValidationUtils.checkNull(requestCredentials);

        String snmpAuthProtocol = requestCredentials.getSnmpAuthProtocol();
        SnmpAuthProtocol authProtocol = SnmpAuthProtocol.NONE;
        if (snmpAuthProtocol != null) {
            try {
                authProtocol = AUTH_STRINGER.fromString(requestCredentials.getSnmpAuthProtocol());
            } catch (ConversionException e) {
                throw new IllegalArgumentException("Unable to convert Auth Protocol" + e.getMessage());
            }
        }

        String snmpPrivProtocol = requestCredentials.getSnmpPrivProtocol();
        SnmpEncProtocol encProtocol = SnmpEncProtocol.NONE;
        if (snmpPrivProtocol != null) {
            try {
                encProtocol = ENC_STRINGER.fromString(requestCredentials.getSnmpPrivProtocol());
            } catch (ConversionException e) {
                throw new IllegalArgumentException("Unable to convert Priv Protocol" + e.getMessage());
            }
        }
        // Security name and both pass phrases are passed through unchecked, even when their
        // protocol is NONE.
        Snmp3ConnectionSettings snmp3ConnectionSettings = new Snmp3ConnectionSettings(port, requestCredentials.getSnmpSecurityName(), authProtocol, encProtocol, requestCredentials.getSnmpAuthPassPhrase(), requestCredentials.getSnmpPrivPassPhrase());
        return snmp3ConnectionSettings;
    }
}
