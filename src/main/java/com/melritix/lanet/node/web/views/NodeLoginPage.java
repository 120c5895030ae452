/*
 * Renders the node login page from the "login-node.ftl" FreeMarker template, passing in an
 * optional session-timeout message. Template or I/O failures are logged, and the page then comes
 * back as an empty string.
 */
package com.melritix.lanet.node.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLoginPage {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Configuration freeMarkerConfig;
    private final String msg;

    public NodeLoginPage(final Configuration freeMarkerConfig, final String msg) {
        ValidationUtils.checkNull(freeMarkerConfig);

        this.freeMarkerConfig = freeMarkerConfig;
        // The message may be null. It is passed to the template unchanged under
        // "sessionTimeoutInfo".
        this.msg = msg;
    }

    public String generatePage() {
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("sessionTimeoutInfo", this.msg);
        try {
            // This call changes the template loader of the Configuration object that was passed
            // in. Any other user of the same object will afterwards resolve templates from this
            // class's "templates" package.
            this.freeMarkerConfig.setClassForTemplateLoading(NodeLoginPage.class, "templates");
            return FreeMarkerUtils.mergeTemplate(this.freeMarkerConfig, data, "login-node.ftl");
        } catch (final TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);
        } catch (final IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        // This is reached only after one of the two exceptions has been logged. Callers get an
        // empty page, not an exception.
        return "";
    }
}
