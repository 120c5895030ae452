/*
 * Builds outgoing SAML 2.0 messages for a service provider and checks incoming ones against a
 * stored SamlSettings, using OpenSAML's provider registry to build, marshal and unmarshal XML
 * objects. Outgoing AuthnRequests are sent as base64 of the UTF-8 XML, while LogoutResponses are
 * raw-DEFLATE compressed before base64. Incoming Responses and LogoutRequests follow one path:
 * decodeAndUnmarshallSamlRequestResponse, then the header checks in validateRequestResponse, then
 * (for Responses) the assertion checks, and last the signatures are verified against the
 * configured identity provider certificate. getCodeGrant puts a validated Response together with a
 * user lookup and an OAuth authorization code. All methods are static and share only the logger
 * and the constants.
 */
package com.melritix.lanet.server.core.security.saml;

import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.bind.ValidationException;
import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SamlUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Binding URI placed in AuthnRequest's ProtocolBinding, asking the identity provider to post
     * its Response back to the consumer URL.
     */
    private static final String SAML_PROTOCOL_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    /**
     * NameIDPolicy format sent in every AuthnRequest, leaving the NameID format up to the identity
     * provider.
     */
    private static final String SAML_NAME_ID_POLICY_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

    /**
     * Status code written into every LogoutResponse, and the only status code an incoming Response
     * may carry to pass validateRequestResponse.
     */
    private static final String SAML_SUCCESS_CODE = "urn:oasis:names:tc:SAML:2.0:status:Success";

    /**
     * Tolerance for clock drift on NotBefore only: 1000 * 60 * 1 = 60000 ms, or one minute.
     */
    private static final long NOT_BEFORE_SKEW = 1000 * 60 * 1;

    /**
     * Returns base64 of the uncompressed UTF-8 XML, without DEFLATE, unlike
     * buildEncodedLogoutResponse. If no marshaller is found, or marshalling gives no element, the
     * writer stays empty and the result is the base64 of an empty string, not an exception.
     */
    public static String buildEncodedSamlRequest(SamlSettings samlSettings) throws SamlException {
        ValidationUtils.checkNull(samlSettings);

        AuthnRequest request = createAuthnRequest(samlSettings);

        StringWriter stringWriter = new StringWriter();

        try {
            Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(request);
            Element dom = null;

            if (marshaller != null) {
                dom = marshaller.marshall(request);
            }

            if (dom != null) {
                // Serializes the DOM into the writer, and the writer's contents are then logged
                // and encoded below.
                XMLHelper.writeNode(dom, stringWriter);
            }
        } catch (MarshallingException  e) {
            String message = "Error while marshalling SAML request to XML";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        } catch (Exception e) {
            String message = "Error while generating SAML request to XML";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        }

        LOGGER.debug("Issuing SAML request: " + stringWriter.toString());
        return Base64.encodeBase64String(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes the incoming request only to read its ID for InResponseTo. Nothing here checks its
     * issuer or signature, so a caller that needs those checks must run
     * decodeAndValidateSamlLogoutRequest first.
     */
    public static String buildEncodedLogoutResponse(final String encodedLogoutRequest, SamlSettings samlSettings) throws SamlException {
        ValidationUtils.checkNull(samlSettings);

        LogoutRequest logoutRequest;
        try {
            // The cast sits inside the try, so a well-formed SAML document of another type, such
            // as a Response, ends up as the ClassCastException branch.
            logoutRequest = (LogoutRequest) decodeAndUnmarshallSamlRequestResponse(encodedLogoutRequest);
        } catch (ClassCastException e) {
            throw new SamlException("Invalid SAML Logout Request received from ADFS to validate");
        }

        String logoutRequestId = logoutRequest.getID();

        LogoutResponse logoutResponse = createLogoutResponse(samlSettings, logoutRequestId);

        StringWriter stringWriter = new StringWriter();

        try {
            Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(logoutResponse);
            Element dom = null;
            if (marshaller != null) {
                dom = marshaller.marshall(logoutResponse);
            }

            if (dom != null) {
                XMLHelper.writeNode(dom, stringWriter);
            }
        } catch (MarshallingException  e) {
            String message = "Error while marshalling logout response to XML";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        } catch (Exception e) {
            String message = "Error while generating logout response to XML";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        }

        LOGGER.debug("Issuing logout response: " + stringWriter.toString());
        // Compresses before encoding, unlike the AuthnRequest path, giving base64 of a raw DEFLATE
        // stream.
        return Base64.encodeBase64String(compressStringToByteArray(stringWriter.toString()));
    }

    /**
     * Deflates the UTF-8 bytes of the string and returns the compressed bytes. An empty string is
     * rejected by the precondition check before any compression starts.
     */
    private static byte[] compressStringToByteArray(String uncompressedString) throws SamlException {
        ValidationUtils.checkEmptyString(uncompressedString);

        // Level 8, and nowrap = true gives a raw DEFLATE stream with no zlib header or checksum.
        Deflater deflater = new Deflater(8, true);
        try (
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(
                        byteArrayOutputStream, deflater)
        ) {
            deflaterOutputStream.write(uncompressedString.getBytes(StandardCharsets.UTF_8));
            // finish() flushes the compressor's last block into the byte stream. Without it
            // toByteArray() below could return a truncated stream.
            deflaterOutputStream.finish();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            String message = "Error while compressing logout response";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        } finally {
            // The Deflater was passed in from outside, so closing the DeflaterOutputStream does
            // not release its native resources. end() here does that on both the success and the
            // failure path.
            deflater.end();
        }
    }

    /**
     * Builds an unsigned AuthnRequest whose fields come from the settings. Each call creates a new
     * ID and uses the current time as IssueInstant.
     */
    private static AuthnRequest createAuthnRequest(SamlSettings samlSettings) throws SamlException {
        ValidationUtils.checkNull(samlSettings);

        AuthnRequest request = (AuthnRequest) buildSamlObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
        // SAML IDs are xs:ID values, which must be NCNames and so cannot start with a digit. A
        // random UUID can start with one, so a letter prefix keeps the value valid.
        request.setID("z" + UUID.randomUUID().toString());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(DateTime.now());
        request.setProtocolBinding(SAML_PROTOCOL_BINDING);
        request.setAssertionConsumerServiceURL(samlSettings.getServiceProviderConsumerUrl());

        Issuer issuer = (Issuer) buildSamlObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(samlSettings.getServiceProviderEntityId());
        request.setIssuer(issuer);

        NameIDPolicy nameIDPolicy = (NameIDPolicy) buildSamlObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
        nameIDPolicy.setFormat(SAML_NAME_ID_POLICY_FORMAT);
        request.setNameIDPolicy(nameIDPolicy);

        return request;
    }

    /**
     * Builds a Success LogoutResponse that points back to the request through InResponseTo and is
     * sent to the identity provider's SSO URL. It is only given an issuer and is not signed here.
     */
    private static LogoutResponse createLogoutResponse(SamlSettings samlSettings, String logoutRequestId) throws SamlException {
        ValidationUtils.checkNull(samlSettings);
        ValidationUtils.checkEmptyString(logoutRequestId);

        LogoutResponse logoutResponse = (LogoutResponse) buildSamlObject(LogoutResponse.DEFAULT_ELEMENT_NAME);
        // Same letter prefix as the AuthnRequest ID, so that an ID beginning with a UUID digit
        // stays a valid xs:ID.
        logoutResponse.setID("z" + UUID.randomUUID().toString());
        logoutResponse.setInResponseTo(logoutRequestId);
        logoutResponse.setIssueInstant(DateTime.now());
        logoutResponse.setVersion(SAMLVersion.VERSION_20);
        logoutResponse.setDestination(samlSettings.getIdentityProviderSsoUrl());

        Status status = (Status) buildSamlObject(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = (StatusCode) buildSamlObject(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(SAML_SUCCESS_CODE);
        status.setStatusCode(statusCode);
        logoutResponse.setStatus(status);

        Issuer issuer = (Issuer) buildSamlObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(samlSettings.getServiceProviderEntityId());
        logoutResponse.setIssuer(issuer);
        return logoutResponse;
    }

    /**
     * Runs every check on an incoming Response in a fixed order: unmarshal, header fields and
     * issuer, success status, then the single assertion's issuer, subject, NameID and conditions,
     * then signatures. Only after all of them pass is the user properties object built from the
     * assertion.
     */
    private static SamlAuthenticationUserProperties decodeAndValidateSamlResponse(final String encodedResponse,
                                                                                  SamlSettings samlSettings)
            throws SamlException {
        ValidationUtils.checkEmptyString(encodedResponse);
        ValidationUtils.checkNull(samlSettings);

        Response response;
        try {
            response = (Response) decodeAndUnmarshallSamlRequestResponse(encodedResponse);
        } catch (ClassCastException e) {
            throw new SamlException("Invalid SAML Response received from ADFS to validate");
        }

        // The true flag makes Status mandatory and requires the Success code. The expected issuer
        // is the identity provider trust URL.
        validateRequestResponse(response.getStatus(), response.getVersion(), response.getID(), response.getIssueInstant(),
                response.getIssuer(), samlSettings.getIdentityProviderTrustUrl(), true);

        validateAssertion(response, samlSettings);

        Signature signature = response.getSignature();
        // Indexing the first assertion is safe here only because validateAssertion has already
        // required exactly one.
        Signature assertionSignature = response.getAssertions().get(0).getSignature();

        // At least one of the two signatures must be present. validateCertificate then verifies
        // each one that is present, so a Response signed only at the assertion level is accepted.
        if (signature == null && assertionSignature == null) {
            String message = "No signature is present in either response or assertion";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        validateCertificate(signature, assertionSignature,
                samlSettings.getEncodedIdentityProviderCertificate()
        );

        Assertion assertion = response.getAssertions().get(0);
        return new SamlAuthenticationUserProperties(assertion);
    }

    /**
     * Base64-decodes the input, reads it as UTF-8 and parses it with the restricted DOM parser.
     * The unmarshaller is chosen from the document element's name, and the result is returned as a
     * generic XMLObject that callers cast. Every failure becomes a SamlException, with a message
     * that depends on which stage failed.
     */
    public static XMLObject decodeAndUnmarshallSamlRequestResponse(String encodedRequestResponse) throws SamlException {
        ValidationUtils.checkEmptyString(encodedRequestResponse);
        try {
            String decodedResponse = new String(Base64.decodeBase64(encodedRequestResponse), StandardCharsets.UTF_8);
            LOGGER.debug("Unmarshalling SAML request/response: " + decodedResponse);

            DOMParser parser = createDOMParser();
            parser.parse(new InputSource(new StringReader(decodedResponse)));

            // If no unmarshaller is registered for the root element, requireNonNull throws a
            // NullPointerException. The generic catch below turns it into a SamlException.
            return Objects.requireNonNull(
                    XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
                            .getUnmarshaller(parser.getDocument().getDocumentElement())
            ).unmarshall(parser.getDocument().getDocumentElement());
        } catch (SAXException e) {
            String message = "Failed to process encoded response";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        } catch (IOException e) {
            String message = "Failed to read encoded response";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        } catch (UnmarshallingException e) {
            String message = "Failed to decode xml encoded response";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        } catch (Exception e) {
            String message = "Failed to validate SAML response";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        }
    }

    /**
     * Validates an incoming LogoutRequest and returns its SessionIndex entries. Unlike Responses,
     * it has no Status and no assertion checks, and it requires the request itself to be signed.
     */
    public static List<SessionIndex> decodeAndValidateSamlLogoutRequest(final String encodedLogoutRequest,
                                                                        SamlSettings samlSettings)
            throws SamlException {
        ValidationUtils.checkEmptyString(encodedLogoutRequest);
        ValidationUtils.checkNull(samlSettings);

        LogoutRequest logoutRequest;
        try {
            logoutRequest = (LogoutRequest) decodeAndUnmarshallSamlRequestResponse(encodedLogoutRequest);
        } catch (ClassCastException e) {
            throw new SamlException("Invalid SAML Logout Request received from ADFS to validate");
        }

        // A null status with isResponse false skips both the Status presence check and the Success
        // check, neither of which applies to a request.
        validateRequestResponse(null, logoutRequest.getVersion(), logoutRequest.getID(), logoutRequest.getIssueInstant(),
                logoutRequest.getIssuer(), samlSettings.getIdentityProviderTrustUrl(), false);

        Signature signature = logoutRequest.getSignature();

        if (signature == null) {
            String message = "No signature is present in SAML Logout Request";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        // A null assertion signature tells validateCertificate to verify only the request-level
        // signature.
        validateCertificate(signature, null,
                samlSettings.getEncodedIdentityProviderCertificate()
        );

        return logoutRequest.getSessionIndexes();
    }

    /**
     * Shared header checks for Responses and LogoutRequests, run in this order: required fields,
     * then issuer match, then (for responses only) a Success status code. Any failure ends as a
     * SamlException.
     */
    private static void validateRequestResponse(Status status, SAMLVersion version, String id, DateTime issueInstant,
                                                Issuer issuer, String storedIssuer, boolean isResponse)
            throws SamlException {
        ValidationUtils.checkEmptyString(storedIssuer);

        try {
            validateRequestResponseSchema(status, version, id, issueInstant, isResponse);
        } catch (ValidationException e) {
            String message = "The SAML response doesn't contain required fields.";
            LOGGER.error(message, e);
            throw new SamlException(message, e);
        }

        validateIssuer(issuer, storedIssuer);

        // Only reached after the schema check has made sure status is non-null when isResponse is
        // true. A Response with any other top-level code, for example Requester, is rejected here.
        if (isResponse && !status.getStatusCode().getValue().equals(SAML_SUCCESS_CODE)) {
            String message = "Invalid service provider configuration.";
            LOGGER.error("{} Error status code: {}", message, status.getStatusCode().toString());
            throw new SamlException(message);
        }
    }


    /**
     * Checks, in this order, the Status when isResponse is true, then a non-empty ID, a non-null
     * version, version equal to 2.0 as compared through toString, and a non-null IssueInstant. The
     * first missing or wrong field throws a ValidationException, which the caller wraps.
     */
    private static void validateRequestResponseSchema(Status status, SAMLVersion version, String id, DateTime issueInstant, boolean isResponse)
            throws ValidationException {

        if (isResponse && status == null) {
            String message = "Status is required";
            LOGGER.error(message);
            throw new ValidationException(message);
        }
        if (StringUtils.isEmpty(id)) {
            String message = "ID attribute must not be empty";
            LOGGER.error(message);
            throw new ValidationException(message);
        }

        if (version == null) {
            String message = "Version attribute must not be null";
            LOGGER.error(message);
            throw new ValidationException(message);
        }

        if (!Objects.equals(version.toString(), SAMLVersion.VERSION_20.toString())) {
            String message = "Wrong SAML Version";
            LOGGER.error(message);
            throw new ValidationException(message);
        }

        if (issueInstant == null) {
            String message = "IssueInstant attribute must not be null";
            LOGGER.error(message);
            throw new ValidationException(message);
        }
    }

    /**
     * Requires no encrypted assertions and exactly one plain assertion. That assertion must have a
     * matching issuer, a subject, a NameID and valid conditions.
     */
    private static void validateAssertion(Response response, SamlSettings samlSettings) throws SamlException {
        ValidationUtils.checkAllNull(response, samlSettings);

        List<Assertion> assertions = response.getAssertions();
        // Encrypted assertions are rejected even when a plain assertion is also present.
        if (!(response.getEncryptedAssertions() == null || response.getEncryptedAssertions().isEmpty())) {
            String message = "The current SAML configuration doesn't support encryption.";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        // Null or empty gets its own message; the size check below then rejects two or more
        // assertions.
        if (assertions == null || assertions.isEmpty()) {
            String message = "The assertions in SAML response is empty.";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        if (assertions.size() != 1) {
            String message = "The SAML response doesn't contain exactly 1 assertion";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        Assertion assertion = assertions.get(0);
        validateIssuer(assertion.getIssuer(), samlSettings.getIdentityProviderTrustUrl());
        validateSubject(assertion.getSubject());
        // Safe to dereference the subject here because validateSubject has just thrown on null.
        validateNameId(assertion.getSubject().getNameID());

        enforceConditions(assertion.getConditions(), samlSettings.getServiceProviderEntityId());
    }

    /**
     * Compares the message or assertion issuer with the stored value after lower-casing only the
     * host part of each. The scheme, path and any other parts must match exactly, case included.
     */
    private static void validateIssuer(Issuer issuer, String storedIssuer) throws SamlException {
        ValidationUtils.checkEmptyString(storedIssuer);
        if (issuer == null || StringUtils.isEmpty(issuer.getValue())) {
            String message = "The SAML response doesn't contain required assertion field.";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        // For example, an issuer whose host is written IdP.Corp and a stored value with idp.corp
        // match, as long as their paths are identical, but a path that differs only in letter case
        // does not.
        if (!getUrlWithDomainNameAsLowerCase(issuer.getValue()).equals(getUrlWithDomainNameAsLowerCase(storedIssuer))) {
            String message = "The assertion issuer didn't match the expected value";
            LOGGER.error(message);
            throw new SamlException(message);
        }
    }

    private static void validateSubject(Subject subject) throws SamlException {
        if (subject == null) {
            String message = "The SAML response doesn't contain user information.";
            LOGGER.error(message);
            throw new SamlException(message);
        }
    }

    private static void validateNameId(NameID nameID) throws SamlException {
        if (nameID == null) {
            String message = "The NameID value is missing from the SAML response; this is likely an IDP configuration issue";
            LOGGER.error(message);
            throw new SamlException(message);
        }
    }

    /**
     * Lower-cases the first occurrence of the host within the string and returns the input
     * unchanged if it cannot be parsed. A string with no host, such as a plain URN, makes getHost
     * return null. replaceFirst then throws, the catch logs the error and the original string
     * comes back.
     */
    private static String getUrlWithDomainNameAsLowerCase(String url) {
        ValidationUtils.checkEmptyString(url);
        String newUrl = url;

        try {
            String domainName = extractDomainName(url);
            // replaceFirst reads the host as a regular expression, so each dot in it matches any
            // character.
            newUrl = newUrl.replaceFirst(domainName, domainName.toLowerCase());
        } catch (Exception e) {
            LOGGER.error("Failed to parse url: " + url);
        }

        return newUrl;
    }

    /**
     * Checks the assertion's validity window against the current time and then its audience.
     * NotBefore is optional and is relaxed by NOT_BEFORE_SKEW, while NotOnOrAfter has no
     * tolerance.
     */
    private static void enforceConditions(Conditions conditions, String spEntityId) throws SamlException {
        ValidationUtils.checkEmptyString(spEntityId);
        if (conditions == null) {
            String message = "The assertion condition is empty in SAML response.";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        DateTime now = DateTime.now();

        DateTime notBefore = conditions.getNotBefore();
        // Example: NotBefore at 12:00:00 becomes 11:59:00, so a server clock reading 11:59:30
        // still accepts the assertion, while 11:58:59 rejects it.
        DateTime skewedNotBefore = notBefore == null ? null : notBefore.minus(NOT_BEFORE_SKEW);
        if (skewedNotBefore != null && now.isBefore(skewedNotBefore)) {
            String message = "The assertion cannot be used before " + notBefore.toString();
            LOGGER.error(message);
            throw new SamlException(message);
        }

        DateTime notOnOrAfter = conditions.getNotOnOrAfter();
        // isAfter is strict, so an assertion checked at exactly its NotOnOrAfter instant still
        // passes.
        if (now.isAfter(notOnOrAfter)) {
            String message = "The assertion cannot be used after " + " " + notOnOrAfter.toString();
            LOGGER.error(message);
            throw new SamlException(message);
        }

        validateAudiences(conditions, spEntityId);
    }

    /**
     * Requires the service provider entity ID to appear among the assertion's audience URIs. The
     * comparison is an exact, case-sensitive string match, unlike the host-insensitive issuer
     * check.
     */
    private static void validateAudiences(Conditions conditions, String spEntityId) throws SamlException {
        ValidationUtils.checkNull(conditions);
        ValidationUtils.checkEmptyString(spEntityId);

        List<String> audiences = getAudiencesUris(conditions);

        // This is reached when restrictions exist but every audience in them has a null URI,
        // because those are filtered out of the list.
        if (audiences.isEmpty()) {
            String message = "The audiences list is empty";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        if (!audiences.contains(spEntityId)) {
            String message = "The entity id of service provider didn't match the expected value";
            LOGGER.error(message);
            throw new SamlException(message);
        }
    }

    /**
     * Gathers audience URIs from every AudienceRestriction into one list, so a match in any
     * restriction is enough for validateAudiences. Null URIs are dropped.
     */
    private static List<String> getAudiencesUris(Conditions conditions) throws SamlException {
        ValidationUtils.checkNull(conditions);
        if (conditions.getAudienceRestrictions() == null || conditions.getAudienceRestrictions().isEmpty()) {
            String message = "The audiences restriction list is empty";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        return conditions.getAudienceRestrictions().stream()
                .flatMap(audienceRestriction -> audienceRestriction.getAudiences().stream())
                .map(Audience::getAudienceURI)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns the URI's host, which is null when the string has no authority part. A syntax error
     * throws URISyntaxException, which getUrlWithDomainNameAsLowerCase catches.
     */
    private static String extractDomainName(String url) throws URISyntaxException {
        ValidationUtils.checkEmptyString(url);

        URI uri = new URI(url);
        return uri.getHost();
    }

    // Parser that skips comments and rejects DOCTYPE declarations
    private static DOMParser createDOMParser() throws SAXNotRecognizedException, SAXNotSupportedException {
        // An anonymous subclass whose instance initializer sets the features before any parse()
        // call. The checked SAX exceptions from setFeature come out of this creation expression
        // and are declared on the method.
        return new DOMParser() {
            {
                setFeature("http://apache.org/xml/features/include-comments", false);
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
        };
    }

    /**
     * Decodes the configured identity provider certificate on every call and verifies each
     * non-null signature against it. A null signature is skipped, so callers must check beforehand
     * that the signatures they need are present.
     */
    private static void validateCertificate(Signature requestResponseSignature, Signature assertionSignature,
                                            String encodedIdpCertificate) throws SamlException {
        ValidationUtils.checkEmptyString(encodedIdpCertificate);

        Credential storedIdentityProviderCredential;

        try {
            // Certificate and I/O failures are rethrown below without their cause, so only the
            // logged message shows which stage failed.
            storedIdentityProviderCredential = getCredential(decodeAndReadIdpCertificate(encodedIdpCertificate));
        } catch (CertificateException e) {
            String message = "Failed to validate identity provider certificate";
            LOGGER.error(message);
            throw new SamlException(message);
        } catch (IOException e) {
            String message = "Failed to read identity provider certificate";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        if (requestResponseSignature != null && !validateSignature(requestResponseSignature, storedIdentityProviderCredential)) {
            String message = "The response signature is invalid";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        if (assertionSignature != null && !validateSignature(assertionSignature, storedIdentityProviderCredential)) {
            String message = "The assertion signature is invalid";
            LOGGER.error(message);
            throw new SamlException(message);
        }
    }

    /**
     * Returns false instead of throwing when a signature fails. The profile validator first checks
     * that the signature follows the SAML signature profile, and the cryptographic check against
     * the credential runs only after it passes.
     */
    private static boolean validateSignature(Signature signature,
                                             Credential storedIdentityProviderCredential) {
        ValidationUtils.checkNull(signature);
        ValidationUtils.checkNull(storedIdentityProviderCredential);

        try {
            new SAMLSignatureProfileValidator().validate(signature);
            SignatureValidator.validate(signature, storedIdentityProviderCredential);
        } catch (SignatureException e) {
            LOGGER.error("Failed to validate signature.");
            return false;
        }

        return true;
    }

    /**
     * Looks up a builder for the element name in OpenSAML's provider registry. If none is
     * registered, requireNonNull throws and the call ends as a SamlException with no cause
     * attached.
     */
    private static XMLObject buildSamlObject(QName qname) throws SamlException {
        ValidationUtils.checkNull(qname);

        try {
            return Objects.requireNonNull(
                    XMLObjectProviderRegistrySupport.getBuilderFactory()
                            .getBuilder(qname)
            ).buildObject(qname);
        } catch (Exception e) {
            String message = "Unable to build SAML request xml.";
            LOGGER.error(message, e);
            throw new SamlException(message);
        }
    }

    private static Credential getCredential(X509Certificate certificate) {
        ValidationUtils.checkNull(certificate);

        // Wraps the configured certificate alone, with an empty CRL list, so no revocation data
        // goes along with the credential.
        BasicX509Credential credential = new BasicX509Credential(certificate);
        credential.setCRLs(Collections.emptyList());
        return credential;
    }

    /**
     * Same base64 decoding as validateIdpCertificate. Here the parsed certificate is cast to
     * X509Certificate and returned for building the credential.
     */
    private static X509Certificate decodeAndReadIdpCertificate(String encodedIdpCertificate) throws CertificateException, IOException {
        ValidationUtils.checkEmptyString(encodedIdpCertificate);

        byte[] decodedCertificate = Base64.decodeBase64(encodedIdpCertificate);
        return (X509Certificate) KeyStoreUtils.readCertificate(decodedCertificate);
    }

    /**
     * Only checks that java.net.URL can parse the string, which means a recognized protocol and
     * valid syntax. No connection is made. samlUrlType supplies only the display name used in the
     * error message.
     */
    public static void validateUrl(String requestedUrl, SamlUrlType samlUrlType) throws InvalidSamlSettingsException {
        ValidationUtils.checkEmptyString(requestedUrl);
        ValidationUtils.checkNull(samlUrlType);

        try {
            new URL(requestedUrl);
        } catch (MalformedURLException e) {
            String message = "Invalid " + samlUrlType.getDisplayName() + " url.";
            LOGGER.error(message, e);
            throw new InvalidSamlSettingsException(message);
        }
    }

    /**
     * Entry point for Responses. An empty response and missing settings each get their own
     * exception before the full decodeAndValidateSamlResponse chain runs.
     */
    public static SamlAuthenticationUserProperties validateSamlResponse(String samlResponse, SamlSettings samlSettings)
            throws SamlSettingsNotFoundException, SamlException {
        if (StringUtils.isEmpty(samlResponse)) {
            String message = "SAML response is empty.";
            LOGGER.error(message);
            throw new SamlException(message);
        }

        if (samlSettings == null) {
            LOGGER.error("SAML settings not found while validating response.");
            throw new SamlSettingsNotFoundException();
        }

        return decodeAndValidateSamlResponse(samlResponse, samlSettings);
    }

    /**
     * Checks that the configured certificate decodes and parses, and throws the result away. Any
     * failure, including runtime exceptions, becomes an InvalidSamlSettingsException.
     */
    public static void validateIdpCertificate(String encodedIdpCertificate) throws InvalidSamlSettingsException {
        ValidationUtils.checkEmptyString(encodedIdpCertificate);
        try {
            byte[] decodedCertificate = Base64.decodeBase64(encodedIdpCertificate);
            KeyStoreUtils.readCertificate(decodedCertificate);
        } catch (CertificateException e) {
            String message = "Unable to decode the identity provider certificate.";
            LOGGER.error(message, e);
            throw new InvalidSamlSettingsException(message);
        } catch (IOException e) {
            String message = "Failed to read identity provider certificate";
            LOGGER.error(message);
            throw new InvalidSamlSettingsException(message);
        } catch (Exception e) {
            String message = "Failed to validate identity provider certificate";
            LOGGER.error(message);
            throw new InvalidSamlSettingsException(message);
        }
    }

    /**
     * Turns a validated Response into an OAuth authorization code. It validates the Response,
     * requires a NameID and a SessionIndex, maps the NameID to an account name according to the
     * configured SsoType, and then asks the data provider for a code bound to a
     * SamlAuthenticationToken built from that user and session.
     */
    public static String getCodeGrant(String clientId,
                                      String samlResponse,
                                      OltuOAuth2DataProvider oltuOAuth2DataProvider,
                                      UserIdManager userIdManager,
                                      SamlSettings samlSettings,
                                      SsoService ssoService)
            throws SamlException, OAuthSystemException, SamlSettingsNotFoundException, NoSuchUserException {
        ValidationUtils.checkEmptyString(clientId);
        ValidationUtils.checkEmptyString(samlResponse);
        ValidationUtils.checkNull(oltuOAuth2DataProvider);
        ValidationUtils.checkNull(userIdManager);
        ValidationUtils.checkNull(samlSettings);
        ValidationUtils.checkNull(ssoService);

        SamlAuthenticationUserProperties samlAuthProperties = SamlUtils.validateSamlResponse(samlResponse, samlSettings);

        SsoType ssoType = samlSettings.getSsoType();
        String nameID = samlAuthProperties.getNameID();
        String sessionIndex = samlAuthProperties.getSessionIndex();

        // Both values are needed later, the NameID for the user lookup and the SessionIndex for
        // the token, so either one being empty stops the process before any lookup.
        if (com.melritix.commons.text.StringUtils.isNullOrEmptyString(nameID) ||
                com.melritix.commons.text.StringUtils.isNullOrEmptyString(sessionIndex)) {
            throw new SamlException("The NameID and SessionIndex is missing in SAML authentication Response.");
        }

        String userId;
        if (ssoType.equals(SsoType.ADFS)) {
            // For SsoType.ADFS the NameID value is used directly as the key into the user map, and
            // the mapped entry's account name becomes the user ID.
            UserIdInfo userIdInfo = userIdManager.getUserMap().get(nameID);

            if (userIdInfo == null) {
                throw new NoSuchUserException(String.format("No User found for %s SID", nameID));
            }
            userId = userIdInfo.getAccountName();
        } else if (ssoType.equals(SsoType.SSO)) {
            // For SsoType.SSO the existence check comes first, so getUserName is only called for
            // names the service reports as existing.
            if (!ssoService.isSsoUserNameExist(nameID)) {
                throw new NoSuchUserException(String.format("No User found for %s", nameID));
            }
            userId = ssoService.getUserName(nameID);
        } else {
            throw new SamlException("Invalid SSO Type");
        }

        SamlAuthenticationToken samlAuthenticationToken = new SamlAuthenticationToken(userId, sessionIndex);
        // The token carries the SessionIndex with the user, and the second argument is passed as
        // null.
        return oltuOAuth2DataProvider.createCodeGrant(clientId, null, samlAuthenticationToken);
    }

}
