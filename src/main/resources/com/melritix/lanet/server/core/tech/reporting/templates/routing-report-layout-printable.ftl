<#import "report-macros.ftl" as r>
<html>
<head>
  <meta charset="UTF-8"/>
  <title>${reportCustomName?html}</title>
</head>
<body>
  <h1>${reportCustomName?html}</h1>
  <h2>${reportName?html}</h2>
  <p>${timePeriod?html}: ${prettyDate?html}</p>
  <#include body_template>
  <div class="version">${versionString}</div>
</body>
</html>
