<#import "report-macros.ftl" as r>
<html>
<head>
  <meta charset="UTF-8"/>
  <title>${customReportName?html}</title>
</head>
<body>
  <h1>${customReportName?html}</h1>
  <h2>${reportName?html}</h2>
  <p>${prettyDate?html}</p>
  <#include body_template>
  <div class="version">${versionString}</div>
</body>
</html>
