<#include "netflow_report_multi_printable_body.ftl">
