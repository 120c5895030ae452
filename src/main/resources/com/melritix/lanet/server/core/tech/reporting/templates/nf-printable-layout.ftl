<html>
<head>
  <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
  <title>${(reportCustomName!reportName)?html}</title>
</head>
<body>
  <#include "nf-printable-layout-collate.ftl">
  <p>${versionString?html}</p>
</body>
</html>
