<#if namePairs?has_content>
<table>
  <tr><th>Report</th><th>Technology</th><th>Schedule</th></tr>
  <#list namePairs as report>
  <tr>
    <td><a href="${report.reportUrlPath}/">${report.reportName?html}</a></td>
    <td>${report.formattedTechnology}</td>
    <td>${report.scheduleType}</td>
  </tr>
  </#list>
</table>
<#else>
<p>No ${technologyPrettyName} reports were generated on ${dateString}.</p>
</#if>
