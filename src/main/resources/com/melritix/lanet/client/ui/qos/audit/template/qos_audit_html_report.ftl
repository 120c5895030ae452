<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportTitle?html} - Summary</title>
  <link rel="stylesheet" href="css/qos_audit_la21.css">
</head>
<body>
  <h1>${reportTitle?html}</h1>
  <h2>Summary</h2>
  <p>Generated ${date} ${time}</p>
  <#if qosAuditData.systemLevelData??>
  <#assign system = qosAuditData.systemLevelData>
  <table>
    <tr><th>Devices analyzed</th><td>${system.numDevicesAnalyzed}</td></tr>
    <tr><th>Devices with QoS enabled</th><td>${system.numDevicesQosEnabled}</td></tr>
    <tr><th>Devices with class drops</th><td>${system.numDevicesWithDrops}</td></tr>
    <tr><th>Interfaces with inbound policies</th><td>${system.numInInterfaceWithPolicies}</td></tr>
    <tr><th>Interfaces with outbound policies</th><td>${system.numOutInterfaceWithPolicies}</td></tr>
    <tr><th>Interfaces with class drops</th><td>${system.numInterfaceWithDrops}</td></tr>
    <tr><th>Policies</th><td>${system.numPolicies} (${system.numDistinctPolicies} distinct)</td></tr>
    <tr><th>Classes</th><td>${system.numDistinctClasses} (${system.numDistinctAppliedClasses} applied)</td></tr>
    <tr><th>System issues</th><td>${system.numSystemIssues}</td></tr>
    <tr><th>Device issues</th><td>${system.numDeviceIssues}</td></tr>
  </table>
  </#if>
  <table>
    <tr><th>Device</th><th>QoS on</th><th>Class drops</th><th>Monitor only</th><th>Issues</th></tr>
    <#list qosAuditData.sortedDeviceData as device>
    <tr>
      <td>${((device.deviceInfo.hostNameOrAddress)!"")?html}</td>
      <td>${device.qosOn?string("Yes", "No")}</td>
      <td>${device.classDrops?string("Yes", "No")}</td>
      <td>${device.monitorOnly?string("Yes", "No")}</td>
      <td>${device.issues?size}</td>
    </tr>
    </#list>
  </table>
</body>
</html>
