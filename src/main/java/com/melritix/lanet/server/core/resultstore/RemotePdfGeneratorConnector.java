/*
 * Sends a buffered report result as JSON to a remote PDF service and returns the PDF bytes. The
 * service URL is rebuilt from application properties on every call. An HTTP client with long
 * timeouts and compressed request bodies is also built per call. Every failure is logged and
 * turned into a null return instead of an exception.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.monitor.Timer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.rest.HttpClient;
import com.melritix.lanet.server.rest.HttpClientBuilder;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connector for the remote service to get PDF file generated result.
 *
 */
public class RemotePdfGeneratorConnector {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Ten minutes each for connecting and for reading, passed to the HTTP client built in
     * buildHttpClient.
     */
    private static final long CONNECTION_TIMEOUT_MILLIS = Duration.ofMinutes(10).toMillis();
    private static final long READ_TIMEOUT_MILLIS = Duration.ofMinutes(10).toMillis();

    private static final String REMOTE_PDF_GENERATOR_ENDPOINT = "/api/la-reports/pdf-open";

    /**
     * Property keys read by createRemotePdfServiceUrl for the PDF service's host, its port and
     * whether to use https.
     */
    private static final String NODEJS_PORT = "nodejs.port";
    private static final String NODEJS_HOST = "nodejs.host";
    private static final String NODEJS_SECURE = "nodejs.secure";

    // if unavailable in config
    private static final String NODEJS_HOST_DEFAULT_VALUE = "127.0.0.1";
    private static final Integer NODEJS_PORT_DEFAULT_VALUE = 443;
    private static final Boolean NODEJS_SECURE_DEFAULT_VALUE = true;

    /**
     * Generates PDF file result using remote service.
     *
     * @param bufferedResult - result to be sent to the PDF generator service.
     * @return byte array containing the PDF file if request is successful, otherwise will return
     * null if failure occurr;
     */
    public byte[] generatePdfResults(BufferedResult bufferedResult) {
        // Stays null unless every response check passes, so each failure path below returns null.
        byte[] pdfResult = null;
        Timer stopwatch = new Timer();
        Response response = null;
        String remotePdfGeneratorUrl = null;

        try {
            remotePdfGeneratorUrl = createRemotePdfServiceUrl();
        } catch (MalformedURLException e) {
            LOGGER.error("Unable to generate remote PDF service URL", e);
            // Returns before the stopwatch starts, so no timing is logged when the URL cannot be
            // built.
            return null;
        }

        try {
            // Track time to generate the PDF file
            stopwatch.start();

            HttpClient httpClient = buildHttpClient();

            LOGGER.info("Remote Pdf generator URL: " + remotePdfGeneratorUrl);

            String jsonResultString = new ReportResultJson(bufferedResult).toString();
            response = httpClient.executeRequest(remotePdfGeneratorUrl, jsonResultString);
            // A failed check can only act by throwing. The generic catch below turns that into a
            // null result.
            ValidationUtils.checkNull(response);
            ValidationUtils.checkNull(response.body());
            ValidationUtils.validateParam("Response", response, Response::isSuccessful);
            pdfResult = response.body().bytes();
        } catch (ConnectException e) {
            LOGGER.error("Unable to connect to remote service at " + remotePdfGeneratorUrl
                    + " to generate PDF", e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Not able to generate PDF response", e);
        } finally {
            // Closing the response frees its connection on success and on failure alike.
            if (response != null) {
                response.close();
            }
            stopwatch.stop();
            // getSeconds truncates, so a 2.9 s request is logged as 2.
            Duration requestTime = Duration.ofNanos(stopwatch.getTotalTimeNanos());
            LOGGER.info(() ->
                    "Time taken by PDF Generator service in Seconds: " + requestTime.getSeconds());
        }
        return pdfResult;
    }

    private String createRemotePdfServiceUrl() throws MalformedURLException {
        String host = ApplicationProperties.getProperty(NODEJS_HOST);
        Boolean secure = ApplicationProperties.getBooleanProperty(NODEJS_SECURE);
        Integer port = ApplicationProperties.getIntProperty(NODEJS_PORT);

        if (host == null || host.isEmpty() || secure == null || port == null) {
            host = NODEJS_HOST_DEFAULT_VALUE;
            secure = NODEJS_SECURE_DEFAULT_VALUE;
            port = NODEJS_PORT_DEFAULT_VALUE;
        }

        String protocol = secure ? "https" : "http";
        URL remotePdfGeneratorUrl = new URL(protocol, host, port, REMOTE_PDF_GENERATOR_ENDPOINT);

        return remotePdfGeneratorUrl.toString();
    }

    private HttpClient buildHttpClient() throws Exception {
        return new HttpClientBuilder()
                .setConnectionTimeOutMillis(CONNECTION_TIMEOUT_MILLIS)
                .setReadTimeoutMillis(READ_TIMEOUT_MILLIS)
                .setCompressRequestBody(true)
                .build();
    }
}
