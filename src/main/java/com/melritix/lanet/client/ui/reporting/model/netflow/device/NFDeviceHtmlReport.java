/*
 * Renders a NetFlow device report to an HTML string by filling a FreeMarker template with the
 * device bean, the report date and time, a topology image file name, table headers and rows.
 * Callers set the optional parts through the setters before calling generate; any part left unset
 * falls back to an empty string or an empty list. Rendering happens in memory. A template or I/O
 * failure is logged and produces an empty result instead of an exception.
 */
package com.melritix.lanet.client.ui.reporting.model.netflow.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.reporting.model.DeviceReportBean;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceHtmlReport {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final String HTML_REPORT_TEMPLATE = "netflow_device_html_report.ftl";

  private final Configuration freeMarkerConfig;
  private final DeviceReportBean deviceBean;
  private String topologyImageFileName = "";
  private List<NFDataRow> topologyData = new ArrayList<>();
  private List<String> tableHeaders = new ArrayList<>();

  public NFDeviceHtmlReport(DeviceReportBean deviceBean) {
    ValidationUtils.checkNull(deviceBean);
    this.deviceBean = deviceBean;
    this.freeMarkerConfig = createFreeMarkerConfig();
  }

  private Configuration createFreeMarkerConfig() {
    // Passes this class and the "template" folder name to the shared helper, which decides where
    // HTML_REPORT_TEMPLATE is loaded from.
    return FreeMarkerUtils.createConfig(NFDeviceHtmlReport.class, "template");
  }

  public String generate() {
    Map<String, Object> data = new HashMap<String, Object>();
    // A single timestamp feeds the date, title date and time entries, so all three describe the
    // same moment.
    long reportTime = System.currentTimeMillis();
    data.put("date", ReportUtils2.createDate(reportTime));
    data.put("titleDate", ReportUtils2.createShortDate(reportTime));
    data.put("time", ReportUtils2.createTime(reportTime));
    data.put("device", deviceBean);
    data.put("topologyImage", topologyImageFileName);
    data.put("topologyData", topologyData);
    data.put("tableHeaders", tableHeaders);

    try {
      return mergeTemplate(data, HTML_REPORT_TEMPLATE);
    } catch (TemplateException e) {
      LOGGER.error("Failed to generate the report from the freemarker template.", e);
    } catch (IOException e) {
      LOGGER.error("Failed to write the topology image to file.", e);
    }
    // Reached only after a logged failure; the empty string signals that no report was produced.
    return "";
  }

  public void setNetflowTopologyImageFileName(String topologyImageFileName) {
    ValidationUtils.checkNull(topologyImageFileName);
    this.topologyImageFileName = topologyImageFileName;
  }

  public void setNetflowTopologyData(List<NFDataRow> topologyData) {
    ValidationUtils.checkNull(topologyData);
    this.topologyData = topologyData;
  }

  public void setTableHeader(List<String> tableHeaders) {
    this.tableHeaders = tableHeaders;
  }

  private String mergeTemplate(Object data, String templateResource)
      throws IOException, TemplateException {
    // Output collects in an in-memory character buffer, so the whole report is held as one string.
    CharArrayWriter out = new CharArrayWriter();
    Template template = freeMarkerConfig.getTemplate(templateResource);
    template.process(data, out);
    out.close();
    return new String(out.toCharArray());
  }
}
