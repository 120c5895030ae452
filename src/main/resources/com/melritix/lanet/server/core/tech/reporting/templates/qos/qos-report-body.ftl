<#if hasData>
<canvas id="chart1" width="720" height="320"></canvas>
<table id="table1">
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
</table>
<#if hasBottomChart>
<canvas id="chart2" width="720" height="320"></canvas>
<table id="table2">
  <tr><#list tableHeaders2 as header><th>${header?html}</th></#list></tr>
</table>
</#if>
<#else>
<p>No data for this time range.</p>
</#if>
