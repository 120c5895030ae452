<html>
<head>
  <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
  <title>${reportCustomName?html}</title>
</head>
<body>
  <#include "lan-report-layout-collate.ftl">
  <p>${versionString?html}</p>
</body>
</html>
