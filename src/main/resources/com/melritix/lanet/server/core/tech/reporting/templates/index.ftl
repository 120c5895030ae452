<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Web Server</title>
</head>
<body>
  <div class="security">${securityString}</div>
  <h1>LiveNX Web Server</h1>
  <p>Scheduled reports are listed per day at
    <code>/data/reports/&lt;technology&gt;/&lt;year&gt;/&lt;month&gt;/&lt;day&gt;</code>,
    where the technology is qos, netflow, ipsla, routing, lan or all.</p>
  <div class="version">${versionString}</div>
</body>
</html>
