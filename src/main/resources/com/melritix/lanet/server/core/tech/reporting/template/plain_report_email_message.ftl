<#assign baseUrl = http_s + "://" + hostname + (port??)?then(":" + port, "")>
<#macro reports title pairs>
<#if pairs?has_content>

${title}
<#list pairs as pair>
${pair.first}: ${baseUrl}${pair.second}/
</#list>
</#if>
</#macro>
LiveNX Scheduled Reports Summary

The ${scheduleType} reports of ${date}.
<#if warning_msg??>

${warning_msg}
</#if>
<@reports "NetFlow" nfReportNamePairs/>
<@reports "IP SLA" ipslaReportNamePairs/>
<@reports "QoS" qosReportNamePairs/>
<@reports "Routing" routingReportNamePairs/>
<@reports "LAN" lanReportNamePairs/>
<@reports "Spanning Tree State" stpStateReportNamePairs/>
