<#macro row label value=""><tr><th align="left">${label}</th><td>${value?string?html}</td></tr></#macro>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Analytics Node</title>
</head>
<body>
  <div class="security">${securityString}</div>
  <h1>LiveNX Analytics Node</h1>
  <p><a href="/user">Change password</a></p>
  <table>
    <@row "Analytics node version" analyticsNodeVersion!/>
    <@row "Node connection" nodeConnectionStatus!"Not connected"/>
    <#if isInOva>
    <@row "Appliance" isInTinyCoreOva?string("TinyCore OVA", "Ubuntu appliance")/>
    <@row "OVA version" ovaVersion!/>
    </#if>
    <@row "Data directory" appDataDir/>
  </table>
  <h2>Properties</h2>
  <table>
    <@row "remoting.node.name" remotingNodeName!/>
    <@row "remoting.node.id" remotingNodeId!/>
    <@row "remoting.node.hostname" remotingNodeHostName!/>
    <@row "remoting.node.port" remotingNodePort!/>
    <@row "remoting.analytics-node.hostname" analyticsNodeHostName!/>
    <@row "remoting.analytics-node.port" analyticsNodePort!/>
    <@row "analytics-node.https-server.port" analyticsNodeServerPort/>
    <@row "analytics-node.upload-uri" analyticsNodeUploadUri!/>
    <@row "analytics-node.upload-username" analyticsNodeUploadUsername!/>
    <@row "analytics-node.upload-password" analyticsNodeUploadPassword?has_content?string("********", "")/>
    <@row "cache.application.enabled" cacheApplicationEnabled/>
  </table>
  <div class="version">${versionString}</div>
</body>
</html>
