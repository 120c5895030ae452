/*
 * Renders the analytics node login page from login-analytics-node.ftl with no data model,
 * returning the HTML, or an empty string after logging when rendering fails.
 */
package com.melritix.lanet.analyticsnode.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNodeLoginPage {
  private static final Logger LOGGER = LogManager.getLogger();

  private final Configuration freeMarkerConfig;

  public AnalyticsNodeLoginPage(Configuration freeMarkerConfig) {
    ValidationUtils.checkNull(freeMarkerConfig);
    this.freeMarkerConfig = freeMarkerConfig;
  }

  public String generatePage() {
    try {
      // Before each render, the template loader is pointed at the templates path relative to this
      // class's package. The Configuration object is changed in place, so every other holder of
      // that same object also loads templates from there afterwards.
      freeMarkerConfig.setClassForTemplateLoading(AnalyticsNodeLoginPage.class, "templates");
      return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, null, "login-analytics-node.ftl");
    } catch (TemplateException e) {
      LOGGER.error("Failed to generate the the html page.", e);
    } catch (IOException e) {
      LOGGER.error("Failed to write the file", e);
    }
    return "";
  }
}
