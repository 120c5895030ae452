<#if hasData>
<canvas id="chart1" width="720" height="320"></canvas>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row>
  <tr><#list row as cell><td<#if isBlackListed(cell)> class="blacklist" style="color: red"</#if>>${cell?html}</td></#list></tr>
  </#list>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
