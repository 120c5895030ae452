<#import "report-macros.ftl" as r>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportCustomName?html}</title>
</head>
<body>
  <h1>${reportCustomName?html}</h1>
  <h2>${reportName?html}</h2>
  <p>${timePeriod?html}: ${prettyDate?html}</p>
  <p><a href="${reportUrl}/index_printable.html">Printable report</a></p>
  <#include body_template>
  <div class="version">${versionString}</div>
  <script>
<#include js_template>
  </script>
</body>
</html>
