<p><img src="top.png" alt="chart"/></p>
<#if hasBottomChart><p><img src="bottom.png" alt="chart"/></p></#if>
<#include "comparison-standard-qos-report-body-printable-collate.ftl">
