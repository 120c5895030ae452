/*
 * Serves REST endpoints under /ssl for inspecting remote TLS certificate chains and for managing
 * the LDAP server trust store held by LoginSettingsManager. Certificates are identified throughout
 * by their serial number as a decimal string. That string is how chain entries are matched against
 * trusted ones, how a path id selects a certificate to import or remove, and how the trusted flag
 * in each SslResponse is set. Importing fetches the chain again from the host, so the stored
 * certificate is one the server presents at that moment. Every error is built by newException,
 * which attaches the resource's base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.SslCertificateRequest;
import com.melritix.lanet.server.rest.responses.MultipleSslResponse;
import com.melritix.lanet.server.rest.responses.SslResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.ArrayUtils;

@Api(value = "/ssl", description = "SSL Certification")
@Path("/ssl")
public class SslController extends AuthenticatedController {

    /**
     * Source of remote certificate chains and of the LDAP trusted-certificate store; every read
     * and write of certificates goes through it.
     */
    @Context
    LoginSettingsManager loginSettingsManager;

    /**
     * Used only by newException, to build the URI attached to errors.
     */
    @Context
    UriInfo uriInfo;

    @POST
    @Path("certificates")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the certificates on given host", notes = "This will return all the certificates on given host", response = SslResponse.class)
    public MultipleSslResponse getSslCertificates(@ApiParam(value = "The Ssl Certificate host and port", required = true) SslCertificateRequest request) {
        // Host and port are both required, and each missing one gives 400.
        if (request.getHost() == null) {
            throw newException(Response.Status.BAD_REQUEST, "host name is null");
        }
        if (request.getPort() == null) {
            throw newException(Response.Status.BAD_REQUEST, "port is null");
        }

        X509Certificate[] x509Certificates = loginSettingsManager.retrieveServerSslCertChain(request.getHost(), request.getPort());
        // ArrayUtils.isEmpty covers both a null chain and a zero-length chain, and either one is
        // reported as an exception with status NO_CONTENT.
        if (ArrayUtils.isEmpty(x509Certificates)) {
            throw newException(Response.Status.NO_CONTENT, "A certificate could not be obtained from the given server.");
        }

        // The trust store is read once, and each chain entry is flagged trusted when its serial
        // appears there.
        return new MultipleSslResponse(getResponseList(x509Certificates,retrieveTrustedCertificates()));
    }

    @GET
    @Path("trustedCertificates")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the imported certificates on the trust store", notes = "This will return all the certificates from trust store", response = MultipleSslResponse.class)
    public MultipleSslResponse getImportedSslCertificates() {
        List<X509Certificate> x509Certificates;
        try {
            // Any failure while reading the store becomes a 500; a null store comes back from
            // retrieveTrustedCertificates as an empty list.
            x509Certificates = retrieveTrustedCertificates();
        } catch (Exception e) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get the current list of trusted LDAP server certificates.");
        }
        // An empty store is reported as an exception with status NO_CONTENT rather than as an
        // empty list.
        if (x509Certificates.isEmpty()) {
            throw newException(Response.Status.NO_CONTENT, "There are no certificates in the trust store.");
        }
        return new MultipleSslResponse(getResponseListTrusted(x509Certificates));
    }

    @PUT
    @Path("trustedCertificates/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add given certificate to trust store", notes = "This will return certificate with the provided ID", response = SslResponse.class)
    public SslResponse importSslCertificate(@ApiParam(value = "The id for Certificate", required = true) @PathParam("id") String id,
                                            @ApiParam(value = "The Ssl Certificate host and port", required = true) SslCertificateRequest request) {
        if (request.getHost() == null) {
            throw newException(Response.Status.BAD_REQUEST, "host name is null");
        }
        if (request.getPort() == null) {
            throw newException(Response.Status.BAD_REQUEST, "port is null");
        }
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "id is null");
        }

        // The path id must match a certificate in the chain the host is serving now, so the body
        // only says where to fetch the certificate and never supplies the certificate itself.
        X509Certificate x509Certificate = verifyCertificate(request.getHost(), request.getPort(), id);
        try {
            // Any failure while storing the certificate is reported as 403.
            loginSettingsManager.addLdapServerTrustedSslCert(x509Certificate);
        } catch (Exception e) {
            throw newException(Response.Status.FORBIDDEN, "failed to retrieve the server certificate chain");
        }

        // Returned as trusted because it has just been added.
        return getResponse(x509Certificate,true);
    }

    @DELETE
    @Path("trustedCertificates/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete given Certificate from trust store", notes = "This will return deleted certificate with given ID", response = SslResponse.class)
    public SslResponse removeSslCertificate(@ApiParam(value = "The id for certificate", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "id is null");
        }

        // Only certificates already in the trust store can be removed; an unknown serial gives
        // 404.
        X509Certificate x509Certificate = verifyCertificate(id);
        try {
            loginSettingsManager.removeLdapServerTrustedSslCert(x509Certificate);
        } catch (Exception e) {
            throw newException(Response.Status.FORBIDDEN, "failed to delete ldap server ssl certificate");
        }
        // Marked untrusted because it has just been removed.
        return getResponse(x509Certificate,false);
    }

    /**
     * Builds one response per chain entry, in chain order; for a leaf with serial 4096 and an
     * issuer with serial 17, the ids are "4096" and "17", and each trusted flag comes from
     * isCertificateTrusted checked against trustedList.
     */
    private List<SslResponse> getResponseList(X509Certificate[] x509Certificates,List<X509Certificate> trustedList) {
        ValidationUtils.checkNull(x509Certificates);
        List<SslResponse> results = new ArrayList<>();

        for (X509Certificate certificate : x509Certificates) {
            String id=certificate.getSerialNumber().toString();
            results.add(new SslResponse(id,
                    certificate.getSubjectX500Principal().toString(),
                    certificate.getType(),
                    certificate.getIssuerDN().toString(),
                    certificate.getNotBefore().toString(),
                    isCertificateTrusted(id,trustedList)
                    ));
        }
        return results;
    }

    /**
     * Every certificate passed here comes from the trust store, so each response is marked
     * trusted.
     */
    private List<SslResponse> getResponseListTrusted(List<X509Certificate> certificates) {
        ValidationUtils.checkNull(certificates);
        return certificates.stream()
                .map(x509Certificate -> {
                    return new SslResponse(x509Certificate.getSerialNumber().toString(),
                            x509Certificate.getSubjectX500Principal().toString(),
                            x509Certificate.getType(),
                            x509Certificate.getIssuerDN().toString(),
                            x509Certificate.getNotBefore().toString(),
                            true
                            );
                }).collect(Collectors.toList());
    }

    /**
     * Shared by import and remove, and each caller decides the trusted flag.
     */
    private SslResponse getResponse(X509Certificate certificate,boolean trusted) {
        ValidationUtils.checkNull(certificate);
        return new SslResponse(certificate.getSerialNumber().toString(),
                certificate.getSubjectX500Principal().toString(),
                certificate.getType(),
                certificate.getIssuerDN().toString(),
                certificate.getNotBefore().toString(),
                trusted
                );
    }

    /**
     * Fetches the chain again and returns the first entry whose serial string equals id.
     */
    private X509Certificate verifyCertificate(String host, Integer port, String id) {
        ValidationUtils.checkEmptyString(host);
        ValidationUtils.checkNull(port);
        ValidationUtils.checkEmptyString(id);
        X509Certificate[] x509Certificates = loginSettingsManager.retrieveServerSslCertChain(host, port);
        // A null chain gives 404 with its own message; an empty chain skips the loop and gives the
        // "Invalid Certificate Id" 404.
        if (x509Certificates == null) {
            throw newException(Response.Status.NOT_FOUND, "Not any Certificate found at given host and port number");
        }
        for (X509Certificate x509Certificate : x509Certificates) {
            if (x509Certificate.getSerialNumber().toString().equals(id)) {
                return x509Certificate;
            }
        }
        throw newException(Response.Status.NOT_FOUND, "Invalid Certificate Id");
    }

    /**
     * Uses the same serial-string match as the host variant, but searches the trust store instead;
     * no match gives 404.
     */
    private X509Certificate verifyCertificate(String id) {
        ValidationUtils.checkEmptyString(id);
        List<X509Certificate> certificates = retrieveTrustedCertificates();
        for (X509Certificate certificate : certificates) {
            if (certificate.getSerialNumber().toString().equals(id)) {
                return certificate;
            }
        }
        throw newException(Response.Status.NOT_FOUND, "Invalid Certificate Id");
    }

    /**
     * Scans trustedList in order and returns true at the first certificate whose serial string
     * equals id.
     */
    private boolean isCertificateTrusted(String id, List<X509Certificate> trustedList) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkNull(trustedList);
        for (X509Certificate certificate : trustedList) {
            if (certificate.getSerialNumber().toString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a null store into an immutable empty list, so callers can iterate and call isEmpty
     * without a null check.
     */
    private List<X509Certificate> retrieveTrustedCertificates() {
        List<X509Certificate> x509Certificates = loginSettingsManager.getLdapServerTrustedSslCerts();
        return (x509Certificates == null) ? Collections.emptyList() : x509Certificates;
    }

    private JsonRestApiException newException(Response.Status status, String message) {
        // The error URI is the application base URI with this class's @Path value appended, so
        // every error from this controller carries the same /ssl location whichever endpoint
        // failed.
        URI baseUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(SslController.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseUri.toString());
    }

}
