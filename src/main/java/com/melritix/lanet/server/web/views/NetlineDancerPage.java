/*
 * Renders the Net LineDancer page from netlinedancer-layout.ftl with the version, the login status
 * and the configured server address, and links to the server only after a live HTTPS probe
 * succeeds. generatePage builds the https URL from the properties and calls sendGet with 5 second
 * connect and read timeouts. It adds nldAvailable and nldUrl only when the probe returns true.
 * Every call repeats the probe, so rendering can wait on the remote server.
 */
package com.melritix.lanet.server.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.netlinedancer.NetLineDancerProperties;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class NetlineDancerPage {

    private static final Logger LOGGER = LogManager.getLogger();
    private final Configuration freeMarkerConfig;
    private final boolean secure;
    private final NetLineDancerProperties nldProperties;

    public NetlineDancerPage(Configuration freeMarkerConfig, boolean secure, NetLineDancerProperties nldProperties) {
        ValidationUtils.checkNull(freeMarkerConfig);
        ValidationUtils.checkNull(nldProperties);
        this.freeMarkerConfig = freeMarkerConfig;
        this.secure = secure;
        this.nldProperties = nldProperties;
    }

    public String generatePage() {
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("versionString", LanetAppVersionUtils.createVersionString());

        // As in the other pages, secure mode needs a Shiro subject with a principal, whose
        // toString result goes straight into the status text.
        if (!secure) {
            data.put("securityString", "unsecure");
        } else {
            data.put("securityString", "You are logged in as " + SecurityUtils.getSubject().getPrincipal().toString() + " click <a href='/data/logout'>here</a> to logout");
        }


        // The scheme is always https, which is what lets sendGet cast the connection to
        // HttpsURLConnection. A port of 8443, for example, appends ":8443" after the IP.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://");
        urlBuilder.append(nldProperties.getServerIp());
        urlBuilder.append(":" + nldProperties.getPort());

        String url = urlBuilder.toString();
        data.put("serverIp", nldProperties.getServerIp());
        // The port is sent as plain digits so the template does not apply its own number
        // formatting to it.
        data.put("serverPort", Integer.toString(nldProperties.getPort()));

        // check that the url is reachable before handing it to the page.
        try {
            // On a false result or an exception, both keys stay absent, so the template sees no
            // nldAvailable value.
            if (sendGet(url.toString())) {
                data.put("nldAvailable", true);
                data.put("nldUrl", url);
            }
        } catch (Exception e1) {
            LOGGER.warn("Unable to reach Net LineDancer");
        }

        try {
            return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, "netlinedancer-layout.ftl");
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        return "";
    }

    /**
     * Returns false for a non-200 status, a refused or timed-out connection, or an SSL error not caused by a
     * certificate. Every other outcome returns true.
     */
    private boolean sendGet(String signInUrl) throws Exception {
        URL obj = new URL(signInUrl);
        HttpURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);

        // A certificate error still counts as reachable; the check relies on these exceptions.
        int responseCode = -1;
        try {
            // Any status other than 200, such as a 302 redirect or a 401, yields false.
            responseCode = con.getResponseCode();
            return responseCode == 200;
        } catch (ConnectException | SocketTimeoutException connError) {
            // connection refused or timed out...
            return false;
        } catch (SSLException sslException) {
            if (sslException.getCause() instanceof CertificateException) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

}
