<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Login</title>
</head>
<body>
  <h1>LiveNX Login</h1>
  <#if errorString??><p class="error">${errorString?html}</p></#if>
  <form name="loginForm" action="${loginLocation}" method="post">
    <input type="hidden" name="client_id" value="${(clientId!"")?html}">
    <input type="hidden" name="internal_hash" value="${(serverAuthentication!"")?html}">
    <#if redirectUri??><input type="hidden" name="redirect_uri" value="${redirectUri?html}"></#if>
    <#if state??><input type="hidden" name="state" value="${state?html}"></#if>
    <label>Username <input type="text" name="username" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <input type="submit" value="Login">
  </form>
</body>
</html>
