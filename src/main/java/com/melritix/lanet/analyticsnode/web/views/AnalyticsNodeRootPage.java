/*
 * Builds the data model for the analytics node home page from the node properties, the appliance
 * type, the OVA version, the node connection state and the current login state, then merges it
 * into index-analytics-node.ftl through FreeMarker. The constructor only fixes the collaborators,
 * and each generatePage call reads every value afresh, so property or login changes show on the
 * next render. A rendering failure yields an empty string, while a missing OVA version or node
 * info only leaves that entry null.
 */
package com.melritix.lanet.analyticsnode.web.views;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.appliance.LiveNxApplianceType;
import com.melritix.lanet.commons.appliance.LiveNxApplianceUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.server.util.WebServerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class AnalyticsNodeRootPage {
  private static final Logger LOGGER = LogManager.getLogger();

  private final Configuration freeMarkerConfig;
  /**
   * When false, the page skips login handling entirely and shows the word unsecure.
   */
  private final boolean secure;
  private final AnalyticsNodeProperties analyticsNodeProperties;
  private final AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService;
  /**
   * Created by this class itself rather than passed in, and used only for the analyticsNodeVersion
   * entry.
   */
  private final AppVersionManager appVersionManager;

  public AnalyticsNodeRootPage(Configuration freeMarkerConfig, boolean secure,
                               AnalyticsNodeProperties analyticsNodeProperties, AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService) {
    ValidationUtils.checkNull(freeMarkerConfig);
    this.freeMarkerConfig = freeMarkerConfig;
    this.secure = secure;
    this.analyticsNodeProperties = analyticsNodeProperties;
    this.analyticsNodeNodeInfoService = analyticsNodeNodeInfoService;
    this.appVersionManager = new AppVersionManagerImpl();
  }

  public String generatePage() {
    // Read from the https-server port key, with 8095 as the fallback, then handed to the template
    // as a string under analyticsNodeServerPort.
    int httpServerPort = analyticsNodeProperties.getIntProperty("analytics-node.https-server.port",
            8095);

    // An absent property defaults to the text true; any set value, such as false, is passed
    // through unchanged as a string.
    String cacheApplicationEnabled = (analyticsNodeProperties.getProperty("cache.application.enabled") == null) ?
            "true" : analyticsNodeProperties.getProperty("cache.application.enabled");

    final LiveNxApplianceType applianceType = LiveNxApplianceUtils.getLiveNxAppliance();
    // Two flags come from one lookup: a TinyCore OVA sets both isInOva and isInTinyCoreOva, an
    // Ubuntu appliance sets only isInOva, and any other type sets neither.
    final boolean isInOva = applianceType == LiveNxApplianceType.TINYCORE_OVA ||
            applianceType == LiveNxApplianceType.UBUNTU_APPLIANCE;
    final Map<String, Object> data = new HashMap<>();
    data.put("bodyTemplate", "index-analytics-node.ftl");
    data.put("versionString", LanetAppVersionUtils.createVersionString());
    data.put("remotingNodeHostName", analyticsNodeProperties.getProperty("remoting.node.hostname"));
    data.put("remotingNodePort", analyticsNodeProperties.getProperty("remoting.node.port"));
    data.put("remotingNodeName", analyticsNodeProperties.getProperty("remoting.node.name"));
    data.put("remotingNodeId", analyticsNodeProperties.getProperty("remoting.node.id"));
    data.put("analyticsNodeHostName", analyticsNodeProperties.getProperty("remoting.analytics-node.hostname"));
    data.put("analyticsNodePort", analyticsNodeProperties.getProperty("remoting.analytics-node.port"));
    data.put("analyticsNodeUploadUri", analyticsNodeProperties.getProperty("analytics-node.upload-uri"));
    data.put("analyticsNodeUploadUsername", analyticsNodeProperties.getProperty("analytics-node.upload-username"));
    data.put("analyticsNodeUploadPassword", analyticsNodeProperties.getProperty("analytics-node.upload-password"));
    data.put("analyticsNodeServerPort", String.valueOf(httpServerPort));
    data.put("analyticsNodeVersion", appVersionManager.getVersionString());
    data.put("cacheApplicationEnabled", cacheApplicationEnabled);
    data.put("appDataDir", FileManagement.getAppDataDir().toString());
    data.put("isInOva", isInOva);
    data.put("isInTinyCoreOva", applianceType == LiveNxApplianceType.TINYCORE_OVA);
    try {
      // FileNotFoundException has to be caught before IOException, its superclass, or the code
      // would not compile. Both failure paths store null, so the ovaVersion key is present in
      // every case.
      data.put("ovaVersion", WebServerUtils.getOvaVersion());
    } catch (FileNotFoundException e) {
      LOGGER.error("Unable to get ova version", e);
      data.put("ovaVersion", null);
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
      data.put("ovaVersion", null);
    }

    // Node info is fetched twice, once for the null check and again for the display name; a null
    // service or null info gives a null status.
    if (analyticsNodeNodeInfoService == null || analyticsNodeNodeInfoService.getAnalyticsNodeNodeInfo() == null) {
      data.put("nodeConnectionStatus", null);
    } else {
      data.put("nodeConnectionStatus", analyticsNodeNodeInfoService.getAnalyticsNodeNodeInfo().getAnalyticsNodeConnectionState().getDisplayName());
    }
    // securityString has three outcomes. Unsecure mode gives a fixed word. An authenticated Shiro
    // subject gives a greeting with its principal and a logout link. Otherwise an inline login
    // form is built that posts username and password back to the current URL.
    if (!secure) {
      data.put("securityString", "unsecure");
    } else if (SecurityUtils.getSubject().isAuthenticated()) {
      data.put("securityString", "User  <b>" + SecurityUtils.getSubject().getPrincipal().toString() + "</b> logged in. <a href='/logout'>Logout</a>");
    } else {
      final StringBuilder sb = new StringBuilder();
      sb.append("<div align=\"right\">");
      sb.append("<form name=\"loginForm\" action=\"\" method=\"post\">");
      sb.append("You are not currently logged in");
      sb.append("<BR/><BR/>");
      sb.append(" Username:<input type=\"text\" name=\"username\" maxlength=\"30\" style=\"width:100px;height:12px\">");
      sb.append(" &nbsp;");
      sb.append("Password:<input type=\"password\" name=\"password\" maxlength=\"30\" style=\"width:100px;height:12px\">");
      sb.append("&nbsp;");
      sb.append("<input type=\"submit\" name=\"submit\" value=\"Login\">");
      sb.append("</form>");
      sb.append("</div>");
      data.put("securityString", sb.toString());
    }
    try {
      // The same template name is also stored in the model as bodyTemplate.
      return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, "index-analytics-node.ftl");
    } catch (TemplateException e) {
      LOGGER.error("Failed to generate the the html page.", e);
    } catch (IOException e) {
      LOGGER.error("Failed to write the file", e);
    }
    return "";
  }
}
