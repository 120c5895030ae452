<#if hasData>
<p><img src=${chartPng} alt="chart"/></p>
<#if showTable??>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row>
  <tr><#list row as cell><td<#if isBlackListed(cell)> class="blacklist" style="color: red"</#if>>${cell}</td></#list></tr>
  </#list>
</table>
</#if>
<#else>
<p>No data for this time range.</p>
</#if>
