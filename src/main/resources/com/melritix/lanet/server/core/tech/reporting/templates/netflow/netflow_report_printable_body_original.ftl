<#include "netflow_report_printable_body.ftl">
