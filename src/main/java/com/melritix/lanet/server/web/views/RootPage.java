/*
 * Renders the root page from index.ftl with the version and one of three status blocks. These are
 * the word unsecure when security is off, the logged-in user with a logout link, or an inline
 * login form. The authentication check runs against the current Shiro subject at call time, so the
 * result follows that subject's state.
 */
package com.melritix.lanet.server.web.views;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class RootPage {

    private static final Logger LOGGER = LogManager.getLogger();
    private final Configuration freeMarkerConfig;
    private final boolean secure;

    public RootPage(Configuration freeMarkerConfig, boolean secure) {
        ValidationUtils.checkNull(freeMarkerConfig);
        this.freeMarkerConfig = freeMarkerConfig;
        this.secure = secure;
    }

    public String generatePage() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The body template name is passed in the model and is also the template merged below.
        data.put("bodyTemplate", "index.ftl");

        data.put("versionString", LanetAppVersionUtils.createVersionString());
        if (!secure) {
            data.put("securityString", "unsecure");
        } else if (SecurityUtils.getSubject().isAuthenticated()) {
            data.put("securityString", "User  <b>" + SecurityUtils.getSubject().getPrincipal().toString() + "</b> logged in. <a href='/data/logout'>Logout</a>");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("<div align=\"right\">");
            // An empty action posts the form back to the URL the page was loaded from.
            // RootResource answers a POST on its root path by rendering this page again.
            sb.append("<form name=\"loginForm\" action=\"\" method=\"post\">");
            sb.append("You are not currently logged in");
            sb.append("<BR/><BR/>");
            // Both fields cap input at 30 characters in the browser.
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
            return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, "index.ftl");
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        // An empty result is returned after a logged template or I/O failure.
        return "";
    }

}
