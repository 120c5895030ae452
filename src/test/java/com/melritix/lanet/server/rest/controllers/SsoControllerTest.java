/*
 * Saves SAML single sign-on settings through the licensed admin endpoint and then checks SSO
 * without any token. It must report itself enabled, and the authentication request it builds must
 * point at the saved identity provider URL. The admin token is fetched once before all tests from
 * the shared RestApiFixture.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SsoControllerTest {

    /** A self-signed EC certificate (CN=idp), base64 DER, standing for the identity provider's. */
    private static final String IDP_CERTIFICATE = "MIIBcDCCARegAwIBAgIUQNbY/0shL5FzYx7zmZHkxxejidQwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAwwDaWRwMB4XDTI2MTIxNDIxNDI0M1oXDTM2MTIxMTIxNDI0M1ow"
            + "DjEMMAoGA1UEAwwDaWRwMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEezCWAnraIwPu9GSAfFQmCRSNgaSKysZqNklzd6VSELYywcNt5xg1x9uylWhwM0zbptEAgw0mMSML3S7UpPUNbKNTMFEwHQYDVR0OBBYE"
            + "FMjGrA+5GfMlr90oCAI0jFfvMKbeMB8GA1UdIwQYMBaAFMjGrA+5GfMlr90oCAI0jFfvMKbeMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgDYA40CJ/IjTyji4NtbBqzZ76QjCdgtoSkqwJOml0"
            + "y1ICIGGaFDpb17p8pA3FldSUjbTxyh+LsQ/JDw5hUqO5quyC";

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void savedSamlSettingsEnableSingleSignOn() throws Exception {
        // sendLicensed is used for every call here, including the ones without a token. The
        // certificate constant is spliced into the JSON unescaped, which works because base64
        // holds no quote or backslash characters.
        HttpResponse<String> saved = api.sendLicensed("POST", "/sso/saml", admin, "{\"enabled\":true,\"settings\":{\"serviceProviderEntityId\":\"livenx\","
                + "\"serviceProviderConsumerUrl\":\"https://127.0.0.1/sso/consume\",\"serviceProviderLogoutUrl\":\"https://127.0.0.1/sso/logout\","
                + "\"identityProviderSsoUrl\":\"https://127.0.0.1/idp/sso\",\"identityProviderTrustUrl\":\"https://127.0.0.1/idp/trust\","
                + "\"base64EncodedIdentityProviderCertificate\":\"" + IDP_CERTIFICATE + "\",\"ssoType\":\"ADFS\"}}");
        assertEquals(200, saved.statusCode(), saved.body());

        // No token is passed: the enabled flag comes back as a bare body, trimmed of whitespace
        // before it is compared with the text true.
        assertEquals("true", api.sendLicensed("GET", "/sso/saml/enabled", null, null).body().trim());
        HttpResponse<String> request = api.sendLicensed("GET", "/sso/saml/authentication/request", null, null);
        assertEquals(200, request.statusCode(), request.body());
        // Only the host and path of the saved identityProviderSsoUrl are searched for, so the
        // check holds however the body surrounds that URL.
        assertTrue(request.body().contains("127.0.0.1/idp/sso"), request.body());
    }
}
