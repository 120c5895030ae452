/*
 * Base servlet that renders a DynamicHtmlPage from the title, header and custom content data held
 * in protected fields that a subclass fills in. Its three-argument doGet is an overload, not an
 * HttpServlet override, so a subclass must call it explicitly or render the page itself.
 */
package com.melritix.lanet.server.core.service;

import com.melritix.lanet.reporting.model.qos.DynamicHtmlPage;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractLiveActionWebPageServlet extends HttpServlet {
	
	protected String pageTitle;
	protected String pageHeader;
	protected String contextBase;
	protected Object customContentData;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp, String contextBase) throws ServletException, IOException {
		PrintWriter out = resp.getWriter();
		
		DynamicHtmlPage dhtmlPage = new DynamicHtmlPage(pageTitle, pageHeader, customContentData);
		out.write(dhtmlPage.generatePage());
	}
}
