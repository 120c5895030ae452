/*
 * Renders the enterprise dashboard HTML. It fills a FreeMarker data model with the application
 * version and a login status line, then merges the model into enterprise-dashboard.ftl. The
 * constructor rejects a null configuration or null file locations, and generatePage builds a fresh
 * model on each call.
 */
package com.melritix.lanet.server.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class EnterpriseDashboardPage {

    private static final Logger LOGGER = LogManager.getLogger();
    private final FileLocations fileLocations;
    private final Configuration freeMarkerConfig;
    private final boolean secure;

    public EnterpriseDashboardPage(Configuration freeMarkerConfig, FileLocations fileLocations, boolean secure) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(freeMarkerConfig);
        this.fileLocations = fileLocations;
        this.freeMarkerConfig = freeMarkerConfig;
        this.secure = secure;
    }

    public String generatePage() {
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("versionString", LanetAppVersionUtils.createVersionString());

        // With security off, the template gets only the fixed word. Otherwise the current Shiro
        // subject must carry a principal, because its toString result is concatenated straight
        // into the logout text.
        if (!secure) {
            data.put("securityString", "unsecure");
        } else {
            data.put("securityString", "You are logged in as " + SecurityUtils.getSubject().getPrincipal().toString() + " click <a href='/data/logout'>here</a> to logout");
        }

        try {
            return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, "enterprise-dashboard.ftl");

        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);

        } catch (IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        // Template and I/O failures are both logged and fall through to here, so the caller gets
        // an empty page body instead of an exception.
        return "";
    }

}
