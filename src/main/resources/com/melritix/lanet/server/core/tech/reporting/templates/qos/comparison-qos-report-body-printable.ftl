<#include "comparison-qos-report-body-printable-collate.ftl">
<#-- The interactive report writes this chart beside the printable one. -->
<#if timeSeriesData2??><p><img src="chart_printable.png" alt="chart"/></p></#if>
