/*
 * Serves a page listing report folders. Each subdirectory directly under public/qos of the context
 * base becomes a WebReportBean holding its name and last-modified time, and the list is rendered
 * as a DynamicHtmlPage. This class overrides the standard two-argument doGet and does not use the
 * parent's three-argument helper.
 */
package com.melritix.lanet.server.core.service;

import com.melritix.lanet.reporting.model.WebReportBean;
import com.melritix.lanet.reporting.model.qos.DynamicHtmlPage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicLiveActionWebPageServlet extends AbstractLiveActionWebPageServlet {
	private static final Logger LOGGER = LogManager.getLogger();
	
	public BasicLiveActionWebPageServlet(String pageTitle, String pageHeader, String contextBase) {
		this.pageTitle = pageTitle;
		this.pageHeader = pageHeader;
		this.contextBase = contextBase;
		this.customContentData = customContentData;
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		File l_Dir = null;
		Vector l_Folders = null;
		List customContentData = new ArrayList();
		List<WebReportBean> reports = new ArrayList<WebReportBean>();
		try {
			// contextBase must be an absolute file-scheme URI string: for example, "file:/srv/app"
			// gives "file:/srv/app/public/qos". A malformed or non-file URI is caught and logged,
			// which leaves reports empty.
			l_Dir = new File(new URI(contextBase+"/public/qos"));
			if (l_Dir.exists()) {
				l_Folders = new Vector<>();
				getDirectory(l_Dir.getAbsolutePath(), l_Folders, reports);
			}
		} catch (URISyntaxException ue) {
			LOGGER.error("", ue);
		} catch (Exception ex) {
			LOGGER.error("", ex);
		}
		
		// The page is still rendered when the scan failed or the folder is missing, and then it
		// shows no reports.
		DynamicHtmlPage dhtmlPage = new DynamicHtmlPage(pageTitle, pageHeader, reports);
		PrintWriter out = resp.getWriter();
		out.write(dhtmlPage.generatePage());
	}
	
	/**
	 * Scans one level only: plain files are skipped and subdirectories are not descended into.
	 * Each folder's name also goes into folders.
	 */
	private void getDirectory(String dirName, Vector folders, List<WebReportBean> reports) {
		File l_Dir = new File(dirName);
		File l_files[] = l_Dir.listFiles();
		for (int c=0;c<l_files.length;c++) {
			if(l_files[c].isDirectory()) {
				Date l_ReportDate = new Date(l_files[c].lastModified());
				WebReportBean wrb = new WebReportBean(l_files[c].getName(), l_ReportDate);
				reports.add(wrb);
				folders.add(l_files[c].getName());
			}
		}
	}
}
