<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportCustomName?html}</title>
</head>
<body>
  <h1>${reportCustomName?html}</h1>
  <table>
    <tr><th>Date</th><td>${prettyDate?html}</td></tr>
    <tr><th>Device</th><td>${deviceName?html}<#if ipAddress?has_content> (${ipAddress?html})</#if></td></tr>
    <tr><th>Flow type</th><td>${flowType?html}</td></tr>
  </table>
  <#include body_template>
  <div class="version">${versionString}</div>
</body>
</html>
