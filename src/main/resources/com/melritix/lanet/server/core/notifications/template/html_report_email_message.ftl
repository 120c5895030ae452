<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX - ${(reportName!"")?html}</title>
</head>
<body>
  <img src="cid:${logoCid}" alt="LiveNX">
  <h1>${(reportName!"")?html}</h1>
  <p>State: ${state?html}</p>
  <p>${(message!"")?html}</p>
</body>
</html>
