<#assign baseUrl = http_s + "://" + hostname + (port??)?then(":" + port, "")>
<#macro reports title pairs>
<#if pairs?has_content>
  <h2>${title}</h2>
  <ul>
    <#list pairs as pair><li><a href="${baseUrl}${pair.second}/">${pair.first?html}</a></li></#list>
  </ul>
</#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Scheduled Reports Summary</title>
</head>
<body>
  <img src="cid:${logoCid}" alt="LiveNX">
  <h1>LiveNX Scheduled Reports Summary</h1>
  <p>The ${scheduleType} reports of ${date}.</p>
  <#if warning_msg??><p class="error">${warning_msg?html}</p></#if>
  <@reports "NetFlow" nfReportNamePairs/>
  <@reports "IP SLA" ipslaReportNamePairs/>
  <@reports "QoS" qosReportNamePairs/>
  <@reports "Routing" routingReportNamePairs/>
  <@reports "LAN" lanReportNamePairs/>
  <@reports "Spanning Tree State" stpStateReportNamePairs/>
</body>
</html>
