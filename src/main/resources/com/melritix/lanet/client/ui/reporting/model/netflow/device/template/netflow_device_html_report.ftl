<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${device.systemName?html} NetFlow report ${titleDate}</title>
</head>
<body>
  <h1>NetFlow report for ${device.systemName?html}</h1>
  <table>
    <tr><th>Device</th><td>${device.systemName?html}</td></tr>
    <tr><th>Address</th><td>${device.ipAddress?html}</td></tr>
    <tr><th>Description</th><td>${(device.description!"")?html}</td></tr>
    <tr><th>Generated</th><td>${date} ${time}</td></tr>
  </table>
  <#if topologyImage?has_content><p><img src="images/${topologyImage?url}" alt="NetFlow topology"></p></#if>
  <table>
    <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
    <#list topologyData as row>
    <tr><#list row.cells as cell><td<#if cell.blacklisted?has_content> class="${cell.blacklisted}" style="color: red"</#if>>${(cell.value!"")?html}</td></#list></tr>
    </#list>
  </table>
</body>
</html>
