<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportTitle?html} - Issues</title>
  <link rel="stylesheet" href="css/qos_audit_la21.css">
</head>
<body>
  <h1>${reportTitle?html}</h1>
  <h2>Issues</h2>
  <p>Generated ${date} ${time}</p>
  <table>
    <tr><th>Device</th><th>Level</th><th>Issue</th></tr>
    <#if qosAuditData.systemLevelData??>
    <#list qosAuditData.systemLevelData.systemIssues as issue>
    <tr><td>System</td><td>${issue.level.displayName?html}</td><td>${issue.issueSummary?html}</td></tr>
    </#list>
    </#if>
    <#list qosAuditData.sortedDeviceData as device>
    <#list device.issues as issue>
    <tr><td>${((device.deviceInfo.hostNameOrAddress)!"")?html}</td><td>${issue.level.displayName?html}</td><td>${issue.issueSummary?html}</td></tr>
    </#list>
    </#list>
  </table>
</body>
</html>
