<#if customContent?? && customContent?has_content>
<table>
  <tr><th>Report</th><th>Time</th></tr>
  <#list customContent as report>
  <tr>
    <td><a href="${report.reportName?url}/">${report.reportName?html}</a></td>
    <td>${report.reportTime?datetime}</td>
  </tr>
  </#list>
</table>
<#else>
<p>No QoS reports have been generated.</p>
</#if>
