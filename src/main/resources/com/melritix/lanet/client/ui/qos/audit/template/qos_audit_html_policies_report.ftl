<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportTitle?html} - Policies</title>
  <link rel="stylesheet" href="css/qos_audit_la21.css">
</head>
<body>
  <h1>${reportTitle?html}</h1>
  <h2>Policies</h2>
  <p>Generated ${date} ${time}</p>
  <table>
    <tr><th>Device</th><th>Policy</th><th>Applied to</th><th>Classes</th><th>Priority classes</th><th>Other actions</th></tr>
    <#list qosAuditData.sortedDeviceData as device>
    <#list device.sortedPolicyData as policy>
    <tr>
      <td>${((device.deviceInfo.hostNameOrAddress)!"")?html}</td>
      <td>${policy.policyName?html}</td>
      <td>${policy.interfaceApplied?join(", ")?html}</td>
      <td>${policy.numClasses}</td>
      <td>${policy.numPriority}</td>
      <td>${policy.otherFeatureActions?join(", ")?html}</td>
    </tr>
    </#list>
    </#list>
  </table>
</body>
</html>
