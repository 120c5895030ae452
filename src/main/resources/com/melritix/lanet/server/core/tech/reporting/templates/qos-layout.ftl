<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${pageTitle?html}</title>
</head>
<body>
  <h1>${pageHeader?html}</h1>
  <#if reportDate?has_content><p>${reportDate}</p></#if>
  <#include bodyTemplate>
  <#if createdDate?has_content><p>Created ${createdDate}</p></#if>
  <div class="version">${versionString}</div>
</body>
</html>
