<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${title?html}</title>
</head>
<body>
  <img src="cid:${logoCid}" alt="LiveNX">
  <h1>${title?html}</h1>
  <p>${message?html}</p>
</body>
</html>
