<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${reportTitle?html} - Performance</title>
  <link rel="stylesheet" href="css/qos_audit_la21.css">
</head>
<body>
  <h1>${reportTitle?html}</h1>
  <h2>Performance</h2>
  <p>Generated ${date} ${time}</p>
  <p>Performance of ${performanceReportDate}, ${performanceReportPeriod}; working hours ${performanceReportWorkDay}.</p>
  <table>
    <tr><th>Device</th><th>Interface</th><th>Description</th><th>Direction</th><th>Policy</th><th>Class drops</th><th>Average bandwidth</th><th>Average bandwidth, working hours</th></tr>
    <#list qosAuditData.sortedDeviceData as device>
    <#list device.sortedInterfaceData as interface>
    <tr>
      <td>${((device.deviceInfo.hostNameOrAddress)!"")?html}</td>
      <td>${(interface.interfaceName!"")?html}</td>
      <td>${(interface.interfaceDescription!"")?html}</td>
      <td>${(interface.direction!"")?html}</td>
      <td>${(interface.policyName!"")?html}</td>
      <td>${interface.classDrops?string("Yes", "No")}</td>
      <td>${interface.averageBandwidthString!""}</td>
      <td>${interface.averageBandwidthWorkingHoursString!""}</td>
    </tr>
    </#list>
    </#list>
  </table>
</body>
</html>
