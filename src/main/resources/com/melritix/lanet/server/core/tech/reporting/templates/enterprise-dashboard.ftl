<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Enterprise Dashboard</title>
</head>
<body>
  <div class="security">${securityString}</div>
  <h1>LiveNX Enterprise Dashboard</h1>
  <div class="version">${versionString}</div>
</body>
</html>
