<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${title?html}</title>
</head>
<body>
  <img src="cid:${logoCid}" alt="LiveNX">
  <h1>${title?html}</h1>
  <p>Status: ${status?html}<br>Severity: ${severity?html}<br>Time: ${alertTime?html}</p>
  <#if alertSummary?has_content><p>${alertSummary?html}</p></#if>
  <table>
    <#list alertPropertiesMap?keys as name>
    <tr><th align="left">${name?html}</th><td>${(alertPropertiesMap[name]!"")?html}</td></tr>
    </#list>
  </table>
  <#if footnotes?has_content>
  <#list footnotes as footnote><p><small>${footnote?html}</small></p></#list>
  </#if>
</body>
</html>
