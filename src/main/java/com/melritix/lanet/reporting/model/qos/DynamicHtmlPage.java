/*
 * Renders an HTML page from the qos-layout.ftl FreeMarker template. The constructor keeps the page
 * name, header and caller content and builds a template configuration. generatePage assembles a
 * fresh model on each call and merges it with the template.
 */
package com.melritix.lanet.reporting.model.qos;

import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.server.core.tech.reporting.ReportNameListPage;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicHtmlPage {

    private final static Logger LOGGER = LogManager.getLogger();

    private final static String HTML_TEMPLATE = "qos-layout.ftl";
    private final String pageName;
    private final String pageHeader;
    private final Object customContentData;
    private final Configuration freeMarkerConfig;
    private final AppVersionManager appVersionManager;

    public DynamicHtmlPage(String pageName, String pageHeader, Object customContentData) {
        this.pageName = pageName;
        this.pageHeader = pageHeader;
        this.customContentData = customContentData;
        // The template configuration is built from ReportNameListPage.class with the name
        // "templates", not from this class.
        this.freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
        this.appVersionManager = new AppVersionManagerImpl();
    }

    public String generatePage() {
        final Map<String, Object> data = new HashMap<>();
        data.put("pageTitle", pageName);
        data.put("pageHeader", pageHeader);
        data.put("customContent", customContentData);
        // reportDate and createdDate are set to empty strings, and bodyTemplate to the fixed path
        // qos/qos-report-list.ftl, whatever the caller passed.
        data.put("reportDate", "");
        data.put("createdDate", "");
        data.put("bodyTemplate", "qos/qos-report-list.ftl");
        data.put("versionString", LanetAppVersionUtils.createVersionString());

        try {
            return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, HTML_TEMPLATE);
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        // Both template and I/O failures are logged and end here, so callers get an empty string
        // instead of an exception and can only spot a failure by that empty result.
        return "";
    }
}
