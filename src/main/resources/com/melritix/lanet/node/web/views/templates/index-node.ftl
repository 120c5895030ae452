<#macro row label value=""><tr><th align="left">${label}</th><td>${value?string?html}</td></tr></#macro>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Node</title>
</head>
<body>
  <div class="security">${securityString}</div>
  <h1>LiveNX Node</h1>
  <table>
    <@row "Node name" nodeName!/>
    <@row "Node ID" nodeId!/>
    <@row "Node version" nodeVersion!/>
    <@row "Node status" nodeStatus?string("Running", "Not running")/>
    <#if isInOva>
    <@row "Appliance" isInTinyCoreOva?string("TinyCore OVA", isInUbuntuOva?string("Ubuntu appliance", ""))/>
    <@row "OVA version" ovaVersion!/>
    </#if>
    <@row "Data directory" appDataDir/>
  </table>
  <h2>Properties</h2>
  <table>
    <@row "remoting.node.hostname" remotingNodeHostName!/>
    <@row "remoting.node.port" remotingNodePort!/>
    <@row "remoting.node.bind-hostname" remotingNodeBindHostname!/>
    <@row "remoting.node.bind-port" remotingNodeBindPort!/>
    <@row "remoting.node.console.port" remotingNodeConsolePort!/>
    <@row "remoting.server.hostname" remotingServerHostname!/>
    <@row "remoting.server.port" remoteServerPort!/>
    <@row "node.https-server.port" nodeHttpsServerPort/>
    <@row "clientgateway.ssl.port" clientGatewaySslPort!/>
    <@row "management.console.port" managementConsolePort!/>
    <@row "server-status-port" serverStatusPort!/>
    <@row "flow.collector.netflow.port" flowCollectorNetflowPort!/>
    <@row "flow.collector.sflow.port" flowCollectorSflowPort!/>
    <@row "snmp.localPort" snmpLocalPort!/>
    <@row "msi.notification.port" msiNotificationPort!/>
    <@row "msi.ca.certificate.dir" msiCaCertificateDir!/>
    <@row "msi.ca.certificate.filename" msiCaCertificateFilename!/>
    <@row "msi.ca.certificate.password" msiCaCertificatePassword!"not set"/>
    <@row "disabled.cipher.suites" disabledCipherSuites!/>
    <@row "cache.application.enabled" cacheApplicationEnabled/>
  </table>
  <h2>License</h2>
  <table>
    <@row "Product" productName/>
    <#if hasLicenseInfo>
    <@row "Product version" productVersion/>
    <@row "Edition" edition!/>
    <@row "License number" licenseNumber!/>
    <@row "License type" licenseType/>
    <@row "Issue date" licenseIssueDate!/>
    <@row "Expiration date" licenseExpirationDate!/>
    <#if supportExpirationDate != "remove"><@row "Support expiration date" supportExpirationDate/></#if>
    <@row "Devices" deviceCount!"N/A"/>
    <@row "Technology modules" featureModules/>
    <@row "Historical data (days)" maxHistoricalData/>
    <@row "Java" javaVersion/>
    <#else>
    <tr><td colspan="2">No license information is available.</td></tr>
    </#if>
  </table>
  <h2>Change Password</h2>
  <p id="passwordResult"></p>
  <form name="passwordForm" action="/user" method="post" enctype="multipart/form-data">
    <label>Current password <input type="password" name="oldPassword"></label>
    <label>New password <input type="password" name="newPassword"></label>
    <input type="submit" value="Change">
  </form>
  <script>
    document.passwordForm.onsubmit = function () {
      fetch(this.action, {method: "POST", body: new FormData(this), credentials: "same-origin"}).then(function (response) {
        return response.ok ? response.text() : response.json().then(function (error) { return error.userMessage || error.message; });
      }).then(function (text) {
        document.getElementById("passwordResult").textContent = text;
      });
      return false;
    };
  </script>
  <div class="version">${versionString}</div>
</body>
</html>
