<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Alert Message ${messageId}</title>
</head>
<body>
  <img src="cid:${logoCid}" alt="LiveNX">
  <h1>LiveNX Alert Message ${messageId}</h1>
  <p>${alerts?size} alerts</p>
  <#list alerts as alert>
  <h2>${alert.name?html}</h2>
  <p>Time: ${alert.date?datetime}<br>Severity: ${alert.syslogSeverity?html}</p>
  <table>
    <#list alert.fields as field>
    <tr><th align="left">${field.name?html}</th><td>${alert.getFieldValueAsString(field?index)?html}</td></tr>
    </#list>
  </table>
  </#list>
</body>
</html>
