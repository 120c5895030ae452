<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Test Message</title>
</head>
<body>
  <img src="cid:${logoCid}" alt="LiveNX">
  <h1>LiveNX Test Message</h1>
  <p>This test message was sent to ${recipientAddress?html} to check the LiveNX e-mail settings.</p>
</body>
</html>
