<#if hasData>
<canvas id="chart1" width="720" height="320"></canvas>
<table id="table1">
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
