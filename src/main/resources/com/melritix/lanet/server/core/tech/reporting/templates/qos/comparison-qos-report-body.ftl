<table>
  <tr><th>Compared with</th><td>${deviceName2?html}</td></tr>
  <tr><th>Interface</th><td>${(interfaces2!"")?html}</td></tr>
  <tr><th>Direction</th><td>${(direction2!"")?html}</td></tr>
</table>
<#if hasData>
<#if timeSeriesData??><canvas id="chart1" width="720" height="320"></canvas></#if>
<#if timeSeriesData2??><canvas id="chart2" width="720" height="320"></canvas></#if>
<table id="table1">
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
