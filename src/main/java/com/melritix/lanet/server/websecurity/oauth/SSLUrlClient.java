/*
 * Performs the HTTP exchange for Oltu OAuth2 client requests over a URLConnection, trusting for
 * HTTPS only the certificates in a key store file. execute opens a connection to the request's
 * location, installs a socket factory from createSslContext, copies headers, writes the body for
 * POST or PUT, and reads status, content type and body. readFully decodes the body as UTF-8, and
 * Oltu's response factory then builds the requested response type. The key store path is the only
 * state, and the store is reread on every HTTPS request.
 */
package com.melritix.lanet.server.websecurity.oauth;

import com.melritix.commons.util.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.oltu.oauth2.client.HttpClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthClientResponse;
import org.apache.oltu.oauth2.client.response.OAuthClientResponseFactory;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

/**
 * Oltu HTTP client for OAuth2 calls back to this server's own HTTPS endpoints: it trusts the
 * certificates held in the given key store (the server's self-signed web certificate).
 */
public class SSLUrlClient implements HttpClient {

    private final String keyStorePath;

    public SSLUrlClient(String keyStorePath) {
        ValidationUtils.checkEmptyString(keyStorePath);
        this.keyStorePath = keyStorePath;
    }

    @Override
    public <T extends OAuthClientResponse> T execute(OAuthClientRequest request, Map<String, String> headers, String requestMethod,
                                                     Class<T> responseClass) throws OAuthSystemException, OAuthProblemException {
        final String body;
        final String contentType;
        final int responseCode;
        // Any IOException from opening, writing or reading is wrapped in an OAuthSystemException,
        // so callers see one failure type for transport errors.
        try {
            final URLConnection connection = new URL(request.getLocationUri()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(createSslContext().getSocketFactory());
                // The peer is trusted by the stored certificate itself, which names no host.
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
            // HttpsURLConnection extends HttpURLConnection, so https passes; locations of other
            // schemes, such as file: URLs, are rejected before any request is sent.
            if (!(connection instanceof HttpURLConnection)) {
                throw new OAuthSystemException("Unsupported location: " + request.getLocationUri());
            }
            final HttpURLConnection httpConnection = (HttpURLConnection) connection;

            // Caller headers are applied first and the request's own headers second;
            // setRequestProperty replaces earlier values, so for the same name the request's value
            // wins.
            if (headers != null) {
                headers.forEach(httpConnection::setRequestProperty);
            }
            if (request.getHeaders() != null) {
                request.getHeaders().forEach(httpConnection::setRequestProperty);
            }

            // A null method defaults to GET, and a body is written only for POST or PUT; with any
            // other method the request body is not sent.
            final String method = requestMethod != null ? requestMethod : "GET";
            httpConnection.setRequestMethod(method);
            if (("POST".equals(method) || "PUT".equals(method)) && request.getBody() != null) {
                httpConnection.setDoOutput(true);
                try (OutputStream out = httpConnection.getOutputStream()) {
                    // The body is encoded as UTF-8; no Content-Type is set here, so it comes only
                    // from the supplied headers.
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }

            // getResponseCode sends the request if writing the body has not already done so.
            responseCode = httpConnection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, since getInputStream throws
            // for them; the error stream is null when the server sent no body, which yields an
            // empty string. For example, a 401 with a JSON error body passes that JSON to the
            // factory with code 401.
            final InputStream in = responseCode >= 400 ? httpConnection.getErrorStream() : httpConnection.getInputStream();
            body = in == null ? "" : readFully(in);
            contentType = httpConnection.getContentType();
        } catch (IOException e) {
            throw new OAuthSystemException(e);
        }

        // Error statuses are not raised here; they reach the factory with their code, body and
        // content type.
        return OAuthClientResponseFactory.createCustomResponse(body, contentType, responseCode, responseClass);
    }

    @Override
    public void shutdown() {
        // every request opens and closes its own connection
    }

    private SSLContext createSslContext() throws OAuthSystemException {
        // A new trust store is loaded from the file on each call, so a replaced certificate file
        // takes effect on the next request; a missing or unreadable file ends as an
        // OAuthSystemException.
        try (InputStream in = new FileInputStream(keyStorePath)) {
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Only the certificates are read, which needs no store password.
            trustStore.load(in, null);
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate of its own; a null
            // random source takes the platform default.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (IOException | GeneralSecurityException e) {
            throw new OAuthSystemException(e);
        }
    }

    /**
     * Closes the stream it is given whether reading succeeds or fails.
     */
    private static String readFully(InputStream in) throws IOException {
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
