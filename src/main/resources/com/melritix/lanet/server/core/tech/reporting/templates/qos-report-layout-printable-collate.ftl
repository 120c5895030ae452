<div class="report">
  <h1>${reportCustomName?html}</h1>
  <table>
    <tr><th>Report</th><td>${reportName?html}</td></tr>
    <tr><th>Time period</th><td>${timePeriod?html}</td></tr>
    <tr><th>Date</th><td>${prettyDate}</td></tr>
    <tr><th>Device</th><td>${deviceName?html}<#if ipAddress?has_content> (${ipAddress?html})</#if></td></tr>
    <#if interfaces??><tr><th>Interface</th><td>${interfaces?html}</td></tr></#if>
    <#if direction??><tr><th>Direction</th><td>${direction?html}</td></tr></#if>
    <#if policy??><tr><th>Policy</th><td>${policy?html}</td></tr></#if>
    <tr><th>Filter</th><td>${flexSearchString}</td></tr>
    <#if sortByDisplayName??><tr><th>Sort by</th><td>${sortByDisplayName?html}</td></tr></#if>
  </table>
  <#include body_template>
</div>
