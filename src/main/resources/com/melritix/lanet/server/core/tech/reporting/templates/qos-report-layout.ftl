<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportCustomName?html}</title>
</head>
<body>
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
  <#if pdfReportName??><p><a href="${pdfReportName?url}.pdf">PDF</a></p></#if>
  <#include body_template>
  <#include js_template>
  <div class="version">${versionString}</div>
</body>
</html>
