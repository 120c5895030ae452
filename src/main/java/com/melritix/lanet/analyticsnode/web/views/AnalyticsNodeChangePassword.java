/*
 * Renders the change-password page by merging change-password.ftl, with no data model, through the
 * given FreeMarker configuration and returning the resulting HTML text.
 */
package com.melritix.lanet.analyticsnode.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNodeChangePassword {
  private static final Logger LOGGER = LogManager.getLogger();

  private final Configuration freeMarkerConfig;

  public AnalyticsNodeChangePassword(Configuration freeMarkerConfig) {
    ValidationUtils.checkNull(freeMarkerConfig);
    this.freeMarkerConfig = freeMarkerConfig;
  }

  public String generatePage() {
    // Template and I/O failures are logged and swallowed, so the caller gets an empty string
    // instead of an exception; an empty result is the only failure signal.
    try {
      return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, null, "change-password.ftl");
    } catch (TemplateException e) {
      LOGGER.error("Failed to generate the the html page.", e);
    } catch (IOException e) {
      LOGGER.error("Failed to write the file", e);
    }
    return "";
  }
}
