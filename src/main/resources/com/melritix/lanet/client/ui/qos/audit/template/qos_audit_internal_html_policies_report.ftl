<#-- The internal viewer shows the same pages as the exported report. -->
<#include "qos_audit_html_policies_report.ftl">
