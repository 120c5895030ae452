<#-- One report of a collated PDF; the printable layout wraps it in a page. -->
<div class="report">
  <h1>${reportCustomName?html}</h1>
  <table>
    <tr><th>Report</th><td>${reportName?html}</td></tr>
    <tr><th>Time period</th><td>${timePeriod?html}</td></tr>
    <tr><th>Date</th><td>${prettyDate}</td></tr>
    <tr><th>Device</th><td>${deviceName?html}<#if ipAddress?has_content> (${ipAddress?html})</#if></td></tr>
    <tr><th>Direction</th><td>${(direction!"")?html}</td></tr>
    <tr><th>Sort by</th><td>${sortByDisplayName?html}</td></tr>
  </table>
  <#include body_template>
</div>
