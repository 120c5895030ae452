<p>Destination: ${destination?html}<#if isWan> (WAN)</#if></p>
<#if hasData>
<p><img src=${chartPng!'"top.png"'} alt="chart"/></p>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
