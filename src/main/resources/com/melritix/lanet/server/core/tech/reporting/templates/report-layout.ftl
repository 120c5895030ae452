<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${title}</title>
</head>
<body>
  <div class="security">${securityString}</div>
  <h1>${title}</h1>
  <h2>${calendarDate}</h2>
  <#include bodyTemplate>
  <div class="version">${versionString}</div>
</body>
</html>
