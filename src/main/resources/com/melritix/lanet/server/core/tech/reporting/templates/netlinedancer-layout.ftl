<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>Net LineDancer</title>
</head>
<body>
  <div class="security">${securityString}</div>
  <h1>Net LineDancer</h1>
  <#if nldAvailable??>
  <p><a href="${nldUrl}">Open Net LineDancer</a></p>
  <#else>
  <p>Net LineDancer is not reachable at ${serverIp}:${serverPort}.</p>
  </#if>
  <div class="version">${versionString}</div>
</body>
</html>
