<#if hasData>
<table id="table1">
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
