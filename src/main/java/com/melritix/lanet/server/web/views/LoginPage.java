/*
 * Builds the login form HTML from login.ftl. It passes the login post target, the client identity
 * and the optional redirect, state and error values captured at construction. Only the FreeMarker
 * configuration is null-checked, so the string fields may be null.
 */
package com.melritix.lanet.server.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginPage {

    private static final Logger LOGGER = LogManager.getLogger();
    private final Configuration freeMarkerConfig;
    private final String clientId;
    private final String authenticationHash;
    private final String redirectUri;
    private final String state;
    private final String errorDescription;

    public LoginPage(Configuration freeMarkerConfig, String clientId, String authenticationHash, String redirectUri, String state, String errorDescription) {
        ValidationUtils.checkNull(freeMarkerConfig);
        this.freeMarkerConfig = freeMarkerConfig;
        this.clientId = clientId;
        this.authenticationHash = authenticationHash;
        this.redirectUri = redirectUri;
        this.state = state;
        this.errorDescription = errorDescription;
    }

    public String generatePage() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The form target follows the REST API base path; for example, a base of /api gives
        // /api/oauth/login.
        data.put("loginLocation", HttpRestApiBundleActivator.getApiBasePath() + "/oauth/login");
        // These two keys are put even when their values are null, and FreeMarker templates see a
        // null map value as missing.
        data.put("clientId", this.clientId);
        data.put("serverAuthentication", this.authenticationHash);
        addStringIfNotNull(data, "redirectUri", this.redirectUri);
        addStringIfNotNull(data, "state", this.state);
        addStringIfNotNull(data, "errorString", this.errorDescription);

        try {
            return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, "login.ftl");

        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);

        } catch (IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        // Reached only after a logged template or I/O failure, in which case the caller receives
        // an empty string.
        return "";
    }

    /**
     * Leaves the key out for a null value and for an empty string alike, so the template can test
     * for presence; for example, a state of "" adds nothing.
     */
    private static void addStringIfNotNull(Map<String, Object> mapToAddTo, String fieldName, String value) {
        if (value != null && !value.isEmpty()) {
            mapToAddTo.put(fieldName, value);
        }
    }

}
