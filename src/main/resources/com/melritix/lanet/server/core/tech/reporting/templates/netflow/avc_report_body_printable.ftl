<h2>${avcReportType?html}</h2>
<#include "netflow_report_printable_body.ftl">
